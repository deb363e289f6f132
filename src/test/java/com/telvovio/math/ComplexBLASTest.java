package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ComplexBLASTest {

    private static final Complex ZERO = new Complex();
    private static final Complex ONE = new Complex(1);
    private static final Complex I = new Complex(0, 1);
    // A = [[1+i, 2], [0, 3-i]], stored by columns after one unused slot.
    private static final Complex[] A = {null, new Complex(1, 1), ZERO, new Complex(2), new Complex(3, -1)};

    @Test
    void matrixProductAndTriangularSolves() {
        // A*B with B = [[1, i], [i, 1]] is [[1+3i, 1+i], [1+3i, 3-i]].
        Complex[] c = {ONE, ONE, ONE, ONE};
        ComplexBLAS.gemm('N', 'N', 2, 2, 2, ONE, A, 1, 2, new Complex[] {ONE, I, I, ONE}, 0, 2, ZERO, c, 0, 2);
        assertArrayEquals(new Complex[] {new Complex(1, 3), new Complex(1, 3), new Complex(1, 1), new Complex(3, -1)}, c);

        // A*[1, i] = [1+3i, 1+3i] and conjugate(transpose(A))*[1, i] = [1-i, 1+3i].
        Complex[] x = {new Complex(1, 3), new Complex(1, 3)};
        ComplexBLAS.trsv('U', 'N', 'N', 2, A, 1, 2, x, 0, 1);
        assertEquals(0.0, Complex.abs(Complex.subtract(x[0], ONE)) + Complex.abs(Complex.subtract(x[1], I)), 1e-15);
        Complex[] y = {new Complex(1, -1), new Complex(1, 3)};
        ComplexBLAS.trsv('U', 'C', 'N', 2, A, 1, 2, y, 0, 1);
        assertEquals(0.0, Complex.abs(Complex.subtract(y[0], ONE)) + Complex.abs(Complex.subtract(y[1], I)), 1e-15);
        assertEquals(new Complex(-1, 1), ComplexBLAS.dot(2, A, 1, new Complex[] {I, I}, 0));
    }

    @Test
    void absoluteSumWithANegativeStride() {
        // |3+4i| + |2i| = 7, read at offsets 0 and 2 whatever the sign of the stride.
        assertEquals(7.0, ComplexBLAS.asum(2, new Complex[] {new Complex(3, 4), ONE, new Complex(0, 2)}, 0, -2));
    }
}
