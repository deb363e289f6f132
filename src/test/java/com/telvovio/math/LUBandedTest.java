package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LUBandedTest {

    // A = [[4,1,0,0],[2,5,1,0],[0,2,6,1],[0,0,2,7]] in band storage: upper diagonal, diagonal,
    // lower diagonal.
    private static final double[][] BAND = {{0, 1, 1, 1}, {4, 5, 6, 7}, {2, 2, 2, 0}};
    private static final double[][] DENSE = {{4, 1, 0, 0}, {2, 5, 1, 0}, {0, 2, 6, 1}, {0, 0, 2, 7}};

    @Test
    void solvesTheSystemAndItsTransposeAndEstimatesTheCondition() throws Exception {
        LUBanded lu = new LUBanded(1, 1, BAND);
        double[] x = {1, -2, 3, -4};
        double[] b = Matrix.multiply(DENSE, x);
        assertArrayEquals(x, lu.solve(b), 1e-14);
        double[] bt = Matrix.multiply(x, DENSE);
        assertArrayEquals(x, lu.solveTranspose(bt), 1e-14);
        // The 1-norm condition number is ||A||_1 * ||A^-1||_1; the estimate must not exceed it
        // and, for so small a matrix, should find it.
        double[][] inv = new double[4][];
        for (int j = 0; j < 4; j++) {
            double[] e = new double[4];
            e[j] = 1;
            inv[j] = lu.solve(e);
        }
        double exact = Matrix.oneNorm(DENSE) * Matrix.infinityNorm(inv);
        assertEquals(exact, lu.condition(), 1e-12 * exact);
        // One lower and no upper codiagonal: A = [[9,0,0],[2,5,0],[0,3,6]], ||A||_1 = 11 and
        // ||A^-1||_1 = 1/6.
        LUBanded lower = new LUBanded(1, 0, new double[][] {{9, 5, 6}, {2, 3, 0}});
        assertEquals(11.0 / 6, lower.condition(), 1e-14);
    }

    @Test
    void aSingularBandThrowsAndABadOrderIsNamed() {
        // Rows 0 and 1 of [[1,1,0],[1,1,0],[0,0,1]] are equal.
        LUBanded lu = new LUBanded(1, 1, new double[][] {{0, 1, 0}, {1, 1, 1}, {1, 0, 0}});
        assertThrows(SingularMatrixException.class, lu::factorize);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new LUBanded(0, 0, new double[][] {{}}));
        assertEquals("n must be positive, but it is 0.", e.getMessage());
    }
}
