package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DistributionsTest {

    @Test
    void normal() {
        NormalDistribution d = new NormalDistribution();
        double[] f = d.eval(new double[] {1, 2, 3});
        assertArrayEquals(new Object[] {2.0, 1.0}, d.getParameters());
        assertEquals(1 / Math.sqrt(2 * Math.PI), f[1], 1e-15);
        assertEquals(Math.exp(-0.5) / (2 * Math.sqrt(2 * Math.PI)), d.eval(3.0, new Object[] {1.0, 2.0}), 1e-15);
    }

    @Test
    void logNormal() {
        LogNormalDistribution d = new LogNormalDistribution();
        // Logs 0 and 2: mean 1, maximum-likelihood standard deviation 1; parameters {sd, mean}.
        double[] f = d.eval(new double[] {1, Math.exp(2)});
        assertArrayEquals(new Object[] {1.0, 1.0}, d.getParameters());
        assertEquals(Math.exp(-0.5) / Math.sqrt(2 * Math.PI), f[0], 1e-15);
    }

    @Test
    void poisson() {
        PoissonDistribution d = new PoissonDistribution();
        double[] f = d.eval(new double[] {1, 2, 3});
        assertArrayEquals(new Object[] {2.0}, d.getParameters());
        assertEquals(2 * Math.exp(-2), f[0], 1e-15);
        assertEquals(Math.exp(-1) / 6, d.eval(3.0, new Object[] {1.0}), 1e-15);
    }

    @Test
    void gammaFitIsTheMaximumLikelihoodEstimate() {
        GammaDistribution d = new GammaDistribution();
        d.eval(new double[] {0.4, 0.9, 1.3, 2.2, 2.9, 4.1, 5.5, 8.0});
        // Maximum-likelihood estimates computed independently; the closed-form starting value of
        // the shape is 1.50545.
        assertEquals(1.5141061382, d.getShapeParameter(), 1e-6);
        assertEquals(2.0886910899, d.getScaleParameter(), 1e-6);
        // Shape 2, scale 3: x exp(-x/3) / 9.
        assertEquals(2 * Math.exp(-2.0 / 3) / 9, d.eval(2.0, new Object[] {2.0, 3.0}), 1e-15);
    }

    @Test
    void gammaFitOfEqualValuesStopsAtTheShapeLimit() {
        GammaDistribution d = new GammaDistribution();
        double[] f = d.eval(new double[] {2.0});
        // One value has no finite maximum: the shape takes its limit 1000 and keeps the mean.
        assertEquals(1000.0, d.getShapeParameter());
        assertEquals(2.0, d.getShapeParameter() * d.getScaleParameter(), 1e-12);
        assertTrue(f[0] > 0 && f[0] < Double.POSITIVE_INFINITY);
        // Close values keep the large closed-form shape, about 1/(2 a) with a = 3.3e-7.
        d.eval(new double[] {9.99, 10, 10.01});
        assertEquals(1.5e6, d.getShapeParameter(), 1e3);
    }
}
