package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Storage format for real sparse matrices.
 * <p>
 * Five storage formats for real sparse matrices are supported: ROW_COMPRESSED,
 * COLUMN_COMPRESSED, PERMUTED_COLUMN, SUPERNODAL_COLUMN and DENSE_MATRIX. In
 * the column compressed format all of the nonzero elements in a particular
 * column are stored in consecutive column order of the entries in the array
 * values, and their respective row indices are stored in the corresponding
 * elements of the array rowIndex. The integers stored in array colPtr indicate
 * where each column starts in the arrays values and rowIndex. The entries
 * colPtr[j] -- colPtr[j+1]-1 of values and rowIndex hold column j. The
 * compressed row storage format is defined similarly with values being rowwise
 * stored, their respective column indices being stored in colIndex and the
 * integers stored in rowPtr indicating where each row starts in the arrays
 * values and colIndex. Dense matrices are stored in column major fashion in
 * the values array with leading dimension lda. Supernodal storage format is
 * used to refer to the columns of the L and U factors obtained from a sparse
 * LU decomposition.
 * 
 * <p>
 * <b>Storage types</b>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int ROW_COMPRESSED</b><br>
 * The row compressed format for representing the elements of a sparse matrix. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int COLUMN_COMPRESSED</b><br>
 * The column compressed format for representing the elements of a sparse matrix. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int PERMUTED_COLUMN</b><br>
 * Column compressed format for representing the elements of a sparse matrix. In
 * this format the columns are indexed by integers stored in colBeg and colEnd and
 * are stored in the arrays indicated. These column indices are used when
 * columns of the sparse matrix are permuted. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int SUPERNODAL_COLUMN</b><br>
 * Supernodal column format for representing the elements of a sparse matrix. In
 * this format the arrays rowind_colptr and nzval_colptr contain a pointer where
 * each supernodal column starts in the row indices and in the nonzero values.
 * The arrays col_to_sup and sup_to_col map between columns and supernodes. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int DENSE_MATRIX</b><br>
 * Dense storage by column in the array instance values. The leading dimension of
 * values is lda with lda >= nrows. This is the format for the submatrix
 * consisting of the first nrows rows and ncols columns of an lda by ncols
 * dense array. <br>
 * <p>
 * <b>Matrix types</b>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int GENERAL_MATRIX</b><br>
 * Rectangular or square matrix. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int LOWER_TRIANGULAR_UNIT_DIAGONAL</b><br>
 * A square lower-triangular matrix with all ones on its diagonal. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int UPPER_TRIANGULAR_UNIT_DIAGONAL</b><br>
 * A square upper-triangular matrix with all ones on its diagonal. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int LOWER_TRIANGULAR</b><br>
 * A square lower-triangular matrix. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int UPPER_TRIANGULAR</b><br>
 * A square upper-triangular matrix. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int SYMMETRIC_STORED_IN_LOWER</b><br>
 * A symmetric matrix with the lower half stored. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int SYMMETRIC_STORED_IN_UPPER</b><br>
 * A symmetric matrix with the upper half stored. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int HERMITIAN_STORED_IN_LOWER</b><br>
 * A square Hermitian matrix with the lower half stored. <br>
 * <p>
 * <b>Value(s):<br>
 * SuperMatrix.int HERMITIAN_STORED_IN_UPPER</b><br>
 * A square Hermitian matrix with the upper half stored. <br>
 * <p>
 * 
 * <p>
 * Routines for storing matrices in the five formats.
 */
public class SuperMatrix {

    private static final int check = Messages.check(1);

    ///////////////////////////////////////////////////////
    //
    // Storage_format
    //
    // Dense matrices are represented in column major fashion.
    // Supernodal stores are for matrices L and U from sparse LU factorization.
    //
    /**
     * Row compressed format for representing the elements of a sparse
     * matrix.
     */
    public static final int ROW_COMPRESSED = 1;
    /**
     * Column compressed format for representing the elements of a sparse matrix.
     */
    public static final int COLUMN_COMPRESSED = 2;
    /** Compressed format for representing the elements of a sparse matrix. */
    public static final int PERMUTED_COLUMN = 3;
    /** Compressed format for representing the elements of a sparse matrix. */
    public static final int SUPERNODAL_COLUMN = 4;
    /**
     * Dense column major format for representing the elements of a
     * rectangular matrix.
     */
    public static final int DENSE_MATRIX = 5;

    ////////////////////////////////////////////////////
    //
    // Matrix_type
    //
    /** Rectangular matrix. */
    public static final int GENERAL_MATRIX = 1;
    /** Lower-triangular matrix with unit diagonal. */
    public static final int LOWER_TRIANGULAR_UNIT_DIAGONAL = 2;
    /** Upper-triangular matrix with unit diagonal. */
    public static final int UPPER_TRIANGULAR_UNIT_DIAGONAL = 3;
    /** Lower-triangular matrix. */
    public static final int LOWER_TRIANGULAR = 4;
    /** Upper-triangular matrix. */
    public static final int UPPER_TRIANGULAR = 5;
    /** Symmetric matrix, lower half stored. */
    public static final int SYMMETRIC_STORED_IN_LOWER = 6;
    /** Symmetric matrix, upper half stored. */
    public static final int SYMMETRIC_STORED_IN_UPPER = 7;
    /** Hermitian matrix, lower half stored. */
    public static final int HERMITIAN_STORED_IN_LOWER = 8;
    /** Hermitian matrix, upper half stored. */
    public static final int HERMITIAN_STORED_IN_UPPER = 9;

    /**
     * No setter exists for storageType. Which of the array fields are populated is therefore fixed
     * when the object is built.
     */
    private int storageType; /******* set in constructor ONLY! *********/
    private int matrixType = GENERAL_MATRIX;
    private int nrows; // number of rows
    private int ncols; // number of columns
    private int nNonzeros; // number of non-zeros
    /**
     * The constructors and setters store the caller's arrays, and the getters return the same
     * references. Writes through either side are seen by both.
     */
    private double[] values; // non-zero values of the matrix
    private int[] rowIndex;

    private int[] colPtr;

    private int[] colIndex;

    private int[] rowPtr;

    /**
     * Stays 0 unless the supernodal constructor or setNsuper sets it.
     */
    private int nsuper;
    private int[] nzval_colptr;
    private int[] rowind_colptr;
    private int[] col_to_sup;
    private int[] sup_to_col;
    private int[] colbeg;
    private int[] colend;

    /**
     * Only the dense constructor sets this. For every other storage type it stays 0.
     */
    private int lda; // leading dimension of values

    /**
     * Public constructor
     * 
     * @param nrows
     *            rows in matrix
     * @param ncols
     *            columns in matrix
     * @param nnz
     *            nonzeros in matrix
     * @param values
     *            entries in matrix
     * @param rowIndex
     *            row indices for column compressed storage, row pointers for
     *            row compressed storage
     * @param colPtr
     *            column pointers for column compressed storage, column indices
     *            for row compressed storage
     * @param storageType
     *            ROW_COMPRESSED or COLUMN_COMPRESSED
     * @param matrixType
     *            the type of the matrix, one of GENERAL_MATRIX through
     *            HERMITIAN_STORED_IN_UPPER
     */
    public SuperMatrix(int nrows, int ncols, int nnz, double[] values,
            int[] rowIndex, int[] colPtr, int storageType, int matrixType) {
        this.nrows = nrows;
        this.ncols = ncols;
        nNonzeros = nnz;
        this.values = values;
        this.storageType = storageType;
        this.matrixType = matrixType;
        // Only the two compressed types keep any index arrays here. Any other storageType value is
        // still recorded, but all four index arrays stay null.
        if (storageType == COLUMN_COMPRESSED) {
            this.rowIndex = rowIndex;
            this.colPtr = colPtr;
        } else if (storageType == ROW_COMPRESSED) {
            // For row compressed storage the two array arguments change roles. The argument in the
            // rowIndex position is kept as the row pointers, and the one in the colPtr position is
            // kept as the column indices. rowIndex and colPtr stay null.
            colIndex = colPtr;
            rowPtr = rowIndex;
        }
    }

    /**
     * Public constructor
     * 
     * @param nrows
     *            rows in matrix
     * @param ncols
     *            columns in matrix
     * @param nnz
     *            nonzeros in matrix
     * @param values
     *            entries in matrix
     * @param rowIndex
     *            stores row locations of non-zero elements
     * @param colbeg
     *            begin index in rowIndex
     * @param colend
     *            end index in rowIndex
     * @param matrixType
     *            the type of the matrix, one of GENERAL_MATRIX through
     *            HERMITIAN_STORED_IN_UPPER
     */
    public SuperMatrix(int nrows, int ncols, int nnz, double[] values,
            int[] rowIndex, int[] colbeg, int[] colend, int matrixType) {
        this.nrows = nrows;
        this.ncols = ncols;
        nNonzeros = nnz;
        this.values = values;
        // Permuted storage locates each column through colbeg and colend instead of a single
        // pointer array. colPtr therefore stays null.
        storageType = PERMUTED_COLUMN;
        this.matrixType = matrixType;
        this.rowIndex = rowIndex;
        this.colbeg = colbeg;
        this.colend = colend;
    }

    /**
     * Public constructor
     * 
     * @param nrows
     *            rows in matrix
     * @param ncols
     *            columns in matrix
     * @param nnz
     *            nonzeros in matrix
     * @param values
     *            entries in matrix
     * @param nzval_colptr
     *            nzval column start pointer
     * @param rowIndex
     *            stores row locations of non-zero elements
     * @param rowind_colptr
     *            rowIndex column start pointer
     * @param col_to_sup
     *            mapping between column and supernode; entry ncols holds the
     *            number of supernodes
     * @param sup_to_col
     *            mapping between supernode and column
     * @param matrixType
     *            the type of the matrix, one of GENERAL_MATRIX through
     *            HERMITIAN_STORED_IN_UPPER
     */
    public SuperMatrix(int nrows, int ncols, int nnz, double[] values,
            int[] nzval_colptr, int[] rowIndex, int[] rowind_colptr,
            int[] col_to_sup, int[] sup_to_col, int matrixType) {
        this.nrows = nrows;
        this.ncols = ncols;
        nNonzeros = nnz;
        // The supernode count is read from the extra entry col_to_sup[ncols], so col_to_sup must
        // hold at least ncols + 1 entries. This is the only constructor that sets nsuper; later
        // changes to col_to_sup do not update it, only setNsuper does.
        nsuper = col_to_sup[ncols];
        this.values = values;

        this.nzval_colptr = nzval_colptr;
        this.rowIndex = rowIndex;
        this.rowind_colptr = rowind_colptr;
        this.col_to_sup = col_to_sup;
        this.sup_to_col = sup_to_col;
        // Supernodal storage uses separate start pointers for values and for row indices. colPtr
        // therefore stays null.
        storageType = SUPERNODAL_COLUMN;
        this.matrixType = matrixType;
    }

    /**
     * Public constructor
     * 
     * @param nrows
     *            rows in matrix
     * @param ncols
     *            columns in matrix
     * @param values
     *            entries in matrix
     * @param lda
     *            Leading dimension of the values array with lda >= nrows.
     * @param matrixType
     *            the type of the matrix, one of GENERAL_MATRIX through
     *            HERMITIAN_STORED_IN_UPPER
     */
    public SuperMatrix(int nrows, int ncols, double[] values, int lda,
            int matrixType) {
        this.nrows = nrows;
        this.ncols = ncols;
        this.lda = lda;
        this.values = values;
        // No nonzero count is taken here. nNonzeros stays 0 until it is set.
        storageType = DENSE_MATRIX;
        this.matrixType = matrixType;
    }

    /**
     * Set the matrixType of this sparse matrix
     * 
     * @param matrixType
     *            the type of the matrix, one of GENERAL_MATRIX through
     *            HERMITIAN_STORED_IN_UPPER
     */
    public void setMatrixType(int matrixType) {
        // Only 1 through 9 are accepted, matching GENERAL_MATRIX through
        // HERMITIAN_STORED_IN_UPPER. The constructors store matrixType without this check.
        if ((matrixType < 1) || (matrixType > 9)) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "OutOfRange", new Object[] { "matrixType",
                            new Integer(matrixType), new Integer(0),
                            new Integer(10) });
        }
        this.matrixType = matrixType;
    }

    /**
     * Get storage type of this sparse matrix
     * 
     * @return int storage type of sparse matrix
     */
    public int getStorageType() {
        return storageType;
    }

    /**
     * Get matrixType of this sparse matrix
     * 
     * @return int matrix type
     */
    public int getMatrixType() {
        return matrixType;
    }

    /**
     * Get number of rows in current sparse matrix
     * 
     * @return int number of rows in this sparse matrix
     */
    public int getNumberOfRows() {
        return nrows;
    }

    /**
     * Get number of columns in current sparse matrix
     * 
     * @return int number of columns in this sparse matrix
     */
    public int getNumberOfColumns() {
        return ncols;
    }

    /**
     * Get number of nonzeros in current sparse matrix
     * 
     * @return int number of nonzero values in this sparse matrix
     */
    public int getNumberOfNonzeros() {
        return nNonzeros;
    }

    /**
     * Get non-zero values in this sparse matrix
     * 
     * @return double[] non-zero values in this sparse matrix
     */
    public double[] getValues() {
        return values;
    }

    /**
     * Get element in column pointer array
     * 
     * @param index
     *            int location in array
     * @return int start of the column in the values and row index arrays
     */
    public int getColptr(int index) {
        // colPtr is null for every format except column compressed, so this fails on other
        // formats.
        return colPtr[index];
    }

    /**
     * Get column pointer array
     * 
     * @return int array of column starts in the values and row index arrays
     */
    public int[] getColptr() {
        return colPtr;
    }

    /**
     * Get element in row index array
     * 
     * @param index
     *            int location in array
     * @return int value in row index array
     */
    public int getRowind(int index) {
        return rowIndex[index];
    }

    /**
     * Get row index array
     * 
     * @return int array of row indices
     */
    public int[] getRowind() {
        return rowIndex;
    }

    /**
     * Get row pointer array
     * <p>
     * <b>Note: row compressed format</b>
     * </p>
     * 
     * @return int array of row pointers
     */
    public int[] getRowptr() {
        // Non-null only for row compressed storage.
        return rowPtr;
    }

    /**
     * Get column index array
     * <p>
     * <b>Note: row compressed format</b>
     * </p>
     * 
     * @return int array of column indices
     */
    public int[] getColind() {
        // Non-null only for row compressed storage.
        return colIndex;
    }

    /**
     * Set element in values array
     * 
     * @param index
     *            int location in values array
     * @param value
     *            double value to be set
     */
    public void setValue(int index, double value) {
        // Writes straight into the shared values array. The index is not checked against
        // nNonzeros.
        values[index] = value;
    }

    /**
     * Get begin index of each column in rowind
     * 
     * @return int array of begin index in rowind
     */
    public int[] getColBeg() {
        // Set only by the permuted column constructor, otherwise null.
        return colbeg;
    }

    /**
     * Get end index of each column in rowind
     * 
     * @return int array of end index in rowind
     */
    public int[] getColEnd() {
        return colend;
    }

    /**
     * Get array giving the mapping between supernodes and column
     * 
     * @return int array giving the mapping between supernodes and column
     */
    public int[] getSup_To_Col() {
        // Set only by the supernodal constructor, otherwise null.
        return sup_to_col;
    }

    /**
     * Get array entry of array giving the mapping between supernodes and
     * column.
     * 
     * @param index
     *            int
     * @return int array entry of array giving the mapping between supernodes
     *         and column.
     */
    public int getSup_To_Col(int index) {
        return sup_to_col[index];
    }

    /**
     * Get array giving the mapping between columns and supernodes.
     * 
     * @return int array giving the mapping between columns and supernodes.
     */
    public int[] getCol_To_Sup() {
        return col_to_sup;
    }

    /**
     * Get row index column pointers on supernode columns
     * 
     * @return int array of row index column pointers in supernode format
     */
    public int[] getRowind_Colptr() {
        return rowind_colptr;
    }

    /**
     * Get entry in row index column pointers on supernode columns
     * 
     * @param index
     *            int
     * @return int entry in row index column pointers on supernode columns
     */
    public int getRowind_Colptr(int index) {
        return rowind_colptr[index];
    }

    /**
     * Get column pointers into the nonzeros in sparse supernodal format
     * 
     * @return int array of column pointers into the nonzeros
     */
    public int[] getNzval_Colptr() {
        return nzval_colptr;
    }

    /**
     * Get column pointer into the nonzeros in sparse supernodal format
     * 
     * @param index
     *            int location in array
     * @return int column pointer into the nonzeros
     */
    public int getNzval_Colptr(int index) {
        return nzval_colptr[index];
    }

    /**
     * Get leading dimension of matrix data
     * 
     * @return int the leading dimension of values array
     */
    public int getLda() {
        return lda;
    }

    /**
     * Get number of super nodes in super node format
     * 
     * @return int number of super nodes in super node format
     */
    public int getNsuper() {
        return nsuper;
    }

    /**
     * Set entries in sparse matrix
     * 
     * @param values
     *            double[]
     */
    public void setValues(double[] values) {
        // Replaces the array reference only. The nonzero count and the index arrays are not
        // adjusted to match.
        this.values = values;
    }

    /**
     * Set number of nonzeros in sparse matrix
     * 
     * @param nNonzeros
     *            int
     */
    public void setNumberOfNonzeros(int nNonzeros) {
        this.nNonzeros = nNonzeros;
    }

    /**
     * Set number of supernodes
     * 
     * @param nsuper
     *            the number of supernodes
     */
    public void setNsuper(int nsuper) {
        this.nsuper = nsuper;
    }

    /**
     * Set the rowind array
     * 
     * @param rowIndex
     *            the row index array
     */
    public void setRowind(int rowIndex[]) {
        // Does not change storageType. For row compressed storage this field is not the one that
        // checkMatrix reads.
        this.rowIndex = rowIndex;
    }

    /**
     * Set the colptr array
     * 
     * @param colPtr
     *            the column pointer array
     */
    public void setColptr(int colPtr[]) {
        // Like setRowind, this only replaces the reference. No check is made against ncols + 1 or
        // nNonzeros.
        this.colPtr = colPtr;
    }

    /**
     * Set column pointers into the nonzeros
     * 
     * @param nzval_colptr
     *            int[]
     */
    public void setNzval_Colptr(int[] nzval_colptr) {
        this.nzval_colptr = nzval_colptr;
    }

    /**
     * Set supernodal row index column pointers
     * 
     * @param rowind_colptr
     *            int[]
     */
    public void setRowind_Colptr(int[] rowind_colptr) {
        this.rowind_colptr = rowind_colptr;
    }

    /**
     * Copies an m by n dense column major matrix.
     * 
     * @param m
     *            rows of values to copy
     * @param n
     *            columns of values to copy
     * @param b
     *            double[] input values
     * @param ldb
     *            leading dimension of b
     * @param bx
     *            output array
     * @param ldbx
     *            leading dimension of bx
     */
    public static void dCopyDenseMatrix(int m, int n, double[] b, int ldb,
            double[] bx, int ldbx) {
        // copy from b to bx
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < m; i++) {
                // Element (i, j) sits at i + j * ld in column major order. For example, with ldb =
                // 3 the entry in row 1, column 2 is b[7]. Rows m through ldbx - 1 of bx are left
                // untouched. If m or n is zero, nothing is copied.
                bx[i + j * ldbx] = b[i + j * ldb];
            }
        }

    }

    /**
     * This routine converts matrix from row compressed format to column
     * compressed format.
     * 
     * @param m
     *            int number of rows
     * @param n
     *            int number of columns
     * @param nnz
     *            int number of non zeros
     * @param nzval
     *            double[] non-zero values
     * @param colind
     *            int[] column indices
     * @param rowptr
     *            int[] row pointers
     * @return SuperMatrix
     */
    public static SuperMatrix compRowToCompCol(int m, int n, int nnz,
            double[] nzval, int[] colind, int[] rowptr) {
        double[] csrValues = null;
        int[] csrColIndex = null;
        int[] csrRowPtr = null;
        double[] cscValues = null;
        int[] cscRowIndex = null;
        int[] cscColPtr = null;

        // Fresh arrays are allocated, so the result shares no storage with the row compressed
        // input.
        cscValues = new double[nnz];
        cscRowIndex = new int[nnz];
        cscColPtr = new int[n + 1];
        int[] work = new int[n];

        for (int i = 0; i < n; i++)
            work[i] = 0;
        // find the number of non-zeros in each column
        for (int i = 0; i < m; i++) {
            for (int k = rowptr[i]; k < rowptr[i + 1]; k++) {
                work[colind[k]]++;
            }
        }
        // first pointer is always zero
        cscColPtr[0] = 0;
        // The column end must be computed from work[i] before work[i] is overwritten with that
        // column's start. After this loop, work holds one insertion cursor per column.
        for (int i = 0; i < n; i++) {
            // identify the beginning of each column
            cscColPtr[i + 1] = cscColPtr[i] + work[i];
            // set work to be beginning location of each column
            work[i] = cscColPtr[i];
        }
        // Second pass, a counting sort. Rows are visited in increasing order, so within each
        // column the row indices come out ascending. Duplicate (row, column) entries are kept as
        // separate entries. Example: rowptr {0,2,3}, colind {0,2,2} gives cscColPtr {0,1,1,3} and
        // cscRowIndex {0,0,1}.
        int count = 0;
        for (int i = 0; i < m; i++) {
            for (int k = rowptr[i]; k < rowptr[i + 1]; k++) {
                // j is current column number
                int j = colind[k];
                // count is the next free location in the current column
                count = work[j];
                // row of current non zero
                cscRowIndex[count] = i;
                // fill with non-zero
                cscValues[count] = nzval[k];
                // Advance this column's cursor. When the pass ends, work[j] equals cscColPtr[j +
                // 1] for every column.
                work[j]++;
            }
        }
        work = null;
        // The result is always tagged GENERAL_MATRIX, whatever the input described.
        return new SuperMatrix(m, n, nnz, cscValues, cscRowIndex, cscColPtr,
                COLUMN_COMPRESSED, GENERAL_MATRIX);
    }

    /**
     * Check matrix for dimension problems
     * 
     * @param A
     *            SuperMatrix sparse matrix
     */
    public static void checkMatrix(SuperMatrix A) {
        if (A == null) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "SuperMatrix.IllegalReference", new Object[] { "A" });
        }

        int nrow, ncol, nnz;
        nrow = A.getNumberOfRows();
        ncol = A.getNumberOfColumns();
        // For a matrix built by the dense constructor, nNonzeros stays 0 unless
        // setNumberOfNonzeros is called. The nnz and length checks then pass trivially.
        nnz = A.getNumberOfNonzeros();

        double nzval[] = A.getValues();
        int ia[], ja[];
        String indstring;
        String ptrstring;

        // check simple dimension problems
        if (nrow <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Matrix.NoOfRowsNotPositive", new Object[] { "A" });
        }
        if (ncol <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Matrix.NoOfColsNotPositive", new Object[] { "A" });
        }
        if (nnz < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "SparseMatrix.NoOfNonzerosNegative", new Object[] { "A" });
        }

        // The null test has to come before nzval.length is read below.
        if (nzval == null) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "SuperMatrix.IllegalReference_1", new Object[] { "nzval" });
        }
        if (nzval.length < nnz) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "TooFewPoints", new Object[] { "nzval",
                            new Integer(nzval.length), new Integer(nnz) });
        }
        // check array indices given for compressed data structures
        int storageType = A.getStorageType();

        // Index arrays are checked only for the two compressed formats. Permuted column,
        // supernodal and dense matrices get only the dimension and values checks above.
        if ((storageType == COLUMN_COMPRESSED)
                || (storageType == ROW_COMPRESSED)) {
            int numMajor;
            // The major dimension is the one the pointer array runs over: columns for column
            // compressed, rows for row compressed. The pointer array needs numMajor + 1 entries.
            if (storageType == COLUMN_COMPRESSED) {
                ia = A.getRowind();
                ja = A.getColptr();
                indstring = "rowind";
                ptrstring = "colptr";
                numMajor = ncol;
            } else {
                ia = A.getColind();
                ja = A.getRowptr();
                indstring = "colind";
                ptrstring = "rowptr";
                numMajor = nrow;
            }
            if (ia == null) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "SuperMatrix.IllegalReference_1",
                        new Object[] { indstring });
            }
            if (ia.length < nnz) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "TooFewPoints",
                        new Object[] { indstring, new Integer(ia.length),
                                new Integer(nnz) });
            }
            if (ja == null) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "SuperMatrix.IllegalReference_1",
                        new Object[] { ptrstring });
            }
            if (ja.length < numMajor + 1) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "TooFewPoints",
                        new Object[] { ptrstring, new Integer(ja.length),
                                new Integer(numMajor + 1) });
            }
            // The first pointer must be 0 and the last must equal nnz. Together these make the
            // pointer spans cover exactly values[0] through values[nnz - 1].
            if (ja[0] != 0) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "SuperMatrix.PtrRestriction", new Object[] { ptrstring,
                                new Integer(0), new Integer(ja[0]),
                                new Integer(0) });
            }
            if (ja[numMajor] != nnz) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "SuperMatrix.PtrRestriction",
                        new Object[] { ptrstring, new Integer(numMajor),
                                new Integer(ja[numMajor]), new Integer(nnz) });
            }

            // Consecutive pointers must not decrease. Two equal neighbours mark an empty column.
            for (int i = 0; i < numMajor; i++) {
                if (ja[i + 1] < ja[i]) {
                    Messages.throwIllegalArgumentException("com.telvovio.math",
                            "SuperMatrix.NonIncreasingOrder",
                            new Object[] { ptrstring, new Integer(i + 1),
                                    new Integer(i) });
                }
            }

            // Each of the first nnz entries of ia must lie in 0..numMinor-1. Entries past nnz are
            // not examined.
            int numMinor = (storageType == COLUMN_COMPRESSED) ? nrow : ncol;
            for (int i = 0; i < nnz; i++) {
                if (ia[i] < 0 || ia[i] > numMinor - 1) {
                    Messages.throwIllegalArgumentException("com.telvovio.math",
                            "SuperMatrix.IndexOutOfRange",
                            new Object[] { indstring, new Integer(i),
                                    new Integer(ia[i]), new Integer(0),
                                    new Integer(numMinor - 1) });
                }
            }
        }
    }

    /**
     * <b>Inner Class</b><br>
     * The super nodal storage format for the L and U factors obtained from
     * sparse LU factorization.
     * 
     * <p>
     * The pointer locations to the nonzero values and the row indices of each
     * supernodal column are given by nzval_colptr and rowind_colptr
     * respectively. Matrix dimension m by n stored in A.
     * </p>
     * 
     */

    public static class SuperNodal extends SuperMatrix {
        public SuperNodal(int nrows, int ncols, int nnz, double[] values,
                int[] nzval_colptr, int[] rowIndex, int[] rowind_colptr,
                int[] col_to_sup, int[] sup_to_col, int matrixType) {
            super(nrows, ncols, nnz, values, nzval_colptr, rowIndex,
                    rowind_colptr, col_to_sup, sup_to_col, matrixType);
        }

        /**
         * This is the column-to-supernode array, including its trailing supernode-count entry.
         */
        public int[] getSupernodeMapping() {
            return super.getCol_To_Sup();
        }

        /**
         * Returns the count captured at construction from col_to_sup[ncols], or whatever
         * setNumberOfSuperNodes last stored.
         */
        public int getNumberOfSupernodes() {
            return super.getNsuper();
        }

        public void setNumberOfSuperNodes(int nsuper) {
            super.setNsuper(nsuper);
        }

        public int[] getvaluesColumnPtr() {
            return super.getNzval_Colptr();
        }

        public int getvaluesColumnPtr(int index) {
            return super.getNzval_Colptr(index);
        }

        public int[] getRowIndexColumnPtr() {
            return super.getRowind_Colptr();
        }

        public int getRowIndexColumnPtr(int index) {
            return super.getRowind_Colptr(index);
        }

        public int[] getSupernodeMapToColumn() {
            return super.getSup_To_Col();
        }

        @Override
        public int getSup_To_Col(int k) {
            return super.getSup_To_Col(k);
        }
    }

    /**
     * <b>Inner Class</b><br>
     * Column compressed storage format for representing the elements of a
     * sparse matrix.
     * 
     * <p>
     * In this format the columns are indexed by integers stored in begin and
     * end and are stored in the arrays indicated.
     * </p>
     * <p>
     * <b>Note: permuted column format.</b>
     * </p>
     * 
     */

    public static class PermutedColumn extends SuperMatrix {
        /**
         * begin and end are kept as colbeg and colend. colPtr stays null.
         */
        public PermutedColumn(int nrows, int ncols, int nnz, double[] values,
                int[] rowIndex, int[] begin, int[] end, int matrixType) {
            super(nrows, ncols, nnz, values, rowIndex, begin, end, matrixType);
        }

        public int[] getBeginColumn() {
            return super.getColBeg();
        }

        public int[] getEndColumn() {
            return super.getColEnd();
        }
    }

    /**
     * <b>Inner Class</b><br>
     * Dense storage by column in the array instance values.
     * 
     * <p>
     * The leading dimension of values is lda with lda >= nrows. This is the
     * format for the submatrix consisting of the first nrows rows and ncols
     * columns of an lda by ncols dense array.
     * </p>
     */

    public static class Dense extends SuperMatrix {

        public Dense(int nrows, int ncols, double[] values, int lda,
                int matrixType) {
            super(nrows, ncols, values, lda, matrixType);
        }

        /**
         * Works only on the arguments. This instance's own values and lda are not used.
         */
        public void copy(int m, int n, double[] b, int ldb, double[] bx,
                int ldbx) {
            dCopyDenseMatrix(m, n, b, ldb, bx, ldbx);
        }

        @Override
        public int getLda() {
            return super.getLda();
        }
    }

    /**
     * <b>Inner Class</b><br>
     * The row compressed format for representing the elements of a sparse
     * matrix.
     * 
     */

    class RowCompressed extends SuperMatrix {

        public RowCompressed(int nrows, int ncols, int nnz, double[] values,
                int[] colIndex, int[] rowPtr, int matrixType) {
            super(nrows, ncols, nnz, values, rowPtr, colIndex, ROW_COMPRESSED,
                    matrixType);
        }

        /**
         * Converts the arrays passed in, not this instance's own arrays. The result is a new
         * column compressed matrix.
         */
        public SuperMatrix convertToColumnCompressed(int nrows, int ncols,
                int nnz, double[] csrVal, int[] csrColInd, int[] csrIA) {
            return compRowToCompCol(nrows, ncols, nnz, csrVal, csrColInd,
                    csrIA);
        }

        public int[] getColumnIndex() {
            return super.getColind();
        }

        public int[] getRowPtr() {
            return super.getRowptr();
        }
    }

    /**
     * <b>Inner Class</b><br>
     * The column compressed format for representing the elements of a sparse
     * matrix.
     * 
     * <p>
     * In this format the entries of each column start at the position given
     * by the column pointer array.
     * </p>
     * 
     */

    public static class ColumnCompressed extends SuperMatrix {

        /**
         * begin is the column pointer array and needs ncols + 1 entries for checkMatrix to accept
         * it.
         */
        public ColumnCompressed(int nrows, int ncols, int nnz, double[] values,
                int[] rowIndex, int[] begin, int matrixType) {
            super(nrows, ncols, nnz, values, rowIndex, begin, COLUMN_COMPRESSED,
                    matrixType);
        }

        public int getColumnPtr(int index) {
            return super.getColptr(index);
        }

        public int[] getColumnPtr() {
            return super.getColptr();
        }

        public int getRowIndex(int index) {
            return super.getRowind(index);
        }

        public int[] getRowIndex() {
            return super.getRowind();
        }
    }
}
