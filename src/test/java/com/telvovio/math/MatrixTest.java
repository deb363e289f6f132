/*
 * Exercises the static dense-matrix helpers on a 2 by 3 matrix, and the Array2 and Array3 views
 * that read and write one shared flat array in row-major order.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MatrixTest {

    @Test
    void argumentCheckThrowsTheMessageOfItsBundle() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Matrix.checkSquareMatrix(new double[][] {{1, 2, 3}, {4, 5, 6}}));
        assertEquals("The matrix is not square.", e.getMessage());
    }

    @Test
    void productsTransposeAndNormsOfASmallMatrix() {
        double[][] a = {{1, -2, 3}, {4, 5, -6}};
        assertArrayEquals(new double[][] {{1, 4}, {-2, 5}, {3, -6}}, Matrix.transpose(a));
        assertArrayEquals(new double[] {2, 3}, Matrix.multiply(a, new double[] {1, 1, 1}));
        assertArrayEquals(new double[] {9, 8, -9}, Matrix.multiply(new double[] {1, 2}, a));
        // a*transpose(a) = [[14, -24], [-24, 77]]
        assertArrayEquals(new double[][] {{14, -24}, {-24, 77}}, Matrix.multiply(a, Matrix.transpose(a)));
        // The one-norm is the largest column sum of absolute values, 3 + 6 = 9. The infinity norm
        // is the largest row sum, 4 + 5 + 6 = 15, and the Frobenius norm is the root of the sum of
        // squares, 91.
        assertEquals(9.0, Matrix.oneNorm(a));
        assertEquals(15.0, Matrix.infinityNorm(a));
        assertEquals(Math.sqrt(91.0), Matrix.frobeniusNorm(a), 1e-15);
        // A 2 by 3 matrix times itself has inner sizes 3 and 2 that do not match.
        assertThrows(IllegalArgumentException.class, () -> Matrix.multiply(a, a));
    }

    @Test
    void arrayViewsIndexTheSharedFlatArrayRowMajor() {
        double[] flat = new double[24];
        Array2 a2 = new Array2(flat, 3);
        a2.set(1, 2, 6.0);
        a2.plusEqual(1, 2, 2.0);
        a2.overEqual(1, 2, 4.0);
        // Row 1, column 2 with 3 columns is flat index 1 * 3 + 2 = 5, which holds (6 + 2) / 4 = 2.
        assertEquals(2.0, flat[5]);
        Array3 a3 = new Array3(flat, 3, 4);
        a3.set(1, 2, 1, 7.0);
        a3.plusEqual(1, 2, 1, 1.0);
        // k runs fastest over 3 values, then j over 4.
        assertEquals(8.0, flat[1 * 12 + 2 * 3 + 1]);
        assertEquals(8.0, a3.get(1, 2, 1));
        assertEquals(2.0, a2.get(1, 2));
    }
}
