package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Fits a multiple linear regression by least squares. Rows are added with {@link #update}; each
 * is folded by Givens rotations into the triangular factor R of the QR decomposition of the
 * regressor matrix.
 */
public class LinearRegression implements Serializable {

    private static final long serialVersionUID = 5712238140472693208L;
    private static final int check = Messages.check(1);

    private final boolean intercept;
    private final double[][] r;
    private final double[] qty;

    /**
     * Creates a regression.
     *
     * @param nCoefficients the number of coefficients, the intercept included
     * @param intercept     true for a model with an intercept, which is then the first
     *                      coefficient and the regressor rows have nCoefficients - 1 columns
     */
    public LinearRegression(int nCoefficients, boolean intercept) {
        this.intercept = intercept;
        r = new double[nCoefficients][nCoefficients];
        qty = new double[nCoefficients];
    }

    /**
     * Adds observations.
     *
     * @param x the regressors, one row per observation
     * @param y the responses
     */
    public void update(double[][] x, double[] y) {
        int k = qty.length;
        double[] row = new double[k];
        for (int i = 0; i < y.length; i++) {
            int o = intercept ? 1 : 0;
            row[0] = 1.0;
            System.arraycopy(x[i], 0, row, o, k - o);
            double yi = y[i];
            for (int j = 0; j < k; j++) {
                if (row[j] == 0.0) {
                    continue;
                }
                double h = Math.hypot(r[j][j], row[j]);
                double c = r[j][j] / h;
                double s = row[j] / h;
                for (int l = j; l < k; l++) {
                    double t = r[j][l];
                    r[j][l] = c * t + s * row[l];
                    row[l] = c * row[l] - s * t;
                }
                double t = qty[j];
                qty[j] = c * t + s * yi;
                yi = c * yi - s * t;
            }
        }
    }

    /**
     * Returns the least-squares coefficients. A coefficient whose regressor depends linearly on
     * the ones before it is set to 0.
     */
    public double[] getCoefficients() {
        int k = qty.length;
        double[] b = new double[k];
        double tol = 0.0;
        for (int j = 0; j < k; j++) {
            tol = Math.max(tol, Math.abs(r[j][j]));
        }
        tol *= 1.0e-12;
        for (int j = k - 1; j >= 0; j--) {
            double sum = qty[j];
            for (int l = j + 1; l < k; l++) {
                sum -= r[j][l] * b[l];
            }
            b[j] = Math.abs(r[j][j]) > tol ? sum / r[j][j] : 0.0;
        }
        return b;
    }
}
