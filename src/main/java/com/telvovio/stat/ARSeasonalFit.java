package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 Fits a seasonal autoregressive model to a univariate time series.
 <p>
 After centering and optional seasonal differencing, ARSeasonalFit
 determines an optimal model by searching over the candidate values for
 the differencing and lag operators, and then fits an autoregressive (AR)
 model to the differenced series.
 <p>
 Let
 P(B)  = (1 - B<sup>s<sub>1</sub></sup>)<sup>d<sub>1</sub></sup>
 (1 - B<sup>s<sub>2</sub></sup>)<sup>d<sub>2</sub></sup>
 (1 - B<sup>s<sub>3</sub></sup>)<sup>d<sub>3</sub></sup> ...
 (1 - B<sup>s<sub>l</sub></sup>)<sup>d<sub>l</sub></sup>
 and write
 [1 - &phi;<sub>1</sub> B - &phi;<sub>2</sub> B<sup>2</sup>-
 ... &phi;<sub>p</sub>  B<sup>p</sup>] W<sub>t</sub>
 = a<sub>t</sub>,
 where W<sub>t</sub> = P(B) Z<sub>t</sub>,
 B is the lag or backshift operator,
 i. e., B<sup>5</sup>Z<sub>t</sub> = Z<sub>(t-5)</sub>, and
 s<sub>1</sub>, s<sub>2</sub>, ... s<sub>l</sub>
 denote the seasonal periods of the lag differences.
 The exponents <em>d<sub>i</sub></em> are nonnegative integers,
 <em>s<sub>i</sub></em> is some positive integer and
 <em>l</em> is a  positive integer.
 ARSeasonalFit estimates the values of <em>s<sub>i</sub></em>
 and <em>d<sub>i</sub></em>.
 <p>
 Each
 model among the candidate set is estimated, and
 the optimal model is selected based on the, a priori, specified
 information criterion, AIC, BIC or AICC.
 <p>The differenced series is centered by its mean, by its median or
 not at all before the AR model is fitted (see {@link #setCenter}).
 <p>The matrices <em>dInitial</em> and <em>sInitial</em>
 contain candidate values of <em>d<sub>i</sub></em>
 and <em>s<sub>i</sub></em>, respectively.
 The (i, j)th element of <em>sInitial</em> is the seasonal period of the
 (j+1)st type of differencing, and the (i, j)th element of
 <em>dInitial</em> is the corresponding exponent. Every row of
 <em>dInitial</em> is combined with every row of <em>sInitial</em>.
 Accordingly the number of columns of <em>sInitial</em> and
 <em>dInitial</em> agree, and equal the parameter
 <em>l</em>.
 <p>
 <em>maxlag</em> must be an integer between
 1 and <em>n/2</em>.

 @see com.telvovio.stat.ARAutoUnivariate
 */
public class ARSeasonalFit implements java.io.Serializable {
    private static final long serialVersionUID = 5916508844888010928L;

    private static final int check = Messages.check(1);

    private double[] timeSeries;
    private double aic, aicc, bic;
    private int l_infoCriterion = AIC;
    private double[] ar = null;
    private int optD[] = null, optS[] = null;
    private double response[] = null;
    private double transformedSeries[] = null;
    private double parameters[] = null;
    private int[][] sInitial = null, dInitial = null;
    private int center = CENTER_MEAN;
    private int nDifferences = 0, nLost = 0;
    private int maxlag, arOrder = 0;
    private boolean exclude = false;
    /**
     * True until compute has finished. The getters that declare the ARMA exceptions run compute
     * while it is set, and every setter sets it again.
     */
    private boolean notComputed = true;

    /**
     * No centering during the fit
     * @see #setCenter
     */
    static public final int NO_CENTER = 0;

    /**
     * Model is centered by the mean during the fit
     * @see #setCenter
     */
    static public final int CENTER_MEAN = 1;

    /**
     * Model is centered by the median during the fit
     * @see #setCenter
     */
    static public final int CENTER_MEDIAN = 2;

    /**
     * Set or get the Akaike Information Criterion (AIC)
     * @see #setModelSelectionCriterion(int)
     **/
    static public final int AIC = 0;

    /**
     * Set or get the second order Akaike Information Criterion (AICC);
     * a criterion used for selecting the model.
     * @see #setModelSelectionCriterion(int)
     **/
    static public final int AICC = 1;

    /**
     * Set or get the Bayesian (Schwarz) Information Criterion (BIC);
     * a criterion used for selecting the model.
     * @see #setModelSelectionCriterion(int)
     **/
    static public final int BIC = 2;

    /**
     * Creates an object for finding an optimal transformation
     * of the original series and the estimation of
     * an autoregressive error model.
     * @param maxlag an integer.
     * @param sInitial  the initial lag vectors to use in the search, i.e., a 3-dimensional
     * lag vector supporting a 3-seasonal model could be written
     * {{ ... s<sub>1,1</sub> s<sub>1,2</sub> s<sub>1,3</sub> ...}
     * { ... s<sub>2,1</sub> s<sub>2,2</sub> s<sub>2,3</sub> ...}}.
     * @param z  the univariate time series to analyze
     */
    public ARSeasonalFit(int maxlag, int[][] sInitial, double z[]) {
        // Make a copy of the time series.
        this.timeSeries = new double[z.length];
        this.sInitial = new int[sInitial.length][sInitial[0].length];
        System.arraycopy(z, 0, timeSeries, 0, z.length);
        // System.arraycopy on a 2-D array copies row references, so this.sInitial shares its rows
        // with the caller's matrix, and compute sees later changes to those rows.
        System.arraycopy(sInitial, 0, this.sInitial, 0, sInitial.length);

        // Set maxlag and check valid
        this.maxlag = maxlag;
        // Integer division: for n = 25 the largest allowed maxlag is 12, and n = 1 leaves no valid
        // value.
        if ((maxlag < 1) || (maxlag > (z.length / 2))) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterLess",
                    new Object[] { "maxlag", new Integer(maxlag), new Integer(0), new Integer(z.length / 2) });

        }

        // Catch the NaN
        for (int i = 0; i < z.length; i++) {
            // NaN anywhere in z is rejected; infinite values are not checked here.
            if (Double.isNaN(z[i])) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                        new Object[] { "z[" + i + "]", "Double.NaN" });
            }
        }
        // Every row is checked over the length of the first row, so all rows must be at least that
        // long. sInitial needs at least one row, since sInitial[0] is read above. Periods must be
        // at least 1.
        for (int i = 0; i < sInitial.length; i++) {
            for (int j = 0; j < sInitial[0].length; j++) {
                if (sInitial[i][j] < 1) {
                    Messages.throwIllegalArgumentException(
                            "com.telvovio.stat", "NotLargeEnough",
                            new Object[] { "sInitial[" + i + "][" + j + "]",
                                    new Integer(sInitial[i][j]), new Integer(0) });

                }
            }
        }

        // The default exponents are a single row of ones. Each seasonal component is differenced
        // once, and only the rows of sInitial vary during the search.
        this.dInitial = new int[1][sInitial[0].length];
        for (int i = 0; i < sInitial[0].length; i++) {
            dInitial[0][i] = 1;
        }

        this.optD = new int[sInitial[0].length];

        this.notComputed = true;
    }

    /**
     * Pairs every row of dInitial with every row of sInitial and differences the series. It fits
     * an AR model to each candidate that leaves at least 2 * maxlag values and keeps the one with
     * the smallest selected criterion. Example: 2 rows of dInitial and 3 of sInitial give up to 6
     * fits.
     */
    public void compute() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {

        int ndiff = 0;
        int nd = 0;
        int noOfData = 1;
        int arpar = 0;
        int arl = 0;
        double mean = 0;
        ARAutoUnivariate univariate = null;
        Serializable result = null;
        Serializable status = null;
        double newobs[] = new double[timeSeries.length];

        int n = timeSeries.length;
        int nSeasons = sInitial[0].length;
        int nSInit = sInitial.length;
        int nDInit = dInitial.length;

        // Initialize
        double resid[] = new double[maxlag];

        int sIndex[] = new int[nSeasons];
        // optS and optD are new arrays on every run, so arrays returned by earlier getter calls
        // keep the previous results.
        optS = new int[nSeasons];  // seasonal periods.
        int dIndex[] = new int[nSeasons];
        optD = new int[nSeasons];  // orders for seasonal differencing.
        nLost = 0;

        int minArl = -1, minLost = 0;
        int state = 0;

        double ofitt1 = Double.POSITIVE_INFINITY, ofitt2 = Double.POSITIVE_INFINITY,
                ofitt3 = Double.POSITIVE_INFINITY;
        double temp = 0;
        double useAIC = 0, useAICC = 0, useBIC = 0;

        // Copy the time series to a variable that we are able to change
        // without destroying the user's data.
        BLAS.copy(n, timeSeries, newobs);

        BLAS.set(nSeasons, 0, sIndex, 0);
        BLAS.set(nSeasons, 0, optS, 0);
        BLAS.set(nSeasons, 0, dIndex, 0);
        BLAS.set(nSeasons, 0, optD, 0);

        onLoop:
        for (int k = 0; k < nDInit; k++) {
            // Loop through every combination of a row of dInitial
            // with a row of sInitial.
            k1Loop:
            for (int k1 = 0; k1 < nSInit; k1++) {
                // m restarts at n for each candidate and then becomes the number of differenced
                // values left.
                int m = n;
                for (int jj = 0; jj < nSeasons; jj++) {
                    sIndex[jj] = sInitial[k1][jj];
                    dIndex[jj] = dInitial[k][jj];
                } // end for

                // Difference the time series, "D"
                Difference d = new Difference();
                d.setOrders(dIndex);
                // The code below reads b as m = n - nLost usable values starting at index 0.
                d.excludeFirst(true);
                double[] b = null;
                try {
                    b = d.compute(timeSeries, sIndex);
                } catch (Exception e) { // bad set of seasons
                    continue k1Loop;
                }

                nLost = d.getObservationsLost();
                m -= nLost;

                // Skip this season if too few observations remain for maxlag
                if (maxlag > (m) / 2) {
                    Warning.print(this, "com.telvovio.stat",
                            "ARSeasonalFit.IgnoreSeason2",
                            new Object[] { new Integer(k1),
                                    new Integer(2 * maxlag) });
                    continue k1Loop;
                }

                // Determine the centering value for the differenced series
                // (CENTER_MEAN, CENTER_MEDIAN or NO_CENTER)
                if (center == NO_CENTER) {
                    mean = 0.0;
                } else if (center == CENTER_MEAN) {
                    mean = BLAS.sum(m, b, 0, 1) / m;
                } else {

                    try {
                        new Summary().update(b);
                        mean = Summary.median(b);
                    } catch (Exception e) { // bad set of seasons
                        // Any failure while computing the median skips the candidate silently.
                        continue k1Loop;
                    }
                }

                // The current warning setting is saved and replaced by null while the AR fit runs,
                // and is put back once the fit succeeds or fails.
                WarningObject warn = Warning.getWarning();

                Warning.setWarning(null);


                // Invoke ARAutoUnivariate class
                univariate = new ARAutoUnivariate(maxlag, b);
                univariate.setEstimationMethod(1);
                univariate.setModelSelectionCriterion(l_infoCriterion);
                univariate.setMean(mean);
                try {
                    univariate.compute();
                } catch (Exception e) {
                    Warning.setWarning(warn);
                    Warning.print(this, "com.telvovio.stat",
                            "ARSeasonalFit.IgnoreSeason3",
                            new Object[] { new Integer(k1) });
                    continue k1Loop;
                }
                // restore warnings
                Warning.setWarning(warn);

                // get results
                univariate.getMean();
                univariate.getConstant();
                ar = univariate.getAR();
                aic = univariate.getAIC();
                aicc = univariate.getAICC();
                bic = univariate.getBIC();
                // The AR order of a candidate is the length of its coefficient array.
                arl = ar.length;

                // keep the best set of parameter values
                if (l_infoCriterion == AIC) {
                    if (aic < ofitt1) {
                        ofitt1 = aic;
                        ofitt2 = aicc;
                        ofitt3 = bic;

                        minLost = nLost;
                        minArl = arl;
                        parameters = ar;
                        // lag and difference orders for smallest aic
                        for (int kt = 0; kt < nSeasons; kt++) {
                            optS[kt] = sIndex[kt];
                            optD[kt] = dIndex[kt];
                        }
                        // transformed series for smallest aic
                        for (int kt = minLost; kt < n; kt++) {
                            newobs[kt] = b[kt - minLost];
                        }
                    }
                }
                // Save the AICC value.
                else if (l_infoCriterion == AICC) {
                    if (aicc < ofitt2) {
                        ofitt2 = aicc;
                        ofitt1 = aic;
                        ofitt3 = bic;

                        minLost = nLost;
                        minArl = arl;
                        parameters = ar;
                        // lag and difference orders for smallest aicc
                        for (int kt = 0; kt < nSeasons; kt++) {
                            optS[kt] = sIndex[kt];
                            optD[kt] = dIndex[kt];
                        }
                        for (int kt = minLost; kt < n; kt++) {
                            newobs[kt] = b[kt - minLost];
                        }
                    }
                }
                // Otherwise, bic criteria. Save the BIC value, and
                // the values where bic is smallest.
                else {
                    // all info on current model
                    if (bic < ofitt3) {
                        ofitt3 = bic;
                        ofitt1 = aic;
                        ofitt2 = aicc;

                        minLost = nLost;
                        minArl = arl;
                        parameters = ar;
                        // lag and difference orders for smallest bic
                        for (int kt = 0; kt < nSeasons; kt++) {
                            optS[kt] = sIndex[kt];
                            optD[kt] = dIndex[kt];
                        }
                        for (int kt = minLost; kt < n; kt++) {
                            newobs[kt] = b[kt - minLost];
                        }
                    }
                }
                // this marks that least one model has succeded
                state = 1;

                // With a single seasonal component and exponent 0, the operator (1 - B^s)^0 is the
                // identity for every s. Every remaining row of sInitial would give the same series
                // and fit, so the search moves on to the next row of dInitial.
                if (nSeasons == 1 && dIndex[0] == 0 &&
                        (nSInit > 1)) {

                    continue onLoop;
                }
            }
        }
        if (state == 1) {
            arOrder = minArl;
            // Every fit overwrote ar; parameters holds the winning candidate's coefficients.
            ar = parameters;
            nLost = minLost;
            // Every fit in the loop overwrote aic, aicc and bic, so they are reset here to the
            // values saved for the winning candidate.
            aic = ofitt1;
            aicc = ofitt2;
            bic = ofitt3;

            // set up output
            if (exclude) {
                transformedSeries = new double[timeSeries.length - minLost];
                for (int kt = 0; kt < (n - minLost); kt++) {
                    transformedSeries[kt] = newobs[minLost + kt];
                }
            } else {
                transformedSeries = new double[timeSeries.length];
                for (int kt = 0; kt < minLost; kt++) {
                    transformedSeries[kt] = Double.NaN;
                }
                for (int kt = minLost; kt < n; kt++) {
                    transformedSeries[kt] = newobs[kt];
                }
            }
        } else {
            System.out.println("Compute was not successful");
        }
        // Cleared even when no candidate succeeded. The lazy getters then return optS and optD
        // still at zero instead of running compute again.
        notComputed = false;

    }

    /**
     * Returns Akaike's Information Criterion (AIC).  This method
     * returns the AIC resulting from the optimision process, i.e.
     * the AIC relating to the optimimal model as obtained.
     * @return the value of Akaike's Information Criterion
     */
    public double getAIC() {
        // Does not run compute. It returns 0 before the first run, and the previous run's value
        // after a setter has marked results stale; getAICC, getBIC and getAROrder behave the same
        // way.
        return aic;
    }

    /**
     * Returns the second order Akaike Information Criterion (AICC),
     * a criterion used for selecting the model. This method
     * returns the AICC resulting from the optimision process, i.e.
     * the AICC relating to the optimimal model as obtained.
     * @return the value of the second order Akaike Information Criterion
     */
    public double getAICC() {
        return aicc;
    }

    /**
     * Returns Bayesian (Schwarz) Information Criterion (BIC),
     * a criterion used for selecting the model. This method
     * returns the BIC resulting from the optimision process, i.e.
     * the BIC relating to the optimimal model as obtained.
     * @return the value of the Bayesian (Schwarz) Information Criterion
     */
    public double getBIC() {
        return bic;
    }


    /**
     * Set the information criterion used to determine the
     * optimal model found during the seasonal differencing search.
     * @param criterion one of AIC, AICC or BIC can be used to select the
     * information criterion used for model selection. The default is AIC.
     **/
    public void setModelSelectionCriterion(int criterion) {
        // Accepted values are 0 to 2, matching AIC, AICC and BIC.
        if (criterion < 0 || criterion > 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[] { "infoCriterion", new Integer(criterion), "0", "2" });

        }

        this.l_infoCriterion = criterion;
        // Marks results stale so the next lazy getter reruns the search with the new criterion.
        notComputed = true;
    }

    /**
     * Returns the order of auto-regression for the structure found.
     * The initial seasonal differencing is maintained in the differenced series.
     * @return an int containing order of auto-regression for the structure found.
     */
    public int getAROrder() {
        return arOrder;
    }

    /**
     * Returns the coefficients of the autoregressive model
     * for the results of the seasonal differencing search.
     * These coefficients may be used to determine what
     * order of autoregression was found, as well as making predictions.
     * This method calls compute() if the result is not yet available.
     * @return a double containing  the coefficients of the autoregressive model
     *         for the results of the seasonal differencing search.
     */
    public double[] getAR() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {
        // make sure compute is called
        if (notComputed) {
            compute();
        }

        return ar;
    }

    /**
     * Returns code for centering. By
     * default, the initial differenced series is centered by its mean.
     * NO_CENTER is indicated by a value of 0,
     * CENTER_MEAN by a value of 1, and CENTER_MEDIAN,
     * indicated by 2, centers the series by its median.
     * @return an int containing its center.
     */
    public int getCenter() {
        return center;
    }

    /**
     * Returns a reference to the matrix of initial seasonal
     * periods to search
     * @return a reference to the matrix of initial seasonal
     * periods to search
     */
    public int[][] getSInitial() {
        return sInitial;
    }

    /**
     * Returns a reference to the matrix of the initial
     * components of the difference operator to search
     * @return a reference to the matrix of the initial
     * components of the difference operator to search
     */
    public int[][] getDInitial() {
        return dInitial;
    }

    /**
     * Returns the maximum number of autocovariances (this is also the maximum
     * number of autoregressive parameters in the model being considered).
     * @return the maximum lag
     */
    public int getMaxlag() {
        return maxlag;
    }

    /**
     * Returns the number of observations lost
     * by the differencing of the optimal model.
     * This method calls compute() if the result is not yet available.
     * @return an int containing  the number of observations lost.
     */
    public int getNLost() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {
        // generate the response if necessary
        if (notComputed) {
            compute();
        }

        return nLost;
    }

    /**
     * Returns the optimum exponents of the difference operator
     * components, chosen from the rows of <code>dInitial</code>.
     * @return a reference to the int array with the optimum exponents
     * of the difference operator.
     */

    public int[] getOptimumD() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {


        // make sure we are up to date
        if (this.notComputed) {
            compute();
        }

        return optD;
    }

    /**
     * Returns the optimum seasonal periods of the lag operator
     * components, chosen from the rows of <code>sInitial</code>.
     * @return a reference to the int array with the optimum seasonal
     * periods of the lag operator.
     */

    public int[] getOptimumS() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {
        // make sure we are up to date
        if (this.notComputed) {
            compute();
        }

        // return the optimum values 
        return optS;
    }

    /**
     * Returns a reference to the time series.
     * @return a reference to the time series.
     */
    public double[] getTimeSeries() {
        return timeSeries;
    }

    /**
     * Returns a reference to the optimally transformed time series.
     * @return a reference to the optimally transformed time series.
     */
    public double[] getTransformedTimeSeries()
            throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException, ARMA.IllConditionedException,
            ARMA.TooManyITNException, ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException, ARMA.NoProgressException,
            ARAutoUnivariate.TriangularMatrixSingularException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.InitialMAException {
        // generate the response if necessary
        if (notComputed) {
            compute();
        }
        return transformedSeries;
    }

    /**
     * Sets code for centering. By
     * default, the initial differenced series is centered
     * during the fit by its mean.
     * This option may be changed by setting <code>center</code> to either
     * NO_CENTER, CENTER_MEAN or CENTER_MEDIAN.
     * NO_CENTER leaves the series uncentered;
     * CENTER_MEAN indicates the series will be centered by its mean,
     * and a value of CENTER_MEDIAN, centers the series by its median.
     * @param center the new value of center.
     */
    public void setCenter(int center) {
        if (center < 0 || center > 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[] { "center", new Integer(center),
                            new Integer(0), new Integer(2) });

        } else {
            this.center = center;
        }
        notComputed = true;
    }

    /**
     * Sets the initial matrix components to use during the search
     * such that the ith row corresponds to an individual initial
     * setting of the difference operator components
     * and the jth element is the exponent for the j+1 component.
     * @param initialDiff a reference to the int matrix of initial differences
     * @see #getDInitial
     */
    public void setDInitial(int[][] initialDiff) {

        // Zero exponents are allowed and leave that component undifferenced; only negatives are
        // rejected. Each row is checked over the first row's length.
        for (int i = 0; i < initialDiff.length; i++) {
            for (int j = 0; j < initialDiff[0].length; j++) {
                if (initialDiff[i][j] < 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                            "Negative", new Object[] { "dInitial[" + i + "][" + j + "]",
                                    new Integer(initialDiff[i][j]) });

                }
            }
        }
        // Only the first rows are compared, so the number of components must match that of
        // sInitial.
        if (sInitial[0].length != initialDiff[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "VariableInequality",
                    new Object[] { "dInitial[0].length",
                            new Integer(initialDiff[0].length), "sInitial[0].length",
                            new Integer(sInitial[0].length) });

        }

        dInitial = new int[initialDiff.length][initialDiff[0].length];
        // As in the constructor, only row references are copied, so dInitial shares its rows with
        // initialDiff.
        System.arraycopy(initialDiff, 0, dInitial, 0, initialDiff.length);
        // now we must update the response
        notComputed = true;
    }

    /**
     * Sets whether the first nLost observations, lost to the
     * differencing, are left out of the transformed series (default false).
     * @param exclude true for excluding the first Lost observations,
     * false for including the first Lost observations.
     * @see #getExclude
     */
    public void setExclude(boolean exclude) {
        this.exclude = exclude;
        notComputed = true;
    }

    /**
     * Returns whether the first lost (nLost)
     * observations are retained or not. If exclude is set to <code>true</code>
     * then the first Lost observations will not be included. If exclude is set
     * to <code>false</code> then the first Lost observations will be included.
     * @return <code>true</code> or <code>false</code>
     */
    public boolean getExclude() {
        return exclude;
    }
}
