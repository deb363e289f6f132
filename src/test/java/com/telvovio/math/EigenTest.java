package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EigenTest {

    @Test
    void realMatrixWithAComplexPair() throws Exception {
        // A 3 is alone in its block; the rotation block [[1,2],[-2,1]] has 1+2i and 1-2i.
        double[][] a = {{1, 2, 0}, {-2, 1, 0}, {0, 0, 3}};
        Eigen eigen = new Eigen(a);
        Complex[] values = eigen.getValues();
        assertEquals(new Complex(3), round(values[0]));
        assertEquals(new Complex(1, 2), round(values[1]));
        assertEquals(new Complex(1, -2), round(values[2]));
        Complex[][] v = eigen.getVectors();
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                Complex av = new Complex();
                for (int j = 0; j < 3; j++) {
                    av = Complex.add(av, Complex.multiply(a[k][j], v[j][i]));
                }
                Complex lv = Complex.multiply(values[i], v[k][i]);
                assertEquals(0.0, Complex.abs(Complex.subtract(av, lv)), 1e-13);
            }
        }
        assertTrue(eigen.performanceIndex(a) < 1.0);
        assertTrue(new Eigen(a, false).performanceIndex(a) < 1.0);
    }

    @Test
    void balancingKeepsTheEigenvaluesOfABadlyScaledMatrix() throws Exception {
        // Balancing rescales this badly scaled matrix and must leave its eigenvalues as they are.
        // The eigenvalues are the roots of x^2 + 38.56 x - 72.1.
        Complex[] values = new Eigen(new double[][] {{-38.56, 72.1}, {1, 0}}, false).getValues();
        double d = Math.sqrt(38.56 * 38.56 + 4 * 72.1);
        assertEquals(-(38.56 + d) / 2, values[0].real(), 1e-12);
        assertEquals((d - 38.56) / 2, values[1].real(), 1e-12);
    }

    private static Complex round(Complex z) {
        return new Complex(Math.rint(z.real() * 1e12) / 1e12, Math.rint(z.imag() * 1e12) / 1e12);
    }
}
