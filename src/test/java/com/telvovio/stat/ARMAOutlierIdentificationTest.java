/*
 * Tests outlier detection on ARMA models. A planted additive outlier must be found at the right
 * time with its size, removed from the series, and kept out of the forecasts. Two differenced
 * models are also checked: a random walk must forecast its last value, and the residuals of a
 * differenced ARMA(1,1) must follow the model recursion applied to the outlier-free series.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ARMAOutlierIdentificationTest {

    @Test
    void findsAPlantedAdditiveOutlierAndForecasts() throws Exception {
        double[] z = Simulate.arma(2.0, new double[] {0.6}, new double[0], 200, 21);
        z[120] += 8.0;
        ARMAOutlierIdentification oi = new ARMAOutlierIdentification(z);
        // {1, 0, 1, 0} fits an AR(1) without differencing.
        oi.compute(new int[] {1, 0, 1, 0});
        assertEquals(1, oi.getNumberOfOutliers());
        // Outlier times count from 1, so index 120 is reported as time 121, alongside its type
        // code.
        assertArrayEquals(new int[] {121, ARMAOutlierIdentification.ADDITIVE}, oi.getOutlierStatistics()[0]);
        double omega = oi.getOmegaWeights()[0];
        assertEquals(8.0, omega, 2.0);
        double[] x = oi.getOutlierFreeSeries();
        // The outlier-free value at index 120 is the observation minus the estimated effect omega.
        assertEquals(z[120] - omega, x[120], 1e-9);
        double phi = oi.getAR()[0];
        assertEquals(0.6, phi, 0.15);

        oi.computeForecasts(2);
        double c = oi.getConstant();
        // Forecasts are built on the outlier-free series, here from its last value.
        double f1 = c + phi * x[199];
        assertArrayEquals(new double[] {f1, c + phi * f1}, oi.getOutlierFreeForecast(), 1e-9);
        // An additive outlier does not reach the forecasts.
        assertArrayEquals(oi.getOutlierFreeForecast(), oi.getForecast(), 1e-12);
        // The ratio of the step-two to the step-one half-width is sqrt(1 + psi_1^2), where psi_1 =
        // phi.
        assertEquals(Math.sqrt(1 + phi * phi), oi.getDeviations()[1] / oi.getDeviations()[0], 1e-12);
    }

    @Test
    void aRandomWalkForecastsItsLastValue() throws Exception {
        // (0, 0, 1, 1) estimates nothing, so the constant is 0 and adds no drift.
        double[] a = Simulate.arma(0.0, new double[0], new double[0], 100, 8);
        double[] z = new double[100];
        z[0] = 50.0;
        for (int t = 1; t < 100; t++) {
            z[t] = z[t - 1] + a[t];
        }
        ARMAOutlierIdentification oi = new ARMAOutlierIdentification(z);
        oi.compute(new int[] {0, 0, 1, 1});
        oi.computeForecasts(3);
        assertEquals(0.0, oi.getConstant());
        double last = oi.getOutlierFreeSeries()[99];
        // With no AR or MA terms, each step of the differenced forecast adds zero, so the last
        // value repeats.
        assertArrayEquals(new double[] {last, last, last}, oi.getOutlierFreeForecast(), 1e-12);
    }

    @Test
    void residualsOfADifferencedArma11FollowTheModel() throws Exception {
        // (1 - B) z is an ARMA(1, 1), so the MA term follows the two expanded AR terms.
        double[] w = Simulate.arma(0.0, new double[] {0.5}, new double[] {-0.4}, 150, 5);
        double[] z = new double[150];
        z[0] = 10.0;
        for (int t = 1; t < 150; t++) {
            z[t] = z[t - 1] + w[t];
        }
        ARMAOutlierIdentification oi = new ARMAOutlierIdentification(z);
        oi.compute(new int[] {1, 1, 1, 1});
        double phi = oi.getAR()[0];
        double theta = oi.getMA()[0];
        double[] x = oi.getOutlierFreeSeries();
        double[] r = oi.getResidual();
        double e = 0.0;
        for (int t = 2; t < 150; t++) {
            // Innovations of the ARMA(1,1) on first differences, starting from e = 0. They are
            // compared from t = 2 on, because a difference and its lag need three values.
            e = x[t] - x[t - 1] - phi * (x[t - 1] - x[t - 2]) + theta * e;
            assertEquals(e, r[t], 1e-9);
        }
    }
}
