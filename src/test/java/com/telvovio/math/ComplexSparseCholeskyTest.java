package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ComplexSparseCholeskyTest {

    /** The lower triangle of a Hermitian matrix given by its (i, j, value) entries, i &gt;= j. */
    private static ComplexSparseMatrix lower(int n, int[] i, int[] j, Complex[] v) {
        ComplexSparseMatrix a = new ComplexSparseMatrix(n, n);
        for (int k = 0; k < v.length; k++) {
            a.set(i[k], j[k], v[k]);
        }
        return a;
    }

    @Test
    void solvesAHermitianPositiveDefiniteSystemByBothMethods() throws Exception {
        // A = [[4, 1-i, 0], [1+i, 5, 2i], [0, -2i, 6]] and x = [1, i, 2-i].
        ComplexSparseMatrix a = lower(3, new int[] {0, 1, 1, 2, 2}, new int[] {0, 0, 1, 1, 2},
            new Complex[] {new Complex(4), new Complex(1, 1), new Complex(5), new Complex(0, -2), new Complex(6)});
        Complex[] x = {new Complex(1), new Complex(0, 1), new Complex(2, -1)};
        Complex[] b = ComplexSparseMatrix.multiplyHermitian(a, x);
        // Row 0: 4 + (1-i)i = 5+i; row 1: (1+i) + 5i + 2i(2-i) = 3+10i; row 2: -2i*i + 6(2-i) = 14-6i.
        assertArrayEquals(new Complex[] {new Complex(5, 1), new Complex(3, 10), new Complex(14, -6)}, b);
        for (int method : new int[] {ComplexSparseCholesky.STANDARD_METHOD, ComplexSparseCholesky.MULTIFRONTAL_METHOD}) {
            ComplexSparseCholesky cholesky = new ComplexSparseCholesky(a);
            cholesky.setNumericFactorizationMethod(method);
            Complex[] solution = cholesky.solve(b);
            for (int k = 0; k < 3; k++) {
                assertEquals(0.0, Complex.abs(Complex.subtract(x[k], solution[k])), 1e-14, "method " + method);
            }
        }
    }

    @Test
    void anIndefiniteMatrixIsNotPositiveDefinite() {
        // [[1, 2], [2, 1]] has a positive diagonal and the eigenvalue -1.
        ComplexSparseMatrix a = lower(2, new int[] {0, 1, 1}, new int[] {0, 0, 1},
            new Complex[] {new Complex(1), new Complex(2), new Complex(1)});
        ComplexSparseCholesky.NotSPDException e = assertThrows(ComplexSparseCholesky.NotSPDException.class,
            () -> new ComplexSparseCholesky(a).solve(new Complex[] {new Complex(1), new Complex(1)}));
        assertEquals("The matrix is not positive definite.", e.getMessage());
    }
}
