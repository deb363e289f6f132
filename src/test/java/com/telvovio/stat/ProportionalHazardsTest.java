package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProportionalHazardsTest {

    @Test
    void coefficientOfABinaryCovariate() throws Exception {
        // Column 0 is the covariate, column 1 the time. Failures at 1 (x=1), 2 (0), 3 (1), 4 (0):
        // log L = 2b - log(2e^b + 2) - log(e^b + 2) - log(e^b + 1), maximal where
        // e^2b - e^b - 4 = 0, so e^b = (1 + sqrt 17) / 2.
        ProportionalHazards ph = new ProportionalHazards(new double[][] {{1, 1}, {0, 2}, {1, 3}, {0, 4}},
                new int[] {1}, new int[] {0});
        ph.setResponseColumn(1);
        double u = (1 + Math.sqrt(17)) / 2;
        assertEquals(Math.log(u), ph.getParameterStatistics()[0][0], 1e-3);
        assertEquals(2 * Math.log(u) - Math.log(2 * u + 2) - Math.log(u + 2) - Math.log(u + 1),
                ph.getMaximumLikelihood(), 1e-6);
    }

    @Test
    void frequencyColumnWhenAStratumIsSplit() throws Exception {
        // Later times have smaller covariates, so the coefficient runs off to infinity, the
        // stratum is split and the fit is redone within strata; frequencies of 1 change nothing.
        double[][] x = {{5, 1, 1}, {4, 2, 1}, {3, 3, 1}, {2, 4, 1}, {1, 5, 1}};
        ProportionalHazards ph = new ProportionalHazards(x, new int[] {1}, new int[] {0});
        ph.setResponseColumn(1);
        ProportionalHazards freq = new ProportionalHazards(x, new int[] {1}, new int[] {0});
        freq.setResponseColumn(1);
        freq.setFrequencyColumn(2);
        assertEquals(ph.getParameterStatistics()[0][0], freq.getParameterStatistics()[0][0], 1e-12);
    }

    @Test
    void refitAfterASetter() throws Exception {
        ProportionalHazards ph = new ProportionalHazards(new double[][] {{1, 1}, {0, 2}, {1, 3}, {0, 4}},
                new int[] {1}, new int[] {0});
        ph.setResponseColumn(1);
        double b = ph.getParameterStatistics()[0][0];
        ph.setResponseColumn(1);
        assertEquals(b, ph.getParameterStatistics()[0][0], 1e-12);
        assertEquals(1, ph.getResponseColumn());
    }

    @Test
    void aConstantFirstCovariateDropsOnlyItself() throws Exception {
        // Column 0 is constant, so its coefficient is dropped; the others fit as without it.
        double[][] x = {{1, 0, 2, 1}, {1, 1, 0, 2}, {1, 0, 1, 3}, {1, 1, 3, 4}, {1, 0, 0, 5}, {1, 1, 1, 6}};
        ProportionalHazards ph = new ProportionalHazards(x, new int[] {1, 1, 1}, new int[] {0, 1, 2});
        ph.setResponseColumn(3);
        double[][] y = new double[6][];
        for (int i = 0; i < 6; i++) {
            y[i] = new double[] {x[i][1], x[i][2], x[i][3]};
        }
        ProportionalHazards two = new ProportionalHazards(y, new int[] {1, 1}, new int[] {0, 1});
        two.setResponseColumn(2);
        double[][] p = ph.getParameterStatistics(), q = two.getParameterStatistics();
        assertArrayEquals(q[0], p[1], 1e-9);
        assertArrayEquals(q[1], p[2], 1e-9);
    }
}
