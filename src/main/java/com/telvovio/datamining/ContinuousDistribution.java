package com.telvovio.datamining;

import com.telvovio.Messages;
import com.telvovio.stat.ProbabilityDistribution;

import java.io.Serializable;

/**
 * Wraps one ProbabilityDistribution together with the parameters captured at its last training.
 */
public class ContinuousDistribution implements Serializable {
    static private final int check = Messages.check(1);
    private static final long serialVersionUID = 8893870888932212906L;
    private ProbabilityDistribution pdf;
    private Object[] params;

    /**
     * Constructor for a new continuous distribution
     * 
     * @param distribution the distribution used.
     */
    public ContinuousDistribution(ProbabilityDistribution distribution) {
        this.pdf = distribution;
    }

    /**
     * Trains the class with a series of input values for use in the specified distribution
     *
     * @param input
     *            training data.
     */
    public double[] train(double[] input) {
        double[] evaluation = pdf.eval(input);
        // Read after eval so params reflect the fit to this input; evaluate before any train
        // passes null params.
        params = pdf.getParameters();
        return evaluation;
    }

    /**
     * Classifies a set of input values using the trained distribution.
     *
     * @param input
     *            sample array of input values.
     */
    public double[] evaluate(double[] input) {
        return pdf.eval(input, params);
    }

    /**
     * Classifies a single input value using the trained distribution
     * 
     * @param input
     *            attribute value of a single sample.
     */
    public double evaluate(double input) {
        return pdf.eval(input, params);
    }

    /**
     * Returns the learned parameters of the distribution after a training run.
     */
    public Object[] getParams() {
        // Returns the stored array itself, not a copy.
        return this.params;
    }
}
