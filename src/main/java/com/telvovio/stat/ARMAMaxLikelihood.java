package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.math.Complex;
import com.telvovio.math.ZeroPolynomial;

import java.io.Serializable;
import java.util.Date;

/**
 * Fits an ARMA(<em>p</em>,<em>q</em>) model to a univariate time series,
 * <em>x</em><sub>1</sub>, <em>x</em><sub>2</sub>, ..., <em>x</em><sub><em>N</em></sub>
 * by maximum likelihood.
 * <p>
 * The <em>p</em><sup>th</sup>-order autoregressive, <em>q</em><sup>th</sup>-order moving average
 * model, denoted ARMA(<em>p</em>,<em>q</em>), can be written as:
 * <br><br>
 * <em>y</em><sub><em>t</em></sub> - <span class="HalfSpc">&alpha;</span><sub>1</sub><em>y</em><sub><em>t</em>-1</sub> - ...
 * - &alpha;<sub><em>p</em></sub><em>y</em><sub><em>t</em>-<em>p</em></sub> = <em>c</em> + <em>a</em><sub><em>t</em></sub>
 * - &beta;<sub>1</sub><em>a</em><sub><em>t</em>-1</sub> - ... - &beta;<sub><em>q</em></sub><em>a</em><sub><em>t</em>-<em>q</em></sub>,
 * <br><br>
 * where <em>a</em><sub><em>t</em></sub>~NID(0, &sigma;<sup>2</sup>). We will write this model as 
 * <br><br>
 * <em>y</em><sub><em>t</em></sub> = <em>c</em> + <em>a</em><sub><em>t</em></sub>,
 * <br><br>
 * where <em>c</em> is a constant and <em>a</em><sub><em>t</em></sub> denotes the error term which follows
 * an ARMA(<em>p</em>,<em>q</em>) model, as displayed above
 * <br><br>
 * Note that the series is mean-corrected by default; the mean can also be
 * set by the user.
 *
 */
public class ARMAMaxLikelihood
    implements Serializable
{
    private static final long serialVersionUID = -1950325441449967597L;

    private static final String NEWLINE = System.getProperty("line.separator");

    private static final int check = Messages.check(1);


    /**
     * Fits an ARMA(<em>p</em>,<em>q</em>) model to a univariate time series by maximum
     * likelihood.
     *
     * @param  p  An <code>int</code> indicating the order of the autoregressive polynomial.
     * @param  q  An <code>int</code> indicating the order of the moving average polynomial.
     * @param  z  A <code>double[]</code> of length <code>n</code> which holds a univariate
     *            time series.
     *
     * @throws <code>IllegalArgumentException</code>  if <code>p</code> or <code>q</code> are
     *            negative or if the sum is less than <code>1</code>
     * @throws <code>IllegalArgumentException</code>  if the length of <code>z</code> is less
     *            than <code>2</code> or if <code>z</code> contains NaN
     * @throws <code>IllegalArgumentException</code>  if <code>p + q + 1</code> is greater
     *            than or equal to the length of the time series
     * @exception MatrixSingularException thrown by the initial ARMA estimation.
     * @exception TooManyCallsException thrown by the initial ARMA estimation.
     * @exception IncreaseErrRelException thrown by the initial ARMA estimation.
     * @exception NewInitialGuessException thrown by the initial ARMA estimation.
     * @exception IllConditionedException thrown by the initial ARMA estimation.
     * @exception TooManyITNException thrown by the initial ARMA estimation.
     * @exception TooManyFcnEvalException thrown by the initial ARMA estimation.
     * @exception TooManyJacobianEvalException thrown by the initial ARMA estimation.
     */
    public ARMAMaxLikelihood(int p, int q, double[] z)
        throws ARMA.MatrixSingularException, ARMA.TooManyCallsException,
               ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException,
               ARMA.IllConditionedException, ARMA.TooManyITNException,
               ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException
    {
        // Check for invalid arguments
        if (z == null)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                                            new Object[] {"z", "null"});

        if (p < 0)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                                                       new Object[] {"p", new Integer(p)});
        this.l_p = p;

        if (q < 0)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                                                        new Object[] {"q", new Integer(q)});
        this.l_q = q;

        if ((p + q) < 1)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                                            new Object[] {"p+q", new Integer((p+q)), new Integer(0)});

        if (z.length < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                                            new Object[] {"z.length", new Integer(z.length), new Integer(2)});
        } else {
            // l_isanan returns the 1-based position of the first NaN, or 0 if none, hence the -1
            // in the message.
            if (l_isanan((z.length), z, 1) != 0)
                Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                                        new Object[] {"z[" + (l_isanan((z.length), z, 1) - 1) + "]",
                                                      "NaN"});
        }

        // At least p + q + 2 observations are needed: p = 2, q = 1 requires z.length >= 5.
        if (p + q + 1 >= z.length)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "ARMAMaxLikelihood.TooBig",
                                            new Object[] {"p+q+1", new Integer((p+q+1)), "z.length", new Integer(z.length)});

        l_nobs = z.length;
        // Later changes to the caller's array do not reach the fit.
        this.l_z = (double[])z.clone();
        this.l_ar = new double[this.l_p];
        this.l_ma = new double[this.l_q];
        this.l_g = new double[this.l_q + this.l_p];

        if ((this.l_p + this.l_q) > 0) {
            this.l_hs = new double[(this.l_p + this.l_q)*(this.l_p + this.l_q)];
            this.l_alph = new double[this.l_p + this.l_q];
        } else {
            this.l_hs = null;
            this.l_alph = null;
        }

        this.l_init_arlag = 1;
        this.l_init_malag = 1;
        this.l_confidence = 0.95;

        this.l_maxIterations = 300;

        // Find the mean of the series
        Summary summary = new Summary();
        summary.update(this.l_z);
        this.l_w_mean = summary.getMean();

        // Attempt to initialize with ARMA estimates
        this.l_arma = new ARMA(this.l_p, this.l_q, this.l_z);
        l_arma.setMethod(0);

        // Warnings from the preliminary ARMA fit are suppressed. The caller's warning object is
        // restored on both paths, and in the catch before the print, so that message reaches it.
        WarningObject warning = Warning.getWarning();
        Warning.setWarning(null);

        try {
            l_arma.compute();
            this.l_ar = this.l_arma.getAR();
            this.l_ma = this.l_arma.getMA();
            this.l_constant = this.l_arma.getConstant();
            this.maSet = true;
            this.arSet = true;
        } catch (Exception e) {
            // Fall back to default start values
            Warning.setWarning(warning);
            Warning.print(this, "com.telvovio.stat", "ARMAMaxLikelihood.UnableToInitialize", null);
            // Fallback values are positive and sum to 0.9 (p = 3 gives 0.3 each). That keeps every
            // root outside the unit circle, so the driver's initial checks accept them.
            for (int i = 0; i < this.l_p; i++)
               this.l_ar[i] = 0.9/this.l_p;
            // The same holds for MA: q = 2 gives 0.45 each.
            for (int i = 0; i < this.l_q; i++)
               this.l_ma[i] = 0.9/this.l_q;
            this.l_constant = 0.0;
            this.maSet = false;
            this.arSet = false;
        } // catch

        // Set back original warning
        Warning.setWarning(warning);

        // Both tolerances default to the double machine epsilon (see setTolerance); l_epsa is the
        // finite-difference step.
        l_eps3 = 2.220446049e-16;
        l_eps4 = 2.220446049e-16;
        l_epsa = 1.0E-4;

        l_forecast = new double[l_nobs];
        l_dev = null;
        l_psiWeights = null;

        l_backwardOrigin = 0;
    }

    public void compute()
        throws NonStationaryException,
               NonInvertibleException,
               InitialMAException
    {
        // notComputed stays true if the fit throws, so getForecast, forecast and getLikelihood
        // retry the fit on their next call.
        notComputed = true;
        // Scalars are passed by value and only feed the driver, which writes results back to the
        // fields. l_ar and l_ma are updated in place, so a second call starts from the previous
        // estimates.
        l_maxarma_driver(this.l_z, this.l_ar, this.l_ma, this.iprint, this.l_maxIterations, this.l_variance, this.l_likelihood, this.l_constant, this.l_init_mean, this.l_w_mean, this.l_alph, this.l_hs);
        notComputed = false;
    }

    private int l_isanan
        (int n, double[] data, int inc)
    {
        int k = 0;
        int i = 1;
        int retval = 0;

        // i runs 1-based with stride inc while k counts elements, so the k-th visited element
        // (from 0) yields k+1.
        for(; (k < n) && (0 == retval); k++, i+=inc) if(Double.isNaN(data[i - 1])) retval = k+1;
        return retval;
    }// l_isanan()


    /**
    * Sets the confidence level for computing the confidence intervals for the AR and MA
    * parameter estimates.
    *
    * @param confidence The confidence level for the confidence intervals (e.g., 0.95 for
    *                   the 95% level).
    *
    * @exception IllegalArgumentException if the confidence level is not within the bounds
    *                   <code>0.0</code> and <code>1.0</code>.
    */
    public void setConfidence(double confidence) {
        if (confidence <= 0.0 || confidence >= 1.0)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterLess",
                                            new Object[] {"confidence", new Double(confidence), new Double(0.0), new Double(1.0)});

        this.l_confidence = confidence;
    }
    //setConfidence()

     /**
     * Sets the backward origin.
     *
     * @param backwardOrigin Amount of time to backforecast.
     *
     * @throws IllegalArgumentException if <code>backwardOrigin</code> is
     *    negative or greater than the number of observations minus the
     *    largest of <code>p</code> and <code>q</code>.
     *
     * @see #getBackwardOrigin()
     */
    public void setBackwardOrigin(int backwardOrigin) {
        int k = 0;

        if (backwardOrigin < 0)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
                                        new Object[] {"backwardOrigin", new Integer(backwardOrigin)});

        if (l_p > l_q) k = l_p;
        else           k = l_q;

        // The upper bound is n - max(p, q): n = 100, p = 2, q = 3 allows at most 97. Zero is
        // accepted and means no backforecast.
        if (backwardOrigin > l_nobs - k)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "ARMAMaxLikelihood.BackwardOrigin",
                                    new Object[] {new Integer(backwardOrigin), new Integer(l_nobs - k)});

        this.l_backwardOrigin = backwardOrigin;
    }
    //setBackwardOrigin()

    /**
     * Returns the residuals from the estimation.
     *
     * @return A <code>double[]</code> containing the residuals.
     **/
    public double[] getResiduals(){
        // Null until forecast() runs with a positive backward origin.
        if (l_residuals == null)
            return null;
        else
            return (double[]) l_residuals.clone();
    }//getResiduals()

    /**
    * Returns the backward origin.
    *
    * @return The backward origin.
    *
    * @see #setBackwardOrigin(int)
    */
    public int getBackwardOrigin() {
        return l_backwardOrigin;
    }
    //getBackwardOrigin()


    /**
     * Returns the confidence level set by the user.
     * @return  An <code>double</code> representing the confidence level.
     */
    public double getConfidence()
    {
        return l_confidence;
    }


    /**
     * Returns the <em>p</em> parameter, the order of the autoregressive polynomial.
     * @return  An <code>int</code> representing <em>p</em>.
     */
    public int getP()
    {
        return l_p;
    }

    /**
     * Returns the <em>q</em> parameter, the order of the moving average polynomial.
     * @return  An <code>int</code> representing <em>q</em>.
     */
    public int getQ()
    {
        return l_q;
    }

    /**
     * Returns the gradients of the final parameter estimates.
     * @return  A <code>double[]</code> containing the gradients.
     */
    public double[] getGradients(){
        if (l_g == null)
            return null;
        else
            return (double[]) l_g.clone();
    }//getGradients()
    
    /**
     * Returns the autoregressive parameters.
     * @return  A <code>double[]</code> containing the AR parameters.
     */
    public double[] getAR(){
        if (l_ar == null)
            return null;
        else
            return (double[]) l_ar.clone();
    }
    //getAR()

    /**
     * Sets new autoregressive parameters.
     * @exception IllegalArgumentException if the length of <code>ar</code> is not equal
     *                    to the value in the <code> p </code> field.
     * @param       ar The initial estimates of the autoregressive parameters.
     */
    public void setAR(double[] ar)
    {
      int length;

      if (ar == null)
        length = 0;
      else
        length = ar.length;

      if (this.l_p != length){
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ARMAMaxLikelihood.InitialAR1",
                                        new Object[] {new Integer(length), new Integer(this.l_p)});
        return;
      }
      // For p = 0 only null or an empty array passes, and l_ar becomes null; the driver treats
      // null as order 0.
      if (length==0)
        l_ar = null;
      else
        this.l_ar = (double[])ar.clone();

      arSet = true;
    }

    /**
     * Returns the moving average parameters.
     * @return  A <code>double[]</code> containing the MA parameters.
     */
    public double[] getMA(){
        if (this.l_ma == null)
        	return null;
        else
        	return (double[])this.l_ma.clone();
    }
    //getMA()


    /**
     * Sets new parameters for the moving average polynomial.
     * @param       ma The initial estimates of the moving average parameters.
     * @exception IllegalArgumentException if the length of <code>ma</code> is not
     *    equal to <code>q</code>.
     */
    public void setMA(double[] ma){
        int length;

        if (ma != null)
          length = ma.length;
        else
          length = 0;

        if (this.l_q != length){
          Messages.throwIllegalArgumentException("com.telvovio.stat", "ARMAMaxLikelihood.InitialMA1",
                                            new Object[] {new Integer(length), new Integer(this.l_q)});
          maSet = false;
          return;
        }
        // For q = 0 l_ma becomes null, which the driver treats as order 0.
        if (length > 0)
          this.l_ma = (double[])ma.clone();
        else this.l_ma = null;

        maSet = true;
    }
    //setMA()


    /**
     * Returns the constant of the ARMA(<em>p</em>,<em>q</em>) model.
     * @return  A <code>double</code> containing the constant.
     */
    public double getConstant(){
        return this.l_constant;
    }
    //getConstant()


    /**
     * Returns forecasts for a time series.
     *
     * @param l The number of forecasts requested.
     *
     * @throws NonStationaryException
     *         if the autoregressive coefficients do not represent a stationary
     *         model <b>AND</b> a forecast is requested.
     * @throws NonInvertibleException
     *         if the moving average coefficients do not represent an invertible
     *         model <b>AND</b> a forecast is requested.
     * @throws InitialMAException
     *         if the moving average part of the initial model is non-invertible
     *         <b>AND</b> the maximum likelihood algorithm has not been run yet.
     *
     * @exception MatrixSingularException  thrown by the underlying ARMA computation.
     *
     * @return The forecasts.
     */
    public double[] getForecast(int l)
      throws NonStationaryException,
             NonInvertibleException,
             InitialMAException,
             ARMA.MatrixSingularException, ARMA.TooManyCallsException, 
             ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException,
             ARMA.IllConditionedException, ARMA.TooManyITNException,
             ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException
    {
      int i;
      double[][] forecast;

      // A non-positive l returns null without fitting.
      if (l <= 0) return null;
      // Because notComputed starts true, this runs the fit first if compute() has not yet
      // completed.
      if (notComputed) this.compute();
      forecast = this.forecast(l);

      // The first backwardOrigin entries come from row 0, the rest from column backwardOrigin.
      // backwardOrigin 2 with l = 3 gives {f[0][0], f[0][1], f[0][2], f[1][2], f[2][2]}.
      l_forecast = new double[l+l_backwardOrigin];
      for(i=0; i<l_backwardOrigin; i++)
        l_forecast[i] = forecast[0][i];

      for(i=0; i<l; i++)
        l_forecast[i+l_backwardOrigin] = forecast[i][l_backwardOrigin];

      return (double []) l_forecast.clone();
    }//getForecast()


    /**
     * Returns forecasts and forecast errors for a time series.
     *
     * @param l  An <code>int</code> that indicates the length of all future forecasts.
     *
     * @throws NonStationaryException
     *         if the autoregressive coefficients do not represent a stationary
     *         model <b>AND</b> a forecast is requested.
     * @throws NonInvertibleException
     *         if the moving average coefficients do not represent an invertible
     *         model <b>AND</b> a forecast is requested.
     * @throws InitialMAException
     *         if the moving average part of the initial model is non-invertible
     *         <b>AND</b> the maximum likelihood algorithm has not been run yet.
     *
     * @exception MatrixSingularException  thrown by the underlying ARMA computation.
     *
     * @return A <code>double[][]</code> containing the forecasts and forcast errors.
     */
    public double[][] forecast(int l)
      throws NonStationaryException,
             NonInvertibleException,
             InitialMAException,
             ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException,
             ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException,
             ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException
    {
      if (l <= 0) return null;
      if (notComputed) this.compute();

      double[] w = this.l_z;


      // A fresh ARMA carries the fitted constant, coefficients and variance; l_arma keeps the
      // preliminary fit.
      ARMA arma = new ARMA(l_p, l_q, this.l_z);

      arma.setArmaInfo(this.l_constant, this.l_ar, this.l_ma, this.l_variance);

      arma.setBackwardOrigin(this.l_backwardOrigin);

      // Set confidence level
      arma.setConfidence(this.l_confidence);

      // Warnings from the ARMA forecast are discarded; the caller's warning object is put back
      // afterwards.
      WarningObject warning = Warning.getWarning();
      Warning.setWarning(null);

      try {
        this.l_f = arma.forecast(l);
      } finally {
        Warning.setWarning(warning);
      }

      l_psiWeights = arma.getPsiWeights();

      if (this.l_backwardOrigin > 0) {
        double[] deviations = arma.getDeviations();

        // Compute residuals resulting from the backforecast
        l_residuals = new double[this.l_backwardOrigin];
        l_dev = new double[this.l_backwardOrigin+l];

        // Fill up the residuals with the backforecasted part
        for(int i=0; i<this.l_backwardOrigin; i++){
          // Residuals cover the last backwardOrigin observations: n = 100 with backwardOrigin 3
          // compares z[97..99] with l_f[0][0..2].
          int nObs = this.l_z.length - this.l_backwardOrigin + i;

          l_residuals[i] = w[nObs] - l_f[0][i];
          // Every backforecast position takes deviations[0], so l_dev lines up with the array
          // getForecast returns.
          l_dev[i] = deviations[0];
        }

        // Fill up the remaining deviations with the forecast deviations
        for(int i=this.l_backwardOrigin; i<this.l_backwardOrigin+l; i++){
          l_dev[i] = deviations[i-this.l_backwardOrigin];
        }

      } else {
        // Without a backward origin there are no residuals, and getResiduals returns null.
        l_dev = arma.getDeviations();
        l_residuals = null;
      }

      // Only the outer array is copied; its rows are shared with l_f.
      return (double [][]) l_f.clone();
    }

    /**
    * This function determines if a set of parameters represents a stationary process.
    *
    * @param phi The autoregressive parameters.
    */
    public boolean isStationary(double[] phi) {
        boolean stationary  = true;
        Complex[] roots     = null;
        double[] arRoots    = null;

        // An empty phi returns false; the driver calls this only with a nonempty AR part.
        if (phi.length <= 0) {
          return false;
        }
        else {
          // Coefficients of 1 - phi_1 z - ... - phi_p z^p.
          arRoots = new double[phi.length+1];
          arRoots[0] = 1.0;

          for (int i=0; i<phi.length; i++)
           arRoots[i+1] = -phi[i];

          ZeroPolynomial zeroPoly = new ZeroPolynomial();

          try {
             roots = zeroPoly.computeRoots(arRoots);
          }
          catch (Exception e) {
             System.out.println(e);
          }

          for (int i=0; i<phi.length; i++) {
             // |r^2| <= 1 is the same as |r| <= 1, so a root on the unit circle also counts as
             // non-stationary.
             if (Complex.abs(Complex.multiply(roots[i], roots[i])) <= 1) {
                stationary = false;
                break;
             }
          }

          return stationary;
       }
    }
    // isStationary()

    /**
    * This function determines if a set of parameters represents an invertible process.
    *
    * @param theta The moving average parameters.
    */
    public boolean isInvertible(double[] theta) {
        boolean invertible  = true;
        Complex[] roots     = null;
        double[] maRoots    = null;

        if (theta.length <= 0) {
          return false;
        }
        else {
          // Builds 1 - theta_1 z - ... - theta_q z^q, the MA polynomial of the model.
          maRoots = new double[theta.length+1];
          maRoots[0] = 1.0;

          for (int i=0; i<theta.length; i++)
           maRoots[i+1] = -theta[i];

          ZeroPolynomial zeroPoly = new ZeroPolynomial();

          try {
             roots = zeroPoly.computeRoots(maRoots);
          }
          catch (Exception e) {
             System.out.println(e);
          }

          for (int i=0; i<theta.length; i++) {
             if (Complex.abs(Complex.multiply(roots[i], roots[i])) <= 1) {
                invertible = false;
                break;
             }
          }
          return invertible;
       }
    }
    // isInvertible()


    /**
    * Returns the maximum likelihood value.
    *
    * @return The maximum likelihood value.
    *
    * @throws NonStationaryException
    *         if the autoregressive coefficients do not represent a stationary
    *         model <b>AND</b> the MAXLIK algorithm has not been already executed.
    * @throws NonInvertibleException
    *         if the moving average coefficients do not represent an invertible
    *         model <b>AND</b> the MAXLIK algorithm has not been already executed.
    * @throws InitialMAException
    *         if the moving average part of the initial model is non-invertible
    *         <b>AND</b> the maximum likelihood algorithm has not been run yet.
    */
    public double getLikelihood()
      throws NonStationaryException,
             NonInvertibleException,
             InitialMAException
    {
      if (notComputed) this.compute();
      return l_likelihood;
    }


    /**
     * Returns the maximum number of iterations allowed during parameter estimation.
     *
     * @return An <code>int</code> containing the MaxIterations value.
     */
    public int getMaxIterations()
    {
        return l_maxIterations;
    }


    /**
     * Sets the number of iterations allotted for the maximization algorithm.
     *
     * @param maxIterations An <code>int</code> containing the maximum number of
     *        iterations allowed.
     *
     * @throws IllegalArgumentException if maxIterations is not positive.
     */
    public void setMaxIterations(int maxIterations)
        throws IllegalArgumentException
    {
        if (maxIterations <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
                                       new Object[] {"maxIterations", new Integer(maxIterations)});
        this.l_maxIterations = maxIterations;
    }


    /**
     * Sets the value of <code>constant</code>.
     *
     * @param constant A <code>double</code> containing the new constant.
     */
    public void setConstant(double constant)
    {
        this.l_constant = constant;
    }



    /**
     * Sets the initial estimate of the mean of the ARMA(<em>p</em>,<em>q</em>) model.
     *
     * @param wMean A <code>double</code> containing the new parameter.
     */
    public void setMean(double wMean)
    {
        this.l_w_mean = wMean;
        // l_init_mean = 1 makes every later compute() use this mean instead of the sample mean.
        this.l_init_mean = 1;
    }



    /**
     * Sets the tolerance used in computing the maximum likelihood estimation.
     *
     * @param tolerance A <code>double</code> containing the new tolerance.
     */
    public void setTolerance(double tolerance)
    {
        // l_eps3 guards the inverse-Hessian update denominator and the minimum step change. l_eps4
        // is the floor for g'Hg and, times 10, the gradient-norm convergence bound. getTolerance
        // reports l_eps4.
        this.l_eps3 = tolerance;
        this.l_eps4 = tolerance;
    }


    /**
     * Returns the step size used for the finite-difference gradients.
     *
     * @return <code>double</code> containing the gradient tolerance.
     */
    public double getGradientTolerance()
    {
        return l_epsa;
    }//getGradientTolerance()

    /**
     * Sets the step size used for the finite-difference gradients.
     *
     * @param gradTol A <code>double</code> containing the new gradient tolerance.
     */
    public void setGradientTolerance(double gradTol)
    {
        this.l_epsa = gradTol;
    }//setGradientTolerance()

    /**
     * Returns the tolerance used in computing the maximum likelihood estimation.
     *
     * @return <code>double</code> containing the tolerance.
     */
    public double getTolerance()
    {
        return l_eps4;
    }
    //getTolerance()

    /**
     * Returns the mean of the ARMA(<em>p</em>,<em>q</em>) model.
     *
     * @return  A <code>double</code> containing the mean.
     *
     */
    public double getMean()
    {
        return this.l_w_mean;
    }
    //getMean()

    /**
     * Returns a copy of the time series.
     *
     * @return  A <code>double[]</code> containing the time series.
     *
     */
    public double[] getTimeSeries(){
        if (this.l_z == null)
            return null;
        else
            return (double[]) this.l_z.clone();
    }
    //getTimeSeries()

    /**
     * Returns the variance of the white noise assumed by the model.
     *
     * @return A <code>double</code> containing the white noise variance.
     */
    public double getInnovationVariance()
    {
        return l_variance;
    }
    //getInnovationVariance()

    /**
     * Returns the deviations of the forecast.
     * @return A <code>double[]</code> containing the deviations.
     */
    public double[] getDeviations(){
        if (l_dev == null)
            return null;
        else
            return (double[]) l_dev.clone();
    }//getDeviations()

    /**
     * Returns the Psi weights for MA(Infinity) representation for coefficient estimation.
     * @return A <code>double[]</code> containing the Psi weights.
     */
    public double[] getPsiWeights(){
        if (l_psiWeights == null)
            return null;
        else
            return (double[]) l_psiWeights.clone();
    }//getPsiWeights()

    //-------------------------------------------------------------------------
    // Performs the maximum likelihood fit of the ARMA(p,q) model and stores
    // likelihood, innovation variance, constant and mean in the fields.
    //
    // w ......... observations
    // p ......... AR parameters (updated in place)
    // q ......... MA parameters (updated in place)
    // mean ...... if positive, w_mean is used as the mean of the series
    // alph, hs .. work arrays for the optimizer
    //-------------------------------------------------------------------------
    private void l_maxarma_driver( double[] w, double[] p, double[] q,
                                   int iprt, int iter,
                                   double sigma2, double tl,
                                   double c, int mean, double w_mean,
                                   double[] alph, double[] hs)

        throws NonStationaryException,
               NonInvertibleException,
               InitialMAException
    {
        double[] src = null;
        int ipr = iprt;
        int ok = 0;
        int pOrder = 0;
        int qOrder = 0;
        int n = 0;
        int maxitr = iter;
        double[] w0 = null;

        // p and q are the caller's arrays and are changed in place; null counts as order 0.
        if (p != null)
            pOrder = p.length;
        if (q != null)
            qOrder = q.length;

        // Retrieve length of observations
        n = w.length;

        // w0 is a working copy, so subtracting the mean never changes l_z.
        w0 = new double[n];
        if ((pOrder + qOrder) > 0)
            src = new double[pOrder + qOrder];
        else {
            hs = null;
            alph = null;
        }

        //---------------------------------------
        // Check the roots of the AR polynomial, dropping trailing
        // coefficients until it is stationary
        //---------------------------------------
        if (pOrder > 0) {
            // Working from the full order down, the search stops at the first order j whose
            // leading j coefficients give roots all outside the unit circle. Otherwise coefficient
            // j is replaced and order j-1 is tried. A failed root computation stops the search
            // with the coefficients as they are.
            for (int j = pOrder; j >= 1; j--) {
                int i = j - 1;
                double[] arRoots = new double[(j+1)];

                arRoots[0] = 1.0;

                for (int k = 2; k <= (j+1); k++)
                    arRoots[k-1] = -(p[k-1-1]);

                ZeroPolynomial zeroPoly = new ZeroPolynomial();
                Complex[] roots;
                int inside;
                try {
                    roots = zeroPoly.computeRoots(arRoots);
                    inside = 0;
                } catch (Exception e) {
                    ok = 1;
                    break;
                }

                for (int k = 1; k <= j; k++) {
                    if (Complex.abs(Complex.multiply(roots[k-1], roots[k-1])) <= 1.0) {
                        ok = 1;
                        inside = 1;
                        break;
                    }
                }

                if (inside == 0) break;

                // At order 1 the outcome is p[0] = 0.0; at higher orders p[i] ends as 0.9/pOrder.
                if (j == 1) {
                    p[0] = ((Math.abs(p[0])/p[0])*0.8);
                    p[0] = ((Math.abs(p[0])/p[0])*0.8)/pOrder;
                    p[0] = 0.0;
                } else {
                    p[i] = 0.0;
                    p[i] = .9/pOrder;
                }
            }

            // Alert the caller that the initial AR values were changed
            if (ok != 0)
                Warning.print(this, "com.telvovio.stat", "ARMAMaxLikelihood.InitialAR2", null);

            // Change sign for the internal parametrization
            for (int j = 0; j < pOrder; j++)
                p[j] = -(p[j]);
        }

        // A non-invertible initial MA part is not repaired: it throws InitialMAException, as does
        // a failed root computation.
        if (qOrder > 0) {
            double[] maRoots = new double[(qOrder+1)];

            maRoots[0] = 1.0;

            for (int k = 1; k < (qOrder+1); k++)
                maRoots[k] = -q[k-1];

            ZeroPolynomial zeroPoly = new ZeroPolynomial();
            Complex[] roots;
            try {
                roots = zeroPoly.computeRoots(maRoots);
            } catch (Exception e) {
                throw new InitialMAException("ARMAMaxLikelihood.InitialMA2", null);
            }

            // Look for roots inside the unit circle
            for (int j = 1; j <= qOrder; j++) {
                if (Complex.abs(Complex.multiply(roots[j-1], roots[j-1])) <= 1.0) {
                    throw new InitialMAException("ARMAMaxLikelihood.InitialMA2", null);
                }
            }
        }

        // src holds the AR part (already negated above) followed by the negated MA part; every
        // l_m*x helper expects that layout.
        if( pOrder > 0 ) {
            for (int i = 0; i < pOrder; i++ ) {
                src[i] = p[i];
            }
        }
        if ( qOrder > 0 ) {
            for (int i = 0; i < qOrder; i++ ) {
                src[i + pOrder] = -q[i];
            }
        }
        for (int i = 0; i < n; i++ ) {
            w0[i] = w[i];
        }

        //---------------------------------------
        // Calculate and subtract off the mean...
        //---------------------------------------
        if ( pOrder + qOrder == 0 ) {
            Summary summary = new Summary();
            summary.update(w0);
            w_mean = summary.getMean();
        }
        else if ( mean > 0 ) {
            w_mean = w_mean;
        }
        else {
            Summary summary = new Summary();
            summary.update(w0);
            w_mean = summary.getMean();
        }
        // All estimation below works on the mean-corrected series; without setMean the sample mean
        // is recomputed on every fit.
        for (int i = 0; i < n; i++ ) {
            w0[i] = w0[i] - w_mean;
        }

        // Reached only with no AR and no MA part, which the constructor rules out (p + q >= 1).
        // Here tl is n*(log(2*pi*sigma2) + 1), the full -2 log-likelihood.
        if ( pOrder + qOrder == 0 ) {
            Summary summary = new Summary();
            summary.update(w0);
            sigma2 = summary.getVariance();
            tl = n*(Math.log(2.0*Math.PI*sigma2) + 1.0);
            c = w_mean;
        }
        else {
          //-------------------------------------------------
          // Or do the main part of the numerical work.....
          //-------------------------------------------------

          ArmaFitResult retval = l_m3x_arma
            ( 0.0, 0.0, w0, n,
              src, pOrder, qOrder,
              ipr, maxitr, alph, hs);

            // tl is the criterion vl from l_m5x_arma; tl and sigma2 stay 0.0 if the optimizer
            // returns early on an inadmissible point.
            tl = retval.tl;
            sigma2 = retval.sigma2;

            for (int i = 0; i < src.length; i++ ) {
                src[i] = retval.p0[i];
                l_g[i] = retval.g[i];
            }
            // Undoes the internal sign so l_ar again holds the user's AR signs; p and l_ar are the
            // same array when called from compute().
            for (int i = 0; i < pOrder; i++ ) {
                p[i] = - src[i];
                l_ar[i] = p[i];
            }
            new Date();
            // This check runs after l_ar and l_g are overwritten, so a throw leaves the new values
            // there.
            if (pOrder > 0 && !isStationary(p)) throw new NonStationaryException("ARMAMaxLikelihood.NonStationary", null);

            for (int i = pOrder; i < pOrder + qOrder; i++ ) {
                q[i-pOrder] = - src[i];
                l_ma[i-pOrder] = q[i-pOrder];
            }
            if (qOrder > 0 && !isInvertible(q)) throw new NonInvertibleException("ARMAMaxLikelihood.NonInvertible", null);

            if ( pOrder > 0 ) {
                double hrr = 0.0e0;
                for (int i = 0; i < pOrder; i++ ) {
                    hrr = hrr + p[i];
                }
                // Constant from the mean: c = mean*(1 - sum of AR coefficients). Mean 10 with AR
                // {0.5, 0.2} gives c = 10*0.3 = 3.0.
                c = w_mean*(1 - hrr);
            }
            else {
                c = w_mean;
            }
        }

        // Assign local variables to class variables
        this.l_likelihood = tl;
        // Together with l_likelihood just above, these fields are set only here, so an exception
        // earlier in the driver leaves their previous values.
        this.l_variance = sigma2;
        this.l_constant = c;
        this.l_w_mean = w_mean;
    }
    //maxarma_driver() Function


    //-------------------------------------------------------------------------
    // Transforms the p coefficients in r in place; coefficients at or beyond
    // +-0.99999 are clipped. Returns 1 if clipping occurred or p <= 0,
    // otherwise 0.
    //
    // r .......... coefficients (transformed in place)
    // p .......... number of coefficients
    // ir ......... receives the clipped coefficients
    // ar ......... not used
    //-------------------------------------------------------------------------
    private int l_m8x_arma
        (double[] r, int p, double[] ir, double[] ar)
    {
        int re = 0;
        final double one = 1.0;
        final double capt9 = 0.99999;

        // Callers only pass positive orders. Every caller reads a return above 0 as an
        // inadmissible point, and passes a copy (ra) because r is overwritten.
        if (p <= 0) return 1;

        double[] x = new double[p*p];
        for (int i = 0; i < p; i++ ) x[i] = 0.0;
        // Step-down pass. Working from the highest coefficient down, each stage takes the last
        // coefficient a as a partial value and stores it in ir. It then reduces the rest to the
        // next lower order by r_j = (r_j - a*r_{k-j})/(1 - a^2). Clipping a first keeps 1 - a^2
        // positive.
        for (int i = 1; i <= p; i++ ) {
            int k = p - i;
            int k1 = k + 1;
            double a = r[k1 - 1];
            // A value of exactly +-0.99999 also counts as clipped and sets re.
            if ( a >= capt9 ) {
                re = 1;
                a = capt9;
            } else if ( a <= -capt9 ) {
                re = 1;
                a = -capt9;
            }
            ir[k1 - 1] = a;
            if ( k != 0 ) {
                double ri = one / (one - Math.pow(a,2.0));
                for (int j = 1; j <= k; j++ ) {
                    x[j-1] = r[k1 - j - 1];
                }
                for (int j = 1; j <= k; j++ ) {
                    r[j-1] = (r[j-1] - a*x[j-1])*ri;
                }
            }
        }
        // Step-up pass. It rebuilds the coefficients from the partial values in ir, so r ends as a
        // polynomial whose partial values all lie strictly inside (-1, 1). That is the condition
        // for all its roots to lie outside the unit circle. Without clipping the round trip
        // returns r up to rounding: r = {0.5, 0.2} gives partial values {0.41667, 0.2} and comes
        // back as {0.5, 0.2}.
        for (int i = 1; i <= p; i++ ) {
            double a = ir[i-1];
            r[i-1] = a;
            if ( i != 1 ) {
                for (int j = 1; j <= i-1; j++ ) {
                    r[j-1] = r[j-1] + a*x[j-1];
                }
            }
            for (int j = 1; j <= i; j++ ) {
                x[j-1] = r[i + 1 - j - 1];
            }
        }
        return re;
    }// l_m8x_arma



    //--------------------------------------------------------------------------
    // Evaluates the exact likelihood function of the ARMA model.
    //
    // w .......... mean-corrected observations
    // n .......... number of observations
    // p .......... AR (first q1) and MA (next q2) parameters
    // q1, q2 ..... AR and MA orders
    //
    // Returns the function value (f) and the innovation variance (sd).
    //--------------------------------------------------------------------------
    private LikelihoodResult l_m5x_arma
        (double tl, double sigma2,
        double[] w, int n, double[] p, int q1, int q2)
            throws NonStationaryException
    {
        int jLast = 0;
        final double zero = 0.0;
        final double one = 1.0;
        final double epl5 = 1.0E-6;
        final LikelihoodResult retval = new LikelihoodResult();

        retval.f = 0.0;
        retval.sd = 0.0;
        // ma and ar are padded with zeros past q2 and q1, so the recursions can index up to m
        // without bounds checks. For q1 = 3, q2 = 0, m is 3 and ma[0..1] read as 0.
        final double[] ma = new double[q1 + q2];
        final double[] bt = new double[q1 + q2 + 1];
        final double[] ar = new double[q1 + q2 + 2];
        final double[] qpk;
        // Both branches size qpk to m*m with m = max(q1, q2+1) as computed below: q1 > q2 implies
        // m = q1, otherwise m = q2+1.
        if (q1 > q2)
            qpk = new double[q1*q1];
        else
            qpk = new double[(q2+1)*(q2+1)];
        final double[] t = new double[q1 + q2 + 2];
        final double[] bbt = new double[q1 + q2 + 1];
        final double[] b = new double[q1 + q2 + 1];
        final double[] bs = new double[q1 + q2 + 1];
        final double[] as = new double[q1 + q2 + 1];

        for (int i = 0; i < q1 + q2; i++) ma[i] = zero;
        for (int i = 0; i < q1 + q2 + 2; i++) ar[i] = zero;
        for (int i = 0; i < q1 + q2 + 1; i++) bt[i] = zero;

        if ( q1 > 0 ) {
            for (int k = 1; k <= q1; k++ ) {
                ar[k-1] = p[k-1];
            }
        }

        if ( q2 > 0 ) {
            for (int k = 1; k <= q2; k++ ) {
                ma[k-1] = p[k + q1 - 1];
            }
        }

        // Autocovariance matrix of the process
        int m = Math.max(q1, q2 + 1);
        // l_m6x_arma throws NonStationaryException when the AR part has a root on or inside the
        // unit circle, so such a point aborts the evaluation instead of yielding a value.
        double[] cov = l_m6x_arma(qpk, ar, ma, q1, q2, m);
        for (int i = 0; i < qpk.length; i++) {
            qpk[i] = cov[i];
        }
        // ba starts as the variance of the first observation relative to the innovation variance;
        // the first terms are w[0]^2/ba in ss and log(ba) in vn.
        double ba = qpk[0];
        for (int i = 1; i <= m; i++ ) {
            t[i-1] = qpk[i-1];
        }
        int m1 = m - 1;
        int m2 = m + 1;
        if ( m1 > 0 ) {
            for (int i = 1; i <= m1; i++ ) {
                bt[i-1] = t[i];
            }
        }
        double vm = zero;
        for (int i = 1; i <= m; i++ ) {
            vm += ar[i-1]*t[m2-i-1];
        }
        bt[m-1] = -(vm);
        double h = -(one/ba);
        for (int i = 1; i <= m; i++ ) {
            bs[i-1] = bt[i-1];
        }
        double a = w[0];
        for (int i = 1; i <= m; i++ ) {
            as[i-1] = zero;
        }
        double ss = Math.pow(a, 2.0) / ba;
        double vn = Math.log(ba);

        // Kalman recursions until the gain has converged
        for (int j = 2; j <= n; j++ ) {
            // Each pass forms the one-step prediction error e for observation j and its relative
            // variance hm; ss collects e^2/hm and vn collects log(hm).
            int jm = j - 1;
            double avar = bs[0]*bs[0];
            double hm = ba + h*avar;
            jLast = j;
            if ( m1 > 0 ) {
                for (int i = 1; i <= m1; i++ ) {
                    b[i-1] = as[i];
                }
            }
            vm = zero;
            for (int i = 1; i <= m; i++ ) {
                vm += ar[i-1]*as[m2-i-1];
            }
            b[m-1] = -(vm);
            double hmwj2 = a / ba;
            for (int i = 1; i <= m; i++ ) {
                as[i-1] = b[i-1] + hmwj2*bt[i-1];
            }
            if ( m1 > 0 ) {
                for (int i = 1; i <= m1; i++ ) {
                    bbt[i-1] = bs[i];
                }
            }
            vm = zero;
            for (int i = 1; i <= m; i++ ) {
                vm += ar[i-1]*bs[m2-i-1];
            }
            bbt[m-1] = -(vm);
            double hb = h*bs[0];
            for (int i = 1; i <= m; i++ ) {
                bt[i-1] += hb*bbt[i-1];
            }
            h *= one + h/ba*avar;
            hmwj2 = bs[0]/hm;
            for (int i = 1; i <= m; i++ ) {
                bs[i-1] = bbt[i-1] - hmwj2*bt[i-1];
            }
            double e = w[jm] - as[0];
            ss += Math.pow(e, 2.0) / hm;
            vn += Math.log(hm);
            ba = hm;
            a = e;
            // Once hm is within 1e-6 of 1 the gain is taken as converged; jLast records where the
            // exact recursion stopped.
            if ( Math.abs( hm - one) < epl5 ) break;
        }
        // Remaining observations with the steady-state gain
        if ( jLast < n ) {
            // Steady-state pass: hm is taken as exactly 1, so each error adds e^2 to ss and log(1)
            // = 0 to vn, and the bt/bs updates are skipped. If the first loop never broke, jLast
            // equals n and this pass does not run.
            for (int j = jLast + 1; j <= n; j++ ) {
                int jm = j - 1;
                if ( m1 > 0 ) {
                    for (int i = 1; i <= m1; i++ ) {
                        b[i-1] = as[i];
                    }
                }
                vm = zero;
                for (int i = 1; i <= m; i++ ) {
                    vm += ar[i-1]*as[m2-i-1];
                }
                b[m-1] = -(vm);
                for (int i = 1; i <= m; i++ ) {
                    as[i-1] = b[i-1] + a*bt[i-1];
                }
                double e = w[jm] - as[0];
                ss += Math.pow(e, 2.0);
                a = e;
            }
        }

        // var = ss/n is the innovation variance that minimizes the criterion for fixed
        // coefficients. vl = vn + n*log(var) is -2 times the log-likelihood without the constant
        // n*(log(2*pi) + 1). Smaller is better, and the optimizer minimizes vl.
        double rn = n;
        double var = ss / rn;
        double vl = vn + rn*Math.log(var);

        if ( q1 > 0 ) {
            for (int i = 1; i <= q1; i++ ) {
                p[i-1] = ar[i-1];
            }
        }
        if ( q2 > 0 ) {
            for (int i = 1; i <= q2; i++ ) {
                p[i + q1 -1] = ma[i-1];
            }
        }
        retval.f = vl;
        retval.sd = var;
        return retval;
    }
    //m5x_arma Function


    //--------------------------------------------------------------------------
    // Performs iterations of the quasi-Newton minimization of the likelihood
    // function, updating the inverse Hessian approximation hs.
    //
    // tl ......... current function value
    // sigma2 ..... current innovation variance
    // g .......... current gradient
    // dir ........ current step
    // w .......... mean-corrected observations
    // n .......... number of observations
    // p0 ......... current parameters
    // q1, q2 ..... AR and MA orders
    // iswro ...... call counter
    // iter ....... maximum number of iterations
    // alph, hs ... work array and inverse Hessian approximation
    //--------------------------------------------------------------------------
    private IterationResult l_m7x_arma
        (   double tl, double sigma2,
            double[] g, double[] dir,
            double[] w, int n, double[] p0, int q1, int q2,
            int iswro, int iter, int iprint, int de,
            double[] alph, double[] hs)
            throws NonStationaryException, NonInvertibleException
    {
        final double zero = 0.0;
        final double one = 1.0;
        final double fm = 4.0;
        final double ten = 10.0;
        final double rlamh = 0.5;
        final double rlamu = 2.0;
        IterationResult retval = new IterationResult();
        final double dgeps1 = this.l_eps3;
        final double dgeps2 = this.l_eps4;

        retval.phai = tl;
        retval.sigma2 = sigma2;
        retval.iswro = iswro;
        retval.iterations = 0;
        retval.g = new double[g.length];
        for (int i = 0; i < g.length; i++)
            retval.g[i] = g[i];
        retval.x = new double[p0.length];
        for (int i = 0; i < p0.length; i++)
            retval.x[i] = p0[i];
        // g, p0 and hs are changed in place and also copied into the result; the caller copies
        // them back from the result.
        retval.hs = new double[hs.length];
        for (int i = 0; i < hs.length; i++)
            retval.hs[i] = hs[i];

        final double[] gc = new double[q1 + q2];
        final double[] hg = new double[q1 + q2];
        final double[] ra = new double[q1 + q2];
        final double[] p0c = new double[q1 + q2];

        for (int k = 0; k < q1 + q2; k++ ) {
            ra[k] = zero;
        }
        for (int k = 0; k < q1 + q2; k++ ) {
            gc[k] = zero;
        }
        int ichk = 0;
        int m = q1 + q2;
        int m1 = m + m;
        int nbac = 1;

        while (true) {
            int nrestart = 0;
            while (true) {
                for (int k = 0; k < m; k++ ) {
                    // The trial point is p0 - dir. dir enters as H*g, so the step goes against the
                    // gradient while H stays positive definite.
                    p0c[k] = p0[k] - dir[k];
                }
                int l4a = 0;
            l2:
                {
                    if ( q1 > 0 ) {
                        for (int k = 0; k < q1; k++ ) {
                            ra[k] = p0c[k];
                        }
                        // l_m8x_arma returns only 0 or 1, so any inadmissible trial point leaves
                        // through break l2 and the call returns the last accepted point.
                        l4a = l_m8x_arma(ra, q1, alph, hs);
                        if ( l4a > 0 ) {
                            break l2;
                        }
                    }
                    if ( q2 > 0 ) {
                        for (int k = 0; k < q2; k++ ) {
                            ra[k] = p0c[k + q1];
                        }
                        l4a = l_m8x_arma(ra, q2, alph, hs);
                        if ( l4a > 0 ) {
                            break l2;
                        }
                    }
                    if ( l4a != 0 ) {
                        if ( nrestart <= iter ) {
                            // Modify the diagonal elements of the matrix and restart
                            nrestart++;
                            double dmax = zero;
                            for (int k = 0; k < m; k++ ) {
                                if ( hs[k*m + k] > dmax ) {
                                    dmax = hs[k*m + k];
                                }
                            }
                            double add = dmax / fm;
                            for (int k = 0; k < m; k++ ) {
                                for (int j = 0; j < m; j++ ) {
                                    hs[k*m + j] /= ten;
                                }
                                hs[k*m + k] += add;
                            }
                            for (int k = 0; k < m; k++ ) {
                                double vm = zero;
                                for (int j = 0; j < m; j++ ) {
                                    vm += hs[k*m + j]*g[j];
                                }
                                dir[k] = vm;
                            }
                            continue;
                        }
                        Warning.print(this, "com.telvovio.stat", "ARMAMaxLikelihood.IterationLimitExceeded",
                                      new Object[] {"maxit", new Integer(iter)});
                    } else {
                        //---------------------------------------------------------------
                        // Start new iteration
                        //---------------------------------------------------------------
                        GradientResult grad = l_m4x_arma( zero, zero, gc, w, n, p0c, q1, q2, iprint, alph, hs);

                        double vl  = grad.f0;
                        double var = grad.sd;

                        for (int k = 0; k < gc.length; k++ ) {
                            gc[k] = grad.g[k];
                        }

                        for (int k = 0; k < m; k++ ) {
                            double vm = zero;
                            for (int j = 0; j < m; j++ ) {
                                vm += hs[k*m + j]*gc[j];
                            }
                            hg[k] = vm;
                        }
                        double hgd = 0.0;
                        for (int k = 0; k < m; k++ ) {
                            hgd += gc[k]*hg[k];
                        }
                        int isig;
                        double ad;
                        // A g'Hg below dgeps2 means the projected gradient has vanished. An
                        // improved point is then accepted with a zero next step (ad = 0) and the
                        // call returns; otherwise the call returns at once.
                        if ( Math.abs( hgd) < dgeps2 ) {
                            isig = -1;
                            ad = 0.0;
                            // !(tl >= vl) is also true when vl is NaN, so a NaN likelihood counts
                            // as no improvement.
                            if ( !(tl >= vl) ) {
                                break l2;
                            }
                        } else {
                            //---------------------------------------------------------
                            // Update the inverse Hessian approximation
                            //---------------------------------------------------------
                            double vm = 0.0;
                            for (int k = 0; k < m; k++ ) {
                                vm += g[k]*hg[k];
                            }
                            // ad scales the rank-one update H += (ad - 1)/hgd * hg*hg' and is
                            // bounded to [0.5, 2]; dgeps1 keeps the denominator positive when ha
                            // is near -1. ha = 3 gives ad = 0.75 (isig 0); ha = 0.2 gives 0.167,
                            // raised to 0.5.
                            double ha = -vm / hgd;
                            double denom = Math.abs( ha + one) + dgeps1;
                            ad = Math.abs( ha) / denom;
                            if ( ad <= rlamh ) {
                                ad = rlamh;
                                isig = 1;
                            } else if ( ad >= rlamu ) {
                                ad = rlamu;
                                isig = -1;
                            } else {
                                isig = 0;
                            }
                            double ip = (ad - one) / hgd;
                            for (int k = 0; k < m; k++ ) {
                                double hk = ip*hg[k];
                                for (int j = 0; j < m; j++ ) {
                                    hs[k*m + j] += hk*hg[j];
                                }
                            }
                            if ( !(tl >= vl) ) {
                                // No improvement: shorten the step
                                double adm = ad - one;
                                if ( Math.abs( adm) < dgeps1 ) {
                                    break l2;
                                }
                                // Shortening: the next trial moves dir by -ha*(ad-1)*hg and
                                // restarts from the same p0.
                                double hadm = ha*adm;
                                for (int k = 0; k < m; k++ ) {
                                    dir[k] += -hadm*hg[k];
                                }
                                int flag = 0;
                                if ( hgd > dgeps2 ) {
                                    // With flag = 0 this increments ichk; with flag = 1 it resets
                                    // ichk to 0. A run of rejected trials is capped: once ichk
                                    // exceeds m1 = 2m the call returns. For m = 3 that allows six
                                    // shortened retries in a row.
                                    ichk = (ichk + (1 - flag))*(1 - flag);
                                    if ( ichk <= m1 ) {
                                        break;
                                    }
                                }
                                break l2;
                            }
                        }
                        // Accept the new point
                        for (int k = 0; k < m; k++ ) {
                            p0[k] = p0c[k];
                            g[k] = gc[k];
                            dir[k] = ad*hg[k];
                        }
                        tl = vl;
                        sigma2 = var;
                        // nbac starts at 1, so a call accepts at most iter steps and reports
                        // accepted steps plus one. It continues only while g'Hg is at least
                        // dgeps2.
                        if ( ++nbac <= iter ) {
                            int flag = 1;
                            if ( isig == 0 ) {
                                if ( !(hgd < dgeps2) ) {
                                    ichk = (ichk + (1 - flag))*(1 - flag);
                                    if ( ichk <= m1 ) {
                                        break;
                                    }
                                }
                            } else if ( !(hgd < dgeps2) ) {
                                ichk = (ichk + (1 - flag))*(1 - flag);
                                if ( ichk <= m1 ) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // iswro counts calls; the caller stops resetting H once it reaches the parameter
                // count.
                iswro++;
                retval.phai = tl;
                retval.sigma2 = sigma2;
                retval.iswro = iswro;
                retval.iterations = nbac;
                for (int i = 0; i < g.length; i++)
                    retval.g[i] = g[i];
                for (int i = 0; i < p0.length; i++)
                    retval.x[i] = p0[i];
                for (int i = 0; i < hs.length; i++)
                    retval.hs[i] = hs[i];

                return retval;
            }
        }
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Calculates the value of the likelihood function and its gradient by
    // forward differences.
    //
    // vl, var .... initial function value and variance
    // g .......... receives the gradient
    // w .......... mean-corrected observations
    // n .......... number of observations
    // p .......... AR and MA parameters
    // q1, q2 ..... AR and MA orders
    // alph, hs ... work arrays
    //-------------------------------------------------------------------------
    private GradientResult l_m4x_arma
        (   double vl, double var,
            double[] g, double[] w,
            int n, double[] p, int q1, int q2, int iprint,
            double[] alph, double[] hs)
        throws NonStationaryException
    {
        final double rho = 0.7;
        final double dgeps1 = this.l_epsa;
        GradientResult retval = new GradientResult();

        retval.f0 = vl;
        retval.sd = var;
        retval.g = new double[g.length];
        for (int k = 0; k < g.length; k++)
            retval.g[k] = g[k];

        final double[] p0 = new double[q1 + q2];
        final double[] ra = new double[q1 + q2];

        // The base value f at p is computed once, so each coordinate costs one more likelihood
        // evaluation. An inadmissible AR part at p throws from here.
        LikelihoodResult likResult = l_m5x_arma( vl, var, w, n, p, q1, q2);

        double f  = likResult.f;
        double sd = likResult.sd;

        int m = q2 + q1;
        for (int k = 0; k < m; k++ ) {
            p0[k] = p[k];
        }

        int k = 0;
    l1:
        while (k < m) {
            double step = dgeps1;
            int tries = 1;
            while (true) {
                int l4a = 0;
                p0[k] = p[k] + step;
                // Perturbing an AR coordinate can only change the AR block, so only that block is
                // checked for admissibility; the same holds for MA.
                if ( k < q1 ) {
                    for (int j = 0; j < q1; j++ ) {
                        ra[j] = p0[j];
                    }
                    l4a = l_m8x_arma(ra, q1, alph, hs);
                    // An inadmissible perturbed point ends the whole gradient loop; entries from k
                    // on keep the values g held on entry.
                    if ( l4a > 0 ) {
                        break;
                    }
                } else if ( q2 > 0 ) {
                    for (int j = 0; j < q2; j++ ) {
                        ra[j] = p0[j + q1];
                    }
                    l4a = l_m8x_arma(ra, q2, alph, hs);
                    if ( l4a > 0 ) {
                        break;
                    }
                }
                if ( l4a == 0 ) {
                    LikelihoodResult shifted = l_m5x_arma(0.0, 0.0, w, n, p0, q1, q2);
                    // Forward difference with step dgeps1 (l_epsa, 1e-4 by default). Restoring
                    // p0[k] keeps exactly one coordinate perturbed at a time.
                    g[k] = (shifted.f - f) / step;
                    p0[k] = p[k];
                    k++;
                    continue l1;
                }
                if ( tries >= 10 ) {
                    break;
                }
                step = -(step*rho);
                tries++;
            }
            break;
        }

        retval.f0 = f;
        retval.sd = sd;
        for (int j = 0; j < g.length; j++)
            retval.g[j] = g[j];
        return retval;
    }


    //-------------------------------------------------------------------------
    // Maximizes the likelihood function over the AR and MA parameters.
    //
    // w .......... mean-corrected observations
    // n .......... number of observations
    // p .......... AR and MA parameters (updated in place)
    // q1, q2 ..... AR and MA orders
    // iter ....... maximum number of iterations
    // alph, hs ... work array and inverse Hessian approximation
    //-------------------------------------------------------------------------
    private ArmaFitResult l_m3x_arma
        (double tl, double sigma2,
        double[] w, int n, double[] p, int q1, int q2,
        int iprint, int iter,
        double[] alph, double[] hs)
        throws NonStationaryException,
               NonInvertibleException
    {
        final double zero = 0.0;
        // The convergence test divides the gradient norm by the parameter count. With the default
        // tolerance, tol = 2.22e-15. For l = 2 and g = (3e-15, 4e-15) it gives 5e-15/2 = 2.5e-15,
        // not yet converged.
        final double tol = 10*this.l_eps4;
        int l = 0;
        ArmaFitResult retval = new ArmaFitResult();

        retval.tl = tl;
        retval.sigma2 = sigma2;
        retval.p0 = new double[p.length];
        for (int i = 0; i < p.length; i++)
            retval.p0[i] = p[i];
        l = q1 + q2;
        retval.g = new double[l];
        for (int i = 0; i < l; i++)
            retval.g[i] = 0.0;

        final double[] step = new double[l];
        final double[] g = new double[l];
        final double[] ra = new double[l];

        int de = 0;
        int idk = 0;
        if ( iprint == 2) idk = 1;

        // hs starts as zero, so the first reset below makes it a pure diagonal.
        for (int i = 0; i < l; i++ ) {
            g[i] = 0.0;
            for (int j = 0; j < l; j++ ) {
                hs[i*l + j] = 0.0;
            }
        }

        if ( q1 > 0 ) {
            for (int i = 0; i < q1; i++ ) {
                ra[i] = p[i];
            }
            // An inadmissible starting point returns at once. The result holds the start
            // parameters, a zero gradient, and the tl and sigma2 passed in (both 0.0 from the
            // driver).
            if ( l_m8x_arma(ra, q1, alph, hs) > 0) {
                return retval;
            }
            // p takes the round-tripped values, so optimization starts on the admissible
            // representation.
            for (int i = 0; i < q1; i++ ) {
                p[i] = ra[i];
            }
        }
        if ( q2 > 0 ) {
            for (int i = 0; i < q2; i++ ) {
                ra[i] = p[i + q1];
            }
            if ( l_m8x_arma(ra, q2, alph, hs) > 0) {
                return retval;
            }
            for (int i = 0; i < q2; i++ ) {
                p[i + q1] = ra[i];
            }
        }
        int k = 0;
        int is = 0;
        GradientResult grad = l_m4x_arma( tl, sigma2, g, w, n, p, q1, q2, 0, alph, hs);

        double f0 = grad.f0;
        double sd = grad.sd;

        for (int i = 0; i < l; i++ ) {
            g[i] = grad.g[i];
        }

    l1:
        while (true) {
            double vl = zero;
            for (int i = 0; i < l; i++ ) {
                vl = vl + g[i]*g[i];
            }
            // With a positive tol an all-zero gradient always passes this test, which keeps gmax
            // nonzero in the division below.
            if ( Math.sqrt( vl) / l < tol) break;

            // Reset the inverse Hessian approximation
            double gmax = zero;
            for (int i = 0; i < l; i++ ) {
                double abs = Math.abs( g[i]);
                if ( abs > gmax) {
                    gmax = abs;
                }
            }
            // Each pass shrinks H by 10 and adds al on the diagonal. On the first pass H is al*I,
            // so the largest step component is 1e-4: gmax = 50 gives al = 2e-6, and that
            // coordinate moves by 2e-6*50 = 1e-4.
            double al = 1.0E-4/ gmax;
            for (int i = 0; i < l; i++ ) {
                for (int j = 0; j < l; j++ ) {
                    hs[i*l + j] /= 10.0;
                }
                hs[i*l + i] += al;
            }
            for (int i = 0; i < l; i++ ) {
                double vm = zero;
                for (int j = 0; j < l; j++ ) {
                    vm += hs[i*l + j]*g[j];
                }
                step[i] = vm;
            }

            IterationResult iterResult = l_m7x_arma
                        ( f0, sd, g, step,
                          w, n, p, q1, q2, k, iter, idk, de, alph, hs);

            // is keeps the largest iteration count of any pass; the limit warning below is based
            // on it.
            if ( iterResult.iterations > is) is = iterResult.iterations;
            f0 = iterResult.phai;
            sd = iterResult.sigma2;

            for (int i = 0; i < q1+q2; i++ ) {
                g[i]    = iterResult.g[i];
                retval.g[i] = g[i];
            }

            // k counts l_m7x_arma calls, so there are at most l passes.
            k = iterResult.iswro;

            for (int i = 0; i < q1 + q2; i++ ) {
                p[i]    = iterResult.x[i];
                retval.p0[i] = p[i];
            }

            for (int i = 0; i < hs.length; i++ ) {
                hs[i] = iterResult.hs[i];
            }

            if ( k >= l) break;

            for (int i = 0; i < l; i++ ) {
                if ( Math.abs( ra[i] - p[i]) >= 5.0E-5) continue l1;
            }
            break;
        }


        if ( is >= iter) {
            Warning.print(this, "com.telvovio.stat", "ARMAMaxLikelihood.IterationLimitExceeded",
                           new Object[] {"maxit", new Integer(iter)});
        }


        // If the final point is inadmissible, the result carries the new parameters while tl and
        // sigma2 stay as passed in.
        if ( q1 > 0 ) {
            for (int i = 0; i < q1; i++ ) {
                ra[i] = p[i];
            }
            if ( l_m8x_arma(ra, q1, alph, hs) > 0) {
                return retval;
            }
        }

        if ( q2 > 0 ) {
            for (int i = 0; i < q2; i++ ) {
                ra[i] = p[i+q1];
            }
            if ( l_m8x_arma(ra, q2, alph, hs) > 0) {
                return retval;
            }
        }

        retval.tl = f0;
        retval.sigma2 = sd;

        return retval;
    }
    //m3x_arma Function



    //-------------------------------------------------------------------------
    // Computes the m by m autocovariance matrix (scaled by the innovation
    // variance) of the ARMA process and returns a copy of it; b is filled too.
    //
    // b .......... receives the m*m matrix
    // phi ........ AR coefficients
    // theta ...... MA coefficients
    // p, q ....... AR and MA orders
    // m .......... matrix order
    //-------------------------------------------------------------------------
    private double[] l_m6x_arma(double[] b, double[] phi, double[] theta, int p, int q, int m)
    throws NonStationaryException
    {
        double[] stat = null;
        final double[] b0 = new double[b.length];

        if ( p > 0) {
            stat = new double[p*p];
        }

        final double[] acv = new double[p + q + 2];
        final double[] psi = new double[p + q + 1];

        //*---------------------------------------------------------------
        //* AR roots must lie outside the unit circle
        //*---------------------------------------------------------------
        if (p > 0) {
            double[] poly = new double[p+1];

            poly[0] = 1.0;

            // phi here is the negated AR vector from the driver, so 1 + phi*z equals 1 - alpha_1 z
            // - ... - alpha_p z^p with the user's signs.
            for (int i = 0; i < p; i++)
                poly[i+1] = phi[i];

            ZeroPolynomial zeroPoly = new ZeroPolynomial();
            Complex[] roots;

            try {
                roots = zeroPoly.computeRoots(poly);
            }
            catch (Exception e) {
                throw new NonStationaryException("ARMAMaxLikelihood.NonStationary", null);
            }

            for (int i = 0; i < p; i++) {
                // |r^2| <= 1 is the same as |r| <= 1, so a root on the unit circle also fails.
                // Passing this check keeps every 1 - vx*vx below positive.
                if (Complex.abs(Complex.multiply(roots[i], roots[i])) <= 1.0) {
                   throw new NonStationaryException("ARMAMaxLikelihood.NonStationary", null);
                }
            }
        }

        if ( p > 0 ) {
            for (int i = 0; i < p*p; i++ ) {
                stat[i] = 0.0;
            }
        }
        for (int k = 0; k < p + q + 2; k++ ) {
            acv[k] = 0.0;
        }
        psi[0] = 1.0;
        int iq = q + 1;
        int kl = m - 1;

        // Psi weights
        if ( kl > 0 ) {
            // Psi weights: psi[0] = 1 and psi[k] = theta[k-1] - sum phi[l-1]*psi[k-l], with the
            // theta term only for k <= q. For p = 1, q = 1, phi = {-0.5}, theta = {0.3}: psi[1] =
            // 0.5 + 0.3 = 0.8.
            for (int i = 2; i <= m; i++ ) {
                int k = i - 1;
                int jmax = Math.min(p, k);
                double vx = 0.0;
                if ( jmax > 0 ) {
                    for (int l = 1; l <= jmax; l++ ) {
                        vx += -phi[l-1]*psi[i - l - 1];
                    }
                }
                if ( i <= iq ) {
                    vx += theta[k - 1];
                }
                psi[k] = vx;
            }
        }
        int mp = m + 1;
        acv[mp-1] = 0.0;
        if ( kl > 0 ) {
            acv[m-1] = theta[kl-1];
            for (int i = 1; i <= kl; i++ ) {
                int k = i - 1;
                int lmax = q - k;
                double vx = 0.0;
                if ( lmax > 0 ) {
                    for (int l = 1; l <= lmax; l++ ) {
                        vx += theta[k + l - 1]*psi[l];
                    }
                }
                if ( i == 1 ) {
                    vx += 1.0;
                }
                if ( i > 1 ) {
                    vx += theta[k - 1];
                }
                acv[k] = vx;
            }
        }
        else {
            acv[0] = 1.0;
        }
        // Autocovariances come from stepping the AR polynomial down one order at a time. stat
        // holds the successive lower-order coefficient sets packed one after another, and vx is
        // the last coefficient of each.
        if ( p > 0 ) {
            int p1 = p + 1;
            for (int i = 1; i <= p; i++ ) {
                stat[i-1] = phi[i-1];
            }
            int k = p;
            int i = p;
            while (true) {
                int l = i + 1 + 1;
                int half = l / 2;
                int half1 = half + 1;
                double vx = stat[k - 1];
                double vm = 1.0 / (1.0 - vx*vx);
                for (int j = 1; j <= half; j++ ) {
                    acv[j-1] = (acv[j-1] - vx*acv[l-j-1])*vm;
                }
                if ( i > 2 ) {
                    for (int j = half1; j <= i; j++ ) {
                        acv[j-1] += -vx*acv[l-j-1];
                    }
                }
                int im = i - 1;
                if ( im == 0 ) {
                    if ( p > 1 ) {
                        int idx = k + 1;
                        for (int j = 2; j <= p; j++ ) {
                            double sum = acv[j-1];
                            for (int jj = 1; jj <= j - 1; jj++ ) {
                                idx--;
                                sum += -stat[idx-1]*acv[jj-1];
                            }
                            acv[j-1] = sum;
                        }
                    }
                    for (int j = p1; j <= mp; j++ ) {
                        double sum = acv[j-1];
                        for (int jj = 1; jj <= p; jj++ ) {
                            sum += -stat[jj-1]*acv[j - jj - 1];
                        }
                        acv[j-1] = sum;
                    }
                    break;
                }
                for (int j = 1; j <= im; j++ ) {
                    stat[k + j - 1] = (stat[k - i + j - 1] - vx*stat[k - j - 1])*vm;
                }
                i = im;
                k += i;
            }
        }

        // Fill the symmetric matrix
        for (int i = 1; i <= m; i++ ) {
            int im = i - 1;
            for (int j = 1; j <= i; j++ ) {
                int jm = j - 1;
                double vx = 0.0;
                if ( j != 1 ) {
                    for (int l = 1; l < j; l++ ) {
                        vx += psi[l + i - j - 1]*psi[l-1];
                    }
                }
                b[jm*m + im] = acv[i - j] - vx;
                b[im*m + jm] = b[jm*m + im];
            }
        }
        // Returns a copy; l_m5x_arma copies it back into the same array it passed as b.
        for (int i = 0; i < b.length; i++ ) {
            b0[i] = b[i];
        }
        return b0;
    }
    //m6x_arma Function


    //-------------------------------------------------------------------------
    // Class definition for the internal result objects


    private class LikelihoodResult{
        /**
         * f is the criterion vn + n*log(var); sd is var.
         */
        public double f;
        public double sd;
    }
    //LikelihoodResult()


    private class GradientResult{
        public double f0;
        public double sd;
        public double[] g;
    }
    //GradientResult()


    private class ArmaFitResult{
        public double tl;
        public double sigma2;
        public double[] p0;
        public double[] g;
    }
    //ArmaFitResult()


    private class IterationResult{
        /**
         * phai is the criterion at the last accepted point, iswro the updated call counter, and
         * iterations the accepted steps plus one.
         */
        public double phai;
        public double sigma2;

        public int iswro;
        public int iterations;

        public double[] g;
        public double[] x;
        public double[] hs;
    }
    //IterationResult()


    /**
    * <em>NonStationaryException</em> is thrown when <code>ARMAMaxLikelihood</code>
    * encounters execution with coefficients representing a non-stationary process.
    */
    public static class NonStationaryException extends IMSLException
    {
        private static final long serialVersionUID = 7206735494078835305L;

        /**
         * Constructs a NonStationaryException object.
         *
         * @param key The exception class key used to find an appropriate locale message.
         */
        public NonStationaryException(String key)
        {
            super(key);
        }

        // Constructs a NonStationaryException object with a message key.
        // Additional exception message parameters can be provided using the
        // parameter params.
        public NonStationaryException(String exceptionName, Object[] params){
            super("com.telvovio.stat", exceptionName, params);
        }
        //NonStationaryException

    }


    /**
    * <em>NonInvertibleException</em> is thrown when <code>ARMAMaxLikelihood</code>
    * encounters execution with a moving average polynomial with inadmissible coefficients.
    */
    public static class NonInvertibleException extends IMSLException
    {
        private static final long serialVersionUID = -3156973066136974059L;

        /**
         * Constructs a NonInvertibleException object.
         *
         * @param key The exception class key used to find an appropriate locale message.
         */
        public NonInvertibleException(String key)
        {
            super(key);
        }

        // Constructs a NonInvertibleException object with a message key.
        // Additional exception message parameters can be provided using the
        // parameter params.
        public NonInvertibleException(String exceptionName, Object[] params){
            super("com.telvovio.stat", exceptionName, params);
        }
        //NonInvertibleException

    }


    /**
    * <em>InitialMAException</em> is thrown when <code>ARMAMaxLikelihood</code>
    * encounters an initial moving average polynomial with inadmissible coefficients.
    */
    public static class InitialMAException extends IMSLException
    {
        private static final long serialVersionUID = -5080693225385486326L;

        /**
         * Constructs a InitialMAException object.
         *
         * @param key The exception class key used to find an appropriate locale message.
         */
        public InitialMAException(String key)
        {
            super(key);
        }

        // Constructs a InitialMAException object with a message key.
        // Additional exception message parameters can be provided using the
        // parameter params.
        public InitialMAException(String exceptionName, Object[] params){
            super("com.telvovio.stat", exceptionName, params);
        }
        //InitialMAException

    }



    private ARMA l_arma;

    private double[][] l_f;
    private double[] l_z;

    private double[] l_ar;
    private double[] l_ma;
    private double[] l_alph;
    /**
     * Row-major (p+q) by (p+q) inverse-Hessian approximation, rebuilt on each fit.
     */
    private double[] l_hs;
    /**
     * Gradient at the final estimates, AR entries first, then MA.
     */
    private double[] l_g;
    private double[] l_forecast;
    private double[] l_dev;
    private double[] l_psiWeights;
    private double[] l_residuals;

    private double l_confidence;

    private double l_aic;
    private double l_constant;
    private double l_likelihood;
    private double l_variance;
    private double l_w_mean;
    private double l_eps3;
    private double l_eps4;
    private double l_epsa;

    private int l_q;
    private int l_p;
    private int l_nobs;
    private int l_init_arlag;
    private int l_init_malag;
    private int l_maxIterations;
    private int l_backwardOrigin = 0;
    private int l_init_mean = 0;
    private int iprint = 0;

    private boolean arSet = false;
    private boolean maSet = false;
    /**
     * Starts true, so the lazy getters fit before any compute() and again after a compute() call
     * has thrown.
     */
    private boolean notComputed = true;

}
