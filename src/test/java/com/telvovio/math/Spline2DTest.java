/*
 * Checks tensor-product spline interpolation and least-squares fitting on gridded data from a
 * function that is cubic in each variable. Both must reproduce the function, its partial
 * derivatives and its integral to rounding error. It also checks that a negative x weight makes
 * compute throw and that restoring the weight gives the same fit. Data that depend on x alone must
 * give coefficients that are constant along y.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Spline2DTest {

    /** f = x^2*y + y^3, a cubic in each variable, which order-4 tensor splines reproduce. */
    private static double f(double x, double y) {
        return x * x * y + y * y * y;
    }

    private static double[][] grid(double[] x, double[] y) {
        double[][] fData = new double[x.length][y.length];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < y.length; j++) {
                fData[i][j] = f(x[i], y[j]);
            }
        }
        return fData;
    }

    @Test
    void interpolantReproducesACubicWithItsDerivativesAndIntegral() {
        double[] x = {0, 1, 2, 3, 4, 5};
        double[] y = {0, 0.5, 1.5, 2, 3, 4, 5};
        Spline2D s = new Spline2DInterpolate(x, y, grid(x, y));
        assertEquals(f(2.5, 1.2), s.value(2.5, 1.2), 1e-12);
        // derivative(x, y, 1, 0) is df/dx = 2xy = 6 here, and (0, 2) is d2f/dy2 = 6y = 7.2.
        assertEquals(2 * 2.5 * 1.2, s.derivative(2.5, 1.2, 1, 0), 1e-12);
        assertEquals(6 * 1.2, s.derivative(2.5, 1.2, 0, 2), 1e-12);
        // The integral over [0,2]x[0,1] is (8/3)(1/2) + 2(1/4) = 11/6.
        assertEquals(11.0 / 6, s.integral(0, 2, 0, 1), 1e-12);
    }

    @Test
    void leastSquaresFitOfTheSameCubic() {
        double[] x = new double[12];
        double[] y = new double[10];
        for (int i = 0; i < x.length; i++) {
            x[i] = 5.0 * i / (x.length - 1);
        }
        for (int j = 0; j < y.length; j++) {
            y[j] = 5.0 * j / (y.length - 1);
        }
        // Equally spaced samples cover [0, 5], 12 in x and 10 in y. An error sum of squares of 0
        // means the fit reproduces the cubic at every sample.
        Spline2DLeastSquares s = new Spline2DLeastSquares(x, y, grid(x, y), 6, 5);
        s.compute();
        assertEquals(0.0, s.getErrorSumOfSquares(), 1e-18);
        assertEquals(f(3.3, 4.1), s.value(3.3, 4.1), 1e-11);
        // df/dy = x^2 + 3y^2.
        assertEquals(3.3 * 3.3 + 3 * 4.1 * 4.1, s.derivative(3.3, 4.1, 0, 1), 1e-10);
        // A rejected weight leaves the data as given, so the corrected fit is the same.
        double[] w = new double[x.length];
        Arrays.fill(w, 1);
        w[3] = -1;
        s.setXWeights(w);
        assertThrows(IllegalArgumentException.class, s::compute);
        w[3] = 1;
        s.setXWeights(w);
        s.compute();
        assertEquals(f(3.3, 4.1), s.value(3.3, 4.1), 1e-11);
    }

    @Test
    void coefficientsOfAFunctionOfXAloneAreConstantAlongY() {
        double[] x = {0, 0.5, 1.2, 2, 2.5, 3.1, 4};
        double[] y = {-1, 0, 0.7, 1.5, 2, 3};
        double[][] fData = new double[x.length][y.length];
        for (int i = 0; i < x.length; i++) {
            Arrays.fill(fData[i], x[i]);
        }
        double[][] c = new Spline2DInterpolate(x, y, fData).getCoefficients();
        // There is one coefficient per data point in each direction.
        assertEquals(x.length, c.length);
        for (double[] row : c) {
            assertEquals(y.length, row.length);
            for (double v : row) {
                assertEquals(row[0], v, 1e-12);
            }
        }
    }
}
