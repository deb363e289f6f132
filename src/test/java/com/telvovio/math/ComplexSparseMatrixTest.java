/*
 * Checks ComplexSparseMatrix and ComplexSparseCholeskyMatrix against one 3 by 3 complex matrix M
 * with known products and norms. It covers products on either side, conjugate transpose, sums,
 * products and the one, infinity and Frobenius norms. It also checks that zero values are dropped,
 * that an empty column transposes correctly and that the matrix serializes.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class ComplexSparseMatrixTest {

    private static final Complex I = new Complex(0, 1);
    // M = [[1+i, 0, 2], [0, 3i, 0], [4, 0, 5-i]] and x = [1, i, 1]:
    // M*x = [3+i, -3, 9-i] and x*M = [5+i, -3, 7-i].
    private static final Complex[] X = {new Complex(1), I, new Complex(1)};
    /**
     * Row by row: (1+i) + 2 = 3+i, 3i*i = -3, 4 + (5-i) = 9-i.
     */
    private static final Complex[] MX = {new Complex(3, 1), new Complex(-3), new Complex(9, -1)};
    /**
     * Column by column, without conjugation: (1+i) + 4 = 5+i, i*3i = -3, 2 + (5-i) = 7-i.
     */
    private static final Complex[] XM = {new Complex(5, 1), new Complex(-3), new Complex(7, -1)};

    @Test
    void sparseArithmeticNormsAndZeroEntries() {
        ComplexSparseMatrix m = new ComplexSparseMatrix(3, 3);
        m.set(0, 0, new Complex(1, 1));
        m.set(0, 2, new Complex(2));
        m.set(1, 1, new Complex(0, 3));
        m.set(2, 0, new Complex(4));
        m.set(2, 2, new Complex(5, -1));
        assertArrayEquals(MX, ComplexSparseMatrix.multiply(m, X));
        assertArrayEquals(XM, ComplexSparseMatrix.multiply(X, m));
        ComplexSparseMatrix h = m.conjugateTranspose();
        assertEquals(new Complex(-0.0, -3), h.get(1, 1));
        // The entry at (0,2) of the conjugate transpose is the conjugate of M(2,0) = 4.
        assertEquals(new Complex(4), h.get(0, 2));
        // M + M^H = [[2, 0, 6], [0, 0, 0], [6, 0, 10]]: the sum 3i - 3i is not stored.
        ComplexSparseMatrix sum = ComplexSparseMatrix.add(new Complex(1), new Complex(1), m, h);
        assertEquals(4, sum.getNumberOfNonZeros());
        // M(2,0) + conj(M(0,2)) = 4 + 2 = 6.
        assertEquals(new Complex(6), sum.get(2, 0));
        // (M M^H)(1,1) is the sum of |M(1,k)|^2, which is |3i|^2 = 9.
        assertEquals(new Complex(9), ComplexSparseMatrix.multiply(m, h).get(1, 1));
        // Column sums of moduli are sqrt2 + 4, 3 and 2 + sqrt26; the largest is the third.
        assertEquals(2 + Math.sqrt(26), m.oneNorm(), 1e-14);
        // Row sums are sqrt2 + 2, 3 and 4 + sqrt26; the last is the largest.
        assertEquals(4 + Math.sqrt(26), m.infinityNorm(), 1e-14);
        // The squared moduli are 2 + 4 + 9 + 16 + 26 = 57.
        assertEquals(Math.sqrt(57), m.frobeniusNorm(), 1e-14);
        // Setting an entry to zero removes it, so five stored entries drop to four.
        m.set(1, 1, new Complex());
        assertEquals(4, m.getNumberOfNonZeros());
    }

    @Test
    void compressedRowArithmeticAndTheHermitianProduct() {
        // The same M from one-based (row, column, value) triples.
        ComplexSparseCholeskyMatrix c = new ComplexSparseCholeskyMatrix(
            new Complex[] {new Complex(1, 1), new Complex(2), new Complex(0, 3), new Complex(4), new Complex(5, -1)},
            new int[] {1, 1, 2, 3, 3}, new int[] {1, 3, 2, 1, 3});
        // The compressed-row form must give the same products as ComplexSparseMatrix.
        assertArrayEquals(MX, ComplexSparseCholeskyMatrix.multiply(c, X));
        assertArrayEquals(XM, ComplexSparseCholeskyMatrix.multiply(X, c));
        // x*M is the conjugate of M^H*conj(x), and conj(x) = [1, -i, 1].
        Complex[] y = ComplexSparseCholeskyMatrix.multiply(c.conjugateTranspose(),
            new Complex[] {new Complex(1), new Complex(0, -1), new Complex(1)});
        for (int k = 0; k < 3; k++) {
            assertEquals(Complex.conjugate(XM[k]), y[k]);
        }
        assertEquals(2 + Math.sqrt(26), c.oneNorm(), 1e-14);
        assertEquals(Math.sqrt(57), c.frobeniusNorm(), 1e-14);
        // The lower triangle [[2], [1+i, 3]] stands for the Hermitian [[2, 1-i], [1+i, 3]].
        ComplexSparseCholeskyMatrix lower = new ComplexSparseCholeskyMatrix(
            new Complex[] {new Complex(2), new Complex(1, 1), new Complex(3)},
            new int[] {1, 2, 2}, new int[] {1, 1, 2});
        // The Hermitian product gives 2 + (1-i)i = 3+i and (1+i) + 3i = 1+4i.
        assertArrayEquals(new Complex[] {new Complex(3, 1), new Complex(1, 4)},
            ComplexSparseCholeskyMatrix.multiplyHermitian(lower, new Complex[] {new Complex(1), I}));
    }

    @Test
    void conjugateTransposeWithAnEmptyColumn() {
        // [[1+i, 0]] has no entry in column 1, so row 1 of its conjugate transpose is empty.
        ComplexSparseMatrix m = new ComplexSparseMatrix(1, 2);
        m.set(0, 0, new Complex(1, 1));
        // The conjugate transpose of this 1 by 2 matrix is 2 by 1 and holds one entry.
        ComplexSparseMatrix h = m.conjugateTranspose();
        assertEquals(new Complex(1, -1), h.get(0, 0));
        assertEquals(1, h.getNumberOfNonZeros());
    }

    @Test
    void aZeroIsNotStoredAndTheMatrixSerializes() throws Exception {
        ComplexSparseMatrix m = new ComplexSparseMatrix(1, 2);
        m.set(0, 1, new Complex());
        assertEquals(0, m.getNumberOfNonZeros());
        // writeObject throws NotSerializableException when any object it reaches is not
        // serializable, so returning normally is the whole check.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(m);
    }
}
