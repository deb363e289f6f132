package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LeastSquaresTest {

    // Fitting a line c0 + c1*t to (0, 1), (1, 0), (2, -1.5): unconstrained c1 < 0.
    private static final double[][] A = {{1, 0}, {1, 1}, {1, 2}};
    private static final double[] B = {1, 0, -1.5};

    @Test
    void boundedVariables() throws Exception {
        // With 0 <= c1 <= 1 the slope sits at its bound 0 and c0 is the mean -1/6.
        BoundedVariableLeastSquares bvls = new BoundedVariableLeastSquares(A, B,
            new double[] {-10, 0}, new double[] {10, 1});
        bvls.solve();
        assertArrayEquals(new double[] {-1.0 / 6, 0}, bvls.getSolution(), 1e-14);
        // Residuals 7/6, 1/6, -4/3.
        assertEquals(Math.sqrt(49.0 / 36 + 1.0 / 36 + 16.0 / 9), bvls.getResidualNorm(), 1e-14);
        assertThrows(IllegalArgumentException.class,
            () -> new BoundedVariableLeastSquares(A, B, new double[] {1, 0}, new double[] {0, 1}));
    }

    @Test
    void nonNegativeVariables() throws Exception {
        // Columns t and 1-t: the unconstrained solution has a negative first coefficient.
        double[][] a = {{0, 1}, {1, 0}, {2, -1}};
        NonNegativeLeastSquares nnls = new NonNegativeLeastSquares(a, B);
        nnls.solve();
        // With x0 = 0 the best x1 >= 0 is (1 + 1.5)/2 = 1.25.
        assertArrayEquals(new double[] {0, 1.25}, nnls.getSolution(), 1e-14);
        assertEquals(Math.sqrt(0.0625 + 0 + 0.0625), nnls.getResidualNorm(), 1e-14);
    }

    @Test
    void dualSolutionIsZeroOnceSetPFillsEveryRow() throws Exception {
        // One row: x0 >= 0 has a negative gradient and stays at 0, x1 = 1 fits b exactly.
        BoundedVariableLeastSquares bvls = new BoundedVariableLeastSquares(new double[][] {{-1, 1}},
            new double[] {1}, new double[] {0, 0}, new double[] {10, 10});
        bvls.solve();
        assertArrayEquals(new double[] {0, 1}, bvls.getSolution(), 1e-14);
        assertArrayEquals(new double[] {0, 0}, bvls.getDualSolution());
    }
}
