package com.telvovio.datamining.neural;

/**
 * Fits the weights of a network to training data.
 */
public interface Trainer {

    /**
     * Trains the network.
     *
     * @param network the network, whose weights are changed
     * @param x       the input rows
     * @param y       the desired outputs, one row per input row
     */
    void train(Network network, double[][] x, double[][] y);
}
