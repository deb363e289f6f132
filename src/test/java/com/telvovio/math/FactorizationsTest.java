package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The classes that stat's time-series code calls. */
class FactorizationsTest {

    @Test
    void choleskyInverseAndItsNotPositiveDefiniteError() throws Exception {
        double[][] a = {{4, 2, 0}, {2, 5, 1}, {0, 1, 3}};
        double[][] product = Matrix.multiply(a, new Cholesky(a).inverse());
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? 1 : 0, product[i][j], 1e-15);
            }
        }
        Cholesky.NotSPDException e = assertThrows(Cholesky.NotSPDException.class,
            () -> new Cholesky(new double[][] {{1, 2}, {2, 1}}));
        assertEquals("The matrix is not positive definite.", e.getMessage());
    }

    @Test
    void singularValuesAndRightVectors() throws Exception {
        // X'X = [[10, 6], [6, 10]] has eigenvalues 16 and 4, with vectors (1, 1) and (1, -1).
        double[][] x = {{3, 1}, {1, 3}};
        SVD svd = new SVD(x, 2.220446049250313e-14);
        assertArrayEquals(new double[] {4, 2}, svd.getS(), 1e-14);
        double[][] v = svd.getV();
        double r = Math.sqrt(0.5);
        assertEquals(r, Math.abs(v[0][0]), 1e-14);
        assertEquals(v[0][0], v[1][0], 1e-14);
        assertEquals(-v[0][1], v[1][1], 1e-14);
        // The caller's diagonal of inverse(X'X), the sum over j of (V[i][j]/s[j])^2, is 10/64.
        assertEquals(10.0 / 64, Math.pow(v[0][0] / 4, 2) + Math.pow(v[0][1] / 2, 2), 1e-15);
    }

    @Test
    void zerosOfPolynomialsInIncreasingPowers() throws Exception {
        // 1 - 0.5z - 0.5z^2 = -0.5(z - 1)(z + 2); 1 + z^2 has the zeros i and -i.
        Complex[] roots = new ZeroPolynomial().computeRoots(new double[] {1, -0.5, -0.5});
        assertEquals(-2, roots[0].real(), 1e-14);
        assertEquals(1, roots[1].real(), 1e-14);
        roots = new ZeroPolynomial().computeRoots(new double[] {1, 0, 1});
        assertEquals(1, Math.abs(roots[0].imag()), 1e-14);
        assertEquals(Complex.conjugate(roots[0]), roots[1]);
        // A zero leading coefficient leaves a zero at infinity.
        roots = new ZeroPolynomial().computeRoots(new double[] {2, -1, 0});
        assertEquals(Double.POSITIVE_INFINITY, roots[0].real());
        assertEquals(2, roots[1].real(), 1e-15);
    }

    @Test
    void notAKnotSplineReproducesCubics() {
        double[] x = {0, 1, 2.5, 3, 4, 6};
        double[] y = new double[6];
        for (int i = 0; i < 6; i++) {
            y[i] = x[i] * x[i] * x[i] - 2 * x[i];
        }
        CsInterpolate s = new CsInterpolate(x, y);
        assertEquals(2.2 * 2.2 * 2.2 - 4.4, s.value(2.2), 1e-12);
        assertEquals(-1 + 2, s.value(-1), 1e-12);
        // Three points give their parabola, here 1 + z^2.
        assertEquals(3.25, new CsInterpolate(new double[] {0, 2, 1}, new double[] {1, 5, 2}).value(1.5), 1e-15);
    }
}
