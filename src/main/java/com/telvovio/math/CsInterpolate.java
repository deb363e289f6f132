package com.telvovio.math;

import com.telvovio.Messages;

/**
 * A cubic spline interpolant with the not-a-knot end condition: the third derivative is
 * continuous at the second and next-to-last data points. Three points give the interpolating
 * parabola, two the line.
 */
public class CsInterpolate extends Spline {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /**
     * Constructs the cubic spline that interpolates the data.
     *
     * @param xData the abscissas, distinct, at least 2
     * @param yData the ordinates, as many as the abscissas
     */
    public CsInterpolate(double[] xData, double[] yData) {
        int n = xData.length;
        if (n < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "TooFewPoints",
                new Object[] {"xData", new Integer(n), new Integer(2)});
        }
        copyAndSortData(xData, yData);
        double[] h = new double[n - 1];
        double[] d = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            h[i] = breakPoint[i + 1] - breakPoint[i];
            d[i] = (coef[i + 1][0] - coef[i][0]) / h[i];
        }
        // s holds the slopes at the data points.
        double[] s = new double[n];
        if (n < 4) {
            // c is half the second derivative of the parabola (0 for the line).
            double c = n == 3 ? (d[1] - d[0]) / (h[0] + h[1]) : 0.0;
            s[0] = d[0] - c * h[0];
            s[n - 2] = d[0] + c * h[0];
            s[n - 1] = d[n - 2] + c * h[n - 2];
        } else {
            // Tridiagonal system for the slopes: sub, diag and sup are its three diagonals.
            double[] sub = new double[n];
            double[] diag = new double[n];
            double[] sup = new double[n];
            diag[0] = h[1];
            sup[0] = h[0] + h[1];
            s[0] = ((h[0] + 2.0 * sup[0]) * h[1] * d[0] + h[0] * h[0] * d[1]) / sup[0];
            for (int i = 1; i < n - 1; i++) {
                sub[i] = h[i];
                diag[i] = 2.0 * (h[i - 1] + h[i]);
                sup[i] = h[i - 1];
                s[i] = 3.0 * (h[i] * d[i - 1] + h[i - 1] * d[i]);
            }
            sub[n - 1] = h[n - 3] + h[n - 2];
            diag[n - 1] = h[n - 3];
            s[n - 1] = (h[n - 2] * h[n - 2] * d[n - 3]
                + (2.0 * sub[n - 1] + h[n - 2]) * h[n - 3] * d[n - 2]) / sub[n - 1];
            for (int i = 1; i < n; i++) {
                double m = sub[i] / diag[i - 1];
                diag[i] -= m * sup[i - 1];
                s[i] -= m * s[i - 1];
            }
            s[n - 1] /= diag[n - 1];
            for (int i = n - 2; i >= 0; i--) {
                s[i] = (s[i] - sup[i] * s[i + 1]) / diag[i];
            }
        }
        for (int i = 0; i < n - 1; i++) {
            coef[i][1] = s[i];
            coef[i][2] = 2.0 * (3.0 * d[i] - 2.0 * s[i] - s[i + 1]) / h[i];
            coef[i][3] = 6.0 * (s[i] + s[i + 1] - 2.0 * d[i]) / (h[i] * h[i]);
        }
    }
}
