package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CdfTest {

    @Test
    void closedForms() {
        assertEquals(0.5, Cdf.normal(0), 1e-16);
        assertEquals(0.9750021048517795, Cdf.normal(1.96), 1e-15);
        assertEquals(7.61985302416e-24, Cdf.normal(-10), 1e-33);
        for (double p : new double[] {1e-10, 0.01, 0.3, 0.975}) {
            assertEquals(p, Cdf.normal(Cdf.inverseNormal(p)), 1e-14 * p);
        }
        // Two degrees of freedom: 1 - exp(-x/2).
        assertEquals(1 - Math.exp(-1.5), Cdf.chi(3, 2), 1e-15);
        // Three or fewer successes of 10 fair trials: (1 + 10 + 45 + 120) / 1024.
        assertEquals(176.0 / 1024, Cdf.binomial(3, 10, 0.5), 1e-14);
        // One degree of freedom is the Cauchy distribution: P(T > 1) = 1/4.
        assertEquals(0.25, Cdf.complementaryStudentsT(1, 1), 1e-14);
        assertEquals(0.75, Cdf.complementaryStudentsT(-1, 1), 1e-14);
        assertEquals(Math.exp(-1.5) * (1 + 1.5 + 1.125), Cdf.poisson(2, 1.5), 1e-15);
        assertEquals(Math.exp(-1.5) * 1.125, Cdf.poissonProb(2, 1.5), 1e-15);
    }
}
