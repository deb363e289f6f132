package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Computes partial covariances and partial correlation coefficients.
 *
 * <p> Computes the partial covariances with or without specifying "X" variables.
 * If <code>nIndependent</code> is specified, the first <code>nIndependent</code>
 * variables are treated as if they are "X" variables. If the second constructor
 * is chosen, the <code>indIndices</code> array is used to select "X" values.
 *
 * <p> The degrees of freedom used for hypothesis tests is the degrees of freedom
 * of the input covariance matrix less the rank of "X." If this is not positive,
 * hypothesis test-related things will not work (a 1 by 1 matrix result for the partial
 * covariance matrix is treated as special case and is allowed). If a zero <code>nIndependent</code>
 * value is specified, the rank of X is zero and the hypothesis tests reduce to tests on
 * regular covariances/correlation coefficients (however the degrees of freedom is still
 * one less than the generic case).
 *
 * <p>
 * In order to test if the result of {@link #getPartialCovarianceMatrix() } is
 * within an error tolerance of <code>tolerance</code>, we advise checking
 * that
 * <pre>getPartialCovarianceMatrix()[i][j] &lt; tolerance * (1 - 5.0/getPartialDegreesOfFreedom())
 *                                        * sqrt(getPartialCovarianceMatrix()[i][i]
 *                                          * getPartialCovarianceMatrix()[j][j])
 * </pre>
 * If this test fails, either accept a larger value for <code>tolerance</code>
 * or reduce the number of variables or increase the number of observations.
 * Always make sure that errors in other parts of your treatment of the data,
 * such as errors outside the range of the data (i.e. interpolation) and errors
 * in the covariance matrix C that caused degrees of freedom to be reduced also
 * have an allowance for error by managing
 * <code>tolerance</code>.
 *
 *<p><b>Remarks:</b>
 *<ul>
 *  <li>There is less certainty in the estimates of the partial correlation values
 *      when the sample size is small or when more "X" variables are used (with a larger
 *      number of input rows in the covariance matrix),
 *      because the hypothesis tests need to be performed at a smaller alpha value or the
 *      partial correlation needs to be larger for significance.</li>
 *  <li>The use of too many "X" variables in this processing may increase the amount of
 *      computational error that results as information is consumed in the computation.</li>
 *  <li>The "X" variables are not allowed to be linearly dependent.</li>
 *</ul>
 *
 *<p><b>References:</b>
 * <ul>
 * <li>Hald, A. (1952) <i>Statistical Theory with Engineering Applications,</i>
 * John Wiley and Sons, page 435-437.</li>
 * <li>Draper, N. and Smith H. (1981) <i>Applied Regression Analysis,</i> page 130-160.</li>
 * <li>Bickel, P.J. and K.A. Doksum (1977) <i>Mathematical statistics basic ideas
 * and selected topics,</i>
 * Holden-Day, pages 472-481.</li>
 * <li>Fisher, R.A. (1941) "The asymptotic approach to Snedecor's test," received Dec. 1, 1940,
 * <i>Biometrics</i>, pages 5-14.</li>
 * <li>Fisher, R.A. (1946) <i>Statistical methods for research workers</i> 14th edition,
 * Hafner Publishing Co., page 205.</li>
 * </ul>
 *
 */
public class PartialCovariances implements Serializable {
    private static final long serialVersionUID = 4298696628742302845L;
    private static final int check = Messages.check(1);
    private static final double EPSILON_LARGE = 2.2204460492503e-16;

    private double[][] partialCovariances;
    private int irank;
    private int[] dependent;
    private int df;

    /**
	 * Partial Covariances exception.
     */
    public static class InvalidPartialCorrelationException extends IMSLException {

	private static final long serialVersionUID = -730455386899217387L;

	/**
   	 * Construct a new PartialCovariances.InvalidPartialCorrelationException.
   	 */
        public InvalidPartialCorrelationException(int i, int j) {
                super("com.telvovio.stat", "PartialCovariances.InvalidPartialCorrelationException", new Object[] { Integer.valueOf(i), Integer.valueOf(j)});
        }
    }
    /**
	 * Partial Covariances exception.
     */
    public static class InvalidMatrixException extends IMSLException {
	private static final long serialVersionUID = -3741733686772839530L;
	
	/**
	 * Construct a new PartialCovariances.InvalidMatrixException.
	 */
	public InvalidMatrixException(int i, int j) {
	    super("com.telvovio.stat", "PartialCovariances.InvalidMatrixException", new Object[] {Integer.valueOf(i), Integer.valueOf(j)});
	}
    }

    /**
     * Computes the partial covariance upper triangular matrix from the first nIndep variables.
     *
     * @param  nIndependent Number of independent (i.e. X) variables in input covariance matrix.
     * @param  covariance The <code>nObservations</code> X <code>nObservations</code>
     * covariance matrix, treating the first <code>nIndependent</code> variables
     * as though they are "X" variables. The last <code>nDependent</code> variables are
     * the dependent (i.e. Y) variables, where <code>nIndependent + nDependent = nObservations</code>.
     * @param df The degrees of freedom in estimating the input matrix "covariance".
     * @throws InvalidMatrixException if input matrix is too near singular.
     * @throws InvalidPartialCorrelationException computations resulted in a partial correlation
     * absolute value that exceeds 1.0 by more than epsilon.
     */
    public PartialCovariances(int nIndependent, double[][] covariance, int df) throws InvalidMatrixException, InvalidPartialCorrelationException {
	Matrix.checkSquareMatrix(covariance);
	int nObservations = covariance.length;
	int nDependent = nObservations - nIndependent;
	this.df = df;

	// Keeping nIndependent in 0..length-2 leaves at least two dependent variables for the
	// correlation and p-value matrices.
	if ((nIndependent < 0) || (nIndependent > covariance.length - 2)) {
		Messages.throwIllegalArgumentException("com.telvovio.stat", "PartialCovariances.nIndependent", new Object[] { Integer.valueOf(nIndependent), Integer.valueOf(covariance.length - 2)});
	}
	if (df < 1) {
	    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] { "df", Integer.valueOf(df) });
	}
	// Variable positions are stored 1-based (position + 1) and reduced by 1 when indexing
	// covariance. Example: a 5 by 5 matrix with nIndependent = 2 gives ind = {1, 2} and dependent
	// = {3, 4, 5}.
	int[] ind = new int[nIndependent];
	for (int i = 0; i < nIndependent; ++i) ind[i] = i + 1;
	dependent = new int[nDependent];
	for (int i = 0; i < nDependent; ++i) dependent[i] = nIndependent + i + 1;
	computeCovariances(nObservations, covariance, nIndependent, ind, nDependent);
    }

    /**
     * Computes the partial covariance upper triangular matrix from the variables selected by indices.
     * @param  indices Some elements should be zero (representing the dependent -Y- variables)
     *                 and some elements should be nonzero (representing the independent
     *                 -X- variables).
     *                 The positive elements of indIndices must be unique, starting
     *                 at 1 and excluding any missing values.
     * 
     * @param  covariance The <code>nObservations</code> X <code>nObservations</code>
     * covariance matrix.
     *
     * @param df The degrees of freedom in estimating the input matrix "covariance".
     * @throws InvalidMatrixException if input matrix is too near singular.
     * @throws InvalidPartialCorrelationException computations resulted in a partial correlation
     * absolute value that exceeds 1.0 by more than epsilon.
     */
    public PartialCovariances(int[] indices, double[][] covariance, int df) throws InvalidMatrixException, InvalidPartialCorrelationException {
	this.df = df;
	Matrix.checkSquareMatrix(covariance);
	if (indices.length != covariance.length) {
	    Messages.throwIllegalArgumentException("com.telvovio.stat", "PartialCovariances.xIndices", new Object[] { Integer.valueOf(covariance.length), Integer.valueOf(indices.length) });
	}
	if (df < 1) {
	    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] { "df", Integer.valueOf(df) });
	}

	// Zero marks a dependent variable and a positive value an independent one. A negative value
	// leaves the variable out of both sets, so ndim excludes it.
	int nIndependent = 0, nDependent = 0;
	for (int i = 0; i < indices.length; ++i) {
	    if (indices[i] == 0) ++nDependent;
	    else if (indices[i] > 0) ++nIndependent;
	}
	int ndim = nIndependent + nDependent;
	// At least two dependent variables are required, which matches the range rule of the other
	// constructor.
	if (nDependent < 2) {
		Messages.throwIllegalArgumentException("com.telvovio.stat", "PartialCovariances.nDependent", new Object[] { Integer.valueOf(nDependent)});
	}

	int[] ind = new int[nIndependent];
	dependent = new int[nDependent];
	int nInd = 0, nDep = 0;
	for (int i = 0; i < indices.length; ++i) {
	    if (indices[i] == 0) dependent[nDep++] = i + 1;
	    else if (indices[i] > 0) ind[nInd++] = i + 1;
	}

	computeCovariances(ndim, covariance, nInd, ind, nDep);
    }

    private void computeCovariances(int ndim, double[][] covariance, int nIndep, int[] ind, int nDep) throws InvalidMatrixException, InvalidPartialCorrelationException {
	// kmax is at least 1, so d and bcoef are never zero-sized when there are no independent
	// variables. bcoef holds one block of kmax entries per dependent variable, and bcoef[j*kmax +
	// i] pairs X i with Y j. Example: with m = 2, Y 1 uses bcoef[2] and bcoef[3].
	int m = nIndep, n = dependent.length, nDepend = n, kmax = Math.max(1, m);
	partialCovariances = new double[n][n];
	double[] bcoef = new double[n*kmax];

	double[][] d = new double[kmax][kmax];

	int[] xInd = new int[ndim], yInd = new int[ndim];
	if (nIndep > 0) {
	    System.arraycopy(ind, 0, xInd, 0, nIndep);
	} else {
	    int k = 0;
	    for (int i = 0; i < ndim; ++i) {
		int ix = 0;
		for (; ix < nDep; ++ix) if (i == dependent[ix]) break;
		if (ix == nDep) xInd[k++] = i;
	    }
	}
	if (nDep > 0) {
	    System.arraycopy(dependent, 0, yInd, 0, nDep);
	} else {
	    int k = 0;
	    for (int i = 0; i < ndim; ++i) {
		int ix = 0;
		for (; ix < nIndep; ++ix) if (i == ind[ix]) break;
		if (ix == nIndep) yInd[k++] = i;
	    }
	}
	for (int i = 0; i < m; ++i) {
	    for (int j = i; j < m; ++j) {
		// Only the lower triangle of covariance (row index not less than column index) is ever
		// read, so its upper triangle need not be filled.
		if (xInd[i] < xInd[j]) {
		    d[j][i] = covariance[xInd[j]-1][xInd[i]-1];
		} else {
		    d[j][i] = covariance[xInd[i]-1][xInd[j]-1];
		}
		d[i][j] = d[j][i];
	    }
	    for (int j = 0; j < n; ++j) {
		if (xInd[i] < yInd[j]) {
		    bcoef[j*kmax + i] = covariance[yInd[j]-1][xInd[i]-1];
		} else {
		    bcoef[j*kmax + i] = covariance[xInd[i]-1][yInd[j]-1];
		}
	    }
	}
	for (int i = 0; i < n; ++i) {
	    for (int j = i; j < n; ++j) {
		if (yInd[i] < yInd[j]) {
		    partialCovariances[j][i] = covariance[yInd[j]-1][yInd[i]-1];
		} else {
		    partialCovariances[j][i] = covariance[yInd[i]-1][yInd[j]-1];
		}
		partialCovariances[i][j] = partialCovariances[j][i];
	    }
	}

	// By Cauchy-Schwarz, an entry may not exceed sqrt(c_ii * c_jj) in magnitude. errTest allows a
	// relative excess of about 2.2e-14 for rounding before the input is rejected. Exception
	// indices are 0-based.
	final double errTest = 1.0 + 100*EPSILON_LARGE;
	// look for singularity
	for (int i = 0; i < m; ++i) {
	    for (int j = 0; j < m; ++j) {
		if (Math.abs(d[j][i]) > errTest*Math.sqrt(d[i][i]*d[j][j])) {
		    // bad input covariance matrix
		    throw new InvalidMatrixException(ind[i]-1, ind[j]-1);
		}
	    }
	    for (int j = 0; j < n; ++j) {
		if (Math.abs(bcoef[j*kmax + i]) > errTest*Math.sqrt(d[i][i]*partialCovariances[j][j])) {
		    // bad input covariance matrix
		    throw new InvalidMatrixException(ind[i]-1, dependent[j]-1);
		}
	    }
	}
	for (int i = 0; i < n; ++i) {
	    for (int j = i; j < n; ++j) {
		if (Math.abs(partialCovariances[j][i]) > errTest*Math.sqrt(partialCovariances[i][i]*partialCovariances[j][j])) {
		    // bad input covariance matrix
		    throw new InvalidMatrixException(dependent[i]-1, dependent[j]-1);
		}
	    }
	}

	if (m > 0) {
	    // Cholesky-factor D, for matrix equations and other work
	    double epsLarge = 2.2204460492503e-14;
	    // chfac writes the factor over d in place, because d is passed as both input and output.
	    // pivot[0] receives the count of positive pivots.
	    int[] pivot = { 0 };
	    chfac(d, epsLarge, pivot, d);
	    // mirror the upper triangle of the factor into the lower part
	    for (int i = 0; i < m; ++i) {
		for (int j = 0; j < i; ++j) d[i][j] = d[j][i];
	    }
	    irank = pivot[0];
	} else {
	    irank = 0;
	}
	if (m > 0) {
	    int[] nrank = { 0 };
	    // bcoef is passed as both input and output, so each dependent's block is overwritten in
	    // place before the subtraction below. The rank reported here replaces the Cholesky count
	    // and sets the degrees of freedom for the hypothesis tests.
	    Girts.girts(m, d, m, n, bcoef, m, 2, nrank, bcoef, 0, m, null, 0);
	    irank = nrank[0];
	    if (n > 0) {
		for (int i = 0; i < n; ++i) {
		    for (int j = i; j < n; ++j) {
			double sum = 0;
			for (int k = 0; k < m; ++k) {
			    sum += bcoef[i*kmax + k]*bcoef[j*kmax + k];
			}
			// Only the lower entry is reduced and then copied up, so the matrix stays exactly
			// symmetric.
			partialCovariances[j][i] -= sum;
			partialCovariances[i][j] = partialCovariances[j][i];
		    }
		}
	    }
	}
	double[][] e = partialCovariances;
	for (int i = 0; i < nDep; ++i) {
	    for (int j = i; j < nDep; ++j) {
		// piiLocal is the determinant of the 2 by 2 block for Y i and Y j. It goes negative only
		// when the partial correlation exceeds 1 in magnitude. Past a rounding allowance of
		// -2.2e-14 the input is rejected. On the diagonal it is always 0.
		double piiLocal = e[i][i]*e[j][j] - e[j][i]*e[j][i];
		if (piiLocal < -2.2204460492503e-14) {
		    // bad input covariance matrix, no chance for hypothesis tests
		    throw new InvalidPartialCorrelationException(dependent[i]-1, dependent[j]-1);
		}
	    }
	}
    }

    /**
     * Returns the partial covariance matrix corresponding to the
     *  dependent variables (skipping zero rows and columns
     *  corresponding to the independent variables).
     *
     * @return The double precision array.
     *
     * <p> Example: getPartialCovarianceMatrix()[i][i] is the partial
     * variance estimate of Y<sub>i+1</sub>. getPartialCovarianceMatrix()[i][j]
     * is the partial covariance estimate between
     * Y<sub>i</sub> and Y<sub>j</sub>
     */
    public double[][] getPartialCovarianceMatrix() {
	// The internal array is returned, not a copy. Changing it changes later results of
	// getPartialCorrelationMatrix and getPValues.
	return partialCovariances;
    }
    /**
     * Returns the partial correlation matrix corresponding to the
     * dependants.
     * @return The double precision array.
     */
    public double[][] getPartialCorrelationMatrix() {
	double[][] c = new double[dependent.length][dependent.length];

	// copy the rows so that scaling leaves the covariances untouched
	for (int i = 0; i < c.length; ++i) {
	    System.arraycopy(partialCovariances[i], 0, c[i], 0, c.length);
	}
	for (int i = 0; i < c.length; ++i) {
	    // A variable whose partial variance is not positive, including NaN, is left unscaled in
	    // its row and column.
	    if (!(partialCovariances[i][i] > 0)) continue;
	    // Row i and column i are both scaled. After the loop, c[i][j] = v_ij / sqrt(v_ii * v_jj)
	    // and the diagonal is 1. Example: v11 = 4, v22 = 9, v12 = 3 gives 3 / (2 * 3) = 0.5.
	    double sd = 1.0/Math.sqrt(partialCovariances[i][i]);
	    for (int j = 0; j < c.length; ++j) {
		c[i][j] *= sd;
		c[j][i] *= sd;
	    }
	}
	return c;
    }
    /**
     * Returns a matrix of the hypothesis test results between
     *  dependants.
     *
     * @return The double precision array where the [i][j]
     * element is the probability of the partial correlation coefficient
     * exceeding the observed value between dependants.
     * That is, the i-th row, j-th column is the probability that the partial
     * correlation between variables i and j (ignoring "X" variables)
     * would be larger in magnitude than the observed partial
     * correlation, when testing with a two-sided hypothesis test.
     */
    public double[][] getPValues() {
	// This call prints a warning whenever the degrees of freedom are 1 or less, and the whole
	// matrix is then NaN.
	int ddfree = getPartialDegreesOfFreedom();
	int m = dependent.length;
	double[][] r = new double[m][m];
	if (ddfree <= 1) {
	    // no room for hypothesis tests
	    for (int i = 0; i < m; ++i) {
		for (int j = 0; j < m; ++j) {
		    r[i][j] = Double.NaN;
		}
	    }
	    return r;
	}

	double[][] e = partialCovariances;

	double sqrtdf = Math.sqrt(ddfree - 1);
	for (int i = 0; i < m; ++i) {
	    r[i][i] = 0;
	    for (int j = i; j < m; ++j) {
		if (ddfree > 1) {
		    double piiLocal = e[i][i]*e[j][j] - e[j][i]*e[j][i];
		    // Diagonal entries always take this branch, since piiLocal is 0 there, so their
		    // p-values are 0.
		    if (piiLocal < 2.2204460492503e-14) {
			// there are a lot of constraints, so the
			// entries in E will not be precise enough to give a good answer
			// we will assume a significant level of perfect partial correlation
			r[j][i] = 0;
			r[i][j] = r[j][i];
		    } else {
			// With r the partial correlation, t = sqrt(ddfree - 1) * |r| / sqrt(1 - r^2). Example:
			// r = 0.5 and ddfree = 10 give t = 3 * 0.5 / 0.866 = 1.73. The two-sided p-value is
			// twice the upper tail.
			double t = (sqrtdf*Math.abs(e[j][i]))/Math.sqrt(piiLocal);
			r[j][i] = 2 * Cdf.complementaryStudentsT(t, ddfree - 1);
			r[i][j] = r[j][i];
		    }
		}
	    }
	}
	return r;
    }

    /**
     * Returns the degrees of freedom that apply to
     * hypothesis tests of partial covariances and partial
     * correlation coefficients. This is a generic value for the
     * sampling distribution of all the partial correlation coefficients.
     * (If no linear independent variables are used, statistical values
     * and hypothesis tests reduce to those for the correlation coefficient
     * and all but the last diagonal value of the estimate of
     * the covariance matrix should have the same degrees of freedom).
     * A warning is printed if the value is not greater than 1.
     * @return The degrees of freedom related to the hypothesis tests based on
     * the data.
     */
    public int getPartialDegreesOfFreedom() {
	// Example: df = 20 with rank 3 leaves 17. The warning is printed on every call at 1 or less,
	// including the call from getPValues.
	int ddfree = df - irank;
	if (ddfree <= 1) {
		Warning.print(this, "com.telvovio.stat", "PartialCovariances.NoHypTests", new Object[] { Integer.valueOf(df), Integer.valueOf(irank)});
	}
	return ddfree;
    }

    /**
     * Cholesky factor covariance.
     */
    private static int chfac(double a[][], double tol, int nrank[], double l[][]) {
	int info = 0;
	int n = a.length;
	nrank[0] = 0;

	for (int j = 0; j < n; ++j) {
	    // The copy comes first so that a and l may be the same array, as the caller passes them.
	    // In that case each row is copied onto itself.
	    System.arraycopy(a[j], 0, l[j], 0, n);
	}

	nrank[0] = 0;
	// The factor is built column by column in the upper triangle (l[k][j] with k < j, plus the
	// diagonal), so A = R^T R. The strictly lower triangle keeps the input values.
	for (int j = 0; j < n; ++j) {
	    double sumSquaredUpperEntries = 0;
	    double tolY = tol*Math.sqrt(Math.abs(l[j][0]));
	    for (int k = 0; k < j; ++k) {
		double sum = 0;
		for (int i = 0; i < k; ++i) sum += l[i][k]*l[i][j];
		double tempUpperEntry = l[k][j] - sum;
		// A zero pivot sets column k's entries in later columns to zero. info records the first
		// 1-based column where a residual larger than the tolerance remains there.
		if (l[k][k] != 0.0) {
		    l[k][j] = tempUpperEntry / l[k][k];
		    sumSquaredUpperEntries += l[k][j]*l[k][j];
		} else {
		    //check if l[j][k] should have been nonzero
		    if (info == 0) {
			double sumColumn = 0;
			for (int i = 0; i < k; ++i) sumColumn += l[i][k]*l[i][k];
			double sqrtSumColumn = Math.sqrt(sumColumn);
			if (Math.abs(tempUpperEntry) > tolY*sqrtSumColumn) info = j + 1;
		    }
		    l[k][j] = 0.0;
		}
	    }
	    // diagonals
	    double sumDiagonal = l[j][j] - sumSquaredUpperEntries;
	    // A residual within tol of the original diagonal counts as zero and is left out of the
	    // rank. A larger negative residual is also zeroed but recorded in info. Only positive
	    // pivots raise nrank.
	    if (Math.abs(sumDiagonal) <= tol*Math.abs(l[j][j])) {
		sumDiagonal = 0;
	    } else if (sumDiagonal < 0) {
		sumDiagonal = 0;
		if (info == 0) info = j + 1;
	    } else {
		++nrank[0];
	    }
	    l[j][j] = Math.sqrt(sumDiagonal);
	}
	return info;
    }

}
