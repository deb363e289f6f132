package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Finds the zeros of a polynomial with real coefficients, as the eigenvalues of its companion
 * matrix.
 */
public class ZeroPolynomial implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /** Constructs a root finder. */
    public ZeroPolynomial() {
    }

    /**
     * Returns the zeros of the polynomial c[0] + c[1]*z + ... + c[n]*z^n.
     *
     * @param c the coefficients, in increasing powers
     * @return the n zeros, by decreasing modulus; a leading coefficient that is 0 gives a zero
     *         at infinity (real part +infinity) in its place
     * @exception DidNotConvergeException if the eigenvalue iteration does not converge
     */
    public Complex[] computeRoots(double[] c) throws DidNotConvergeException {
        int n = c.length - 1;
        int degree = n;
        while (degree > 0 && c[degree] == 0.0) {
            degree--;
        }
        Complex[] roots = new Complex[n];
        for (int i = 0; i < n; i++) {
            roots[i] = new Complex(Double.POSITIVE_INFINITY);
        }
        // The first row holds -c[degree-1-j]/c[degree]; the subdiagonal is 1.
        double[][] companion = new double[degree][degree];
        for (int j = 0; j < degree; j++) {
            companion[0][j] = -c[degree - 1 - j] / c[degree];
            if (j > 0) {
                companion[j][j - 1] = 1.0;
            }
        }
        try {
            if (degree > 0) {
                System.arraycopy(new Eigen(companion, false).getValues(), 0, roots, n - degree,
                    degree);
            }
        } catch (Eigen.DidNotConvergeException e) {
            throw new DidNotConvergeException("ZeroPolynomial.DidNotConverge", null);
        }
        return roots;
    }

    /**
     * Thrown when the zeros cannot be found.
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
