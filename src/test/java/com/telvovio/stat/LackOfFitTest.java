package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LackOfFitTest {

    @Test
    void portmanteauStatistic() {
        double[] r = LackOfFit.compute(100, new double[] {1, 0.2, 0.1, -0.1}, 1, 3);
        // Q = n (n + 2) sum r_k^2 / (n - k) over lags 1..3, with 3 - 1 = 2 degrees of freedom,
        // and the significance level, the chi-squared upper tail with 2 degrees of freedom, is
        // exp(-Q/2).
        double q = 100 * 102 * (0.04 / 99 + 0.01 / 98 + 0.01 / 97);
        assertEquals(q, r[0], 1e-12);
        assertEquals(Math.exp(-q / 2), r[1], 1e-12);
    }

    @Test
    void longSeries() {
        // n (n + 2) = 2.5e9 does not fit an int.
        double[] r = LackOfFit.compute(50000, new double[] {1, 0.01}, 0, 1);
        assertEquals(50000.0 * 50002 * 1e-4 / 49999, r[0], 1e-9);
    }
}
