package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.math.BLAS;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
Automatic subset univariate auto regressive model.

<p>ARAutoUnivariate class computes the automatic selection of nonseasonal auto regressive model parameters.

<p>Generally, the procedure finds estimates of the parameters of the autoregressive (AR)
process of unknown order from a time series. The algorithm makes use of a Householder reduction
of the lagged data matrix in order to construct a data model.

<p>The general AR process is given as

<p><img src = "doc-files/ARAutoUniv-1.gif" alt=""/>

<p>where<br>
  <img src = "doc-files/symbol-pi.gif" alt=""/>(B) = 1 - <img src = "doc-files/symbol-phi-1_p.gif" alt=""/>B<sup>p</sup>
<br>  B is the back shift operator<br>
  <i>z<sub>t</sub></i> is the observation from the series<br>
  <i>a<sub>t</sub></i> is the error term<br>
  <i>p</i> is the AR order
 *
<p>This class depends on the ARMAMaxLikelihood class to perform maximum likelihood estimation.
The parameters <i>
<img src = "doc-files/symbol-phi-1_p.gif" alt=""/></i> are the parameter it estimates.

<p>The following is a basic example showing how to compute ARAutoUniv on a time series of 100 observations.</p>
<pre>
  int size = 100;
  double [] b = new double[size];
  for(int i=0; i<size; i++){
    b[i] = 9.0*i;
  }
  ARAutoUnivariate a=null;
  try {
    a = new ARAutoUnivariate(6,b);
  }
  catch(Exception e) {
    System.out.println("Error invoking ARAutoUniv" + e);
    System.exit(1);
  }
  a.setConvergenceTolerance(0.0001);
  a.setConfidence(0.99);
  a.setBackwardOrigin(60);
  a.setModelSelectionCriterion(ARAutoUnivariate.AIC);
  a.setEstimationMethod(ARAutoUnivariate.MAX_LIKELIHOOD);
  try {
    a.compute();
  }
  catch(Exception e) {
    System.out.println("Error from compute:" + e);
    System.exit(1);
  }
</pre>
 */
public class ARAutoUnivariate implements Serializable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = -180470275739731115L;
    private static final double EPSILON_LARGE = 2.2204460492503e-16;

    /**
     * Start at positive infinity and are replaced by compute().
     */
    private double aic = Double.POSITIVE_INFINITY;
    private double aicc = Double.POSITIVE_INFINITY;
    private double bic = Double.POSITIVE_INFINITY;
    private int l_infoCriterion = AIC;
    private double confidence = 0.95;
    private double constant = 0.0;
    private int iprint = 0;
    private int maxit = 300;
    private int maxlag = 10;
    private int method = LEAST_SQUARES;
    private double variance = Double.NaN;
    private double armaVar = Double.NaN;
    private boolean center = true;
    private double z_mean = 0.0;
    private double[] p_constant;
    private double armaConstant; // variable for storing ar_constants
    private double[] par;
    private double[] armaAR; // variable for storing parameters for ar
    private boolean success = true;
    private double[] z;
    private int nobs;
    private int npar;
    private int backwardOrigin = 0;
    private boolean compute_flag = false;
    private double l_convergence_tolerance;
    private double[][] forecast_matrix;
    private double[] l_forecast;
    private double[] l_dev;
    private double[] l_psiWeights;
    private double[] residuals;
    /**
     * Set only by a successful maximum likelihood fit.
     */
    private double maxarma_likelihood = 0.0;
    private static final String NEWLINE = System.getProperty("line.separator");

    private Logger logger;

    public String nameClass;
    public String nameMethod;
    public String keyMessage;

    public static final int METHOD_OF_MOMENTS = 0;
    public static final int LEAST_SQUARES = 1;
    public static final int MAX_LIKELIHOOD = 2;

    public static final int AIC = 0;
    public static final int AICC = 1;
    public static final int BIC = 2;

    private static final double[] EMPTY_DOUBLE_VECTOR = new double[0];

    /**
    Constructor for ARAutoUnivariate.
     @param maxlag Maximum number of autoregressive parameters.
     @param data Array containing the time series.
     @throws IllegalArgumentException if data.length <= 1 OR if maxlag < 1 OR if maxlag > data.length/2
    */
    public ARAutoUnivariate(int maxlag, double[] data) {

        if (data.length <= 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "NotLargeEnough", new Object[] {
                        "z.length", new Integer(data.length), new Integer(0)
                    });
        }

        // The cap of half the series length keeps the number of lagged rows, nobs - maxlag, at
        // least maxlag. Every lag column then has a row to reduce on. For example, 12 observations
        // with maxlag 6 give 6 rows for 6 lag columns plus the response.
        if (maxlag < 1 || maxlag > data.length / 2) {
            Messages
                    .throwIllegalArgumentException(
                            "com.telvovio.stat",
                            "GreaterLess",
                            new Object[] {
                                "maxlag", new Integer(maxlag),
                                new Integer(0), new Integer(data.length / 2)
                            });
        }

        try {
            // If the logging classes cannot be loaded, logger stays null. Every logging branch in
            // compute() is guarded by logger != null, so iprint then stays 0.
            logger = Logger.getLogger("com.telvovio.stat.ARAutoUnivariate", "com.telvovio.stat.ErrorMessages");
        } catch (NoClassDefFoundError e) {
        }

        p_constant = new double[1];
        par = new double[maxlag];
        z = new double[data.length];
        System.arraycopy(data, 0, z, 0, data.length);

        nobs = data.length;

        this.maxlag = maxlag;

        backwardOrigin = 0;

        npar = maxlag;

        // The cube root of machine epsilon squared is about 3.7e-11, so the default tolerance is
        // 1e-9.
        l_convergence_tolerance = Math.max(1.0E-9, Math.pow(2.220446049250313e-16, 0.66666666666666666666666666667));
    }

    /**
    Computes the automatic selection of nonseasonal auto regressive model parameters.
    @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.    
    @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.  
    @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
    */

    public void compute() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {

        // The levels are tested from coarse to fine, so the finest enabled level decides iprint.
        // CONFIG and FINE give 1; FINER and FINEST give 2.
        if (logger != null && logger.isLoggable(Level.CONFIG)) {
            nameClass = "com.telvovio.stat.ARAutoUnivariate";
            nameMethod = "compute";
            iprint = 1;
        }
        if (logger != null && logger.isLoggable(Level.FINE)) {
            nameClass = "com.telvovio.stat.ARAutoUnivariate";
            nameMethod = "compute";
            iprint = 1;
        }
        if (logger != null && logger.isLoggable(Level.FINER)) {
            nameClass = "com.telvovio.stat.ARAutoUnivariate";
            nameMethod = "compute";
            iprint = 2;
        }
        if (logger != null && logger.isLoggable(Level.FINEST)) {
            nameClass = "com.telvovio.stat.ARAutoUnivariate";
            nameMethod = "compute";
            iprint = 2;
        }

        // compute_flag is set only after a successful run. If this throws, the next getter call
        // runs compute() again.
        compute_flag = false;
        l_a2to_uni_ar();

        compute_flag = true;

    }

    /**
     * Returns the value of the Akaike Information Criterion (AIC) with the mean.
     * @return Value of the Akaike Information Criterion
     * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.   
     * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
     * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
     * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
      */
    public double getAIC() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        // The stored AIC includes (n - maxlag)*log(2*pi) + 1, and this removes that term. For
        // example, 100 observations with maxlag 6 subtract 94*1.8379 + 1, about 173.8. getAICC and
        // getBIC return their values with the constant still included.
        return aic - (z.length - maxlag) * Math.log(2 * Math.PI) - 1;
    }

    /** Returns the value of the corrected Akaike Information Criterion.
     * 
     * @return Value of corrected Akaike Information Criterion.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.   
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double getAICC() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return aicc;
    }

    /** Returns the value of the Bayesian Information Criterion.
    * @return Value of the Bayesian Information Criterion.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.   
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double getBIC() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return bic;
    }

    /** Returns the confidence value used to compute forecasted values.
     * @return double indicating confidence used.
    */
     public double getConfidence (){
          return confidence;
     }

    /** This method gets the time origin at which the backward forecasting should begin.
     * @return Backward forecast origin.
   * <p>The method <code>setBackwardOrigin</code> can be used to set the value that
   * <code>getBackwardOrigin</code> returns. The default is zero, which implies no backward
   * forecasting. 
     */
     public int getBackwardOrigin (){
          return backwardOrigin;
     }

    /** Returns the estimated constant based on the time-series. 
    * @return Estimated constant.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double getTimsacConstant() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return p_constant[0];
    }

    /** Returns the estimated constant for the AR specification resulting from automatic model selection.
    * @return Estimated constant.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.         
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double getConstant() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return armaConstant;
    }

    /** Returns the time series input vector.
    * @return 1D double array containing the original time series.
     */
    public double[] getTimeSeries() {
        // Returns the internal array, not a copy. Changes made by the caller alter the data used
        // by the next compute().
        return z;
    }

    /** Sets the time origin at which the backward forecasting should begin.
     * @param backwardOrigin Backward forecast origin
     * @throws IllegalArgumentException if backwardOrigin less than 0 OR if backwardOrigin greater than the number of observations minus the model order.
     * <p>The method <code>setBackwardOrigin</code> can be used to set the value that
     * <code>getBackwardOrigin</code> returns. The default is zero, which implies no backward
     * forecasting. 
     */

    public void setBackwardOrigin(int backwardOrigin) {
        int l_errno = 0;

        if (backwardOrigin < 0) 
            l_errno = 1;
        // Before compute() npar equals maxlag; afterwards it is the selected order. The upper
        // bound therefore depends on when this is called.
        if (backwardOrigin > (z.length - npar) )
            l_errno = 2;
        switch (l_errno) {
        case 1:
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "NotPositive", new Object[] {
                        "backwardOrigin", new Integer(backwardOrigin)
                    });
            break;
        case 2:
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LessThan", new Object[] {
                        "backwardOrigin", new Integer(backwardOrigin),
                        new Integer(npar)
                    });
            break;
        }
        
        // compute_flag is not cleared because forecast() reads backwardOrigin on every call.
        this.backwardOrigin = backwardOrigin;
    }
    /** Computes number of steps-ahead forecasts requested.

    * @param step Number of steps ahead to be forecasted.
     * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.        
     * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.        
     * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
     * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
    */

    public double[][] forecast(int step) throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {

        // Returns null for a non-positive step count without running compute().
        if (step <= 0) {
            return (double[][]) null;
        }

        if (!compute_flag) {
            compute();
        }

        ARMA myarma;
        // The forecast model is rebuilt on every call from the selected order and the estimates of
        // the chosen method, using the original uncentred series.
        myarma = new ARMA(npar, 0, z);
        myarma.setArmaInfo(getConstant(), getAR(), new double[0], getInnovationVariance());
        myarma.setBackwardOrigin(backwardOrigin);
        myarma.setConfidence(confidence);
        myarma.setConvergenceTolerance(l_convergence_tolerance);

        forecast_matrix = myarma.forecast(step);
        myarma.getPsiWeights();
        int l_itmp;

        if (backwardOrigin > 0) {
            l_dev = new double[backwardOrigin + step];
            double[] zfc = myarma.getDeviations();

            residuals = new double[backwardOrigin];
            for (int k1 = 0; k1 < backwardOrigin; k1++) {
                // Backward forecasts cover the last backwardOrigin observations. For example, with
                // 100 observations and backwardOrigin 60, residuals are taken for indices 40
                // through 99.
                l_itmp = z.length - backwardOrigin + k1;
                residuals[k1] = z[l_itmp] - forecast_matrix[0][k1];

                // Every backward forecast is given the one-step deviation zfc[0].
                l_dev[k1] = zfc[0];
            }
            // Forward steps follow the backward entries, so l_dev has backwardOrigin + step
            // elements.
            for (int k1 = backwardOrigin; k1 < (backwardOrigin + step); k1++) {
                l_dev[k1] = zfc[k1 - backwardOrigin];
            }
        } else {
            l_dev = myarma.getDeviations();
            residuals = null;
        }

        return forecast_matrix;
    }

    /** Returns step number of estimated forecast values.
     * @param l_steps Number of steps ahead to be forecasted.
     * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.        
     * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.        
     * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
     * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.  
     * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
     * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
    */

    public double[] getForecast(int l_steps) throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (l_steps <= 0) {
            return null;
        }
        if (!compute_flag) {
            compute();
        }
        double[][] forecastVal = forecast(l_steps);
        // Layout: backward forecasts from row 0 come first, then the forward forecasts from column
        // backwardOrigin. For example, backwardOrigin 60 and 12 steps give 72 values.
        l_forecast = new double[l_steps + backwardOrigin];
        for (int k = 0; k < backwardOrigin; k++) {
            l_forecast[k] = forecastVal[0][k];
        }
        for (int k = 0; k < l_steps; k++) {
            l_forecast[k + backwardOrigin] = forecastVal[k][backwardOrigin];
        }
        // A clone is returned so callers cannot change l_forecast.
        return (double[]) l_forecast.clone();
    }

    /** Returns a clone of the estimates of the standard deviations of the forecasts.
    */

    public double[] getDeviations() {
        if (l_dev == null) {
            return null;
        } else {
            return (double[]) l_dev.clone();
        }
    }

    /**
    * Returns the likelihood value.
    * @return  value of maximum likelihood estimator if the MAX_LIKELIHOOD estimation method is used for the ARAutoUnivariate class. Returns the value of the original likelihood function otherwise.
     */
    public double getLikelihood() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        if (method == MAX_LIKELIHOOD) {
            // Holds the value from the last successful maximum likelihood fit. It is 0.0 if none
            // has succeeded.
            return maxarma_likelihood;
        } else {
            // Recovers a likelihood from the stored AIC, which still carries its constant term,
            // after removing the 2*(npar + 1) penalty. The exponent scales with the number of rows,
            // so for long series the result can underflow to zero.
            return Math.exp((aic - 2 * (npar + 1)) * (-0.5));
        }
    }

    /**
     *  This method returns the residual variance of the innovations as computed by TIMSAC UNI_AR.
     @see  #getInnovationVariance
      */
    public double getTimsacVariance() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return variance;
    }

    /**

    * Returns the estimated (residual) variance of the innovations as computed by the selected estimation method.
 
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.   
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.           
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
    */
    public double getInnovationVariance() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return armaVar;
    }

    /** Returns the mean of the time series data.
    * @return Mean of the time series data.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.      
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.            
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */

    public double getMean() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return z_mean;
    }

    /** Sets the mean for the time series. 
     * If specified, then the mean is not estimated and <code>setMean</code>
     * will set the mean to the specified value.
    * @param mean The mean for the time series model
     */
    public void setMean (double mean){
        // Turns off mean estimation so l_a2to_uni_ar centres on this value. compute_flag is left
        // alone, so an existing result is kept until compute() runs again.
        center = false;
        z_mean = mean;
    }

    /** Sets the termination criterion for ARAutoUnivariate. 
     * If applied, then the termination criterion (or convergence tolerance) is set by the user to the specified value.
    * @param tol Convergence tolerance value.
    * @throws IllegalArgumentException For specified termination criterion that is not in the interval [0, 1).
     @see com.telvovio.stat.ARAutoUnivariate#getConvergenceTolerance
    */
    public void setConvergenceTolerance(double tol) {
        // Zero is accepted; 1 and above are rejected.
        if (tol < 0.0 || tol >= 1.0) {
            Messages
                    .throwIllegalArgumentException(
                            "com.telvovio.stat",
                            "OutOfRange",
                            new Object[] {
                                "convergenceTolerance", new Double(tol),
                                new Double(0.0), new Double(1.0)
                            });
        }

        l_convergence_tolerance = tol;

    }
    /** Gets the termination criterion for ARAutoUnivariate. 
     @return current convergence tolerance value
    * @see com.telvovio.stat.ARAutoUnivariate#setConvergenceTolerance
    */
    public double getConvergenceTolerance() {

        return l_convergence_tolerance;

    }

    /** Sets the maximum number of iterations to be used.
    * @param iterations Maximum number of iterations to be used.
    * @throws IllegalArgumentException For a non-positive number of iterations.
     */
    public void setMaxIterations(int iterations) {
        if (iterations <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "NotPositive",
                    new Object[] {
                        "MaxIterations", new Integer(iterations)
                    });
        } else {

            maxit = iterations;
        }
        // Cleared so the next getter re-estimates with the new limit.
        compute_flag = false;
    }

    /** Sets the confidence level for the <code>getForecast</code> method. 
     * This routine establishes the confidence so that the value returned 
     * by the <code>getForecast </code>method known to be correct by the appropriate percent of time.
    * @param tol Confidence value.
    * @throws IllegalArgumentException For confidence level that is not in the interval (0,1).
    * @see com.telvovio.stat.ARAutoUnivariate#getForecast
     */
        public void setConfidence(double tol) {
         if (tol<= 0.0 || tol>= 1.0) {
         Messages.throwIllegalArgumentException("com.telvovio.stat",
         "GreaterLess", new Object[]{"confidence", new
         Double(tol), new Double(0.0), new Double(1.0)});
         }
         confidence = tol;
        }

    /**
     * Return the number of iterations setting.
     * @return Maximum number of iterations.
     */
    public int getMaxIterations() {
        return maxit;
    }

    /** Sets estimation method for performing the autoregressive estimation. 
     * @param method Specifies the estimation method for ARAutoUnivariate: ARAutoUnivariate.METHOD_OF_MOMENTS (0), ARAutoUnivariate.LEAST_SQUARES (1), and ARAutoUnivariate.MAX_LIKELIHOOD (2).
     @see com.telvovio.stat.ARAutoUnivariate#getEstimationMethod
    */
    public void setEstimationMethod(int method) {
        if (method < 0 || method > 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "ARAutoUnivariate.InvalidEstimationMethod", null);
        } else {
            this.method = method;
        }
        // Cleared so the next getter re-estimates with the new method.
        compute_flag = false;
    }

    /** Returns the estimation method that is currently set.
     @see com.telvovio.stat.ARAutoUnivariate#setEstimationMethod
    */
    public int getEstimationMethod() {
        return method;
    }

    /**
     * Returns the TIMSAC format array containing the AR parameters, <i>a</i><sub>i</sub>,
     * of the order selected during the automatic model selection, 
     * given by the formula,
    * <p><img src = "doc-files/ARAutoUniv-2.gif" alt=""/>
    *@see com.telvovio.stat.ARAutoUnivariate#getAR
    @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.         
    @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double[] getTimsacAR() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        double[] tmpar = new double[npar];
        // par holds NaN past the selected order, so only the first npar entries are copied.
        System.arraycopy(par, 0, tmpar, 0, npar);
        return tmpar;
    }

    /** Returns the estimates of the autoregressive parameters from the auto model selection process.
    @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.     
    @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.       
    @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
     */
    public double[] getAR() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        double[] tmpar = new double[npar];
        System.arraycopy(armaAR, 0, tmpar, 0, npar);
        return tmpar;
    }
    /** Returns the residuals from the forecastings.
    */
    public double[] getResiduals() {
        if (residuals == null) {
            return null;
        } else {
            return (double[]) residuals.clone();
        }
    }

    /** Returns value of the selected order for the autoregressive model.
    * @return Order for AutoRegressive model.
    * @throws ARMA.MatrixSingularException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyCallsException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IncreaseErrRelException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.NewInitialGuessException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.IllConditionedException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyITNException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMA.TooManyFcnEvalException Throws exception during call to ARMAMaxLikelihood.compute.        
    * @throws ARMA.TooManyJacobianEvalException Throws exception during call to ARMAMaxLikelihood.compute.            
    * @throws ARMA.NoProgressException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARAutoUnivariate.TriangularMatrixSingularException Throws exception during call to l_a5to_uni_ar.
    * @throws ARMAMaxLikelihood.NonStationaryException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.NonInvertibleException Throws exception during call to ARMAMaxLikelihood.compute.
    * @throws ARMAMaxLikelihood.InitialMAException Throws exception during call to ARMAMaxLikelihood.compute.    
    */

    public int getOrder() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {
        if (!compute_flag) {
            compute();
        }
        return npar;
    }

    /** Returns the maximum order to be used in the AR processes we are examining. 

    */
    public int getMaxlag() {
        return maxlag;
    }

    /** Specifies the information criterion used in model selection.
    * @param infoCriterion Information criterion used in criterion: may take on <code>ARAutoUnivariate.AIC</code> (0), <code>ARAutoUnivariate.AICC</code>(1), or <code>ARAutoUnivariate.BIC</code> (2) values.*/

    public void setModelSelectionCriterion(int infoCriterion) {
        if (infoCriterion < 0 || infoCriterion > 2)
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[] {
                        "infoCriterion", new Integer(infoCriterion), "0",
                        "2"
                    });

        // compute_flag is not cleared, so a result already computed keeps the order chosen under
        // the previous criterion until compute() runs again.
        l_infoCriterion = infoCriterion;
    }
    /** Gets the logger.
    * <p>The logger can be set up to display levels of output from the method.
    Use the level CONFIG to get basic messages and FINER and FINEST levels to
    see increasingly more detailed messages.</p>
    **/
    public Logger getLogger() {

        return logger;
    }

    private void l_a2to_uni_ar() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException {

        int l_itmp;
        int l_ldw;

        double zero = 0.0;
        // Convention: the lagged data matrix is stored row-major in l_ctwk with row stride l_ldw =
        // nobs + 1. Column maxlag holds the response and columns 0 to maxlag - 1 hold lags 1 to
        // maxlag.
        double[] scratch = { 0.0, 0.0, 0.0 };

        int l_maxlag = maxlag;
        double[] l_z = new double[nobs];
        double[] l_ctwk = new double[(nobs + 1) * (nobs + 1)];

        double[] l_par = new double[maxlag];
        double[] l_wkc = new double[nobs];

        double[] l_var = new double[maxlag + 1];
        BLAS.set(maxlag + 1, 0.0, l_var, 0);

        // Reset the information criteria.
        aic = 0.0;
        aicc = 0.0;
        bic = 0.0;

        for (int i = 0; i < maxlag; i++) {
            // Entries past the selected order stay NaN.
            par[i] = Double.NaN;
        }
        npar = 0;

        l_ldw = nobs + 1;

        // Passed to l_a3to_uni_ar, where any value of 2 or more enables the per-order coefficient
        // pass and the order-selection log.
        int l_nzdim = 2;

        BLAS.set((nobs + 1) * (nobs + 1), 0.0, l_ctwk, 0);

        //       Compute the mean and the variance.
        double l_var2;
        int nobsVal = nobs;
        System.arraycopy(z, 0, l_z, 0, nobs);

        // With setMean in effect, the supplied mean is used instead of the sample mean.
        if (center)
            z_mean = BLAS.sum(nobsVal, l_z, 0, 1) / nobsVal;

        // Only the working copy is centred; z keeps the original values that the ARMA fits below
        // receive.
        BLAS.add(nobsVal, -z_mean, l_z, 0, 1);

        // The variance about the mean, computed over all observations. It is used only for
        // logging.
        l_var2 = BLAS.dot(nobsVal, l_z, 0, l_z, 0) / nobsVal;

        if (iprint == 2)
        {
            keyMessage="ARAutoUnivariate.FinerOutput1";
            Object [] param1 = new Object[] {Double.toString (z_mean), Double.toString(l_var2)};
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, param1);
            keyMessage="ARAutoUnivariate.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, param1);
        }

        //       Householder reduction of the lagged data matrix.

        l_itmp = nobsVal - maxlag;
        // The first maxlag observations serve only as lags. For example, 100 observations with
        // maxlag 6 give 94 rows, each with 6 lag columns plus the response.
        int l_nrow = l_itmp;
        int l_ncol = maxlag;

        hhReduction(l_z, l_wkc, l_nrow, 0, l_ncol, l_ldw, l_maxlag, l_ctwk);

        //       Select the order and compute the autoregressive parameters.

        l_a3to_uni_ar(l_ctwk, l_ncol, l_maxlag, l_nrow, l_nzdim, l_ldw, iprint, l_par, variance, npar, aic, aicc, bic);

        for (int l_i = 0; l_i < npar; ++l_i) {
            par[l_i] = l_par[l_i];
        }
        if (npar > 0) {
            // Converts the centred model back to the original scale. For example, mean 10 with
            // coefficients 0.5 and 0.2 gives 10*(1 - 0.7) = 3.
            p_constant[0] = z_mean * (1 - BLAS.sum(npar, l_par, 0, 1));
        } else {
            p_constant[0] = z_mean;
        }

        // Finer output results
        if (iprint > 0) {
            keyMessage ="ARAutoUnivariate.FinerOutput2";
            Object[] param2= new Object [] {Integer.toString(npar)};
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param2);
            if (l_infoCriterion==AIC) {
                keyMessage ="ARAutoUnivariate.FinerOutput3";
                Object[] param3= new Object [] {Double.toString(aic)};
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);  
                keyMessage ="ARAutoUnivariate.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);  
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);  
            }else if (l_infoCriterion==AICC){
                keyMessage ="ARAutoUnivariate.FinerOutput31";
                Object[] param3= new Object [] {Double.toString(aicc)};
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);
                keyMessage ="ARAutoUnivariate.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);
            }else {
                keyMessage ="ARAutoUnivariate.FinerOutput32";
                Object[] param3= new Object [] {Double.toString(bic)};
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);
                keyMessage ="ARAutoUnivariate.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, param3);

            }
        }
        if (method == METHOD_OF_MOMENTS) {
           // With order 0 the model is white noise. Its variance is the mean square of the centred
           // data, and its constant is the mean.
           if (npar == 0) {
         
               armaAR = EMPTY_DOUBLE_VECTOR;
               armaVar = BLAS.dot(nobs, l_z,0,l_z,0) / nobs;
               armaConstant = z_mean;
           } else {
               armaAR = new double[npar];
               // The uncentred series is passed, so the fit estimates its own constant rather than
               // using z_mean.
               ARMA arma = new ARMA(npar, 0, z);
               arma.setMethod(0);
               arma.setMaxIterations(maxit);
               arma.compute();
               armaConstant = arma.getConstant();
               armaAR = arma.getAR();
               armaVar = arma.getInnovationVariance();
           }

        } else if (method == MAX_LIKELIHOOD && npar > 0) {
            // Order 0 takes the white-noise branch below, as the other methods do.
            // Maximum likelihood starts from the order selected above, uses the Householder
            // coefficients as the initial guess, and keeps the mean fixed at z_mean.
            ARMAMaxLikelihood myMaxLike = new ARMAMaxLikelihood(npar,0,z);
            armaAR = new double[npar];
            for(int i=0; i<npar; i++) {
                armaAR[i] = l_par[i];
            }
            try {
                myMaxLike.setAR(armaAR);
                myMaxLike.setMaxIterations(maxit);
                myMaxLike.setMean(z_mean);
                myMaxLike.setTolerance(l_convergence_tolerance);
                myMaxLike.compute();
                armaVar = myMaxLike.getInnovationVariance();
                armaConstant = myMaxLike.getConstant();
                armaAR = myMaxLike.getAR();
                maxarma_likelihood=myMaxLike.getLikelihood();
            } catch(IMSLException e) {
                // Any IMSLException from the fit is rethrown after the results are marked NaN or
                // empty, and maxarma_likelihood keeps its previous value.
                armaVar = Double.NaN;
                armaAR = EMPTY_DOUBLE_VECTOR;
                armaConstant = Double.NaN;
                throw e;
            }
        }
        else
        {   if (npar>0)
       	   {
   	       armaAR = new double[npar];
           ARMA arma = new ARMA(npar, 0, z);
           arma.setMethod(1);
           // Least squares fit for the selected order, using the same iteration limit and
           // tolerance as the other methods.
           arma.setBackcasting(0, 1.0E-6);
           arma.setMaxIterations(maxit);
           arma.setConvergenceTolerance(l_convergence_tolerance);
           arma.compute();
           armaConstant = arma.getConstant();
           armaAR = arma.getAR();
           armaVar = arma.getInnovationVariance();
       	   }else {
       	   armaVar = BLAS.dot(nobs, l_z,0,l_z,0) / nobs;
           armaConstant = z_mean;
           armaAR = EMPTY_DOUBLE_VECTOR;
       	   }
        }
    }

    private void l_a3to_uni_ar(
            double[] l_ctwk, int l_ncol, int l_maxlag, int nobsVal, int l_k, int l_ldw, int l_iprt, double[] l_par, double l_var, int l_npar, double l_aic, double l_aicc, double l_bic){
        int l_ltmp = 0;
        double[] l_aic1 = new double[l_maxlag + 1];
        double[] l_aic2 = new double[l_maxlag + 1];
        double[] l_aic3 = new double[l_maxlag + 1];
        double[] l_var11 = new double[l_maxlag + 1];

        // display some info
        if (l_iprt == 2) {
            keyMessage ="ARAutoUnivariate.BlankLine";
            Object[] FinerOp= new Object [] {new String("")};
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
            keyMessage ="ARAutoUnivariate.FinerOutput4";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
            keyMessage ="ARAutoUnivariate.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
        }
        //  Assess the models using the information criteria and find the order
        //  which minimizes the selected criterion.
        l_a4to_uni_ar(l_ctwk, nobsVal, l_ncol, l_ldw, l_var11, l_aic1, l_aic2, l_aic3);

        aicDisplay(l_aic1, l_aic2, l_aic3, l_var11, l_ncol, l_k);

        //       Use a "canned routine" to determine the estimate of the 
        //       autoregressive parameters.

        if (l_k >= 2) {

            if (l_iprt == 2) {
                keyMessage ="ARAutoUnivariate.BlankLine";
                Object[] FinerOp1= new Object [] {new String("")};
                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                keyMessage ="ARAutoUnivariate.FinerOutput5";
                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                keyMessage ="ARAutoUnivariate.BlankLine";
                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                keyMessage= "ARAutoUnivariate.FinerOutput6";
                Object [] FinerOp2=new Object [] {Integer.toString(l_ltmp), Integer.toString(l_ltmp), Double.toString(l_var11[0])};
                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp2);
            }
            int l_np1;
            // Solves every order only to log its coefficients. The result kept is the one from the
            // final solve below.
            for (int l_i = 1; l_i <= l_ncol; ++l_i) {

                l_ltmp = l_i - 1;
                l_np1 = l_i + 1;

                l_a8to_uni_ar(l_ctwk, l_i, l_ncol, l_ldw, l_par);
                if (l_iprt == 2) {
                    keyMessage= "ARAutoUnivariate.FinerOutput6";
                    Object [] FinerOp2=new Object [] {Integer.toString(l_i), Integer.toString(l_np1 - 1), Double.toString(l_var11[l_np1 - 1])};
                    logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp2);
                    for (int l_j = 1; l_j <= l_i; ++l_j) {
                        keyMessage= "ARAutoUnivariate.FinerOutput7";
                        FinerOp2=new Object [] {new String("a"), Integer.toString(l_j - 1), Double.toString(l_par[l_j - 1])};
                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp2);
                    }
                    Object[] FinerOp4 = new Object[] { new String("") };
                    keyMessage="ARAutoUnivariate.BlankLine";
                    logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp4);
                }
            }
        }

        //       Find the estimate of the optimum order and the vector of
        //       autoregressive parameters.

        if (npar >= 1) {
            // This call must come after the per-order loop above. That loop overwrites l_par for
            // every order up to l_ncol. After this call only the first npar entries hold the
            // selected model. Higher entries are left over from the order-l_ncol solve.
            l_a8to_uni_ar(l_ctwk, npar, l_ncol, l_ldw, l_par);
        }

        l_ltmp = l_maxlag + 1;
        l_ltmp = nobsVal + l_ncol;
    }

    private void l_a4to_uni_ar(
            double[] l_ctwk,
            int nobsVal,
            int l_ncol,
            int l_ldw,
            double[] l_var2,double[] l_aic1,double[] l_aic2,double[] l_aic3  ){
    
        int l_niter[] = { 0 };
        int l_niter1 = 0;

        // Calculate the aic, aicc and bic based on the given data.
        double l_ts = 0.0;
        double l_ss = 0.0;
        double l_sn = 0.0;
        double l_var1 = 0.0;
        l_niter1 = 0;
        double l_av1 = 0.0;
        double l_av2 = 0.0;
        double l_av3 = 0.0;
        int l_naic = l_ncol;
        l_sn = nobsVal;

        for (int l_j = 1; l_j <= l_naic + 1; ++l_j) {
            l_niter[0] = l_j;
            l_niter1 = l_naic - l_niter[0] + 2;

            // After the Householder step, the last column of the triangular factor holds the
            // response. The residual sum of squares for an order-k fit is the sum of squares of
            // that column's entries in rows k through l_ncol. The loop walks from the bottom row
            // up and keeps a running total, so each order costs one addition. For example, with
            // l_ncol = 2, l_niter1 runs 3, 2, 1. Index 2 gets R[2][2]^2, index 1 adds R[1][2]^2,
            // and index 0 adds R[0][2]^2.
            double element = l_ctwk[(l_niter1 - 1) * l_ldw + l_naic + 1 - 1];
            l_ts = l_ts + element * element;
            l_ss = l_ts;
            l_var2[l_niter1 - 1] = l_ss / l_sn;
            l_var1 = l_var2[l_niter1 - 1];
            double l_pi2 = 2 * Math.PI;

            // An exact fit makes the variance zero, and its log is undefined. Every criterion is
            // set to -1e30 instead, so that order always wins the minimum search in aicDisplay.
            if (l_var1 == 0.0) {
                l_aic1[l_niter1 - 1] = -1e30;
                l_aic2[l_niter1 - 1] = -1e30;
                l_aic3[l_niter1 - 1] = -1e30;

            } else {
              
                // Order k (array index k) is penalised as k+1 parameters, and l_sn is the number
                // of lagged rows, not the series length. AIC here adds sn*log(2*pi) + 1 as a
                // constant. AICC and BIC instead add sn*(log(2*pi) + 1). The three arrays
                // therefore differ by more than their penalty terms.
                l_av1 = l_sn * Math.log(l_var1) + 2 * l_niter1 + (l_sn * Math.log(l_pi2) + 1);
                l_av2 = (l_sn - l_niter1 - 1 > 0) ? l_sn * Math.log(l_var1) + (2 * l_niter1 * l_sn) / (l_sn - l_niter1 - 1) + l_sn * (Math.log(l_pi2) + 1) : Double.POSITIVE_INFINITY;
                l_av3 = l_sn * Math.log(l_var1) + l_niter1 * Math.log(l_sn) + l_sn * (Math.log(l_pi2) + 1);
                l_aic1[l_niter1 - 1] = l_av1;
                l_aic2[l_niter1 - 1] = l_av2;
                l_aic3[l_niter1 - 1] = l_av3;
            }

        }

    }

    private void
        l_a5to_uni_ar(double[] l_htk, double[] l_w, int l_ldh, int l_m, int l_n)
        throws
        TriangularMatrixSingularException {

        double eps = 2.2204460492503e-15;

        for (int l_k2 = 1; l_k2 <= l_n; l_k2++) {
            int l_k = l_k2 - 1;
            double l_sum = 0.0;
            int l_kup;

            for (int l_i2 = l_k2; l_i2 <= l_m; l_i2++) {
                int l_i = l_i2 - 1;
                l_w[l_i] = l_htk[l_i * l_ldh + l_k];
                l_sum = l_sum + l_w[l_i] * l_w[l_i];
            }
            double l_s, l_c;

            // A column whose squared norm is at most 2.22e-15 is treated as zero and left
            // unreflected. The threshold is absolute, so it depends on the scale of the centred
            // data.
            if (l_sum <= eps) {
                l_c = 0.0;
                l_s = 0.0;
            } else {

                // The sign of s is chosen opposite to the diagonal entry. This keeps l_htk[k][k] -
                // s free of cancellation when the column is already nearly aligned with the axis.
                l_s = Math.sqrt(l_sum);
                double l_sign = l_htk[l_k * l_ldh + l_k];
                if (l_sign >= 0.0) {
                    l_s = -l_s;
                }
                l_w[l_k] = l_htk[l_k * l_ldh + l_k] - l_s;
                // l_c equals half the squared length of the Householder vector w. Applying the
                // reflection to column j is then a_j + w * (-(w.a_j) / l_c), which is the update
                // below.
                l_c = l_sum + (-l_htk[l_k * l_ldh + l_k]) * l_s;

                l_kup = l_k2 + 1;

                for (int l_i2 = l_kup; l_i2 <= l_m; l_i2++) {
                    int l_i = l_i2 - 1;
                    l_htk[l_i * l_ldh + l_k] = 0.0;
                }

                if (l_k2 != l_n) {

                    for (int l_j2 = l_kup; l_j2 <= l_n; l_j2++) {
                        int l_j = l_j2 - 1;
                        double l_sum_1 = 0.0;

                        for (int l_i2 = l_k2; l_i2 <= l_m; l_i2++) {
                            int l_i = l_i2 - 1;
                            l_sum_1 =
                                l_sum_1 + l_w[l_i] * l_htk[l_i * l_ldh + l_j];
                        }

                        double l_t = -(l_sum_1 / l_c);

                        for (int l_i2 = l_k2; l_i2 <= l_m; l_i2++) {
                            int l_i = l_i2 - 1;
                            l_htk[l_i * l_ldh + l_j] =
                                l_htk[l_i * l_ldh + l_j] + l_w[l_i] * l_t;
                        }
                    }
                }
            }

            // The reflected column collapses to s on the diagonal. A zero diagonal in any column
            // but the last means the lagged columns are linearly dependent, and back substitution
            // would divide by it. A zero in the last column only means the response is fitted
            // exactly, so it is allowed.
            l_htk[l_k * l_ldh + l_k] = l_s;
            if (l_k2 != l_n && l_htk[l_k * l_ldh + l_k] == 0.0) {
                Object[] l_strarr = new Object[1];
                l_strarr[0] = new Integer(l_k);
                // The message argument is the zero-based column index.
                throw new TriangularMatrixSingularException("ARAutoUnivariate.SingularTriMatrix", l_strarr);
            }

        }

    }

    private void
        aicDisplay(
            double[] l_aic1,
            double[] l_aic2,
            double[] l_aic3,
            double[] l_var2,
            int l_naic,
            int l_k) {

        int l_i = 0;

        // Order 0 is the starting candidate. The other two criteria are always recorded at
        // whichever order the selected criterion picks.
        npar = 0;
        variance = l_var2[0];
        aic = l_aic1[0];
        aicc = l_aic2[0];
        bic = l_aic3[0];

        if (l_infoCriterion == AIC) {

            for (int l_i2v = 1; l_i2v <= l_naic; l_i2v++) {

                l_i = l_i2v - 1;

                // Only a strictly smaller value replaces the current best. Ties keep the lower
                // order, and order 0 is chosen when no order beats it. Index l_i2v in each array
                // is the criterion for order l_i2v.
                if (l_aic1[l_i2v - 1 + 1] < aic) {
                    npar = l_i2v;
                    variance = l_var2[l_i2v - 1 + 1];
                    aic = l_aic1[l_i2v - 1 + 1];
                    aicc = l_aic2[l_i2v];
                    bic = l_aic3[l_i2v];
                }
            }
        }
        if (l_infoCriterion == AICC) {

            for (int l_i2v = 1; l_i2v <= l_naic; l_i2v++) {

                l_i = l_i2v - 1;

                if (l_aic2[l_i2v - 1 + 1] < aicc) {
                    npar = l_i2v;
                    variance = l_var2[l_i2v - 1 + 1];
                    aicc = l_aic2[l_i2v - 1 + 1];
                    aic = l_aic1[l_i2v];
                    bic = l_aic3[l_i2v];
                }
            }
        }
        if (l_infoCriterion == BIC) {

            for (int l_i2v = 1; l_i2v <= l_naic; l_i2v++) {

                l_i = l_i2v - 1;

                if (l_aic3[l_i2v - 1 + 1] < bic) {
                    npar = l_i2v;
                    variance = l_var2[l_i2v - 1 + 1];
                    bic = l_aic3[l_i2v - 1 + 1];
                    aic = l_aic1[l_i2v];
                    aicc = l_aic2[l_i2v];
                }
            }
        }

        if (l_k <= 0)
            return;

        switch (iprint) {
            case 2 :
             if (l_infoCriterion == AIC) {
                   keyMessage = "ARAutoUnivariate.FinerOutput8";
                   Object [] FinerOp= new Object [] { new String("") };
                   logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
                   keyMessage = "ARAutoUnivariate.FinerOutput9";
                   Object [] FinerOp1= new Object [] {Integer.toString(npar),Double.toString(variance), Double.toString(aic)};
                   logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                }else if (l_infoCriterion == AICC) {
                    keyMessage = "ARAutoUnivariate.FinerOutput81";                 
                          Object [] FinerOp= new Object [] { new String("") };
                          logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
                          keyMessage = "ARAutoUnivariate.FinerOutput9";
                          Object [] FinerOp1= new Object [] {Integer.toString(npar),Double.toString(variance), Double.toString(aicc)};
                          logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);

                } else {
                    keyMessage = "ARAutoUnivariate.FinerOutput82";                                                  
                       Object [] FinerOp= new Object [] { new String("") };
                       logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp);
                       keyMessage = "ARAutoUnivariate.FinerOutput9";
                       Object [] FinerOp1= new Object [] {Integer.toString(npar),Double.toString(variance), Double.toString(bic)};
                       logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, FinerOp1);
                     }
                       break;
            }

    }

    private void
        l_a8to_uni_ar(
            double[] l_ctwk,
            int l_nord,
            int l_ncol,
            int l_ldw,
            double[] l_par) {

        // Back substitution on the leading l_nord by l_nord block of the triangular factor, with
        // the response column as right-hand side. The triangular factor of the first k columns is
        // the leading k by k block of the full factor. One reduction therefore serves every order
        // from 1 to l_ncol. The diagonal divisors are nonzero because l_a5to_uni_ar throws
        // otherwise.
        l_par[l_nord - 1] = l_ctwk[(l_nord - 1) * l_ldw + l_ncol + 1 - 1];
        l_par[l_nord - 1] =
            l_par[l_nord - 1] / l_ctwk[(l_nord - 1) * l_ldw + l_nord - 1];

        if (l_nord == 1)
            return;

        // Solves from the last coefficient back to the first. Each step needs all the higher-index
        // coefficients already in l_par.
        for (int l_i2 = 1; l_i2 <= l_nord - 1; l_i2++)
            {
            int l_i = l_i2 - 1;
            int l_mtmp = l_nord - l_i2;
            double l_sum = l_ctwk[(l_mtmp - 1) * l_ldw + l_ncol + 1 - 1];

            for (int l_k2 = l_mtmp + 1; l_k2 <= l_nord; l_k2++) {
                int l_k = l_k2 - 1;
                l_sum =
                    l_sum
                        - l_par[l_k] * l_ctwk[(l_mtmp - 1) * l_ldw + l_k];
            }

            l_par[l_mtmp - 1] = l_sum;
            l_par[l_mtmp - 1] =
                l_par[l_mtmp - 1] / l_ctwk[(l_mtmp - 1) * l_ldw + l_mtmp - 1];
        }

      
    }

    private void
        l_a10o_uni_ar(
            double[] mdata,
            int mid,
            int l_nrow,
            int l_m,
            int l_ldw,
            int l_job,
            int l_maxlag,
            double[] l_ctwk) {

        double[] data = mdata;
        int l_id = mid;
        double[] l_hk = l_ctwk;

        int l_icnt = 0; // set when a constant column is added
        int l_ind = 0;

        // hhReduction always passes l_m equal to l_maxlag, so from that caller no constant column
        // is added.
        if (l_m != l_maxlag)
            {
            l_icnt = 1;
        }

        if (l_job == 1) {
            l_ind = l_m + 1;
        } else {
            l_ind = 0;
        }

        for (int l_i2 = 1; l_i2 <= l_nrow; l_i2++) {
            int l_i = l_i2 - 1;

            // l_ind = 0 fills rows from the top for the first block. For later blocks, l_ind = l_m
            // + 1 places the new rows directly under the (l_m + 1)-row triangle left by the
            // previous reduction. Reducing the stacked rows then updates that triangle.
            int l_j = l_i2 + l_ind;
            int l_i1 = l_maxlag + l_id + l_i2;

            // Column l_m (zero-based) holds the response and the lag columns sit before it. For
            // example, with mid = 0 and l_maxlag = 2, row 1 gets data[2] as response, data[1] in
            // column 0 and data[0] in column 1.
            l_hk[(l_j - 1) * l_ldw + l_m + 1 - 1] = data[l_i1 - 1];

            for (int l_i5 = 1; l_i5 <= l_maxlag; l_i5++) {
                int l_i4 = l_i5 - 1;
                l_i1 = l_i1 - 1;

                // Lag i lands in column i - 1. When l_icnt is 1, it shifts one column right to
                // leave column 0 for the constant.
                l_hk[(l_j - 1) * l_ldw + l_i5 + l_icnt - 1] = data[l_i1 - 1];
            }
        }

        if (l_icnt != 1)
            return;

        for (int l_k2 = 1; l_k2 <= l_nrow; l_k2++) {
            int l_k = l_k2 - 1;

            l_hk[l_k * l_ldw + 0] = 1.0;
        }

        return;
    }

    private void
        hhReduction(
            double[] l_z,
            double[] l_wkc,
            int l_nobs,
            int l_ist,
            int l_ncol,
            int l_ldwk,
            int l_maxlag,
      double[] l_ctwk) 
    
     throws  TriangularMatrixSingularException {

        int l_itmp = 0;
        int l_np1 = 0;

        int l_nrow = l_nobs;

        int l_job = 0;
        int l_k = 1;

        l_itmp = l_ncol + 1;
        l_np1 = l_itmp;

        // The first block holds at most l_ldwk rows of the lagged matrix.
        l_itmp = Math.min(l_nrow, l_ldwk);
        l_a10o_uni_ar(
            l_z,
            l_ist,
            l_itmp,
            l_ncol,
            l_ldwk,
            l_job,
            l_maxlag,
            l_ctwk);

        // Reduces the block to upper triangular form. The later blocks rely on the first l_np1
        // rows now holding that triangle.
        l_a5to_uni_ar(l_ctwk, l_wkc, l_ldwk, l_itmp, l_np1);
        if (l_itmp >= l_nrow) {
            return;
        }

        // Process the remaining rows in blocks that fit the work array.
        for (l_nrow = l_itmp; l_nrow < l_nobs; l_nrow += l_itmp) {
            // Each later block is limited to l_ldwk - l_np1 new rows, because the l_np1 triangle
            // rows already occupy the top of the work array.
            l_itmp = Math.min(l_nobs - l_nrow, l_ldwk - l_np1);
            // The reduction covers the carried triangle plus the new rows.
            int l_lln = l_itmp + l_np1;

            l_a10o_uni_ar(
                l_z,
                l_ist + l_nrow,
                l_itmp,
                l_ncol,
                l_ldwk,
                l_k,
                l_maxlag,
                l_ctwk);

            l_a5to_uni_ar(l_ctwk, l_wkc, l_ldwk, l_lln, l_np1);

        }

    }

    public static class Formatter extends java.util.logging.Formatter {
        @Override
        public String format(LogRecord logrecord) {
    
    
            String rgname = "com.telvovio.stat.ErrorMessages";
            String msgid = logrecord .getMessage();
            Object[] msgArgs = logrecord.getParameters();
        
        
             // Looks the message id up in the stat error bundle and fills in the record
             // parameters. The platform line separator ends each record.
             String message = Messages.formatMessage(rgname, msgid, msgArgs);
    
             return message+NEWLINE;
        }               
      
    }

    public static class TriangularMatrixSingularException extends IMSLException {
        private static final long serialVersionUID = -463665995292370597L;

        public TriangularMatrixSingularException(String msgId)
        {
            super(msgId);
        }

        public TriangularMatrixSingularException(String msgId, Object[] i18nArg)
        {
            // Messages with arguments are resolved against the com.telvovio.stat bundle.
            super("com.telvovio.stat", msgId, i18nArg);
        }
    }

    

}
