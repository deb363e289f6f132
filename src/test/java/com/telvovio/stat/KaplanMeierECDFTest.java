/*
 * Tests the Kaplan-Meier empirical cdf. Censored times lower the number at risk but add no point.
 * Tied failures and frequencies weight the product-limit steps, and a fully censored sample yields
 * no points.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KaplanMeierECDFTest {

    @Test
    void censoredTimeLowersTheRiskSetOnly() {
        // Survival 4/5, 3/5, 2/5 after times 1, 2, 3; time 4 is censored; time 5 ends it.
        KaplanMeierECDF km = new KaplanMeierECDF(new double[] {3, 1, 4, 2, 5});
        km.setCensor(new int[] {0, 0, 1, 0, 0});
        // Each entry is 1 minus the survival after that failure time.
        assertArrayEquals(new double[] {0.2, 0.4, 0.6, 1.0}, km.evaluateCDF(), 1e-12);
        // The censored time 4 gets no point, leaving four.
        assertArrayEquals(new double[] {1, 2, 3, 5}, km.getTimes(), 0.0);
        assertEquals(4, km.getNumberOfPoints());
    }

    @Test
    void tiedFailuresCensoringAndFrequencies() {
        // Time 1 twice (frequency 2) of 5 at risk: 3/5; at 2 one failure, one censored, of 3: 2/5;
        // time 3 ends it.
        KaplanMeierECDF km = new KaplanMeierECDF(new double[] {2, 1, 3, 2});
        km.setCensor(new int[] {1, 0, 0, 0});
        km.setFrequency(new int[] {1, 2, 1, 1});
        // At time 1, 2 of 5 fail, giving survival 3/5. At time 2, 1 of the 3 at risk fails, giving
        // 3/5 × 2/3 = 2/5. The cdf is 0.4, then 0.6.
        assertArrayEquals(new double[] {0.4, 0.6, 1.0}, km.evaluateCDF(), 1e-12);
        assertArrayEquals(new double[] {1, 2, 3}, km.getTimes(), 0.0);
    }

    @Test
    void everyTimeCensoredGivesNoPoints() {
        KaplanMeierECDF km = new KaplanMeierECDF(new double[] {3, 1, 2});
        km.setCensor(new int[] {1, 2, 1});
        // Codes 1 and 2 both count as censoring here, so there are no failures and no points.
        assertEquals(0, km.evaluateCDF().length);
    }
}
