/*
 * Turns a single-output Network into a two-class classifier with labels 0 and 1. train checks the
 * labels and warns when a quasi-Newton trainer, including either stage of an EpochTrainer, uses an
 * error other than the shared cross-entropy ERROR. It then copies the labels into a one-column
 * target matrix and hands that to the trainer. Prediction thresholds the network output at 0.5,
 * and computeStatistics sums the cross-entropy over a data set together with the misclassification
 * rate.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Warning;

import java.io.Serializable;

/**
 * Class BinaryClassification provides classification for observations
 * represented as real number vectors. Classification in its general
 * sense is an exact prediction of a finite list of classes.
 * <p/>
 * The BinaryClassification considers 2 classes encoded as
 * <pre>
 * 0 - class 1
 * 1 - class 2
 * </pre>
 * The binary classification model provides the conditional class distribution
 * <pre>
 * p(y=1|x) = networks.forecast(x);
 * p(y=0|x) = 1-networks.forecast(x);
 * </pre>
 */
public class BinaryClassification implements Serializable {
    private static final long serialVersionUID = 1515911072471604807L;
    private static final int check = com.telvovio.Messages.check(1);
    /**
     * Shared by all instances and returned by getError, so a trainer configured with this object
     * passes the comparison in checkError.
     */
    private static final QuasiNewtonTrainer.Error ERROR = new BinaryClassificationError();
    private Network network;

    private BinaryClassification() {
    }

    public BinaryClassification(Network network) {
        this.network = network;
        if (network.getNumberOfOutputs() != 1) {
            // Only one output is allowed, because that output is read as p(y=1|x). The check runs
            // after the field has been set.
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "BinaryClassification.OneOutput", null);
        }
    }

    public Network getNetwork() {
        return network;
    }

    public void train(Trainer trainer, double[][] x, int[] y) {
        checkData(y);
        checkError(trainer);

        // Each label becomes a one-element double row, e.g. y = {0, 1} gives {{0.0}, {1.0}}.
        double[][] train = new double[y.length][1];
        for (int i = 0; i < train.length; i++) {
            train[i][0] = y[i];
        }

        trainer.train(network, x, train);
    }

    private void checkData(int[] y) {
        for (int i = 0; i < y.length; i++) {
            // Any label other than 0 or 1 is reported with its index and value before training
            // starts.
            if (y[i] < 0 || y[i] > 1) {
                com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "BinaryClassification.OutOfRange", new Object[]{new Integer(i), new Integer(y[i])});
            }
        }
    }

    /**
     * Only warns and never blocks training. EpochTrainer stages are checked recursively, and null
     * trainers or other trainer types are passed over.
     */
    private void checkError(Trainer trainer) {
        if (trainer != null) {
            if (trainer instanceof EpochTrainer) {
                EpochTrainer ep = (EpochTrainer) trainer;
                checkError(ep.getStage1Trainer());
                checkError(ep.getStage2Trainer());
            } else if (trainer instanceof QuasiNewtonTrainer) {
                if (!((QuasiNewtonTrainer) trainer).getError().equals(ERROR)) {
                    Warning.print(this, "com.telvovio.datamining.neural", "BinaryClassification.TrainerError", null);
                }
            }
        }
    }

    public QuasiNewtonTrainer.Error getError() {
        return ERROR;
    }

    public int predictedClass(double[] x) {
        double[] output = network.forecast(x);
        // The comparison is strictly greater, so an output of exactly 0.5 gives class 0.
        if (output[0] > .5) {
            return 1;
        } else {
            return 0;
        }
    }

    public double[] probabilities(double[] x) {
        double[] y = network.forecast(x);
        // Element 1 is the network output p(y=1|x), and element 0 is 1 minus it.
        return new double[]{1.0 - y[0], y[0]};
    }

    /**
     * Compute the error and the misclassification rate.
     *
     * @return missclass[0] = total cross-entropy error of the prediction;
     *         missclass[1] = miss classification rate
     */
    public double[] computeStatistics(double[][] x, int[] y) {
        checkData(y);

        double[][] train = new double[y.length][1];
        for (int i = 0; i < train.length; i++) {
            train[i][0] = y[i];
        }

        double[] missclass = new double[2];

        for (int i = 0; i < y.length; i++) {
            double[] ypred = network.forecast(x[i]);

            int yi = 0;
            // predict class
            if (ypred[0] > .5) {
                yi = 1;
            }

            // accumulate the error
            missclass[0] += ERROR.error(ypred, train[i]);

            // compute misclassification rate
            if (yi != y[i]) {
                missclass[1]++;
            }
        }

        // Turns the count into a rate over all rows, e.g. 3 wrong in 20 rows gives 0.15; an empty
        // y gives 0/0, i.e. NaN.
        missclass[1] /= y.length;

        return missclass;
    }

    /**
     * Binary cross-entropy -y ln p - (1 - y) ln(1 - p) on the single network output, plus its
     * derivative with respect to p for the trainer.
     */
    private static final class BinaryClassificationError implements QuasiNewtonTrainer.Error, Serializable {
        private static final long serialVersionUID = 8674474183994052137L;

        public double error(double[] x, double[] y) {
            double err = 0.0;

            // Each term is skipped when its weight is zero, so a target of exactly 0 or 1 never
            // forms 0 * ln(0) = NaN when p is 0 or 1. For example, y = 1 and p = 0.8 give about
            // 0.223.
            if (y[0] != 0.0) {
                err -= y[0] * Math.log(x[0]);
            }
            if (y[0] != 1.0) {
                err -= (1.0 - y[0]) * Math.log(1.0 - x[0]);
            }

            // A fully confident wrong prediction (p = 0 for y = 1) gives infinity, which is capped
            // at 10000 so that summed errors stay finite.
            if (Double.isInfinite(err)) {
                return 10000.0;
            } else {
                return err;
            }
        }

        /**
         * Derivative of the same error: -r/p + (1 - r)/(1 - p), so r = 1 and p = 0.8 give -1.25;
         * no cap is applied here.
         */
        public double[] errorGradient(double[] p, double[] r) {
            double g = 0.0;

            if (r[0] != 0.0) {
                g -= r[0] / p[0];
            }
            if (r[0] != 1.0) {
                g += (1.0 - r[0]) / (1.0 - p[0]);
            }

            return new double[]{g};
        }
    }
}
