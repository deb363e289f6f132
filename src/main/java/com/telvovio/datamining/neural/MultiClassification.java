/*
 * Turns a Network with one output per class into a classifier for labels 1 to the number of
 * outputs, treating the raw outputs as scores for a softmax. train checks the labels, encodes them
 * with UnsupervisedNominalFilter into target rows, warns about a trainer whose error differs from
 * ERROR, and trains. predictedClass picks the largest output and probabilities applies a softmax.
 * computeStatistics sums the softmax cross-entropy and the misclassification rate, using the same
 * encoding.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Warning;

import java.io.Serializable;

/**
 * Class MultiClassification provides multiclass classification for observations
 * represented as real number vectors. Classification in its general
 * sense is an exact prediction of a finite list of classes.
 * <p/>
 * Class labels take the values 1, 2, ..., number of network outputs.
 */
public class MultiClassification implements Serializable {
    private static final int check = com.telvovio.Messages.check(1);
    private static final long serialVersionUID = 7602359443527940862L;
    /**
     * Shared instance returned by getError; checkError compares a quasi-Newton trainer's error
     * against it.
     */
    private static final QuasiNewtonTrainer.Error ERROR = new MultiClassificationError();
    private Network network;

    private MultiClassification() {
    }

    public MultiClassification(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }

    public void train(Trainer trainer, double[][] x, int[] y) {
        // The output count fixes both the valid label range and the width of each target row.
        int nDimOut = network.getNumberOfOutputs();
        checkData(y, nDimOut);

        // generate out filter
        UnsupervisedNominalFilter filter = new UnsupervisedNominalFilter(nDimOut);

        // map categories to real vectors
        int[][] training = filter.encode(y);

        // convert training data to double signal
        double[][] train = new double[y.length][nDimOut];
        // Copies the integer encoding into doubles, one row of nDimOut values per observation.
        for (int i = 0; i < y.length; i++) {
            for (int j = 0; j < nDimOut; j++) {
                train[i][j] = training[i][j];
            }
        }

        // check trainer type if using epoch trainer
        checkError(trainer);

        trainer.train(network, x, train);
    }


    private void checkData(int[] y, int nDimOut) {
        for (int i = 0; i < y.length; i++) {
            // Labels are 1-based, so 0 or anything above nDimOut is reported with its index and
            // value.
            if (y[i] <= 0 || y[i] > nDimOut) {
                com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "MultiClassification.OutOfRange", new Object[]{new Integer(i), new Integer(y[i])});
            }
        }
    }

    /**
     * Only warns. It recurses into both EpochTrainer stages and passes over null and other trainer
     * types.
     */
    private void checkError(Trainer trainer) {
        if (trainer != null) {
            if (trainer instanceof EpochTrainer) {
                EpochTrainer ep = (EpochTrainer) trainer;
                checkError(ep.getStage1Trainer());
                checkError(ep.getStage2Trainer());
            } else if (trainer instanceof QuasiNewtonTrainer) {
                if (!((QuasiNewtonTrainer) trainer).getError().equals(ERROR)) {
                    Warning.print(this, "com.telvovio.datamining.neural", "MultiClassification.TrainerError", null);
                }
            }
        }
    }

    public QuasiNewtonTrainer.Error getError() {
        return ERROR;
    }

    /**
     * Return predicted class label
     *
     * @param x data to forecast
     * @return predicted class label
     */
    public int predictedClass(double[] x) {
        double[] output = network.forecast(x);

        // compute largest category
        int yNew = -1;
        double temp = Double.NEGATIVE_INFINITY;
        // Strict > keeps the first maximum, so outputs {0.2, 1.5, 1.5} give index 1 and label 2.
        // If no output exceeds negative infinity (for example all NaN), yNew stays -1 and 0 is
        // returned.
        for (int i = 0; i < output.length; i++) {
            if (output[i] > temp) {
                yNew = i;
                temp = output[i];
            }
        }
        return yNew + 1;
    }

    public double[] probabilities(double[] x) {
        double[] output = network.forecast(x);

        // The largest output is subtracted before exp, so each term is at most 1 and cannot
        // overflow, while the ratios stay the same.
        double temp = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < output.length; i++) {
            temp = Math.max(temp, output[i]);
        }

        double[] predictions = new double[output.length];

        double count = 0.0;
        for (int i = 0; i < output.length; i++) {
            // Outputs {1, 2} give exp(-1) ≈ 0.368 and 1, summing to 1.368, so the probabilities
            // are about 0.269 and 0.731.
            predictions[i] = Math.exp(output[i] - temp);
            count += predictions[i];
        }
        for (int i = 0; i < output.length; i++) {
            predictions[i] /= count;
        }

        return predictions;
    }

    /**
     * Compute the error and the misclassification rate.
     *
     * @return missclass[0] - total cross-entropy error of the prediction
     * missclass[1] - misclassification rate of the prediction
     */
    public double[] computeStatistics(double[][] x, int[] y) {
        int nDimOut = network.getNumberOfOutputs();

        // check for valid y data
        checkData(y, nDimOut);

        // generate out filter
        UnsupervisedNominalFilter filter = new UnsupervisedNominalFilter(nDimOut);
        // Same encoding as train, so the statistics use the targets the network was trained
        // against.
        int[][] training = filter.encode(y);

        // error and misclassification rate
        double[] missclass = new double[2];

        double yNew;
        double temp;
        int yi;
        double[] ypred;
        // Reused for every row; the inner loop overwrites all nDimOut entries before each use.
        double[] ytarget = new double[nDimOut];


        // The error is taken on the raw outputs, since ERROR applies its own softmax. An empty y
        // makes the final rate 0/0, i.e. NaN.
        for (int i = 0; i < y.length; i++) {
            ypred = network.forecast(x[i]);

            //predict class
            yNew = -1;
            temp = Double.NEGATIVE_INFINITY;
            // One pass does both the argmax and the copy of the encoded row into ytarget.
            for (int j = 0; j < nDimOut; j++) {
                if (ypred[j] > temp) {
                    yNew = j;
                    temp = ypred[j];
                }

                //extract class label
                ytarget[j] = training[i][j];
            }

            // predicted class
            yi = (int) yNew + 1;

            // compute misclassification rate
            if (yi != y[i]) {
                missclass[1]++;
            }

            // accumulate the cross-entropy error
            missclass[0] += ERROR.error(ypred, ytarget);
        }

        // misclassification
        missclass[1] /= y.length;

        return missclass;
    }

    /**
     * Softmax cross-entropy on raw outputs x with targets y: log(sum of exp x_i) - sum of y_i x_i,
     * together with its gradient.
     */
    private static class MultiClassificationError implements QuasiNewtonTrainer.Error, Serializable {
        private static final long serialVersionUID = 8012904515792628734L;

        public double error(double[] x, double[] y) {
            double err;

            double temp = 0.0;
            for (int i = 0; i < x.length; i++) {
                temp += Math.exp(x[i]);
            }

            // Math.log of an overflowed sum is +infinity, and of a sum that underflowed to 0 is
            // -infinity; either one triggers the shifted form below.
            err = Math.log(temp);

            if (Double.isInfinite(err)) {
                double max = x[0];
                for (int i = 1; i < x.length; i++) {
                    max = Math.max(max, x[i]);
                }

                temp = 0.0;
                for (int i = 0; i < x.length; i++) {
                    temp += Math.exp(x[i] - max);
                }
                // Shifting by the max gives the same value without overflow. For x = {1000, 0},
                // exp(1000) is infinite, but 1000 + ln(1 + e^-1000) ≈ 1000.
                err = max + Math.log(temp);
            }

            for (int i = 0; i < x.length; i++) {
                // With y = {1, 0}, that example ends at 1000 - 1000 = 0, the loss for a confident
                // correct prediction.
                err -= y[i] * x[i];
            }

            return err;
        }

        public double[] errorGradient(double[] p, double[] r) {
            double[] g = new double[p.length];

            double temp = 0;
            for (int i = 0; i < g.length; i++) {
                g[i] = Math.exp(p[i]);
                temp += g[i];
            }

            // Only overflow of the sum is checked here. On overflow the exponentials are
            // recomputed shifted by the max, which leaves the ratios g[i]/temp unchanged.
            if (Double.isInfinite(temp)) {
                double max = p[0];
                for (int i = 1; i < p.length; i++) {
                    max = Math.max(max, p[i]);
                }

                temp = 0.0;
                for (int i = 0; i < g.length; i++) {
                    g[i] = Math.exp(p[i] - max);
                    temp += g[i];
                }
            }

            for (int i = 0; i < g.length; i++) {
                // Softmax minus target: p = {0, 0} with r = {1, 0} gives {-0.5, 0.5}.
                g[i] = -r[i] + g[i] / temp;
            }

            return g;
        }
    }
}
