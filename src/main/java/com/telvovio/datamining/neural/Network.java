package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * A neural network: a function of an input vector that depends on a vector of weights, which
 * a {@link Trainer} fits to data.
 */
public abstract class Network implements Serializable {
    private static final long serialVersionUID = -3275417712930442651L;

    /** Returns the number of outputs of the network. */
    public abstract int getNumberOfOutputs();

    /**
     * Returns the outputs of the network for one input row.
     *
     * @param x the input row
     * @return the outputs, one per output node
     */
    public abstract double[] forecast(double[] x);

    /** Returns a copy of the weights of the network. */
    public abstract double[] getWeights();

    /**
     * Sets the weights of the network.
     *
     * @param weights the weights, as many as {@link #getWeights} returns
     */
    public abstract void setWeights(double[] weights);

    /**
     * Returns the gradient, with respect to the weights, of
     * <code>sum<sub>k</sub> outputGradient[k]*forecast(x)[k]</code> at the current weights
     * (one step of backpropagation).
     *
     * @param x              the input row
     * @param outputGradient the derivatives of the error with respect to the outputs
     * @return the derivatives of the error with respect to the weights
     */
    public abstract double[] getGradient(double[] x, double[] outputGradient);
}
