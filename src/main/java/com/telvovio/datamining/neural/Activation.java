package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * An activation function of a node of a neural network.
 */
public interface Activation extends Serializable {

    /**
     * Returns the value of the activation function.
     *
     * @param a the potential of the node
     * @return the output of the node
     */
    double g(double a);

    /**
     * Returns the derivative of the activation function.
     *
     * @param a the potential of the node
     * @param g the value of the activation function at <code>a</code>
     * @return the derivative at <code>a</code>
     */
    double derivative(double a, double g);
}
