package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.Sfun;

/**
 * Probability density functions.
 */
public class Pdf {

    private static final int check = Messages.check(1);

    private Pdf() {
    }

    /**
     * Returns the gamma density with shape a and scale b at x; NaN unless x, a and b are
     * positive.
     */
    public static double gamma(double x, double a, double b) {
        if (!(x > 0.0 && a > 0.0 && b > 0.0)) {
            return Double.NaN;
        }
        return Math.exp((a - 1.0) * Math.log(x) - x / b - a * Math.log(b) - Sfun.logGamma(a));
    }

    /**
     * Returns the normal density at x. Note the argument order: the standard deviation comes
     * before the mean.
     *
     * @param x      the point
     * @param stdDev the standard deviation
     * @param mean   the mean
     */
    public static double normal(double x, double stdDev, double mean) {
        double z = (x - mean) / stdDev;
        return Math.exp(-0.5 * z * z) / (stdDev * Math.sqrt(2.0 * Math.PI));
    }

    /**
     * Returns the lognormal density at x, 0 for x &lt;= 0.
     *
     * @param x     the point
     * @param mu    the mean of log(x)
     * @param sigma the standard deviation of log(x)
     */
    public static double logNormal(double x, double mu, double sigma) {
        return x <= 0.0 ? 0.0 : normal(Math.log(x), sigma, mu) / x;
    }
}
