package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.stat.Sort;

/**
 * The singular value decomposition A = U*S*transpose(V) of a rectangular matrix, by one-sided
 * Jacobi rotations.
 */
public class SVD implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);
    private static final int MAX_SWEEPS = 75;

    private final double[] s;
    private final double[][] v;

    /**
     * Computes the singular values and the right singular vectors.
     *
     * @param a   an m by p matrix, not changed
     * @param tol the relative tolerance: two columns are taken as orthogonal when their inner
     *            product is at most tol times the product of their norms
     * @exception DidNotConvergeException if the rotations do not converge
     */
    public SVD(double[][] a, double tol) throws DidNotConvergeException {
        Matrix.checkMatrix(a);
        int m = a.length;
        int p = m == 0 ? 0 : a[0].length;
        // u is a copy of a whose columns are rotated until they are orthogonal; v gathers the
        // same rotations.
        double[][] u = new double[m][];
        for (int i = 0; i < m; i++) {
            u[i] = a[i].clone();
        }
        double[][] w = new double[p][p];
        for (int i = 0; i < p; i++) {
            w[i][i] = 1.0;
        }
        boolean rotated = true;
        for (int sweep = 0; rotated; sweep++) {
            if (sweep == MAX_SWEEPS) {
                throw new DidNotConvergeException("SVD.DidNotConverge",
                    new Object[] {new Integer(MAX_SWEEPS)});
            }
            rotated = false;
            for (int i = 0; i < p - 1; i++) {
                for (int j = i + 1; j < p; j++) {
                    double alpha = 0.0, beta = 0.0, gamma = 0.0;
                    for (double[] row : u) {
                        alpha += row[i] * row[i];
                        beta += row[j] * row[j];
                        gamma += row[i] * row[j];
                    }
                    if (Math.abs(gamma) > tol * Math.sqrt(alpha * beta)) {
                        rotated = true;
                        double zeta = (beta - alpha) / (2.0 * gamma);
                        double t = Math.signum(zeta) / (Math.abs(zeta) + Math.hypot(1.0, zeta));
                        if (zeta == 0.0) {
                            t = 1.0;
                        }
                        double c = 1.0 / Math.hypot(1.0, t);
                        rotate(u, i, j, c, c * t);
                        rotate(w, i, j, c, c * t);
                    }
                }
            }
        }
        // Column norms are the singular values; order them decreasing, with the columns of v.
        double[] norm = new double[p];
        int[] order = new int[p];
        for (int j = 0; j < p; j++) {
            for (double[] row : u) {
                norm[j] += row[j] * row[j];
            }
            norm[j] = Math.sqrt(norm[j]);
        }
        double[] sorted = norm.clone();
        Sort.descending(sorted, order);
        s = new double[p];
        v = new double[p][p];
        for (int j = 0; j < p; j++) {
            s[j] = sorted[j];
            for (int i = 0; i < p; i++) {
                v[i][j] = w[i][order[j]];
            }
        }
    }

    /** Rotates columns i and j of x by the rotation with cosine c and sine s. */
    private static void rotate(double[][] x, int i, int j, double c, double s) {
        for (double[] row : x) {
            double xi = row[i];
            row[i] = c * xi - s * row[j];
            row[j] = s * xi + c * row[j];
        }
    }

    /**
     * Returns the singular values, in decreasing order.
     *
     * @return the singular values, as many as the columns of the matrix
     */
    public double[] getS() {
        return s;
    }

    /**
     * Returns the right singular vectors: column j of the result goes with getS()[j].
     *
     * @return the p by p orthogonal matrix V
     */
    public double[][] getV() {
        return v;
    }

    /**
     * Thrown when the rotations do not converge.
     */
    public static class DidNotConvergeException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /**
         * @param key  the key of the message
         * @param args its arguments
         */
        public DidNotConvergeException(String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }
}
