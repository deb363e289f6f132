package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.CsInterpolate;

import java.io.Serializable;

/**
Imputes, or estimates, the missing values in a time series.  The
ARMAEstimateMissing class requires a list of timepoints that represent
the times of the observed values in the series.  Time is explicitly coded
in the myTimePoints array, and the corresponding observations are in the
myTimeSeries array.  The result is a complete list of imputed time series
values.
<p>
Only missing values in the interior of the time series can be imputed.
A large number of consecutive missing values (> 3) will result in an
exception.  Unordered times are also disallowed.
<p>
Four different methods for calculating missing values are provided.  These
include the running median (MEDIAN), centered cubic spline
(CUBIC_SPLINE), and an autoregressive process of order of the parameter
(AR_P) or order one (AR_1).  If not specified, the default is the
AR_P method.
<p>
The imputed values are calculated from a single pass through the series.

<p><strong>Serialization:</strong>
This class implements a Serializable interface.
*/
public class ARMAEstimateMissing  implements Serializable
{
    private static final long serialVersionUID = -6597006279833674216L;

    // series information variables.  These are turned into get methods.
    private int l_nobs = 0;             // number of observations in
                                        // time series.
    private int ntimes;                 // total number of times (including
                                        // missing values.)

    // missing value method flag.  Values for this method are:
    // MEDIAN, CUBIC_SPLINE, AR_1, or AR_P
    private int l_method = AR_P;

    // method of estimation for the AR process.
    // Values are METHOD_OF_MOMENTS, LEAST_SQUARES, MAX_LIKELIHOOD.
    private int l_ar_method = LEAST_SQUARES;

    private double [] l_ar = null;         // AR series coefficient place holder.

    private double npar;
    private int ner = 0;
    private int init_conv_tol = 0;
    private int init_rel_error = 0;
    private int init_max_iter = 0;

    // ARAutoUnivariate (auto_ar) public data
    static final public int METHOD_OF_MOMENTS = 0;
    static final public int LEAST_SQUARES = 1;
    static final public int MAX_LIKELIHOOD = 2;

    // missing value methods.
    static final public int MEDIAN = 0;
    static final public int CUBIC_SPLINE = 1;
    static final public int AR_1 = 2;
    static final public int AR_P = 3;

    private double [] l_ma = {0.0};            // dummy MA series place holder
    private double l_convergence_tolerance;    // convergence tolerance level.
    private double z_mean;
    private double constant = 0.0;
    private double l_relative_error;

    private int n_missing = 0;
    // user input data, these are defaults or turned into properties
    private int l_maxIteration = 200;   // user-controlled maximum number
                                        // of iterations.
    private int l_maxlag = 10;          // max size of l_AR lag time series.

    private boolean init_mean=false;    // flag for explicit setting of the
                                        // mean

    static final private int check = Messages.check(1);

    // system information,
    static final private String NEWLINE =
        System.getProperty("line.separator");

    // scratch variables for calculation,
    private double [] temp_ptr = null;
    private double [] l_z = null;
    private int[] l_tpoints = null;
    private int[] l_times = null;         // all times (including missing values.)
    private int[] miss_index = null;
    private double [] l_series = null;    // all observations (including
                                          // missing values.)
    private double [] resx = null;  // interim y's.
    private double[] index = null;  // list of time indices.
    private double[] p_x = null;


/**
Creates an ARMAEstimateMissing object.
@param myTimePoints an int array containing the times of the arriving
values.
@param myTimeSeries a double array containing the arriving observations.
*/
    public ARMAEstimateMissing(int [] myTimePoints,
                               double [] myTimeSeries) {
        int imem = -1;
        int imesg = -1;
        int unordered_times = -1;
        if ( myTimePoints == null ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                new Object[] {"Times", "null"});
        }
        if ( myTimeSeries == null ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                new Object[] {"Time series", "null"});
        }
        if ( myTimeSeries.length != myTimePoints.length )
        {
           // The lengths of array parameters '%(arg1)' and '%(arg2)' must be equal.
           Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual",
                 new Object[] {"times.length", new Integer(myTimePoints.length), "z.length"});
        }

        if ( myTimeSeries.length < 1 ) {
            // The length of array '%the_array' cannot be less than '%1'.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
            new Object[] {"z.length",
                          new Integer(myTimeSeries.length),
                          new Integer(1)});
         } else {
            // l_isanan returns a 1-based position, so the message reports z_nonan-1 as a 0-based
            // index.
            int z_nonan = l_isanan(myTimeSeries.length,myTimeSeries,1);
            if ( z_nonan!= 0 ) {
                // The value of '%(arg1)' cannot be '%(arg2)'.
                Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
                    new Object[] {"z["+(z_nonan-1)+"]","NaN"});
             }
         }

         // test for ordered time input and for gaps of more than 3
         // missing values,
         for ( int i=1; i<myTimePoints.length;++i) {
            // Equal times are rejected too. The last out-of-order pair found is the one reported,
            // and ordering is checked before gap size.
            if ( myTimePoints[i-1] >= myTimePoints[i] ) {
               unordered_times = i-1;
            }

            // This is the number of missing times between neighbours. Times 3 and 7 leave 3
            // missing (allowed); times 3 and 8 leave 4 (rejected).
            if ( (myTimePoints[i] - myTimePoints[i-1] - 1) > 3) {
                // only the first large gap is reported.
                if ( imesg < 0 ) {
                    imesg = i - 1;
                }
            }

         } // end for loop for testing time points

         // anyone out of order,
         if ( unordered_times >= 0 ) {
            // Solution component '%1' at point '%0' and component '%2' at point '%3' should be ordered.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "ARMAEstimateMissing.InvalidTimePoints", new Object[] {new Integer(unordered_times),
                                                                                          new Integer(myTimePoints[unordered_times]),
                                                                                          new Integer(unordered_times+1),
                                                                                          new Integer(myTimePoints[unordered_times+1])});
         }

         // out-of-bounds on too large a time gap.
         if ( imesg >= 0 ) {
            // Time gap >= 4.
            int diff = myTimePoints[imesg+1] - myTimePoints[imesg] - 1;
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "ARMAEstimateMissing.LargeGap",
                new Object[] {new Integer(diff),new Integer(myTimePoints[imesg])});
          }



        // assign key values,
        l_nobs=myTimeSeries.length;         // number of real values.
        // Copies are kept, so later changes to the caller's arrays do not affect the results.
        l_z = (double [])myTimeSeries.clone();
        l_tpoints = (int [])myTimePoints.clone();

        // property defaults (can be reassigned by user).
        l_convergence_tolerance = 1.0e-9;
        l_relative_error = 2.22045e-14;
        l_maxIteration = 200;
        l_method = AR_P;            // AR_P method.... see above for definitions.
        l_ar_method = LEAST_SQUARES;         // least squares.

        // For example, times {1,2,5,6} give ntimes 6, with missing values at times 3 and 4.
        int timepoint_range=l_tpoints[myTimePoints.length-1]-
                                              l_tpoints[0]+1;
        ntimes = timepoint_range;
        l_times = new int[ntimes];
        resx = new double[ntimes];
        l_series = new double[ntimes];
        for (int i=0; i<ntimes; ++i) {
            l_times[i] = i+(int)l_tpoints[0];
            resx[i] = Double.NaN;
            l_series[i] = resx[i];
        }

        // the existing values have to be placed in the l_series so that
        // the time gaps can be calculated.
        for ( int i=0; i<myTimeSeries.length; ++i ) {
            // Observations are placed at offsets from the first time. Missing positions keep NaN.
            l_series[myTimePoints[i]-myTimePoints[0]] = myTimeSeries[i];
        }

        // This counts missing values, not gaps: 6 - 4 = 2 in the example above.
        n_missing = ntimes - l_nobs;
        init_mean = false;
        index = new double[ntimes];
        resx = new double[ntimes];
        l_maxlag = 10;
        l_ar = new double[l_maxlag];
        miss_index = new int[n_missing];
        // end of object constructor.
    }

/**
  Position of the first NaN value.
  @return int the 1-based position of the first NaN value, or 0 if
  there is none.
*/
    private int l_isanan(int m, double[] x, int incx) {
        // returns the first position in the array
        // whose value is NaN.
        int k;
        int ix;
        int pos=0;
        // k counts 1-based positions, while ix steps through x by incx.
        for ( k=1,ix=1; k<=m ; ++k ) {
                 if ( Double.isNaN(x[ix-1]) ) {
                    pos = k;
                    break;
                 } else {
                    ix += incx;
                }
        }
        return pos;
    }
/**
The methodology is set to one of four behaviors for calculating
missing values.
@return int The missing value method is set to one of MEDIAN,
CUBIC_SPLINE, AR_P, or AR_1.

*/
    public int getMissingValueMethod() { return l_method;
    }

/**
The missing value method is set here.
@param method int flag indicating which calculation routine will
calculate the missing values. Valid
values for the method are:  MEDIAN, CUBIC_SPLINE, AR_P, and AR_1.
The default method is AR_P.
*/

    public void setMissingValueMethod( int method) {
        // The range 0 to 3 matches MEDIAN through AR_P.
        if (method < 0 || method > 3) {
          // The value for '%(arg1)', '%(arg2)', is out of range '%(arg3)' to '%(arg4)'.
           Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                 new Object[]
                 {"method",new Integer(method),"0","3"});

        } else {
            l_method = method;
        }
    }

/**
The method of estimation for the autoregressive process is set here.
@param method int flag indicating the estimation procedure.  Valid
values for the method are:  METHOD_OF_MOMENTS, LEAST_SQUARES, and
MAX_LIKELIHOOD. The default method is LEAST_SQUARES.
*/
    public void setEstimationMethod(int method) {
        if ( method < 0 || method > 2 ) {
            // The value for '%(arg1)', '%(arg2)', is out of range '%(arg3)' to '%(arg4)'.
             Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                   new Object[]
                   {"arEstimationMethod",new Integer(method),"0","2"});
        } else {
           l_ar_method = method;
        }
    }

/**
The method of estimation for the autoregressive process is retrieved.
@return int flag indicating the estimation procedure method.
*/
    public int getEstimationMethod() {
        return l_ar_method;
    }

/**
Maximum number of iterations property is retrieved here.
@return int The maximum number of iterations.
*/
    public int getMaxIterations() { return l_maxIteration;
    }

/**
The convergence tolerance is returned.
@return double containing the convergence tolerance.
*/
    public double getConvergenceTolerance() { return
                        l_convergence_tolerance; }

/**
The convergence tolerance is set here.  Must be positive.
@param rel_tol double containing the user's choice of convergence
tolerance.
*/
    public void setConvergenceTolerance(double rel_tol) {
        if ( rel_tol <= 0.0 ) {
            // '%(arg1)' must be positive.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {"convergence_tolerance",new Double(rel_tol)});
        } else {
            l_convergence_tolerance = rel_tol;
        }
    }

/**
The relative error is retrieved here.
@return double containing the user's choice of the relative error
property.
*/
    public double getRelativeError()
        { return l_relative_error; }

/**
The relative error is set here.  Must be positive.
@param relerr double containing the user's choice of the relative error.
*/
    public void setRelativeError(double relerr) {
        if ( relerr <= 0.0 ) {
            // '%(arg1)' must be positive.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {"relative_error",new Double(relerr)});
        } else {
            l_relative_error = relerr;
        }
    }

/**
The maximum number of iterations per cycle is set here.
@param maxIterations int containing the user's selected maximum number
of iterations.
*/
    public void setMaxIterations(int maxIterations) {
        if ( maxIterations <= 0 ) {
            // '%(arg1)' must be positive.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {"maxIterations", new Integer(maxIterations)});
        } else {
            l_maxIteration = maxIterations;
        }
    }

/**
The maximum length of the time series lag is retrieved here.
@return int the value of the maximum number of lags.
The method is only applied if the user has selected AR_P as the
calculation method.
*/
    public int getMaxlag() { return l_maxlag; }

/**
The maximum length of the time series lag is set here.  MaxLag is
allowed to be between 0 and the length of the series. The method is
only applied to the AR_P series calculation.
@param maxlag int containing user's specification for upper bound of
time series lag.
*/
    public void setMaxlag(final int maxlag) {
        // The upper bound is the number of observed values, not the total number of times.
        if ((maxlag < 0) || (maxlag > (l_z.length))) {
            // The value for '%(arg1)', '%(arg2)', is out of range '%(arg3)' to '%(arg4)'.
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {"maxlag",new Integer(maxlag),"0",new Integer(l_z.length)});
        } else {
            l_maxlag = maxlag;
            // This array is replaced by the fit coefficients once an AR fit runs.
            l_ar = new double[maxlag];
        }
    }

/**
The mean is returned from the private double variable, z_mean.
@return double The mean.
*/
    public double getMean() { return z_mean; }

/**
Initial guess assignment for the mean. The value of the mean is given
by the user.
@param mu double containing a user estimate of the true mean.
*/
    public void setMean(double mu) {
        // Only setMean writes z_mean, so getMean returns this value or 0.0 if it was never set.
        z_mean = mu;
        init_mean = true;
    }

/**
  List of number of missing values.
  @return int representing the number of missing values.
*/
    public int getNumberMissing() {
        return n_missing;
    }

/**
   List of missing times.
  @return int array (n_missing x 1) of missing time indices.
*/
   public int[] getMissingTimes() {
        // The array itself is returned. It holds zeros until getCompleteTimeSeries has been
        // called.
        return miss_index;
   }

/**
   List of all times, including the missing ones.
  @return int array of all times.
*/
    public int[] getCompleteTimes() {
        // The array itself is returned. It holds every time from the first to the last observed
        // time.
        return l_times;
   }

/**
Model calculation for the missing values.
@return double[] representing the complete time series, these values
include the calculated (imputed) missing values.
@exception ARMA.MatrixSingularException Matrix is singular.
@exception ARMA.TooManyCallsException Too many function evaluations.
@exception ARMA.IncreaseErrRelException Error relative to input accuracy is too small.
@exception ARMA.NewInitialGuessException A new initial guess is required.
@exception ARMA.IllConditionedException The Jacobian is computationally singular.
@exception ARMA.TooManyITNException Too many iterations.
@exception ARMA.TooManyFcnEvalException Too many function evaluations.
@exception ARMA.TooManyJacobianEvalException Too many Jacobian evaluations.
@exception ARMA.NoProgressException Iterates are not changing.
@exception ARAutoUnivariate.TriangularMatrixSingularException Singular Matrix is singular.
@exception ARMAMaxLikelihood.NonStationaryException The process is not stationary.
@exception ARMAMaxLikelihood.NonInvertibleException The process is not invertible.
@exception ARMAMaxLikelihood.InitialMAException The moving average estimates are not close enough to the true values.
*/
    public double[] getCompleteTimeSeries()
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
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.InitialMAException {
         // Every call recomputes from the stored copies, so setter changes take effect. The
         // returned array is the object's own l_series, not a copy.
         l_estimatemissingdriver(l_tpoints);
         return l_series;         // all times (including missing values.)
   }


    /********************************************************************
     Main Driver for Time Series Interpolation for Methods 0, 1, 2, 3.
     Input tpoints are the observed time points; the complete series,
        including the imputed values, is stored in l_series.
    ********************************************************************/
    private void l_estimatemissingdriver(int [ ] tpoints)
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
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.InitialMAException {

    int[] imiss_h = null;
    int[] imiss_n = null;
    int k=0;
    int miss=0,nrpos=0;
    double[] z;

    // private, non-visible calculation variable, these are used to
    // reassign the key input values and to simplify the code.  No
    // data is actually reassigned.
    int myTimeSeriesLength = l_nobs;
    int w_npoints = myTimeSeriesLength;
    int mymax_ar_method = l_maxlag;
    int method=l_method;

    index = new double[ntimes];

    z = new double[l_z.length];
    for (int i=0; i<l_z.length; ++i) {
        z[i] = l_z[i];
    }

    for (int i=0; i<ntimes; ++i) {
        // Missing positions stay 0.0 until they are imputed, and a previous call may have left
        // imputed values here. Gaps are filled left to right, and no window or AR fit reads past
        // the start of the next gap. So the zeros of later gaps are never used as input.
        resx[i] = 0.0;
    }

    miss=0;
    // expanded arrays,
    index[0] = tpoints[0];
    // resx is used as a temporary array,
    resx[0] = z[0];
    k =1;
    for (int i=1; i<ntimes;++i) {
        index[i]=index[i-1]+1.0;

        // Exact comparison of whole numbers held as double. k cannot run past the last time point,
        // because the last time point matches only the final index.
        if ( index[i] == tpoints[k]) {
            // if not equal, the value is missing and stays 0.0
            // until it is imputed.
           resx[i] = z[k];
           ++k;
        }
    }

    // This counts gaps, not missing values. A gap of three missing times counts once.
    for (int i=0; i<myTimeSeriesLength-1; ++i) {
        if ( tpoints[i+1]-tpoints[i] > 1 ) {
            ++miss;
        }
    }

    if ( miss > 0 ) {
        imiss_h = new int[miss];
        imiss_n = new int[miss];
        int np=0;
        int nmiss=0;
        for (int i=0; i<myTimeSeriesLength-1; ++i) {
            if (tpoints[i+1]-tpoints[i] > 1 ) {
                imiss_h[nmiss] = np;
                imiss_n[nmiss] = tpoints[i+1]-tpoints[i]-1;
                // imiss_h[j] is the complete-series position of the observed value just before gap
                // j. For times {1,2,5,6}, gap 0 gets imiss_h 1 and imiss_n 2, and np becomes 4.
                np += imiss_n[nmiss] + 1;
                ++nmiss;
            } else {
                np += 1;
            }
        }
        // Processing begins at the position just before the first gap.
        nrpos = imiss_h[0];
    }

    /*****************************************************************
    Main Interpolate calculation for given method.
    *****************************************************************/
    switch( method ) {

        case MEDIAN:
        case CUBIC_SPLINE:
           for ( int j = 0; j<miss; ++j ) {      // outermost for loop.
              int ik0 = 0;                       // miss_h: found missing positions.
              // The window spans up to three values before the last observed one, i.e. at most
              // four points on the left. ik0 is never below 0.
              if ( !(ik0 >= (imiss_h[j]-3)) ) ik0 = imiss_h[j]-3;

              int ik1;
              int iklen;
              if ( j == miss-1 ) {
                  ik1 = ntimes-1;
              } else {
                  ik1 = imiss_h[j+1];
              }
              // The window reaches at most four observed points past the gap. It never goes past
              // the start of the next gap, which is an observed position. Values imputed for
              // earlier gaps can fall on the left side of the window.
              if ( !(ik1 <= (imiss_h[j]+imiss_n[j]+4)) ) {
                 ik1 = imiss_h[j]+imiss_n[j]+4;
              }

              // This is the count of window positions outside the missing block. For times
              // {1,2,5,6}: ik0 0, ik1 5, imiss_n 2, so iklen 4 (positions 0, 1, 4, 5).
              iklen = ik1-ik0-imiss_n[j]+1;

              double[] wx = new double[iklen];
              double[] wy = new double[iklen];

              int ip=0;
              for ( int i=ik0; i<=ik1; ++i ) {
                 // wx receives the series values and wy the time indices. They are passed to the
                 // spline as y and x respectively.
                 if ( i <= imiss_h[j] || i >= imiss_h[j]+imiss_n[j]+1 ) {
                     wx[ip] = resx[i];
                     wy[ip] = index[i];
                     ++ip;
                  }
               }

               /* Copy phase */
               if ( method == MEDIAN ) {
                  l_median(wx,resx,imiss_n[j],nrpos);
                  nrpos += imiss_n[j];
                }
                if ( method == CUBIC_SPLINE ) {
                    l_cub_interpol(iklen,wy,wx,resx,index,nrpos,imiss_n[j]);
                    nrpos += imiss_n[j];
                }
                if ( j < (miss-1) ) {
                    // This keeps the invariant that nrpos equals imiss_h[j] when gap j starts.
                    // Here nrpos was already advanced by imiss_n[j], so only the remainder is
                    // added.
                    nrpos += imiss_h[j+1]-imiss_h[j]-imiss_n[j];
                }
             }     // end of outermost for loop. (for j)
             break;

          case AR_1:
             for ( int j = 0; j<miss; ++j ) {
                /* Copy phase */
                if ( imiss_h[j] <= 1 ) {
                   // too few preceding values for an AR(1) fit,
                   // the median is used instead.
                   int ik0 = 0;
                   if ( !(ik0 >= (imiss_h[j]-3)) ) ik0 = imiss_h[j]-3;
                   int ik1;
                   int iklen;
                   if ( j == miss-1 ) {
                     ik1 = ntimes-1;
                   } else {
                     ik1 = imiss_h[j+1];
                   }
                   if ( !(ik1 <= (imiss_h[j]+imiss_n[j]+4)) ) {
                     ik1 = imiss_h[j]+imiss_n[j]+4;
                   }
                   iklen = ik1-ik0-imiss_n[j]+1;
                   double[] wx = new double[iklen];
                   int ip=0;
                   for ( int i=ik0; i<=ik1; ++i ) {
                      if ( i <= imiss_h[j] || i >= imiss_h[j]+imiss_n[j]+1 ) {
                           wx[ip] = resx[i];
                           ++ip;
                      }
                  }
                  l_median(wx,resx,imiss_n[j],nrpos);
                  nrpos += imiss_n[j];
                  if ( j < (miss-1) ) {
                         nrpos += imiss_h[j+1]-imiss_h[j]-imiss_n[j];
                  }
                } else {
                   for (int i=0; i<imiss_n[j]; ++i) {
                       // Each call fits on all values before its position, so a value imputed for
                       // the previous position feeds the next fit.
                       l_ar_1(nrpos+i+1);
                   }
                   if ( j < (miss-1) ) {
                       // nrpos is not advanced inside the loop, so the full distance between gap
                       // starts is added to reach imiss_h[j+1].
                       nrpos += imiss_h[j+1]-imiss_h[j];
                   }
                }
             }
             break;

          case AR_P:
             for ( int j = 0; j<miss; ++j ) {
                /* Copy phase */
                if ( imiss_h[j]+1 >= 2*l_maxlag ) {
                   for ( int i=0; i<imiss_n[j]; ++i) {
                        // The order stays fixed for the whole gap, while the fitted series grows
                        // by one imputed value per position.
                        l_auto_ar(nrpos+i+1,l_maxlag);
                   }
                   if ( j < (miss-1) ) {
                       nrpos += imiss_h[j+1]-imiss_h[j];
                   }
                } else if ( imiss_h[j] == 0 ) {
                   int ik0 = 0;
                   if ( !(ik0 >= (imiss_h[j]-3)) ) ik0 = imiss_h[j]-3;
                   int ik1;
                   int iklen;
                   if ( j == miss-1 ) {
                     ik1 = ntimes-1;
                   } else {
                     ik1 = imiss_h[j+1];
                   }
                   if ( !(ik1 <= (imiss_h[j]+imiss_n[j]+4)) ) {
                     ik1 = imiss_h[j]+imiss_n[j]+4;
                   }
                   iklen = ik1-ik0-imiss_n[j]+1;
                   double[] wx = new double[iklen];
                   int ip=0;
                   for ( int i=ik0; i<=ik1; ++i ) {
                      if ( i <= imiss_h[j] || i >= imiss_h[j]+imiss_n[j]+1 ) {
                           wx[ip] = resx[i];
                           ++ip;
                      }
                  }
                  l_median(wx,resx,imiss_n[j],nrpos);
                  nrpos += imiss_n[j];
                  if ( j < (miss-1) ) {
                         nrpos += imiss_h[j+1]-imiss_h[j]-imiss_n[j];
                  }
            } else {
               for (int i=0; i<imiss_n[j]; ++i) {
                   // Order (h+1)/2 with integer division. For example, h=7 (8 preceding values)
                   // gives order 4, and h=1 or h=2 gives order 1.
                   l_auto_ar(nrpos+i+1,(imiss_h[j]+1)/2);
               }
               if ( j < (miss-1) ) {
                   nrpos += imiss_h[j+1]-imiss_h[j];
               }
            }
         }
         break;

        default:
         break;
    }  // end of switch statement


    // record the positions of the missing values.
    int g=0;
    for ( int i=0; i<miss; ++i ) {
        for (int j=1; j<=imiss_n[i]; ++j) {
            // These are offsets from the first time point, not times: times {1,2,5,6} give {2,3},
            // while the missing times are 3 and 4.
            miss_index[g] = imiss_h[i]+j;
            ++g;
        }
    }

    // Observed values are copied as well, so l_series holds the whole series.
    l_series[0] = resx[0];
    for ( int i=1; i < resx.length; ++i) {
        l_series[i] = resx[i];
    }
    return;

    // end of l_estimatemissingdriver
    } /* EstimateMissingDriver  */


/***********************************************************************
     Auto AR Calculation for given AR order.
***********************************************************************/
    private void l_auto_ar(int nrpos, int iord)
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
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.InitialMAException {

    double[] arseries=null;
    // This local hides the field of the same name, so the field is not changed here.
    double constant=0.0;

    // The fit uses every value before position nrpos, observed or already imputed.
    double[] yx = new double[nrpos];
    for (int i=0; i<nrpos; ++i) {
        yx[i] = resx[i];
    }

    // calculate a univariate autoregressive series (arseries)
    // and the constant (constant)
    ARAutoUnivariate arauto = new ARAutoUnivariate(iord, yx);
    // There is no default branch. setEstimationMethod keeps l_ar_method in 0 to 2.
    switch ( l_ar_method ) {
        case METHOD_OF_MOMENTS:
            arauto.setEstimationMethod(0);
            break;
        case LEAST_SQUARES:
            arauto.setEstimationMethod(1);
            arauto.setConvergenceTolerance(l_convergence_tolerance);
            break;
        case MAX_LIKELIHOOD:
            arauto.setEstimationMethod(2);
            arauto.setConvergenceTolerance(l_convergence_tolerance);
            break;
    }
    // The mean is passed on only when setMean was called. Otherwise each fit works out its own.
    if (init_mean ) {
        arauto.setMean(z_mean);
    }
    arauto.setMaxIterations(l_maxIteration);

    arauto.compute();
    arseries = arauto.getAR();
    constant = arauto.getConstant();

    int isiz = arseries.length;
    // A fit with no AR terms predicts the constant alone, and l_ar is left null.
    if ( isiz == 0 ) {
        l_ar = null;
        resx[nrpos] = constant;
    } else {
        // l_ar holds only the coefficients of the most recent fit. It replaces the array set up by
        // setMaxlag.
        l_ar = new double[isiz];         // assignment for retreival on component level
        double a=0.0;
        for ( int i=1;i<=isiz;++i ) {
            // Example for order 2: a = phi1*resx[nrpos-1] + phi2*resx[nrpos-2] + constant.
            a += arseries[i-1]*resx[nrpos-i] ;
            l_ar[i-1] = arseries[i-1];   // assignment for retreival on component level
        }
        a += constant;
        resx[nrpos] = a;
    }
    return;
    } // end of l_auto_ar



/***********************************************************************
     Auto AR(1) Calculation for first order.
***********************************************************************/
    private void l_ar_1(int nrpos) throws ARMA.MatrixSingularException,
                   ARMA.TooManyCallsException,
            ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException,
            ARMA.IllConditionedException,
            ARMA.TooManyITNException,
            ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException,
            ARMA.NoProgressException,
            ARMAMaxLikelihood.NonStationaryException,
            ARMAMaxLikelihood.NonInvertibleException,
            ARMAMaxLikelihood.InitialMAException {

    double [] arseries = new double[1];
    arseries[0] = 0.0;
    double constant=0.0;

    double[] yx = new double[nrpos];
    for (int i=0; i<nrpos; ++i) {
        yx[i] = resx[i];
    }

    // calculate a first order autoregressive series (arseries)
    // and the constant (constant)
    switch (l_ar_method) {
        case METHOD_OF_MOMENTS:
            ARMA arassn = new ARMA(1, 0, yx);
            arassn.setMethod(0);
            if (init_mean ) {
                arassn.setMean(z_mean);
            }
            arassn.setMaxIterations(l_maxIteration);
            arassn.setRelativeError(l_relative_error);
            arassn.compute();
            arseries = arassn.getAR();
            constant = arassn.getConstant();
            break;
        case LEAST_SQUARES:
             arassn=new ARMA(1, 0, yx);
             arassn.setMethod(1);
             arassn.setConvergenceTolerance(l_convergence_tolerance);
             if (init_mean ) {
                 arassn.setMean(z_mean);
              }
              arassn.setMaxIterations(l_maxIteration);
              arassn.setRelativeError(l_relative_error);
              arassn.compute();
              arseries = arassn.getAR();
              constant = arassn.getConstant();
              break;
          case MAX_LIKELIHOOD:
              ARMAMaxLikelihood mlest = new ARMAMaxLikelihood(1, 0, yx);
              mlest.setMaxIterations(l_maxIteration);
              mlest.setTolerance(l_convergence_tolerance);
              if ( init_mean ) {
                  mlest.setMean(z_mean);
              }
              mlest.compute();
              arseries = mlest.getAR();
              constant = mlest.getConstant();
              break;
        }
        // Example: constant 0.5, coefficient 0.8 and previous value 2.0 give 0.5 + 0.8*2.0 = 2.1.
        resx[nrpos] = constant+arseries[0]*resx[nrpos-1];

        l_ar[0] = arseries[0];    // assignment for retreival on component level
        arseries = null;
    return;
    } // end of l_ar_1



/**********************************************************************
   Median interpolation.
   Fills the inpoints values of yin following position nstart with the
   median of xc.
**********************************************************************/
    private void l_median(double[] xc, double[] yin, int inpoints, int nstart) {
        Summary sum_med;
        double median;
        int k=0;

        sum_med = new Summary();
        // The median is taken over the observed (and earlier imputed) values on both sides of the
        // gap.
        median = sum_med.median(xc);

        for ( k = 0; k<inpoints; ++k) {
            ++nstart;
            // This fills the inpoints positions that follow nstart, i.e. the missing block after
            // the last observed value.
            yin[nstart] = median;
        }
    return;
    } // end of l_median


/********************************************************************
    Cubic spline interpolation.
    Fits a cubic spline through the points (xc, yc) and evaluates it at
    the inpts positions of xin following nstart, storing the results in
    the same positions of yin.
*********************************************************************/
    private void l_cub_interpol(int npts, double[] xc, double[] yc,
                            double[] yin, double[] xin,
                            int nstart, int inpts) {

       int i=0;
       double xi;

       CsInterpolate cs;

       // xc holds increasing time indices. Each missing value is evaluated at its own time index.
       cs = new CsInterpolate( xc, yc );
       for ( i=0; i<inpts; ++i ) {
            ++nstart;
            xi = xin[nstart];
            yin[nstart] = cs.value(xi);
       }

    return;
    } // end of l_cub_interpol

} // end of ARMAEstimateMissing class definition
