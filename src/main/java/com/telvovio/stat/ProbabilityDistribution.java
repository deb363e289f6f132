package com.telvovio.stat;

/**
 * A probability distribution whose parameters are fitted to data and whose density or
 * probability function can be evaluated.
 */
public interface ProbabilityDistribution {

    /**
     * Fits the parameters to x and returns the density or probability function at each x.
     */
    double[] eval(double[] x);

    /**
     * Returns the density or probability function at each x for the given parameters, in the
     * order of {@link #getParameters}.
     */
    double[] eval(double[] x, Object[] params);

    /**
     * Returns the density or probability function at x for the given parameters.
     */
    double eval(double x, Object[] params);

    /**
     * Returns the parameters of the distribution.
     */
    Object[] getParameters();
}
