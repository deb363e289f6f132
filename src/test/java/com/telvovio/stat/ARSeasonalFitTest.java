/*
 * Tests a fit that tries seasonal differencing candidates and fits an AR to each. A series built
 * so that its lag-4 difference is an AR(1) must select s = 4, report the values lost to
 * differencing, expose the transformed series, and return the winner's AR coefficients even though
 * another candidate is tried after it.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ARSeasonalFitTest {

    @Test
    void findsTheSeasonalDifferenceAndItsAR() throws Exception {
        // (1 - B^4) z is an AR(1) with phi 0.5.
        double[] w = Simulate.arma(0.0, new double[] {0.5}, new double[0], 400, 9);
        double[] z = new double[400];
        for (int t = 0; t < 400; t++) {
            // The first four values are arbitrary seeds, and each later value adds w to the value
            // four steps back.
            z[t] = (t >= 4 ? z[t - 4] : 10 * Math.sin(t)) + w[t];
        }
        // The winner, s = 4, comes before the last candidate, s = 1: getAR gives the winner's
        // coefficients.
        ARSeasonalFit fit = new ARSeasonalFit(5, new int[][] {{4}, {1}}, z);
        fit.compute();
        assertArrayEquals(new int[] {4}, fit.getOptimumS());
        assertArrayEquals(new int[] {1}, fit.getOptimumD());
        // Differencing at lag 4 loses the first 4 values.
        assertEquals(4, fit.getNLost());
        double[] tr = fit.getTransformedTimeSeries();
        // Lost positions are NaN, and index 10 holds z_10 - z_6.
        assertTrue(Double.isNaN(tr[3]));
        assertEquals(z[10] - z[6], tr[10], 1e-12);
        double[] ar = fit.getAR();
        assertEquals(fit.getAROrder(), ar.length);
        assertEquals(0.5, ar[0], 0.15);
    }
}
