package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Provides static methods to perform various operations on double matrices.  The
 * class provides methods to check the consistency of arguments representing matrices,
 * performs matrix arithmetic, and compute 1-norm, Forbenius Norm, and infinity Norm of
 * a matrix.
 *
 */
public class Matrix {

    /**
     * Runs once when the class is loaded, because it is a static initializer.
     */
    private static final int initCheck = Messages.check(0);

    /**
     * All members are static, so the class is never instantiated.
     */
    private Matrix() { }

    /** Checks the validity of a matrix representation.
     *
     * @param a    a matrix to be checked
     * @exception  IllegalArgumentException if <code>a</code> does not have the rows
     *                  the same length
     */
    public static void checkMatrix(double[][] a) {
        // An empty array passes because the loop never runs. A row that is null throws a
        // NullPointerException rather than the IllegalArgumentException.
        int nRows = a.length;
        for (int i=1; i < nRows; i++) {
            // Every row is compared with row 0, so a ragged array fails at the first row whose
            // length differs.
            if (a[i].length != a[0].length) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows" ,
                    null);
            }
        }
    }

    /**
     * Same check as {@link #checkMatrix(double[][])}.
     */
    public static void CheckMatrix(double[][] a) {
        int nRows = a.length;
        for (int i=1; i < nRows; i++) {
            if (a[i].length != a[0].length) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows" ,
                    null);
            }
        }
    }

    /** Checks the validity of a square matrix representation.
     *
     * @param a    a matrix to be checked
     * @exception  IllegalArgumentException if <code>a</code> is not square
     */
    public static void checkSquareMatrix(double[][] a) {
        // This reads a[0] before any row check, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        if (a.length != a[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare" , null);
        }
        int nRows = a.length;
        for (int i=1; i < nRows; i++) {
            if (a[i].length != a[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare" , null);
            }
        }
    }

    /**
     * Same check as {@link #checkSquareMatrix(double[][])}.
     */
    public static void CheckSquareMatrix(double[][] a) {
        if (a.length != a[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare" , null);
        }
        int nRows = a.length;
        for (int i=1; i < nRows; i++) {
            if (a[i].length != a[0].length) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare" , null);
            }
        }
    }

    /** Returns the transpose of a matrix.
     *
     * @param a          the matrix to transpose
     * @return The transpose of the input matrix, a.
     */
    public static double[][] transpose (double[][] a) {
        // This requires at least one row. A matrix whose rows have length zero gives a result with
        // no rows.
        checkMatrix(a);
        int nRows = a.length;
        int nCols = a[0].length;
        double[][] b = new double[nCols] [nRows];
        for (int j=0; j < nCols; j++) {
            for (int i=0; i < nRows; i++) {
                b[j] [i] = a[i] [j];
            }
        }
        return b;
    }

    /** Returns a matrix-vector product.
     *
     * @param x    the first argument of the multiplication, m-vector <code>x</code>.
     * @param a    the second argument of the multiplication, m x n matrix <code>a</code>.
     * @return   the n-vector product y, <code>y = x times a</code>.
     */
    public static double[] multiply(double[] x, double[][] a) {
        checkMatrix(a);
        int nRows = a.length;           // a is nrows by ncols
        int nCols = a[0].length;
        if (x.length != nRows) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentVM", null);
        }
        // New Java arrays start at zero, so each y[j] starts as an empty sum before accumulating.
        double[] y = new double[nCols];
        for (int j=0; j < nCols; j++) {
            for (int  i=0; i <nRows; i++) {
                y[j] += x[i]*a[i] [j];
            }
        }
        return y;
    }

    /** Returns a matrix-vector product.
     *
     * @param a    the first argument of the multiplication, m x n matrix <code>a</code>.
     *             matrix.
     * @param x    the second argument of the multiplication, n-vector <code>x</code>.
     * @return y   the m-vector product y, <code>a times x</code>.
     */
    public static double[] multiply(double[][] a, double[] x) {
        checkMatrix(a);
        int nRows = a.length;           // a is nrows by ncols
        int nCols = a[0].length;
        if (x.length != nCols) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", null);
        }
        double[] y = new double[nRows];
        for (int i=0; i < nRows; i++) {
            for (int j=0; j < nCols; j++) {
                y[i] += a[i] [j]*x[j];
            }
        }
        return y;
    }

    /** Returns a matrix multiplication.
     *
     * @param a    the matrix product, m x u matrix <code>a</code>.
     * @param b    the matrix product, u x n matrix <code>b</code>.
     * @return c   the m x n matrix product c, <code>c = a times b</code>.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        checkMatrix(a);
        int i, j, k;
        int m = a.length;           // a is m by l
        int l = a[0].length;
        checkMatrix(b);
        int u = b.length;           // b is u by n
        int n = b[0].length;
        // The inner dimensions must agree: a's column count must equal b's row count.
        if (l != u) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMM", null);
        }
        double sum;
        double[][] c = new double[m][n];
        // Transposing b makes each dot product walk two contiguous rows instead of striding down a
        // column of b.
        double[][] bTrans = transpose(b);

        // c is filled in 20 by 20 tiles. For example, m = 45 gives row blocks 0-19, 20-39 and
        // 40-44.
        int blockSize = 20;
        int ii, jj, length;
        //  Divide matrix into blocks - very simplistic!
        for (ii = 0; ii < m; ii += blockSize) {
            length = Math.min(ii + blockSize, m);
            for (jj = 0; jj < n; jj += blockSize) {
                int jmax = Math.min(jj + blockSize, n);
                for (i = ii; i < length; i++) {
                    double[] lookA = a[i];
                    double[] lookc = c[i];
                    for (j = jj; j < jmax; j++) {
                        double[] lookB = bTrans[j];
                        sum = 0.;
                        for (k = 0; k < l; k++) {
                            sum += lookA[k]*lookB[k];
                        }
                        // Each c[i][j] is visited exactly once, so += onto the zeroed array acts
                        // as an assignment.
                        lookc[j] += sum;
                    }
                }
            }
        }
        return c;
    }

    /** Returns the sum of two matrices.
     *
     * @param a    the first matrix to add, m x n matrix <code>a</code>.
     * @param b    the second matrix to add, m x n matrix <code>b</code>.
     * @return c   the  m x n matrix sum c, <code>c = a + b </code>.
     */
    public static double[][] add(double[][] a, double[][] b) {
        checkMatrix(a);
        int m = a.length;
        int n = a[0].length;
        checkMatrix(b);
        int p = b.length;
        int q = b[0].length;
        // Both matrices must have exactly the same shape, not merely the same number of elements.
        if (m != p || n != q) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", null);
        }
        double[][] c = new double[m][n];
        for (int i=0; i < m; i++) {
            for (int j=0; j < n; j++) {
                c[i] [j] = a[i] [j] + b[i] [j];
            }
        }
        return c;
    }

    /** Returns the difference of two matrices.
     *
     * @param a    the first matrix to be subtracted, m x n matrix <code>a</code>.
     * @param b    the second matrix to be subtracted, m x n matrix <code>b</code>.
     * @return c   the  m x n matrix difference c, <code>c = a - b </code>.
     */
    public static double[][] subtract(double[][] a, double[][] b) {
        checkMatrix(a);
        int m = a.length;
        int n = a[0].length;
        checkMatrix(b);
        int p = b.length;
        int q = b[0].length;
        if (m != p || n != q) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", null);
        }
        double[][] c = new double[m][n];
        for (int i=0; i < m; i++) {
            for (int j=0; j < n; j++) {
                c[i] [j] = a[i] [j] - b[i] [j];
            }
        }
        return c;
    }

    /** Returns the 1-norm of a matrix.
     *
     * @param a    the m x n matrix to be used.
     * @return  result  the  1-norm of the m x n matrix <code>a</code>,
     * <code><sup>1</sup>||a||<sup>1</sup> </code>.
     */
     public static double oneNorm(double[][] a)  {
        checkMatrix(a);
        int nRows = a.length;
        int nCols = a[0].length;
        double result = 0.;
        // This is the largest absolute column sum. For example, [[1,-2],[3,4]] has column sums 4
        // and 6, so it returns 6.
        for (int j=0; j < nCols; j++) {
            double sum = 0.;
            for (int i=0; i < nRows; i++) {
                sum += Math.abs(a[i] [j]);
            }
            if (sum > result) {
                result = sum;
            }
        }
        return result;
    }

    /** Returns the Frobenius norm of a matrix.
     *
     * @param a    the m x n matrix to be used.
     * @return result   the  Frobenius norm of the m x n matrix <code>a</code>,
     * <code><sup>F</sup>||a||<sup>F</sup> </code>.
     */
    public static double frobeniusNorm(double[][] a) {
        checkMatrix(a);
        // Squares are summed without scaling, so entries above about 1.3e154 make the sum overflow
        // to infinity.
        double norm = 0.0;
        for (int i=0; i<a.length; i++) {
            double[] lookA = a[i];
            for (int j=0; j<lookA.length; j++) {
                double aij = lookA[j];
                norm += aij*aij;
            }
        }
        return Math.sqrt(norm);
    }

    /** Finds the infinity norm (row sum norm) of a matrix.
     *
     * @param a    the m x n matrix to be used.
     * @return result   the  infinity norm of the m x n matrix <code>a</code>,
     * <code><sup>&infin;</sup>||a||<sup>&infin;</sup> </code>.
     */
     public static double infinityNorm(double[][] a) {
        checkMatrix(a);
        int nRows = a.length;
        int nCols = a[0].length;
        double result = 0.0;
        double sum;
        // This is the largest absolute row sum. For example, [[1,-2],[3,4]] has row sums 3 and 7,
        // so it returns 7.
        for (int i=0; i < nRows; i++) {
            sum = 0.0;
            for (int j=0; j < nCols; j++) {
                sum += Math.abs(a[i] [j]);
            }
            if (sum > result) {
                result = sum;
            }
        }

        return result;
    }

    /** Determines if a is symmetric.
     *
     * @param a    the n x n matrix to be used.
     * @return result   A boolean
     */
    static boolean isSymmetric(double[][] a) {
        checkMatrix(a);
        int n = a.length;
        // A non-square matrix returns false instead of throwing. An empty array still fails at
        // a[0].
        if (n != a[0].length)
            return false;
        // Only entries below the diagonal are checked against their mirror, using exact equality
        // with no tolerance.
        for (int i = 1; i < n; i++)
            for (int j = 0; j < i; j++)
                if (a[i][j] != a[j][i])
                    return false;
        return true;
    }
}
