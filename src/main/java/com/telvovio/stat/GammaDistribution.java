package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.math.MinUncon;
import com.telvovio.math.Sfun;

import java.io.Serializable;

/**
  Computes estimates of the parameters of a gamma distribution 
  given a set of data using the method of maximum likelihood.
 */
public class GammaDistribution implements ProbabilityDistribution, Serializable {

    private static final int check = Messages.check(1); // verify library
    private static final long serialVersionUID = -2100487246831529723L;
    private double logMean;
    private double mean;
    private double gMean;
    private double shapeParameter;
    private double scaleParameter;

    /**
       Returns the shape parameter of the gamma distribution.
       @return shape parameter
    */
    public double getShapeParameter () {
        return this.shapeParameter;
    }

    /**
       Returns the scale parameter of the gamma distribution.
       @return the scale parameter
    */
    public double getScaleParameter () {
        return this.scaleParameter;
    }

    /**
     * Returns the probability density of the fitted gamma distribution 
     * evaluated at the points in the vector x.
     * @param x a vector of data points.
     * @return the value of the PDF of the fitted gamma distribution.
     */
    public double[] eval(double[] x) {

        // check arguments
        if (Summary.minimum(x) <= 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe", 
             new Object[]{"xData", "or less than 0.0"});
        }

        // The fit happens here and is stored in the fields, so the getters return 0 until this has
        // run. Every x must be positive for the logarithms below.
        double r = 0.0;
        gMean = 0.0;
        for(int i=0; i<x.length;i++) {
            r += x[i];
            gMean += Math.log(x[i]);
        }
        
        mean = r / (double) x.length;
        gMean /= (double) x.length;
        logMean = Math.log(mean);
        // a is the log of the arithmetic mean minus the mean of the logs. It is at least 0 because
        // the arithmetic mean is never below the geometric mean, and it is 0 only when all x are
        // equal.
        double a = logMean - gMean;
        double d = (a - 3.0)*(a - 3.0) + 24.0*a;
        double yGuess = 0.0;

        if(d > 0.0) {
            // This is a closed-form starting value for the shape. For a = 0.5, d = 18.25 and
            // yGuess = (2.5 + 4.272) / 6, about 1.13.
            yGuess = (3.0 - a + Math.sqrt(d)) / (12.0*a);
        } else {
            yGuess = (3.0 - a) / (12.0*a);
            if (yGuess < 0.0) {
                yGuess = 0.01;
            }
        }
        // Equal values give a = 0, or a rounding error just below 0, and no finite maximum; the
        // shape then starts at the upper limit 1000.
        if (a <= 0.0) {
            yGuess = 1000.0;
        }

        MinUncon minU1 = new MinUncon();
        minU1.setBound(1000.0);
        minU1.setGuess(yGuess);

        // disable warnings and reset the warning object after been done
        Object storeWarning = Warning.getWarning();
        Warning.setWarning(null);
        double y = minU1.computeMin(new paramEstimator(gMean, logMean));
        Warning.setWarning((WarningObject) storeWarning);
        // A result at or beyond the limits 0.01 and 1000 is discarded, and the starting value is
        // used instead.
        if (y <= 0.01 || y >=1000) {
            y = yGuess;
        }

        shapeParameter = y;
        // The scale is chosen so that shape * scale equals the sample mean. For example, mean 6
        // and shape 2 give scale 3.
        scaleParameter = mean / y;

        double[] pdf = new double[x.length];
        for(int i = 0; i < x.length; i++) {
            pdf[i] = Pdf.gamma(x[i], shapeParameter, scaleParameter);
        }
        return pdf;
    }

    /**
     * Evaluates the PDF of a gamma distribution for the arguments given in the double array
     * @param x the points where the PDF is evaluated
     * @param parameter parameter array - should have two parameters
     * @return the PDF of a gamma distribution evaluated at x
     */
    public double[] eval(double[] x, Object[] parameter) {
        // parameter[0] is the shape and parameter[1] the scale, in the order getParameters returns
        // them. Both must be Double.
        double a = ((Double)parameter[0]).doubleValue();
        double b = ((Double)parameter[1]).doubleValue();
        double[] pdf = new double[x.length];
        for(int i = 0; i < x.length; i++)
            pdf[i] = Pdf.gamma(x[i],a,b);
        return pdf;
    }
 /**
     * Computes the PDF of the $\Gamma$ distribution with parameters a and b.
     * @param x point where PDF is evaluated.
     * @param parameter Object array holding two parameters.
     * @return value of the PDF
     */
    public double eval(double x, Object[] parameter) {
        return Pdf.gamma(x,((Double) parameter[0]).doubleValue(),((Double) parameter[1]).doubleValue());
    }
    /**
       Returns the parameters of the probability distribution.
       @return an Object array containing 2 parameters of the probability distribution.
    */
    public Object[] getParameters () {
        Double[] d = new Double[2];
        d[0] = new Double(shapeParameter);
        d[1] = new Double(scaleParameter);
        return d;
    }

    private double f(double y) {
        return (y-1.0)*gMean - y*(1.0 + logMean + Math.log(y)) - Sfun.logGamma(y);
    }

    private double gammaPdf(double x, double a, double b) {
        if (x > 0.0 && !Double.isNaN(x) && !Double.isNaN(a) 
         && !Double.isNaN(b)  && a > 0.0 && b > 0.0) {
        } else return Double.NaN;

        double ln = Math.log(x);
        double gamln = Sfun.logGamma(a);
        return Math.exp((a-1.0)*ln - (x/b) - a*Math.log(b) - gamln);
    }

    /**
     * This is the objective handed to MinUncon. It holds copies of the sample statistics, so the
     * minimizer varies only y.
     */
    class paramEstimator implements MinUncon.Function {

        private double mean;
        private double logMean;
        private double gMean;

        public paramEstimator(double gMean, double logMean) {
            this.gMean = gMean;
            this.logMean = logMean;
        }

        public double f(double y) {
            // The negative log-likelihood per observation with the scale set to mean / y.
            return -(y-1.0)*gMean + y*(1.0 + logMean - Math.log(y)) + Sfun.logGamma(y);
        }
    }
}
