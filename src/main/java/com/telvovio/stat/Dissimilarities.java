/*
 * Builds a square matrix of pairwise distances or similarities between the columns of a data
 * matrix, or between its rows when transpose is 1, using a chosen subset of the other dimension as
 * coordinates. Each constructor builds a 1-based index list and calls validateAndCompute, which
 * checks sizes, indices, method (0 to 8) and scale option, transposes the data if asked and passes
 * it to computeDistances. That method fills only the upper triangle of distanceMatrix, and
 * getDistanceMatrix returns a full symmetric copy. Method 3 uses solveTriangular, with
 * checkSingularity and absoluteDotSum as its helpers.
 */
package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Computes a symmetric matrix of dissimilarities between the columns or rows in
 * a matrix, <code>A</code>.
 */
public class Dissimilarities implements Serializable, Cloneable
{
    /**
     * The i-th column is constant, so its scale factor is zero.
     */
    public static class ScaleFactorZeroException extends IMSLException
    {
        static final long serialVersionUID = -4567123316299394964L;

        /**
         * The argument is the zero-based position, within the index list, of the entity whose
         * standard deviation or range came out as zero.
         */
        public ScaleFactorZeroException(int column)
        {
            super("com.telvovio.stat", "Dissimilarities.ScaleFactorZero", new Object[] {
                    new Integer(column)
            });
        }
    }

    /**
     * The norm of i-th column is zero.
     */
    public static class ZeroNormException extends IMSLException
    {
        static final long serialVersionUID = 1021598580263564303L;

        /**
         * computeDistances passes the 1-based column of its working matrix whose norm (methods 4
         * and 5) or centered norm (methods 6 and 7) is zero.
         */
        public ZeroNormException(int column)
        {
            super("com.telvovio.stat", "Dissimilarities.ZeroNorm",
                    new Object[] {
                    new Integer(column)
            });
        }
    }

    /**
     * Not enough positive variances.
     */
    public static class NoPositiveVarianceException extends IMSLException
    {
        static final long serialVersionUID = 6570223128306315531L;

        /**
         * Thrown only by method 3, when every selected coordinate is dropped as linearly dependent
         * or as having negligible variance.
         */
        public NoPositiveVarianceException()
        {
            super("com.telvovio.stat", "Dissimilarities.NoPositiveVariance", null);
        }
    }
    
    
    static final long serialVersionUID = 4861802467963720094L;
    /**
     * Holds the code of the last inconsistency warning raised by solveTriangular, and stays 0 when
     * there was none.
     */
    private int warningCode = 0;
    /**
     * Square, with one row and column per compared entity; computeDistances writes only entries
     * above the diagonal, so the diagonal and lower part stay zero here.
     */
    private double[][] distanceMatrix;

    private static final int checkedFlag = Messages.check(0);

    /**
    * Constructor that allows specification of the scaling method; commonly used to adjust for differences in scale across columns (or variables).
    * 
    * @param x An nrx--by--ncx-- matrix containing data.
    * @param method A scalar that specifies the distance method.
    * @param scaleOption A scalar that specifies how to scale the data.
    * @param transpose  A scalar that specifies whether or not to transpose an array.
    * @throws NoPositiveVarianceException
    *              Not enough positive variances
    * @throws ZeroNormException
    *              Zero column norm
    * @throws ScaleFactorZeroException
    *              Zero scale factor (column constant)
    */
    public Dissimilarities(double[][] x, final int method,
            final int scaleOption, final int transpose)
            throws ScaleFactorZeroException, ZeroNormException, NoPositiveVarianceException
    {
        // The matrix is checked before x[0].length is read.
        Matrix.checkMatrix(x);

        int nrx = x.length;
        int ncx = x[0].length;
        // Every entity of the other dimension becomes a coordinate; for a 3 by 2 x with transpose
        // 0, index is {1,2,3} and the result is 2 by 2, while with transpose 1 index is {1,2} and
        // the result is 3 by 3.
        int nidx = (transpose == 1 ? ncx : nrx);
        int[] index = new int[nidx];
        for (int i = 0; i < nidx; i++) index[i] = i + 1;
        
        int m = transpose == 1 ? nrx : ncx ;
        this.distanceMatrix = new double[m][m];
        // ldx is passed as nrx and lddist as m, so the leading-dimension checks in
        // validateAndCompute hold by construction.
        validateAndCompute(nrx, ncx, x, nrx, nidx, index,
                method, transpose, scaleOption, distanceMatrix, distanceMatrix.length);
    }
    
    /**
     * Constructor that allows specification of the indices of a subset of rows to provide similarities of; and the scaling method.
     * 
     * NOTE that the index array starts with 0.
     * 
     * @param x   An Mx--by--Nx-- matrix containing data.
     * @param method A scalar that specifies the distance method to perform.
     * @param scaleOption A scalar that specifies how to scale the data
     * @param transpose states whether or not to transpose x
     * @param indexArray contains indices of length 'nidx' for entities
     * 
     *            
     * @throws NoPositiveVarianceException
     *              Not enough positive variances
     * @throws ZeroNormException
     *              Zero column norm
     * @throws ScaleFactorZeroException
     *              Zero scale factor (column constant)
     */
    public Dissimilarities(double[][] x, int method, int scaleOption, int transpose, int[] indexArray)
            throws ScaleFactorZeroException, ZeroNormException, NoPositiveVarianceException
    {
        try
        {
            Matrix.checkMatrix(x);
            
            int nrx = x.length;
            int ncx = x[0].length;
            
            // The number of coordinates is the length of the given index array, so a null array
            // fails here before any work is done.
            int nidx = indexArray.length;
            
            int m = transpose == 1 ? nrx : ncx ;
            // The clone keeps the caller's 0-based array unchanged; for example {0,2} becomes
            // {1,3}, while an entry of -1 in first place becomes 0, which validateAndCompute reads
            // as "use the first nidx entities".
            int[] indx = (int[])indexArray.clone();
            // convert the indices to 1-based
            for (int i = 0; i < indx.length; i++) indx[i]++;
            this.distanceMatrix = new double[m][m];
            
            validateAndCompute(nrx, ncx, x, nrx, nidx, indx,
                    method, transpose, scaleOption, distanceMatrix, distanceMatrix.length);
        }
        catch (Throwable t)
        {
            // rethrow passes every throwable through unchanged, so this catch alters no exception
            // type, declared ones included.
            throw rethrow(t);
        }
    }

    /**
     * @return A symmetric matrix containing distances, with one row and column per column of x,
     *         or per row of x when transpose is 1.
     */
    public final double[][] getDistanceMatrix()
    {
        try
        {
            // Each call returns new arrays, so changes by the caller never reach the stored
            // matrix.
            final double[][] result = new double[this.distanceMatrix.length][];
            for (int r = 0; r < this.distanceMatrix.length; r++)
            {
                result[r] = (double[]) this.distanceMatrix[r].clone();
                // Rows c below r are already clones whose upper entries were never overwritten, so
                // the mirror reads true upper values; a stored {{0,5},{0,0}} comes back as
                // {{0,5},{5,0}}.
                for (int c = 0; c < r; c++) result[r][c] = result[c][r];
            }
            return result;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private void validateAndCompute(int nrx, int ncx, double[][] x, int ldx,
            int nidx, int[] index, int imeth, int transpose,
            int iscale, double[][] dists, int lddist)
            throws ScaleFactorZeroException,
                ZeroNormException, NoPositiveVarianceException
    {
        // wk and e hold one entity over the nidx coordinates; w, with 2*nrx*ncx entries, is large
        // enough for methods 6 and 7, which keep norms and means in two halves of length equal to
        // the compared count.
        double[] wk = new double[nidx];
        double[] e = new double[nidx];
        double[] w = new double[2 * nrx * ncx];
        // Holds the triangular covariance factor built by method 3.
        double[][] sspcp = new double[nidx][nidx];
        
        // Receives the 1-based coordinate indices; only one of the two blocks below fills it,
        // chosen by transpose.
        int[] ix = new int[nidx];

        if (nrx < 1)
        {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"nrow", new Integer(nrx),new Integer(0)});
        }
        else
        {
            if(ldx < nrx)
            {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"ldx", new Integer(ldx), new Integer(nrx-1)});
            }
            
            // When transposing, the output needs one row per row of x; otherwise the index list
            // selects rows of x and must have between 1 and nrx entries.
            if (transpose == 1)
            {
                if(lddist < nrx)
                {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"lddist", new Integer(lddist),new Integer(nrx-1)});                
                }
            }
            else if (nidx >= 1 && nidx <= nrx)
            {
                // A first entry of 0 selects the default, coordinates 1 through nidx, and the
                // other entries are not checked.
                if (index[0] == 0)
                {
                    for (int i = 1; i <= nidx; i++)
                    {
                        ix[i - 1] = i;
                    }
                }
                else
                {
                    for (int i = 1; i <= nidx; i++)
                    {
                        int idx_i = i - 1;
                        // Each entry must lie in 1..nrx; the message reports the 0-based position
                        // and the 0-based value.
                        if (index[idx_i] < 1 || index[idx_i] > nrx)
                        {
                            Messages.throwIllegalArgumentException("com.telvovio.stat", "Dissimilarities.IndexValue1", 
                                    new Object[]{new Integer(idx_i), new Integer(index[idx_i]-1)});
                        }
                    }

                    BLAS.copy(nidx, index, 0, 1, ix, 0, 1);
                }
            }
            else
            {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"indexArray.length",new Integer(nidx), new Integer(1), new Integer(nrx)});
            }
        }

        if (ncx < 1)
        {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"ncol", new Integer(ncx), new Integer(0)});
        }else
        {
            if (transpose == 1)
            {
                // Here the indices select columns of x, which become rows of the transposed
                // matrix, so they are bounded by ncx.
                if (nidx >= 1 && nidx <= ncx)
                {
                    if ( index[0] == 0 )
                    {
                        for ( int i = 1; i <= nidx; i++ )
                        {
                            ix[i-1] = i;
                        }
                    }
                    else
                    {
                        for ( int i = 1; i <= nidx; i++ )
                        {
                            int idx_i = i-1;
                            if ( index[idx_i] < 1 || index[idx_i] > ncx)
                            {
                                Messages.throwIllegalArgumentException("com.telvovio.stat", "Dissimilarities.IndexValue2", 
                                        new Object[]{new Integer(idx_i), new Integer(index[idx_i]-1)});
                            }
                        }

                        BLAS.copy ( nidx, index, 0, 1, ix, 0, 1 );
                    }
                }
                else
                {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"indexArray.length",new Integer(nidx), new Integer(1), new Integer(ncx)});
                }
            }
            else
            {
                if(lddist < ncx)
                {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"lddist", new Integer(lddist), new Integer(ncx-1)});                
                }
            }
        }
        
        if(imeth < 0 || imeth > 8)
        {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"distanceMethod",new Integer(imeth), new Integer(0), new Integer(8)});
        }
        
        // The scale option is validated, and later used, only for the norm methods 0 to 2.
        if ( imeth >= 0 && imeth <= 2 )
        {
            if (iscale < 0 || iscale > 2)
            {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Dissimilarities.ScaleOption", new Object[]{new Integer(iscale), new Integer(imeth)});
            }
        }
        
        if ( transpose == 1 )
        {
            // tx is ncx by nrx, so rows of x become the columns that computeDistances compares;
            // the dimensions are passed swapped to match tx.
            double[][] tx = Matrix.transpose(x);
            
            computeDistances (ncx, nrx, tx, ncx, nidx, ix,
			imeth, iscale, dists, lddist, wk, e, w, sspcp);

            Matrix.transpose(tx);            
        }
        else
        {
            computeDistances (nrx, ncx, x, ldx, nidx, ix,
			imeth, iscale, dists, lddist, wk, e, w, sspcp);
        }

    }

    
    /**
     * Compares columns 0..ncx-1 of x in pairs, each seen as the vector of its entries at the rows
     * named by the 1-based index, and writes dists[i][j] only for i less than j. wk, e and work
     * are scratch vectors reused by every method, and each method leaves its result in the strict
     * upper triangle of dists.
     */
    private void computeDistances(int nrx, int ncx, double[][] x, int ldx,
    int nidx, int[] index,
    int imeth, int iscale, double[][] dists, int lddist,
    double[] wk, double[] e, double[] work, double[][] sspcp)
            throws ScaleFactorZeroException, ZeroNormException, NoPositiveVarianceException
    {
        int[] info = new int[1];
        
        int icol, jrow;
        int irow;
        // sa receives the modified Givens parameters from rotmg, d1 carries its four inputs and
        // outputs, and u holds a copy of one row segment of the factor.
        double[] sa = new double[5];
        double[] d1 = new double[4];
        double[] u = new double[nidx];

        if (imeth <= 2)
        {
            // Determine if any scaling is to be executed.

            if (iscale == 1)
            {
                // Scale factor is the reciprocal of the standard deviation
                // of the selected entity

                for (icol = 1; icol <= nidx; ++icol)
                {
                    int icol_m1 = icol - 1;
                    double sum = 0.;
                    int io = index[icol_m1];
                    for (jrow = 0; jrow < ncx; ++jrow)
                    {
                        sum += x[io - 1][jrow];
                    }
                    double xmean = sum / ncx;
                    sum = 0.0;

                    for (irow = 1; irow <= ncx; ++irow)
                    {
                        int irow_m1 = irow - 1;
                        double temp = x[io - 1][irow_m1] - xmean;
                        sum += temp * temp;
                    }
                    // Sample standard deviation with divisor ncx-1; for row values 2, 4, 6 the
                    // mean is 4, the squared deviations sum to 8, 8/2 is 4, so the factor stored
                    // next is 1/2.
                    work[icol_m1] = Math.sqrt(sum / (ncx - 1));
                    if ( work[icol_m1] == 0.0 )
                    {
                        // Thrown before any distance is written.
                        throw new ScaleFactorZeroException(icol_m1);
                    }
                    
                    work[icol_m1] = 1.0 / work[icol_m1];
                }
            } else if ( iscale == 2 )
            {
                // Scale factor is the reciprocal of the range
                for ( icol = 1; icol <= nidx; ++icol )
                {
                    int icol_m1 = icol-1;
                    double xmin = Double.MAX_VALUE;
                    double xmax = -Double.MAX_VALUE;

                    int io = index[icol_m1];
                    for ( jrow = 1; jrow <= ncx; ++jrow )
                    {
                        int jrow_m1 = jrow-1;

                        double temp = x[io-1][jrow_m1];
                        xmin = Math.min ( xmin, temp );
                        xmax = Math.max ( xmax, temp );
                    }

                    // For row values 3, 7, 5 the range is 7 - 3 = 4 and the factor is 0.25.
                    work[icol_m1] = xmax - xmin;
                    
                    if ( work[icol_m1] == 0.0 )
                    {
                        throw new ScaleFactorZeroException(icol_m1);
                    }
                    
                    work[icol_m1] = 1.0 / work[icol_m1];
                }
            }

            for (icol = 1; icol <= ncx; icol++) 
            {

                int icol_m1 = icol - 1;

                for (irow = 1; irow <= nidx; irow++) 
                {
                	int irow_m1 = irow - 1;
                    wk[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }

                for (jrow = icol + 1; jrow <= ncx; jrow++) 
                {
                    int jrow_m1 = jrow - 1;

                    for (irow = 1; irow <= nidx; irow++) 
                    {
                        int irow_m1 = irow - 1;
                        e[irow_m1] = x[index[irow_m1] - 1][jrow_m1];
                    }

                    // e becomes column j minus column i over the selected coordinates.
                    BLAS.axpy(nidx, -1.0, wk, 0, 1, e, 0, 1);

                    // Each coordinate of the difference is scaled by its own factor from work.
                    if (iscale > 0) 
                    {
                        for (irow = 0; irow < nidx; irow++) 
                        {
                            e[irow] *= work[irow];
                        }
                    }

                    if ( imeth == 0 )
                    { //norm
                        // For columns (1,2) and (4,6) the difference is (3,4): the Euclidean norm
                        // gives 5, method 1 gives 7 and method 2 gives 4.
                        dists[icol_m1][jrow_m1] = BLAS.nrm2(nidx, e, 0, 1);


                    } else if (imeth == 1)
                    { //1-norm
                        dists[icol_m1][jrow_m1] = BLAS.asum(nidx, e, 0, 1);

                    } else 
                    { // inf - norm
                        // iamax returns a 1-based position, hence the minus one.
                        int idamax = BLAS.iamax(nidx, e, 0, 1);
                        double temp = Math.abs(e[idamax - 1]);
                        dists[icol_m1][jrow_m1] = temp;


                    }
                }
            }
        } else if (imeth == 3) 
        {
            // Get means by column

            for (icol = 1; icol <= nidx; ++icol) 
            {
                // wk receives the mean of each selected coordinate over the ncx columns, which act
                // as observations; the matching column of sspcp is cleared for the factor.
                int icol_m1 = icol - 1;
                wk[icol_m1] = 0.0;
                for (irow = 0; irow < ncx; ++irow) 
                {
                    wk[icol_m1] += x[index[icol_m1] - 1][irow];
                }
                wk[icol_m1] /= ncx;
                for (irow = 0; irow < nidx; ++irow) 
                {
                    sspcp[irow][icol_m1] = 0.0;
                }
            }

            // The diagonal weights of the empty factor start at one.
            BLAS.set(nidx, 1.0, work, 1);

            // Accumulate the triangular factor of the cross-products matrix
            // with modified Givens rotations
            for (icol = 1; icol <= ncx; ++icol) 
            {
                int icol_m1 = icol - 1;
                for (irow = 1; irow <= nidx; ++irow) 
                {
                    int irow_m1 = irow - 1;
                    // e is observation icol centered by the coordinate means.
                    e[irow_m1] = x[index[irow_m1] - 1][icol_m1] - wk[irow_m1];
                }

                // cos is the weight of the incoming observation row, reset to one for each
                // observation.
                double cos = 1.0;
                for (irow = 1; irow <= nidx - 1; ++irow) 
                {
                    int irow_m1 = irow - 1;
                    d1[0] = work[irow_m1];
                    d1[1] = cos;
                    d1[2] = sspcp[irow_m1][irow_m1];
                    d1[3] = e[irow_m1];
                    // rotmg eliminates e[irow_m1] against the diagonal of row irow, updating that
                    // row's weight in work, the incoming weight cos and the diagonal entry, and
                    // returns the transform in sa.
                    BLAS.rotmg(d1, sa);
                    work[irow_m1] = d1[0];
                    cos = d1[1];
                    sspcp[irow_m1][irow_m1] = d1[2];

                    for (int ktemp = 0; ktemp < nidx - irow; ++ktemp) 
                    {
                        u[ktemp] = sspcp[irow_m1][irow_m1 + 1 + ktemp];
                    }

                    // The row segment right of the diagonal is rotated together with the remaining
                    // entries of e, so the later rows see the updated observation.
                    BLAS.rotm(nidx - irow, u, 0, 1, e, irow_m1 + 1, 1, sa);

                    for (int ktemp = 0; ktemp < nidx - irow; ++ktemp) 
                    {
                        sspcp[irow_m1][irow_m1 + 1 + ktemp] = u[ktemp];
                    }
                }
                // The last row has nothing to its right, so only the rotmg step is needed.
                irow = nidx;
                d1[0] = work[irow - 1];
                d1[1] = cos;
                d1[2] = sspcp[irow - 1][irow - 1];
                d1[3] = e[irow - 1];
                BLAS.rotmg(d1, sa);
                work[irow - 1] = d1[0];
                cos = d1[1];
                sspcp[irow - 1][irow - 1] = d1[2];
            }

            int nilfr = 0;

            boolean ltrsgu = false;

            for (irow = 1; irow <= nidx; ++irow) 
            {
                int irow_m1 = irow - 1;
                for (int ktemp = 0; ktemp < nidx - irow + 1; ++ktemp) 
                {
                    // Row i is scaled by sqrt(weight/(ncx-1)), which gives R with R transpose
                    // times R equal to the centered cross-products over ncx-1, that is the sample
                    // covariance of the selected coordinates.
                    sspcp[irow_m1][irow_m1 + ktemp] *= Math.sqrt(work[irow_m1] / (ncx - 1));
                }
                // temp is the sum of squares of column irow of R down to the diagonal, which
                // equals that coordinate's variance.
                double temp = 0.0;
                for (int ktemp = 0; ktemp < irow; ++ktemp) 
                {
                    temp += sspcp[ktemp][irow_m1] * sspcp[ktemp][irow_m1];
                }
                // A coordinate is dropped when its diagonal is negligible against its variance,
                // meaning it depends on earlier ones, or when its variance is negligible against
                // the magnitude of its mean.
                if (sspcp[irow_m1][irow_m1] * sspcp[irow_m1][irow_m1] <= 1.0e-10d * temp || temp <= 1.0e-10d * Math.abs(wk[irow_m1])) 
                {
                    ++nilfr;
                    if (!ltrsgu) 
                    {
                        ltrsgu = true;
                        Warning.print(this, "com.telvovio.stat", "Dissimilarities.VarLinearDependent", new Object[] {new Integer(irow) });
                    }
                    // Zeroing the whole row and column lets checkSingularity accept the zero
                    // diagonal and makes the inverse zero there, so the coordinate adds nothing to
                    // the distances.
                    for (int ktemp = 0; ktemp < nidx - irow + 1; ++ktemp) 
                    {
                        sspcp[irow_m1][irow_m1 + ktemp] = 0.0;
                    }
                    for (int ktemp = 0; ktemp < irow; ++ktemp) 
                    {
                        sspcp[ktemp][irow_m1] = 0.0;
                    }
                }
            }

            if (nilfr == nidx) 
            {
                throw new NoPositiveVarianceException();
            }

            // l_vec stores R column-major: R[r][c] lands at l_vec[c*nidx + r].
            double[][] matrixL_tran = Matrix.transpose(sspcp);
            double[] l_vec = new double[nidx * nidx];

            for (irow = 0; irow < matrixL_tran.length; ++irow) 
            {
                for (icol = 0; icol < nidx; ++icol) 
                {
                    l_vec[irow * nidx + icol] = matrixL_tran[irow][icol];
                }
            }

            // Job 3 with k equal to 0 solves nothing and only overwrites l_vec with the inverse of
            // R.
            solveTriangular(nidx, l_vec, nidx, 0, l_vec, nidx, 3, info, l_vec, nidx, l_vec, nidx);

            // Unpacking row-major leaves matrixL_tran holding the transpose of R inverse, which is
            // lower triangular.
            for (irow = 0; irow < matrixL_tran.length; ++irow) 
            {
                for (icol = 0; icol < nidx; ++icol) 
                {
                    matrixL_tran[irow][icol] = l_vec[irow * nidx + icol];
                }
            }

            for (icol = 1; icol <= ncx; icol++) {
                int icol_m1 = icol - 1;
                for (irow = 1; irow <= nidx; irow++) {
                    int irow_m1 = irow - 1;
                    e[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }

                for (jrow = icol + 1; jrow <= ncx; jrow++) {
                    int jrow_m1 = jrow - 1;

                    for (irow = 1; irow <= nidx; irow++) {
                        int irow_m1 = irow - 1;
                        work[irow_m1] = x[index[irow_m1] - 1][jrow_m1] - e[irow_m1];
                    }

                    // Multiplies the difference by the lower triangular matrix in place; going
                    // from the last index down keeps every entry below the current one still
                    // unchanged when it is read.
                    for (irow = nidx; irow >= 1; irow--) 
                    {
                        int irow_m1 = irow - 1;
                        double temp = 0.0;
                        for (int ktemp = 0; ktemp < irow; ++ktemp) 
                        {
                            temp += matrixL_tran[irow_m1][ktemp] * work[ktemp];
                        }
                        work[irow_m1] = temp;
                    }

                    // The norm of R inverse transposed times d equals the square root of d
                    // transposed times S inverse times d, since S equals R transpose times R.
                    dists[icol_m1][jrow_m1] = BLAS.nrm2(nidx, work, 0, 1);
                }
            }

        } else if (imeth == 4 || imeth == 5) 
        {
            //          
            // Start of the cosine similarity options.  
            // Compute the norm of each entity.
            //    
            for (icol = 1; icol <= ncx; icol++) 
            {
                int icol_m1 = icol - 1;
                for (irow = 1; irow <= nidx; irow++) 
                {
                    int irow_m1 = irow - 1;
                    wk[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }

                // work[c] holds the norm of column c over the selected coordinates.
                work[icol_m1] = BLAS.nrm2(nidx, wk, 0, 1);

                if (work[icol_m1] == 0.0) 
                {
                    throw new ZeroNormException(icol);
                }
            }
            //    
            //    GET THE DOT PRODUCT OF THE COLUMNS
            //    
            for (icol = 1; icol <= ncx; icol++) {
                int icol_m1 = icol - 1;

                for (irow = 1; irow <= nidx; irow++) {
                    int irow_m1 = irow - 1;
                    wk[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }

                for (jrow = icol + 1; jrow <= ncx; jrow++) {
                    int jrow_m1 = jrow - 1;

                    for (irow = 1; irow <= nidx; irow++) {
                        int irow_m1 = irow - 1;
                        e[irow_m1] = x[index[irow_m1] - 1][jrow_m1];
                    }

                    // For (1,0) and (1,1) this gives 1/(1*1.414) = 0.707, and method 5 turns it
                    // into the angle acos(0.707) = 0.785 radians.
                    dists[icol_m1][jrow_m1] = Math.abs(BLAS.dot(nidx, wk, 0, e, 0)) / (work[icol_m1] * work[jrow_m1]);

                    if (imeth == 5) 
                    {
                        dists[icol_m1][jrow_m1] = Math.acos(dists[icol_m1][jrow_m1]);
                    }
                }
            }
        } else if (imeth == 6 || imeth == 7) 
        {
            //    
            //    NORMALIZE EACH VARIABLE BY SUBTRACTING THE MEAN 
            //    AND SCALING TO A UNIT VECTOR.
            //    
            for (icol = 1; icol <= ncx; icol++) 
            {
                int icol_m1 = icol - 1;
                for (irow = 1; irow <= nidx; irow++) 
                {
                    int irow_m1 = irow - 1;
                    wk[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }

                // Means go into the upper half of work, at ncx plus the column, and centered norms
                // into the lower half.
                work[ncx + icol_m1] = BLAS.sum(nidx, wk, 0, 1) / nidx;

                BLAS.add(nidx, -work[ncx + icol_m1], wk, 0, 1);

                work[icol_m1] = BLAS.nrm2(nidx, wk, 0, 1);

                if (work[icol_m1] == 0.) 
                {
                    throw new ZeroNormException(icol);
                }
            }

            for (icol = 1; icol <= ncx; icol++) 
            {
                int icol_m1 = icol - 1;
                for (irow = 1; irow <= nidx; irow++) 
                {
                    int irow_m1 = irow - 1;
                    wk[irow_m1] = x[index[irow_m1] - 1][icol_m1];
                }
                // Only column icol is centered; because its entries sum to zero, its dot product
                // with the raw column e equals the dot product with centered e.
                BLAS.add(nidx, -work[ncx + icol_m1], wk, 0, 1);

                for (jrow = icol + 1; jrow <= ncx; jrow++) 
                {
                    int jrow_m1 = jrow - 1;
                    for (irow = 1; irow <= nidx; irow++) 
                    {
                        int irow_m1 = irow - 1;
                        e[irow_m1] = x[index[irow_m1] - 1][jrow_m1];
                    }

                    // For (1,2,3) and (2,4,6): centered (-1,0,1) dotted with (2,4,6) gives 4, the
                    // norms are sqrt 2 and sqrt 8, so the correlation is 4/4 = 1.
                    dists[icol_m1][jrow_m1] = BLAS.dot(nidx, wk, 0, 1, e, 0, 1) / (work[icol_m1] * work[jrow_m1]);

                    if ( imeth == 7 )
                    {
                        // Method 7 keeps only the magnitude, so (1,2,3) against (3,2,1) gives 1
                        // instead of -1.
                        dists[icol_m1][jrow_m1] = Math.abs ( dists[icol_m1][jrow_m1] );
                    }
                }
            }
        } else if (imeth == 8) 
        {
            // Similarity is the number of values that are equal
            for (icol = 1; icol <= ncx; icol++) 
            {
                int icol_m1 = icol - 1;
                for (jrow = icol + 1; jrow <= ncx; jrow++) 
                {
                    int jrow_m1 = jrow - 1;

                    // Counts exact equality of doubles at each selected coordinate; (1,2,3)
                    // against (1,5,3) gives 2.
                    double matchCount = 0;
                    for( irow = 1; irow <= nidx; irow++)
                    {
                        int i_m1 = irow - 1;
                        if ( x[index[i_m1] - 1][icol_m1] == x[index[i_m1] - 1][jrow_m1] )
                        {
                            matchCount += 1;
                        }
                    }
                    dists[icol_m1][jrow_m1] = matchCount;
                }
            }
        }
        else
        {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"imeth",new Integer(imeth), new Integer(0), new Integer(8)});
        }

    }

    /**
     * Solves triangular systems with the upper triangular matrix R stored column-wise
     * and, for job 3 or 4, computes the inverse of R into s.
     */
    private void solveTriangular(int m, double[] r, int ldr, int k, double[] b, int ldb, int job,
            int[] nm, double[] x, int ldx, double[] s, int lds)
    {
        // Element (i,j) of R, 1-based, sits at r[i + ldr*(j-1) - 1], and the same layout is used
        // for x and s.
        int[] tolflg = {0};
        tolflg[0] = 1;
        countWorkspace(1, m, "n", ldr, "ldr", tolflg);
        tolflg[0]++;
        tolflg[0]++;
        // Throws if a zero diagonal element has any nonzero entry to its right in its row.
        checkSingularity(m, r, ldr, tolflg);

        // Count the nonzero diagonal elements of R
        nm[0] = 0;
        // nm counts nonzero pivots; fewer than m sends the solves down the paths that handle zero
        // pivots one by one.
        for (int t = 1; t <= m; ++t) 
        {
            if (r[t + ldr * (t - 1) - 1] != 0.0) 
            {
                nm[0]++;
            }
        }
        
        // Copies the k right-hand sides of length m from b to x; with k equal to 0 nothing is
        // copied and no solve runs.
        for (int t = 1; t <= k; ++t) 
        {
            System.arraycopy(b, ldb * (t - 1), x, ldx * (t - 1), m);
        }

        // Jobs 1 and 3 solve R x = b by back substitution, and jobs 2 and 4 solve R transpose x =
        // b by forward substitution.
        if (job != 1 && job != 3) 
        {
            if (job == 2 || job == 4) 
            {
                if (nm[0] < m) 
                {
                    for (int t = 1; t <= k; ++t) 
                    {
                        for (int j = 1; j <= m; ++j) 
                        {
                            // temp is x_j minus the sum over i less than j of R(i,j) times x_i,
                            // using the solved entries above.
                            double temp = x[j + ldx * (t - 1) - 1]
                                    - BLAS.dot(j - 1, r, ldr * (j - 1), 1, x, ldx * (t - 1), 1);
                            if (r[j + ldr * (j - 1) - 1] == 0.0) 
                            {
                                // At a zero pivot the residual is compared with a tolerance
                                // proportional to the size of the terms; a larger residual
                                // triggers a warning, and the component is set to 0 in either
                                // case.
                                double tol = (Math.abs(x[j + ldx * (t - 1) - 1])
                                        + absoluteDotSum(j - 1, r, ldr * (j - 1), 1, x, ldx * (t - 1), 1))
                                        * 4.440892098500626e-14;
                                if (Math.abs(temp) > tol) 
                                {
                                    warningCode = 11059;
                                    Warning.print(this, "com.telvovio.stat", "KalmanFilter.ToleranceInconsistent", 
                                            new Object[] { new Integer(j), new Integer(t) });
                                }
                                x[j + ldx * (t - 1) - 1] = 0.0;
                            } else 
                            {
                                x[j + ldx * (t - 1) - 1] = temp / r[j + ldr * (j - 1) - 1];
                            }
                        }
                    }
                } else 
                {
                    for (int t = 1; t <= k; ++t) 
                    {
                        BLAS.trsv('U', 'T', 'N', m, r, 0, ldr, x, ldx * (t - 1), 1);
                    }
                }
            }
        } else if (nm[0] < m) 
        {
            for (int t = 1; t <= k; ++t) 
            {
                // Back substitution from the last row; after x_j is divided by its pivot, axpy
                // removes column j above the diagonal times x_j from the earlier entries.
                for (int j = m; j >= 1; --j) 
                {
                    // A zero pivot forces x_j to 0 and warns if the value there was nonzero.
                    if (r[j + ldr * (j - 1) - 1] == 0.0) 
                    {
                        if (x[j + ldx * (t - 1) - 1] != 0.0) 
                        {
                            warningCode = 11058;
                            Warning.print(this, "com.telvovio.stat", "KalmanFilter.ToleranceInconsistent", 
                                    new Object[] { new Integer(j), new Integer(t), 
                                         new Double(x[j + ldx * (t - 1) - 1]) });
                        }
                        x[j + ldx * (t - 1) - 1] = 0.0;
                    } else 
                    {
                        x[j + ldx * (t - 1) - 1] /= r[j + ldr * (j - 1) - 1];
                        BLAS.axpy(j - 1, -x[j + ldx * (t - 1) - 1], r, ldr * (j - 1), 1, x, ldx * (t - 1), 1);
                    }
                }
            }
        } else 
        {
            for (int t = 1; t <= k; ++t) 
            {
                BLAS.trsv('U', 'N', 'N', m, r, 0, ldr, x, ldx * (t - 1), 1);
            }
        }

        // Construct the inverse of R
        if (job == 3 || job == 4) 
        {
            // Copies the upper triangle, j entries of column j, into s.
            for (int j = 1; j <= m; ++j) 
            {
                System.arraycopy(r, j * ldr - ldr, s, j * lds - lds, j);
            }

            for (int j = 1; j <= m; j++) 
            {
                // A zero pivot clears column j down to the diagonal and row j to the right, so the
                // inverse has a zero row and column there.
                if (s[j * lds - lds + j - 1] == 0.0) 
                {
                    BLAS.set(j, 0.0, s, j * lds - lds, 1);
                    BLAS.set(m - j, 0.0, s, j + j * lds - 1, lds);
                } else 
                {
                    // Otherwise the pivot is inverted, the column above it is scaled by the
                    // negated reciprocal, a rank-one update adjusts the columns to the right, and
                    // row j to the right is scaled by the reciprocal.
                    s[j * lds - lds + j - 1] = 1.0 / s[j * lds - lds + j - 1];
                    BLAS.scal(j - 1, -s[j * lds - lds + j - 1], s, j * lds - lds, 1);
                    if (j < m) 
                    {
                        BLAS.ger(j - 1, m - j, 1.0, s, j * lds - lds, 1, s, j + j * lds - 1, lds,
                                s, j * lds, lds);
                        BLAS.scal(m - j, s[j * lds - lds + j - 1], s, j + j * lds - 1, lds);
                    }
                }
            }
            
            // Clears everything below the diagonal so s holds only the upper-triangular result,
            // whatever that storage held before.
            for (int j = 1; j <= m - 1; j++) 
            {
                BLAS.set(m - j, 0.0, s, j + 1 + j * lds - lds - 1, 1);
            }
            
        }
    }

    /**
     * Returns the sum of |x_i * y_i| over n pairs with BLAS-style strides; a negative stride
     * starts at the far end, so for n = 3 and incX = -2 the offsets visited are 5, 3 and 1 before
     * the minus one.
     */
    private double absoluteDotSum(int n, double[] x, int offsetX, int incX, double[] y, int offsetY,
            int incY)
    {
        double sum = 0.0;
        if (n > 0)
        {
            if (incX == 1 && incY == 1)
            {
                for (int i = 1; i <= n; i++)
                    sum += Math.abs(x[offsetX + i - 1] * y[offsetY + i - 1]);
            } else
            {
                int _x = 1;
                int _y = 1;
                if (incX < 0)
                    _x = (-n + 1) * incX + 1;
                if (incY < 0)
                    _y = (-n + 1) * incY + 1;
                for (int i = 1; i <= n; i++)
                {
                    sum += Math.abs(x[offsetX + _x - 1] * y[offsetY + _y - 1]);
                    _x += incX;
                    _y += incY;
                }

            }
        }
        return sum;
    }

    /**
     * Enforces that a row whose diagonal is exactly zero is zero to the right of it; the message
     * reports the 0-based row and column and both values.
     */
    private void checkSingularity(final int m, final double[] matrixR, final int ldr, int[] tolflg)
    {
        for (int j = 1; j <= m; j++)
        {
            if (matrixR[j + ldr * (j - 1) - 1] == 0.0)
            {
                for (int k = j + 1; k <= m; k++)
                {
                    if (matrixR[j + ldr * (k - 1) - 1] != 0.0)
                    {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "KalmanFilter.RmnElmntsNotZero",
                                new Object[]
                                { new Integer(j - 1), new Integer(k - 1), new Double(matrixR[j + ldr * (j - 1) - 1]),
                                        new Double(matrixR[j + ldr * (k - 1) - 1]) });
                    }
                }
            }
        }
        tolflg[0]++;
    }

    private void countWorkspace(int n, int val2, String lengthValName, int m, String mlengthName, int[] tolflg )
    {
        if (lengthValName.charAt(0) == '*')
        {
            tolflg[0]++;
            tolflg[0]++;
            if (m >= 1)
            {
                tolflg[0]++;
            } else
            {
                tolflg[0]++;
            }
        } else
        {
            tolflg[0]++;
            tolflg[0]++;
            if (m >= 1)
            {
                tolflg[0]++;
            } else
            {
                tolflg[0]++;
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is erased, so the original throwable propagates
        // unchanged; the RuntimeException return type lets callers write throw rethrow(t) and
        // still satisfy flow analysis.
        throw (T) thrown;
    }

}
