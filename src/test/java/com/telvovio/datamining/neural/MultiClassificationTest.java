/*
 * Trains a one-input, three-output linear network as a three-class classifier and checks its
 * softmax probabilities, its one-based predictions and its statistics. A second test confirms that
 * label 0 is rejected because labels run from 1 to the number of outputs.
 */
package com.telvovio.datamining.neural;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultiClassificationTest {

    @Test
    void trainsPredictsAndComputesStatistics() {
        // Class frequencies are {1/2, 1/4, 1/4} at x=0 and {1/4, 1/4, 1/2} at x=1; a linear
        // layer with softmax reaches them.
        double[][] x = {{0}, {0}, {0}, {0}, {1}, {1}, {1}, {1}};
        // At x=0 labels 1,1,2,3 give {2/4, 1/4, 1/4}; at x=1 labels 1,2,3,3 give {1/4, 1/4, 2/4}.
        int[] y = {1, 1, 2, 3, 1, 2, 3, 3};
        MultiClassification mc = new MultiClassification(new SingleLayerNetwork(1, 3, new ActivationImpl.Linear()));
        QuasiNewtonTrainer trainer = new QuasiNewtonTrainer();
        trainer.setError(mc.getError());
        mc.train(trainer, x, y);

        assertArrayEquals(new double[]{0.5, 0.25, 0.25}, mc.probabilities(new double[]{0}), 1e-6);
        assertArrayEquals(new double[]{0.25, 0.25, 0.5}, mc.probabilities(new double[]{1}), 1e-6);
        // Class numbers are one-based: index 0 of the probabilities is class 1.
        assertEquals(1, mc.predictedClass(new double[]{0}));
        assertEquals(3, mc.predictedClass(new double[]{1}));
        double[] stat = mc.computeStatistics(x, y);
        // Summing -ln p over the rows gives 4 ln(1/2) and 4 ln(1/4), which equals -2(2 ln 1/2 + 2
        // ln 1/4).
        assertEquals(-2 * (2 * Math.log(0.5) + 2 * Math.log(0.25)), stat[0], 1e-9);
        // Predicting class 1 at x=0 and class 3 at x=1 misses two rows in each group: 4/8.
        assertEquals(0.5, stat[1]);
    }

    @Test
    void rejectsLabelZero() {
        MultiClassification mc = new MultiClassification(new SingleLayerNetwork(1, 3, new ActivationImpl.Linear()));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> mc.train(new QuasiNewtonTrainer(), new double[][]{{0}}, new int[]{0}));
        assertEquals("y[0] = 0 must be a class label from 1 to the number of network outputs.", e.getMessage());
    }
}
