package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * The Cholesky factorization A = L*transpose(L) of a symmetric positive definite matrix.
 */
public class Cholesky implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /** The lower triangular factor L. */
    private final double[][] l;

    /**
     * Factors a symmetric positive definite matrix; only its lower triangle is read.
     *
     * @param a the matrix, not changed
     * @exception NotSPDException if the matrix is not positive definite
     */
    public Cholesky(double[][] a) throws NotSPDException {
        Matrix.checkSquareMatrix(a);
        int n = a.length;
        l = new double[n][n];
        for (int j = 0; j < n; j++) {
            for (int i = j; i < n; i++) {
                double s = a[i][j];
                for (int k = 0; k < j; k++) {
                    s -= l[i][k] * l[j][k];
                }
                if (i == j) {
                    if (!(s > 0.0)) {
                        throw new NotSPDException();
                    }
                    l[j][j] = Math.sqrt(s);
                } else {
                    l[i][j] = s / l[j][j];
                }
            }
        }
    }

    /**
     * Returns the inverse of the matrix.
     *
     * @return the inverse, a new symmetric matrix
     */
    public double[][] inverse() {
        int n = l.length;
        double[][] inv = new double[n][n];
        double[] x = new double[n];
        for (int c = 0; c < n; c++) {
            // Solve L*y = e_c, then transpose(L)*x = y.
            for (int i = 0; i < n; i++) {
                double s = i == c ? 1.0 : 0.0;
                for (int k = 0; k < i; k++) {
                    s -= l[i][k] * x[k];
                }
                x[i] = s / l[i][i];
            }
            for (int i = n - 1; i >= 0; i--) {
                double s = x[i];
                for (int k = i + 1; k < n; k++) {
                    s -= l[k][i] * x[k];
                }
                x[i] = s / l[i][i];
            }
            for (int i = 0; i < n; i++) {
                inv[i][c] = x[i];
            }
        }
        return inv;
    }

    /**
     * Thrown when the matrix is not symmetric positive definite.
     */
    public static class NotSPDException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key NotSPDException.Message. */
        public NotSPDException() {
            super("com.telvovio.math", "NotSPDException.Message", null);
        }
    }
}
