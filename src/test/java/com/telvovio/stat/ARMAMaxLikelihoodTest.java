/*
 * Tests exact maximum likelihood ARMA fitting. An ARMA(1,1) fit is checked against the simulated
 * parameters. Forecasts from several backward origins are recomputed by hand from the recovered
 * innovations, and the half-widths are checked through the psi weights. Further tests cover the
 * stationarity and invertibility root checks, and that the likelihood can be read without calling
 * compute first.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ARMAMaxLikelihoodTest {

    @Test
    void fitsAnArma11AndForecastsWithDeviations() throws Exception {
        // Standard errors of the coefficients are about 0.04 for 1000 values.
        double[] z = Simulate.arma(1.0, new double[] {0.5}, new double[] {-0.4}, 1000, 7);
        ARMAMaxLikelihood ml = new ARMAMaxLikelihood(1, 1, z);
        ml.compute();
        double phi = ml.getAR()[0];
        double theta = ml.getMA()[0];
        double c = ml.getConstant();
        assertEquals(0.5, phi, 0.15);
        assertEquals(-0.4, theta, 0.15);
        // The process mean is c / (1 - phi), which is 1 / 0.5 = 2 for the simulated constant 1 and
        // phi 0.5.
        assertEquals(2.0, c / (1 - phi), 0.3);

        int n = z.length;
        int bo = 3;
        // With backward origin 3, forecasts start from the last four origins, n-4 to n-1, so each
        // row of f has bo + 1 entries.
        ml.setBackwardOrigin(bo);
        double[][] f = ml.forecast(3);
        // Innovations of the fitted model from a_0 = 0; forecasts from each origin o.
        double[] a = new double[n];
        for (int t = 1; t < n; t++) {
            // Solves z_t = c + phi z_{t-1} + a_t - theta a_{t-1} for each innovation a_t.
            a[t] = z[t] - c - phi * z[t - 1] + theta * a[t - 1];
        }
        for (int i = 0; i <= bo; i++) {
            int o = n - bo + i - 1;
            assertEquals(c + phi * z[o] - theta * a[o], f[0][i], 1e-9);
            // Beyond one step the future innovations are zero, so only the AR term carries the
            // forecast on.
            assertEquals(c + phi * f[0][i], f[1][i], 1e-9);
            assertEquals(c + phi * f[1][i], f[2][i], 1e-9);
        }
        // For i = bo - 1 the origin is n-2, so this residual is the last value minus its one-step
        // forecast.
        assertEquals(z[n - 1] - f[0][bo - 1], ml.getResiduals()[bo - 1], 1e-12);
        // 95% half-widths 1.96 sigma sqrt(1 + psi_1^2 + ...), psi_j = phi^(j-1) (phi - theta).
        double[] dev = ml.getDeviations();
        double s = Cdf.inverseNormal(0.975) * Math.sqrt(ml.getInnovationVariance());
        double psi1 = phi - theta;
        // The backward-origin entries come first, and index bo holds the one-step half-width 1.96
        // sigma.
        assertEquals(s, dev[bo], 1e-9);
        assertEquals(s * Math.sqrt(1 + psi1 * psi1), dev[bo + 1], 1e-9);
        assertEquals(s * Math.sqrt(1 + psi1 * psi1 * (1 + phi * phi)), dev[bo + 2], 1e-9);
        assertArrayEquals(new double[] {psi1, phi * psi1, phi * phi * psi1}, ml.getPsiWeights(), 1e-12);
    }

    @Test
    void stationarityOfAnIllScaledAr2() throws Exception {
        // 1 - 0.5348 z - 0.0139 z^2 has roots 1.79 and -40.3, both outside the unit circle,
        // though its companion matrix is badly scaled.
        ARMAMaxLikelihood ml = new ARMAMaxLikelihood(1, 0, new double[] {1, 2, 3, 1});
        assertTrue(ml.isStationary(new double[] {0.5348, 0.0139}));
        // With 0.5 at lag 2 the roots are near 0.98 and -2.05, and the first lies inside the unit
        // circle.
        assertFalse(ml.isStationary(new double[] {0.5348, 0.5}));
    }

    @Test
    void invertibleMa2() throws Exception {
        // 1 - 1.2 z + 0.5 z^2 has roots of modulus 1.41.
        double[] z = Simulate.arma(0.0, new double[0], new double[] {1.2, -0.5}, 1000, 7);
        ARMAMaxLikelihood ml = new ARMAMaxLikelihood(0, 2, z);
        // Both roots have modulus above 1, so the coefficients count as invertible before any fit.
        assertTrue(ml.isInvertible(new double[] {1.2, -0.5}));
        ml.compute();
        assertArrayEquals(new double[] {1.2, -0.5}, ml.getMA(), 0.1);
    }

    @Test
    void likelihoodFitsWhenComputeWasNotCalled() throws Exception {
        double[] z = Simulate.arma(1.0, new double[] {0.5}, new double[0], 200, 3);
        ARMAMaxLikelihood ml = new ARMAMaxLikelihood(1, 0, z);
        ml.compute();
        // A fresh object that never ran compute must report the same likelihood as the fitted one.
        assertEquals(ml.getLikelihood(), new ARMAMaxLikelihood(1, 0, z).getLikelihood(), 1e-12);
    }
}
