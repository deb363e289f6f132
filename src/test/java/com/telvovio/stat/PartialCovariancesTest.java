/*
 * Checks partial covariances, correlations, degrees of freedom and p-values, with one variable
 * given, against hand-worked values from small covariance matrices.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PartialCovariancesTest {

    @Test
    void twoDependentsGivenOneVariable() throws Exception {
        // S_yy - S_yx S_xx^-1 S_xy = [[3, 2], [2, 5]] - [2, 2]'[2, 2] / 4 = [[2, 1], [1, 4]].
        PartialCovariances pc = new PartialCovariances(1,
                new double[][] {{4, 2, 2}, {2, 3, 2}, {2, 2, 5}}, 30);
        double[][] v = pc.getPartialCovarianceMatrix();
        assertArrayEquals(new double[] {2, 1}, v[0], 1e-12);
        assertArrayEquals(new double[] {1, 4}, v[1], 1e-12);
        // The partial correlation is the off-diagonal term over the root of the two diagonals: 1 /
        // sqrt(2 * 4).
        assertEquals(1 / Math.sqrt(8), pc.getPartialCorrelationMatrix()[0][1], 1e-12);
        // 30 observations less the one given variable; the p-value test takes one more off.
        assertEquals(29, pc.getPartialDegreesOfFreedom());
    }

    @Test
    void pValueUsesOneDegreesOfFreedomCount() throws Exception {
        // Partial correlation 1/3 on 20 - 1 - 1 = 18 degrees of freedom:
        // t = sqrt(18) (1/3) / sqrt(8/9) = 1.5.
        PartialCovariances pc = new PartialCovariances(1,
                new double[][] {{1, .5, .5}, {.5, 1, .5}, {.5, .5, 1}}, 20);
        // In the second matrix, [[1, .5], [.5, 1]] - [.5, .5]'[.5, .5] = [[.75, .25], [.25, .75]],
        // which gives the correlation 1/3; two-sided t = 1.5 on 18 degrees of freedom gives about
        // 0.151.
        assertEquals(.150950, pc.getPValues()[0][1], 1e-6);
    }
}
