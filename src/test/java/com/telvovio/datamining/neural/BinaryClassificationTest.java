/*
 * Fits a one-input logistic network as a two-class classifier and checks probabilities,
 * predictions, statistics, a trainer warning and the input checks. The train helper redirects
 * Warning output for the duration of one train call so that a test can assert on what was warned.
 * Data X and Y are built so that the fitted probabilities have exact expected values.
 */
package com.telvovio.datamining.neural;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.Warning;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class BinaryClassificationTest {
    // p(y=1|x) is 1/4 at x=0 and 3/4 at x=1: the fit of a logistic unit reaches these frequencies.
    static final double[][] X = {{0}, {0}, {0}, {0}, {1}, {1}, {1}, {1}};
    /**
     * At x=0 one label in four is 1; at x=1 three in four are 1.
     */
    static final int[] Y = {1, 0, 0, 0, 1, 1, 1, 0};

    /** Trains with the trainer and returns what the trainer warned. */
    static String train(BinaryClassification bc, Trainer trainer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Warnings go to the buffer while training; the finally block restores System.err even if
        // train throws.
        Warning.setOut(new PrintStream(out, true));
        try {
            bc.train(trainer, X, Y);
        } finally {
            Warning.setOut(System.err);
        }
        return out.toString();
    }

    @Test
    void trainsPredictsAndComputesStatistics() {
        BinaryClassification bc = new BinaryClassification(new SingleLayerNetwork(1, 1, new ActivationImpl.Logistic()));
        QuasiNewtonTrainer trainer = new QuasiNewtonTrainer();
        // Giving the trainer the classifier's own error is what keeps the warning empty.
        trainer.setError(bc.getError());
        assertEquals("", train(bc, trainer));

        // The array is ordered {p(class 0), p(class 1)}, so at x=0 it is {3/4, 1/4}.
        assertArrayEquals(new double[]{0.75, 0.25}, bc.probabilities(new double[]{0}), 1e-6);
        assertArrayEquals(new double[]{0.25, 0.75}, bc.probabilities(new double[]{1}), 1e-6);
        assertEquals(0, bc.predictedClass(new double[]{0}));
        assertEquals(1, bc.predictedClass(new double[]{1}));
        // cross-entropy -2(ln 1/4 + 3 ln 3/4); one wrong row in each group of four
        double[] stat = bc.computeStatistics(X, Y);
        // Each row contributes -ln p of its own label: at each x, three rows have p 3/4 and one
        // has 1/4, giving -(2 ln 1/4 + 6 ln 3/4).
        assertEquals(-2 * (Math.log(0.25) + 3 * Math.log(0.75)), stat[0], 1e-9);
        // Predicting the majority label at each x gets two of the eight rows wrong: 2/8 = 0.25.
        assertEquals(0.25, stat[1]);
    }

    @Test
    void epochTrainerStageWithoutTheClassifierErrorWarnsAndStillTrains() {
        BinaryClassification bc = new BinaryClassification(new SingleLayerNetwork(1, 1, new ActivationImpl.Logistic()));
        // The default least-squares error also fits the group frequencies.
        String warning = train(bc, new EpochTrainer(new QuasiNewtonTrainer(), null));
        assertTrue(warning.contains("The trainer does not minimise the error of this classifier"), warning);
        assertEquals(0.25, bc.probabilities(new double[]{1})[0], 1e-6);
    }

    @Test
    void rejectsTwoOutputsAndLabelsOtherThanZeroAndOne() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new BinaryClassification(new SingleLayerNetwork(1, 2, new ActivationImpl.Logistic())));
        assertEquals("The network must have exactly one output.", e.getMessage());
        BinaryClassification bc = new BinaryClassification(new SingleLayerNetwork(1, 1, new ActivationImpl.Logistic()));
        // The error message names the first bad label, y[1] = 2.
        e = assertThrows(IllegalArgumentException.class, () -> bc.computeStatistics(X, new int[]{0, 2}));
        assertEquals("y[1] = 2 must be 0 or 1.", e.getMessage());
    }
}
