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
        assertArrayEquals(new double[] {3, 1}, eq.getXLo(), 1e-12);
        assertArrayEquals(new double[] {3, 2}, eq.getXHi(), 1e-12);
    }
}
