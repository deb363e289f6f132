/*
 * Tests a two-by-two contingency table: the chi-squared statistic, its degrees of freedom and
 * p-value, the expected counts with their row totals, and the McNemar statistic and p-value taken
 * from the statistics table.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContingencyTableTest {

    @Test
    void chiSquaredOfATwoByTwoTable() {
        // Margins 30, 70 and 40, 60 of 100 give expected 12, 18, 28, 42; each cell is 2 off, so
        // chi-squared = 4 (1/12 + 1/18 + 1/28 + 1/42) = 50/63.
        ContingencyTable ct = new ContingencyTable(new double[][] {{10, 20}, {30, 40}});
        assertEquals(50.0 / 63.0, ct.getChiSquared(), 1e-12);
        assertEquals(1, ct.getDegreesOfFreedom());
        // The upper tail of chi-squared with 1 degree of freedom at 50/63.
        assertEquals(0.37299848361348686, ct.getP(), 1e-12);
        assertArrayEquals(new double[] {12, 18, 30}, ct.getExpectedValues()[0], 1e-12);
        // Each row of expected values ends with its row total, 30 and 70.
        assertArrayEquals(new double[] {28, 42, 70}, ct.getExpectedValues()[1], 1e-12);
        // McNemar: (20 - 30)^2 / (20 + 30) = 2, p = P(chi2(1) > 2) = 2 (1 - Phi(sqrt 2)).
        assertEquals(2.0, ct.getStatistics()[21][0], 1e-12);
        assertEquals(0.15729920705028513, ct.getStatistics()[21][4], 1e-12);
    }
}
