package com.telvovio.datamining.neural;

import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Trains a network by minimising the error summed over the training rows with a quasi-Newton
 * (BFGS) method and a backtracking line search. The default error is half the sum of squared
 * differences; a classifier's <code>getError()</code> is given with {@link #setError}.
 */
public class QuasiNewtonTrainer implements Trainer, Serializable {
    private static final int check = com.telvovio.Messages.check(1);
    private static final long serialVersionUID = -6412985731210348807L;
    private static final int MAX_ITERATIONS = 1000;
    private static final double GRADIENT_TOLERANCE = 1.0e-10;
    private Error error = new LeastSquaresError();

    /**
     * The error of one row of network outputs against the desired outputs.
     */
    public interface Error {
        /**
         * Returns the error.
         *
         * @param output  the network outputs
         * @param desired the desired outputs
         */
        double error(double[] output, double[] desired);

        /**
         * Returns the derivatives of the error with respect to the outputs.
         *
         * @param output  the network outputs
         * @param desired the desired outputs
         */
        double[] errorGradient(double[] output, double[] desired);
    }

    public Error getError() {
        return error;
    }

    /**
     * Sets the error function to minimise.
     *
     * @param error the error function
     */
    public void setError(Error error) {
        this.error = error;
    }

    public void train(Network network, double[][] x, double[][] y) {
        double[] w = network.getWeights();
        int n = w.length;
        double[] g = new double[n];
        double f = errorSum(network, w, x, y, g);
        double[][] h = identity(n);
        for (int iter = 0; iter < MAX_ITERATIONS && BLAS.nrm2(n, g, 0) > GRADIENT_TOLERANCE; iter++) {
            double[] d = Matrix.multiply(h, g);
            if (!(BLAS.dot(n, g, 0, d, 0) > 0.0)) {
                // not a descent direction: restart from steepest descent
                h = identity(n);
                d = g.clone();
            }
            BLAS.scal(n, -1.0, d, 0);
            double slope = BLAS.dot(n, g, 0, d, 0);
            double[] gNew = new double[n];
            double[] wNew;
            double fNew;
            double step = 2.0;
            do {
                step *= 0.5;
                wNew = w.clone();
                BLAS.axpy(n, step, d, 0, wNew, 0);
                fNew = errorSum(network, wNew, x, y, gNew);
            } while (!(fNew <= f + 1.0e-4 * step * slope) && step > 1.0e-20);
            if (!(fNew <= f)) {
                break;
            }
            double[] s = wNew.clone();
            BLAS.axpy(n, -1.0, w, 0, s, 0);
            double[] q = gNew.clone();
            BLAS.axpy(n, -1.0, g, 0, q, 0);
            double sq = BLAS.dot(n, s, 0, q, 0);
            if (sq > 0.0) {
                // BFGS update of the inverse Hessian
                double[] hq = Matrix.multiply(h, q);
                double c = (sq + BLAS.dot(n, q, 0, hq, 0)) / (sq * sq);
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        h[i][j] += c * s[i] * s[j] - (hq[i] * s[j] + s[i] * hq[j]) / sq;
                    }
                }
            }
            w = wNew;
            f = fNew;
            g = gNew;
        }
        network.setWeights(w);
    }

    /**
     * Sets the weights, and returns the summed error and its gradient g.
     */
    private double errorSum(Network network, double[] w, double[][] x, double[][] y, double[] g) {
        network.setWeights(w);
        java.util.Arrays.fill(g, 0.0);
        double f = 0.0;
        for (int i = 0; i < x.length; i++) {
            double[] output = network.forecast(x[i]);
            f += error.error(output, y[i]);
            double[] gi = network.getGradient(x[i], error.errorGradient(output, y[i]));
            BLAS.axpy(g.length, 1.0, gi, 0, g, 0);
        }
        return f;
    }

    private static double[][] identity(int n) {
        double[][] h = new double[n][n];
        for (int i = 0; i < n; i++) {
            h[i][i] = 1.0;
        }
        return h;
    }

    private static final class LeastSquaresError implements Error, Serializable {
        private static final long serialVersionUID = 3920663211545011239L;

        public double error(double[] output, double[] desired) {
            double e = 0.0;
            for (int i = 0; i < output.length; i++) {
                e += 0.5 * (output[i] - desired[i]) * (output[i] - desired[i]);
            }
            return e;
        }

        public double[] errorGradient(double[] output, double[] desired) {
            double[] g = output.clone();
            BLAS.axpy(g.length, -1.0, desired, 0, g, 0);
            return g;
        }
    }
}
