package com.telvovio.math;

import com.telvovio.Messages;

/**
 * The base of the solvers of initial-value problems for ordinary differential equations: the
 * settings of the step and of the error control they share.
 */
public abstract class ODE implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /** The error tolerance. */
    protected double tolerance;
    /** The type of the error norm; vnorm has the one type, 0. */
    protected int inorm;
    /** The smallest step size. */
    protected double hMin;
    /** The initial step size; on return, the step size for the next call. */
    protected double hInitial;
    /** The factor that scales every error weight. */
    protected double scale;
    /** The largest step size. */
    protected double hMax;
    /** The largest number of steps. */
    protected int maxNumberSteps;
    /** The smallest error weight: below it the error is absolute rather than relative. */
    protected double floor;
    /** The largest step size that the user set. */
    protected double usrMaxStepsize;

    /**
     * Sets the largest step size.
     *
     * @param hMax the largest step size
     */
    public abstract void setMaximumStepsize(double hMax);

    /**
     * Called during the integration; does nothing. Override it to watch the steps.
     *
     * @param state 1 before a step, 2 after a successful step, 3 after a failed one
     * @param t     the value of the independent variable
     * @param y     the solver's history: its first entries are the current solution
     */
    protected void examineStep(int state, double t, double[] y) {
    }

    /**
     * Returns the weighted norm of v: the root of the sum of the squares of v[i]/w[i] over the
     * components, where w[i] = scale*max(ewt[i], |y[i]|, floor).
     *
     * @param v   the vector to measure
     * @param y   the current solution (first entries used)
     * @param ewt the error weights, one for each component
     */
    protected double vnorm(double[] v, double[] y, double[] ewt) {
        double sum = 0.0;
        for (int i = 0; i < ewt.length; i++) {
            double r = v[i] / (scale * Math.max(Math.max(ewt[i], Math.abs(y[i])), floor));
            sum += r * r;
        }
        return Math.sqrt(sum);
    }
}
