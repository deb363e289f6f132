package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KolmogorovTest {

    @Test
    void oneSampleAgainstTheUniformCdf() throws Exception {
        CdfFunction uniform = x -> Math.max(0.0, Math.min(1.0, x));
        // The NaNs, spread through the data, are missing values.
        KolmogorovOneSample ks = new KolmogorovOneSample(uniform,
                new double[] {0.7, Double.NaN, 0.1, Double.NaN, 0.4});
        assertEquals(2, ks.getNumberMissing());
        // Sorted 0.1, 0.4, 0.7: F - (i-1)/n peaks at 0.1, i/n - F at 1 - 0.7 = 0.3.
        assertEquals(0.1, ks.getMaximumDifference(), 1e-12);
        assertEquals(0.3, ks.getMinimumDifference(), 1e-12);
        assertEquals(0.3, ks.getTestStatistic(), 1e-12);
        // Smirnov's exact one-sided tail, d * sum_j C(3,j) (1-d-j/3)^(3-j) (d+j/3)^(j-1), d = 0.3.
        assertEquals(0.493, ks.getOneSidedPValue(), 1e-12);
    }

    @Test
    void twoSamples() {
        KolmogorovTwoSample ks = new KolmogorovTwoSample(new double[] {1, 3, 5},
                new double[] {2, 4, 6, Double.NaN});
        assertEquals(1, ks.getNumberMissingY());
        // The empirical cdfs differ by at most 1/3, reached at 1, 3 and 5.
        assertEquals(1.0 / 3, ks.getTestStatistic(), 1e-12);
        assertEquals(1.0 / 3, ks.getMaximumDifference(), 1e-12);
    }

    @Test
    void twoSampleExactPValueIncludesTheObservedD() {
        // P(D >= d) over the 6 and 20 equally likely orderings: 2/6 for D = 1, 12/20 for D = 2/3.
        assertEquals(1.0 / 3, new KolmogorovTwoSample(new double[] {1, 2},
                new double[] {3, 4}).getTwoSidedPValue(), 1e-12);
        assertEquals(0.6, new KolmogorovTwoSample(new double[] {1, 2, 3},
                new double[] {2.5, 4, 5}).getTwoSidedPValue(), 1e-12);
    }
}
