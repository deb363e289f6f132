package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KaplanMeierEstimatesTest {

    @Test
    void productLimitWithinStrata() {
        // Columns: time, censor code, stratum.
        KaplanMeierEstimates km = new KaplanMeierEstimates(new double[][] {
            {1, 0, 1}, {2, 1, 1}, {3, 0, 1}, {4, 0, 1}, {2, 0, 2}, {5, 0, 2}, {3, 1, 2}});
        km.setResponseColumn(0);
        km.setCensorColumn(1);
        km.setStratumColumn(2);
        // Stratum 1: 3/4 after time 1, censored at 2, half of that at time 3 (2 at risk), 0 at 4.
        // Stratum 2: 2/3 after time 2, 0 at time 5.
        assertArrayEquals(new double[] {0.75, 0.75, 0.375, 0, 2.0 / 3, 0, 2.0 / 3},
                km.getSurvivalProbabilities(), 1e-12);
        assertArrayEquals(new int[] {4, 0, 2, 1, 3, 1, 0}, km.getNumberAtRisk());
        assertEquals(4, km.getGroupTotal(1));
        assertEquals(2, km.getTotalNumberOfFailures(2));
    }

    @Test
    void timeAloneAndTimeWithCensoring() {
        // These layouts sort on fewer columns than the three keys the class passes to Sort.
        KaplanMeierEstimates one = new KaplanMeierEstimates(new double[][] {{3}, {1}, {2}});
        assertArrayEquals(new double[] {0, 2.0 / 3, 1.0 / 3}, one.getSurvivalProbabilities(), 1e-12);
        KaplanMeierEstimates two = new KaplanMeierEstimates(new double[][] {{3, 0}, {1, 0}, {2, 1}, {4, 0}});
        two.setCensorColumn(1);
        assertArrayEquals(new double[] {0.375, 0.75, 0.75, 0}, two.getSurvivalProbabilities(), 1e-12);
    }

    @Test
    void stratumInTheFirstColumn() {
        KaplanMeierEstimates km = new KaplanMeierEstimates(new double[][] {
            {1, 3, 0}, {1, 5, 0}, {2, 2, 0}, {2, 4, 0}, {2, 6, 0}});
        km.setStratumColumn(0);
        km.setResponseColumn(1);
        km.setCensorColumn(2);
        assertEquals(3, km.getGroupTotal(2.0));
    }

    @Test
    void secondComputationAfterASetter() {
        KaplanMeierEstimates km = new KaplanMeierEstimates(new double[][] {
            {1, 0, 1}, {2, 1, 1}, {3, 0, 1}, {4, 0, 1}, {2, 0, 2}, {5, 0, 2}, {3, 1, 2}});
        km.setCensorColumn(1);
        km.getSurvivalProbabilities();
        km.setStratumColumn(2);
        assertArrayEquals(new double[] {0.75, 0.75, 0.375, 0, 2.0 / 3, 0, 2.0 / 3},
                km.getSurvivalProbabilities(), 1e-12);
    }

    @Test
    void tiedFailuresWithFrequencies() {
        // Time 1 has rows of frequency 2 and 3: 5 of the 6 at risk fail there.
        KaplanMeierEstimates km = new KaplanMeierEstimates(new double[][] {{1, 2}, {1, 3}, {2, 1}});
        km.setFrequencyColumn(1);
        assertArrayEquals(new int[] {0, 5, 1}, km.getNumberOfFailures());
        assertArrayEquals(new int[] {0, 6, 1}, km.getNumberAtRisk());
    }

    @Test
    void sortedByStratumThenTimeWithAMissingTime() {
        // The time falls from 3 to 2 where stratum 2 begins, and a missing time precedes 3.
        KaplanMeierEstimates km = new KaplanMeierEstimates(new double[][] {
            {1, 0, 1}, {Double.NaN, 0, 1}, {3, 0, 1}, {2, 0, 2}, {4, 0, 2}});
        km.setCensorColumn(1);
        km.setStratumColumn(2);
        km.setSorted(true);
        assertArrayEquals(new double[] {0.5, Double.NaN, 0, 0.5, 0}, km.getSurvivalProbabilities(), 1e-12);
    }
}
