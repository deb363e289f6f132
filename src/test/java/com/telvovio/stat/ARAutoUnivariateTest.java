/*
 * Tests automatic AR order selection on simulated series. It checks the chosen order,
 * coefficients, recursive forecasts and forecast half-widths under each estimation method, and
 * that white noise gives order 0. It also checks that AICC on a short series does not favour the
 * highest orders, and that a failed refit leaves the getters throwing.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ARAutoUnivariateTest {

    @Test
    void selectsOrderTwoAndForecastsWithEachMethod() throws Exception {
        // Standard errors of the coefficients are about 0.04 for 500 values.
        double[] z = Simulate.arma(2.0, new double[] {0.6, -0.3}, new double[0], 500, 11);
        int n = z.length;
        // Method codes 0 to 2 are passed in turn, and each must select order 2.
        for (int method = 0; method < 3; method++) {
            ARAutoUnivariate ar = new ARAutoUnivariate(8, z);
            ar.setEstimationMethod(method);
            ar.compute();
            assertEquals(2, ar.getOrder());
            double[] phi = ar.getAR();
            assertEquals(0.6, phi[0], 0.15);
            assertEquals(-0.3, phi[1], 0.15);
            double c = ar.getConstant();
            double[] f = ar.getForecast(2);
            // One-step forecast: the constant plus the AR terms applied to the last two
            // observations.
            double f1 = c + phi[0] * z[n - 1] + phi[1] * z[n - 2];
            assertEquals(f1, f[0], 1e-9);
            // The two-step forecast puts f1 in place of the unknown next value.
            assertEquals(c + phi[0] * f1 + phi[1] * z[n - 1], f[1], 1e-9);
            double dev = Cdf.inverseNormal(0.975) * Math.sqrt(ar.getInnovationVariance());
            // For a pure AR the first psi weight is phi_1, so the step-two half-width is 1.96
            // sigma sqrt(1 + phi_1^2).
            assertEquals(dev * Math.sqrt(1 + phi[0] * phi[0]), ar.getDeviations()[1], 1e-9);
        }
    }

    @Test
    void whiteNoiseGivesOrderZeroWithEachMethod() throws Exception {
        // Order 0 is chosen by each method, maximum likelihood too.
        double[] z = Simulate.arma(5.0, new double[0], new double[0], 300, 3);
        for (int method = 0; method < 3; method++) {
            ARAutoUnivariate ar = new ARAutoUnivariate(5, z);
            ar.setEstimationMethod(method);
            ar.compute();
            assertEquals(0, ar.getOrder());
            // With order 0 no lag enters, so the forecast is the sample mean.
            assertEquals(Summary.mean(z), ar.getForecast(1)[0], 1e-12);
        }
    }

    @Test
    void aiccOfShortWhiteNoiseIsNotWonByTheHighestOrders() throws Exception {
        // 7 rows for maxlag 6: orders 5 and 6 leave no degrees of freedom for the AICC penalty.
        double[] z = Simulate.arma(5.0, new double[0], new double[0], 13, 3);
        ARAutoUnivariate ar = new ARAutoUnivariate(6, z);
        // Criterion code 1 selects AICC.
        ar.setModelSelectionCriterion(1);
        ar.compute();
        assertEquals(0, ar.getOrder());
    }

    @Test
    void aFailedRefitIsRaisedAgainByTheGetters() throws Exception {
        double[] z = Simulate.arma(2.0, new double[] {0.6, -0.3}, new double[0], 500, 11);
        ARAutoUnivariate ar = new ARAutoUnivariate(8, z);
        ar.setEstimationMethod(ARAutoUnivariate.MAX_LIKELIHOOD);
        ar.compute();
        // Centred on a mean far from the data, the maximum likelihood fit fails.
        ar.setMean(1e6);
        assertThrows(ARMAMaxLikelihood.NonStationaryException.class, ar::compute);
        // getAR throws the same exception as the failed compute instead of returning the
        // coefficients of the earlier successful fit.
        assertThrows(ARMAMaxLikelihood.NonStationaryException.class, ar::getAR);
    }
}
