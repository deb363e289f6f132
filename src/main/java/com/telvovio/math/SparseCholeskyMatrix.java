package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * A sparse matrix in compressed row form. The nonzeros of row r are values[r], with zero-based
 * column numbers in the parallel array index[r]. A row with no nonzeros is null or zero-length,
 * and every method that reads rows handles both.
 */
public class SparseCholeskyMatrix implements Serializable {

/**
 * Changing this value makes previously serialized instances fail to deserialize.
 */
private static final long serialVersionUID = 2432780186961640787L;

    // static fields

    private static final int check = Messages.check(1);

    // data members

    private int[][] index;
    private double[][] values;
    private int nRows, nCols, nNonzeros;

    // constructors
    /**
        Constructs a matrix from index and <code>values</code> arrays. Every
        index/<code>values</code> pair represents a matrix nonzero at position
        (i,j) with <code>index</code> matrix value <code>index[i][j]</code>.
        All the nonzero values are stored in <code>values</code>.
        @param values index/values pair represents a matrix nonzero
        at position (i,j) with value mat.values[i][j].
        @param index index/values pair represents a matrix nonzero at (i,j)
        with <code>index</code> matrix value <code>index[i][j]</code>.
        @param nRows number of rows in the matrix
        @param nCols number of columns in the matrix
        @param nNonzeros number of nonzeros specified
    @throws IllegalArgumentException the number of rows or columns is not
        positive, or the number of nonzeros is negative.
    @see com.telvovio.math.SparseCholeskyMatrix#SparseCholeskyMatrix(double[],int[],int[])
    @see com.telvovio.math.SparseMatrix
    */

    public SparseCholeskyMatrix(double[][] values, int[][] index, int nRows, int nCols, int nNonzeros) {

// direct constructor

        this.values = values;
        this.index = index;
        this.nRows = nRows;
        this.nCols = nCols;
        this.nNonzeros = nNonzeros;

        // Fields are assigned before validation. The arrays are kept by reference, so later
        // changes by the caller show in this matrix. nNonzeros is not checked against the array
        // contents.
        if (nRows <= 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "SparseMatrix.NoOfRowsNotPositive", null);
        }

        if (nCols <= 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "SparseMatrix.NoOfColsNotPositive", null);
        }

        if (nNonzeros < 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "SparseMatrix.NoOfNonzerosNegative", null);
        }
    }


    /**
        Constructs a matrix from IJV format. Every IJV triple
        <code>(i[k], j[k], val[k])</code> represents a matrix element at (i,j)
        with value <code>val[k]</code>. Row and column numbers are one-based.
        @param val IJV triple value
        @param i IJV triple row number
        @param j IJV triple column number
        @see com.telvovio.math.SparseCholeskyMatrix#SparseCholeskyMatrix(double[][],int[][],int,int,int)
        @see com.telvovio.math.SparseMatrix
    */

    public SparseCholeskyMatrix(double[] val, int[] i, int[] j) {

// reformat from IJV format to CRS format

        int nRows = 0;
        int nCols = 0;
        int nNonzeros = 0;
        int j_index = 0;
        int o_index = 0;
        int[] rowPtr = null;
        int[][] index = null;
        double[][] values = null;

        // Input row and column numbers are one-based. The dimensions are the largest numbers seen,
        // so i = {1, 3}, j = {2, 1} gives a 3 by 2 matrix.
        for (int k=0; k<i.length; k++) {
            nRows = Math.max(i[k], nRows);
            nCols = Math.max(j[k], nCols);
        }

        // i, j and val are read at the same k, so i and j must be at least as long as val.
        nNonzeros = val.length;
        // rowPtr first counts the entries in each row to size that row. After the reset below, it
        // holds the next write position in each row.
        rowPtr = new int[nRows];
        BLAS.set(nRows, 0, rowPtr, 0);
        index = new int[nRows][];
        values = new double[nRows][];

        for (int k=0; k<nNonzeros; k++) {
            rowPtr[i[k]-1]++;
        }

        for (int k=0; k<nRows; k++) {
            if (rowPtr[k]>0) {
                index[k] = new int[rowPtr[k]];
                values[k] = new double[rowPtr[k]];
            } else {
                // Rows with no entries are left null.
                index[k] = null;
                values[k] = null;
            }
        }

        // The counts were only needed for allocation; clearing them turns rowPtr into per-row fill
        // cursors.
        BLAS.set(nRows, 0, rowPtr, 0);
        for (int k=0; k<nNonzeros; k++) {
            o_index = i[k]-1;
            // Stored column numbers are zero-based. Entries keep their input order within a row,
            // and a repeated (i, j) pair is stored twice rather than summed.
            j_index = j[k]-1;
            index[o_index][rowPtr[o_index]] = j_index;
            // The cursor advances only after both the column and the value are written to the same
            // slot.
            values[o_index][rowPtr[o_index]++] = val[k];
        }

        this.nRows = nRows;
        this.nCols = nCols;
        this.nNonzeros = nNonzeros;
        this.values = values;
        this.index = index;

    }


    /**
        Computes the product <code>A*B</code> of two sparse matrices,
        where

        <ul>
        <li>m is the number of rows in <code>A</code></li>
        <li>k is th number of columns in <code>A</code> and the number
            of rows in <code>B</code></li>
        <li>n is the number of columns in <code>B</code></li>
        </ul>

        @param a a <code>SparseCholeskyMatrix</code> object m by k.
        @param b a <code>SparseCholeskyMatrix</code> object k by n.
        @return an <code>SparseCholeskyMatrix</code> object of size m by n.
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(double[],com.telvovio.math.SparseCholeskyMatrix)
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(com.telvovio.math.SparseCholeskyMatrix,double[])
    @throws IllegalArgumentException the other & this matrix are
        inconsistent.
    */

    public static SparseCholeskyMatrix multiply(
        SparseCholeskyMatrix a, SparseCholeskyMatrix b) {

        double[][] valuesc = null;
        int[][] indexc = null;
        int v = 0;
        double aVal = 0.;
        int alen = 0;
        int blen = 0;
        int nNonzerosC = 0;

        int nRowsA = a.getNumberOfRows();
        int nColsA = a.getNumberOfColumns();
        int nRowsB = b.getNumberOfRows();
        int nColsB = b.getNumberOfColumns();

        if (nColsA != nRowsB) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.InconsistentMM", null);
        }

        // The work arrays are sized by the columns of B, since a result row cannot touch more than
        // nColsB distinct columns.
        double[] sparse = new double[nColsB];
        valuesc = new double[nRowsA][];
        indexc = new int[nRowsA][];

// set the nonzero flags to -1

        int j = 0;
        // nzo maps a column of the result row to its slot in sparse and jnz, with -1 meaning not
        // seen yet. jnz lists the touched columns in first-touch order, so only those need
        // resetting after each row.
        int[] nzo = new int[nColsB];
        int[] jnz = new int[nColsB];

        BLAS.set(nColsB, 0., sparse, 0);
        BLAS.set(nColsB, -1, nzo, 0);

// compute rows of A*B

        for (int i=0; i<nRowsA; i++) {

// accumulate row i of A*B

            double[] aj = a.values[i];
            int[] ia = a.index[i];
            int nnz = 0;
            if (aj != null) {

                alen = aj.length;
                for (int jj=0; jj<alen; jj++) {

                    j = ia[jj];
                    aVal = aj[jj];
                    // Rows of B are indexed by A's column numbers, which the dimension check above
                    // keeps within B's row count.
                    double[] bj = b.values[j];
                    int[] ib = b.index[j];

                    if (ib != null) {
                        blen = ib.length;
                        for (int k=0; k<blen; k++) {
                            int jcol = ib[k];
                            if (nzo[jcol]==-1) {
                                // This slot may still hold a value from an earlier row, so it is
                                // assigned rather than added to.
                                sparse[nnz] = aVal*bj[k];
                                jnz[nnz] = jcol;
                                nzo[jcol] = nnz;
                                nnz++;
                            } else {
                                sparse[nzo[jcol]] += aVal*bj[k];
                            }
                        }
                    }
                }
            }

// convert from sparse to packed form

            v = 0;
            int count = 0;

            for (int k=0; k<nnz; k++) {
                // Products that cancel to exactly zero are dropped, so nNonzerosC can be smaller
                // than the number of touched columns. Columns within a result row follow
                // first-touch order and are not sorted.
                if (sparse[k]!=0.) {
                    nNonzerosC++;
                    v++;
                }
                // Flags are reset here, in the counting pass, because the copy loop below may
                // break early. Every column touched in this row must be back at -1 before the next
                // row starts.
                nzo[jnz[k]] = -1;
            }

            double[] rowValues = new double[v];
            int[] rowColumns = new int[v];

            for (int k=0; k<nnz; k++) {
                if (sparse[k]!=0.) {
                    rowColumns[count] = jnz[k];
                    rowValues[count++] = sparse[k];
                }
                if (count==v) {
                    break;
                }
            }

            valuesc[i] = rowValues;
            indexc[i] = rowColumns;
        }

        return new SparseCholeskyMatrix(valuesc, indexc, nRowsA, nColsB, nNonzerosC);
    }


    /**
        Computes the product of a matrix and a vector. The method
        <code> mult</code> computes the product <code>y = A*b</code>,
        where <code>b</code> is an array of length <code>n</code>,
        and <code>y</code> is an array of length <code>m</code>.

        @param a a sparse matrix of dimension m by n.
        @param b a vector of dimension n.
        @return an array of length <code>m</code>.
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(double[],com.telvovio.math.SparseCholeskyMatrix)
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(com.telvovio.math.SparseCholeskyMatrix,com.telvovio.math.SparseCholeskyMatrix)
    @throws IllegalArgumentException the other & this matrix are
        inconsistent.
    */

    public static double[] multiply(
        SparseCholeskyMatrix a, double[] b) {

        double [] c = null;
        int m = a.getNumberOfRows();
        int n = a.getNumberOfColumns();

        // b must match the column count, and the result has one entry per row.
        if (b==null || b.length != n) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.InconsistentMV", null);
        }

 // check that matrix data is consistent

        a.checkMatrix();
        c = new double[m];

// reinitialization

        double[] coljj = null;
        int[] indj = null;
        int len = 0;

        BLAS.set(m, 0., c, 0);

// compute rows of c

        for (int i=0; i<m; i++) {
            coljj = a.values[i];
            indj = a.index[i];
            if (coljj != null) {
                len = coljj.length;
                for (int j=0; j<len; j++) {
                    // Column numbers in index are zero-based and are used directly as positions in
                    // b.
                    c[i] += (coljj[j]) * (b[indj[j]]);
                }
            }
        }

        return c;
    }


    /**
        Computes the product of a vector and a matrix. The method
        <code> mult</code> computes the product <code>y' = b'*A</code>,
        where <code>b</code> is an array of length <code>m</code>,
        and <code>y</code> is an array of length <code>n</code>.

        @param a a sparse matrix of dimension m by n.
        @param b a vector of dimension m.
        @return an array of length <code>n</code>.
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(com.telvovio.math.SparseCholeskyMatrix,double[])
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(com.telvovio.math.SparseCholeskyMatrix,com.telvovio.math.SparseCholeskyMatrix)
    @throws IllegalArgumentException the other & this matrix are
        inconsistent.
    */

    public static double[] multiply(
        double[] b, SparseCholeskyMatrix a) {

    // compute c = b'*A

    // a is m by n

        int m = a.getNumberOfColumns();
        // Here m is the number of columns and n the number of rows of a. So b needs one entry per
        // row, and the result has one entry per column.
        int n = a.getNumberOfRows();
        double[] c = null;

        if (b==null || b.length!=n) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.InconsistentVM", null);
        }

        c = new double[m];

        double[] coljj = null;
        int[] indj = null;
        int len = 0;
        double bi = 0.;

        BLAS.set(m, 0., c, 0);

        for (int i=0; i<n; i++) {
            coljj = a.values[i];
            indj = a.index[i];
            if (coljj != null) {
                len = coljj.length;
                bi = b[i];
                for (int j=0; j<len; j++) {
                    // Each entry of row i is scattered into the result at its column, scaled by
                    // b[i].
                    c[indj[j]] += coljj[j]*bi;
                }
            }
        }

        return c;
    }


    /**
        Computes the product of a symmetric matrix and a vector.

        @param a an n by n sparse lower triangular SparseCholeskyMatrix.
        @param b a vector of dimension n.
        @return an array of length <code>n</code>.
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(double[],com.telvovio.math.SparseCholeskyMatrix)
        @see com.telvovio.math.SparseCholeskyMatrix#multiply(com.telvovio.math.SparseCholeskyMatrix,com.telvovio.math.SparseCholeskyMatrix)
        @see java.lang.IllegalArgumentException
    @throws IllegalArgumentException the other & this matrix are
        inconsistent.
    */

    public static double[] multiplySymmetric(
        SparseCholeskyMatrix a, double[] b) {

        int nr = a.getNumberOfRows();
        int nc = a.getNumberOfColumns();

// check that the matrix object is square and lower triangular

        a.checkSquareMatrix();
        a.checkLowerTriangularMatrix();

        if (b==null || b.length!=nc) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.InconsistentMV", null);
        }

        double[] c = new double[nr];
        double[] row = null;
        int[] indRow = null;
        int len = 0;

        BLAS.set(nr, 0., c, 0);

// compute the rows of the matrix

        for (int i=0; i<nr; i++) {
            row = a.values[i];
            indRow = a.index[i];
            if (row != null) {
                len = row.length;
                for (int j=0; j<len; j++) {
                    c[i] += row[j] * b[indRow[j]];
                    // Only the lower triangle is stored, so each off-diagonal entry (i, c) also
                    // stands for its mirror (c, i). For a stored 5 at (2,0): c[2] += 5*b[0] and
                    // c[0] += 5*b[2]. Diagonal entries are counted once.
                    if (i!=indRow[j]) {
                        c[indRow[j]] += row[j] * b[i];
                    }
                }
            }
        }

// returns the product

        return c;
    }


    /**
        Calculates C = alpha <code>*A + beta*B</code>. Note that <code>A and B</code>
        must have the same dimension.

     @param alpha scale factor for a
     @param beta scale factor for b
     @param a the matrix A
     @param b the matrix B
     @return an SparseCholeskyMatrix matrix which is the sum of two matrices
     @throws IllegalArgumentException the other & this matrix are
       inconsistent.
    */

    public static SparseCholeskyMatrix add(double alpha, double beta,
        com.telvovio.math.SparseCholeskyMatrix a,
        com.telvovio.math.SparseCholeskyMatrix b) {

 // Add two sparse matrices

        int nr1 = a.getNumberOfRows();
        int nc1 = a.getNumberOfColumns();
        int nr2 = b.getNumberOfRows();
        int nc2 = b.getNumberOfColumns();
        if (nr1 != nr2 || nc1 != nc2) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.Size", null);
        }

        int nnz = 0;
        int jnnz = 0;

        int[][] resultIndex = new int[nr1][];
        double[][] resultValues = new double[nr1][];

        int[] rowColumns = null;
        double[] rowValues = null;

// check for alpha and beta equal to 0

        if (alpha == 0. && beta == 0.) {
            // With both factors zero, every row stays null and the count is 0.
            return new SparseCholeskyMatrix(resultValues, resultIndex, nr1, nc1, 0);
        }

        if (alpha == 0.) {
            for (int i=0; i<nr2; i++) {
                if (b.values[i] != null) {
                    int blen = b.values[i].length;
                    rowValues = new double[blen];
                    rowColumns = new int[blen];
                    for (int j=0; j<blen; j++) {
                        rowValues[j] = beta*b.values[i][j];
                        rowColumns[j] = b.index[i][j];
                    }
                    resultValues[i] = rowValues;
                    resultIndex[i] = rowColumns;
                    rowValues = null;
                    rowColumns = null;
                }
            }
            // The count is taken from B unchanged. Entries are scaled but none are dropped here,
            // unlike the general case below.
            return new SparseCholeskyMatrix(resultValues, resultIndex, nr2, nc2, b.nNonzeros);
        }

// check for beta 0

        if (beta == 0.) {
            for (int i=0; i<nr1; i++) {
                if (a.values[i] != null) {
                    int alen = a.values[i].length;
                    rowValues = new double[alen];
                    rowColumns = new int[alen];
                    for (int j=0; j<alen; j++) {
                        rowValues[j] = alpha*a.values[i][j];
                        rowColumns[j] = a.index[i][j];
                    }
                    resultValues[i] = rowValues;
                    resultIndex[i] = rowColumns;
                    rowValues = null;
                    rowColumns = null;
                }
            }
            return new SparseCholeskyMatrix(resultValues, resultIndex, nr1, nc1, a.nNonzeros);
        }

 // fill sparse array

        double[] sparse = new double[nc1];
        int[] nzo = new int[nc1];
        int[] jnz = new int[nc1];
        // nzo must start at -1. sparse needs no clearing, because a new slot is always assigned
        // before anything is added to it.
        BLAS.set(nc1, -1, nzo, 0);

        for (int i=0; i<nr1; i++) {
            nnz = 0;

 // row i of A in sparse format

            double[] colkk = a.values[i];
            int[] indk = a.index[i];

 // load row into sparse vector
 // scale jth element of matrix by alpha in sparse vector

            if (colkk != null) {
                int len1 = colkk.length;
                for (int j=0; j<len1; j++) {
                    int jjnz = indk[j];
                    // Entries of A's row are placed without consulting nzo. A column repeated
                    // within a row of A therefore gets two slots, and nzo points at the later one,
                    // which is where B's value is merged.
                    sparse[nnz] = alpha*colkk[j];
                    jnz[nnz] = indk[j];
                    nzo[jjnz] = nnz;
                    nnz++;
                }
            }

// row i of B in sparse format

            double[] colll = b.values[i];
            int[] indl = b.index[i];

 // add entry jk() = jj in b, to sparse entry jnz[jjnz] = jk()

            if (colll != null) {
                int len2 = colll.length;
                for (int j=0; j<len2; j++) {
                    int jjnz = indl[j];
                    double bijj = colll[j];
                    int jnjj = -1;

                    if (nzo[jjnz]<0) {
                        sparse[nnz] = beta*bijj;
                        jnz[nnz] = jjnz;
                        nzo[jjnz] = nnz;
                        nnz++;
                    } else {
                        jnjj = nzo[jjnz];
                        sparse[jnjj] += beta*bijj;
                    }
                }
            }

 // count the nonzero entries of row i of C and reset the flags

            int nz = 0;
            for (int j=0; j<nnz; j++) {
                // Entries where alpha*a and beta*b cancel to exactly zero are dropped, and jnnz
                // counts only the kept ones.
                if (sparse[j]!=0.) {
                    nz++;
                    jnnz++;
                }
                // The same reset-before-break rule as in multiply applies: nzo must be all -1
                // again before the next row.
                nzo[jnz[j]] = -1;
            }

 // load sparse row into rowValues and rowColumns for row i.

            rowValues = new double[nz];
            rowColumns = new int[nz];
            int count = 0;

            for (int j=0; j<nnz; j++) {
                if (sparse[j]!=0.) {
                    rowValues[count] =sparse[j];
                    rowColumns[count++] = jnz[j];
                }
                if (count==nz) {
                    break;
                }
            }

 // store row i of C

            resultIndex[i] = rowColumns;
            resultValues[i] = rowValues;

        }

 // return sparse matrix object

        return new SparseCholeskyMatrix(resultValues, resultIndex, nr1, nc1, jnnz);
    }


    /**
        Returns the transpose of this matrix object A<sup>T</sup>, where
        the input matrix is given by A.

        @return an SparseCholeskyMatrix object which is the transpose of this matrix
    */

    public SparseCholeskyMatrix transpose() {

// find the new SparseCholeskyMatrix object t(A)
// based on principle that matrix m is m by n  t(m) is n by m

        int i, j, jj;
        int[] indTemp = null;
        double[][] oValues = this.values;
        int[][] oIndex = this.index;

// dimensions of this matrix

        int nr = this.nRows;
        int nc = this.nCols;
        int nnz = this.nNonzeros;

        indTemp = new int[nc];
        double[][] rValues = new double[nc][];
        int[][] rIndex = new int[nc][];


// first determine the number of non-zero elements
// in each row of the transpose

        for (i=0; i<nr; i++) {
            if (oValues[i] != null) {
                jj = oValues[i].length;
                for (j=0; j<jj; j++) {
                    indTemp[oIndex[i][j]]++;
                }
            }
        }

 // allocate a new value and index array

        for (i=0; i<nc; i++) {
            // Columns with no entries become null rows in the transpose.
            if (indTemp[i]>0) {
                rValues[i] = new double[indTemp[i]];
                rIndex[i] = new int[indTemp[i]];
            }
        }

// transpose the matrix

        BLAS.set(nc, 0, indTemp, 0);

        // indTemp now serves as the fill position for each transposed row. Scanning source rows in
        // order leaves the row numbers in each transposed row ascending.
        for (i=0; i<nr; i++) {
            if (oValues[i] != null) {
                jj = oValues[i].length;
                for (j=0; j<jj; j++) {
                    rValues[oIndex[i][j]][indTemp[oIndex[i][j]]] = oValues[i][j];
                    rIndex[oIndex[i][j]][indTemp[oIndex[i][j]]] = i;
                    indTemp[oIndex[i][j]]++;
                }
            }
        }

        // nr and nc swap, and the nonzero count carries over unchanged.
        return new SparseCholeskyMatrix(rValues, rIndex, nc, nr, nnz);
    }


    /**
        Returns the Frobenius norm of this matrix.

        @return Frobenius norm of this matrix
    */

    public double frobeniusNorm() {

        double norm = 0.;
        int i = 0;

        int nnz = this.nNonzeros;

        // This relies on the stored count, so a matrix built with nNonzeros 0 returns 0 whatever
        // its arrays hold.
        if (nnz==0) {
            return 0.;
        }

        double[][] list = this.values;
        int nr = this.nRows;
        // Above 1000 rows the loop is unrolled by four. The first nr % 4 rows are done alone so
        // the rest split evenly. For example, nr = 1003 gives rr = 3: rows 0..2 first, then
        // 3..1002 in groups of four, so i + 3 never passes nr - 1.
        int rr = nr%4;

        if (nr>1000) {

 // Loop unrolled i

        for (i=0; i<rr; i++) {
            if (list[i] != null) {
                int len1 = list[i].length;
                for (int j=0; j<len1; j++) {
                    norm += list[i][j]*list[i][j];
                }
            }
        }

        for (i=rr; i<nr; i+=4) {
            if (list[i] != null) {
                int len1 = list[i].length;
                for (int j=0; j<len1; j++) {
                    norm += list[i][j]*list[i][j];
                }
            }
            if (list[i+1] != null) {
                int len2 = list[i+1].length;
                for (int j=0; j<len2; j++) {
                    norm += list[i+1][j]*list[i+1][j];
                }
            }
            if (list[i+2] != null) {
                int len3 = list[i+2].length;
                for (int j=0; j<len3; j++) {
                    norm += list[i+2][j]*list[i+2][j];
                }
            }
            if (list[i+3] != null) {
                int len4 = list[i+3].length;
                for (int j=0; j<len4; j++) {
                    norm += list[i+3][j]*list[i+3][j];
                }
            }
        }
    } else {

        for (i=0; i<nr; i++) {
            if (list[i] != null) {
                int len = list[i].length;
                for (int j=0; j<len; j++) {
                    norm += list[i][j]*list[i][j];
                }
            }
        }
    }

    return Math.sqrt(norm);
    }


    /**
        Returns the infinity norm of this matrix.

        @return the infinity norm of this matrix
    */

    public double infinityNorm() {

        double row = 0.;
        // The result is the largest sum of absolute values over a row. norm starts at 0, so it
        // stays 0 when every row is null or empty.
        double norm = 0.;
        int i = 0;

        int nnz = this.nNonzeros;

        if (nnz==0) {
            return 0.;
        }

        double[][] list = this.values;
        int nr = this.nRows;
        // The same unrolling by four as in frobeniusNorm, with the first nr % 4 rows handled
        // alone.
        int rr = nr%4;

        if (nr>1000) {

 // Loop unrolled i

        for (i=0; i<rr; i++) {
            row = 0.;
            if (list[i] != null) {
                int len1 = list[i].length;
                for (int j=0; j<len1; j++) {
                    row += Math.abs(list[i][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
        }

        for (i=rr; i<nr; i+=4) {
            row = 0.;
            if (list[i] != null) {
                int len1 = list[i].length;
                for (int j=0; j<len1; j++) {
                    row += Math.abs(list[i][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
            row = 0.;
            if (list[i+1] != null) {
                int len2 = list[i+1].length;
                for (int j=0; j<len2; j++) {
                    row += Math.abs(list[i+1][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
            row = 0.;
            if (list[i+2] != null) {
                int len3 = list[i+2].length;
                for (int j=0; j<len3; j++) {
                    row += Math.abs(list[i+2][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
            row = 0.;
            if (list[i+3] != null) {
                int len4 = list[i+3].length;
                for (int j=0; j<len4; j++) {
                    row += Math.abs(list[i+3][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
        }

         // else rows not unrolled

    } else {

        for (i=0; i<nr; i++) {
            row = 0.;
            if (list[i] != null) {
                int len = list[i].length;
                for (int j=0; j<len; j++) {
                    row += Math.abs(list[i][j]);
                }
                if (row>norm) {
                    norm = row;
                }
            }
        }
    }

    return norm;
    }


    /**
        Returns the one norm of this matrix.

        @return one norm of this matrix
    */

    public double oneNorm() {

        int nnz = this.nNonzeros;
        if (nnz==0) {
            return 0.;
        }

        double norm = 0.;
        double[][] list = this.values;
        int[][] ind = this.index;
        int nr = this.nRows;
        int nc = this.nCols;
        // sum[c] collects the absolute values in column c, and the norm is the largest column sum.
        double[] sum = new double[nc];
        int i = 0;
        // The same unrolling by four as in frobeniusNorm.
        int rr = nr%4;
        BLAS.set(nc, 0., sum, 0);

        if (nr>1000) {

 // Loop unrolled i

            for (i=0; i<rr; i++) {
                if (list[i] != null) {
                    int len1 = list[i].length;
                    for (int j=0; j<len1; j++) {
                        sum[ind[i][j]] += Math.abs(list[i][j]);
                    }
                }
            }

            for (i=rr; i<nr; i+=4) {
                if (list[i] != null) {
                    int len1 = list[i].length;
                    for (int j=0; j<len1; j++) {
                        sum[ind[i][j]] += Math.abs(list[i][j]);
                    }
                }
                if (list[i+1] != null) {
                    int len2 = list[i+1].length;
                    for (int j=0; j<len2; j++) {
                        sum[ind[i+1][j]] += Math.abs(list[i+1][j]);
                    }
                }
                if (list[i+2] != null) {
                    int len3 = list[i+2].length;
                    for (int j=0; j<len3; j++) {
                        sum[ind[i+2][j]] += Math.abs(list[i+2][j]);
                    }
                }
                if (list[i+3] != null) {
                    int len4 = list[i+3].length;
                    for (int j=0; j<len4; j++) {
                        sum[ind[i+3][j]] += Math.abs(list[i+3][j]);
                    }
                }
            }

// rows not unrolled

        } else {

            for (i=0; i<nr; i++) {
                if (list[i] != null) {
                    int len = list[i].length;
                    for (int j=0; j<len; j++) {
                        sum[ind[i][j]] += Math.abs(list[i][j]);
                    }
                }
            }
        }

        // ismax returns a one-based position
        i = BLAS.ismax(nc, sum, 0, 1);

        norm = sum[i-1];

        return norm;
    }


    /**
        Returns the number of nonzeros in this matrix.

        @return the number of nonzeros in this matrix
        @see com.telvovio.math.SparseMatrix#getNumberOfNonzeros()
    */

    public int getNumberOfNonzeros() {
        return this.nNonzeros;
    }


    /**
        Returns the number of rows in this matrix.

        @return the number of rows in this matrix
        @see com.telvovio.math.SparseMatrix#getNumberOfRows()
    */

    public int getNumberOfRows() {
        return this.nRows;
    }


    /**
        Returns the number of columns in this matrix.

        @return the number of columns in this matrix
        @see com.telvovio.math.SparseMatrix#getNumberOfColumns()
    */

    public int getNumberOfColumns() {
        return this.nCols;
    }


    /**
        Returns the value of nonzero element <code>col</code> in row
        <code>row</code>.
        @param row row number of requested element
        @param col position of the nonzero element within the row
        @return the value of nonzero element <code>col</code> in row <code>row</code>
        @see com.telvovio.math.SparseMatrix#getValue(int,int)
    */

    public double getValue(int row, int col) {
        // col is a position among the row's stored entries, not a column number. getIndex with the
        // same arguments gives the column.
        return this.values[row][col];
    }


    /**
        Returns of the column number of nonzero element <code>col</code> in row
        <code>row</code> of the sparse CRS matrix.
        @param row row number of requested element
        @param col nth nonzero element in a row 0 &le; n <code>nCol</code>
        @return the column number of the nonzero value in row <code>row</code>
        @see #getValue(int,int)
        @see #getNumberOfNonzeros()
        @see #getNumberOfColumns()
        @see #getNumberOfRows()
        @see com.telvovio.math.SparseMatrix#getIndex(int,int)
    */

    public int getIndex(int row, int col) {
        return this.index[row][col];
    }


    /**
        Returns the row of values for row <code>row</code>.

        @param row row number of requested element
        @return the row of values for row <code>row</code>
        @see com.telvovio.math.SparseMatrix#getRowOfValues(int)
    */

    public double[] getRowOfValues(int row) {
        // Returns the stored array itself, so changes by the caller alter this matrix. A row with
        // no entries may come back null.
        return this.values[row];
    }


    /**
        Returns the row of column numbers for row <code>row</code>.

        @param row row number of requested element
        @return the row of column numbers for row <code>row</code>
        @see com.telvovio.math.SparseMatrix#getIndexRow(int)
    */

    public int[] getIndexRow(int row) {
        // Returns the stored array itself, so changes by the caller alter this matrix.
        return this.index[row];
    }


    /**
        Returns a reference of the two-dimensional <code>values</code> array
        in this matrix.

        @return a reference of the two-dimensional <code>values</code> array
        @see com.telvovio.math.SparseMatrix#getValueArray()
    */

    public double[][] getValueArray() {
        // Returns the stored array itself, so changes by the caller alter this matrix.
        return this.values;
    }


    /**
        Returns the the two-dimensional <code>Index</code> array in this matrix, containing
        the column number of each nonzero element. This method with {@link #getValueArray()
        getValueArray} is useful for implementing iterative methods. Each row
        may contain an arbitrary number of elements.

        @return the two-dimensional <code>Index</code> array in this matrix
        @see #getValue(int,int)
        @see #getNumberOfNonzeros()
        @see #getNumberOfColumns()
        @see #getNumberOfRows()
        @see com.telvovio.math.SparseMatrix#getIndexArray()
        */

    public int[][] getIndexArray() {
        // Returns the stored array itself. Column numbers in it are zero-based.
        return this.index;
    }


    /**
        Checks that the matrix has consistent dimensions and class data.
    */

    public void checkMatrix() {

        // Only the dimensions and the count are examined; the index and values arrays are not.
        int nr = this.nRows;
        int nc = this.nCols;
        int nnz = this.nNonzeros;

        if (nr <= 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.NoOfRowsNotPositive", null);
        }

        if (nc <= 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Matrix.NoOfColsNotPositive", null);
        }

        if (nnz < 0) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "SparseMatrix.NoOfNonzerosNegative", null);
        }
    }


    /**
        Check the marix object for square matrix.

    @throws IllegalArgumentException the matrix is not square.
    */

    public void checkSquareMatrix() {

// check that nRows and nCols are equal

        if (nRows!=nCols) {
            Messages.throwIllegalArgumentException(
                 "com.telvovio.math", "Matrix.NotSquare", null);
        }
    }


    /**
        Checks that matrix is lower triangular. All the nonzero elements
        of the matrix are in the lower triangular part.

    @throws IllegalArgumentException the input matrix is not lower triangular.
    @see com.telvovio.math.SparseCholeskyMatrix#SparseCholeskyMatrix(double[],int[],int[])
    */
    public void checkLowerTriangularMatrix() {

// find the non-zero elements in each row
// if the column number is greater than the
// row number its a non-zero element in the
// uppertriangular part of the matrix

        int[][] ind = this.index;
        int nr = this.nRows;

        for (int i=0; i<nr; i++) {
            if (ind[i] != null) {
                int len = ind[i].length;
                for (int j=0; j<len; j++) {
                    // A column number greater than the row number lies above the diagonal, while
                    // diagonal entries pass. The reported value is looked up by position j within
                    // row i.
                    if (i< ind[i][j]) {
                        Messages.throwIllegalArgumentException(
                            "com.telvovio.math", "SparseMatrix.NonzeroInUpperTriangle", new Object[] { new Integer(i), new Integer(ind[i][j]),
                            new Double(this.getValue(i, j))});
                    }
                }
            }
        }
    }
}
