package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;
import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.math.PrintMatrixString;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
Compute maximum likelihood estimates of Cox's proportional hazards model.

<p>Class <code>ProportionalHazards</code> computes maximum likelihood
estimates of the parameters of Cox's proportional hazards
model for censored survival data (Cox 1972, 1975) using stratification
and allowing for tied values.
 */
public class ProportionalHazards implements Serializable,
        Cloneable {

    /**
     * Evaluated once, when the class is loaded, through Messages.check.
     */
    private static final int check = Messages.check(1);

    private static final long serialVersionUID = 7580610626473671643L;
    /**
    The method for handling ties is Breslow's approximate method.
     */
    public final static int BRESLOWS_APPROXIMATE = 0;

    /**
    The risk set is created by definition in sorted order.
     */
    public final static int SORTED_AS_PER_OBSERVATIONS = 1;

    /**
     * Row count of x. It is also the length of the per-observation arrays built by a fit (stratum,
     * IGRP, case_).
     */
    private int nobs; //original number of observations
    private int nrow; //original number of rows of data
    private int ncol; //original number of columns of independent and dependent variables
    private int nef; // original number of effects
    /**
     * One-element array so that dgrglm can return the coefficient count through it. Every array
     * sized by the number of coefficients reads element 0.
     */
    private int[] ncoef;
    /**
     * Stored zero-based. compute adds one before the value reaches l_p2glm, which works with
     * one-based column numbers.
     */
    private int irt; // column index of response column
    private int icen; // column index of censorship column
    private int ifrq; // column index of frequency variable column
    private int ifix; // column index of fixed variable column
    private int istrat; // column index of stratum column
    private int maxit; // current maximum number of allowable iterations
    private int init; //0 - no initial estimates supplied
    private int itie; //an option which determines which of two methods is to be used when ties are encountered
    private int maxcl; // bound on the number of distinct values of any classification variable
    /**
     * One-element array so that callees can add to it. l_p2glm resets it at the start of each fit,
     * and l_p3glm adds one for each screened row that dgrglm reports as having a missing
     * covariate.
     */
    private int[] nrmiss = new int[1]; //number of rows with missing data
    private int[] indkey = new int[3];
    private int[] iperm;

    private int GroupIndex;
    private int nclvar; // number of classification variables
    /**
     * Lets setHessianOption(false) restore the iteration limit after setHessianOption(true) has
     * set maxit to zero.
     */
    private int savedIterationCount; //original maximum number of allowable iterations
    /**
     * Also the length of indef, because indEffects lists the columns of all effects one after
     * another.
     */
    private int cnt; // sum of the nVarEffects array

    /**
     * censorcol, freqcol, fixcol and stratumcol turn true in their setters and decide whether
     * dc12lm and the screening loop read the matching column; no method shown here sets them back
     * to false.
     */
    private boolean censorcol;
    private boolean freqcol;
    private boolean fixcol;
    private boolean stratumcol;
    private boolean parcol;
    /**
     * rtcol starts true and ltcol and parcol start false, so dc12lm reads the time from the
     * response column and uses defaults for the left time and the parameter.
     */
    private boolean rtcol;
    private boolean ltcol;
    /**
     * Cleared by every setter that changes an input of the fit and set by compute, so the getters
     * refit only after such a change.
     */
    private boolean computed;
    private boolean computed2;
    /**
     * Together with InitialEstSet, this gates getHessian and getGradient.
     */
    private boolean WantHessian;
    private boolean InitialEstSet;

    /**
     * l_p2glm copies row 0 of coef into a new array here at the start of each fit. It therefore
     * holds the supplied estimates, or zeros when none were given, as the fit began.
     */
    private double[] SavedInitialEstimates; //the initial estimates

    private double[][] sprob;
    /**
     * Private row-major copy of the caller's data. l_p2glm writes the sentinel 1.2344e30 into this
     * array in place of missing time, censor and stratum values.
     */
    private double[][] X; // array of data

    private int[] nvef; //The number of variables for each effect
    /**
     * Laid out effect by effect: the first nvef[0] entries belong to effect 0, the next nvef[1]
     * entries to effect 1, and so on.
     */
    private int[] indef; // one-based column numbers of the variables in each effect
    private int[] indcl; // one-based column numbers of the classification variables
    private int[] nclval; //number of distinct values of each class variable
    private double[] wk;
    /**
     * Holds the levels of class variable 0 first, then those of variable 1, and so on. Each block
     * is sorted ascending and has nclval[k] entries; slots after the last block stay zero.
     */
    private double[] clval; //distinct values of the class variables
    /**
     * During a fit this is 4 by ncoef: row 0 holds the current estimates, row 1 the trial
     * estimates and row 2 the update step. At the end, rows 1 to 3 receive standard errors, z
     * statistics and p-values, and l_p2glm transposes the array to ncoef by 4.
     */
    private double[][] coef; // coefficient statistics
    /**
     * Inside l_p4glm this holds the lower triangle of the information matrix and then its Cholesky
     * factor. At the end of l_p3glm, rcovb turns it into the symmetric covariance matrix.
     */
    private double[][] cov; // covariance (or Hessian) array
    /**
     * Frequency-weighted means of the generated regressors over the rows kept in the fit. l_p4glm
     * and the case statistics subtract these means from each row's regressors.
     */
    private double[] xmean; //covariate means
    /**
     * Allocated nobs by 5 and filled by rows in l_p4glm. In the last part of l_p3glm it is
     * transposed to 5 by nobs so that whole columns can be addressed as rows, and l_p2glm
     * transposes it back.
     */
    private double[][] case_;
    /**
     * l_p4glm ends by running its triangular solves in place on this array, so after a fit it
     * holds the coefficient update rather than the raw gradient.
     */
    private double[] gr; // array of gradients
    /**
     * Stratum number of each observation after a fit, copied from the working array of l_p2glm. A
     * value of -1 marks an omitted row.
     */
    private int[] IGRP;
    private int[] atRisk;
    private int[] nFailing;
    private int[] TotalNumber;
    private int[] TotalFailing;
    private double[] ProductLimitLikelihood;
    private double ALGL; //Maximum likelihood
    private double eps; //convergence tolerance >= 0
    /**
     * l_p4glm runs its pooling test only when this is zero or positive, so a negative ratio turns
     * pooling off.
     */
    private double ratio; //stratum ratio
    /**
     * Stays null when the lookup throws NoClassDefFoundError, because that error is caught and
     * ignored.
     */
    private Logger logger;

    /**
     * Flag indicating if output was generated
     */
    public boolean log = false;
    /**
     * Name of the calling class.
     */
    public String nameClass;
    /**
     * Name of the current method.
     */
    public String nameMethod;
    /**
     * Key to resource bundle property file.
     */
    public String keyMessage;
    /**
     * Formats needed to print the model.
     */
    public PrintMatrixString pms;
    /**
     * PrintMatrixFormat for pms.print() functions
     */
    public PrintMatrixFormat pmf;
    /**
     * Exponential PrintMatrixFormat for pms.print() functions
     */
    public PrintMatrixFormat pmf_exp;

    /**
     * Creates a <code>ProportionalHazards</code> object without initializing
     * its columns or initial estimates
     *
     * @param x
     *           An array of observations to be analyzed
     *
     * @param nVarEffects
     *            Number of variables in each regression effect.
     *
     * @param indEffects
     *            Column indices of all the variables in the effects.
     */
    public ProportionalHazards(double[][] x, int[] nVarEffects, int[] indEffects) {

        // Check valid number of observations
        Matrix.CheckMatrix(x);
        // Every observation is one row of x; the column count is read from row 0, so the rows are
        // taken to share its length.
        nobs = x.length;
        if (nobs < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                    new Object[]{"x.length", new Integer(nobs), 0});
        }
        // nrow and nobs start equal; the fitting methods loop over nrow and size their per-row
        // arrays by nobs.
        nrow = nobs;

        // Check valid number of columns
        ncol = x[0].length;
        if (ncol < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                    new Object[]{"x[0].length", new Integer(ncol), 1});
        }
        nef = nVarEffects.length;

        // Initialize required data members to default values
        irt = 0;
        ifrq = 0;
        ifix = 0;
        istrat = 0;
        icen = 0;

        // Default limit on quasi-Newton or Newton iterations, saved next so that the Hessian
        // option can restore it.
        maxit = 30;

        savedIterationCount = maxit;

        // A class variable cannot have more distinct values than there are rows, so the row count
        // serves as the default bound. clval gets this many slots.
        maxcl = nobs;
        nrmiss[0] = 0;
        censorcol = false;
        freqcol = false;
        fixcol = false;
        stratumcol = false;
        parcol = false;
        // The response column is read in every call to dc12lm, while the other optional columns
        // are read only after their setters run.
        rtcol = true;
        ltcol = false;
        computed = false;
        computed2 = false;
        WantHessian = false;
        InitialEstSet = false;

        nef = nVarEffects.length;
        nvef = new int[nef];
        ncoef = new int[1];
        // nVarEffects is copied, so later changes to the caller's array do not reach the fit.
        System.arraycopy(nVarEffects, 0, nvef, 0, nef);

        GroupIndex = 0;

        indkey[0] = 1;
        indkey[1] = 1;
        indkey[2] = 1;
        ALGL = 0.0;
        // Matches the value that setConvergenceTol selects when it is given zero.
        eps = 0.0001;
        // Default pooling ratio. l_p4glm splits a stratum when the later failures' proportionality
        // constants exceed this multiple of the earlier maximum.
        ratio = 1000.0;

        // init the number of class variables
        nclvar = 0;

        // default option of no init estimates
        init = 0;

        // default to the Breslows approx
        itie = 0;

        // Row-by-row copy, so the sentinel values written by l_p2glm land in this object's array
        // and not in the caller's.
        X = new double[x.length][x[0].length];

        for (int i = 0; i < x.length; i++) {
            System.arraycopy(x[i], 0, X[i], 0, x[i].length);
        }

        cnt = 0;
        // Total count of variables over all effects. For example, nVarEffects {1, 2} gives cnt 3,
        // so the first three entries of indEffects are used.
        for (int i = 0; i < nef; i++) {
            cnt += nvef[i];
        }
        indef = new int[cnt];

        // convert the entries of indEffects to one-based column numbers
        System.arraycopy(indEffects, 0, indef, 0, cnt);

        // Turns zero-based column indices into the one-based numbers used by dgrglm. For example,
        // column 0 becomes 1.
        for (int i = 0; i < cnt; i++) {
            indef[i] = indef[i] + 1;
        }

        // Check values of nVarEffects.
        int i = 0;

        // Checks that each effect has at least one variable and that each of its column numbers
        // lies in 1..ncol. i runs over indef across all effects, while i3 counts within the
        // current effect.
        for (int i1 = 1; i1 <= nef; i1++) {
            int i2 = i1 - 1;
            if (nvef[i2] <= 0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "ProportionalHazards.NeedOne",
                        new Object[]{"nVarEffects", new Integer(i2), new Integer(nvef[i2])});
            }
            for (int i3 = 1; i3 <= nvef[i2]; i3++) {

                int i4 = i3 - 1;
                i++;
                // The one-based range 1..ncol is the zero-based range 0..ncol-1, and the message
                // reports the zero-based values the caller supplied.
                if (indef[i - 1] > ncol || indef[i - 1] <= 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "ProportionalHazards.Index4",
                            new Object[]{"indEffects", new Integer(i2), new Integer(i4),
                                new Integer(indef[i - 1] - 1), new Integer(ncol - 1), new Integer(i - 1)});
                }
            }
        }

        try {
            // Uses the package's error-message bundle so that the message keys in the log calls
            // can be resolved.
            logger = Logger.getLogger("com.telvovio.stat.ProportionalHazards", "com.telvovio.stat.ErrorMessages");
        } catch (java.lang.NoClassDefFoundError e) {
        }
        pmf = new PrintMatrixFormat();
        // Tables in the log show at most four decimals; pmf_exp below prints the update vector in
        // scientific form with three decimals.
        pmf.setNumberFormat(new DecimalFormat("0.####"));
        pmf_exp = new PrintMatrixFormat();
        pmf_exp.setNumberFormat(new DecimalFormat("0.000E0"));
    }

    /**
     * Turning log on makes every fitting method write its progress and tables through the returned
     * logger, which is null when the constructor could not obtain one.
     */
    public Logger getLogger() {
        log = true;
        return logger;
    }

    /**
     * Runs one fit on X with the current settings and copies the results that l_p2glm leaves in
     * local arrays (stratum numbers and log likelihood) into fields. It is reached only through
     * the getters when computed is false.
     */
    private void compute() throws ClassificationVariableLimitException {

        int maxnnr = 0;
        int nobs = this.nobs;

        // Scratch array sized three times the larger of the column and row counts.
        int[] work = new int[3 * Math.max(ncol, this.nobs)];

        double[] algl = new double[1];

        int nxm = 1;
        int iter = 1;
        int printOption = 1;

        // stratum of each observation, -1 if the observation was omitted
        int[] stratum = new int[this.nobs];
        // Sized for one flag per row plus one per coefficient. ncoef[0] here is the count from the
        // previous fit, or zero before the first one.
        int[] rowFlags = new int[this.nobs + ncoef[0]];
        double[] adg = null;

        double[] xmeanWork = null;
        double[][] sprobWork = (double[][]) null;
        int[] indmis = null;

        if (log) {
            logger.logp(Level.FINEST, nameClass, "compute", "StatMessage", "Main compute method");
        }

        // column numbers are passed one-based
        l_p2glm(nrow, ncol, X, nobs, irt + 1, ifrq + 1, ifix + 1, icen + 1, istrat + 1,
                eps, ratio, nclvar, indcl, nef, nvef, indef, init, itie, maxnnr,
                maxcl, ncoef, iter, algl, nxm, printOption, stratum, nrmiss, adg, xmeanWork, sprobWork, indmis,
                rowFlags, work);

        // IGRP is allocated inside l_p2glm once the fit stage is reached, so this copy has to
        // follow the call.
        System.arraycopy(stratum, 0, IGRP, 0, this.nobs);

        ALGL = algl[0];

        // store the row numbers of missing rows in the last column of case_
        for (int i4 = 1; i4 <= this.nobs; i4++) {
            // After l_p2glm, case_ is nobs by 5 again; rows left out of the fit keep NaN survival
            // probabilities. Such a row gets its one-based number in column 4 when the missing-row
            // count is positive; for example, an omitted third row gets 3 in case_[2][4].
            if (Double.isNaN(case_[i4 - 1][0]) && nrmiss[0] > 0) {
                case_[i4 - 1][4] = i4;
            }
        }

        // Set the "computed" flag
        this.computed = true;
    }

    /**
    Validates the data, finds the distinct values of the class variables,
    sorts the observations into risk sets and computes the estimates.
	@exception ClassificationVariableLimitException More than maxcl distinct
	           values were found for a classification variable.
	 */
    private void l_p2glm(int nrow, int ncol, double[][] y, int nobs, int irt, int ifrq, int ifix, int icen,
            int istrat, double eps, double ratio, int nclvar, int[] indcl, int nef, int[] nvef, int[] indef,
            int init, int itie, int maxnnr, int maxcl, int[] ncoef, int iter, double[] algl, int nxm,
            int printOption, int[] stratum, int[] nrmiss, double[] adg, double[] xmeanWork,
            double[][] sprobWork, int[] indmis, int[] rowFlags, int[] work)
            throws ClassificationVariableLimitException {

        // One-based sort columns in priority order: stratum (if set), time, then censor (if set).
        int[] sortKeys = {0, 0, 0};
        int[] classMissing = new int[1];
        // Reallocated for every fit. clval has maxcl slots shared by all class variables, so their
        // combined level counts must fit in maxcl.
        nclval = new int[nclvar];
        clval = new double[maxcl];
        double lastTime = 0.0;

        // Used as the method name in the log records written by this method.
        nameMethod = "l_p2glm";

        int idelt = 0;
        int iwt = 0;
        int ira = 0;
        int nmbr = 0;
        int nj = 0;
        if (eps == 0.0) {
            double dno = 0.0001;
        }
        // Converts the one-based column numbers received from compute to zero-based indices into a
        // row of y. For example, icen 3 gives cenIdx 2.
        int cenIdx = icen - 1;
        int frqIdx = ifrq - 1;
        int strIdx = istrat - 1;
        int rtIdx = irt - 1;
        int fixIdx = ifix - 1;
        int errorCount = 0;
        int stage = 0;
        // Resets the missing-row count so that a refit does not add to the previous fit's count.
        nrmiss[0] = 0;
        int row = 1;
        // The loop first visits rows one at a time through continue, then runs the fit stage once
        // and leaves with break. The break main statements inside the fit stage jump straight to
        // the restore loop at the end.
        main:
        while (true) {
            // Screening pass: each row starts in stratum 0 (kept) and is marked -1 (omitted) when
            // a required value is missing or its code says to exclude it.
            if (row <= nrow) {
                int r = row - 1;
                stratum[r] = 0;
                if (freqcol) {
                    // A missing frequency omits the row, a negative one is reported as an error,
                    // and a zero one omits the row because it carries no weight.
                    if (Double.isNaN(y[r][frqIdx])) {
                        stratum[r] = -1;
                    } else if (y[r][frqIdx] < 0.0) {
                        errorCount++;
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "NonnegativeFreq1",
                                new Object[]{new Integer(r), new Double(y[r][frqIdx])});
                        if (++errorCount > 10) {
                            break;
                        }
                    } else if (y[r][frqIdx] == 0.0) {
                        stratum[r] = -1;
                    }
                }

                // A missing fixed term omits the row, since it would make the linear predictor
                // undefined.
                if (fixcol && Double.isNaN(y[r][fixIdx])) {
                    stratum[r] = -1;
                }
                if (censorcol) {
                    // A missing censor code is replaced by the sentinel and the row is omitted;
                    // the sentinel lets later numeric comparisons and sorting go on.
                    if (Double.isNaN(y[r][cenIdx])) {
                        stratum[r] = -1;
                        y[r][cenIdx] = 1.2344e30;
                    } else if (this.nint(y[r][cenIdx]) <= 3 && !(this.nint(y[r][cenIdx]) < 0.0)) {
                        if (this.nint(y[r][cenIdx]) > 1) {
                            stratum[r] = -1;
                        }
                    } else {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "InvalidCensoring3",
                                new Object[]{new Integer(cenIdx), new Integer(r), new Double(y[r][cenIdx])});
                        if (++errorCount > 10) {
                            break;
                        }
                    }
                }

                // A missing time makes the row unusable, so it is omitted and the NaN is replaced
                // by the sentinel.
                if (Double.isNaN(y[r][rtIdx])) {
                    y[r][rtIdx] = 1.2344e30;
                    stratum[r] = -1;
                }

                // A missing stratum only gets the sentinel; the row stays in the fit and sorts
                // with any other such rows as one stratum with that value.
                if (stratumcol && Double.isNaN(y[r][strIdx])) {
                    y[r][strIdx] = 1.2344e30;
                }
                row++;
                continue;
            }
            stage += 2;
            // The fit runs only when screening found no errors; otherwise control falls through to
            // the restore loop.
            if (errorCount <= 0) {

                // build the category array
                int classOffset = 0;
                for (int k = 1; k <= nclvar; k++) {
                    int kIdx = k - 1;
                    // indcl holds one-based columns, so valid values are 1..ncol; the message
                    // shows them zero-based.
                    if (indcl[kIdx] <= 0 || indcl[kIdx] > ncol) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "InvalidIndclvalues1",
                                new Object[]{new Integer(kIdx), new Integer(indcl[kIdx] - 1), new Integer(ncol - 1)});
                        break main;
                    }

                    // Find the distinct levels of the CLASS variables
                    if (this.dgclas(0, nrow, ncol, y, nobs, 1, indcl, kIdx, maxcl - classOffset, nclval, kIdx, clval,
                            classOffset, classMissing)) {
                        // Throw an exception if there are more levels than
                        // maxcl allows
                        Object[] args = {new Integer(maxcl)};
                        // dgclas returns true when a new level would fall past the limit passed to
                        // it. That limit is maxcl minus the slots already taken by earlier
                        // variables.
                        throw new ClassificationVariableLimitException("ProportionalHazards.MaxclExceeded",
                                args);
                    }

                    classOffset += nclval[kIdx];

                    // A class variable with one level would give nLevels - 1 = 0 regressor
                    // columns, so at least two levels are required.
                    if (nclval[kIdx] <= 1) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "InvalidData8",
                                new Object[]{new Integer(kIdx), new Integer(nclval[kIdx])});
                    }
                }

                stage++;
                // calculate the number of covariates.
                dgrglm(1, ncol, y, 0, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, -2, ncoef,
                        adg, 1, nrmiss);
                // dgrglm in counting mode adds, for each effect, the product of (levels - 1) over
                // its class variables, where a continuous variable counts as 1. For example, one
                // continuous effect plus one effect on a three-level class variable gives 1 + 2 =
                // 3 coefficients.
                if (ncoef[0] <= 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "NoCovariate",
                            new Object[]{new Integer(nclvar), new Integer(nef)});
                }
                // A fit leaves coef transposed, so each fit starts from a new coef whose row 0 holds
                // the values from setInitialEstimates, if any, when they are saved below.
                coef = new double[4][ncoef[0]];
                if (InitialEstSet) {
                    System.arraycopy(SavedInitialEstimates, 0, coef[0], 0, ncoef[0]);
                }
                // The saved copy is taken before the iteration setup below may zero row 0, so
                // getInitialEstimates reports the values the fit was given, or zeros.
                SavedInitialEstimates = new double[ncoef[0]];
                System.arraycopy(coef[0], 0, SavedInitialEstimates, 0, ncoef[0]);

                cov = new double[ncoef[0]][ncoef[0]];
                xmean = new double[ncoef[0]];
                // Row-major here because l_p4glm writes caseStats[row][column].
                case_ = new double[this.nobs][5];
                gr = new double[ncoef[0]];
                IGRP = new int[this.nobs];

                // Permutation of the rows in the order used by the fit, as one-based row numbers
                // once set.
                int[] order = new int[this.nobs];
                int[] tieCounts = new int[this.nobs];
                // One slot longer than the coefficient count: l_p3glm's pooling step puts the
                // centered linear predictor in the extra slot as the response of its regression.
                double[] phi = new double[ncoef[0] + 1];
                double[] phix = new double[ncoef[0]];
                double[][] ccov;
                // Math.max(ncoef*ncoef, 2) equals 2 only when ncoef is 1, and then a 2 by 2 array
                // is made. l_p3glm uses work[0] and work[1] as separate vectors, so at least two
                // rows are needed.
                if (Math.max(ncoef[0] * ncoef[0], 2) == 2) {
                    ccov = new double[2][2];
                } else {
                    ccov = new double[ncoef[0]][ncoef[0]];
                }

                // Transpose data array.
                double[][] yT = Matrix.transpose(y);

                // yT is the column-major transpose of y, so each yT[c] is a whole column that
                // BLAS.scal can negate at once. Any ties option other than 1 takes the Breslow
                // path.
                if (itie != 1) {
                    if (log) {
                        logger.logp(Level.FINEST, nameClass, nameMethod, "StatMessage",
                                "Logic for Tie Option = BRESLOWS_APPROXIMATE");
                    }

                    // Using Breslows approximation to handle ties
                    int nKeys = 0;
                    // Rows are sorted ascending by stratum value first, so that each stratum forms
                    // one contiguous run.
                    if (stratumcol) {
                        nKeys++;
                        sortKeys[nKeys - 1] = istrat;
                    }
                    nKeys++;
                    sortKeys[nKeys - 1] = irt;
                    if (censorcol) {
                        nKeys++;
                        sortKeys[nKeys - 1] = icen;
                        // The censor column is negated so that, within a tied time, censored rows
                        // (-1) sort before failures (0). They then enter the running risk sum in
                        // l_p4glm before the tie group's failures are processed.
                        BLAS.scal(nrow, -1.0, yT[icen - 1], 0, 1);
                    }

                    int[] keys = new int[nKeys];
                    System.arraycopy(sortKeys, 0, keys, 0, nKeys);

                    // Put the failure times in descending order
                    BLAS.scal(nrow, -1.0, yT[irt - 1], 0, 1);

                    double[][] scratch = new double[yT[0].length][yT.length];
                    // Row-major copy taken after the time column has been negated, so an ascending
                    // sort yields descending times. For example, times 5, 2, 9 become -5, -2, -9
                    // and sort as 9, 5, 2.
                    double[][] sortData = Matrix.transpose(yT);

                    for (int j = 0; j < nKeys; j++) {
                        // Sort.ascending takes zero-based column indices, while sortKeys held
                        // one-based numbers.
                        keys[j]--;
                    }
                    if (log) {
                        logger.logp(Level.FINEST, nameClass, nameMethod, "StatMessage", "Sorting Data");
                    }
                    // order receives a zero-based row permutation. The tie counts written here are
                    // replaced later, because l_p3glm zeroes tieCounts and recounts them.
                    Sort.ascending(sortData, keys, order, tieCounts);

                    // Convert the permutation to one-based row numbers
                    for (int j = 0; j < order.length; j++) {
                        // The fitting methods index y with row - 1, so the permutation is made
                        // one-based.
                        order[j]++;
                    }

                    // Restore the signs of the negated columns
                    BLAS.scal(nrow, -1.0, yT[irt - 1], 0, 1);
                    // The negations were applied to yT only; undoing them keeps the time and
                    // censor values in the rows that l_p3glm receives unchanged.
                    if (censorcol) {
                        BLAS.scal(nrow, -1.0, yT[icen - 1], 0, 1);
                    }
                } else {
                    // No sorting takes place: rows are used in input order and are only checked to
                    // have non-increasing times within each stratum.
                    if (log) {
                        logger.logp(Level.FINEST, nameClass, nameMethod, "StatMessage",
                                "Logic for Tie Option = SORTED_AS_PER_OBSERVATIONS");
                    }

                    // The data must already be sorted by descending time within each stratum
                    int rtOffset = irt - ncol;
                    // The offsets are arranged so that strOffset + ncol - 1 equals istrat - 1 and
                    // rtOffset + ncol - 1 equals irt - 1, the zero-based stratum and time columns
                    // of yT.
                    int strOffset = istrat - ncol;
                    double currentStratum;
                    // With a stratum column, the first row's stratum and time seed the comparison.
                    // Without one, currentStratum 0 marks that the first kept row has not been
                    // seen yet.
                    if (stratumcol) {
                        currentStratum = yT[strOffset + ncol - 1][0];
                        lastTime = yT[rtOffset + ncol - 1][0];
                    } else {
                        currentStratum = 0.0;
                    }

                    for (int k = 1; k <= nrow; k++) {
                        int r = k - 1;
                        // Identity order, one-based, so that the fitting methods walk the rows as
                        // given.
                        order[r] = k;
                        // Omitted rows take no part in the ordering check.
                        if (stratum[r] >= 0) {
                            if (stratumcol) {
                                // A change of stratum value starts a new run: its first row only
                                // seeds lastTime, and continue skips the comparison for it.
                                if (currentStratum != yT[strOffset + ncol - 1][r]) {
                                    currentStratum = yT[strOffset + ncol - 1][r];
                                    lastTime = yT[rtOffset + ncol - 1][r];
                                    continue;
                                }
                            } else if (currentStratum == 0.0) {
                                lastTime = yT[rtOffset + ncol - 1][r];
                                currentStratum = 1.0;
                            }

                            // Times must not increase within a stratum; equal times pass. For
                            // example, times 9, 5, 7 fail at 7 because lastTime 5 is less than 7.
                            if (lastTime < yT[rtOffset + ncol - 1][r]) {
                                y = Matrix.transpose(yT);
                                Messages.throwIllegalArgumentException("com.telvovio.stat", "NotSorted",
                                        new Object[]{new Integer(irt - 1)});
                                break main;
                            }
                            lastTime = yT[rtOffset + ncol - 1][r];
                        }
                    }
                }

                // Row-major copy with the original signs, passed to l_p3glm as its y.
                double[][] yRows = Matrix.transpose(yT);
                stage++;
                // When iterations are to run, row 0 of coef is zeroed here before the fit, with
                // init at its value 0.
                if (init != 1 && ncoef[0] > 0 && maxit > 0) {
                    BLAS.set(ncoef[0], 0.0, coef[0], 0, 1);
                }

                // l_p3glm fills coef, cov, case_, gr, xmean and nrmiss and writes the final
                // stratum number of each row into stratum. The errorCode it returns is set to 0
                // and not changed afterwards.
                int status = l_p3glm(nrow, ncol, yRows, irt, ifrq, ifix, icen, istrat, eps, ratio, nclvar, indcl,
                        nef, nvef, indef, itie, maxnnr, ncoef, iter, algl, nxm, printOption, stratum, nrmiss, phi,
                        phix, ccov, order, tieCounts);
                if (status > 3 && status != 6) {
                    y = Matrix.transpose(yRows);
                    break;
                }
                // y goes back to column-major for the restore loop. coef becomes ncoef by 4 with
                // one coefficient per row, as getParameterStatistics copies it, and case_ returns
                // to nobs by 5.
                y = Matrix.transpose(yRows);
                coef = Matrix.transpose(coef);
                case_ = Matrix.transpose(case_);
                // rcovb leaves cov symmetric, so the transpose holds the same values.
                cov = Matrix.transpose(cov);

                // Print Fine Output
                if (log) {
                    // FINE records the log likelihood; the tables that follow go to FINER.
                    logger.logp(Level.FINE, nameClass, nameMethod, "ProportionalHazards.FineLL",
                            Double.valueOf(algl[0]));
                    pms = new PrintMatrixString("Coefficient Statistics");
                    String[] columnLabels = {"Coefficient", "Std. error",
                        "Asymptotic z-stat", "Asymptotic p-value"
                    };
                    pmf.setColumnLabels(columnLabels);
                    pms.print(pmf, coef);
                    logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());

                    pms = new PrintMatrixString("Asymptotic Coefficient Covariance");
                    pmf.setFirstColumnNumber(0);
                    pms.setMatrixType(1);
                    pms.print(pmf, cov);
                    logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());

                    String text = "";
                    String text2;
                    // With iterations the gradient field is labeled as the last coefficient
                    // update; with maxit 0 (Hessian option) it is labeled as a Newton-Raphson
                    // step, and no case table is printed.
                    if (maxit > 0) {
                        pms = new PrintMatrixString("Case Analysis");

                        String[] columnLabels2 = {"Survival Prob.", "Influence", "Residual",
                            "Cumulative hazard", "Prop. constant"};
                        pmf.setColumnLabels(columnLabels2);
                        pms.print(pmf, case_);
                        logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());
                        text2 = "Last Coefficient Update";
                    } else {
                        text2 = "Newton-Raphson Step";
                    }

                    pms = new PrintMatrixString(text2);
                    pmf_exp.setNoColumnLabels();
                    pms.print(pmf_exp, gr);
                    logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());

                    pms = new PrintMatrixString("Covariate Means");
                    pmf.setNoColumnLabels();
                    pms.print(pmf, xmean);
                    logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());

                    // Class levels are printed truncated to int, so a level of 2.7 appears as 2.
                    if (nclvar > 0 && nclvar < 100) {
                        logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage",
                                "Distinct Values For Each Class Variable");
                        new StringBuffer();
                        int in2 = 0;
                        for (int i = 0; i < nclvar; i++) {
                            int[] dis = new int[nclval[i]];
                            StringBuffer str2 = new StringBuffer("Variable " + i + ":");
                            for (int com = 0; com < dis.length; com++) {
                                // in2 is the start of variable i's block in clval.
                                dis[com] = (int) clval[in2 + com];
                                str2.append("\t" + dis[com]);
                            }
                            in2 += nclval[i];
                            logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", str2.toString());
                        }
                    }
                    pms = new PrintMatrixString("Stratum Numbers For Each Observation");
                    pms.print(pmf, stratum);
                    logger.logp(Level.FINER, nameClass, nameMethod, "StatMessage", pms.getOutput());
                    logger.logp(Level.FINE, nameClass, nameMethod, "ProportionalHazards.FineMissing",
                            Integer.valueOf(nrmiss[0]));
                }
            }
            // Leaves the one-pass loop after the fit stage, just as the error paths do.
            break;
        }

        // Restore the missing values
        int cIdx = icen - 1;
        // Zero-based indices into the column-major y, so y[col][row] addresses a cell.
        int fIdx = ifrq - 1;
        int sIdx = istrat - 1;
        int tIdx = irt - 1;
        int xIdx = ifix - 1;
        for (int iq = 1; iq <= nrow; iq++) {
            int iaq = iq - 1;
            // Sentinels written during screening are turned back into NaN in the local y.
            if (censorcol && y[cIdx][iaq] == 1.2344e30) {
                y[cIdx][iaq] = Double.NaN;
            }
            if (y[tIdx][iaq] == 1.2344e30) {
                y[tIdx][iaq] = Double.NaN;
            }
            if (stratumcol && y[sIdx][iaq] == 1.2344e30) {
                y[sIdx][iaq] = Double.NaN;
            }
        }
    }

    /**
    Compute the maximum likelihood estimates of the regression
  coefficients of the proportional hazards model using modified
  Newton-Raphson and quasi-Newton-Raphson algorithms. The estimates of
  the asymptotic coefficient covariance matrix, the survival
  probabilities and other case statistics are then found.
	 */
    private int l_p3glm(int nrow, int ncol, double[][] y, int irt, int ifrq, int ifix, int icen, int istrat,
            double eps, double ratio, int nclvar, int[] indcl, int nef, int[] nvef, int[] indef, int itie,
            int maxnnr, int[] ncoef, int iter, double[] algl, int ldcov, int printOption, int[] stratum,
            int[] nrmiss, double[] xrow, double[] xsum, double[][] work, int[] order, int[] tieCounts) {

        // One-element arrays used as out-parameters of dc12lm, dgrglm and r2ivn.
        boolean[] pooled = new boolean[1];
        int[] columns = new int[1];
        int[] missing = new int[1];
        int[] rank = new int[1];
        double[] oldLogLik = new double[1];
        double[][] hazard = new double[1][1];
        double[] riskSum = new double[1];
        double[] time = new double[1];
        double[] leftTime = new double[1];
        double[] freq = new double[1];
        double[] fixed = new double[1];
        double[] par = new double[1];
        double[] censor = new double[1];
        // maxit may be set to 30 by the scan for varying covariates below; this value restores it.
        int savedMaxit = this.maxit;
        int tieCount = 0;
        pooled[0] = false;
        oldLogLik[0] = 0.0;
        double stratumValue = 0.0;
        double meanOffset = 0.0;
        BLAS.set(ncoef[0], 0.0, xmean, 0, 1);
        int count = 0;
        double totalWeight = 0.0;
        // A stratum value that no row is expected to carry, so that the first kept row always
        // starts stratum number 1.
        double lastStratum = 1.23457e-27;
        int poolFlag = 0;
        int errorCode = 0;
        int stratumNumber;
        // With a stratum column the count starts at 0 and the first kept row raises it to 1;
        // without one, every kept row is in stratum 1.
        if (stratumcol) {
            stratumNumber = 0;
        } else {
            stratumNumber = 1;
        }
        int nValid = 0;
        if (log) {
            logger.logp(Level.FINEST, nameClass, "l_p3glm", "StatMessage", "Newton-Raphson iteration method");
        }

        // Assign stratum numbers and compute the covariate means
        int nUsed = 0;
        // Walks the rows in fit order. Because the rows are grouped by stratum value, each change
        // of value opens the next number; for example, values 2, 2, 5 get stratum numbers 1, 1, 2.
        for (int k = 1; k <= nrow; k++) {
            int row = order[k - 1];
            if (stratum[row - 1] >= 0) {
                dc12lm(y[row - 1], irt, 0, ifrq, ifix, 0, icen, time, leftTime, freq, fixed, par, censor, missing);
                if (stratumcol) {
                    stratumValue = y[row - 1][istrat - 1];
                    if (stratumValue != lastStratum) {
                        stratumNumber++;
                        lastStratum = stratumValue;
                    }
                }
                // Option 2 fills xrow with the row's regressors and sets missing[0] to 1 when any
                // effect variable is NaN or unmatched.
                dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef, xrow, 1,
                        missing);
                // A complete row adds freq times its regressors to xmean and takes its final
                // stratum number.
                if (missing[0] == 0) {
                    nValid++;
                    BLAS.axpy(ncoef[0], freq[0], xrow, 0, 1, xmean, 0, 1);
                    totalWeight += freq[0];
                    count++;
                    stratum[row - 1] = stratumNumber;
                    nUsed++;
                } else {
                    // A row with a missing regressor leaves the fit here and is added to the
                    // missing-row count.
                    stratum[row - 1] = -1;
                    nrmiss[0]++;
                }
            }
        }

        // No weight is left when every kept row has frequency zero, so no mean can be formed.
        if (totalWeight == 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NoValidObservation2",
                    new Object[]{new Integer(irt - 1)});
        }

        // At least two usable rows are needed for a fit.
        if (nUsed <= 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OneCovariate", new Object[]{new Integer(irt - 1)});
        }

        // Turns the weighted sum into a weighted mean. For example, regressor values 1 and 3 with
        // frequencies 1 and 3 give (1 + 9) / 4 = 2.5.
        BLAS.scal(ncoef[0], 1.0 / totalWeight, xmean, 0, 1);

        // Count the failures at each distinct failure time
        BLAS.set(nrow, 0, tieCounts, 0, 1);
        // Breslow counting: rows with equal time, stratum and censor code form a group, and a
        // failure group's size is stored on its last row in fit order, with the other rows left at
        // 0. For example, a failure at 9, failures at 5 and 5, then a censored row at 2 give
        // counts 1, 0, 2, 0.
        if (itie != 1) {
            // A time value that no row is expected to carry, so that the first kept row always
            // starts a new group.
            double lastTime = 1.23476E34;
            int lastStratumNumber = 0;
            int censorValue = 0;
            // Starting with lastCensor 1 keeps the first group change from storing a count on a
            // row that does not exist.
            int lastCensor = 1;
            int lastRow = 0;
            for (int k = 1; k <= nrow; k++) {
                int row = order[k - 1];
                if (stratum[row - 1] >= 0) {
                    if (censorcol) {
                        censorValue = nint(y[row - 1][icen - 1]);
                    }
                    double t = y[row - 1][irt - 1];
                    // The previous row's count is zeroed as the walk passes it, so within a group
                    // only the last row keeps a nonzero count.
                    if (lastRow != 0) {
                        tieCounts[lastRow - 1] = 0;
                    }
                    if (t == lastTime && stratum[row - 1] == lastStratumNumber && lastCensor == censorValue) {
                        tieCount++;
                    } else {
                        if (lastCensor == 0) {
                            tieCounts[lastRow - 1] = tieCount;
                        }
                        tieCount = 1;
                        lastCensor = censorValue;
                        lastStratumNumber = stratum[row - 1];
                        lastTime = t;
                    }
                    lastRow = row;
                }
            }
            // Closes the final group: it keeps its count only when it is a group of failures.
            if (censorValue == 0) {
                tieCounts[lastRow - 1] = tieCount;
            } else {
                tieCounts[lastRow - 1] = 0;
            }
        } else {
            // Sorted-as-given option: each failing row is its own event with count 1 and each
            // censored row gets 0. Without a censor column every kept row counts as a failure.
            int censorValue = 0;
            for (int k = 1; k <= nrow; k++) {
                int row = order[k - 1];
                if (stratum[row - 1] >= 0) {
                    if (censorcol) {
                        censorValue = nint(y[row - 1][icen - 1]);
                    }
                    if (censorValue == 0) {
                        tieCounts[row - 1] = 1;
                    } else {
                        tieCounts[row - 1] = 0;
                    }
                }
            }
        }

        int useNewton;
        // Iterations begin with quasi-Newton steps (0) that use outer products of score residuals.
        // With maxit 0, Newton's second-derivative sums (1) are used from the start.
        if (this.maxit > 0) {
            useNewton = 0;
        } else {
            useNewton = 1;
        }

        // Find the covariates which vary within a stratum
        int nCoef = ncoef[0];
        // Scans each stratum for regressors that change within it. Slots nrow..nrow+ncoef-1 of
        // rowOrder hold a 0 or 1 flag per coefficient, which l_p4glm reads to zero non-varying
        // regressors.
        int currentStratum = 0;
        int nVarying = 0;
        int zeroVariance = 0;
        int[] rowOrder = new int[nrow + ncoef[0]];
        BLAS.set(nrow + ncoef[0], 0, rowOrder, 0, 1);
        System.arraycopy(order, 0, rowOrder, 0, nrow);
        for (int k = 1; k <= nrow; k++) {
            int row = rowOrder[k - 1];
            if (stratum[row - 1] >= 0) {
                dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef, xrow, 1,
                        missing);
                // The first row of each stratum becomes the reference against which later rows of
                // that stratum are compared.
                if (stratum[row - 1] != currentStratum) {
                    System.arraycopy(xrow, 0, xsum, 0, ncoef[0]);
                    currentStratum = stratum[row - 1];
                } else {
                    for (int j = 1; j <= ncoef[0]; j++) {
                        int jIdx = j - 1;
                        // A regressor is flagged the first time it differs from the stratum's
                        // reference row, and then counted once.
                        if (rowOrder[nrow + jIdx] == 0 && xrow[jIdx] != xsum[jIdx]) {
                            rowOrder[nrow + jIdx] = 1;
                            nVarying++;
                        }
                    }
                    // Once every regressor is flagged the scan stops early. maxit is set to 30
                    // here and restored from savedMaxit below, so the following block is entered
                    // in that case even when maxit was zero.
                    if (nVarying == nCoef) {
                        this.maxit = 30;
                        break;
                    }
                }
            }
        }

        // Iteration stage, entered when maxit is nonzero at this point.
        if (this.maxit != 0) {
            int varyingCount = nVarying;
            this.maxit = savedMaxit;

            // output initial estimates if the output level is high
            if (log) {
                // Logs row 0 of coef, the starting estimates of the iterations.
                pms = new PrintMatrixString("Initial Estimates");
                pms.print(pmf, coef[0]);
                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage", pms.getOutput());
            }

            // Evaluates the starting point: oldLogLik receives its log likelihood and gr the first
            // update step.
            l_p4glm(nrow, ncol, y, irt, ifrq, ifix, icen, istrat, itie, ratio, nclvar, indcl, nef, nvef, indef,
                    ncoef[0], coef, 0, useNewton, oldLogLik, ldcov, xmean, case_, printOption, gr, xrow, xsum, work,
                    rowOrder, tieCounts, stratum, pooled, zeroVariance);

            if (log) {
                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage",
                        "Method  Iteration  Step       Maximum scaled     Log");
                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage",
                        "                   Size        coef. update      likelihood");
                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage",
                        "  Q-N        0                              " + oldLogLik[0]);
            }

            // Each pass tries a full step, halves it while the log likelihood falls by more than
            // the tolerance, and accepts the first step that does not.
            int iteration = 1;
            iterate:
            while (true) {
                // Reaching the limit keeps the last accepted estimates in coef[0] and issues a
                // warning.
                if (iteration > this.maxit) {
                    Warning.print(this, "com.telvovio.stat", "CategoricalGenLinModel.TooManyIterations",
                            new Object[]{new Integer(this.maxit)});
                    break;
                }
                int iterationIndex = iteration - 1;
                // coefficient update
                System.arraycopy(gr, 0, coef[2], 0, ncoef[0]);

                // Largest update relative to the coefficient's size, or absolute when the
                // coefficient is within 1. For example, coefficient 4 with step 0.2 gives 0.05,
                // while coefficient 0.5 with step 0.2 gives 0.2. It is used only in the log lines.
                double maxScaled = 0.0;
                for (int j = 1; j <= ncoef[0]; j++) {
                    int jIdx = j - 1;
                    if (Math.abs(coef[0][jIdx]) > 1.0) {
                        maxScaled = Math.max(maxScaled, Math.abs(coef[2][jIdx] / coef[0][jIdx]));
                    } else {
                        maxScaled = Math.max(maxScaled, Math.abs(coef[2][jIdx]));
                    }
                }

                double stepLength = 1.0;
                do {
                    for (int j = 1; j <= ncoef[0]; j++) {
                        int jIdx = j - 1;
                        // Trial coefficients from the accepted point along the step, scaled by the
                        // current step length.
                        coef[1][jIdx] = coef[0][jIdx] + stepLength * coef[2][jIdx];
                    }

                    // Evaluates the trial at coef row 1: algl gets its log likelihood and gr the
                    // next update step. Any strata split inside are kept for later passes.
                    l_p4glm(nrow, ncol, y, irt, ifrq, ifix, icen, istrat, itie, ratio, nclvar, indcl, nef, nvef,
                            indef, ncoef[0], coef, 1, useNewton, algl, ldcov, xmean, case_, printOption, gr, xrow,
                            xsum, work, rowOrder, tieCounts, stratum, pooled, zeroVariance);

                    if (pooled[0]) {
                        // Remembers that strata were split, which triggers the pooled covariance
                        // computation after the loop.
                        poolFlag = 1;
                    }

                    // relative change in the log likelihood
                    double change = algl[0] - oldLogLik[0];
                    // Relative change. For example, from -100 to -99 the change is 1 / 99, about
                    // 0.0101. When the old value is 0 the bound is 0, so a positive change stays
                    // absolute.
                    if (change < 1E20 * Math.abs(oldLogLik[0]) && change != 0.0) {
                        change /= Math.abs(algl[0]);
                    }

                    // Accepts the trial unless the relative log likelihood fell by more than eps.
                    // For example, with eps 0.0001 a change of -0.001 is rejected and the step is
                    // halved.
                    if (!(change < -eps)) {
                        // Display the step length, etc.
                        if (log) {
                            if (useNewton > 0) {
                                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage",
                                        "  N-R        " + iteration + "      " + stepLength + "  "
                                        + maxScaled * stepLength + " " + algl[0]);
                            } else {
                                logger.logp(Level.FINER, nameClass, "l_p3glm", "StatMessage",
                                        "  Q-N        " + iteration + "      " + stepLength + "  "
                                        + maxScaled * stepLength + " " + algl[0]);
                            }
                        }

                        // See whether it is time to start Newton-Raphson
                        if (change < 0.1) {
                            // Once a step changes the log likelihood by less than 0.1, later steps
                            // use Newton's information sums; the switch is not undone.
                            useNewton = 1;
                        }

                        // Update coefficients and log-likelihood
                        System.arraycopy(coef[1], 0, coef[0], 0, ncoef[0]);
                        // The accepted trial becomes the new base point for the next pass.
                        oldLogLik[0] = algl[0];

                        // Converged when the accepted relative change is within the tolerance.
                        if (Math.abs(change) <= eps) {
                            break iterate;
                        }
                        iteration++;
                        continue iterate;
                    }
                    // Reduce the step length by half
                    stepLength /= 2.0;
                } while (!(stepLength <= 0.001));
                // After halving from 1.0, trials of 1, 1/2, ... 1/512 (ten in all) are tried
                // before 1/1024 ends the loop. The log likelihood is reset to the last accepted
                // point, and a warning is issued.
                algl[0] = oldLogLik[0];
                Warning.print(this, "com.telvovio.stat", "CategoricalGenLinModel.TooManyStepHalvings",
                        new Object[]{new Integer(this.maxit)});
                break;
            }

            // After strata were split, the coefficients and covariance are refitted by a Givens
            // least-squares regression of each row's within-stratum centered linear predictor on
            // its within-stratum centered regressors.
            if (poolFlag != 0) {
                Object[] args = {new Integer(this.maxit)};
                Warning.print(this, "com.telvovio.stat", "StrataFormed", args);
                if (log) {
                    logger.logp(Level.FINEST, nameClass, "l_p3glm", "StrataFormed", args);
                }
                // The regression columns are the ncoef regressors plus one response column, the
                // linear predictor; columns[0] names that last column as the dependent one.
                int nColumns = ncoef[0] + 1;
                columns[0] = nColumns;
                // Call with operation code 1 and zero rows: it only clears the factor in cov, the
                // coefficient row and the sums before rows are added.
                r2ivn(1, 0, nColumns, y, 1, 0, -ncoef[0], indef, 1, columns, 0, 0, 0, 0.0001, coef, 1, 0, ncoef[0],
                        cov, ldcov, xsum, rank, riskSum, hazard, 1, missing, work[0], 0, work[1], 0, xrow);
                int currentGroup = 0;
                // Rows 1 and 2 of case_ serve as scratch for the sum of squares and the sum of
                // each regressor over all kept rows.
                BLAS.set(ncoef[0], 0.0, case_[1], 0, 1);
                BLAS.set(ncoef[0], 0.0, case_[2], 0, 1);
                for (int k = 1; k <= nrow; k++) {
                    int row = rowOrder[k - 1];
                    if (stratum[row - 1] >= 0) {
                        // A new stratum: first pass over its rows to get the regressor sums in
                        // case_[0] and the summed linear predictor. stratumValue becomes 1 over
                        // the row count; for example, 4 rows give 0.25.
                        if (currentGroup != stratum[row - 1]) {
                            currentGroup = stratum[row - 1];
                            double etaSum = 0.0;
                            stratumValue = 0.0;
                            BLAS.set(ncoef[0], 0.0, case_[0], 0, 1);
                            for (int k2 = k; k2 <= nrow; k2++) {
                                int row2 = rowOrder[k2 - 1];
                                if (stratum[row2 - 1] >= 0) {
                                    if (stratum[row2 - 1] != currentGroup) {
                                        break;
                                    }
                                    dgrglm(1, ncol, y, row2 - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef,
                                            2, ncoef, xrow, 1, missing);
                                    etaSum += BLAS.dot(ncoef[0], xrow, 0, 1, coef[0], 0, 1);
                                    BLAS.axpy(ncoef[0], 1.0, xrow, 0, 1, case_[0], 0, 1);
                                    stratumValue += 1.0;
                                }
                            }
                            if (stratumValue > 0.0) {
                                stratumValue = 1.0 / stratumValue;
                            }
                            // meanOffset is the stratum's mean linear predictor, subtracted from
                            // each row's predictor below.
                            meanOffset = etaSum * stratumValue;
                        }
                        dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef,
                                xrow, 1, missing);
                        // The last slot receives the row's linear predictor while the regressors
                        // are being centered on the stratum mean.
                        xrow[nColumns - 1] = 0.0;
                        for (int j = 1; j <= ncoef[0]; j++) {
                            int jIdx = j - 1;
                            case_[1][jIdx] += xrow[jIdx] * xrow[jIdx];
                            case_[2][jIdx] += xrow[jIdx];
                            xrow[nColumns - 1] += xrow[jIdx] * coef[0][jIdx];
                            xrow[jIdx] += -stratumValue * case_[0][jIdx];
                        }
                        xrow[nColumns - 1] -= meanOffset;
                        // Operation code 2 adds one row. nind = -ncoef takes the first ncoef
                        // columns of the row as independent variables, and ndep = 1 with
                        // columns[0] takes the last column as the response.
                        int ido = 2;
                        int nrowX = 1;
                        int ldx = 1;
                        int intcep = 0;
                        int nind = -ncoef[0];
                        int ndep = 1;
                        int ifrqCol = 0;
                        int iwtCol = 0;
                        int isub = 0;
                        double tol = 0.0001;
                        int ldscpe = 1;
                        double[][] rowData = new double[1][nColumns];
                        System.arraycopy(xrow, 0, rowData[0], 0, nColumns);
                        r2ivn(ido, nrowX, nColumns, rowData, ldx, intcep, nind, indef, ndep, columns, ifrqCol,
                                iwtCol, isub, tol, coef, 1, 0, ncoef[0], cov, ldcov, xsum, rank, riskSum, hazard,
                                ldscpe, missing, work[0], 0, work[1], 0, xrow);
                    }
                }
                // Kept rows that were not counted as missing.
                double nEffective = nrow - nrmiss[0];
                if (nEffective > 1.0) {
                    for (int j = 1; j <= ncoef[0]; j++) {
                        int jIdx = j - 1;
                        // Turns the sums into standard deviations. For example, values 1, 2, 3
                        // give sum 6 and sum of squares 14, so 36 / 3 = 12, (14 - 12) / 2 = 1, and
                        // the standard deviation is 1.
                        case_[2][jIdx] = case_[2][jIdx] * case_[2][jIdx] / nEffective;
                        case_[1][jIdx] = (case_[1][jIdx] - case_[2][jIdx]) / (nEffective - 1.0);
                        double relative = 0.0;
                        if (case_[1][jIdx] > 0.0) {
                            case_[1][jIdx] = Math.sqrt(case_[1][jIdx]);
                            relative = Math.abs(cov[jIdx][jIdx]) / case_[1][jIdx];
                        }
                        // When the regression's diagonal is tiny relative to the regressor's
                        // spread, or the spread is zero, the coefficient's row and column of the
                        // factor are zeroed. zeroVariance then makes l_p4glm zero regressors whose
                        // coefficient is exactly 0.
                        if (relative < 0.0001) {
                            zeroVariance = 1;
                            BLAS.set(j, 0.0, cov[jIdx], 0, 1);
                            for (int m = j; m < ncoef[0]; m++) {
                                cov[m][jIdx] = 0.0;
                            }
                        }
                    }
                    // Operation code 3 adds no rows; it drops constant or dependent columns and
                    // solves, writing the solution into row 1 of coef.
                    int ido = 3;
                    int nrowX = 0;
                    int ldx = 1;
                    int intcep = 0;
                    int nind = -ncoef[0];
                    int ndep = 1;
                    int ifrqCol = 0;
                    int iwtCol = 0;
                    int isub = 0;
                    double tol = 0.0001;
                    int ldscpe = 1;
                    double[][] rowData = new double[1][nColumns];
                    System.arraycopy(xrow, 0, rowData[0], 0, nColumns);
                    r2ivn(ido, nrowX, nColumns, rowData, ldx, intcep, nind, indef, ndep, columns, ifrqCol, iwtCol,
                            isub, tol, coef, 1, 0, ncoef[0], cov, ldcov, xsum, rank, riskSum, hazard, ldscpe,
                            missing, work[0], 0, work[1], 0, xrow);
                    // The regression solution in row 1 becomes the current estimates.
                    System.arraycopy(coef[1], 0, coef[0], 0, ncoef[0]);
                }
            }
        }

        // Final Newton evaluation at the estimates: cov holds the Cholesky factor of the
        // information, gr the last step, and case_ the per-row exp(eta) values used below.
        l_p4glm(nrow, ncol, y, irt, ifrq, ifix, icen, istrat, itie, ratio, nclvar, indcl, nef, nvef, indef,
                ncoef[0], coef, 0, 1, algl, ldcov, xmean, case_, printOption, gr, xrow, xsum, work, rowOrder,
                tieCounts, stratum, pooled, zeroVariance);

        // Transposed to 5 by nobs so that each statistic column can be addressed as a row.
        case_ = Matrix.transpose(case_);

        // Keep the proportionality constants in the last column
        System.arraycopy(case_[0], 0, case_[4], 0, nrow);

        // Row 0 holds exp of the clipped linear predictor (fixed term included) from that last
        // evaluation. It is kept in row 4 as each row's risk weight and proportionality constant,
        // before rows 0 to 3 are filled with NaN so that omitted rows stay NaN.
        int group = 0;

        for (int j = 1; j <= 4; j++) {
            BLAS.set(nrow, Double.NaN, case_[j - 1], 0, 1);
        }
        int censorValue = 0;

        // Walks backward through the fit order, which is ascending time within each stratum.
        // Everyone in the stratum is at risk at its smallest time, and rows leave the risk set as
        // the walk moves to larger times.
        for (int k = nrow; k >= 1; k--) {
            int row = rowOrder[k - 1];
            if (stratum[row - 1] >= 0) {
                // a new stratum starts
                if (stratum[row - 1] != group) {
                    // On entering a stratum, the risk sum and the weighted centered regressor sum
                    // are formed over all its kept rows, and the cumulative hazard restarts at 0.
                    group = stratum[row - 1];
                    riskSum[0] = 0.0;
                    BLAS.set(ncoef[0], 0.0, xsum, 0, 1);

                    for (int k2 = k; k2 >= 1; k2--) {
                        int row2 = rowOrder[k2 - 1];
                        if (stratum[row2 - 1] >= 0) {
                            if (stratum[row2 - 1] != group) {
                                break;
                            }
                            dc12lm(y[row2 - 1], irt, 0, ifrq, ifix, 0, icen, time, leftTime, freq, fixed, par,
                                    censor, missing);
                            // Row 1 temporarily holds each row's frequency and row 3 its censor
                            // value. Row 1 is read back when the row is reached and then replaced
                            // by the influence statistic, which is NaN for censored rows.
                            case_[1][row2 - 1] = freq[0];
                            riskSum[0] += freq[0] * case_[4][row2 - 1];
                            case_[3][row2 - 1] = censor[0];
                            dgrglm(1, ncol, y, row2 - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef,
                                    xrow, 1, missing);
                            BLAS.axpy(ncoef[0], -1.0, xmean, 0, 1, xrow, 0, 1);
                            BLAS.axpy(ncoef[0], freq[0] * case_[4][row2 - 1], xrow, 0, 1, xsum, 0, 1);
                        }
                    }
                    hazard[0][0] = 0.0;
                }

                if (censorcol) {
                    // Without a censor column censorValue stays 0, so every row is handled as a
                    // failure.
                    censorValue = nint(y[row - 1][icen - 1]);
                }

                // A censored row leaves the risk set; its statistics use the cumulative hazard of
                // the failures at smaller times: survival exp(-H), residual H times its constant,
                // and H itself.
                if (censorValue == 1) {
                    // censored observation
                    riskSum[0] += -case_[1][row - 1] * case_[4][row - 1];
                    dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef, xrow,
                            1, missing);
                    BLAS.axpy(ncoef[0], -1.0, xmean, 0, 1, xrow, 0, 1);
                    BLAS.axpy(ncoef[0], -case_[1][row - 1] * case_[4][row - 1], xrow, 0, 1, xsum, 0, 1);

                    case_[0][row - 1] = Math.exp(-hazard[0][0]);
                    case_[1][row - 1] = Double.NaN;
                    case_[2][row - 1] = hazard[0][0] * case_[4][row - 1];
                    case_[3][row - 1] = hazard[0][0];

                } else if (tieCounts[row - 1] > 0) {

                    // Failing cases at tied failing times
                    int pos = k + 1;
                    // Only a tie group's last row in fit order has a nonzero count, and the
                    // backward walk reaches it first. The group occupies that row and the kept
                    // rows just before it, whose own counts are 0, so the outer loop skips them
                    // afterwards.
                    double freqSum = 0.0;
                    double weightedSum = 0.0;

                    for (int t = 1; t <= tieCounts[row - 1]; t++) {
                        int tIdx = t - 1;
                        int tiedRow;
                        do {
                            pos--;
                            tiedRow = rowOrder[pos - 1];
                        } while (stratum[tiedRow - 1] < 0);
                        freqSum += case_[1][tiedRow - 1];
                        weightedSum += case_[1][tiedRow - 1] * case_[4][tiedRow - 1];
                    }

                    // cumulative hazard at this failure time
                    hazard[0][0] += freqSum / riskSum[0];

                    // Breslow increment, summed tied frequency over the risk sum, is added before
                    // the statistics are written; for example, two failures with frequency 1 and
                    // risk sum 8 add 0.25. pos2 then walks the same tied rows again.
                    int pos2 = k;

                    // work[0] collects the tied rows' weighted centered regressors so that they
                    // can be removed from xsum after the group.
                    BLAS.set(ncoef[0], 0.0, work[0], 0, 1);

                    int nTied = tieCounts[row - 1];

                    for (int t = 1; t <= nTied; t++) {
                        int tIdx = t - 1;

                        // Each tied row gets survival exp(-H), residual constant times H, and
                        // cumulative hazard H, all at the hazard just updated.
                        case_[0][row - 1] = Math.exp(-hazard[0][0]);
                        case_[2][row - 1] = case_[4][row - 1] * hazard[0][0];
                        case_[3][row - 1] = hazard[0][0];

                        dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoef,
                                xrow, 1, missing);
                        BLAS.axpy(ncoef[0], -1.0, xmean, 0, 1, xrow, 0, 1);
                        BLAS.axpy(ncoef[0], case_[1][row - 1] * case_[4][row - 1], xrow, 0, 1, work[0], 0, 1);
                        // Score residual: the row's centered regressors minus the risk set's
                        // weighted mean.
                        BLAS.axpy(ncoef[0], -1.0 / riskSum[0], xsum, 0, 1, xrow, 0, 1);
                        for (int j = 1; j <= ncoef[0]; j++) {
                            int jIdx = j - 1;
                            // Components whose factor diagonal is zero belong to dropped
                            // coefficients and are left out of the influence statistic.
                            if (cov[jIdx][jIdx] == 0.0) {
                                xrow[jIdx] = 0.0;
                            }
                        }

                        // influence statistic
                        Girts.girts(ncoef[0], cov, ldcov, 1, xrow, ncoef[0], 2, rank, xrow, 0, ncoef[0], cov, ldcov);
                        // Girts.girts is first applied to the residual with the Cholesky factor in
                        // cov; the influence statistic is the squared length of the result.
                        case_[1][row - 1] = BLAS.dot(ncoef[0], xrow, 0, 1, xrow, 0, 1);

                        // move to the next tied observation
                        if (t != nTied) {
                            // Steps to the previous kept row in fit order, the next member of the
                            // tie group.
                            do {
                                pos2--;
                                row = rowOrder[pos2 - 1];
                            } while (stratum[row - 1] < 0);
                        }
                    }

                    // The tied rows leave the risk set only after all of them have used the same
                    // risk sum.
                    riskSum[0] -= weightedSum;
                    BLAS.axpy(ncoef[0], -1.0, work[0], 0, 1, xsum, 0, 1);
                }
            }
        }

        // Restore covariance array
        rcovb(ncoef[0], cov, ldcov, 1.0, cov, ldcov);

        // Standard errors are the square roots of the covariance diagonal. c1div gives NaN for 0/0
        // and infinities when the error is tiny, and the two-sided p-value is 2(1 - Phi(|z|)); for
        // example, z = 1.96 gives about 0.05.
        for (int i = 1; i <= ncoef[0]; i++) {
            int i2 = i - 1;
            coef[1][i2] = Math.sqrt(cov[i2][i2]);
            coef[2][i2] = c1div(coef[0][i2], coef[1][i2]);
            if (Double.isNaN(coef[2][i2])) {
                coef[3][i2] = Double.NaN;
            } else {
                coef[3][i2] = 2.0 * (1.0 - Cdf.normal(Math.abs(coef[2][i2])));
            }
        }
        return errorCode;
    }

    /**
    Computes the log likelihood, its gradient and the information matrix
    for the current coefficients, pooling strata where the ratio test requires it.
	 */
    private void l_p4glm(int nrow, int ncol, double[][] y, int irt, int ifrq, int ifix, int icen, int istrat,
            int itie, double ratio, int nclvar, int[] indcl, int nef, int[] nvef, int[] indef, int nCoef,
            double[][] coefs, int coefRow, int useNewton, double[] logLik, int ldcov, double[] means,
            double[][] caseStats, int printOption, double[] grad, double[] x, double[] sumX, double[][] sumXX,
            int[] order, int[] tieCounts, int[] stratum, boolean[] pooled, int zeroVariance) {

        // One-element out-parameters of dc12lm and dgrglm. ncoefOut lets dgrglm report a count
        // without touching the shared ncoef field.
        int[] missing = new int[1];
        int[] rank = new int[1];
        int[] ncoefOut = new int[1];
        double[] time = new double[1];
        double[] leftTime = new double[1];
        double[] freq = new double[1];
        double[] fixed = new double[1];
        double[] par = new double[1];
        double[] censor = new double[1];

        if (log) {
            logger.logp(Level.FINEST, nameClass, "l_p4glm", "StatMessage", "Update method");
        }
        // Running risk sum of freq times exp(eta) over the rows of the current stratum reached so
        // far in fit order.
        double riskSum = 0.0;
        double maxRatio = 0.0;
        double minRatio = 0.0;
        // Set when a stratum is split, so that the caller can report pooling.
        pooled[0] = false;
        int repeat;
        // One pass computes the log likelihood, gradient and information over all strata. A split
        // of a stratum sets repeat, so the whole pass runs again with the new stratum numbers.
        do {
            missing[0] = 0;
            int currentStratum = 0;
            // Zeroes the lower triangle of cov, diagonal included, since only that triangle is
            // accumulated.
            for (int j = 1; j <= nCoef; j++) {
                BLAS.set(j, 0.0, cov[j - 1], 0, 1);
            }
            BLAS.set(nCoef, 0.0, grad, 0, 1);
            logLik[0] = 0.0;
            for (int k = 1; k <= nrow; k++) {
                int row = order[k - 1];
                // Rows are visited in fit order, descending time within a stratum, so when a tie
                // group's counted row is reached the risk sum covers every row with a time at
                // least as large.
                if (stratum[row - 1] >= 0) {
                    if (stratum[row - 1] != currentStratum) {
                        // Resetting the sums for a new stratum
                        for (int j = 1; j <= nCoef; j++) {
                            BLAS.set(nCoef, 0.0, sumXX[j - 1], 0, 1);
                        }
                        BLAS.set(nCoef, 0.0, sumX, 0, 1);
                        riskSum = 0.0;
                        currentStratum = stratum[row - 1];
                    }

                    dc12lm(y[row - 1], irt, 0, ifrq, ifix, 0, icen, time, leftTime, freq, fixed, par, censor,
                            missing);
                    // Rows with zero or negative frequency add nothing and are skipped.
                    if (!(freq[0] <= 0.0)) {
                        int censorValue = nint(censor[0]);
                        dgrglm(1, ncol, y, row - 1, 1, nclvar, indcl, nclval, clval, nef, nvef, indef, 2, ncoefOut,
                                x, 1, missing);
                        // Centering on the means keeps exp(eta) within range.
                        BLAS.axpy(nCoef, -1.0, means, 0, 1, x, 0, 1);
                        // Linear predictor from the coefficient row chosen by coefRow: 0 for the
                        // base point, 1 for a trial step.
                        double eta = fixed[0] + BLAS.dot(nCoef, coefs[coefRow + 0], 0, 1, x, 0, 1);

                        // A failure adds freq times its centered regressors to the gradient and
                        // freq times its predictor, capped at 30, to the log likelihood.
                        if (censorValue == 0) {
                            // Calculate successive terms in d log-likelihood/d-beta
                            BLAS.axpy(nCoef, freq[0], x, 0, 1, grad, 0, 1);
                            logLik[0] += freq[0] * Math.min(eta, 30.0);
                        }

                        // The exponent is clipped to [-30, 30]; for example, eta = 40 is used as
                        // exp(30).
                        double expEta = Math.exp(Math.max(-30.0, Math.min(eta, 30.0)));
                        // Column 0 holds exp(eta) and column 3 the censor code. Column 4 divides
                        // out exp(fixed), leaving exp of the coefficient part when eta was not
                        // clipped.
                        caseStats[row - 1][0] = expEta;
                        caseStats[row - 1][3] = censor[0];
                        if (fixcol) {
                            caseStats[row - 1][4] = caseStats[row - 1][0] / Math.exp(fixed[0]);
                        } else {
                            caseStats[row - 1][4] = caseStats[row - 1][0];
                        }
                        riskSum += freq[0] * expEta;
                        BLAS.axpy(nCoef, freq[0] * expEta, x, 0, 1, sumX, 0, 1);
                        // Newton mode also accumulates the lower triangle of the weighted sum of x
                        // times x transposed, which is needed for the second derivatives.
                        if (useNewton == 1) {
                            for (int j = 1; j <= nCoef; j++) {
                                int jIdx = j - 1;
                                BLAS.axpy(j, freq[0] * expEta * x[jIdx], x, 0, 1, sumXX[jIdx], 0, 1);
                            }
                        }

                        // A counted row closes a tie group. Each tied failure subtracts freq times
                        // log of the same risk sum and freq over the risk sum times sumX from the
                        // gradient, which is Breslow's approximation.
                        if (tieCounts[row - 1] > 0) {
                            int pos = k;
                            int nTied = tieCounts[row - 1];
                            for (int t = 1; t <= nTied; t++) {
                                int tIdx = t - 1;
                                logLik[0] += -freq[0] * Math.log(riskSum);
                                BLAS.axpy(nCoef, -freq[0] / riskSum, sumX, 0, 1, grad, 0, 1);
                                // Quasi-Newton: the information is approximated by freq times the
                                // outer product of the score residual x - sumX/riskSum.
                                if (useNewton == 0) {
                                    BLAS.axpy(nCoef, -1.0 / riskSum, sumX, 0, 1, x, 0, 1);
                                    for (int j = 1; j <= nCoef; j++) {
                                        int jIdx = j - 1;
                                        BLAS.axpy(j, freq[0] * x[jIdx], x, 0, 1, cov[jIdx], 0, 1);
                                    }
                                } else {
                                    // Newton: adds freq/R times (sumXX - sumX sumX transposed /
                                    // R), the exact second derivative for this failure with risk
                                    // sum R.
                                    double scale = freq[0] / riskSum;
                                    for (int j = 1; j <= nCoef; j++) {
                                        int jIdx = j - 1;
                                        BLAS.axpy(j, scale, sumXX[jIdx], 0, 1, cov[jIdx], 0, 1);
                                        BLAS.axpy(j, -scale * sumX[jIdx] / riskSum, sumX, 0, 1, cov[jIdx], 0, 1);
                                    }
                                }
                                // Moves to the previous kept row in fit order, the next tied
                                // failure, and loads its frequency (if a column is set) and
                                // centered regressors.
                                if (t != nTied) {
                                    int tiedRow;
                                    do {
                                        pos--;
                                        tiedRow = order[pos - 1];
                                    } while (stratum[tiedRow - 1] < 0);
                                    if (freqcol) {
                                        freq[0] = y[tiedRow - 1][ifrq - 1];
                                    }
                                    dgrglm(1, ncol, y, tiedRow - 1, 1, nclvar, indcl, nclval, clval, nef, nvef,
                                            indef, 2, ncoefOut, x, 1, missing);
                                    BLAS.axpy(nCoef, -1.0, means, 0, 1, x, 0, 1);
                                }
                            }
                        }
                    }
                }
            }
            int group = 0;
            repeat = 0;
            // The pooling test runs unless ratio is negative.
            if (ratio >= 0.0) {
                // running maximum of the proportionality constants in each stratum
                for (int k = 1; k <= nrow; k++) {
                    // Column 1 receives the running maximum of the constants from the start of
                    // each stratum; for example, 2, 5, 3 give 2, 5, 5.
                    int row = order[k - 1];
                    if (stratum[row - 1] >= 0) {
                        if (group != stratum[row - 1]) {
                            group = stratum[row - 1];
                            maxRatio = -1E30;
                        }
                        maxRatio = Math.max(maxRatio, caseStats[row - 1][4]);
                        caseStats[row - 1][1] = maxRatio;
                    }
                }
                // running minimum over the failures, from the end of each stratum
                int group2 = 0;
                // Column 2 receives, for each failure, the minimum of the constants over the
                // failures from it to the end of its stratum.
                for (int k = nrow; k >= 1; k--) {
                    int row = order[k - 1];
                    if (stratum[row - 1] >= 0 && nint(caseStats[row - 1][3]) == 0) {
                        if (group2 != stratum[row - 1]) {
                            group2 = stratum[row - 1];
                            minRatio = 1E30;
                        }
                        minRatio = Math.min(minRatio, caseStats[row - 1][4]);
                        caseStats[row - 1][2] = minRatio;
                    }
                }
                // split a stratum where the ratio test fails
                int group3 = 0;
                // Splits a stratum where the constants of the later failures exceed ratio times
                // the maximum so far. For example, with ratio 1000, a maximum of 0.01 and a later
                // minimum of 20 split the stratum, because 20 > 10.
                scan:
                for (int k = 1; k <= nrow - 1; k++) {
                    // For each failure, the next kept failure in fit order is found; a failure
                    // with none after it is skipped through continue scan.
                    int row = order[k - 1];
                    if (stratum[row - 1] >= 0 && nint(caseStats[row - 1][3]) == 0) {
                        if (group3 != stratum[row - 1]) {
                            group3 = stratum[row - 1];
                        }
                        int next = k;
                        int nextRow;
                        do {
                            if (++next > nrow) {
                                continue scan;
                            }
                            nextRow = order[next - 1];
                        } while (((stratum[nextRow - 1] >= 0 ? 1 : 0)
                                & (nint(caseStats[nextRow - 1][3]) == 0 ? 1 : 0)) == 0);
                        // No split unless the next failure lies in the same stratum and the later
                        // minimum exceeds ratio times the running maximum.
                        if (stratum[nextRow - 1] != group3
                                || !(caseStats[nextRow - 1][2] > ratio * caseStats[row - 1][1])) {
                            continue;
                        }
                        maxRatio = caseStats[row - 1][1];
                        // The new stratum number is one more than the largest stratum number in
                        // use.
                        int newStratum = stratum[BLAS.iimax(nrow, stratum, 0, 1) - 1] + 1;
                        repeat = 1;
                        pooled[0] = true;
                        // Every later failure of the stratum moves to the new number, and so do
                        // later censored rows whose constant reaches ratio times the maximum.
                        // Other censored rows stay and are rotated to position start; for example,
                        // [a, b, c] with c staying becomes [c, a, b].
                        int start = k + 1;
                        for (int m = start; m <= nrow; m++) {
                            int mRow = order[m - 1];
                            if (stratum[mRow - 1] >= 0 && stratum[mRow - 1] == group3) {
                                if (nint(caseStats[mRow - 1][3]) == 0) {
                                    stratum[mRow - 1] = newStratum;
                                } else if (caseStats[mRow - 1][4] >= ratio * maxRatio) {
                                    stratum[mRow - 1] = newStratum;
                                } else {
                                    // move this censored observation in front of the new stratum
                                    int carried = order[start - 1];
                                    order[start - 1] = mRow;
                                    for (int p = start + 1; p <= m; p++) {
                                        int pIdx = p - 1;
                                        int tmp = order[pIdx];
                                        order[pIdx] = carried;
                                        carried = tmp;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while (repeat != 0);

        // Zero the rows and columns of covariates which do not vary
        for (int j = 1; j <= nCoef; j++) {
            // Regressors flagged as non-varying by l_p3glm, and, after a zero-variance finding,
            // those with a coefficient of exactly 0, get zero gradient and a zero row and column
            // so that they receive no update.
            int jIdx = j - 1;
            if (order[nrow + jIdx] == 0 || zeroVariance != 0 && coefs[coefRow][jIdx] == 0.0) {
                grad[jIdx] = 0.0;
                BLAS.set(j, 0.0, cov[jIdx], 0, 1);
                for (int m = j; m < nCoef; m++) {
                    cov[m][jIdx] = 0.0;
                }
            }
        }

        // Find the Cholesky factorization of the information matrix
        cov = Matrix.transpose(cov);
        // The transpose brings the accumulated lower triangle to the upper side that chfac reads.
        // The tolerance is one hundred times double machine epsilon, and cov is transposed back
        // afterwards.
        chfac(nCoef, cov, 2.220446049250313e-14, rank, cov);
        cov = Matrix.transpose(cov);

        for (int j = 1; j <= nCoef; j++) {
            int jIdx = j - 1;
            // A zero pivot for a varying regressor marks a dependent direction; its gradient and
            // factor row and column are zeroed so that the solve gives it no update.
            if (cov[jIdx][jIdx] == 0.0 && order[nrow + jIdx] == 1) {
                grad[jIdx] = 0.0;
                BLAS.set(j, 0.0, cov[jIdx], 0, 1);
                for (int m = j; m < nCoef; m++) {
                    cov[m][jIdx] = 0.0;
                }
            }
        }

        // Solve for the coefficient update
        Girts.girts(nCoef, cov, ldcov, 1, grad, nCoef, 2, rank, grad, 0, nCoef, cov, ldcov);
        // With the earlier call, applies the factor's two triangular solves in place to grad,
        // giving the update step that l_p3glm reads from gr.
        Girts.girts(nCoef, cov, ldcov, 1, grad, nCoef, 1, rank, grad, 0, nCoef, cov, ldcov);
    }

    /**
     * Sorts n values of a starting at offset into ascending order using a
     * quicksort with insertion sort for small partitions.
     */
    private void svrgn(int n, double[] a, int offset) {

        // Pending partitions as lo/hi pairs; the larger part is pushed and the smaller one is
        // worked on next.
        int[] lowerStack = new int[21];
        int[] upperStack = new int[21];

        if (n <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                    new Object[]{"The number of classification values to be sorted, n ", new Integer(n), 0});
        }

        int i = 1;
        int j = 1;
        int top = 1;
        int lo = 1;
        int hi = n;
        // Fraction of the interval used to pick the pivot position. It rises by 0.0390625 per
        // partition until it passes 0.5898437 and then drops by 0.21875, so the pick varies from
        // one partition to the next.
        double fraction = 0.375;
        double pivot = 0.0;
        // A state machine in place of jumps: 10 picks a pivot, 40 to 60 partition, 70 to 90 handle
        // the stack, and 100 to 110 do insertion sort.
        int state = 10;

        while (true) {
            switch (state) {
                case 10:
                    if (lo == hi) {
                        state = 80;
                        continue;
                    }
                    // For example, 0.375 becomes 0.4140625 and then 0.453125.
                    if (fraction <= 0.5898437) {
                        fraction += 0.0390625;
                        break;
                    }
                    fraction -= 0.21875;
                    break;
                // Breaks out of the switch to the pivot selection after it.
                case 30:
                    break;
                case 40: {
                    // Equal values are not swapped; the scans simply continue.
                    if (a[offset + j - 1] == a[offset + i - 1]) {
                        state = 50;
                        continue;
                    }
                    double temp = a[offset + j - 1];
                    a[offset + j - 1] = a[offset + i - 1];
                    a[offset + i - 1] = temp;
                }
                // Falls through: j moves left past values greater than the pivot.
                case 50:
                    j--;
                    if (a[offset + j - 1] > pivot) {
                        state = 50;
                        continue;
                    }
                // Falls through: i moves right past values less than the pivot.
                case 60:
                    i++;
                    if (a[offset + i - 1] < pivot) {
                        state = 60;
                        continue;
                    }
                    // Scans that have not crossed swap the out-of-place pair and go on.
                    if (i <= j) {
                        state = 40;
                        continue;
                    }
                    // Pushes the larger part and continues with the smaller. Here the left part
                    // lo..j is the larger one.
                    if (j - lo <= hi - i) {
                        state = 70;
                        continue;
                    }
                    lowerStack[top - 1] = lo;
                    upperStack[top - 1] = j;
                    lo = i;
                    top++;
                    state = 90;
                    continue;
                case 70:
                    lowerStack[top - 1] = i;
                    upperStack[top - 1] = hi;
                    hi = j;
                    top++;
                    state = 90;
                    continue;
                case 80:
                    // pop the stack
                    if (--top == 0) {
                        // An empty stack means every part is sorted.
                        return;
                    }
                    lo = lowerStack[top - 1];
                    hi = upperStack[top - 1];
                case 90:
                    // Parts of 12 or more values are partitioned; smaller ones are
                    // insertion-sorted.
                    if (hi - lo >= 11) {
                        state = 30;
                        continue;
                    }
                    // Insertion sort relies on a value to the left of the part that is not greater
                    // than the pivot, which earlier partitioning provides. A part starting at
                    // position 1 has no such value, so it is partitioned instead.
                    if (lo == 1) {
                        state = 10;
                        continue;
                    }
                    lo--;
                case 100:
                    // insertion sort of a small subset
                    if (++lo == hi) {
                        // One-based lo reaching hi ends the insertion pass over this part.
                        state = 80;
                        continue;
                    }
                    // a[offset + lo] is the value at one-based position lo + 1, the next value to
                    // insert.
                    pivot = a[offset + lo];
                    if (a[offset + lo - 1] <= pivot) {
                        state = 100;
                        continue;
                    }
                    i = lo;
                case 110:
                    // Shifts larger values right until the pivot's place is found.
                    a[offset + i] = a[offset + i - 1];
                    i--;
                    if (pivot < a[offset + i - 1]) {
                        state = 110;
                        continue;
                    }
                    a[offset + i] = pivot;
                    state = 100;
                    continue;
                default:
                    continue;
            }
            // Choose a partitioning element from the left-most, middle and right-most elements
            i = lo;
            // Example: lo 1, hi 20 and fraction 0.4140625 give mid = (int) (1 + 19 * 0.4140625) =
            // 8.
            int mid = (int) (lo + (hi - lo) * fraction);
            pivot = a[offset + mid - 1];
            // Orders the values at lo, mid and hi so that a[lo] <= pivot <= a[hi], which bounds
            // both scans.
            if (a[offset + lo - 1] > pivot) {
                a[offset + mid - 1] = a[offset + lo - 1];
                a[offset + lo - 1] = pivot;
                pivot = a[offset + mid - 1];
            }
            j = hi;
            if (a[offset + hi - 1] >= pivot) {
                state = 50;
                continue;
            }
            a[offset + mid - 1] = a[offset + hi - 1];
            a[offset + hi - 1] = pivot;
            pivot = a[offset + mid - 1];
            if (a[offset + lo - 1] <= pivot) {
                state = 50;
                continue;
            }
            a[offset + mid - 1] = a[offset + lo - 1];
            a[offset + lo - 1] = pivot;
            pivot = a[offset + mid - 1];
            state = 50;
        }
    }

    /**
     * Set column i to be used for the response variable.
     *
     * @param responseIndex The index of the column with the designated
     * response variable, the survival or failure time of each observation.
     */
    public void setResponseColumn(int responseIndex) {
        if (responseIndex < 0 || responseIndex >= ncol) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"responseIndex", new Integer(responseIndex), 0, new Integer(ncol - 1)});
        }
        // The index is stored zero-based; compute passes it one-based to the fit.
        irt = responseIndex;
        // The stored index is read by compute on the next fit.
        this.computed = false;
    }

    /**
     * Set column <code>i</code> to be used for the censorship variable.
     *
     *
     * @param censorIndex the index of the column with the designated censor
     * variable. Typically, the censor variable identifies <code>0</code> for a
     * failure (uncensored observation), and <code>1</code> for a censored
     * observation.
     * <p>
     * If this method is not called or the censor column is not set, then all
     * entries are to be interpreted as uncensored observations.
     */
    public void setCensorColumn(int censorIndex) {
        if (censorIndex < 0 || censorIndex > ncol - 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"censorIndex", new Integer(censorIndex), 0, new Integer(ncol - 1)});
        }
        icen = censorIndex;
        // No method shown here sets the flag back to false, so once a censor column is given it
        // stays in use.
        censorcol = true;
        computed = false;
    }

    /**
     * Set column <code>i</code> to be used for the frequency variable.
     *
     *
     * @param frequencyIndex The index of the column with the designated
     * frequency variable. If this column is set, then it contains the number of
     * observations falling at this time. By default, the count of
     * observations at each time is 1.
     */
    public void setFrequencyColumn(int frequencyIndex) {
        if (frequencyIndex < 0 || frequencyIndex > ncol - 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"frequencyIndex", new Integer(frequencyIndex), 0, new Integer(ncol - 1)});
        }
        ifrq = frequencyIndex;
        // Once set, dc12lm reads the frequency from this column, and the screening in l_p2glm
        // checks it.
        freqcol = true;
        computed = false;
    }

    /**
     * Set column <code>i</code> to be used for the constant variable.
     *
     *
     * @param fixedIndex the index of the column with the designated constant
     * variable. This column contains a fixed term added to the linear
     * predictor of each observation.
     *
     * @see ProportionalHazards#setStratumColumn(int)
     */
    public void setConstantColumn(int fixedIndex) {
        if (fixedIndex < 0 || fixedIndex > ncol - 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"fixedIndex", new Integer(fixedIndex), 0, new Integer(ncol - 1)});
        }
        ifix = fixedIndex;
        // Once set, the column's value is added to each linear predictor and a NaN in it omits the
        // row.
        fixcol = true;
        computed = false;
    }

    /**
     * Set column <code>i</code> to be used for the stratum variable.
     *
     * @param stratumIndex The column index. If this method is not
     * called, the stratum column is not set.
     *
     * @see ProportionalHazards#setConstantColumn(int)
     */
    public void setStratumColumn(int stratumIndex) {
        if (stratumIndex < 0 || stratumIndex > ncol - 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"stratumIndex", new Integer(stratumIndex), 0, new Integer(ncol - 1)});
        }
        istrat = stratumIndex;
        // Once set, rows are sorted and numbered by this column's values.
        stratumcol = true;
        computed = false;
    }

    /**
     * Set the maximum allowable number of classes to represent the levels of
     * any one independent classification variable.
     *
     *
     * @param maxClass The maximum allowable number of classes
     * representing the levels of any one independent classification variable.
     */
    public void setMaxClass(int maxClass) {
        if (maxClass < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
                    new Object[]{"maxClass", new Integer(maxClass)});
        }
        // clval has this many slots shared by all class variables, so the bound also applies to
        // their combined level counts.
        maxcl = maxClass;
        computed = false;
    }

    /**
     * Set the maximum number of iterations.
     *
     * @param maxIterations The maximum number of iterations. The method
     * default is 30.
     */
    public void setMaxIterations(int maxIterations) {
        if (maxIterations <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
                    new Object[]{"maxIterations", new Integer(maxIterations)});
        }
        maxit = maxIterations;
        // Saved so that setHessianOption(false) can restore it. Calling this after
        // setHessianOption(true) replaces the zero limit.
        savedIterationCount = maxit;
        computed = false;
    }

    /**
     * Set option flag indicating if the Hessian matrix is to be computed.
     *
     * @param wantHessian
     * <ul><li><code>true</code> the Hessian matrix is computed.
     *         <li><code>false</code> <b>(default)</b> the Hessian matrix is not computed.
     * </ul>
     * Note: If the Hessian matrix is to be computed, then an initial set of
     * coefficient estimates must be supplied.
     *
     * @see ProportionalHazards#setInitialEstimates(double[])
     */
    public void setHessianOption(boolean wantHessian) {
        this.WantHessian = wantHessian;
        if (wantHessian) {
            // A zero limit makes l_p3glm skip the iterations, except in its early exit when every
            // regressor varies, and evaluate the Newton information at the current coefficients.
            maxit = 0;
        } else {
            maxit = savedIterationCount;
        }
        computed = false;
    }

    /**
     * Sets the convergence tolerance.
     *
     * @param convergenceTol The convergence tolerance. The default setting is
     * <code>convergenceTol = 0.0001</code>; a value of zero selects the
     * default.
     * <p>
     * During the iterative computation of the model coefficients, the step
     * length is set to 1.0. If the relative change in the log likelihood is
     * a decrease greater than the tolerance, the step length is halved and the
     * coefficients updated again. If the step length reaches 0.001 or the
     * maximum number of iterations is exceeded, a warning is issued and the
     * current estimates are returned.
     */
    public void setConvergenceTol(double convergenceTol) {
        if (convergenceTol < 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                    new Object[]{"convergenceTol", new Double(convergenceTol)});
        } else if (convergenceTol == 0.0) {
            eps = 0.0001;
        } else {
            eps = convergenceTol;
        }
        computed = false;
    }

    /**
     * Sets the ratio used to decide when strata are to be pooled.
     *
     * @param ratio The ratio for pooling strata. The default value is <b>ratio
     * = 1000.</b>
     */
    public void setStratumRatio(double ratio) {
        // Any value is accepted; a negative one turns the pooling test off in l_p4glm.
        this.ratio = ratio;
        computed = false;
    }

    /**
     * Sets initial estimates for the coefficients of the regression model.
     *
     * @param initialEst An ncoef length array containing user-supplied initial
     * estimates of the coefficients.
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     * @see ProportionalHazards#getInitialEstimates()
     */
    public void setInitialEstimates(double[] initialEst) {
        // The clone keeps later changes to the caller's array out of the fit.
        InitialEstSet = true;
        computed = false;
        // compute copies these values into the starting coefficients.
        // The caller must supply getNumberOfCoefficients() values; the length is not checked here.
        SavedInitialEstimates = initialEst.clone();
    }

    /**
     * Sets the indices of the class variables.
     *
     * @param classVarIndices A vector identifying the columns of the array x
     * identifying classification variables.
     */
    public void setClassVarColumns(int[] classVarIndices) {
        computed = false;
        // The number of classification variable columns
        nclvar = classVarIndices.length;

        // Check that the number of class variables does not exceed the number of columns
        if (nclvar > ncol) {
            // The message quotes ncol - 1 as the bound.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "LessThan",
                    new Object[]{"classVarIndices.length", new Integer(nclvar), new Integer(ncol - 1)});
        }

        // These arrays are allocated on the first call only, except that indcl grows when more
        // class variables are given. l_p2glm reallocates nclval and clval on every fit.
        if (indcl == null || indcl.length < nclvar) {
            // A shorter array from an earlier call is replaced; otherwise the old one is reused
            // and only its first nclvar entries matter.
            indcl = new int[nclvar];
        }
        if (nclval == null) {
            nclval = new int[nclvar];
        }
        if (clval == null) {
            clval = new double[maxcl];
        }
        // CLASS variables, stored as one-based column numbers
        System.arraycopy(classVarIndices, 0, indcl, 0, nclvar);

        // Stored one-based, as dgclas and dgrglm compare against one-based column numbers.
        for (int i = 0; i < nclvar; i++) {
            indcl[i] = indcl[i] + 1;
        }

        for (int i = 1; i <= nclvar; i++) {
            int a = i - 1;
            // Valid one-based numbers are 1..ncol, which is the zero-based range 0..ncol-1 shown
            // in the message.
            if (indcl[a] < 1 || indcl[a] > ncol) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "ProportionalHazards.IndclValues",
                        new Object[]{"classVarIndices", new Integer(a),
                            new Integer(indcl[a] - 1), new Integer(ncol - 1)});
            }
        }
    }

    /**
     * Sets the method for handling tied survival times.
     *
     * @param tiesOption Either:
     * <ul><li><code>BRESLOWS_APPROXIMATE</code></li>
     * <li><code>SORTED_AS_PER_OBSERVATIONS</code></li>
     * </ul>
     */
    public void setTiesOption(int tiesOption) {
        if (tiesOption < 0 || tiesOption > 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[]{"iTie", new Integer(tiesOption), 0, new Integer(1)});
        }
        // 0 selects the Breslow path in l_p2glm and l_p3glm, and 1 the order of the rows as given.
        itie = tiesOption;
        computed = false;
    }

    /**
     * Returns the distinct levels of the class variables.
     *
     * @return the distinct levels of the class variables.
     * @exception ClassificationVariableLimitException Classification limit exceeded.
     *
     * @see ProportionalHazards#setClassVarColumns(int[])
     * @see ProportionalHazards#getClassValueCounts()
     */
    public double[] getClassValues() throws ClassificationVariableLimitException {
        if (computed == false) {
            compute();
        }
        // The copy covers all maxcl slots, so entries after the sum of getClassValueCounts() are
        // unused zeros.
        double[] temp = new double[clval.length];
        System.arraycopy(clval, 0, temp, 0, clval.length);
        return temp;
    }

    /**
     * Return the number of distinct levels of each of the class variables.
     *
     * @return the number of distinct levels of each of the class variables.
     * <code>nCl[i]</code> contains the number of distinct levels of the
     * <code>i</code>-th class variable.
     * @exception ClassificationVariableLimitException Classification limit exceeded.
     *
     * @see ProportionalHazards#setClassVarColumns(int[])
     */
    public int[] getClassValueCounts() throws ClassificationVariableLimitException {
        if (computed == false) {
            compute();
        }
        int[] temp = new int[nclval.length];
        System.arraycopy(nclval, 0, temp, 0, nclval.length);
        return temp;
    }

    /**
     * Return the stratum numbers.
     *
     * @return An array of the stratum numbers for each of the observations.
     * A stratum number of <code>-1</code> indicates that the observation was
     * omitted from the computation.
     * @exception ClassificationVariableLimitException Classification variable limit exceeded.
     */
    public int[] getStratumNumbers() throws ClassificationVariableLimitException {
        if (computed == false) {
            compute();
        }
        int[] temp = new int[IGRP.length];
        System.arraycopy(IGRP, 0, temp, 0, IGRP.length);
        return temp;
    }

    /**
     * Return the number of coefficients in the model.
     *
     * @return the number of coefficients in the model.
     * @exception ClassificationVariableLimitException Classification Variable Limit exception.
     *
     * @see ProportionalHazards#getParameterStatistics()
     */
    public int getNumberOfCoefficients() throws ClassificationVariableLimitException {
        if (computed == false) {
            compute();
        }
        return ncoef[0];
    }

    /**
     * Return the coefficient statistics.
     *
     * @return coefficient statistics containing four summary statistics for
     * each coefficient, in columns. The first column
     * contains the maximum likelihood coefficient estimates, the second column
     * contains the standard errors, the third column contains asymptotic
     * z-statistics, and the fourth column contains asymptotic
     * p-values.
     * @exception ClassificationVariableLimitException Classification variable limit exceeded.
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     */
    public double[][] getParameterStatistics() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        // After a fit, coef is ncoef by 4, so each returned row holds one coefficient's four
        // statistics.
        double[][] temp = new double[coef.length][4];
        for (int i = 0; i < coef.length; i++) {
            System.arraycopy(coef[i], 0, temp[i], 0, 4);
        }
        return temp;
    }

    /**
     * Return the case statistics.
     *
     * @return the Case statistics. The first column contains the case survival
     * probabilities, the second column contains the case influence statistics,
     * the third column contains the case residuals, the fourth column contains
     * the case cumulative hazard statistics, and the fifth column contains the
     * proportionality constants.
     * @exception ClassificationVariableLimitException Classification variable limit exceeded.
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     */
    public double[][] getCaseStatistics() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        // After a fit, case_ is nobs by 5, one row per observation.
        double[][] temp = new double[case_.length][5];
        for (int i = 0; i < case_.length; i++) {
            System.arraycopy(case_[i], 0, temp[i], 0, 5);
        }
        return temp;
    }

    /**
     * Return the covariate means.
     *
     * @return the means of the covariates for which the coefficients are
     * estimated.
     * @exception ClassificationVariableLimitException Classification variable limit exceeded.
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     */
    public double[] getMeans() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        double[] temp = new double[xmean.length];
        System.arraycopy(xmean, 0, temp, 0, xmean.length);
        return temp;
    }

    /**
     * Return the asymptotic coefficient variance-covariance matrix.
     *
     * @return ncoef x ncoef array containing an estimate of the asymptotic
     * covariance matrix for the coefficient estimators.
     * @exception ClassificationVariableLimitException Classification Variable Limit Exception
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     * @see ProportionalHazards#getHessian()
     */
    public double[][] getVarianceCovarianceMatrix() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }

        // Copies cov as left by the fit, which is the symmetric matrix from rcovb.
        double[][] temp = new double[cov.length][cov[0].length];
        for (int i = 0; i < cov.length; i++) {
            System.arraycopy(cov[i], 0, temp[i], 0, cov[0].length);
        }
        return temp;
    }

    /**
     * Return the Hessian Matrix.
     *
     * @return the Hessian Matrix, an array of dimension ncoef x ncoef.
     * @exception ClassificationVariableLimitException Classification Variable Limit Exception
     * <p>
     * <code>setHessianOption(true)</code> and <code>setInitialEstimates</code>
     * must be called first.
     */
    public double[][] getHessian() throws ClassificationVariableLimitException {
        // Both the Hessian option and initial estimates must be set before the matrix is produced.
        if (WantHessian != true || InitialEstSet != true) {
            Messages.throwIllegalStateException("com.telvovio.stat", "ProportionalHazards.State1",
                    new Object[]{"setHessianOption", "setInitialEstimates"});
        } else {
            if (!computed) {
                compute();
            }
        }
        // Copies the same cov array that getVarianceCovarianceMatrix copies.
        double[][] temp = new double[cov.length][cov[0].length];
        for (int i = 0; i < cov.length; i++) {
            System.arraycopy(cov[i], 0, temp[i], 0, cov[0].length);
        }
        return temp;
    }

    /**
     * Return the Gradient vector.
     *
     * @return the Gradient vector, an array of length <b>ncoef</b>.
     * @exception ClassificationVariableLimitException Classification Variable Limit Exception
     * <p>
     * <code>setHessianOption(true)</code> and <code>setInitialEstimates</code>
     * must be called first.
     */
    public double[] getGradient() throws ClassificationVariableLimitException {

        if (WantHessian != true || InitialEstSet != true) {
            Messages.throwIllegalStateException("com.telvovio.stat", "ProportionalHazards.State2",
                    new Object[]{"setHessianOption", "setInitialEstimates"});
        } else {
            if (!computed) {
                compute();
            }
        }
        // Returns gr, which after a fit holds the update from the last l_p4glm solve, the same
        // array that getLastUpdates copies.
        double[] temp = new double[gr.length];
        System.arraycopy(gr, 0, temp, 0, gr.length);
        return temp;
    }

    /**
     * Return the maximum likelihood value.
     *
     * @return the maximum likelihood value.
     * @exception ClassificationVariableLimitException Classification variable limit exception.
     */
    public double getMaximumLikelihood() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        return ALGL;

    }

    /**
     * Return the initial coefficient estimates.
     *
     * @return the initial coefficient estimates.
     * @exception ClassificationVariableLimitException Classification variable limit exception.
     *
     * @see ProportionalHazards#getNumberOfCoefficients()
     * @see ProportionalHazards#setInitialEstimates(double[])
     */
    public double[] getInitialEstimates() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        // The values the fit started from, as saved by l_p2glm: the supplied estimates or zeros.
        double[] temp = new double[SavedInitialEstimates.length];
        System.arraycopy(SavedInitialEstimates, 0, temp, 0, SavedInitialEstimates.length);
        return temp;
    }

    /**
     * Return the last coefficient updates.
     *
     * @return the last coefficient updates. This is useful for checking
     * convergence, since small values indicate solutions that
     * are close to convergence.
     * @exception ClassificationVariableLimitException Classification Variable Limit exception.
     */
    public double[] getLastUpdates() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        double[] temp = new double[gr.length];
        System.arraycopy(gr, 0, temp, 0, gr.length);
        return temp;
    }

    /**
     * Returns the number of rows with missing data.
     *
     * @return the number of rows with missing data.
     * @exception ClassificationVariableLimitException Classification variable limit exceeded.
     */
    public int getNumberRowsMissing() throws ClassificationVariableLimitException {
        if (!computed) {
            compute();
        }
        return nrmiss[0];
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and -0.4 gives 0.
     */
    private int nint(double i) {
        return (i < 0.0) ? (int) (i - 0.5) : (int) (i + 0.5);
    }

    /**
     * Finds and sorts the distinct values of the classification variables.
     *
     * @return true if a variable has more than maxcl distinct values.
     */
    private boolean dgclas(int ido, int nobs, int ncol, double[][] x, int ldx, int nvar, int[] indcl, int indclOff,
            int maxcl, int[] ncl, int nclOff, double[] clval, int clvalOff, int[] nmiss) {

        boolean limitExceeded = false;
        int total;
        // ido 0 or 1 starts the counts from zero; other codes add new levels after the ones
        // already counted.
        if (ido <= 1) {
            BLAS.set(nvar, 0, nmiss, 0, 1);
            BLAS.set(nvar, 0, ncl, nclOff, 1);
            total = 0;
        } else {
            total = 0;
            for (int v = 0; v < nvar; v++) {
                total += ncl[nclOff + v];
            }
        }
        // One-based start of the current variable's block in clval.
        int start = 1;
        for (int v = 1; v <= nvar; v++) {
            for (int r = 1; r <= nobs; r++) {
                // Linear search of the variable's block for the value, with pos advancing
                // alongside j.
                int pos = start;
                double value = x[r - 1][indcl[indclOff + v - 1] - 1];
                if (!Double.isNaN(value)) {
                    int j = 1;
                    while (true) {
                        if (j > ncl[nclOff + v - 1]) {
                            // a new distinct value
                            if (pos > maxcl) {
                                // For example, with a limit of 3, a fourth distinct value gives
                                // pos 4 and ends the search.
                                return true;
                            }
                            // The new level goes at the end of its block; values of later blocks
                            // move right by one slot to make room.
                            ncl[nclOff + v - 1] = ncl[nclOff + v - 1] + 1;
                            total++;
                            for (int s = total; s >= pos + 1; s--) {
                                clval[clvalOff + s - 1] = clval[clvalOff + s - 2];
                            }
                            clval[clvalOff + pos - 1] = value;
                            break;
                        }
                        if (value == clval[clvalOff + pos - 1]) {
                            break;
                        }
                        pos++;
                        j++;
                    }
                } else {
                    // NaN values are counted per variable and are not treated as a level.
                    nmiss[v - 1] = nmiss[v - 1] + 1;
                }
            }
            start += ncl[nclOff + v - 1];
        }

        // sort the class values
        if (ido == 0 || ido == 3) {
            // Each block is sorted ascending. A variable whose values are all NaN reaches svrgn
            // with n = 0, which svrgn rejects.
            int p = 1;
            for (int v = 1; v <= nvar; v++) {
                svrgn(ncl[nclOff + v - 1], clval, clvalOff + p - 1);
                p += ncl[nclOff + v - 1];
            }
        }
        return limitExceeded;
    }

    /**
     * Counts the coefficients (iopt &lt; 0) or generates the regressors
     * of a row from the effects and class variables.
     */
    private void dgrglm(int nrow, int ncol, double[][] x, int rowOff, int ldx, int nclvar, int[] indcl, int[] ncl,
            double[] clval, int nef, int[] nvef, int[] indef, int iopt, int[] ncoef, double[] z, int ldz,
            int[] nmiss) {

        // The class methods call this with iopt -2 (count) or 2 (generate one row's regressors).
        int found = 1;
        double missingValue = Double.NaN;
        nmiss[0] = 0;
        int reduce;
        // With |iopt| 1 a class variable contributes one column per level; otherwise it
        // contributes one fewer, and its last level is coded by zeros.
        if (Math.abs(iopt) == 1) {
            reduce = 0;
        } else {
            reduce = 1;
        }
        // Counting mode: each effect adds the product of its class variables' column counts, while
        // continuous variables contribute a factor of 1. For example, a three-level and a
        // two-level variable in one effect give 2 * 1 = 2 columns.
        if (iopt < 0) {
            ncoef[0] = 0;
            int varPos = 1;
            for (int e = 1; e <= nef; e++) {
                int size = 1;
                for (int v = 1; v <= nvef[e - 1]; v++) {
                    int column = indef[varPos - 1];
                    varPos++;
                    int classIndex = 0;
                    for (int c = 1; c <= nclvar; c++) {
                        if (indcl[c - 1] == column) {
                            classIndex = c;
                            break;
                        }
                    }
                    int cls = classIndex;
                    if (cls > 0) {
                        size *= ncl[cls - 1] - reduce;
                    }
                }
                ncoef[0] += size;
            }
        } else {
            // Generating mode builds each effect's block from its variables, last to first:
            // continuous values multiply into product, and class levels set the block position in
            // mixed radix.
            for (int r = 1; r <= nrow; r++) {
                ncoef[0] = 0;
                int varOffset = 0;
                int missingFlag = 0;
                int anyMissing = 0;
                int e = 1;
                while (e <= nef) {
                    double product = 1.0;
                    int position = 1;
                    int size = 1;
                    int nClassVars = 0;
                    int nLastLevel = 0;
                    int v = nvef[e - 1];
                    while (true) {
                        if (v >= 1) {
                            int column = indef[varOffset + v - 1];
                            // Rows are addressed as x[rowOff + r - 1], so a single row can be
                            // given through rowOff with nrow 1.
                            double value = x[rowOff + r - 1][column - 1];
                            if (Double.isNaN(value)) {
                                missingFlag = 1;
                            }
                            int classIndex = 0;
                            for (int c = 1; c <= nclvar; c++) {
                                if (indcl[c - 1] == column) {
                                    classIndex = c;
                                    break;
                                }
                            }
                            int cls = classIndex;
                            if (cls == 0) {
                                // the variable is not a class variable
                                if (missingFlag == 0) {
                                    // Option 3 applies the value to the columns already written
                                    // once a last level was seen. Under option 2 the value simply
                                    // multiplies into product.
                                    if (nLastLevel != 0 && iopt == 3) {
                                        BLAS.scal(size, value, z, (r - 1) * ldz + ncoef[0], 1);
                                    } else {
                                        product *= value;
                                    }
                                }
                                v--;
                                continue;
                            }
                            int nLevels = ncl[cls - 1];
                            if (missingFlag == 1) {
                                size *= nLevels - reduce;
                                v--;
                                continue;
                            }
                            nClassVars++;
                            // Offset of this variable's block in clval: the sum of the level
                            // counts of the class variables before it.
                            int levelOffset = BLAS.sum(cls - 1, ncl, 0, 1);
                            int level;
                            for (level = 1; level <= nLevels; level++) {
                                // Linear search of the variable's sorted block for the matching
                                // level.
                                if (value == clval[levelOffset + level - 1]) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                missingFlag = 1;
                                size *= nLevels - reduce;
                                v--;
                                continue;
                            }
                            found = 1;
                            // Records a last level, which makes the whole block zero under option
                            // 2.
                            if (nLevels != 1 || iopt == 1) {
                                if (level == nLevels) {
                                    nLastLevel++;
                                }
                                if (nLastLevel != 0 && iopt != 1) {
                                    if (level == nLevels && iopt == 3) {
                                        if (nClassVars == 1) {
                                            for (int c = 0; c < nLevels - 1; c++) {
                                                z[(r - 1) * ldz + (ncoef[0] + c)] = -product;
                                            }
                                        } else {
                                            if (nLastLevel == 1) {
                                                for (int c = 0; c < size; c++) {
                                                    z[(r - 1) * ldz + (ncoef[0] + c)] = 0.0;
                                                }
                                                z[(r - 1) * ldz + (ncoef[0] + position - 1)] = -product;
                                            } else {
                                                BLAS.scal(size, -1.0, z, (r - 1) * ldz + ncoef[0], 1);
                                            }
                                            int dest = ncoef[0] + 1 + size;
                                            for (int c = 2; c <= nLevels - 1; c++) {
                                                System.arraycopy(z, (r - 1) * ldz + ncoef[0], z,
                                                        (r - 1) * ldz + (dest - 1), size);
                                                dest += size;
                                            }
                                        }
                                    } else if (iopt == 3) {
                                        // Option 3 only: moves the columns written so far to this
                                        // level's slot and zeroes the rest.
                                        int shift = (level - 1) * size;
                                        int dest = ncoef[0] + shift + 1;
                                        System.arraycopy(z, (r - 1) * ldz + ncoef[0], z, (r - 1) * ldz + (dest - 1),
                                                size);
                                        BLAS.set(shift, 0.0, z, (r - 1) * ldz + ncoef[0], 1);
                                        BLAS.set(size * (nLevels - 1 - level), 0.0, z,
                                                (r - 1) * ldz + (dest + size - 1), 1);
                                    }
                                } else {
                                    // Mixed-radix position. For example, a single three-level
                                    // variable at level 2 gives position 1 + 1 * 1 = 2, and its
                                    // block becomes [0, product].
                                    position += size * (level - 1);
                                }
                                size *= nLevels - reduce;
                                v--;
                                continue;
                            }
                            varOffset += nvef[e - 1];
                            missingFlag = 0;
                        } else {
                            // End of an effect: its size columns are written as NaN when a value
                            // was missing, as zeros when a last level was met (option 2), or as
                            // zeros with product at the position.
                            int start = ncoef[0];
                            ncoef[0] += size;
                            if (missingFlag == 1) {
                                anyMissing = 1;
                                BLAS.set(size, missingValue, z, (r - 1) * ldz + start, 1);
                            } else if (iopt != 1 && nLastLevel != 0) {
                                if (iopt == 2) {
                                    BLAS.set(size, 0.0, z, (r - 1) * ldz + start, 1);
                                }
                            } else {
                                BLAS.set(size, 0.0, z, (r - 1) * ldz + start, 1);
                                z[(r - 1) * ldz + (start + position - 1)] = product;
                            }
                            varOffset += nvef[e - 1];
                            missingFlag = 0;
                        }
                        e++;
                        break;
                    }
                }
                // Counts the rows with at least one missing value, not the missing values
                // themselves.
                nmiss[0] += anyMissing;
            }
        }
    }

    /**
     * Extracts the time, frequency, fixed, parameter and censoring values of
     * a row, counting the missing ones.
     */
    private void dc12lm(double[] row, int rtIndex, int ltIndex, int freqIndex, int fixIndex, int parIndex,
            int censorIndex, double[] rightTime, double[] leftTime, double[] freq, double[] fixed, double[] par,
            double[] censor, int[] nmissing) {
        // Optional columns are read only when their flags are set; otherwise fixed defaults are
        // used: frequency 1, fixed term 0, censor 0 (failure), parameter 1 and left time 0. Each
        // NaN read adds one to the count.
        nmissing[0] = 0;
        if (parcol) {
            par[0] = row[parIndex - 1];
            if (Double.isNaN(par[0])) {
                nmissing[0]++;
            }
        } else {
            par[0] = 1.0;
        }
        if (freqcol) {
            freq[0] = row[freqIndex - 1];
            if (Double.isNaN(freq[0])) {
                nmissing[0]++;
            }
        } else {
            freq[0] = 1.0;
        }
        if (fixcol) {
            fixed[0] = row[fixIndex - 1];
            if (Double.isNaN(fixed[0])) {
                nmissing[0]++;
            }
        } else {
            fixed[0] = 0.0;
        }
        if (censorcol) {
            censor[0] = row[censorIndex - 1];
            if (Double.isNaN(censor[0])) {
                nmissing[0]++;
            }
        } else {
            censor[0] = 0.0;
        }
        if (ltcol) {
            leftTime[0] = row[ltIndex - 1];
            if (Double.isNaN(leftTime[0])) {
                nmissing[0]++;
            }
        } else {
            leftTime[0] = 0.0;
        }
        if (rtcol) {
            rightTime[0] = row[rtIndex - 1];
            if (Double.isNaN(rightTime[0])) {
                nmissing[0]++;
            }
        } else {
            rightTime[0] = 0.0;
        }
    }

    /**
     * Updates a regression fit using Givens rotations.
     *
     * @return true if the arguments are invalid or the solve failed.
     */
    private boolean r2ivn(int ido, int nrowX, int nvar, double[][] x, int ldx, int intcep, int nind, int[] indind,
            int ndep, int[] inddep, int ifrqCol, int iwtCol, int isub, double tol, double[][] b, int bRowOff,
            int bColOff, int ldb, double[][] r, int ldr, double[] d, int[] irank, double[] dfe, double[][] scpe,
            int ldscpe, int[] nrmiss, double[] xmin, int xminOff, double[] xmax, int xmaxOff, double[] wk) {
        double[] rotParams = new double[4];
        double[] rotMatrix = new double[5];
        double[] freq = new double[1];
        double[] weight = new double[1];
        int[] status = new int[1];
        int previousRows = 0;
        int bCols = b[0].length - bColOff;
        int rRows = r.length;
        boolean error = false;
        // Each failed argument check sets error, and the method then returns true without touching
        // the outputs.
        if (ido < 0 || ido > 3) {
            error = true;
        }
        if (nvar < 0) {
            error = true;
        }
        if (intcep < 0 || intcep > 1) {
            error = true;
        }
        if (ifrqCol < 0) {
            error = true;
        }
        if (nvar > 0 && nvar < ifrqCol) {
            error = true;
        }
        if (iwtCol < 0) {
            error = true;
        }
        if (nvar > 0 && nvar < iwtCol) {
            error = true;
        }
        if (tol < 0.0 || tol > 1.0) {
            error = true;
        }
        if (intcep == 0) {
            if (isub != 0) {
                error = true;
            }
        } else if (isub < 0 || isub > 1) {
            error = true;
        }
        if (Math.abs(nrowX) < 0) {
            error = true;
        }
        if (ldx < Math.abs(nrowX)) {
            error = true;
        }
        if (ldx < 1) {
            error = true;
        }
        // Negative nind or ndep mean the first -nind columns of x are the independent variables
        // and the last -ndep columns the dependent ones, instead of lists of column numbers.
        int nIndAbs = Math.abs(nind);
        int nDepAbs = Math.abs(ndep);
        double[] colTemp = new double[nDepAbs];
        double[] colTemp2 = new double[nDepAbs];
        if (nDepAbs > 0) {
            if (intcep + nIndAbs < 0) {
                error = true;
            }
            if (bCols < intcep + nIndAbs) {
                error = true;
            }
            if (bCols < 1) {
                error = true;
            }
            if (rRows < intcep + nIndAbs) {
                error = true;
            }
            if (rRows < 1) {
                error = true;
            }
            if (nDepAbs < 0) {
                error = true;
            }
            if (ldscpe < nDepAbs) {
                error = true;
            }
            if (ldscpe < 1) {
                error = true;
            }
        } else {
            error = true;
        }
        for (int k = 0; k < ndep; k++) {
            if (inddep[k] <= 0 || inddep[k] > nvar) {
                error = true;
            }
        }
        for (int k = 0; k < nind; k++) {
            if (indind[k] <= 0 || indind[k] > nvar) {
                error = true;
            }
        }
        if (error) {
            return error;
        }
        if (!error) {
            int nDep = Math.abs(ndep);
            int nInd = Math.abs(nind);
            int nCols = intcep + nInd;
            int rDim = nCols;
            double[] rColumn = new double[rDim];
            double[] rColumn2 = new double[rDim];
            int firstInd = intcep + 1;
            int firstDep = nCols + 1;
            double tolSq = tol * tol;
            int startRow;
            if (ido <= 1) {
                // initialize the fit
                startRow = 1;
                // Codes 0 and 1 clear the factor, the coefficients, the residual sums and the
                // ranges before rows are added; codes 2 and 3 add to the existing state.
                nrmiss[0] = 0;
                dfe[0] = 0.0;
                for (int a = 0; a < nCols; a++) {
                    for (int c = 0; c < nCols; c++) {
                        r[a][c] = 0.0;
                    }
                }
                for (int a = 0; a < nDep; a++) {
                    for (int c = 0; c < nCols; c++) {
                        b[a + bRowOff][c + bColOff] = 0.0;
                    }
                }
                for (int a = 0; a < nDep; a++) {
                    for (int c = 0; c <= a; c++) {
                        scpe[a][c] = 0.0;
                    }
                }
                BLAS.set(nCols, Double.NaN, xmin, xminOff, 1);
                BLAS.set(nCols, Double.NaN, xmax, xmaxOff, 1);
                BLAS.set(nCols, 1.0, xmax, 0, 1);
            } else {
                startRow = previousRows + 1;
            }
            int nRows;
            int sign;
            // A negative row count removes rows: sign -1 negates their frequency, and the ranges
            // are checked rather than extended.
            if (nrowX < 0) {
                nRows = -nrowX;
                sign = -1;
            } else {
                nRows = nrowX;
                sign = 1;
            }
            int firstRot;
            if (isub == 0) {
                firstRot = 1;
            } else {
                firstRot = 2;
            }
            for (int row = 0; row < nRows; row++) {
                // Gets the row's frequency and weight; status 1 (zero frequency) or 2 (missing)
                // skips the row, and status 3 ends the call with true.
                c1wfr(ido, startRow, x, ldx, row, sign, ifrqCol, iwtCol, Double.NaN, nrmiss, freq, weight, status);
                if (status[0] == 3) {
                    return true;
                }
                if (status[0] != 2 && status[0] != 1) {
                    if (intcep == 1) {
                        wk[0] = 1.0;
                    }
                    for (int k = 0; k < nind; k++) {
                        wk[intcep + k] = x[row][indind[k] - 1];
                    }
                    // With negative nind, the first -nind values of the row are the independent
                    // variables; for example, nind -3 takes columns 0, 1 and 2.
                    for (int k = 0; k < -nind; k++) {
                        wk[intcep + k] = x[row][k];
                    }
                    int nanInd = -1;
                    // A NaN independent or dependent value leaves the row out and adds sign to the
                    // missing count.
                    for (int k = firstInd - 1; k < firstInd - 1 + nInd; k++) {
                        if (Double.isNaN(wk[k])) {
                            nanInd = k;
                        }
                    }
                    if (nanInd > -1) {
                        nrmiss[0] += sign;
                    } else {
                        int pos = firstDep;
                        for (int k = 0; k < ndep; k++) {
                            wk[pos - 1] = x[row][inddep[k] - 1];
                            pos++;
                        }
                        for (int k = ndep + 1; k <= 0; k++) {
                            wk[pos - 1] = x[row][nvar + k - 1];
                            pos++;
                        }
                        int nanDep = -1;
                        for (int k = firstDep - 1; k < firstDep - 1 + nDep; k++) {
                            if (Double.isNaN(wk[k])) {
                                nanDep = k;
                            }
                        }
                        if (nanDep > -1) {
                            nrmiss[0] += sign;
                        } else {
                            // Adds the row's frequency to the degrees of freedom; the rank is
                            // subtracted at the end.
                            dfe[0] += freq[0];
                            // Added rows extend the per-column minimum and maximum, later used to
                            // detect constant columns.
                            if (sign == 1) {
                                if (nCols > 0 && Double.isNaN(xmin[0 + xminOff])) {
                                    BLAS.copy(nCols, wk, 0, 1, xmin, xminOff, 1);
                                    BLAS.copy(nCols, wk, 0, 1, xmax, xmaxOff, 1);
                                }
                                for (int k = 0; k < nCols; k++) {
                                    double value = wk[k];
                                    if (value < xmin[k + xminOff]) {
                                        xmin[k + xminOff] = value;
                                    }
                                    if (value > xmax[k + xmaxOff]) {
                                        xmax[k + xmaxOff] = value;
                                    }
                                }
                            } else {
                                // A removed row may not hold a column's extreme value, because the
                                // range could then no longer be tracked.
                                for (int k = firstInd - 1; k < nCols; k++) {
                                    double value = wk[k];
                                    if (value == xmin[k + xminOff]) {
                                        Messages.throwIllegalArgumentException("com.telvovio.stat",
                                                "NonlinearRegression.downdateXMIN",
                                                new Object[]{new Integer(k), new Double(value)});
                                    }
                                    if (value == xmax[k + xmaxOff]) {
                                        Messages.throwIllegalArgumentException("com.telvovio.stat",
                                                "NonlinearRegression.downdateXMAX",
                                                new Object[]{new Integer(k), new Double(value)});
                                    }
                                }
                            }
                            if (weight[0] != 0.0) {
                                double w = weight[0] * freq[0];
                                // With isub 1 the first column is a running mean: the row is
                                // centered on it, and the weight is rescaled by the ratio of the
                                // new to the old total weight.
                                if (isub == 1) {
                                    double oldR = r[0][0];
                                    r[0][0] = oldR + w;
                                    if (nInd > 0) {
                                        BLAS.axpy(nInd, w, wk, 1, 1, r[1], 0, 1);
                                    }
                                    BLAS.axpy(nDep, w, wk, firstDep - 1, 1, b[0 + bRowOff], 0 + bColOff, 1);
                                    if (r[0][0] == 0.0) {
                                        continue;
                                    }
                                    d[0] = 1.0 / r[0][0];
                                    if (nInd > 0) {
                                        BLAS.axpy(nInd, -d[0], r[1], 0, 1, wk, 1, 1);
                                    }
                                    BLAS.axpy(nDep, -d[0], b[0 + bRowOff], 0 + bColOff, 1, wk, firstDep - 1, 1);
                                    if (oldR == 0.0) {
                                        continue;
                                    }
                                    w = w * r[0][0] / oldR;
                                }
                                // Modified Givens rotations from BLAS.rotmg and rotm fold the
                                // weighted row into the scaled triangular factor (scale factors in
                                // d) and into b. Whatever weight is left over adds the row's
                                // residual to scpe.
                                for (int k = firstRot - 1; k < nCols; k++) {
                                    rotParams[0] = d[k];
                                    rotParams[1] = w;
                                    rotParams[2] = r[k][k];
                                    rotParams[3] = wk[k];
                                    BLAS.rotmg(rotParams, rotMatrix);
                                    d[k] = rotParams[0];
                                    w = rotParams[1];
                                    r[k][k] = rotParams[2];
                                    for (int m = 0; m < nDep; m++) {
                                        colTemp[m] = b[m + bRowOff][k + bColOff];
                                    }
                                    BLAS.rotm(nDep, colTemp, 0, 1, wk, firstDep - 1, 1, rotMatrix);
                                    for (int m = 0; m < nDep; m++) {
                                        b[m + bRowOff][k + bColOff] = colTemp[m];
                                    }
                                    if (k != nCols - 1) {
                                        for (int m = 0; m < rDim; m++) {
                                            rColumn[m] = r[m][k];
                                        }
                                        BLAS.rotm(nCols - k - 1, rColumn, k + 1, 1, wk, k + 1, 1, rotMatrix);
                                        for (int m = 0; m < rDim; m++) {
                                            r[m][k] = rColumn[m];
                                        }
                                    }
                                }
                                int pos2 = firstDep - 1;
                                for (int m = 0; m < nDep; m++) {
                                    int pos3 = firstDep - 1;
                                    for (int c = 0; c <= m; c++) {
                                        scpe[m][c] = scpe[m][c] + wk[pos3] * w * wk[pos2];
                                        pos3++;
                                    }
                                    pos2++;
                                }
                            }
                        }
                    }
                }
            }
            // Codes 0 and 3 finish the fit: columns that are zero-constant, repeat a constant
            // already seen, or depend on earlier columns are dropped, then the system is solved.
            if (ido == 0 || ido == 3) {
                // check for linear dependence and constant columns
                int nConstant = 0;
                for (int k = 0; k < nCols; k++) {
                    int drop = 0;
                    if (!Double.isNaN(xmin[k + xminOff]) && !Double.isNaN(xmax[k + xmaxOff])
                            && xmin[k + xminOff] == xmax[k + xmaxOff]) {
                        // A column that is zero in every row is dropped, and of the nonzero
                        // constant columns only the first is kept.
                        if (xmin[k + xminOff] == 0.0) {
                            drop = 1;
                        } else if (++nConstant > 1) {
                            drop = 1;
                        }
                    } else if (k >= firstInd) {
                        double ss = BLAS.xyz(k - intcep, r[k], firstInd - 1, 1, d, firstInd - 1, 1, r[k], firstInd - 1,
                                1);
                        // A column is dependent when its scaled squared pivot is no more than tol
                        // squared times ss, the sum formed by BLAS.xyz from row k of the factor
                        // and the scale factors d.
                        if (d[k] * r[k][k] * r[k][k] <= tolSq * ss) {
                            drop = 1;
                        }
                    }
                    if (drop == 1) {
                        // Rotations move the dropped column's part into the later pivots; its
                        // coefficient share goes into scpe, and its factor column and coefficients
                        // are zeroed.
                        for (int m = k + 1; m < nCols; m++) {
                            rotParams[0] = d[m];
                            rotParams[1] = d[k];
                            rotParams[2] = r[m][m];
                            rotParams[3] = r[m][k];
                            BLAS.rotmg(rotParams, rotMatrix);
                            d[m] = rotParams[0];
                            d[k] = rotParams[1];
                            r[m][m] = rotParams[2];
                            BLAS.copy(nDep, b[bRowOff], m + bColOff, 1, colTemp, 0, 1);
                            BLAS.copy(nDep, b[bRowOff], k + bColOff, 1, colTemp2, 0, 1);
                            BLAS.rotm(nDep, colTemp, 0, 1, colTemp2, 0, 1, rotMatrix);
                            BLAS.copy(nDep, colTemp, 0, 1, b[bRowOff], m + bColOff, 1);
                            BLAS.copy(nDep, colTemp2, 0, 1, b[bRowOff], k + bColOff, 1);
                            if (m != nCols) {
                                for (int c = 0; c < rDim; c++) {
                                    rColumn[c] = r[c][m];
                                }
                                for (int c = 0; c < rDim; c++) {
                                    rColumn2[c] = r[c][k];
                                }
                                BLAS.rotm(nCols - m - 1, rColumn, m + 1, 1, rColumn2, m + 1, 1, rotMatrix);
                                for (int c = 0; c < rDim; c++) {
                                    r[c][m] = rColumn[c];
                                }
                                for (int c = 0; c < rDim; c++) {
                                    r[c][k] = rColumn2[c];
                                }
                            }
                        }
                        for (int m = 0; m < nDep; m++) {
                            for (int c = 0; c <= m; c++) {
                                scpe[m][c] = scpe[m][c]
                                        + b[c + bRowOff][k + bColOff] * d[k] * b[m + bRowOff][k + bColOff];
                            }
                        }
                        for (int m = 0; m < nDep; m++) {
                            b[m + bRowOff][k + bColOff] = 0.0;
                        }
                        for (int m = k; m < nCols; m++) {
                            r[m][k] = 0.0;
                        }
                    }
                }
                double[][] bCopy = new double[nDep][nCols];
                for (int m = 0; m < nDep; m++) {
                    System.arraycopy(b[m + bRowOff], bColOff, bCopy[m], 0, nCols);
                }
                // Solves the triangular system for the coefficients and reports the rank found.
                error = Girts.girts(nCols, r, rRows, nDep, bCopy[0], nCols, 1, irank, bCopy[0], 0, nCols, r, rRows);
                for (int m = 0; m < nDep; m++) {
                    System.arraycopy(bCopy[m], 0, b[m + bRowOff], bColOff, nCols);
                }
                dfe[0] -= (double) irank[0];
                if (dfe[0] <= 0.0) {
                    Warning.print(this, "com.telvovio.stat", "CategoricalGenLinModell.moreObservationsNeeded",
                            new Object[]{new Double(dfe[0])});
                }
                // Folds the square roots of the scale factors into the columns of the factor, with
                // signs taken from its diagonal, and resets d to 1 so that the factor is unscaled.
                for (int k = 0; k < nCols; k++) {
                    d[k] = Math.sqrt(d[k]);
                    if (r[k][k] < 0.0) {
                        d[k] = -d[k];
                    }
                }
                for (int k = 0; k < nCols; k++) {
                    for (int m = k; m < nCols; m++) {
                        r[m][k] = r[m][k] * d[k];
                    }
                }
                for (int k = 0; k < nCols; k++) {
                    d[k] = 1.0;
                }
            }
            // Copies the lower triangle of scpe to the upper one.
            if (nDep > 0) {
                for (int a = 0; a < nDep; a++) {
                    for (int c = a + 1; c < nDep; c++) {
                        scpe[a][c] = scpe[c][a];
                    }
                }
            }
        }
        return error;
    }

    /**
     * Gets the frequency and weight of a row.
     */
    private void c1wfr(int ido, int startRow, double[][] x, int ldx, int row, int sign, int ifrqCol, int iwtCol,
            double missing, int[] nrmiss, double[] freq, double[] weight, int[] status) {
        // Status 0 means the row is usable, 1 a zero frequency and 2 a missing frequency or
        // weight; a missing value also adds sign to the count.
        status[0] = 0;
        if (ifrqCol > 0) {
            freq[0] = x[ifrqCol - 1][row];
            if (Double.isNaN(freq[0])) {
                nrmiss[0] += sign;
                status[0] = 2;
            } else if (freq[0] == 0.0) {
                status[0] = 1;
                return;
            }
        }
        if (iwtCol > 0) {
            weight[0] = x[iwtCol - 1][row];
            if (Double.isNaN(weight[0]) && status[0] != 2) {
                nrmiss[0] += sign;
                status[0] = 2;
            }
        }
        if (ifrqCol <= 0) {
            freq[0] = 1.0;
        }
        // Rows being removed carry a negated frequency, so that sums subtract them.
        if (sign == -1) {
            freq[0] = -freq[0];
        }
        if (iwtCol <= 0) {
            weight[0] = 1.0;
        }
    }

    /**
     * Computes the covariance matrix from its Cholesky factor, scaled by
     * <code>scale</code>.
     */
    private void rcovb(int n, double[][] r, int ldr, double scale, double[][] v, int ldc) {
        int[] stage = {0};
        int[] rank = {0};
        double[] dummy = new double[1];
        double[] temp = new double[n];
        double[] temp2 = new double[n];

        stage[0] = 1;
        dummy[0] = 0.0;
        stage[0]++;
        // Working copy of the factor for the inversion; the inverse is written into v.
        double[][] ar = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(r[i], 0, ar[i], 0, n);
        }

        // Invert the triangular factor.
        Girts.girts(n, ar, ldr, 0, dummy, 1, 3, rank, dummy, 0, 1, v, ldc);

        // Form the product of the inverse with its transpose.
        for (int i = 1; i <= n; i++) {
            // Builds the product of the inverted factor with its transpose in the upper triangle
            // of v, one column at a time. A column with a nonpositive diagonal is zeroed, giving
            // dropped coefficients zero variance.
            if (v[i - 1][i - 1] > 0.0) {
                for (int j = 1; j <= i - 1; j++) {
                    double s = v[j - 1][i - 1];
                    for (int m = 0; m < j; m++) {
                        temp[m] = v[m][i - 1];
                        temp2[m] = v[m][j - 1];
                    }
                    BLAS.axpy(j, s, temp, 0, 1, temp2, 0, 1);
                    for (int m = 0; m < j; m++) {
                        v[m][j - 1] = temp2[m];
                    }
                }
                double ith = v[i - 1][i - 1];
                for (int j = 0; j < i; j++) {
                    v[j][i - 1] = v[j][i - 1] * ith;
                }
            } else {
                for (int j = 0; j < i; j++) {
                    v[j][i - 1] = 0.0;
                }
            }
        }

        // Scales the upper triangle; l_p3glm passes 1.0.
        for (int i = 1; i <= n; i++) {
            for (int j = 0; j < i; j++) {
                v[j][i - 1] = v[j][i - 1] * scale;
            }
        }

        // Fill in the lower triangle.
        for (int i = 0; i < n; i++) {
            // Mirrors the upper triangle into the lower one, so that v is symmetric.
            for (int j = i + 1; j < n; j++) {
                v[j][i] = v[i][j];
            }
        }
    }

    /**
     * Divides u1 by u2, guarding against overflow and underflow.
     *
     * @return u1/u2, NaN if either argument is NaN.
     */
    private double c1div(double u1, double u2) {
        double nan = Double.NaN;
        double result;
        if (!Double.isNaN(u1) && !Double.isNaN(u2)) {
            double absDen = Math.abs(u2);
            // With a divisor of magnitude at most 1, the quotient overflows when |u1| >= MAX_VALUE
            // * |u2|. For example, 1 / 1e-320 gives positive infinity, while 0 / 0 gives NaN.
            if (absDen <= 1.0) {
                if (Math.abs(u1) >= Double.MAX_VALUE * absDen) {
                    double quotient;
                    if (u1 == 0.0) {
                        quotient = nan;
                    } else if (u2 >= 0.0) {
                        if (u1 >= 0.0) {
                            quotient = Double.POSITIVE_INFINITY;
                        } else {
                            quotient = Double.NEGATIVE_INFINITY;
                        }
                    } else if (u1 >= 0.0) {
                        quotient = Double.NEGATIVE_INFINITY;
                    } else {
                        quotient = Double.POSITIVE_INFINITY;
                    }
                    return quotient;
                }
            } else if (Math.abs(u1) < 2.2250738585072014e-308 * absDen) {
                return 0.0;
            }
            result = u1 / u2;
        } else {
            result = nan;
        }
        return result;
    }

    /**
     * Cholesky factorization of a symmetric nonnegative definite matrix.
     *
     * @return 0, or the one-based row at which the matrix was found not to
     * be nonnegative definite.
     */
    private int chfac(int n, double[][] a, double tol, int[] rank, double[][] u) {
        int error = 0;
        rank[0] = 0;
        // The copy lets a and u be the same array, as in the call from l_p4glm.
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, u[i], 0, n);
        }
        rank[0] = 0;
        // Forms the upper-triangular factor column by column: each element is the remaining value
        // divided by the pivot above, and the diagonal is the square root of the remaining
        // diagonal.
        for (int i = 0; i < n; i++) {
            double ajj = 0.0;
            double rowTol = tol * Math.sqrt(Math.abs(u[i][0]));
            for (int j = 0; j < i; j++) {
                double s = 0.0;
                for (int l = 0; l < j; l++) {
                    s += u[l][j] * u[l][i];
                }
                double t = u[j][i] - s;
                // With a zero pivot the element is set to zero. The first element found not
                // negligible against the row tolerance records its one-based column in error.
                if (u[j][j] != 0.0) {
                    double q = t / u[j][j];
                    u[j][i] = q;
                    ajj += q * q;
                } else {
                    // a zero pivot: check that the element is negligible
                    if (error == 0) {
                        double sjj = 0.0;
                        for (int l = 0; l < j; l++) {
                            sjj += u[l][j] * u[l][j];
                        }
                        double norm = Math.sqrt(sjj);
                        if (Math.abs(t) > rowTol * norm) {
                            error = i + 1;
                        }
                    }
                    u[j][i] = 0.0;
                }
            }
            double diag = u[i][i] - ajj;
            // A diagonal that is tiny relative to its original value becomes 0; a clearly negative
            // one also records an error. For example, [[4, 2], [2, 1]] gives pivots 2 and 0 and
            // rank 1.
            if (Math.abs(diag) <= tol * Math.abs(u[i][i])) {
                diag = 0.0;
            } else if (diag < 0.0) {
                diag = 0.0;
                if (error == 0) {
                    error = i + 1;
                }
            } else {
                // Counts the positive pivots.
                rank[0]++;
            }
            u[i][i] = Math.sqrt(diag);
        }
        return error;
    }

    /**
     * Returns the response column.
     *
     * @return the response column.
     */
    public int getResponseColumn() {
        // Zero-based, as it was set; 0 when setResponseColumn was never called.
        return irt;
    }

    /**
     * Returns the column with the designed censor variable.
     *
     * @return the column with the designed censor variable.
     */
    public int getCensorColumn() {
        // Returns 0 when setCensorColumn was never called, the same as for column 0.
        return icen;
    }

    /**
     * Returns the column with the designated frequency variable.
     *
     * @return the column with the designated frequency variable.
     */
    public int getFrequencyColumn() {
        // Returns 0 when no frequency column was set, the same as for column 0.
        return ifrq;
    }

    /**
     * Returns the column with the designated constant variable.
     *
     * @return the column with the designated constant variable.
     */
    public int getConstantColumn() {
        // Returns 0 when no constant column was set, the same as for column 0.
        return ifix;
    }

    /**
     * Returns the column with the designated stratum variable.
     *
     * @return the column with the designated stratum variable.
     */
    public int getStratumColumn() {
        // Returns 0 when no stratum column was set, the same as for column 0.
        return istrat;
    }

    /**
     * Returns the convergence tolerance.
     *
     * @return the convergence tolerance.
     */
    public double getConvergenceTol() {
        return eps;
    }

    /**
     * Returns the maximum allowable number of classes to represent the levels
     * of any one independent classification variable.
     *
     * @return the maximum allowable number of classes to represent the levels
     * of any one independent classification variable.
     */
    public int getMaxClass() {
        return maxcl;
    }

    /**
     * Returns the maximum number of iterations.
     *
     * @return the maximum number of iterations.
     */
    public int getMaxIterations() {
        // Returns 0 after setHessianOption(true), until setMaxIterations or
        // setHessianOption(false) changes it.
        return maxit;
    }

    /**
     * Returns the stratum ratio.
     *
     * @return the stratum ratio.
     */
    public double getStratumRatio() {
        return ratio;
    }

    /**
     * Returns the ties option.
     *
     * @return the ties option.
     */
    public int getTiesOption() {
        return itie;
    }

    /**
     * Returns the option to compute the Hessian matrix.
     *
     * @return the option to compute the Hessian matrix.
     */
    public boolean getHessianOption() {
        return WantHessian;
    }

    /*
     * ClassificationVariableLimitException class.
     *
     */
    public static class ClassificationVariableLimitException extends IMSLException {

        private static final long serialVersionUID = 2666282754326775544L;

        /**
         * Creates a <code>ClassificationVariableLimitException</code> object.
         *
         * @param detail
         *            Details about the exception sent to the IMSLException
         *            class.
         */
        public ClassificationVariableLimitException(String detail) {
            super(detail);
        }

        /**
         * Creates a <code>ClassificationVariableLimitException</code> object
         * with the given <code>args</code>.
         *
         * @param detail
         *            Key to get detail string from the error message
         *            properties file
         * @param args
         *            An array of objects passed to MessageFormat
         */
        public ClassificationVariableLimitException(String detail, Object[] args) {
            // Passes the package name with the message key and arguments to IMSLException for the
            // message lookup.
            super("com.telvovio.stat", detail, args);
        }
    }
}
