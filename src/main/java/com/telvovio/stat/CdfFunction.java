package com.telvovio.stat;

/**
 * A cumulative distribution function, given by the user to tests such as
 * {@link KolmogorovOneSample}.
 */
public interface CdfFunction {

    /**
     * Returns the value of the distribution function at x, in [0, 1].
     */
    double cdf(double x);
}
