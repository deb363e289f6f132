package com.telvovio.math;

import com.telvovio.Messages;

/**
 * The LU factorization of a square matrix, with partial pivoting.
 */
public class LU implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /**
     * The factors of the row-permuted matrix: L (unit diagonal, not stored) below the diagonal
     * and U on and above it.
     */
    double[][] factor;

    /** Row k was swapped with row ipvt[k] at step k. */
    int[] ipvt;

    /**
     * Factors a square matrix.
     *
     * @param a the matrix, not changed
     * @exception SingularMatrixException if a pivot is exactly zero
     */
    public LU(double[][] a) throws SingularMatrixException {
        Matrix.checkSquareMatrix(a);
        int n = a.length;
        factor = new double[n][];
        for (int i = 0; i < n; i++) {
            factor[i] = a[i].clone();
        }
        ipvt = new int[n];
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++) {
                if (Math.abs(factor[i][k]) > Math.abs(factor[p][k])) {
                    p = i;
                }
            }
            ipvt[k] = p;
            if (factor[p][k] == 0.0) {
                throw new SingularMatrixException();
            }
            double[] row = factor[p];
            factor[p] = factor[k];
            factor[k] = row;
            for (int i = k + 1; i < n; i++) {
                double m = factor[i][k] /= row[k];
                for (int j = k + 1; j < n; j++) {
                    factor[i][j] -= m * row[j];
                }
            }
        }
    }

    /**
     * Solves the transposed system.
     *
     * @param b the right-hand side
     * @return x such that transpose(A)*x = b
     */
    public double[] solveTranspose(double[] b) {
        int n = ipvt.length;
        double[] x = b.clone();
        // transpose(U)*z = b, then transpose(L)*w = z, then undo the row swaps.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                x[i] -= factor[j][i] * x[j];
            }
            x[i] /= factor[i][i];
        }
        for (int i = n - 1; i >= 0; i--) {
            for (int j = i + 1; j < n; j++) {
                x[i] -= factor[j][i] * x[j];
            }
        }
        for (int k = n - 1; k >= 0; k--) {
            double t = x[k];
            x[k] = x[ipvt[k]];
            x[ipvt[k]] = t;
        }
        return x;
    }
}
