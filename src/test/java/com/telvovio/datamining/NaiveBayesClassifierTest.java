package com.telvovio.datamining;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.stat.NormalDistribution;
import com.telvovio.stat.ProbabilityDistribution;
import org.junit.jupiter.api.Test;

class NaiveBayesClassifierTest {
    // Class 0 values {1,2,3} fit mean 2, sd 1; class 1 values {5,6,7} fit mean 6, sd 1.
    static final double[][] CONTINUOUS = {{1, 1}, {2, 2}, {3, 3}, {5, 5}, {6, 6}, {7, 7}};
    // Category 0 counts 2 of 3 in class 0 and 1 of 3 in class 1: with smoothing 1, 3/5 and 2/5.
    static final int[][] NOMINAL = {{0}, {0}, {1}, {1}, {1}, {0}};
    static final int[] CLASSES = {0, 0, 0, 1, 1, 1};

    @Test
    void trainsOnContinuousNominalAndMixedDataAndClassifiesNewRows() {
        // Column 0 gets one distribution per class, column 1 the default normal; at x=3 the
        // densities are phi(1) and phi(3) in each column.
        NaiveBayesClassifier continuous = new NaiveBayesClassifier(2, 0, 2);
        continuous.createContinuousAttribute(new ProbabilityDistribution[]{new NormalDistribution(), new NormalDistribution()});
        continuous.train(CONTINUOUS, CLASSES);
        assertEquals(1 / (1 + Math.exp(-8)), continuous.probabilities(new double[]{3, 3}, null)[0], 1e-12);
        assertArrayEquals(new int[][]{{0, 3}, {0, 3}, {0, 6}}, continuous.getTrainingErrors());

        NaiveBayesClassifier nominal = new NaiveBayesClassifier(0, 1, 2);
        nominal.createNominalAttribute(2);
        nominal.train(NOMINAL, CLASSES);
        assertArrayEquals(new int[]{0, 0, 1, 1, 1, 0}, nominal.getPredictedClass());
        assertArrayEquals(new int[][]{{1, 3}, {1, 3}, {2, 6}}, nominal.getTrainingErrors());
        assertArrayEquals(new double[]{0.4, 0.4, 0.6, 0.4, 0.4, 0.6}, nominal.getClassificationErrors(), 1e-12);

        NaiveBayesClassifier mixed = new NaiveBayesClassifier(1, 1, 2);
        mixed.createNominalAttribute(2);
        mixed.train(CONTINUOUS, NOMINAL, CLASSES);
        double p0 = 0.6 / (0.6 + 0.4 * Math.exp(-4));
        assertArrayEquals(new double[]{p0, 1 - p0}, mixed.probabilities(new double[]{3}, new int[]{0}), 1e-12);
        assertEquals(1 - p0, mixed.classError(new double[]{3}, new int[]{0}, 0), 1e-12);
        // at 4.5 the continuous ratio e^2 outweighs the nominal ratio 3/2
        assertEquals(1, mixed.predictClass(new double[]{4.5}, new int[]{0}));
    }

    @Test
    void aNaNValueIsLeftOutOfItsClassFit() {
        // The NaN row counts for the prior of class 0 (5/9) but not for its fit, mean 2 and sd 1.
        NaiveBayesClassifier nb = new NaiveBayesClassifier(1, 0, 2);
        nb.train(new double[][]{{1}, {2}, {3}, {Double.NaN}, {5}, {6}, {7}}, new int[]{0, 0, 0, 0, 1, 1, 1});
        assertEquals(1 / (1 + 0.8 * Math.exp(-4)), nb.probabilities(new double[]{3}, null)[0], 1e-12);
    }

    @Test
    void trainingErrorsResolveTheirMessages() {
        NaiveBayesClassifier nb = new NaiveBayesClassifier(1, 1, 2);
        IllegalStateException e = assertThrows(IllegalStateException.class, nb::getTrainingErrors);
        assertEquals("The method train must be called before getTrainingErrors.", e.getMessage());
        e = assertThrows(IllegalStateException.class, () -> nb.train(CONTINUOUS, NOMINAL, CLASSES));
        assertEquals("nNominal = 1, but 0 nominal attributes have been created.", e.getMessage());
        IllegalArgumentException a = assertThrows(IllegalArgumentException.class,
                () -> nb.train(CONTINUOUS, NOMINAL, new int[]{0, 1, 0}));
        assertEquals("The length of continuousData, 6, must equal the length of classificationData, 3.", a.getMessage());
    }

    @Test
    void aSecondTrainGivesTheCountsOfTheFirst() {
        // p(category 0 | class) is 4/6 and 2/4, the priors 5/8 and 3/8: 20/48 against 9/48.
        NaiveBayesClassifier nb = new NaiveBayesClassifier(0, 1, 2);
        nb.createNominalAttribute(2);
        int[][] nominal = {{0}, {0}, {0}, {1}, {1}, {0}};
        int[] classes = {0, 0, 0, 0, 1, 1};
        nb.train(nominal, classes);
        nb.train(nominal, classes);
        assertEquals(20 / 29.0, nb.probabilities(null, new int[]{0})[0], 1e-12);
        assertArrayEquals(new int[][]{{0, 4}, {2, 2}, {2, 6}}, nb.getTrainingErrors());
    }

    @Test
    void aNominalDistributionGivesTheShareOfEachCategory() {
        // Of the values in categories 0 to 2, one is 0, one is 1 and three are 2; 5 is left out.
        NominalDistribution d = new NominalDistribution(3);
        assertArrayEquals(new double[]{0.2, 0.6, 0.6, 0.2, 0.6, 0}, d.train(new double[]{0, 2, 2, 1, 2, 5}), 1e-15);
        assertEquals(0.6, d.evaluate(2), 1e-15);
        assertEquals(0, d.evaluate(4));
    }
}
