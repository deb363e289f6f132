/*
 * Converts one 3 by 3 matrix from compressed-row to compressed-column form and compares the
 * pointers, indices and reordered values with the expected column form. Real values go through
 * SuperMatrix and SparseMatrix, and complex values through ComplexSuperMatrix and
 * ComplexSparseMatrix. The check methods run on valid matrices and on ones with a bad final column
 * pointer or an out-of-range row index, and their exact messages are compared. Row-compressed
 * matrices with more columns than rows must pass the checks.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SuperMatrixTest {

    // A = [[1, 0, 2], [0, 3, 0], [4, 0, 5]] by rows, and the same by columns.
    private static final int[] ROW_PTR = {0, 2, 3, 5};
    /**
     * In row form, row i holds entries ROW_PTR[i] up to ROW_PTR[i + 1]: row 0 has columns 0 and 2,
     * row 1 has column 1, and row 2 has columns 0 and 2.
     */
    private static final int[] COL_IND = {0, 2, 1, 0, 2};
    private static final int[] COL_PTR = {0, 2, 3, 5};
    private static final int[] ROW_IND = {0, 2, 1, 0, 2};

    @Test
    void rowCompressedToColumnCompressed() {
        SuperMatrix s = SuperMatrix.compRowToCompCol(3, 3, 5, new double[] {1, 2, 3, 4, 5}, COL_IND, ROW_PTR);
        SuperMatrix.checkMatrix(s);
        assertArrayEquals(COL_PTR, s.getColptr());
        assertArrayEquals(ROW_IND, s.getRowind());
        // Read down the columns, the row-ordered values 1, 2, 3, 4, 5 become 1 and 4 in column 0,
        // 3 in column 1, and 2 and 5 in column 2.
        assertArrayEquals(new double[] {1, 4, 3, 2, 5}, s.getValues());

        SparseMatrix sparse = new SparseMatrix(3, 3, new int[][] {{0, 2}, {1}, {0, 2}},
            new double[][] {{1, 2}, {3}, {4, 5}});
        SparseMatrix.SuperMatrixData d = sparse.toSuperMatrix();
        assertArrayEquals(COL_PTR, d.columnIndex);
        assertArrayEquals(ROW_IND, d.rowIndex);
        assertArrayEquals(new double[] {1, 4, 3, 2, 5}, d.values);

        // The last column pointer must equal the nonzero count 5, but 4 is given.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SuperMatrix.checkMatrix(
            new SuperMatrix(3, 3, 5, s.getValues(), ROW_IND, new int[] {0, 2, 3, 4}, SuperMatrix.COLUMN_COMPRESSED,
                SuperMatrix.GENERAL_MATRIX)));
        assertEquals("colptr[3] is 4; it must be 5.", e.getMessage());
    }

    @Test
    void complexRowCompressedToColumnCompressed() {
        Complex[] byRow = {new Complex(1, 1), new Complex(2), new Complex(0, 3), new Complex(4), new Complex(5, -1)};
        ComplexSuperMatrix s = ComplexSuperMatrix.compRowToCompCol(3, 3, 5, byRow, COL_IND, ROW_PTR);
        ComplexSuperMatrix.checkComplexSuperMatrix(s);
        assertArrayEquals(COL_PTR, s.getColptr());
        assertArrayEquals(ROW_IND, s.getRowind());
        Complex[] byColumn = {byRow[0], byRow[3], byRow[2], byRow[1], byRow[4]};
        assertArrayEquals(byColumn, s.getNzval());

        ComplexSparseMatrix sparse = new ComplexSparseMatrix(3, 3, new int[][] {{0, 2}, {1}, {0, 2}},
            new Complex[][] {{byRow[0], byRow[1]}, {byRow[2]}, {byRow[3], byRow[4]}});
        ComplexSparseMatrix.ComplexSuperMatrixData d = sparse.toComplexSuperMatrix();
        assertArrayEquals(COL_PTR, d.columnIndex);
        assertArrayEquals(byColumn, d.values);

        Complex[] dense = new Complex[4];
        // Copies a 2 by 2 block from a source with stride 3 into a destination with stride 2, so
        // each third source element, here null, is skipped.
        ComplexSuperMatrix.zCopyDenseMatrix(2, 2, new Complex[] {byRow[0], byRow[1], null, byRow[2], byRow[3], null}, 3, dense, 2);
        assertArrayEquals(new Complex[] {byRow[0], byRow[1], byRow[2], byRow[3]}, dense);
    }

    @Test
    void rowIndexOutOfRangeNamesTheRowBound() {
        // 3 by 4, column compressed; row index 3 is past the last row, 2.
        int[] rowind = {0, 1, 2, 0, 1, 3};
        // Column 3 spans positions 4 and 5 of rowind.
        int[] colptr = {0, 1, 3, 4, 6};
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SuperMatrix.checkMatrix(
            new SuperMatrix(3, 4, 6, new double[6], rowind, colptr, SuperMatrix.COLUMN_COMPRESSED,
                SuperMatrix.GENERAL_MATRIX)));
        assertEquals("rowind[5] = 3 must lie between 0 and 2.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> ComplexSuperMatrix.checkComplexSuperMatrix(
            new ComplexSuperMatrix(3, 4, 6, new Complex[6], rowind, colptr, "SLU_NC", "SLU_GE")));
        assertEquals("rowind[5] = 3 must lie between 0 and 2.", e.getMessage());
    }

    @Test
    void complexRowCompressedWithMoreColumnsThanRows() {
        // [[1, 0, 0, 2], [0, 3, 0, 0]] by rows: column index 3 lies among the four columns.
        ComplexSuperMatrix.checkComplexSuperMatrix(new ComplexSuperMatrix(2, 4, 3, new Complex[3],
            new int[] {0, 3, 1}, new int[] {0, 2, 3}, "SLU_NR", "SLU_GE"));
    }

    @Test
    void rowCompressedWithMoreColumnsThanRows() {
        // [[1, 0, 0, 2], [0, 3, 0, 0]] by rows, given as column indices and then row pointers.
        SuperMatrix outer = new SuperMatrix(1, 1, new double[1], 1, SuperMatrix.GENERAL_MATRIX);
        // RowCompressed is an inner class, so it is created through an enclosing SuperMatrix
        // instance, and that outer instance is otherwise unused here.
        SuperMatrix.checkMatrix(outer.new RowCompressed(2, 4, 3, new double[] {1, 2, 3},
            new int[] {0, 3, 1}, new int[] {0, 2, 3}, SuperMatrix.GENERAL_MATRIX));
    }
}
