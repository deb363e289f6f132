/*
 * Tests a dissimilarity matrix between rows. Euclidean distances between points on one line are
 * checked, along with symmetry of the matrix and the exceptions and messages for a zero scale
 * factor and an out-of-range distance method.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DissimilaritiesTest {

    @Test
    void euclideanDistancesBetweenRows() throws Exception {
        double[][] d = new Dissimilarities(new double[][] {{0, 0}, {3, 4}, {6, 8}}, 0, 0, 1)
                .getDistanceMatrix();
        // Distance method 0 gives Euclidean distances here, since the rows differ by (3, 4) and by
        // (6, 8).
        assertEquals(5.0, d[0][1], 1e-12);
        assertEquals(10.0, d[0][2], 1e-12);
        assertEquals(5.0, d[1][2], 1e-12);
    }

    @Test
    void distanceMatrixIsSymmetric() throws Exception {
        double[][] d = new Dissimilarities(new double[][] {{0, 0}, {3, 4}}, 0, 0, 1)
                .getDistanceMatrix();
        // The lower triangle mirrors the upper one.
        assertEquals(5.0, d[1][0], 1e-12);
    }

    @Test
    void errors() {
        // Scaling by the standard deviation fails on a constant column.
        Exception e = assertThrows(Dissimilarities.ScaleFactorZeroException.class,
                () -> new Dissimilarities(new double[][] {{1, 2}, {1, 3}, {1, 4}}, 0, 1, 1));
        assertEquals("The scale factor of column 0 is zero.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new Dissimilarities(new double[][] {{1, 2}, {3, 4}}, 9, 0, 1));
        // Valid distance method codes run from 0 to 8.
        assertEquals("distanceMethod = 9; it must be greater than or equal to 0 and less than or equal to 8.",
                e.getMessage());
    }
}
