/*
 * A one-layer network used as the model in the classifier tests, mapping inputs through weighted
 * sums to an activation. The weights live in one flat array that is copied in and out by
 * getWeights and setWeights. forecast and getGradient both rebuild each output's potential from
 * that array.
 */
package com.telvovio.datamining.neural;

/**
 * A caller's network for the tests: one layer, output k = g(sum_j w[k][j] x[j] + bias[k]).
 */
class SingleLayerNetwork extends Network {
    private final int nInputs;
    private final Activation activation;
    /**
     * Output k owns the block w[k*(nInputs+1)] to w[k*(nInputs+1)+nInputs], with its bias in the
     * last slot; with one input, output k uses w[2k] and bias w[2k+1].
     */
    private double[] w;

    SingleLayerNetwork(int nInputs, int nOutputs, Activation activation) {
        this.nInputs = nInputs;
        this.activation = activation;
        w = new double[nOutputs * (nInputs + 1)];
    }

    public int getNumberOfOutputs() {
        // The output count is recovered from the weight length, for example 6 / (2+1) = 3.
        return w.length / (nInputs + 1);
    }

    private double potential(int k, double[] x) {
        // The sum starts from the bias, the last entry of output k's block.
        double a = w[k * (nInputs + 1) + nInputs];
        for (int j = 0; j < nInputs; j++) {
            a += w[k * (nInputs + 1) + j] * x[j];
        }
        return a;
    }

    public double[] forecast(double[] x) {
        double[] out = new double[getNumberOfOutputs()];
        for (int k = 0; k < out.length; k++) {
            out[k] = activation.g(potential(k, x));
        }
        return out;
    }

    public double[] getWeights() {
        // The copy keeps callers from changing the network through the returned array.
        return w.clone();
    }

    public void setWeights(double[] weights) {
        w = weights.clone();
    }

    public double[] getGradient(double[] x, double[] outputGradient) {
        double[] grad = new double[w.length];
        for (int k = 0; k < outputGradient.length; k++) {
            double a = potential(k, x);
            // By the chain rule, each weight's gradient is the output gradient times g'(a) times
            // the weight's input, with input 1 for the bias; derivative is given both a and g(a).
            double d = outputGradient[k] * activation.derivative(a, activation.g(a));
            for (int j = 0; j < nInputs; j++) {
                grad[k * (nInputs + 1) + j] = d * x[j];
            }
            grad[k * (nInputs + 1) + nInputs] = d;
        }
        return grad;
    }
}
