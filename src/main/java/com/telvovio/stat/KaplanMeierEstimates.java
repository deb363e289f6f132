package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Compute Kaplan-Meier survival function estimates.
 * <p>
 * The Kaplan-Meier estimate of the survival curve is a product of conditional
 * probabilities. The estimate is a step function with jumps at the points of
 * time where deaths were observed.
 * </p>
 * <p>
 * This estimate was proposed for the case of a right-censored sample
 * consisting of a set of times on test T<sub>j</sub>, j = 1, 2, ..., N, where
 * the smallest n<sub>1</sub> of the times on test are death times and the
 * remaining n<sub>2</sub>= N - n<sub>1</sub> times are withdrawal times. Then
 * the Kaplan-Meier estimate of <b>S</b>(T) is defined as S(T) = the product of
 * P(y<sub>j</sub>) from j = 1 to n<sub>1</sub>+n<sub>2</sub>
 * </p>
 * <p>
 * where P(y<sub>j</sub>) = 1, if all individuals whose time on test is y<sub>j</sub>
 * are withdrawals and P(y<sub>j</sub>)= 1 - m<sub>j</sub>/r<sub>j</sub> otherwise
 * <br>
 * m<sub>j</sub> is the number of deaths at time j and r<sub>j</sub> is the
 * number at risk at time j.That is, the number of individuals that died or had
 * not yet died or been withdrawn.
 * </p>
 * <p>
 * For some examples and discussion of Kaplan-Meier estimates, see Lee (1980,
 * pp. 74-82), Feigl and Zelen (1965), and Zelen (1966).
 * </p>
 * <p>
 * This class contains methods for getting the survival probabilities, number
 * at risk, number of failures, and log likelihood as well as the data in the
 * input arrays.
 * </p>
 * <p>
 * Let N<sub>L</sub> denote the number of times at level L, L = 1, ... ,
 * NUM_STRATA or N. Then essential arguments include
 * <ul>
 * <li>The matrix of response data, a two-dimensional array of values X(i,j),
 * i=1,2, ..., NR, where NR is the number of rows in the response matrix
 * (possibly one row per observation). Each row represents one observation. The
 * i<sup>th</sup> observation is given by X(i,j), j=1, ..., NC, where NC is the
 * number of columns in the response data.</li>
 * <li>The censoring indicator, denoted as variable C, is an optional argument
 * indicating those observations where the
 * event failure is observed and those that are censored. The censoring
 * indicator C should have the value 0 (for failure) if the failure was
 * observed, and 1 (for censored) if the observation is actually a censoring
 * time, for example, withdrawal time. If no censoring is indicated, then all
 * the observations are assumed to be failure times.</li>
 * <li>A frequency argument that specifies the observations are grouped. For
 * the ith response value, the frequency f(i) indicates that the same response
 * value occurs f(i) times in a row.</li>
 * <li>A stratum argument that specifies responses are divided into separate
 * groups or strata. The stratum argument is optional and generally specifies a
 * categorical explanatory variable for which adjustment should be made.</li>
 * <li>A sorted argument that specifies whether the response data are sorted by
 * group and within groups by value, using the first level index as the primary
 * key and the second level response as the secondary key. This argument is
 * optional. If not set, the KaplanMeierEstimate class will do the sorting.</li>
 * </ul>
 * </p>
 * <p>
 * Although the data are viewed as entirely numerical with each variable stored
 * in a separate column of the array, the stratum variable specified by the
 * stratum property need not be numerical. That is, it does not need to be a
 * variable that can be expressed numerically, although it is numerical for
 * this class. For example, the KaplanMeierEstimates class can use the values
 * 1.0, 2.0, 3.0, and so on to indicate different categories.
 * </p>
 * <p>
 * The KaplanMeierEstimates class allows the samples to be ordered in any
 * fashion with respect to the Level number as the samples are ordered in the
 * input response data matrix. The class KaplanMeierEstimates sorts
 * the response data by Level and within Level by value. If the input response
 * data is already ordered with respect to Level, and within Level with respect
 * to value, then the data may be processed more efficiently by setting the
 * sorted property to true.
 * </p>
 * <p>
 * When the sorted property is set to false (default value), the
 * KaplanMeierEstimate class does the sorting. The survivor function estimates
 * are always returned in an array with the same ordering as the samples in the
 * original input response data matrix.
 * </p>
 * <p>
 * Rows with a missing response, censoring indicator or frequency are not used
 * in the computations of the Kaplan-Meier estimates.
 * </p>
 * <script type="text/javascript">document.write(com.telvovio.ExampleIndex.reference("com.telvovio.stat.KaplanMeierEstimatesExample"));</script>
 * @see NonparametricMultipleComparison
 */
public class KaplanMeierEstimates implements Serializable, Cloneable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = 7580610626473671643L;

    /* properties */
    // index of response
    // of column of response matrix
    private int responseIndex;
    // index of  censorIndicator
    // of censor column of response matrix
    private int censorIndex;
    // index of  freqency column
    private int frequencyIndex;
    // index of levels of stratums
    private int stratumIndex;

    // internal variables
    private int isrt;
    private int indkey[] = new int[3];
    private int iperm[];
    private int GroupIndex;
    private boolean issorted;
    private boolean censorcol;
    private boolean freqcol;
    private boolean stratumcol;
    private boolean computed;
    private boolean computed2;
    private double[][] sprob;
    private double[][] X;
    private double[] wk;
    private int[] atRisk;
    private int[] nFailing;
    private int[] TotalNumber;
    private int[] TotalFailing;
    private double[] ProductLimitLikelihood;

    // output
    // number of rows whose response, censoring indicator or frequency is missing
    private int nrmiss;

    // input
    // sample  number of observations
    private int nobs;
    // sample  number of columns include stratum
    private int ncol;

    /**
     * Creates a KaplanMeierEstimates object
     * with response columns given by the double array X.
     *
     * @param X  an array representing the column oriented data columns of the
     *           response data matrix has one row per observation.
     */
    public KaplanMeierEstimates(double[][] X) {
        this.nobs = X.length;
        if (nobs < 2)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterThan",
            new Object[] { "x.length", new Integer(nobs), new Integer(1)});
        // The column count is taken from the first row only.
        this.ncol = X[0].length;
        if (ncol < 1)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterThan",
            new Object[] { "x[0].length", new Integer(ncol), new Integer(0)});
        responseIndex = 0;
        frequencyIndex = 0;
        censorIndex = 0;
        stratumIndex = 0;
        nrmiss = 0;
        censorcol = false;
        freqcol = false;
        stratumcol = false;
        issorted = false;
        computed = false;
        computed2 = false;
        // The data are stored transposed, so X[c][r] is column c of observation r. Every column
        // index below selects a row of this array.
        this.X = Matrix.transpose(X);
        GroupIndex = 0;
        indkey[0] = 1;
        indkey[1] = 1;
        indkey[2] = 1;
    }

    /**
     * Gets the probabilities and standard errors and saves them in the
     * probability matrix.
     */
    private void compute() {
        // The number of rows in the error and probability matrix.
        final int nprob = nobs;
        // sprob[0] holds the survival estimates and sprob[1] their standard errors, both in the
        // original row order.
        sprob = new double[2][nobs];
        // number of rows in sorted arrays
        int ncp = nobs;
        int[] ncnt = new int[nobs];
        iperm = new int[nobs];
        int[] iperm2 = new int[nobs];
        int[] index = new int[Math.max(ncol, nobs)];
        wk = new double[2 * Math.max(ncol, nobs)];
        int[] natr = new int[nobs];
        // k2pmr addresses columns as index - 1, so it is given 1-based indices.
        nrmiss = k2pmr(nobs, ncol, X, responseIndex + 1, frequencyIndex + 1,
        censorIndex + 1, stratumIndex + 1, issorted, sprob, ncnt, iperm, wk, natr);
        computed = true;
    }

    /**
     * Computes the survival probabilities and their standard errors and
     * returns the number of rows with missing values.
     */
    private int k2pmr(int nobs, int ncol, double[][] X, int indres, int indfrq,
    int indexc, int indstr, boolean issorted, double[][] sprob, int[] ncnt,
    int[] iperm, double[] wk, int[] natr) {

        double prc = 1.0, varprops = 0.0, stderror = 1.0;
        double ncp = 0.0, nrcnt = 0.0, icntr = 0.0, icntr0 = 0.0;
        // Sentinel value. Missing (NaN) entries are replaced by it so that sorting and ==
        // comparisons put missing rows last and match them consistently. Every exit path puts NaN
        // back wherever this value appears.
        double maxnum = 1.2344e+030;
        int i, ngrps, irw, irwm1, jrw, jrwm1, igrp, krow, kword, mrp;
        int iss = 0;
        // response and stratum of the previous row without missing values, for the sorted check
        double resPrev = Double.NaN, strPrev = Double.NaN;
        int nfatal = 0;
        int igrp0 = 0;
        //
        //First check to see if there are any
        //missing values in the response, index,
        //or weight observations.
        //
        nrmiss = 0;
        for (irw = 1; irw <= nobs; irw++) {
            irwm1 = irw - 1;
            // natr is 1 for a usable row and -1 for a row left out of the estimates. Rows set to
            // -1 get NaN for both the estimate and the error.
            natr[irwm1] = 1;
            //
            //Set up input permutation to be identity.
            //
            iperm[irwm1] = irw;
            if (censorcol) {
                if (Double.isNaN(X[indexc - 1][irwm1])) {
                    X[indexc - 1][irwm1] = maxnum;
                    natr[irwm1] = -1;
                    nrmiss = nrmiss + 1;
                    continue;
                } else {
                    // An indicator outside [0, 1] excludes the row, but it is not counted in
                    // nrmiss.
                    if (X[indexc - 1][irwm1] > 1.0 ||
                    X[indexc - 1][irwm1] < 0.0) {
                        natr[irwm1] = -1;
                    }
                }
            }
            if (freqcol) {
                if (Double.isNaN(X[indfrq - 1][irwm1])) {
                    X[indfrq - 1][irwm1] = maxnum;
                    natr[irwm1] = -1;
                    nrmiss = nrmiss + 1;
                    continue;
                } else {
                    if (X[indfrq - 1][irwm1] < 0.0) {
                        for (i = 1; i <= nobs; i++) {
                            jrwm1 = i - 1;
                            if (censorcol && (X[indexc - 1][jrwm1]) == maxnum) {
                                X[indexc - 1][jrwm1] = Double.NaN;
                            }
                            if ((X[indfrq - 1][jrwm1]) == maxnum) {
                                X[indfrq - 1][jrwm1] = Double.NaN;
                            }
                            if ((X[indres - 1][jrwm1]) == maxnum) {
                                X[indres - 1][jrwm1] = Double.NaN;
                            }
                            if (stratumcol && (X[indstr - 1][jrwm1]) == maxnum) {
                                X[indstr - 1][jrwm1] = Double.NaN;
                            }
                        }
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "NonnegativeFreq1",
                        new Object[] { new Integer(irwm1), new Double(X[indfrq - 1][irwm1])});
                        nfatal = nfatal + 1;
                    }
                }
            }
            if (!Double.isNaN(X[indres - 1][irwm1])) {
                // A negative time only prints a warning, but it counts toward the error limit.
                // Once more than 10 such errors occur, the sentinels are restored and an exception
                // is thrown.
                if (X[indres - 1][irwm1] < 0) {
                    Warning.print(this, "com.telvovio.stat", "KaplanMeierEstimates.EventInvalid",
                    new Object[] { new Integer(irwm1), new Double(X[indres - 1][irwm1]) });

                    nfatal = nfatal + 1;
                }
                //
                //On too many errors, restore the missing values
                //that were replaced by maxnum so the input data
                //is returned unmodified, and then exit.
                //
                if (nfatal > 10) {
                    for (i = 1; i <= nobs; i++) {
                        jrwm1 = i - 1;
                        if (censorcol && (X[indexc - 1][jrwm1]) == maxnum) {
                            X[indexc - 1][jrwm1] = Double.NaN;
                        }
                        if (freqcol && (X[indfrq - 1][jrwm1]) == maxnum) {
                            X[indfrq - 1][jrwm1] = Double.NaN;
                        }
                        if ((X[indres - 1][jrwm1]) == maxnum) {
                            X[indres - 1][jrwm1] = Double.NaN;
                        }
                        if (stratumcol && (X[indstr - 1][jrwm1]) == maxnum) {
                            X[indstr - 1][jrwm1] = Double.NaN;
                        }
                    }
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierEstimates.FatalErrors", null);
                }
                // When the sorted flag is set, a response smaller than that of the previous row
                // without missing values in the same stratum triggers the NotSorted exception,
                // after the missing values are restored.
                if (issorted && X[indres - 1][irwm1] < resPrev &&
                (!stratumcol || X[indstr - 1][irwm1] == strPrev)) {
                    //
                    //Reset the missing values to Double.NaN, and then exit.
                    //
                    for (i = 1; i <= nobs; i++) {
                        jrwm1 = i - 1;
                        if (censorcol && (X[indexc - 1][jrwm1]) == maxnum) {
                            X[indexc - 1][jrwm1] = Double.NaN;
                        }
                        if (freqcol && (X[indfrq - 1][jrwm1]) == maxnum) {
                            X[indfrq - 1][jrwm1] = Double.NaN;
                        }
                        if ((X[indres - 1][jrwm1]) == maxnum) {
                            X[indres - 1][jrwm1] = Double.NaN;
                        }
                        if (stratumcol && (X[indstr - 1][jrwm1]) == maxnum) {
                            X[indstr - 1][jrwm1] = Double.NaN;
                        }
                    }
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotSorted",
                    new Object[] { new Integer(indres - 1)});
                }
                resPrev = X[indres - 1][irwm1];
                if (stratumcol) {
                    strPrev = X[indstr - 1][irwm1];
                }
            } //end checking errors in response data
            else {
                X[indres - 1][irwm1] = maxnum;
                natr[irwm1] = -1;
                nrmiss = nrmiss + 1;
            }
        } //end check the number of missing in data

        //
        //Determine grouping based on values in the stratum column.
        //
        if (stratumcol) {
            for (i = 1; i <= nobs; i++) {
                irwm1 = i - 1;
                // l_nlevl compares values with ==, and NaN never equals itself. Missing strata are
                // therefore mapped to the sentinel so that they form a single level.
                if (Double.isNaN(X[indstr - 1][irwm1])) {
                    X[indstr - 1][irwm1] = maxnum;
                }
            }

            // With one column and a capacity of nobs, this fills wk[0..ngrps-1] with the distinct
            // stratum values in ascending order and sets indkey[0] to their count.
            l_nlevl(1, nobs, X, indstr - 1, 1, nobs, indkey, wk, igrp0);
            // ngrps is read here because the sort block below reuses indkey to hold column keys.
            ngrps = indkey[0];
        } else {
            ngrps = 1;
        }
        // ncnt gives each row the 1-based position of its stratum value in wk. For example, strata
        // 2.0, 1.0, 2.0 give wk = {1.0, 2.0} and ncnt = {2, 1, 2}.
        for (irw = 1; irw <= nobs; irw++) {
            irwm1 = irw - 1;
            if (stratumcol) {
                double xstr = X[indstr - 1][irwm1];
                for (igrp = 1; igrp <= ngrps; igrp++) {
                    if (xstr == wk[igrp - 1]) {
                        ncnt[irwm1] = igrp;
                        break;
                    }
                }
            } else {
                ncnt[irwm1] = 1;
            }
        }
        //
        //In this section, we determine the sort
        //key, and if necessary, sort the data
        //using the key as the sorting key. In this
        //case, we are sorting by grouping first,
        //and then by response (and censor indicator variable).
        //
        if (!issorted) {
            kword = 0;
            if (ngrps > 1) {
                kword = kword + 1;
                indkey[kword - 1] = indstr;
            }
            kword = kword + 1;
            indkey[kword - 1] = indres;
            if (censorcol) {
                kword = kword + 1;
                indkey[kword - 1] = indexc;
            }
            double[][] xt = Matrix.transpose(X);
            // Sort.ascending takes 0-based column numbers, so the keys are shifted down for the
            // call and back up afterwards. iperm comes back 0-based and is then made 1-based to
            // match the rest of this method.
            indkey[0] = indkey[0] - 1;
            indkey[1] = indkey[1] - 1;
            indkey[2] = indkey[2] - 1;
            Sort.ascending(xt, indkey, iperm);
            indkey[0] = indkey[0] + 1;
            indkey[1] = indkey[1] + 1;
            indkey[2] = indkey[2] + 1;
            for (int p = 0; p < nobs; p++) {
                iperm[p] = iperm[p] + 1;
            }
        }
        // END of sort block
        indkey[0] = ngrps;
        // censor value of the next row
        double npt1 = 0.0;
        for (irw = 1; irw <= nobs; irw++) {
            irwm1 = irw - 1;
            // krow is the original row number, so the results are stored in input order even
            // though rows are visited in sorted order.
            krow = iperm[irwm1];
            if (natr[krow - 1] < 0) {
                sprob[0][krow - 1] = Double.NaN;
                sprob[1][krow - 1] = Double.NaN;
            } else {
                igrp = ncnt[krow - 1];
                // group and response of the next row
                int npt;
                double resNext;
                // Look ahead to the next row in sorted order. On the last row, group 0 never
                // matches a real group (groups start at 1) and a response of -1 is below any valid
                // time, so the final tie is always closed.
                if (irw != nobs) {
                    npt = ncnt[iperm[irwm1 + 1] - 1];
                    resNext = X[indres - 1][iperm[irwm1 + 1] - 1];
                } else {
                    npt = 0;
                    resNext = -1.0;
                }
                // On the first row of a new group, all usable rows up to the next group's first
                // row are totalled. nrcnt is the weighted number at risk and icntr is the weighted
                // number of failures.
                if (igrp != igrp0) {
                    //We get here when this is
                    //the first member of this
                    //level. Count the number at risk
                    //and the number failing in this group.
                    nrcnt = 0.0;
                    icntr = 0.0;
                    igrp0 = ncnt[krow - 1];
                    // The scan relies on the sort keeping each group's rows together. Excluded
                    // rows are skipped and do not end the scan.
                    for (jrw = irw; jrw <= nobs; jrw++) {
                        mrp = iperm[jrw - 1];
                        if (natr[mrp - 1] >= 0) {
                            if (ncnt[mrp - 1] != igrp0) {
                                break;
                            }
                            // Because && binds tighter than ||, this reads "no censor column, or
                            // an indicator within [0, 1]"; rows with any other indicator add
                            // nothing to the group's risk set or failure count.
                            if (!censorcol || !(X[indexc - 1][mrp - 1] > 1.0)
                            && !(X[indexc - 1][mrp - 1] < 0.0)) {
                                double weight;
                                if (freqcol) {
                                    weight = X[indfrq - 1][mrp - 1];
                                } else {
                                    weight = 1.0;
                                }
                                nrcnt = nrcnt + weight;
                                if (censorcol) {
                                    if (X[indexc - 1][mrp - 1] == 0.0) {
                                        icntr = icntr + weight;
                                    }
                                } else {
                                    icntr = icntr + weight;
                                }
                            }
                        }
                    }
                    prc = 1.0;
                    varprops = 0.0;
                    stderror = 1.0;
                    ncp = 0.0;
                    icntr0 = icntr;
                    // iss marks the first sorted row of the current tie run that is still waiting
                    // for its estimate.
                    iss = irw;
                } //endif (igrp != igrp0)
                double cnsr;
                if (censorcol) {
                    if (X[indexc - 1][krow - 1] > 1.5 ||
                    X[indexc - 1][krow - 1] < 0.0) {
                        sprob[0][krow - 1] = Double.NaN;
                        sprob[1][krow - 1] = Double.NaN;
                        continue;
                    }
                    cnsr = X[indexc - 1][krow - 1];
                    if (irw != nobs) {
                        npt1 = X[indexc - 1][iperm[irwm1 + 1] - 1];
                    }
                } else {
                    cnsr = 0.0;
                }
                if (freqcol) {
                    // ncp accumulates the weight of the current run of tied rows. It is reset to 0
                    // whenever the run is resolved.
                    ncp = ncp + X[indfrq - 1][krow - 1];
                } else {
                    ncp = ncp + 1.0;
                }
                // A censored row takes the estimate in force at its time and leaves the risk set
                // along with any pending weight. The estimate itself is not changed.
                if (cnsr > 0.5) {
                    // censored: keeps the current estimate
                    sprob[0][krow - 1] = prc;
                    sprob[1][krow - 1] = stderror;
                    nrcnt = nrcnt - ncp;
                    ncp = 0.0;
                    iss = irw + 1;
                } else if (resNext > X[indres - 1][krow - 1] ||
                igrp != npt || cnsr != npt1) {
                    // last failure of a tie: update the estimate
                    icntr = icntr - ncp;
                    double nt = nrcnt;
                    nrcnt = nrcnt - ncp;
                    if (ncp > 0.0) {
                        // Product-limit step S = S * (r - d) / r, where nt is r before the deaths
                        // and nrcnt is r - d. For example, 10 at risk with 2 tied deaths gives 1.0
                        // * 8 / 10 = 0.8.
                        prc = prc * nrcnt / nt;
                    }
                    if (nrcnt > 0.0) {
                        // Greenwood sum of d / (r (r - d)), with se = S * sqrt(sum). For the same
                        // 10 and 2 this adds 2 / (8 * 10) = 0.025, giving se = 0.8 * 0.158 =
                        // 0.126. When r - d is 0 the term is undefined, so the error becomes NaN.
                        varprops = varprops + ncp / (nrcnt * nt);
                        stderror = prc * Math.sqrt(varprops);
                    } else {
                        stderror = Double.NaN;
                    }
                    // Every usable row in the run since iss, which is the whole tie, receives the
                    // same estimate and error. Rows excluded through natr are skipped and keep
                    // their NaN.
                    for (jrw = iss; jrw <= irw; jrw++) {
                        mrp = iperm[jrw - 1];
                        if (natr[mrp - 1] > 0) {
                            sprob[0][mrp - 1] = prc;
                            sprob[1][mrp - 1] = stderror;
                        }
                    }
                    //
                    //If all failures of the group are used up,
                    //reset prc and stderror to NaN.
                    //
                    if (icntr < 1.0e-06 * icntr0) {
                        prc = Double.NaN;
                        stderror = Double.NaN;
                    }
                    ncp = 0.0;
                    iss = irw + 1;
                } //endif cnsr > 0.5
            } //end if missing.
        } //end irw for loop

        //
        // Put in missing value elements in the columns of the returned
        // response array.
        //
        for (irw = 1; irw <= nobs; irw++) {
            irwm1 = irw - 1;
            if (censorcol) {
                if ((X[indexc - 1][irwm1]) == maxnum) {
                    X[indexc - 1][irwm1] = Double.NaN;
                }
            }
            if (freqcol) {
                if ((X[indfrq - 1][irwm1]) == maxnum) {
                    X[indfrq - 1][irwm1] = Double.NaN;
                }

            }
            if ((X[indres - 1][irwm1]) == maxnum) {
                X[indres - 1][irwm1] = Double.NaN;
            }
            if (stratumcol) {
                if ((X[indstr - 1][irwm1]) == maxnum) {
                    X[indstr - 1][irwm1] = Double.NaN;
                }
            }
        }
        return nrmiss;
    }

    /**
     * Finds the distinct values of each column and stores them in ascending
     * order in vlevl, with their counts in ilevl.
     */
    private void l_nlevl(int ncol, int nobs, double[][] x,
    int lda1, int lda2, int nmxlvl, int[] ilevl, double[] vlevl,
    int lvlm) {

        int nlvl = 1, kxfl = 0;
        int icol, irow, iaddv, ilen;
        for (int jcol = 1; jcol <= ncol; jcol++) {
            icol = jcol - 1;
            if (nmxlvl >= nlvl) {
                vlevl[nlvl - 1] = x[icol + lda1][0];
            }
            ilevl[icol] = 1;
            lnmn: for (int jrow = 2; jrow <= nobs; jrow++) {
                irow = jrow - 1;
                iaddv = nlvl;
                if (iaddv <= nmxlvl) {
                    for (int k = 1; k <= ilevl[icol]; k++) {
                        // Check the current value against the levels already stored for this
                        // column. An exact match means it is not a new level.
                        if (x[icol + lda1][irow] == vlevl[iaddv - 1]) {
                            continue lnmn;
                        }
                        iaddv = iaddv + 1;
                    }
                } else {
                    // Past capacity, the value is compared with all earlier rows of the column so
                    // that distinct values can still be counted.
                    for (int k = 1; k <= jrow - 1; k++) {
                        if (x[icol + lda1][irow] == x[icol + lda1][k - 1]) {
                            continue lnmn;
                        }
                    }
                }
                ilevl[icol] = ilevl[icol] + 1;
                if (iaddv <= nmxlvl) {
                    vlevl[iaddv - 1] = x[icol + lda1][irow];
                }
            } // end of for loop irow
            nlvl = nlvl + ilevl[icol];
        } // end of for loop icol
        // Sort each column's level block only when every level fit into vlevl.
        if (nmxlvl < (nlvl - 1)) {
            kxfl = 1;
        }
        if (kxfl <= 0) {
            ilen = 1;
            for (int jcol = 1; jcol <= ncol; jcol++) {
                icol = jcol - 1;
                svrgn(ilevl[icol], vlevl, ilen - 1);
                ilen = ilen + ilevl[icol];
            }
        }
    }

    /**
     * Sorts len elements of arr, starting at offset lb, in ascending order.
     */
    private void svrgn(int len, double[] arr, int lb) {
        int lnsl[] = new int[21];
        int lnsh[] = new int[21];

        int jt = 1;
        int m = 1;
        int nsp = 1;
        int ia = 1;
        int ib = len;
        double fmid = 0.375;
        double v = 0.0;
        int state = 10;

        // The state numbers act as jump targets. A break in the switch goes on to the pivot choice
        // below it.
        while (true) {
            switch (state) {
                case 10:
                    if (ia == ib) {
                        state = 80;
                        continue;
                    }
                    // fmid cycles between about 0.375 and 0.63, so the pivot sample point moves
                    // between calls instead of always sitting at the centre.
                    if (fmid <= 0.5898437) {
                        fmid = fmid + 0.0390625;
                        break;
                    }
                    fmid = fmid - 0.21875;
                    break;
                case 30:
                    break;
                case 40:
                    {
                        if (arr[lb + m - 1] == arr[lb + jt - 1]) {
                            state = 50;
                            continue;
                        }
                        double t = arr[lb + m - 1];
                        arr[lb + m - 1] = arr[lb + jt - 1];
                        arr[lb + jt - 1] = t;
                    }
                    // falls through
                case 50:
                    m = m - 1;
                    if (arr[lb + m - 1] > v) {
                        state = 50;
                        continue;
                    }
                    // falls through
                case 60:
                    jt = jt + 1;
                    if (arr[lb + jt - 1] < v) {
                        state = 60;
                        continue;
                    }
                    if (jt <= m) {
                        state = 40;
                        continue;
                    }
                    // Push the larger part of the partition and continue with the smaller one.
                    if (m - ia <= ib - jt) {
                        state = 70;
                        continue;
                    }
                    lnsl[nsp - 1] = ia;
                    lnsh[nsp - 1] = m;
                    ia = jt;
                    nsp = nsp + 1;
                    state = 90;
                    continue;
                case 70:
                    lnsl[nsp - 1] = jt;
                    lnsh[nsp - 1] = ib;
                    ib = m;
                    nsp = nsp + 1;
                    state = 90;
                    continue;
                case 80:
                    nsp = nsp - 1;
                    if (nsp == 0) {
                        return;
                    }
                    ia = lnsl[nsp - 1];
                    ib = lnsh[nsp - 1];
                    // falls through
                case 90:
                    if (ib - ia >= 11) {
                        state = 30;
                        continue;
                    }
                    if (ia == 1) {
                        state = 10;
                        continue;
                    }
                    ia = ia - 1;
                    // falls through
                case 100:
                    // insertion sort for short segments
                    ia = ia + 1;
                    if (ia == ib) {
                        state = 80;
                        continue;
                    }
                    // Insertion step: v is shifted left past larger elements. Sorting starts at ia
                    // = 1 only when the segment begins at the front of the array.
                    v = arr[lb + ia];
                    if (arr[lb + ia - 1] <= v) {
                        state = 100;
                        continue;
                    }
                    jt = ia;
                    // falls through
                case 110:
                    arr[lb + jt] = arr[lb + jt - 1];
                    jt = jt - 1;
                    if (v < arr[lb + jt - 1]) {
                        state = 110;
                        continue;
                    }
                    arr[lb + jt] = v;
                    state = 100;
                    continue;
                default:
                    continue;
            }
            // choose the pivot as the median of the first, middle and last elements
            jt = ia;
            // The sample point is at fraction fmid of the segment. The three-way compare leaves
            // the smallest value at ia, the largest at ib and the median in v.
            int l = (int) (ia + (ib - ia) * fmid);
            v = arr[lb + l - 1];
            if (arr[lb + ia - 1] > v) {
                arr[lb + l - 1] = arr[lb + ia - 1];
                arr[lb + ia - 1] = v;
                v = arr[lb + l - 1];
            }
            m = ib;
            if (arr[lb + ib - 1] >= v) {
                state = 50;
                continue;
            }
            arr[lb + l - 1] = arr[lb + ib - 1];
            arr[lb + ib - 1] = v;
            v = arr[lb + l - 1];
            if (arr[lb + ia - 1] <= v) {
                state = 50;
                continue;
            }
            arr[lb + l - 1] = arr[lb + ia - 1];
            arr[lb + ia - 1] = v;
            v = arr[lb + l - 1];
            state = 50;
        } // end big loop
    }

    /**
     * Specifies the column that contains the survival times.
     *
     * @param responseIndex  an index of column that contains the survival times.
     */
    public void setResponseColumn(int responseIndex) {
        // Valid column indices are 0 to ncol - 1. Any setter invalidates both cached results, so
        // the next getter recomputes everything.
        if (responseIndex < 0 || responseIndex >= ncol)
            Messages.throwIllegalArgumentException(
            "com.telvovio.stat", "GreaterEqual", new Object[] {
            "responseIndex", new Integer(responseIndex), 
            new Integer(0), new Integer(ncol-1)});
        this.responseIndex = responseIndex;
        computed = false;
        computed2 = false;
    }

    /**
     * Specifies the column containing the censoring indicator, C.
     *
     * @param censorIndex  an index of column that contains the censoring indicator.
     */
    public void setCensorColumn(int censorIndex) {
        if (censorIndex < 0 || censorIndex > ncol - 1)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[] {
                "censorIndex", new Integer(censorIndex), new Integer(0),
                new Integer(ncol - 1)
        });
        this.censorIndex = censorIndex;
        censorcol = true;
        computed = false;
        computed2 = false;
    }

    /**
     * Specifies the column containing the frequency data, f.
     *
     * @param frequencyIndex  an index of column that contains a
     *                        frequency of a specific level of response index.
     */
    public void setFrequencyColumn(int frequencyIndex) {
        if (frequencyIndex < 0 || frequencyIndex > (ncol - 1)) {
            Messages.throwIllegalArgumentException(
            "com.telvovio.stat", "GreaterEqual", new Object[] {
            "frequencyIndex", new Integer(frequencyIndex), 
            new Integer(0), new Integer(ncol-1)});
        }
        this.frequencyIndex = frequencyIndex;
        freqcol = true;
        computed = false;
        computed2 = false;
    }

    /**
     * Specifies the column containing the stratum data.
     *
     * @param stratumIndex  index of column that contains data belonging to
     *                      specific strata.
     */
    public void setStratumColumn(int stratumIndex) {
        if (stratumIndex < 0 || stratumIndex > ncol - 1) {
            Messages.throwIllegalArgumentException(
            "com.telvovio.stat", "GreaterEqual", new Object[] {
            "stratumIndex", new Integer(stratumIndex), 
            new Integer(0), new Integer(ncol-1)});
        }
        this.stratumIndex = stratumIndex;
        stratumcol = true;
        computed = false;
        computed2 = false;
    }

    /**
     * Sets the flag that indicates whether or not the columns of the response
     * data are already sorted by grouping and within grouping by response code.
     *
     * @param isSorted  flag whether or not the columns of the response data
     *                  are already sorted by grouping and within grouping
     *                  by the response.
     */
    public void setSorted(boolean isSorted) {
        issorted = isSorted;
        computed = false;
        computed2 = false;
    }

    /**
     * Returns the number of rows whose response, censoring indicator or
     * frequency is missing.
     *
     * @return a count of the number of rows with a missing value.
     */
    public int getNumberOfRowsMissing() {
        if (!computed)
            compute();
        return nrmiss;
    }

    /**
     * Returns an array of estimates of survival function.
     *
     * @return an array of estimates of survival function.
     */
    public double[] getSurvivalProbabilities() {
        if (!computed)
            compute();
        // The cached arrays are returned as copies, so callers cannot change the stored results.
        double[] ps = new double[sprob[0].length];
        System.arraycopy(sprob[0], 0, ps, 0, sprob[0].length);
        return ps;
    }

    /**
     * Returns an array of the standard errors of the estimates of the
     * survival function.
     *
     * @return the standard errors of the estimates of the survival function.
     */
    public double[] getStandardErrors() {
        if (!computed)
            compute();
        double[] ses = new double[sprob[1].length];
        System.arraycopy(sprob[1], 0, ses, 0, sprob[1].length);
        return ses;
    }

    /**
     * Returns the number at risk that had not  failed or been
     * withdrawn up to and including the response value.
     *
     * @return the number at risk that is either not failed yet or withdrawn.
     */
    public int[] getNumberAtRisk() {
        if (!computed) {
            compute();
        }
        // The counts and the likelihood are derived from sprob, so compute() must have run before
        // computeKMstats.
        if (!computed2)
            computed2 = computeKMstats(X);
        int[] nar = new int[atRisk.length];
        System.arraycopy(atRisk, 0, nar, 0, atRisk.length);
        return nar;
    }

    /**
     * Returns the array of the number that  failed at each response value.
     *
     * @return the number that failed at each response value.
     */
    public int[] getNumberOfFailures() {
        if (!computed) {
            compute();
        }
        if (!computed2)
            computed2 = computeKMstats(X);
        int[] nfa = new int[nFailing.length];
        System.arraycopy(nFailing, 0, nfa, 0, nFailing.length);
        return nfa;
    }

    /**
     * Returns the total number of responses in a group.
     *
     * @param strataData  the stratum value that identifies the group.
     * @return  the number of responses in the group.
     */
    public int getGroupTotal(double strataData) {
        if (!computed) {
            compute();
        }
        if (!computed2)
            computed2 = computeKMstats(X);
        int numberOfGroups;
        if (stratumcol) {
            numberOfGroups = indkey[0];
        } else {
            numberOfGroups = 1;
        }
        if (stratumcol) {
            GroupIndex = 0;
            for (int i = 1; i <= numberOfGroups; i++) {
                // The level is found by exact == against the sorted stratum values. If no value
                // matches, the group is empty and its total is 0.
                if (strataData == wk[i - 1]) {
                    GroupIndex = i;
                }
            }
            if (GroupIndex == 0) {
                return 0;
            }
        } else {
            GroupIndex = 1;
        }
        return TotalNumber[GroupIndex - 1];
    }

    /**
     * Returns the total number of failures in a group.
     *
     * @param strataData  the stratum value that identifies the group.
     * @return  the number of failures in the group.
     */
    public int getTotalNumberOfFailures(double strataData) {
        if (!computed) {
            compute();
        }
        if (!computed2)
            computed2 = computeKMstats(X);
        int numberOfGroups;
        if (stratumcol) {
            numberOfGroups = indkey[0];
        } else {
            numberOfGroups = 1;
        }
        if (stratumcol) {
            GroupIndex = 0;
            for (int i = 1; i <= numberOfGroups; i++) {
                if (strataData == wk[i - 1]) {
                    GroupIndex = i;
                }
            }
            if (GroupIndex == 0) {
                return 0;
            }
        } else {
            GroupIndex = 1;
        }
        return TotalFailing[GroupIndex - 1];
    }

    /**
     * Returns the product limit likelihood function of a group.
     *
     * @param strataData  the stratum value that identifies the group.
     * @return  the product limit likelihood function.
     */
    public double getLogLikelihood(double strataData) {
        if (!computed) {
            compute();
        }
        if (!computed2)
            computed2 = computeKMstats(X);
        int numberOfGroups;
        if (stratumcol) {
            numberOfGroups = indkey[0];
        } else {
            numberOfGroups = 1;
        }
        if (stratumcol) {
            GroupIndex = 0;
            for (int i = 1; i <= numberOfGroups; i++) {
                if (strataData == wk[i - 1]) {
                    GroupIndex = i;
                }
            }
            if (GroupIndex == 0) {
                return 0;
            }
        } else {
            GroupIndex = 1;
        }
        return ProductLimitLikelihood[GroupIndex - 1];
    }

    /**
     * Computes the number at risk and the number failing at each response,
     * the total numbers of each group and the product limit log likelihood.
     *
     * @param X  an array of the columns representing the input data of column
     *           oriently stored.
     * @return <code>true</code> once the statistics are computed.
     */

    private boolean computeKMstats(double[][] X) {
        if (!computed)
            compute();
        double weight;
        int ipt = 0;
        int iptNext = 0;
        int imiss = 0;
        double xres = 0.0, xstr = 0.0;
        int icens;
        int ict1 = 0;
        double x, dn, inum, weightNext, sprb0, nfail, ndead;
        int ngrp;
        int nt;
        boolean nfmiss;
        // the columns as 1-based indices, as in k2pmr
        int responseIndex = this.responseIndex + 1, censorIndex = this.censorIndex + 1;
        int frequencyIndex = this.frequencyIndex + 1, stratumIndex = this.stratumIndex + 1;

        if (stratumcol)
            ngrp = indkey[0];
        else
            ngrp = 1;
        atRisk = new int[nobs];
        nFailing = new int[nobs];
        double[] fv = new double[ngrp];
        double rcd[] = new double[5];
        TotalNumber = new int[ngrp];
        TotalFailing = new int[ngrp];
        ProductLimitLikelihood = new double[ngrp];
        for (int lev = 1; lev <= ngrp; lev++) {
            x = wk[lev - 1];
            //
            // determine the number of samples in this stratum level
            //
            dn = 0.0;
            for (int i = 1; i <= nobs; i++) {
                ipt = iperm[i - 1];
                if (Double.isNaN(X[responseIndex - 1][ipt - 1]))
                    continue;
                if (stratumcol && X[stratumIndex - 1][ipt - 1] != x)
                    continue;
                if (freqcol) {
                    if (Double.isNaN(X[frequencyIndex - 1][ipt - 1]))
                        continue;
                    if (X[frequencyIndex - 1][ipt - 1] < 0) {
                        return (true);
                    } else {
                        weight = (X[frequencyIndex - 1][ipt - 1]);
                    }
                } else {
                    weight = 1.0;
                }
                if (censorcol) {
                    if (Double.isNaN(X[censorIndex - 1][ipt - 1]))
                        continue;
                    // The indicator is rounded to the nearest integer, and only rows rounding to 0
                    // or 1 are used.
                    icens = (X[censorIndex - 1][ipt - 1]) < 0
                            ? (int) ((X[censorIndex - 1][ipt - 1]) - .5)
                            : (int) ((X[censorIndex - 1][ipt - 1]) + .5);
                    if (icens != 0 && icens != 1)
                        continue;
                }
                dn += weight;
            }
            // The group total is the frequency-weighted count of usable rows, rounded half away
            // from zero.
            nt = dn < 0 ? (int) (dn - .5) : (int) (dn + .5);
            nfail = 0.0;
            inum = 0.0;
            weightNext = 0.0;
            sprb0 = 1.0;
            fv[lev - 1] = 0.0;
            nfmiss = false;
            for (int i = 1; i <= nobs; i++) {
                ipt = iperm[i - 1];
                if (i != nobs)
                    iptNext = iperm[i];
                if (Double.isNaN(X[responseIndex - 1][ipt - 1]))
                    continue;

                if (i != nobs) {
                    if (Double.isNaN(X[responseIndex - 1][iptNext - 1]))
                        xres = -X[responseIndex - 1][ipt - 1];
                    else
                        xres = X[responseIndex - 1][iptNext - 1];
                }

                if (stratumcol) {
                    if (X[stratumIndex - 1][ipt - 1] != x)
                        continue;
                    if (i != nobs)
                        xstr = X[stratumIndex - 1][iptNext - 1];
                } else {
                    xstr = x;
                }
                if (censorcol) {
                    if (Double.isNaN(X[censorIndex - 1][ipt - 1]))
                        continue;
                    icens = (X[censorIndex - 1][ipt - 1]) < 0
                            ? (int) ((X[censorIndex - 1][ipt - 1]) - .5)
                            : (int) ((X[censorIndex - 1][ipt - 1]) + .5);
                    if (i != nobs) {
                        if (Double.isNaN(X[censorIndex - 1][iptNext - 1]))
                            ict1 = -1;
                        else
                            ict1 = (X[censorIndex - 1][iptNext - 1]) < 0
                                    ? (int) ((X[censorIndex - 1][iptNext - 1]) - .5)
                                    : (int) ((X[censorIndex - 1][iptNext - 1]) + .5);
                    }
                    if (icens != 0 && icens != 1) {
                        continue;
                    }
                } else {
                    icens = 0;
                    ict1 = 0;
                }
                if (freqcol) {
                    if (Double.isNaN(X[frequencyIndex - 1][ipt - 1]))
                        continue;
                    weight = X[frequencyIndex - 1][ipt - 1];
                    if (i != nobs) {
                        if (xres == X[responseIndex - 1][ipt - 1]) {
                            if (Double.isNaN(X[frequencyIndex - 1][iptNext - 1])) {
                                weightNext = 0.0;
                            } else {
                                weightNext = X[frequencyIndex - 1][iptNext - 1];
                            }
                        } else {
                            weightNext = 0.0;
                        }
                    }
                } else {// NO frequency column
                    weight = 1.0;
                    weightNext = 1.0;
                }
                // While the next row has the same time, group and indicator, its weight is added
                // to inum. The row that ends the tie handles the whole tied group.
                if ((xres == X[responseIndex - 1][ipt - 1]) &&
                (xstr == x) && (icens == ict1) && (i != nobs)) {
                    // tied with the next response
                    inum = inum + weight;
                } else {
                    if (inum == 0) {
                        if (weight == 0)
                            continue;
                        ndead = weight;
                    } else {
                        ndead = inum + weight;
                    }

                    // first check for invalid s(t)
                    if (Double.isNaN(sprob[0][ipt - 1])) {
                        nfmiss = true;
                        imiss = ipt;
                    } else if (sprob[0][ipt - 1] > 0 && sprob[0][ipt - 1] <= sprb0) {
                        // compute the product limit likelihood
                        if (icens == 0 &&
                        sprb0 != sprob[0][ipt - 1] && sprb0 != 0) {
                            // Log-likelihood term d*log(S0 - S) + (n - d)*log S - n*log S0. For S0
                            // = 1, S = 0.8, n = 10 and d = 2 this is 2 ln 0.2 + 8 ln 0.8 = -5.00.
                            fv[lev - 1] += ndead *
                            Math.log(sprb0 - sprob[0][ipt - 1]) +
                            (dn - ndead) * Math.log(sprob[0][ipt - 1]) - dn *
                            Math.log(sprb0);
                        }
                    } else if (sprob[0][ipt - 1] != 0) {
                        Messages.throwIllegalArgumentException(
                        "com.telvovio.stat", "KaplanMeierEstimates.InvalidEstimate",
                                new Object[] {
                                new Integer(ipt - 1), new Double(sprob[0][ipt - 1])});
                        return true;
                    }
                    // A failure that comes after a row with no estimate raises EstimateMissing.
                    if (icens == 0) {
                        if (nfmiss) {
                            Messages.throwIllegalArgumentException(
                                "com.telvovio.stat", "KaplanMeierEstimates.EstimateMissing",
                                new Object[] {
                                    new Integer(imiss)});
                            return true;
                        }
                        rcd[0] = dn;
                        rcd[1] = ndead;
                        rcd[2] = X[responseIndex - 1][ipt - 1];
                        rcd[3] = sprob[0][ipt - 1];
                        rcd[4] = sprob[1][ipt - 1];

                        // the number at risk and number failing
                        atRisk[ipt - 1] = (int) (rcd[0]);
                        nFailing[ipt - 1] = (int) (rcd[1]);
                        nfail = nfail + ndead;
                    }
                    // The tied weight leaves the risk set, and this estimate becomes the previous
                    // value for the next step.
                    dn = dn - ndead;
                    sprb0 = sprob[0][ipt - 1];
                    inum = 0.0;
                }
            }
            int nf = nfail < 0 ? (int) (nfail - .5) : (int) (nfail + .5);
            TotalNumber[lev - 1] = nt;
            TotalFailing[lev - 1] = nf;
            ProductLimitLikelihood[lev - 1] = fv[lev - 1];
        }
        return true;
    }

    /**
     * Returns the index of the response column.
     * @return the index of the response column.
     */
    public int getResponseColumn() {
        return responseIndex;
    }

    /**
     * Returns the index of the censoring column.
     * @return the index of the censoring column.
     */
    public int getCensorColumn() {
        return censorIndex;
    }

    /**
     * Returns the index of the frequency column.
     * @return the index of the frequency column.
     */
    public int getFrequencyColumn() {
        return frequencyIndex;
    }

    /**
     * Returns the index of the stratum column.
     * @return the index of the stratum column.
     */
    public int getStratumColumn() {
        return stratumIndex;
    }

}// end class KaplanMeierEstimates
