package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Computes basic statistics of a data set: the mean and variance of data added in one or more
 * updates, and, as static methods, the mean, median, extremes and standard deviation of an array.
 */
public class Summary implements Serializable {

    private static final long serialVersionUID = 6081286129428213472L;
    private static final int check = Messages.check(1);

    private long count;
    private double mean;
    private double sumSquares;

    /**
     * Adds observations to the data set.
     *
     * @param x the observations
     */
    public void update(double[] x) {
        // Welford's update keeps the sum of squared deviations accurate.
        for (double v : x) {
            count++;
            double d = v - mean;
            mean += d / count;
            sumSquares += d * (v - mean);
        }
    }

    /**
     * Returns the mean of the observations added so far (NaN when there are none).
     */
    public double getMean() {
        return count == 0 ? Double.NaN : mean;
    }

    /**
     * Returns the sample variance (divisor n - 1) of the observations added so far.
     */
    public double getVariance() {
        return sumSquares / (count - 1);
    }

    /**
     * Returns the mean of x.
     */
    public static double mean(double[] x) {
        Summary s = new Summary();
        s.update(x);
        return s.getMean();
    }

    /**
     * Returns the median of x, the mean of the two middle values for an even count. x is not
     * reordered. An empty array gives NaN.
     */
    public static double median(double[] x) {
        if (x.length == 0) {
            return Double.NaN;
        }
        double[] s = x.clone();
        Sort.ascending(s);
        int h = s.length / 2;
        return s.length % 2 == 1 ? s[h] : 0.5 * (s[h - 1] + s[h]);
    }

    /**
     * Returns the smallest value of x.
     */
    public static double minimum(double[] x) {
        double min = x.length == 0 ? Double.NaN : x[0];
        for (int i = 1; i < x.length; i++) {
            min = Math.min(min, x[i]);
        }
        return min;
    }

    /**
     * Returns the largest value of x.
     */
    public static double maximum(double[] x) {
        double max = x.length == 0 ? Double.NaN : x[0];
        for (int i = 1; i < x.length; i++) {
            max = Math.max(max, x[i]);
        }
        return max;
    }

    /**
     * Returns the sample standard deviation of x, with divisor n - 1.
     */
    public static double sampleStandardDeviation(double[] x) {
        Summary s = new Summary();
        s.update(x);
        return Math.sqrt(s.getVariance());
    }
}
