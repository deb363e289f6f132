/*
 * Builds the same 3 by 3 matrix in two sparse forms: SparseMatrix filled entry by entry, and
 * SparseCholeskyMatrix from one-based triples. It checks their products, sums, transposes and
 * norms against the dense Matrix helpers. It also checks symmetric products that read only the
 * lower triangle, that a zero stored with set adds no nonzero, and that a SparseMatrix survives
 * Java serialization.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class SparseMatrixTest {

    private static final double[][] A = {{1, 0, 2}, {0, 3, 0}, {4, 0, 5}};
    private static final double[][] B = {{0, 1, 0}, {1, 0, 0}, {0, 0, -1}};

    private static SparseMatrix sparse(double[][] d) {
        SparseMatrix s = new SparseMatrix(d.length, d[0].length);
        for (int i = 0; i < d.length; i++) {
            for (int j = 0; j < d[0].length; j++) {
                // Zeros are skipped, so only the five nonzeros of A are set.
                if (d[i][j] != 0) {
                    s.set(i, j, d[i][j]);
                }
            }
        }
        return s;
    }

    /** Scatters the compressed rows, whose entries are held by position, into a dense matrix. */
    private static double[][] dense(SparseCholeskyMatrix s) {
        double[][] d = new double[s.getNumberOfRows()][s.getNumberOfColumns()];
        for (int i = 0; i < d.length; i++) {
            int[] index = s.getIndexArray()[i];
            // The null check lets a row with no stored entries stay all zero.
            for (int k = 0; index != null && k < index.length; k++) {
                // getValue takes the position k within the row, not the column, so the column
                // comes from index[k].
                d[i][index[k]] += s.getValue(i, k);
            }
        }
        return d;
    }

    @Test
    void sparseMatrixArithmeticMatchesTheDenseResults() {
        SparseMatrix a = sparse(A);
        SparseMatrix b = sparse(B);
        double[] x = {1, 2, 3};
        assertEquals(5, a.getNumberOfNonZeros());
        assertArrayEquals(Matrix.multiply(A, x), SparseMatrix.multiply(a, x));
        assertArrayEquals(Matrix.multiply(x, A), SparseMatrix.multiply(x, a));
        assertArrayEquals(Matrix.multiply(A, B), SparseMatrix.multiply(a, b).toDenseMatrix());
        assertArrayEquals(Matrix.add(Matrix.add(A, A), Matrix.transpose(B)),
            SparseMatrix.add(2, 1, a, b.transpose()).toDenseMatrix());
        // Column sums 5, 3, 7 give the one-norm 7, and row sums 3, 3, 9 give the infinity norm 9.
        // The squares 1 + 4 + 9 + 16 + 25 sum to 55.
        assertEquals(7.0, a.oneNorm());
        assertEquals(9.0, a.infinityNorm());
        assertEquals(Math.sqrt(55.0), a.frobeniusNorm(), 1e-15);
        // Only the lower triangle is read: [[1,0,4],[0,3,0],[4,0,5]] times x.
        assertArrayEquals(new double[] {13, 6, 19}, SparseMatrix.multiplySymmetric(a, x));
    }

    @Test
    void compressedRowMatrixArithmeticMatchesTheDenseResults() {
        // The same A from one-based (i, j, value) triples.
        SparseCholeskyMatrix a = new SparseCholeskyMatrix(new double[] {1, 2, 3, 4, 5},
            new int[] {1, 1, 2, 3, 3}, new int[] {1, 3, 2, 1, 3});
        // Each triple is a value, a row and a column, with rows and columns counted from 1. So b
        // holds 1 at (0, 1) and (1, 0), and -1 at (2, 2).
        SparseCholeskyMatrix b = new SparseCholeskyMatrix(new double[] {1, 1, -1},
            new int[] {1, 2, 3}, new int[] {2, 1, 3});
        double[] x = {1, 2, 3};
        assertArrayEquals(Matrix.multiply(A, x), SparseCholeskyMatrix.multiply(a, x));
        assertArrayEquals(Matrix.multiply(x, A), SparseCholeskyMatrix.multiply(x, a));
        SparseCholeskyMatrix ab = SparseCholeskyMatrix.multiply(a, b);
        // With factors 2 and -1, the result is 2A minus the transpose of B.
        SparseCholeskyMatrix sum = SparseCholeskyMatrix.add(2, -1, a, b.transpose());
        assertArrayEquals(Matrix.multiply(A, B), dense(ab));
        assertArrayEquals(Matrix.subtract(Matrix.add(A, A), Matrix.transpose(B)), dense(sum));
        assertEquals(7.0, a.oneNorm());
        assertEquals(9.0, a.infinityNorm());
        assertEquals(Math.sqrt(55.0), a.frobeniusNorm(), 1e-15);
        // Only the lower triangle of A is given here, and multiplySymmetric mirrors it, so row 0
        // gives 1 * 1 + 4 * 3 = 13.
        SparseCholeskyMatrix lower = new SparseCholeskyMatrix(new double[] {1, 3, 4, 5},
            new int[] {1, 2, 3, 3}, new int[] {1, 2, 1, 3});
        assertArrayEquals(new double[] {13, 6, 19}, SparseCholeskyMatrix.multiplySymmetric(lower, x));
        // The full A holds 2 at (0, 2), above the diagonal, so the same call on it is rejected.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> SparseCholeskyMatrix.multiplySymmetric(a, x));
        assertEquals("The element (0, 2) = 2 lies above the diagonal; only the lower triangle may be given.",
            e.getMessage());
    }

    @Test
    void aZeroIsNotStoredAndTheMatrixSerializes() throws Exception {
        SparseMatrix a = sparse(A);
        // Setting (0, 1), already empty, to 0.0 leaves the count of nonzeros at 5.
        a.set(0, 1, 0.0);
        assertEquals(5, a.getNumberOfNonZeros());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(a);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertArrayEquals(A, ((SparseMatrix) copy).toDenseMatrix());
    }
}
