package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import com.telvovio.math.Cholesky;
import com.telvovio.math.Sfun;
import com.telvovio.math.SingularMatrixException;
import com.telvovio.math.ZeroPolynomial;

import java.io.Serializable;

/**
 * Univariate automatic model selection for autoregressive moving average
 * (ARMA) time series
 * model using an outlier identification or an information criterion or a
 * given model.
 *
 * <p>
 * This class provides the ability to automatically select the orders of an ARMA
 * model (or to fit a pre-defined model) to a univariate time series. All the
 * methods in this class work convenietly together so that the most common
 * modeling tasks can be performed easily, however this class has modularity and
 * when more advanced features are required other classes are available, for
 * example, {@link ARSeasonalFit ARSeasonalFit},
 * {@link ARMAOutlierIdentification ARMAOutlierIdentification}, and
 * {@link TransferFunctionOutlierIdentification TransferFunctionOutlierIdentification}.
 *
 * <p>
 * Time points can be specified if time series data is taken over gaps in time.
 */
public class AutoARIMA implements Serializable, Cloneable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = -4350310585155725070L;
    // ****************************************************************
    // *** Compute Method Flag.

    private boolean isComputed = false;
    private boolean isForecasted = false;

    // *****************************************************************
    // Gap-free formatted data
    private int n_obs;

    // *****************************************************************
    // Calculation of model parameters
    // *****************************************************************
    private double[] res_sigma;
    private double[] res_series;
    private double[] out_free_series;
    private int[][] outlier_stat;
    private double[] omega;
    /**
     * A length-one array so that the driver can write the count back.
     */
    private int[] num_outliers;

    // *****************************************************************
    // Calculation of forecasts and related statistics
    // *****************************************************************
    //
    private double l_delta = 0.7;
    private double l_critical = 3;
    private double l_epsilon = 0.001;
    private double l_relativeError = 2.220446049250313e-12;

    // confidence of forecast
    private double l_confidence = 95;

    // ****************************************************************
    // *** Output Variables

    // *** Calculation of model parameters
    private double[] l_aic;
    /**
     * l_aic, l_aicc and l_bic are length-one arrays written by the driver.
     */
    private double[] l_aicc;
    private double[] l_bic;
    private double[] l_parameters;

    // *** Calculation of forecasts and related statistics
    private double[] l_outfree_forecast;
    // outlier forecasts
    private double[] l_outlier_forecast;
    // first l_nForecast psi weights (psi_1, .... psi_l_nForecast)
    private double[] l_psi_weights;
    // standard deviations of forecasts
    private double[] l_dev;

    /**
     * nObs counts the supplied points. nObsActual spans the first to the last time point,
     * including gaps.
     */
    private int nObs;
    private int nObsActual;

    private int l_maxARLag = 10;
    private int l_infoCriterion = AIC;
    /**
     * l_periods and l_orders are [k][1] columns, one row per differencing period or order.
     */
    private int[][] l_periods;
    private int[][] l_orders;
    /**
     * Holds {p, q, s, d} of the fitted or selected model.
     */
    private int[] optimumModel;

    private double[] l_gapFreeSeries;
    private int[] l_completeTimes;

    // *****************************************************************
    // *** Private fields for holding input data

    private double[] l_x;
    private int[] l_times;

    /**
     * Zero-length arrays cannot be modified, so returning one shared instance is harmless.
     */
    private static final int[][] EMPTY_INTEGER_ARRAY = new int[0][0];
    private static final double[] EMPTY_DOUBLE_VECTOR = new double[0];

    /**
     * Outlier type is an innovation outlier.
     */
    public static final int INNOVATIONAL = 0;
    /**
     * Outlier type is an additive outlier.
     */
    public static final int ADDITIVE = 1;
    /**
     * Outlier type is an level shift outlier.
     */
    public static final int LEVEL_SHIFT = 2;
    /**
     * Outlier type is an temporary change outlier.
     */
    public static final int TEMPORARY_CHANGE = 3;
    /**
     * Unable to classify outlier type.
     */
    public static final int UNABLE_TO_IDENTIFY = 4;

    /**
     * Akaike's information criteria.
     */
    public static final int AIC = 0;
    /**
     * Corrected AIC.
     */
    public static final int AICC = 1;
    /**
     * Bayesian information criteria (Schwartz).
     */
    public static final int BIC = 2;

    /**
     * Constructor for the calculation of a model and 1 or
     * more forecasts.
     *
     * @param times
     *          an int array with <em>n</em> elements. <em>times</em>[i] is the
     *          corresponding time point to data value <em>x</em>[i]. Values of
     *          times must be strictly increasing with i.
     *
     * @param x
     *          an array, length <em>n</em> containing the observed time series.
     *
     * @throws IllegalArgumentException if the length of <em>times</em> does not
     * equal the length of <em>x</em>, if the number of observations (length of
     * <em>times</em>) is less than 2, or if the values of <em>times</em> are
     * not strictly increasing.
     */
    public AutoARIMA(int[] times, double[] x) {

        nObs = times.length;

        if (x.length != nObs) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "UnequalLengths",
                new Object[]{"x", new Integer(x.length), "times",
                             new Integer(times.length)});
        }

        if (nObs < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotLargeEnough",
                new Object[]{"x.length", new Integer(x.length), "1"});
        }

        // Length of the gap-filled series, counting every time point in the span including gaps.
        // Times {1, 2, 5} give 5. All per-point result arrays use this length, not the number of
        // supplied points.
        nObsActual = times[nObs - 1] - times[0] + 1;

        for (int i = 1; i < nObs; i++) {
            if (times[i] <= times[i - 1]) {
                Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "AutoARIMA.InvalidTimePoints",
                    new Object[]{new Integer(i), new Integer(times[i - 1]),
                                 new Integer(i + 1), new Integer(times[i])});
            }
        }

        // The caller's arrays are kept by reference, not copied. Changing them before compute
        // changes the data that is fitted.
        l_x = x;
        l_times = times;
        optimumModel = new int[4];
        l_orders = new int[1][1];
        l_periods = new int[1][1];
        num_outliers = new int[1];
        out_free_series = new double[nObsActual];
        res_series = new double[nObsActual];

        l_gapFreeSeries = new double[nObsActual];
        l_completeTimes = new int[nObsActual];
        res_sigma = new double[1];
        l_aic = new double[1];
        l_aicc = new double[1];
        l_bic = new double[1];

        // Defaults to {p, q, s, d} = {0, 0, 1, 0}: no AR or MA terms, period 1, and no
        // differencing.
        optimumModel[0] = 0;
        optimumModel[1] = 0;
        optimumModel[2] = 1;
        optimumModel[3] = 0;

        num_outliers[0] = 0;
        l_orders[0][0] = 0;
        l_periods[0][0] = 1;

        // Criteria start at +infinity so that any fitted model compares as better.
        l_aic[0] = Double.POSITIVE_INFINITY;
        l_aicc[0] = Double.POSITIVE_INFINITY;
        l_bic[0] = Double.POSITIVE_INFINITY;
    }

    /**
     * Computational method for performing AR model order selection using an
     * outlier model for a specified maximum lag.
     *
     * @param maxlag
     *          the maximum number of autocovariances to use.
     *
     * @throws IllegalArgumentException if maxlag is less than 1, or greater or
     * equal to the number of observations.
     *
     * @throws MatrixSingularException if XTXSV produces a singular covariance matrix.
     *
     * @throws TooManyCallsException
     *           TooManyCallsException occurs when the maximum number of iterations are reached for the nonlinear system of equations that need to be solved. Try using a different initial guess.
     *
     * @throws IncreaseErrRelException
     *           IncreaseErrRelException occurs if increasing the precision won't reduce the error further when the user requests a very high precision. Decrease precision.
     *
     * @throws NewInitialGuessException
     *           NewInitialGuessException occurs when the next iterate fails to decrease the function. Try a nearby initial guess to avoid the difficulty.
     *
     * @throws IllConditionedException
     *            IllConditionedException occurs when the system of equations is too ill-conditioned for the given precision. Decrease precision or try a different initial guess.
     *
     * @throws TooManyITNException
     *           TooManyITNException occurs when the user request is too demanding. Reduce the relative error, increase the maximum number of iterations, or supply a better initial guess.
     *
     * @throws TooManyFcnEvalException
     *           TooManyFcnEvalException occurs when the user function cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or check the function for errors.
     *
     * @throws TooManyJacobianEvalException
     *           TooManyJacobianEvalException occurs when the Jacobian cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or supply analytic Jacobian.
     *
     * @throws NoProgressException
     *           NoProgressException occurs when the method iterates but no progress is being made. Supply a different initial guess or check functions for errors.
     *
     * @throws TriangularMatrixSingularException
     *           TriangularMatrixSingularException occurs when the system is singular as the Jacobian. Set a different initial guess.
     *
     * @throws NonInvertibleException
     *            NonInvertibleException occurs when the process is not invertible. The estimated moving average parameters result in a noninvertible process. This may happen if an estimate of a moving average parameter is 1 or -1.
     *
     * @throws NonStationaryException
     *           NonStationaryException occurs when the process is not stationary. The estimated autoregressive parameters result in a nonstationary process. This may happen if an estimate of an autoregressive parameter is 1 or -1.
     *
     * @throws InitialMAException
     *           InitialMAException occurs when an error occurs while trying to compute initial parameter estimates using a MA(q) model. Try suppliying starting guesses for the coefficients or adjust start-up parameters.
     *
     * @throws DidNotConvergeException
     *          DidNotConvergeException occurs when 1.0 is an eigenvalue and the QR procedure does not converge.
     *
     * @throws  SingularMatrixException
     *           arma_model_outlier_diagnose cannot be solve the linear system using Cholesky.
     *
     * @throws  NotSPDException
     *          The following function arma_outlier_conditions cannot be solved using Cholesky.
     *
     * @throws  NoAcceptableModelFoundException
     *           No valid model was found.
     *
     * @see  ARMAMaxLikelihood.NonStationaryException
     * @see  ARMAMaxLikelihood.NonInvertibleException
     * @see  ARMAMaxLikelihood.InitialMAException
     */
    public final void compute(int maxlag)
        throws
        ARMA.MatrixSingularException
        , ARMA.TooManyCallsException
        , ARMA.IncreaseErrRelException
        , ARMA.NewInitialGuessException
        , ARMA.IllConditionedException
        , ARMA.TooManyITNException
        , ARMA.TooManyFcnEvalException
        , ARMA.TooManyJacobianEvalException
        , ARMA.NoProgressException
        , ARAutoUnivariate.TriangularMatrixSingularException
        , ARMAMaxLikelihood.NonInvertibleException
        , ARMAMaxLikelihood.NonStationaryException
        , ARMAMaxLikelihood.InitialMAException
        , ZeroPolynomial.DidNotConvergeException
        , SingularMatrixException
        , Cholesky.NotSPDException
        , NoAcceptableModelFoundException
    {
        final int method = 1;
        int[] orderAR = new int[0];
        int[] orderMA = new int[0];

        if (maxlag < 1 || maxlag >= nObsActual) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "GreaterEqual",
                new Object[]{"maxlag", new Integer(maxlag), "1",
                             new Integer(nObsActual - 1)});
        }

        // Room for the constant plus up to maxlag AR terms. Method 1 always fixes the MA order at
        // 0.
        double[] parameters = new double[1 + maxlag + 0];
        // Sized to one outlier per time point, the largest count possible. Only the first
        // num_outliers rows are copied out afterwards.
        int[][] outlierStatTmp = new int[nObsActual][2];
        double[] omegaTmp = new double[nObsActual];
        // Cleared so that a count from an earlier compute call is not carried into the copies
        // below.
        num_outliers[0] = 0;

        l_auto_arima_driver(
            nObsActual, l_x, l_times, method, maxlag, optimumModel, l_delta,
            l_critical, l_epsilon, res_sigma, num_outliers, outlierStatTmp,
            parameters, l_aic, l_aicc, l_bic, res_series, omegaTmp,
            out_free_series, l_gapFreeSeries, l_completeTimes, orderAR, orderMA,
            l_periods, l_orders, l_infoCriterion, l_relativeError);

        int ordr_ar = optimumModel[0];
        int ordr_ma = optimumModel[1];
        int size_params = 1 + ordr_ar + ordr_ma;

        // Parameter layout is [constant, AR_1..AR_p, MA_1..MA_q]. getAR, getMA and getConstant
        // read from these offsets.
        l_parameters = new double[size_params];

        if (num_outliers[0] > 0) {
            omega = new double[num_outliers[0]];
            outlier_stat = new int[num_outliers[0]][2];
        }
        else {
            omega = EMPTY_DOUBLE_VECTOR;
            outlier_stat = EMPTY_INTEGER_ARRAY;
        }

        // A count of 0 copies nothing, so the shared empty arrays are never written.
        System.arraycopy(omegaTmp, 0, omega, 0, num_outliers[0]);

        for (int i = 0; i < num_outliers[0]; i++) {
            System.arraycopy(outlierStatTmp[i], 0, outlier_stat[i], 0, 2);
        }

        System.arraycopy(parameters, 0, l_parameters, 0, size_params);
        isComputed = true;
    }

    /**
     * Computational method for performing AR model order selection using an
     * outlier model for all combinations of AR and MA model orders indicated.
     *
     * @param orderAR
     *          array of AR orders.
     *
     * @param orderMA
     *          array of MA orders.
     *
     * @throws IllegalArgumentException if orderAR or orderMA are empty, or if
     * values in orderAR and orderMA are less than zero.
     *
     * @throws MatrixSingularException if XTXSV produces a singular covariance matrix.
     *
     * @throws TooManyCallsException
     *           TooManyCallsException occurs when the maximum number of iterations are reached for the nonlinear system of equations that need to be solved. Try using a different initial guess.
     *
     * @throws IncreaseErrRelException
     *           IncreaseErrRelException occurs if increasing the precision won't reduce the error further when the user requests a very high precision. Decrease precision.
     *
     * @throws NewInitialGuessException
     *           NewInitialGuessException occurs when the next iterate fails to decrease the function. Try a nearby initial guess to avoid the difficulty.
     *
     * @throws IllConditionedException
     *            IllConditionedException occurs when the system of equations is too ill-conditioned for the given precision. Decrease precision or try a different initial guess.
     *
     * @throws TooManyITNException
     *           TooManyITNException occurs when the user request is too demanding. Reduce the relative error, increase the maximum number of iterations, or supply a better initial guess.
     *
     * @throws TooManyFcnEvalException
     *           TooManyFcnEvalException occurs when the user function cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or check the function for errors.
     *
     * @throws TooManyJacobianEvalException
     *           TooManyJacobianEvalException occurs when the Jacobian cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or supply analytic Jacobian.
     *
     * @throws NoProgressException
     *           NoProgressException occurs when the method iterates but no progress is being made. Supply a different initial guess or check functions for errors.
     *
     * @throws TriangularMatrixSingularException
     *           TriangularMatrixSingularException occurs when the system is singular as the Jacobian. Set a different initial guess.
     *
     * @throws NonInvertibleException
     *            NonInvertibleException occurs when the process is not invertible. The estimated moving average parameters result in a noninvertible process. This may happen if an estimate of a moving average parameter is 1 or -1.
     *
     * @throws NonStationaryException
     *           NonStationaryException occurs when the process is not stationary. The estimated autoregressive parameters result in a nonstationary process. This may happen if an estimate of an autoregressive parameter is 1 or -1.
     *
     * @throws InitialMAException
     *           InitialMAException occurs when an error occurs while trying to compute initial parameter estimates using a MA(q) model. Try suppliying starting guesses for the coefficients or adjust start-up parameters.
     *
     * @throws DidNotConvergeException
     *          DidNotConvergeException occurs when 1.0 is an eigenvalue and the QR procedure does not converge.
     *
     * @throws  SingularMatrixException
     *           arma_model_outlier_diagnose cannot be solve the linear system using Cholesky.
     *
     * @throws  NotSPDException
     *          The following function arma_outlier_conditions cannot be solved using Cholesky.
     *
     * @throws NoAcceptableModelFoundException
     *          No valid model was found.
     *
     * @see  ARMAMaxLikelihood.NonStationaryException
     * @see  ARMAMaxLikelihood.NonInvertibleException
     * @see  ARMAMaxLikelihood.InitialMAException
     */
    public final void compute(int[] orderAR, int[] orderMA)
        throws
        ARMA.MatrixSingularException
        , ARMA.TooManyCallsException
        , ARMA.IncreaseErrRelException
        , ARMA.NewInitialGuessException
        , ARMA.IllConditionedException
        , ARMA.TooManyITNException
        , ARMA.TooManyFcnEvalException
        , ARMA.TooManyJacobianEvalException
        , ARMA.NoProgressException
        , ARAutoUnivariate.TriangularMatrixSingularException
        , ARMAMaxLikelihood.NonInvertibleException
        , ARMAMaxLikelihood.NonStationaryException
        , ARMAMaxLikelihood.InitialMAException
        , ZeroPolynomial.DidNotConvergeException
        , SingularMatrixException
        , Cholesky.NotSPDException
        , NoAcceptableModelFoundException
    {
        final int method = 2;
        int ncov_0 = orderAR.length;
        int nacov_0 = 0;
        if (ncov_0 == 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "NotPositive",
                new Object[]{"arOrders.length", new Integer(ncov_0)});
        }

        nacov_0 = orderMA.length;
        if (nacov_0 == 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "NotPositive",
                new Object[]{"maOrders.length", new Integer(nacov_0)});
        }

        for (int i = 0; i < ncov_0; i++) {
            if (orderAR[i] < 0) {
                Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "Negative",
                    new Object[]{"arOrders[" + i + "]", new Integer(orderAR[i])});
            }
        }

        for (int i = 0; i < nacov_0; i++) {
            if (orderMA[i] < 0) {
                Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "Negative",
                    new Object[]{"maOrders[" + i + "]", new Integer(orderMA[i])});
            }
        }

        // Large enough for the largest AR order and the largest MA order. For orderAR {1, 3, 2}
        // and orderMA {0, 2} that is 1 + 3 + 2 = 6. The index from BLAS.iimax is 1-based here,
        // hence the - 1. Because negative orders were rejected earlier, the element found is the
        // largest order.
        double[] parameters = new double[1 + orderAR[BLAS.iimax(ncov_0, orderAR,
            0, 1) - 1]
                            + orderMA[BLAS.iimax(nacov_0, orderMA, 0, 1) - 1]];
        int[][] outlierStatTmp = new int[nObsActual][2];
        double[] omegaTmp = new double[nObsActual];
        num_outliers[0] = 0;

        l_auto_arima_driver(
            nObsActual, l_x, l_times, method, l_maxARLag, optimumModel,
            l_delta, l_critical, l_epsilon, res_sigma, num_outliers,
            outlierStatTmp, parameters, l_aic, l_aicc, l_bic, res_series,
            omegaTmp, out_free_series, l_gapFreeSeries, l_completeTimes,
            orderAR, orderMA, l_periods, l_orders, l_infoCriterion,
            l_relativeError);

        int ordr_ar = optimumModel[0];
        int ordr_ma = optimumModel[1];
        int size_params = 1 + ordr_ar + ordr_ma;

        l_parameters = new double[size_params];

        if (num_outliers[0] > 0) {
            omega = new double[num_outliers[0]];
            outlier_stat = new int[num_outliers[0]][2];
        }
        else {
            omega = EMPTY_DOUBLE_VECTOR;
            outlier_stat = EMPTY_INTEGER_ARRAY;
        }

        System.arraycopy(omegaTmp, 0, omega, 0, num_outliers[0]);

        for (int i = 0; i < num_outliers[0]; i++) {
            System.arraycopy(outlierStatTmp[i], 0, outlier_stat[i], 0, 2);
        }

        System.arraycopy(parameters, 0, l_parameters, 0, size_params);
        isComputed = true;

    }

    /**
     * Computational method for performing AR model order selection using an
     * outlier model for a given seasonal period (s) and differencing order (d).
     *
     * @param p
     *          the autoregressive order.
     *
     * @param q
     *          the moving average order.
     *
     * @param s
     *          the period of the seasonal difference, default value is one.
     *
     * @param d
     *          the order of differencing, default value is zero.
     *
     * @throws IllegalArgumentException if p, q or d is negative, or if s is
     * less than 1.
     *
     * @throws MatrixSingularException if XTXSV produces a singular covariance matrix.
     *
     * @throws TooManyCallsException
     *           TooManyCallsException occurs when the maximum number of iterations are reached for the nonlinear system of equations that need to be solved. Try using a different initial guess.
     *
     * @throws IncreaseErrRelException
     *           IncreaseErrRelException occurs if increasing the precision won't reduce the error further when the user requests a very high precision. Decrease precision.
     *
     * @throws NewInitialGuessException
     *           NewInitialGuessException occurs when the next iterate fails to decrease the function. Try a nearby initial guess to avoid the difficulty.
     *
     * @throws IllConditionedException
     *            IllConditionedException occurs when the system of equations is too ill-conditioned for the given precision. Decrease precision or try a different initial guess.
     *
     * @throws TooManyITNException
     *           TooManyITNException occurs when the user request is too demanding. Reduce the relative error, increase the maximum number of iterations, or supply a better initial guess.
     *
     * @throws TooManyFcnEvalException
     *           TooManyFcnEvalException occurs when the user function cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or check the function for errors.
     *
     * @throws TooManyJacobianEvalException
     *           TooManyJacobianEvalException occurs when the Jacobian cannot be evaluated any more due to excessive number of evaluations. Set a different initial guess or supply analytic Jacobian.
     *
     * @throws NoProgressException
     *           NoProgressException occurs when the method iterates but no progress is being made. Supply a different initial guess or check functions for errors.
     *
     * @throws TriangularMatrixSingularException
     *           TriangularMatrixSingularException occurs when the system is singular as the Jacobian. Set a different initial guess.
     *
     * @throws NonInvertibleException
     *            NonInvertibleException occurs when the process is not invertible. The estimated moving average parameters result in a noninvertible process. This may happen if an estimate of a moving average parameter is 1 or -1.
     *
     * @throws NonStationaryException
     *           NonStationaryException occurs when the process is not stationary. The estimated autoregressive parameters result in a nonstationary process. This may happen if an estimate of an autoregressive parameter is 1 or -1.
     *
     * @throws InitialMAException
     *           InitialMAException occurs when an error occurs while trying to compute initial parameter estimates using a MA(q) model. Try suppliying starting guesses for the coefficients or adjust start-up parameters.
     *
     * @throws DidNotConvergeException
     *          DidNotConvergeException occurs when 1.0 is an eigenvalue and the QR procedure does not converge.
     *
     * @throws  SingularMatrixException
     *           arma_model_outlier_diagnose cannot be solve the linear system using Cholesky.
     *
     * @throws  NotSPDException
     *          The following function arma_outlier_conditions cannot be solved using Cholesky.
     *
     * @throws NoAcceptableModelFoundException
     *          No valid model was found.
     *
     * @see  ARMAMaxLikelihood.NonStationaryException
     * @see  ARMAMaxLikelihood.NonInvertibleException
     * @see  ARMAMaxLikelihood.InitialMAException
     */
    public final void compute(int p, int q, int s, int d)
        throws ARMA.MatrixSingularException
        , ARMA.TooManyCallsException
        , ARMA.IncreaseErrRelException
        , ARMA.NewInitialGuessException
        , ARMA.IllConditionedException
        , ARMA.TooManyITNException
        , ARMA.TooManyFcnEvalException
        , ARMA.TooManyJacobianEvalException
        , ARMA.NoProgressException
        , ARAutoUnivariate.TriangularMatrixSingularException
        , ARMAMaxLikelihood.NonInvertibleException
        , ARMAMaxLikelihood.NonStationaryException
        , ARMAMaxLikelihood.InitialMAException
        , ZeroPolynomial.DidNotConvergeException
        , SingularMatrixException
        , Cholesky.NotSPDException
        , NoAcceptableModelFoundException
    {
        final int method = 3;

        int[] orderAR = new int[0];
        int[] orderMA = new int[0];

        if (p < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                                                   new Object[]{"p",
                                                   new Integer(p)});
        }

        if (q < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                                                   new Object[]{"q",
                                                   new Integer(q)});
        }

        if (s < 1) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "NotPositive", new Object[]{"s",
                                                 new Integer(s)});
        }

        if (d < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                                                   new Object[]{"d",
                                                   new Integer(d)});
        }
        double[] parameters = new double[1 + p + q];
        int[][] outlierStatTmp = new int[nObsActual][2];
        double[] omegaTmp = new double[nObsActual];
        num_outliers[0] = 0;
        // Method 3 reads the model to fit from optimumModel, so it must be filled before the
        // driver call.
        optimumModel[0] = p;
        optimumModel[1] = q;
        optimumModel[2] = s;
        optimumModel[3] = d;
        l_auto_arima_driver(
            nObsActual, l_x, l_times, method, l_maxARLag, optimumModel,
            l_delta, l_critical, l_epsilon, res_sigma, num_outliers,
            outlierStatTmp, parameters, l_aic, l_aicc, l_bic, res_series,
            omegaTmp, out_free_series, l_gapFreeSeries, l_completeTimes,
            orderAR, orderMA, l_periods, l_orders, l_infoCriterion,
            l_relativeError);
        // The fitted model is the one requested, so the size comes from p and q directly.
        int size_params = 1 + p + q;

        l_parameters = new double[size_params];

        if (num_outliers[0] > 0) {
            omega = new double[num_outliers[0]];
            outlier_stat = new int[num_outliers[0]][2];
        }
        else {
            omega = EMPTY_DOUBLE_VECTOR;
            outlier_stat = EMPTY_INTEGER_ARRAY;
        }

        System.arraycopy(omegaTmp, 0, omega, 0, num_outliers[0]);

        for (int i = 0; i < num_outliers[0]; i++) {
            System.arraycopy(outlierStatTmp[i], 0, outlier_stat[i], 0, 2);
        }

        System.arraycopy(parameters, 0, l_parameters, 0, size_params);

        isComputed = true;
    }

    /**
     * Sets the periods to use for differencing.
     *
     * @param periods
     *          indicates the seasonal differencing. One value for each period.
     *          periods[i] = s_i for i=0...d-1. Default is [1]. Values must be greater than zero.
     *
     * @throws IllegalArgumentException if periods parameter contains non-positive values.
     */
    public void setPeriods(int[] periods) {
        int dLength = periods.length;

        // An empty array restores the default single period 1.
        if (dLength == 0) {
            l_periods = new int[1][1];
            l_periods[0][0] = 1;

        }
        else {
            // Stored as a column [k][1], the shape passed on to ARSeasonalFit.
            l_periods = new int[dLength][1];

            for (int i = 0; i < dLength; i++) {
                if (periods[i] <= 0) {
                    Messages.throwIllegalArgumentException(
                        "com.telvovio.stat", "NotPositive",
                        new Object[]{"periods[" + i + "]",
                                     new Integer(periods[i])});
                }
                else {
                    l_periods[i][0] = periods[i];
                }
            }
        }
    }

    /**
     * Sets the order of differencing to use.
     *
     * @param orders
     *          indicates the order of regular differencing. One value for each period.
     *          orders[i] = d_i for i=0...d-1. Default is [0]. Values must be greater than or equal to zero.
     *
     * @throws IllegalArgumentException if orders parameter contains negative values.
     */
    public void setDifferenceOrders(int[] orders) {
        int dLength = orders.length;

        // An empty array restores the default single order 0.
        if (dLength == 0) {
            l_orders = new int[1][1];
            l_orders[0][0] = 0;
        }
        else {
            l_orders = new int[dLength][1];
            for (int i = 0; i < dLength; i++) {
                if (orders[i] < 0) {
                    Messages.throwIllegalArgumentException(
                        "com.telvovio.stat", "Negative",
                        new Object[]{"orders[" + i + "]", new Integer(orders[i])});
                }
                 else {
                     l_orders[i][0] = orders[i];
                 }
             }

        }
    }

    /**
     * Sets the maximum AR lag.
     *
     * @param maxARLag the maximum AR lag, default is 10.
     * Note: maxlag accompanies this optional, missing values are filled if necessary.
     *
     * @throws IllegalArgumentException if maxlag is less than 1, or greater or
     * equal to the number of observations.
     */
    public void setMaximumARLag(int maxARLag) {
        // The upper bound uses the gap-filled length, not the number of supplied points.
        if (maxARLag < 1 || maxARLag >= nObsActual) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "GreaterEqual",
                new Object[]{"maxARLag", new Integer(maxARLag), "1",
                             new Integer(nObsActual - 1)});
        }

        l_maxARLag = maxARLag;
    }

    /**
     * Get the optimum model order (AR order, MA order, s -- period, d -- regular differencing).
     *
     * @return int[] Optimum model order.
     * @throws IllegalStateException
     *         <br>&nbsp;&nbsp;&nbsp;&nbsp;  To call the above method, 1 of the 3 compute methods: compute(int), compute(int,int,int,int), or compute(int[], int[]) must be called first.
     */
    public int[] getOptimumModelOrder() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getOptimumModelOrder"});
        }

        int[] temp = new int[4];
        System.arraycopy(optimumModel, 0, temp, 0, 4);
        return temp;
    }

    /**
     * Sets the percentage points of the assumed prior beta distribution on the outlier
     * position.
     *
     * @param delta
     *          See the details below.
     *
     * <p>
     * Specifically, at time 't', outlier has occurred with probability (1-delta). Otherwise
     * no outlier has occurred at time 't', with probability 'delta'. The
     * absolute value of the difference between a potentially outlying
     * observation and its projection is compared to some critical value.
     *
     * @throws IllegalArgumentException if delta is less than or equal to 0, or greater than or equal to 1.
     */
    public void setDelta(double delta) {
        if (delta <= 0 || delta >= 1) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "GreaterLess",
                new Object[]{"delta", new Double(delta), new Double(0),
                             new Double(1)});
        }
        l_delta = delta;
    }

    /**
     * Sets the critical value for a potential outlier.
     * The default is 3.
     *
     * @param critical
     *          The critical value.
     *
     * @throws IllegalArgumentException if critical value is less than or equal to 0.
     */
    public void setCriticalValue(double critical) {
        if (critical <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[]{"critical", new Double(critical)});
        }
        l_critical = critical;
    }

    /**
     * Sets the accuracy tolerance, or half width of confidence interval, for iterative parameter estimation.
     * @param epsilon
     *          The accuracy tolerance.
     *
     * @throws IllegalArgumentException if epsilon is less than or equal to 0.
     */
    public void setAccuracyTolerance(double epsilon) {
        if (epsilon <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[]{"epsilon", new Double(epsilon)});
        }

        l_epsilon = epsilon;
    }

    /**
     * Sets the requested relative error for function computation. The default value is
     * 2.220446049250313e-12.
     *
     * @param relativeError
     *          the relative error for function computation.
     *
     * @throws IllegalArgumentException if relativeError parameter is less than or equal to 0.
     */
    public void setRelativeError(double relativeError) {
        if (relativeError <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[]{"relativeError", new Double(relativeError)});
        }
        l_relativeError = relativeError;
    }

    /**
     * Returns the residual <em>standard error</em>.
     *
     * @return double
     *
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double getResidualStandardError() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getResidualStandardError"});
        }

        return res_sigma[0];
    }

    /**
     * Returns the residuals for the
     * selected model.
     *
     * @return
     *          The residual array.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double[] getResiduals() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getResiduals"});
        }

        // Every getter returns a fresh copy, so callers cannot alter the stored results.
        double[] temp = new double[nObsActual];
        System.arraycopy(res_series, 0, temp, 0, nObsActual);
        return temp;
    }

    /**
     * Returns the number of outliers detected.
     *
     * @return number of outliers.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public int getNumberOfOutliers() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getNumberOfOutliers"});
        }

        return num_outliers[0];
    }

    /**
     * Returns the outliers types. Allowed values are INNOVATIONAL, ADDITIVE,
     * LEVEL_SHIFT, TEMPORARY_CHANGE and UNABLE_TO_IDENTIFY.
     *
     * @return outlier statistics parameter array, which gives the outlier position and type
     * for each outlier. It is dimensioned [num_outliers][2].
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public int[][] getOutlierStatistics() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getOutlierStatistics"});
        }

        // Column 0 is the time point and column 1 is the outlier type code. When there are no
        // outliers, the shared zero-length array is returned.
        int[][] ret;
        if (num_outliers[0] > 0) {
            ret = new int[num_outliers[0]][2];
            for (int i = 0; i < num_outliers[0]; i++) {
                System.arraycopy(outlier_stat[i], 0, ret[i], 0, 2);
            }
        }
        else {
            ret = EMPTY_INTEGER_ARRAY;
        }

        return ret;
    }

    /**
     * Returns Akaike's information criterion.
     *
     * @return Akaike's information criterion "AIC".
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double getAIC() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getAIC"});
        }

        return l_aic[0];
    }

    /**
     * Returns Akaike's information criterion corrected.
     *
     * @return Akaike's information criterion corrected "AICC".
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double getAICC() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getAICC"});
        }

        return l_aicc[0];
    }

    /**
     * Returns the Bayesian information criterion.
     *
     * @return the Bayesian information criterion "BIC".
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double getBIC() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getBIC"});
        }

        return l_bic[0];
    }

    /**
     * Sets the model selection criterion under the auto selection
     * method.
     *
     * @param infoCriterion
     *                int value.  Valid values are AIC, AICC, and BIC.
     * <br>AIC&nbsp;-&nbsp;Akaike's information criterion.  Default value.
     * <br>AICC&nbsp;-&nbsp;Akaike's information criterion corrected.
     * <br>BIC&nbsp;-&nbsp;Bayesian information criterion (Schwarz).
     *
     * @throws IllegalArgumentException if infoCriterion is less than 0 or greater than 2.
     */
    public void setModelSelectionCriterion(int infoCriterion) {
        // Valid values are 0, 1 and 2, matching the AIC, AICC and BIC constants.
        if (infoCriterion < 0 || infoCriterion > 2) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "GreaterEqual",
                new Object[]{"infoCriterion", new Integer(infoCriterion), "0",
                             "2"});
        }

        l_infoCriterion = infoCriterion;
    }

    /**
     * Returns the fitted MA parameters.
     *
     * @return MA parameters values.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double[] getMA() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getMA"});
        }

        int ordr_ar = optimumModel[0];
        int ordr_ma = optimumModel[1];
        double[] temp;

        // MA coefficients follow the constant and the AR_p terms in l_parameters, so they start at
        // offset 1 + p.
        if (ordr_ma > 0) {
            temp = new double[ordr_ma];
            System.arraycopy(l_parameters, 1 + ordr_ar, temp, 0, ordr_ma);
        }
        else {
            temp = EMPTY_DOUBLE_VECTOR;
        }

        return temp;
    }

    /**
     * Returns the fitted AR parameters.
     *
     * @return AR parameters values.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double[] getAR() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getAR"});
        }

        int ordr_ar = optimumModel[0];
        double[] temp;

        if (ordr_ar > 0) {
            temp = new double[ordr_ar];
            // AR coefficients start right after the constant at offset 0.
            System.arraycopy(l_parameters, 1, temp, 0, ordr_ar);
        }
        else {
            temp = EMPTY_DOUBLE_VECTOR;
        }

        return temp;
    }

    /**
     * Returns the constant term of the model.
     *
     * @return the constant term of the model.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double getConstant() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getConstant"});
        }

        return l_parameters[0];
    }

    /**
     * Returns the complete time series with the missing values replaced.
     *
     * @return the complete time series with the missing values replaced.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double[] getCompleteTimeSeries() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getCompleteTimeSeries"});
        }

        double[] temp = new double[nObsActual];
        System.arraycopy(l_gapFreeSeries, 0, temp, 0, nObsActual);
        return temp;
    }

    /**
     * Returns the times corresponding to values in the gap-free series.
     *
     * @return a vector of times corresponding to values in the gap-free series.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public int[] getCompleteTimes() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getCompleteTimes"});
        }

        int[] temp = new int[nObsActual];
        System.arraycopy(l_completeTimes, 0, temp, 0, nObsActual);
        return temp;
    }

    /**
     * Returns the outlier-free time series of values.
     *
     * @return the outlier-free series.
     * @throws IllegalStateException
     *           To call this method, 1 of the 3 compute methods must be called first.
     */
    public double[] getOutlierFreeSeries() {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"getOutlierFreeSeries"});
        }

        double[] temp = new double[nObsActual];
        System.arraycopy(out_free_series, 0, temp, 0, nObsActual);
        return temp;
    }

    /**
     * Computes forecasts and related statistics for univariate time series.
     *
     * @param nForecast
     *          the number of forecasts to compute.
     *
     * @throws IllegalStateException To call this method, 1 of the 3 compute methods must be called first.
     * @throws IllegalArgumentException if nForecast is less than 1.
     */
    public final void forecast(int nForecast) {
        if (!isComputed) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[]{"forecast"});
        }

        if (nForecast <= 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "NotLargeEnough",
                new Object[]{"nForecast", new Integer(nForecast),
                             new Integer(0)});
        }

        // Scratch tables have three columns: forecast, confidence half width and psi weight, as
        // filled by l_ts_outlier_forecast_driver.
        double[] out_free_forecast = new double[nForecast];
        double[] outlier_forecasts = new double[nForecast];
        double[][] residTable = new double[nForecast][3];
        double[][] resid_withoutTable = new double[nForecast][3];
        l_outfree_forecast = new double[nForecast];
        l_outlier_forecast = new double[nForecast];
        l_psi_weights = new double[nForecast];
        l_dev = new double[nForecast];

        // Forecasts start from the outlier-free series and the residuals of the last compute call,
        // together with its fitted parameters.
        l_ts_outlier_forecast_driver(
            nObsActual, out_free_series, optimumModel, outlier_stat, omega,
            res_series, out_free_forecast, outlier_forecasts, nForecast,
            num_outliers[0], l_delta, residTable, resid_withoutTable,
            l_confidence, l_parameters);

        for (int i = 0; i < nForecast; i++) {
            l_outfree_forecast[i] = resid_withoutTable[i][0];
            l_outlier_forecast[i] = residTable[i][0];
            // l_dev holds the confidence half width, the quantile times the standard error, taken
            // from the outlier-free table.
            l_dev[i] = resid_withoutTable[i][1];
            l_psi_weights[i] = resid_withoutTable[i][2];
        }
        isForecasted = true;
    }

    /**
     * Sets the confidence of the forecast.
     *
     * @param confidence the confidence of the forecast. Values must be greater than zero and less than 1. Default is 0.95.
     *
     * @throws IllegalArgumentException if value does not lie in the range (0,1).
     */
    public void setConfidence(double confidence) {
        if (confidence <= 0 || confidence >= 1) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.stat", "GreaterLess",
                new Object[]{"confidence", new Double(confidence),
                             new Double(0), new Double(1)});
        }

        // Stored in percent, so 0.95 becomes 95. This matches the default and the percent argument
        // of the forecast driver.
        l_confidence = confidence * 100;
    }

    /**
     * Returns the forecasts standard deviations.
     *
     * @return the forecasts standard deviations.
     *
     * @throws IllegalStateException if forecast method is not called first.
     */
    public double[] getDeviations() {
        if (!isForecasted) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat", "CallMethodFirst",
                new Object[]{"forecast", "getDeviations"});
        }

        int len = l_dev.length;
        double[] temp = new double[len];
        System.arraycopy(l_dev, 0, temp, 0, len);
        return temp;
    }

    /**
     * Returns the multi-step ahead forecasts.
     *
     * @return the multi-step ahead forecasts.
     *
     * @throws IllegalStateException if forecast method is not called first.
     */
    public double[] getForecast() {
        if (!isForecasted) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat", "CallMethodFirst",
                new Object[]{"forecast", "getForecast"});
        }

        int len = l_outlier_forecast.length;
        double[] temp = new double[len];
        System.arraycopy(l_outlier_forecast, 0, temp, 0, len);
        return temp;
    }

    /**
     * Returns the outlier-free forecasts.
     *
     * @return the outlier-free forecasts.
     *
     * @throws IllegalStateException if forecast method is not called first.
     */
    public double[] getOutlierFreeForecast() {
        if (!isForecasted) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat", "CallMethodFirst",
                new Object[]{"forecast", "getOutlierFreeForecast"});
        }

        int len = l_outfree_forecast.length;
        double[] temp = new double[len];
        System.arraycopy(l_outfree_forecast, 0, temp, 0, len);
        return temp;
    }

    /**
     * Returns the first psi weights (psi_1, .... psi_nForecast).
     *
     * @return the first psi weights (psi_1, .... psi_nForecast).
     * @throws IllegalStateException if forecast method is not called first.
     */
    public double[] getPsiWeights() {
        if (!isForecasted) {
            Messages.throwIllegalStateException(
                "com.telvovio.stat", "CallMethodFirst",
                new Object[]{"forecast", "getPsiWeights"});
        }

        int len = l_psi_weights.length;
        double[] temp = new double[len];
        System.arraycopy(l_psi_weights, 0, temp, 0, len);
        return temp;
    }

    // *****************************************************************
    // *** Private methods
    // *****************************************************************

    private void l_auto_arima_driver
        (
            int n,
            double[] x,
            int[] times,
            int method, // indicates method to use
            int maxLag, // self seleted ar maximum
            int[] model, // outputs model
            double delta, // prior dbeta percentage
            double critvalue, // critical value
            double epsilon, // estimation convergence tolerance
            double[] res_sigma, // standard error of the regression
            int[] num_outliers, // number of outliers
            int[][] outlier_stat, // outlier statistics parameter array
            double[] parameters, // parameter array
            double[] l_aic, // Akaikes information criterion
            double[] l_aicc, // Akaikes information criterion corrected
            double[] l_bic, // Bayesian information criterion
            double[] res_series,
            double[] omega, // outlier regression parameter array
            double[] out_free_s, // outlier-free series
            double[] x_cmplt, // complete series
            int[] completeTimes,
            int[] orderAR, // arma order ar paramater
            int[] orderMA, // arma order ma paramater
            int[][] periods, // array of period orders
            int[][] orders, // array of regular and seasonal difference orders
            int l_infoCriterion, // information criterion to use
            double relativeError
        )
        throws ARMA.MatrixSingularException,
               ARMA.TooManyCallsException,
               ARMA.IncreaseErrRelException,
               ARMA.NewInitialGuessException,
               ARMA.IllConditionedException,
               ARMA.TooManyITNException,
               ARMA.TooManyFcnEvalException,
               ARMA.TooManyJacobianEvalException,
               ARMA.NoProgressException,
               ARAutoUnivariate.TriangularMatrixSingularException,
               ARMAMaxLikelihood.NonInvertibleException,
               ARMAMaxLikelihood.NonStationaryException,
               ARMAMaxLikelihood.InitialMAException,
               ZeroPolynomial.DidNotConvergeException,
               SingularMatrixException,
               Cholesky.NotSPDException,
               NoAcceptableModelFoundException
    {
        int ardefault, madefault;
        double aic = Double.POSITIVE_INFINITY;
        double aicc = Double.POSITIVE_INFINITY;
        double bic = Double.POSITIVE_INFINITY;
        double[] res_series_tmp = null;
        double[] omega_tmp = null;
        int[][] outlier_stat_tmp = (int[][]) null;
        double[] out_free_s_tmp = null;
        int npara = 0;
        int num = 0;

        // Gaps in the time points are filled first, with missing-value method 3 and the AR lag
        // limit. Every model below is fitted to this complete series, not to the raw x.
        ARMAEstimateMissing arme =
            new ARMAEstimateMissing(times, x);

        arme.setMaxlag(maxLag);
        arme.setMissingValueMethod(3);
        double[] xcomplete = arme.getCompleteTimeSeries();
        // The complete series covers every integer time from times[0] on, for n = nObsActual
        // points. Times {3, 4, 7} become {3, 4, 5, 6, 7}.
        completeTimes[0] = times[0];
        x_cmplt[0] = xcomplete[0];

        for (int i = 1; i < n; i++) {
            x_cmplt[i] = xcomplete[i];
            completeTimes[i] = completeTimes[i - 1] + 1;

        }

        // Method 1: ARSeasonalFit chooses the AR order, s and d. The MA order is fixed at 0, and
        // the outlier model is then fitted with that order.
        if (method == 1) {
            ARSeasonalFit arsfit = new ARSeasonalFit(maxLag, periods, x_cmplt);
            arsfit.setDInitial(orders);
            arsfit.setExclude(false);
            arsfit.setCenter(2);
            arsfit.setModelSelectionCriterion(l_infoCriterion);
            arsfit.getNLost();
            arsfit.compute();

            int[] optimum_d = arsfit.getOptimumD();
            int[] optimum_s = arsfit.getOptimumS();

            ardefault = arsfit.getAROrder();
            madefault = 0;

            int ls = optimum_s[0];
            int ld = optimum_d[0];

            model[0] = ardefault;
            model[1] = madefault;
            model[2] = ls;
            model[3] = ld;

            ARMAOutlierIdentification outlierIdentification =
                new ARMAOutlierIdentification(x_cmplt);

            outlierIdentification.setDelta(delta);
            outlierIdentification.setCriticalValue(critvalue);
            outlierIdentification.setAccuracyTolerance(epsilon);
            outlierIdentification.setRelativeError(relativeError);

            outlierIdentification.compute(model);

            res_series_tmp = outlierIdentification.getResidual();

            num_outliers[0] = outlierIdentification.getNumberOfOutliers();
            res_sigma[0] = outlierIdentification.getResidualStandardError();
            outlier_stat_tmp = outlierIdentification.getOutlierStatistics();
            omega_tmp = outlierIdentification.getOmegaWeights();

            l_aic[0] = outlierIdentification.getAIC();
            l_aicc[0] = outlierIdentification.getAICC();
            l_bic[0] = outlierIdentification.getBIC();

            out_free_s_tmp = outlierIdentification.getOutlierFreeSeries();

            System.arraycopy(res_series_tmp, 0, res_series, 0, n);
            System.arraycopy(out_free_s_tmp, 0, out_free_s, 0, n);
            if (num_outliers[0] > 0) {
                System.arraycopy(omega_tmp, 0, omega, 0, num_outliers[0]);
            }

            for (int i = 0; i < num_outliers[0]; i++) {
                System.arraycopy(outlier_stat_tmp[i], 0, outlier_stat[i], 0, 2);
            }

            parameters[0] = outlierIdentification.getConstant();

            if (ardefault > 0) {
                System.arraycopy(outlierIdentification.getAR(), 0, parameters, 1, ardefault);
            }
        }

        if (method == 2) {
            // With a single period and a single differencing order, the given s and d are used as
            // is. Otherwise ARSeasonalFit chooses s and d from the candidates, using maxLag.
            if (periods.length == 1 && orders.length == 1) {
                int ls = periods[0][0];
                int ld = orders[0][0];
                model[2] = ls;
                model[3] = ld;
            }
            else {
                ARSeasonalFit arsfit = new ARSeasonalFit(maxLag, periods, x_cmplt);
                arsfit.setDInitial(orders);
                arsfit.setExclude(false);
                arsfit.setCenter(2);
                arsfit.setModelSelectionCriterion(l_infoCriterion);

                arsfit.compute();
                arsfit.getNLost();

                int[] optimum_d = arsfit.getOptimumD();
                int[] optimum_s = arsfit.getOptimumS();

                ardefault = arsfit.getAROrder();
                madefault = 0;
                int ls = optimum_s[0];
                int ld = optimum_d[0];
                model[2] = ls;
                model[3] = ld;
            }
        }

        // Grid search over every (orderAR[k], orderMA[l]) pair. The pair with the strictly
        // smallest selected criterion wins, so ties keep the earlier pair in orderAR-major order.
        // A NaN criterion never wins.
        if (method == 2) {
            int t_1 = 0;
            int t_0 = 0;
            // -1 marks "no model accepted yet". It stays -1 if every fit throws or no criterion
            // drops below +infinity, and that leads to NoAcceptableModelFoundException below.
            int ordr_ar = -1;
            int ordr_ma = -1;


            ARMAOutlierIdentification outlierIdentification = new ARMAOutlierIdentification(x_cmplt);
            outlierIdentification.setDelta(delta);
            outlierIdentification.setCriticalValue(critvalue);
            outlierIdentification.setAccuracyTolerance(epsilon);
            outlierIdentification.setRelativeError(relativeError);

            int par1 = orderAR.length;
            int par2 = orderMA.length;

            for (int k = 0; k < par1; k++) {
                for (int l = 0; l < par2; l++) {
                    model[0] = orderAR[k];
                    model[1] = orderMA[l];
                    t_0 = model[0];
                    t_1 = model[1];

                    // An IMSLException from one candidate only skips that pair. The search
                    // continues, and unlike method 3 the failure is not passed to the caller.
                    try {

                        outlierIdentification.compute(model);

                        // calling getters would only return the values for the last model
                        // so we save the values for the model only if the criterion is met.

                        l_aic[0] = outlierIdentification.getAIC();
                        l_aicc[0] = outlierIdentification.getAICC();
                        l_bic[0] = outlierIdentification.getBIC();

                        if (l_infoCriterion == AIC) {
                            if (l_aic[0] < aic) {
                                res_series_tmp = outlierIdentification.getResidual();
                                num_outliers[0] = outlierIdentification.getNumberOfOutliers();
                                res_sigma[0] = outlierIdentification.getResidualStandardError();
                                outlier_stat_tmp = outlierIdentification.getOutlierStatistics();
                                omega_tmp = outlierIdentification.getOmegaWeights();
                                out_free_s_tmp = outlierIdentification.getOutlierFreeSeries();
                                // Only a winning fit writes into parameters. Entries beyond 1 + p
                                // + q that an earlier, larger winner left behind are never copied
                                // out, because compute copies exactly 1 + optimum p + optimum q
                                // values.
                                parameters[0] = outlierIdentification.getConstant();

                                if (model[0] > 0) {
                                    System.arraycopy(outlierIdentification.getAR(), 0, parameters, 1, t_0);
                                }

                                if (model[1] > 0) {
                                    System.arraycopy(outlierIdentification.getMA(), 0, parameters, 1 + t_0, t_1);
                                }

                                aic = l_aic[0];
                                aicc = l_aicc[0];
                                bic = l_bic[0];

                                ordr_ar = model[0];
                                ordr_ma = model[1];
                            }
                        }

                        if (l_infoCriterion == AICC) {
                            if (l_aicc[0] < aicc) {
                                res_series_tmp = outlierIdentification.getResidual();
                                num_outliers[0] = outlierIdentification.getNumberOfOutliers();
                                res_sigma[0] = outlierIdentification.getResidualStandardError();
                                outlier_stat_tmp = outlierIdentification.getOutlierStatistics();
                                omega_tmp = outlierIdentification.getOmegaWeights();
                                out_free_s_tmp = outlierIdentification.getOutlierFreeSeries();
                                parameters[0] = outlierIdentification.getConstant();

                                if (model[0] > 0) {
                                    System.arraycopy(outlierIdentification.getAR(), 0, parameters, 1, t_0);
                                }

                                if (model[1] > 0) {
                                    System.arraycopy(outlierIdentification.getMA(), 0, parameters, 1 + t_0, t_1);
                                }

                                aic = l_aic[0];
                                aicc = l_aicc[0];
                                bic = l_bic[0];
                                ordr_ar = model[0];
                                ordr_ma = model[1];
                            }
                        }

                        if (l_infoCriterion == BIC) {
                            if (l_bic[0] < bic) {
                                res_series_tmp = outlierIdentification.getResidual();
                                num_outliers[0] = outlierIdentification.getNumberOfOutliers();
                                res_sigma[0] = outlierIdentification.getResidualStandardError();
                                outlier_stat_tmp = outlierIdentification.getOutlierStatistics();
                                omega_tmp = outlierIdentification.getOmegaWeights();
                                out_free_s_tmp = outlierIdentification.getOutlierFreeSeries();
                                parameters[0] = outlierIdentification.getConstant();

                                if (model[0] > 0) {
                                    System.arraycopy(outlierIdentification.getAR(), 0, parameters, 1, t_0);
                                }

                                if (model[1] > 0) {
                                    System.arraycopy(outlierIdentification.getMA(), 0, parameters, 1 + t_0, t_1);
                                }

                                aic = l_aic[0];
                                aicc = l_aicc[0];
                                bic = l_bic[0];

                                ordr_ar = model[0];
                                ordr_ma = model[1];
                            }
                        }
                    }
                    catch (IMSLException e) {
                    }

                }
            }

            model[0] = ordr_ar;
            model[1] = ordr_ma;

            // No pair in the grid produced a usable fit.
            if (model[0] < 0 || model[1] < 0) {
                throw new NoAcceptableModelFoundException("AutoARIMA.NoAcceptableModel", null);
            }

            // res_series_tmp and the other saved results are non-null here, because ordr_ar >= 0
            // means at least one candidate won.
            System.arraycopy(res_series_tmp, 0, res_series, 0, n);
            System.arraycopy(out_free_s_tmp, 0, out_free_s, 0, n);
            if (num_outliers[0] > 0) {
                System.arraycopy(omega_tmp, 0, omega, 0, num_outliers[0]);
            }

            for (int i = 0; i < num_outliers[0]; i++) {
                System.arraycopy(outlier_stat_tmp[i], 0, outlier_stat[i], 0, 2);
            }

            // Restores the criteria of the selected model. The variables aic, aicc and bic were
            // updated together with each new winner.
            l_aic[0] = aic;
            l_aicc[0] = aicc;
            l_bic[0] = bic;
        }

        // Method 3: the caller's {p, q, s, d} is fitted once. Any exception from the fit
        // propagates to the caller.
        if (method == 3) {
            int par1 = model[0];
            int par2 = model[1];

            ARMAOutlierIdentification outlierIdentification = new ARMAOutlierIdentification(
                x_cmplt);

            outlierIdentification.setDelta(delta);
            outlierIdentification.setCriticalValue(critvalue);
            outlierIdentification.setAccuracyTolerance(epsilon);
            outlierIdentification.setRelativeError(relativeError);

            outlierIdentification.compute(model);

            res_series_tmp = outlierIdentification.getResidual();
            num_outliers[0] = outlierIdentification.getNumberOfOutliers();
            res_sigma[0] = outlierIdentification.getResidualStandardError();

            int[][] outlier_stat_tpm = outlierIdentification.getOutlierStatistics();
            double[] omega_tpm = outlierIdentification.getOmegaWeights();
            l_aic[0] = outlierIdentification.getAIC();
            l_aicc[0] = outlierIdentification.getAICC();

            l_bic[0] = outlierIdentification.getBIC();
            double[] out_free_tpm = outlierIdentification.getOutlierFreeSeries();

            System.arraycopy(res_series_tmp, 0, res_series, 0, n);
            System.arraycopy(out_free_tpm, 0, out_free_s, 0, n);

            if (num_outliers[0] > 0) {
                System.arraycopy(omega_tpm, 0, omega, 0, num_outliers[0]);
            }

            for (int i = 0; i < num_outliers[0]; i++) {
                System.arraycopy(outlier_stat_tpm[i], 0, outlier_stat[i], 0, 2);
            }

            parameters[0] = outlierIdentification.getConstant();

            if (par1 > 0) {
                System.arraycopy(outlierIdentification.getAR(), 0, parameters, 1, par1);
            }

            if (par2 > 0) {
                System.arraycopy(outlierIdentification.getMA(), 0, parameters, 1 + par1, par2);
            }
        }

        // Outlier positions come back relative to the gap-free series. This shift moves them onto
        // the caller's time axis, so a position of 1 maps to times[0].
        for (int i = 0; i < num_outliers[0]; i++) {
            outlier_stat[i][0] += times[0] - 1;
        }

    } //l_auto_arima_driver

    /**
     * <p>
     * Computes multi-step-ahead forecasts for univariate time series.
     * </p>
     *
     * <p>
     * Let
     * </p>
     *
     * <p>
     *  W_t&equals;&phi;(B)'(1&#45;B)^d(Z_t&#45;&gamma;_deterministic)
     * </p>
     *
     * <p>
     * where
     * </p>
     *
     * <p>
     * &phi;(B)&equals;(1&minus;&phi;_1B&minus;&#8230;&minus;&phi;_pB^p)
     * (1&minus;&phi;_sB^s&minus;&#8230;&minus;&phi;_psB^{ps})
     * </p>
     *
     * @param n
     *          size of input data.
     * @param x
     *          input data.
     * @param model
     *          the {p,q,s,d} order of the model.
     * @param outlier_stat
     *          outlier statistics parameter array.
     * @param omega
     *          specifies coefficients for outlier(s) forecast.
     * @param residuals
     *          array of size n, the residuals of the data.
     * @param outfree_forecasts
     *          array of size nForecast, returns the outlier-free forecasts.
     * @param outlier_forecast
     *          array of size nForecast, returns the forecast with outlier(s).
     * @param nForecast
     *          the number of forecasts.
     * @param num_outliers
     *          the number of outlier(s) in x.
     * @param delta
     *          the decay rate of a temporary change outlier.
     * @param residTable
     *          array of three columns with size nForecast, residTable[i][0] returns
     *          the forecast with outlier(s), residTable[i][1]
     *          the half width of the confidence interval of the i-th forecast
     *          and residTable[i][2] the value of the (i+1)-th psi weight for i&equals;0,..,nForecast&minus;1.
     * @param resid_withoutTable
     *          the same as residTable but for the outlier-free forecasts (resid_withoutTable).
     * @param confidence
     *          the confidence, in percent, for returned residTable and resid_withoutTable.
     * @param parameters
     *          the parameters of the model: constant, AR and MA coefficients.
     */
    private void l_ts_outlier_forecast_driver
        (
            int n,
            double[] x,
            int[] model,
            int[][] outlier_stat,
            double[] omega,
            double[] residuals,
            double[] outfree_forecasts,
            double[] outlier_forecast,
            int nForecast,
            int num_outliers,
            double delta,
            double[][] residTable,
            double[][] resid_withoutTable,
            double confidence,
            double[] parameters
        )
    {
        int p, q, s, d, i, ip1, k, j, iii;
        double variance;
        double qtt, q_weighted;
        p = model[0];
        q = model[1];
        s = model[2];
        d = model[3];
        double[] phi = new double[p + s * d + 1];
        // This array stores the 'phi*' AR coefficients, coefficients of the
        // expanded AR model of the seasonal and/or differenced time series.
        double[] rhoi = new double[n + nForecast + 1];
        // This array stores the psi weights of the model.
        // Compute the mean square error of the residuals
        variance = 0.0;
        // The mean square of the residuals. Only residuals from index max(p + s*d, q) on are
        // summed; for p = 1, s = 12, d = 1, q = 2 the sum starts at index 13. The square root is
        // taken later.
        for (i = Math.max(p + s * d, q); i < n; i++) {
            variance += (residuals[i] * residuals[i]);
        }
        // When the series is no longer than the start-up span the sum is empty and stays 0. The
        // guard then only keeps the division from dividing by zero or a negative count.
        if (n - Math.max(p + s * d, q) > 0) {
            variance /= (n - Math.max(p + s * d, q));
        }
        // Two-sided normal quantile from a confidence given in percent. 95 gives
        // inverseNormal(0.975), about 1.96.
        qtt = Cdf.inverseNormal(1.0 - (100.0 - confidence) * 0.01 / 2.0);

        // compute phi* coefficients and psi weights
        l_compute_psi(parameters, phi, rhoi, model, n + nForecast);

        // compute outlier-free forecasts
        l_compute_forecasts(n, nForecast, 0.0, model, outfree_forecasts, x, residuals, parameters, phi);
        // calc outlier-free forecasts and store for later use
        BLAS.copy(nForecast, outfree_forecasts, outlier_forecast);

        // compute the outlier forecast component
        for (k = 0; k < num_outliers; k++) {
            ip1 = outlier_stat[k][1];
            iii = outlier_stat[k][0] - l_times[0] + 1;
            // Innovational outliers (type 0) and unclassified ones propagate through the model's
            // psi weights. With n = 100, iii = 98 and j = 0 this adds omega[k] * rhoi[3]. Additive
            // outliers have no branch here and add nothing to the forecasts.
            if (ip1 == INNOVATIONAL || ip1 == UNABLE_TO_IDENTIFY) {
                for (j = 0; j < nForecast; j++) {
                    outlier_forecast[j] += omega[k] * rhoi[n - iii + j + 1];
                }
            }
            // A level shift persists, so its full size omega[k] is added to every forecast step.
            if (ip1 == LEVEL_SHIFT) {
                for (j = 0; j < nForecast; j++) {
                    outlier_forecast[j] += omega[k];
                }
            }
            // A temporary change decays geometrically. The same delta that setDelta stores as the
            // outlier prior is used as the decay rate, raised to n - iii + j + 1.
            if (ip1 == TEMPORARY_CHANGE) {
                for (j = 0; j < nForecast; j++) {
                    outlier_forecast[j] += omega[k] * Math.pow(delta, n - iii + j + 1);
                }
            }
        }

        // store the psi weights in the return argument
        for (j = 0; j < nForecast; j++) {
            // Column 2 of both tables holds psi_1 .. psi_nForecast, that is rhoi[1 ..], not psi_0.
            residTable[j][2] = rhoi[j + 1];
            resid_withoutTable[j][2] = rhoi[j + 1];
        }

        // compute standard error for forecasts
        q_weighted = 0.0;
        // Step 1 has no psi term. This line requires nForecast >= 1, which forecast() checks
        // before calling.
        residTable[0][1] = qtt * Math.sqrt(variance);
        resid_withoutTable[0][1] = qtt * Math.sqrt(variance);

        // The half width for step k uses psi_1 .. psi_(k-1): qtt * sqrt(sigma^2 * (1 + psi_1^2 +
        // ... + psi_(k-1)^2)). With sigma^2 = 4, psi_1 = 0.5 and 95% confidence, step 1 gives 1.96
        // * 2 = 3.92 and step 2 gives 1.96 * sqrt(5), about 4.38.
        for (k = 2; k <= nForecast; k++) {
            q_weighted += Math.pow((residTable[k - 2][2]), 2.0);
            residTable[k - 1][1] = qtt * Math.sqrt((1.0 + q_weighted) * variance);
            resid_withoutTable[k - 1][1] = qtt * Math.sqrt((1.0 + q_weighted) * variance);
        }
        // include outliers with outlier-free forecasts
        for (j = 0; j < nForecast; j++) {
            // Both tables share the same interval widths and psi weights. They differ only in
            // column 0, the forecast with or without outlier effects.
            residTable[j][0] = outlier_forecast[j];
            resid_withoutTable[j][0] = outfree_forecasts[j];
        }
    } // l_ts_outlier_forecast_driver

    /**
     * Compute the forecasts of a given time series
     *
     * @param n
     *            an integer, the number of data values.
     * @param nforecasts
     *            an integer, number of quantities to forecast.
     * @param constant
     *            a double; replaced by the constant term parameters[0].
     * @param model
     *            the {p,q,s,d} order of the model.
     * @param forecast
     *            a double, nforecasts array of forecasts.
     * @param x
     *            the time series.
     * @param residuals
     *            the residuals of the time series.
     * @param parameters
     *            the constant, AR and MA parameters of the model.
     * @param phi
     *            the p+s*d expanded autoregressive coefficients of the model.
     */
    private void l_compute_forecasts(int n, int nforecasts, double constant, int[] model, double[] forecast,
            double[] x, double[] residuals, double[] parameters, double[] phi) {
        int p, q, s, d, h, i, j;
        p = model[0]; // order of ar
        q = model[1]; // order of ma
        s = model[2]; // order of seasonal
        d = model[3]; // order of regular difference
        // The constant argument is always overwritten here, so the value a caller passes has no
        // effect.
        constant = parameters[0]; // regression constant
        // Forecast h is stored at index h - 1. The constant, the expanded AR terms and the
        // known-residual MA terms are summed in that order.
        for (h = 1; h <= nforecasts; h++) {
            i = h - 1;

            // find constant contributions to forecast
            forecast[i] = constant;

            // find AR contributions to forecast
            for (j = 1; j <= p + s * d; j++) {
                // While the lag reaches back into the data (h - j <= 0), the observed series is
                // used. After that, earlier forecasts are used. With h = 1, j = 1 this reads x[n -
                // 1], and with h = 2, j = 1 it reads forecast[0]. Requires n >= p + s*d.
                if (h - j <= 0) {
                    forecast[i] += phi[j] * x[n - 1 + h - j];
                }
                else {
                    forecast[i] += phi[j] * forecast[h - j - 1];
                }
            }

            // find MA contributions to forecast
            for (j = h; j <= q; j++) {
                forecast[i] -= parameters[p + j] * residuals[n - 1 + h - j];
            }
        }
    } // l_compute_forecasts

    /**
     * Fills phi[0 .. p + s*d] and rhoi[0 .. nforecasts]. Both arrays must be at least that long.
     * The driver sizes rhoi as n + nForecast + 1 so that the outlier lookups rhoi[n - iii + j + 1]
     * stay in range for any iii >= 1.
     */
    private void l_compute_psi(double[] parameters, double[] phi, double[] rhoi, int[] model, int nforecasts) {
        int p, q, s, d, h, j, iii;
        double c;

        p = model[0];
        q = model[1];
        s = model[2];
        d = model[3];

        // this loop computes the 'phi*' coefficients.
        phi[0] = 1.0;
        // Builds the 'phi*' coefficients of the AR polynomial multiplied by (1 - B^s)^d, so the
        // differenced model can be forecast as one plain AR recursion of order p + s*d. For
        // example, p = 0, s = 1, d = 2 gives phi[1] = 2 and phi[2] = -1, that is x_t = 2 x_(t-1) -
        // x_(t-2).
        for (iii = 1; iii <= p + s * d; iii++) {
            if (iii <= p) {
                phi[iii] = parameters[iii];
            }
            else {
                phi[iii] = 0.0;
            }
            // c alternates +1, -1, +1, ... with j, giving the (-1)^(j+1) sign of each binomial
            // term of (1 - B^s)^d written on the right-hand side of the recursion.
            c = 1.0;
            for (j = 1; j <= d; j++) {
                if (iii - s * j == 0) {
                    phi[iii] += (l_binom(d, j)) * c;
                }
                // Cross terms between an AR coefficient and a power of B^s. They appear only when
                // the remaining lag iii - s*j is a real AR lag between 1 and p.
                if (iii - s * j > 0 && iii - s * j <= p) {
                    phi[iii] += (l_binom(d, j)) * c * (-parameters[iii - s * j]);
                }
                c = 0.0 - c;
            }
        }

        // psi weights from the MA parameters and the 'phi*' coefficients
        rhoi[0] = 1.0;
        // Psi weight recursion: psi_h = -theta_h + sum over j = 1..min(h, p + s*d) of phi*_j *
        // psi_(h-j), with psi_0 = 1. For AR(1) with phi = 0.5 and q = 0 this gives psi_1 = 0.5 and
        // psi_2 = 0.25.
        for (h = 1; h <= nforecasts; h++) {

            if (h <= q) {
                // MA coefficients sit at parameters[p + 1 .. p + q], after the constant and the p
                // AR terms. They enter with a minus sign, matching the subtraction in
                // l_compute_forecasts.
                rhoi[h] = -parameters[p + h];
            }
            else {
                rhoi[h] = 0.0;
            }

            for (j = 1; j <= h; j++) {
                if (j <= p + s * d) {
                    rhoi[h] += rhoi[h - j] * phi[j];
                }
            }

        }
    } // compute_psi

    /**
     * Compute a binomial coefficient.
     *
     * @param n
     *            an integer, the first parameter of the binomial coefficient <code>n</code> must be greater than or
     *            equal 0.
     * @param k
     *            an integer, the second parameter of the binomial coefficient.
     */
    private double l_binom(int n, int k)
    {
        // local variables
        int iml, ix, mlk;
        double r;
        double xnk, xk, xn, xi;
        double limit = Math.log(Double.MAX_VALUE) - 1.0E-4;

        // C(n, k) = C(n, n - k), so the shorter product is used. n = 10, k = 8 gives mlk = 2.
        mlk = Math.min(k, n - k);
        r = 1.0;

        // k = 0, k = n and n = 1 all give 1 without any arithmetic.
        if (mlk == 0 || n == 1) {
            // trivial cases
            return r;
        }
        xn = n + 1;
        xk = mlk + 1;

        // iml == 1: direct product, iml == 2: log-gamma approximation
        if (mlk <= 20) {
            iml = 1;
            // Once mlk * ln(n) passes the log of the largest double, the direct product could
            // overflow, so the log-gamma form is used instead.
            if (mlk * Math.log(n) > limit) {
                iml = 2;
            }
        }
        else {
            iml = 2;
        }
        if (iml == 1) {
            xi = 0.0;
            // The product is built term by term as (n + 1 - i) / i. For n = 4, k = 2 this gives 4,
            // then 4 * 3 / 2 = 6.
            for (ix = 1; ix <= mlk; ix++) {
                xi += 1.0;
                r = r * (xn - xi) / xi;
            }
        }
        else {
            // The log form is used only from mlk = 9 on. A smaller mlk that still overflows is
            // rejected.
            if (mlk < 9) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.BinomialOverflow", null);
                return Double.NaN;
            }

            xnk = xn - mlk;
            double corr = Sfun.r9lgmc(xn) - Sfun.r9lgmc(xk) - Sfun.r9lgmc(xnk);
            r = xk * Math.log(xnk / xk) - xn * dlnrel(-mlk / xn)
                - 0.5 * Math.log(xn * xnk / xk) + 1.0 - 0.9189385332046728 + corr;

            // The result would overflow when exponentiated, so it is rejected.
            if (r > limit) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.BinomialOverflow", null);
                return Double.NaN;
            }

            r = Math.exp(r);
        }

        // Results below this threshold are rounded to the nearest whole number, which drops a
        // rounding fraction left by the division steps or the log form.
        if (r < 8.106479329266893E15) {
            r = Math.rint(r);
        }
        return r;

    }

    // ***********************************************************************************************************
    // Chebyshev series evaluation
    // ***********************************************************************************************************
    private double csevl(double x, double[] a) {
        // local variables
        int i;
        int ni;
        double b0, b1, b2, twox;

        {
            int ni_1 = a.length;
            double x_1 = x;

            b0 = b1 = b2 = 0;
            twox = 2.0 * x_1;
            // Clenshaw recurrence, running from the last coefficient down to the first. An empty
            // coefficient array yields 0.
            for (i = 1; i <= ni_1; i++) {
                ni = ni_1 + 1 - i;
                b2 = b1;
                b1 = b0;
                b0 = twox * b1 - b2 + a[ni - 1];
            }
            return 0.5 * (b0 - b2);
        }
    }

    // ***********************************************************************************************************
    // ln(1 + x) with relative accuracy for small x
    // ***********************************************************************************************************
    private double dlnrel(double x) {
        double f;
        double alnrcs[] = {1.037869356274377, -0.13364301504908918, 0.019408249135520562, -0.0030107551127535777,
                           0.0004869461479715485, -8.105488189317536e-05, 1.3778847799559525e-05, -2.380221089435897e-06,
                           4.1640416213865184e-07, -7.359582837807599e-08, 1.3117611876241675e-08, -2.3546709317742423e-09,
                           4.2522773276035e-10, -7.71908941348408e-11, 1.407574648135907e-11, -2.5769072058024682e-12,
                           4.734240666629442e-13, -8.724901267474264e-14, 1.612461490274055e-14, -2.9875652015665774e-15,
                           5.548070120908289e-16, -1.0324619158271569e-16, 1.9250239203049852e-17, -3.595507346526515e-18,
                           6.726454253787686e-19, -1.260262416873522e-19};
        double result;
        // ln(1 + x) is undefined at or below -1, so NaN is returned.
        if (x <= -1.0) {
            result = Double.NaN;
        }
        else {
            // For small |x| a series in x / 0.375 is used, with its argument in [-1, 1], instead
            // of log(1 + x), which loses digits when 1 + x rounds.
            if (Math.abs(x) <= 0.375) {
                f = x;
                result = f * (1.0 - f * csevl(f / 0.375, alnrcs));

            }
            else {
                result = Math.log(1.0 + x);
            }
        }
        return result;
    }

    /**
     * <p>
     * Thrown if a near acceptable model is not found in the given input time series.
     * </p>
     *
    */
    public static class NoAcceptableModelFoundException
        extends com.telvovio.IMSLException {

        /**
         * Constructor for NoAcceptableModelFoundException.
         * @param message The exception message.
        */
        public NoAcceptableModelFoundException(String message) {
            super(message);
        }

        /**
         * Constructor for NoAcceptableModelFoundException.
         * @param id The message identifier.
         * @param arguments The message replacements for the parameterized parts of the message.
        */
        public NoAcceptableModelFoundException(String id, Object[] arguments) {
            super("com.telvovio.stat", id, arguments);
        }
        private static final long serialVersionUID = 7356132910652450123L;
    }
}
