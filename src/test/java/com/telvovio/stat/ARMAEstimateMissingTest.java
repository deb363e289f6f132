package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ARMAEstimateMissingTest {

    @Test
    void fillsAGapWithEachMethod() throws Exception {
        // An AR(1) with mean 10; time 101 (index 100) is missing.
        double[] full = Simulate.arma(2.0, new double[] {0.8}, new double[0], 150, 5);
        int[] times = new int[149];
        double[] z = new double[149];
        double[] cubic = new double[149];
        for (int i = 0, k = 0; i < 150; i++) {
            if (i != 100) {
                times[k] = i + 1;
                cubic[k] = Math.pow(i + 1, 3) / 1000 - (i + 1);
                z[k++] = full[i];
            }
        }
        // MEDIAN: the middle of the 4 values before and the 4 after the gap.
        double[] w = {full[96], full[97], full[98], full[99], full[101], full[102], full[103], full[104]};
        Arrays.sort(w);
        assertEquals((w[3] + w[4]) / 2, fill(times, z, ARMAEstimateMissing.MEDIAN, 0), 1e-12);
        // CUBIC_SPLINE: the not-a-knot spline reproduces a cubic.
        assertEquals(Math.pow(101, 3) / 1000 - 101, fill(times, cubic, ARMAEstimateMissing.CUBIC_SPLINE, 0),
            1e-9);
        // AR_1 by moments on the 100 values before the gap: phi = c1/c0, constant = mean (1 - phi).
        double mean = Summary.mean(Arrays.copyOf(full, 100));
        double c0 = 0.0;
        double c1 = 0.0;
        for (int t = 0; t < 100; t++) {
            c0 += (full[t] - mean) * (full[t] - mean);
            c1 += t > 0 ? (full[t] - mean) * (full[t - 1] - mean) : 0.0;
        }
        double phi = c1 / c0;
        assertEquals(mean * (1 - phi) + phi * full[99],
            fill(times, z, ARMAEstimateMissing.AR_1, ARMAEstimateMissing.METHOD_OF_MOMENTS), 1e-9);
        // AR_P: near the true conditional mean 2 + 0.8 z_99.
        assertEquals(2 + 0.8 * full[99],
            fill(times, z, ARMAEstimateMissing.AR_P, ARMAEstimateMissing.LEAST_SQUARES), 0.5);
    }

    private static double fill(int[] times, double[] z, int method, int estimation) throws Exception {
        ARMAEstimateMissing e = new ARMAEstimateMissing(times, z);
        e.setMissingValueMethod(method);
        e.setEstimationMethod(estimation);
        double[] complete = e.getCompleteTimeSeries();
        assertArrayEquals(new int[] {100}, e.getMissingTimes()); // offsets from the first time
        return complete[100];
    }
}
