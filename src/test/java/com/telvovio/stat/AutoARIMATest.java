/*
 * Tests the full automatic ARIMA pipeline. Gaps in the times are filled, a model order is chosen,
 * an additive outlier is located, and the one-step forecast is checked against the outlier-free
 * series. A second test shows that forecasts with an innovational outlier do not depend on where
 * the time values start, while the reported outlier time does.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AutoARIMATest {

    @Test
    void fillsGapsChoosesTheModelFindsTheOutlierAndForecasts() throws Exception {
        // An AR(1) with an additive outlier at time 121 and times 51, 52 and 91 missing.
        double[] full = Simulate.arma(2.0, new double[] {0.6}, new double[0], 200, 21);
        full[120] += 8.0;
        int[] times = new int[197];
        double[] x = new double[197];
        for (int i = 0, k = 0; i < 200; i++) {
            // Dropping indices 50, 51 and 90 leaves times 51, 52 and 91 missing.
            if (i != 50 && i != 51 && i != 90) {
                times[k] = i + 1;
                x[k++] = full[i];
            }
        }
        AutoARIMA auto = new AutoARIMA(times, x);
        auto.compute(4);
        int[] model = auto.getOptimumModelOrder();
        assertTrue(model[0] >= 1);
        // Only the AR order may vary, and the other three entries must be 0, 1, 0, the same tail
        // as the order given to compute(1, 0, 1, 0) below.
        assertArrayEquals(new int[] {0, 1, 0}, new int[] {model[1], model[2], model[3]});
        // The filled series spans times 1 to 200, with the three gaps included.
        assertEquals(200, auto.getCompleteTimes().length);
        assertEquals(200, auto.getCompleteTimes()[199]);
        // Observed values pass through unchanged.
        assertEquals(full[49], auto.getCompleteTimeSeries()[49]);
        // The gap is filled near the true conditional mean 2 + 0.6 x_50.
        assertEquals(2 + 0.6 * full[49], auto.getCompleteTimeSeries()[50], 1.0);
        assertArrayEquals(new int[] {121, AutoARIMA.ADDITIVE}, auto.getOutlierStatistics()[0]);
        double[] phi = auto.getAR();
        assertEquals(0.6, phi[0], 0.15);

        auto.forecast(1);
        double[] y = auto.getOutlierFreeSeries();
        double f = auto.getConstant();
        for (int i = 0; i < phi.length; i++) {
            // y[199 - i] is the (i+1)-th most recent value, so the sum is the one-step AR
            // forecast.
            f += phi[i] * y[199 - i];
        }
        assertEquals(f, auto.getOutlierFreeForecast()[0], 1e-9);
    }

    @Test
    void forecastsWithOutliersDoNotDependOnWhereTheTimesStart() throws Exception {
        // An innovational outlier of 8 at the 191st value of an AR(1) with phi 0.6.
        double[] x = Simulate.arma(2.0, new double[] {0.6}, new double[0], 200, 21);
        int[] times = new int[200];
        int[] years = new int[200];
        for (int t = 0; t < 200; t++) {
            // An innovational outlier decays through the AR: from index 190 on it adds 8 times 0.6
            // to the power t - 190.
            x[t] += t >= 190 ? 8.0 * Math.pow(0.6, t - 190) : 0.0;
            times[t] = t + 1;
            years[t] = t + 1901;
        }
        AutoARIMA a = new AutoARIMA(times, x);
        a.compute(1, 0, 1, 0);
        a.forecast(3);
        AutoARIMA b = new AutoARIMA(years, x);
        b.compute(1, 0, 1, 0);
        b.forecast(3);
        assertArrayEquals(new int[] {191, AutoARIMA.INNOVATIONAL}, a.getOutlierStatistics()[0]);
        // Outlier times follow the input times, so the 191st value is time 2091 when the times
        // start at 1901.
        assertEquals(2091, b.getOutlierStatistics()[0][0]);
        // Identical forecasts show that only the reported times depend on the starting time.
        assertArrayEquals(a.getForecast(), b.getForecast(), 1e-12);
    }
}
