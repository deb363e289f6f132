/*
 * Tests empirical quantiles. Missing values must be counted and excluded, and each quantile is
 * interpolated at position (m + 1) p of the sorted non-missing values and bracketed by the data
 * values on either side of that position.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmpiricalQuantilesTest {

    @Test
    void medianAndQuartileWithAMissingValue() {
        EmpiricalQuantiles eq = new EmpiricalQuantiles(new double[] {5, 1, Double.NaN, 4, 2, 3},
                new double[] {0.5, 0.25});
        assertEquals(1, eq.getTotalMissing());
        // Of 1..5 the median is 3; the lower quartile lies between 1 and 2.
        assertArrayEquals(new double[] {3, 1.5}, eq.getQ(), 1e-12);
        // XLo and XHi are the data values either side of the position, and they are equal when the
        // position lands on a value, as for the median at 3.
        assertArrayEquals(new double[] {3, 1}, eq.getXLo(), 1e-12);
        assertArrayEquals(new double[] {3, 2}, eq.getXHi(), 1e-12);
    }

    @Test
    void lowAndHighProportionsOfUnsortedData() {
        // Positions (m + 1) p are 6 * 0.19 = 1.14 and 14 * 0.85 = 11.9.
        EmpiricalQuantiles low = new EmpiricalQuantiles(new double[] {5, 4, 3, 2, 1}, new double[] {0.19});
        // Position 1.14 lies between the sorted values 1 and 2, giving 1 + 0.14.
        assertEquals(1.14, low.getQ()[0], 1e-12);
        EmpiricalQuantiles high = new EmpiricalQuantiles(
                new double[] {13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1}, new double[] {0.85});
        // Position 11.9 lies between 11 and 12, giving 11.9.
        assertEquals(11.9, high.getQ()[0], 1e-12);
    }
}
