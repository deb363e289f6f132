package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Computes maximum likelihood estimates of parameters for the lognormal
 * distribution.
 * 
 */
public class LogNormalDistribution implements ProbabilityDistribution,
        Serializable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = 6938338633091805131L;

    /**
     * Set only by eval(double[]). They stay 0 until it succeeds.
     */
    private double standardDeviation;
    private double mean;

    /**
     * Run maximum likelihood estimate to estimate the parameters of the
     * distribution
     * 
     * @param xData
     *            A <code>double[]</code> containing the data that is going
     *            to be used in the maximum likelihood estimate
     * 
     * @return The estimated PDF of the specified data
     * 
     */
    public double[] eval(double[] xData) {
        double wk2 = 0.;
        double sumX = 0.;

        // Data must be strictly positive because their logarithms are taken.
        if (Summary.minimum(xData) <= 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "CannotBe", new Object[] { "xData",
                            "or less than 0.0" });

        for (int i = 0; i < xData.length; i++) {
            double wk1 = Math.log(xData[i]);
            sumX = sumX + wk1;
            wk2 = wk2 + wk1 * wk1;
        }

        double mean = sumX / xData.length;
        // Maximum likelihood variance divides by n, not n - 1. Logs 0 and 2 give mean 1, variance
        // (4 - 2)/2 = 1.
        double squaredVarianceX = (wk2 - sumX * mean) / xData.length;
        double stddev = Math.sqrt(squaredVarianceX);
        double[] ret = new double[xData.length];

        for (int i = 0; i < xData.length; i++)
            ret[i] = Pdf.logNormal(xData[i], mean, stddev);

        // The fields are assigned last, so a call that throws earlier keeps the previous
        // estimates.
        this.standardDeviation = stddev;
        this.mean = mean;

        return ret;
    }

    /**
     * Calculates the lognormal pdf given the estimated paremeters
     * 
     * @param xData
     *            A <code>double[]</code> containing the data that is going
     *            to be evaluated with the pdf
     * @param parameters
     *            An <code>Object[]</code> containing the lognormal
     *            distribution parameters. The parameters must be entered in the
     *            following order: standard deviation, mean
     * 
     * @return Values of the estimated pdf
     */
    public double[] eval(double[] xData, Object[] parameters) {
        // Parameter order is standard deviation then mean, the reverse of the argument order of
        // Pdf.logNormal. Elements must be Double.
        double stddev = ((Double) parameters[0]).doubleValue();
        double mean = ((Double) parameters[1]).doubleValue();

        double[] ret = new double[xData.length];

        for (int i = 0; i < xData.length; i++)
            ret[i] = Pdf.logNormal(xData[i], mean, stddev);

        return ret;
    }

    /**
     * 
     * Evaluates the lognormal pdf given the supplied parameters
     * 
     * @param xData
     *            A <code>double</code> containing the data that is going to
     *            be evaluated with the pdf
     * @param parameters
     *            An <code>Object[]</code> containing the lognormal
     *            distribution parameters. The parameters must be entered in the
     *            following order: standard deviation, mean
     * @return Values of the estimated pdf
     */
    public double eval(double xData, Object[] parameters) {
        double stddev = ((Double) parameters[0]).doubleValue();
        double mean = ((Double) parameters[1]).doubleValue();

        return Pdf.logNormal(xData, mean, stddev);
    }

    /**
     * Gets the estimated parameters of the distribution.
     * 
     * @return a <code>Object[]</code> containing the parameters in the
     *         following order: standard deviation and mean
     * 
     */
    public Object[] getParameters() {
        // Same order that eval accepts.
        return new Object[] { new Double(this.standardDeviation),
                new Double(this.mean) };
    }

    /**
     * Returns the estimated standard deviation
     * 
     * @return standard deviation
     */
    public double getStandardDeviation() {
        return standardDeviation;
    }

    /**
     * Returns the estimated mean
     * 
     * @return mean
     */
    public double getMean() {
        return mean;
    }

}
