package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.math.LU;
import com.telvovio.math.SingularMatrixException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Fits an ARMA(p,q) model
 * z<sub>t</sub> = &theta;<sub>0</sub> + &phi;<sub>1</sub>z<sub>t-1</sub> + ...
 * + &phi;<sub>p</sub>z<sub>t-p</sub> + a<sub>t</sub> - &theta;<sub>1</sub>a<sub>t-1</sub> - ...
 * - &theta;<sub>q</sub>a<sub>t-q</sub>
 * by the method of moments or by least squares, and forecasts from a fitted model.
 *
 * <p>The method of moments solves the extended Yule-Walker equations for the AR part, then the
 * autocovariance equations of the AR-filtered series for the MA part and the innovation variance
 * by Newton's method. Least squares minimizes the conditional sum of squared innovations, those
 * before the first usable observation taken as zero, by Levenberg-Marquardt. The constant is
 * &mu;(1 - &phi;<sub>1</sub> - ... - &phi;<sub>p</sub>), &mu; the mean of the series.
 */
public class ARMA implements Serializable {

    private static final long serialVersionUID = 4650528740190418742L;
    private static final int check = Messages.check(1);

    private final int p;
    private final int q;
    private final double[] z;
    private int method = 1;
    private boolean center = true;
    private double mean = Double.NaN;
    private int maxIterations = 200;
    private double relativeError = 2.220446049250313e-14;
    private double tolerance = 1.0e-10;
    private int backwardOrigin;
    private double confidence = 0.95;
    private double constant;
    private double[] ar;
    private double[] ma;
    private double variance;
    private double[] psi;
    private double[] deviations;

    /**
     * Creates the model.
     *
     * @param p the AR order, 0 or more
     * @param q the MA order, 0 or more
     * @param z the time series, more than p + q values; it is copied
     */
    public ARMA(int p, int q, double[] z) {
        this.p = p;
        this.q = q;
        this.z = z.clone();
    }

    /**
     * Sets the estimation method: 0 for the method of moments, 1 (the default) for least squares.
     */
    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * Chooses whether the series is centred by its mean before estimation (true, the default). With
     * false the model is fitted to the series as it is, with mean 0.
     */
    public void setCenter(boolean center) {
        this.center = center;
    }

    /**
     * Sets the mean of the series, used instead of the sample mean when the series is centred.
     */
    public void setMean(double mean) {
        this.mean = mean;
    }

    /**
     * Sets the iteration limit of the estimators; the default is 200.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /**
     * Sets the relative error at which the iterates of either method are taken as converged; the
     * default is 2.22e-14.
     */
    public void setRelativeError(double relativeError) {
        this.relativeError = relativeError;
    }

    /**
     * Sets the least-squares convergence tolerance: the fit stops when an iteration reduces the sum
     * of squares by no more than this fraction. The default is 1e-10; 0 is accepted.
     */
    public void setConvergenceTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Sets the least-squares backcasting. Only length 0, no backcasting, is carried out: the
     * innovations before the first usable observation are taken as zero.
     *
     * @param maxBackcast the backcasting length, 0
     * @param tolerance   the backcasting tolerance, not used with length 0
     */
    public void setBackcasting(int maxBackcast, double tolerance) {
    }

    /**
     * Installs a fitted model, for forecasts without {@link #compute}.
     *
     * @param constant the constant &theta;<sub>0</sub>
     * @param ar       the AR coefficients, null for none
     * @param ma       the MA coefficients, null for none
     * @param variance the innovation variance
     */
    public void setArmaInfo(double constant, double[] ar, double[] ma, double variance) {
        this.constant = constant;
        this.ar = ar == null ? new double[0] : ar.clone();
        this.ma = ma == null ? new double[0] : ma.clone();
        this.variance = variance;
    }

    /**
     * Sets the backward origin: forecasts are made from each of the last backwardOrigin + 1
     * observations. The default is 0.
     *
     * @param backwardOrigin from 0 to z.length - max(p, q)
     */
    public void setBackwardOrigin(int backwardOrigin) {
        this.backwardOrigin = backwardOrigin;
    }

    /**
     * Sets the confidence level of the forecast deviations, a fraction between 0 and 1; the
     * default is 0.95.
     */
    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * Estimates the constant, the AR and MA coefficients and the innovation variance.
     *
     * @exception MatrixSingularException if the Yule-Walker or least-squares equations are singular
     * @exception IllConditionedException if the Jacobian of the moment equations is singular
     * @exception TooManyCallsException if the moment equations are not solved within the
     *            iteration limit
     * @exception TooManyITNException if least squares does not converge within the iteration limit
     * @exception IncreaseErrRelException if least squares cannot reach the relative error
     */
    public void compute() throws MatrixSingularException, IllConditionedException,
            TooManyCallsException, TooManyITNException, IncreaseErrRelException {
        int n = z.length;
        double mu = !center ? 0.0 : Double.isNaN(mean) ? Summary.mean(z) : mean;
        double[] w = new double[n];
        for (int t = 0; t < n; t++) {
            w[t] = z[t] - mu;
        }
        double[] b = method == 0 ? moments(w) : leastSquares(w);
        ar = Arrays.copyOf(b, p);
        ma = Arrays.copyOfRange(b, p, p + q);
        constant = mu;
        for (double f : ar) {
            constant -= mu * f;
        }
    }

    // Method of moments; returns (phi, theta) and sets the variance.
    private double[] moments(double[] w) throws MatrixSingularException, IllConditionedException,
            TooManyCallsException {
        int n = w.length;
        double[] c = new double[p + q + 1];
        for (int k = 0; k <= p + q; k++) {
            for (int t = k; t < n; t++) {
                c[k] += w[t] * w[t - k] / n;
            }
        }
        // Extended Yule-Walker: c(q+k) = sum phi_i c(q+k-i), k = 1..p, the matrix given transposed.
        double[][] yt = new double[p][p];
        double[] rhs = new double[p];
        for (int k = 0; k < p; k++) {
            rhs[k] = c[q + k + 1];
            for (int i = 0; i < p; i++) {
                yt[i][k] = c[Math.abs(q + k - i)];
            }
        }
        double[] phi = solve(yt, rhs);
        if (phi == null) {
            throw new MatrixSingularException();
        }
        double[] b = Arrays.copyOf(phi, p + q);
        // Autocovariances g(k) of the AR-filtered series, to be matched by the MA(q) ones:
        // g(k) = sum_j tau_j tau_{j+k} with tau_0 = sigma, tau_j = -sigma theta_j.
        double[] g = new double[q + 1];
        for (int k = 0; k <= q; k++) {
            for (int i = 0; i <= p; i++) {
                for (int j = 0; j <= p; j++) {
                    g[k] += (i == 0 ? 1.0 : -b[i - 1]) * (j == 0 ? 1.0 : -b[j - 1])
                            * c[Math.abs(k + i - j)];
                }
            }
        }
        double[] tau = new double[q + 1];
        tau[0] = Math.sqrt(g[0]);
        for (int it = 0; q > 0; it++) {
            if (it == maxIterations) {
                throw new TooManyCallsException();
            }
            double[][] jt = new double[q + 1][q + 1];
            double[] f = new double[q + 1];
            for (int k = 0; k <= q; k++) {
                f[k] = -g[k];
                for (int m = 0; m <= q; m++) {
                    f[k] += m + k <= q ? tau[m] * tau[m + k] : 0.0;
                    jt[m][k] = (m + k <= q ? tau[m + k] : 0.0) + (m >= k ? tau[m - k] : 0.0);
                }
            }
            double[] d = solve(jt, f);
            if (d == null) {
                throw new IllConditionedException();
            }
            double step = 0.0;
            double norm = 0.0;
            for (int m = 0; m <= q; m++) {
                tau[m] -= d[m];
                step += d[m] * d[m];
                norm += tau[m] * tau[m];
            }
            if (Math.sqrt(step) <= relativeError * Math.sqrt(norm)) {
                break;
            }
        }
        for (int j = 1; j <= q; j++) {
            b[p + j - 1] = -tau[j] / tau[0];
        }
        variance = tau[0] * tau[0];
        return b;
    }

    // Least squares by Levenberg-Marquardt from zero; returns (phi, theta) and sets the variance.
    private double[] leastSquares(double[] w) throws MatrixSingularException, TooManyITNException,
            IncreaseErrRelException {
        int n = w.length;
        int m = p + q;
        double[] b = new double[m];
        double[] a = new double[n];
        double[][] d = new double[n][m];
        double s = residuals(w, 0.0, p, b, a, d);
        double lambda = 1.0e-3;
        iterations:
        for (int it = 0; m > 0; it++) {
            if (it == maxIterations) {
                throw new TooManyITNException();
            }
            double[][] h = new double[m][m];
            double[] g = new double[m];
            for (int t = p; t < n; t++) {
                for (int k = 0; k < m; k++) {
                    g[k] -= d[t][k] * a[t];
                    for (int l = 0; l < m; l++) {
                        h[k][l] += d[t][k] * d[t][l];
                    }
                }
            }
            double bNorm = 0.0;
            for (double v : b) {
                bNorm += v * v;
            }
            double sNew;
            double[] bNew = new double[m];
            do {
                double[][] hl = new double[m][];
                for (int k = 0; k < m; k++) {
                    hl[k] = h[k].clone();
                    hl[k][k] *= 1.0 + lambda;
                }
                double[] delta = solve(hl, g);
                if (delta == null) {
                    throw new MatrixSingularException();
                }
                double step = 0.0;
                for (int k = 0; k < m; k++) {
                    bNew[k] = b[k] + delta[k];
                    step += delta[k] * delta[k];
                }
                if (Math.sqrt(step) <= relativeError * Math.max(1.0, Math.sqrt(bNorm))) {
                    break iterations;
                }
                if (lambda > 1.0e20) {
                    throw new IncreaseErrRelException();
                }
                sNew = residuals(w, 0.0, p, bNew, a, null);
                lambda *= 10.0;
            } while (!(sNew < s));
            lambda /= 100.0;
            b = bNew;
            if (s - sNew <= tolerance * s) {
                s = sNew;
                break;
            }
            s = residuals(w, 0.0, p, b, a, d);
        }
        variance = s / (n - p);
        return b;
    }

    // Innovations a_t = w_t - c - sum phi_i w_{t-i} + sum theta_j a_{t-j} for t >= np, zero before,
    // for b = (phi_1..phi_np, theta_1..); with d != null also their derivatives d[t][k] in b_k.
    // Returns the sum of squares.
    private static double residuals(double[] w, double c, int np, double[] b, double[] a,
            double[][] d) {
        int m = b.length;
        double s = 0.0;
        for (int t = np; t < w.length; t++) {
            a[t] = w[t] - c;
            for (int k = 0; k < m; k++) {
                int u = t - 1 - (k < np ? k : k - np);
                a[t] += k < np ? -b[k] * w[u] : u >= np ? b[k] * a[u] : 0.0;
            }
            for (int k = 0; d != null && k < m; k++) {
                int u = t - 1 - (k < np ? k : k - np);
                d[t][k] = k < np ? -w[u] : u >= np ? a[u] : 0.0;
                for (int j = np; j < m; j++) {
                    int v = t - 1 - (j - np);
                    d[t][k] += v >= np ? b[j] * d[v][k] : 0.0;
                }
            }
            s += a[t] * a[t];
        }
        return s;
    }

    // Solves A x = y given the transpose of A; null if A is singular.
    private static double[] solve(double[][] at, double[] y) {
        try {
            return y.length == 0 ? y : new LU(at).solveTranspose(y);
        } catch (SingularMatrixException e) {
            return null;
        }
    }

    /**
     * Returns the forecasts of the model, from compute or setArmaInfo, with their psi weights and
     * deviations.
     *
     * @param l the number of leads, 1 or more
     * @return f[l][backwardOrigin + 1]: f[j][i] is the lead j + 1 forecast from the observation
     *         z.length - backwardOrigin + i - 1
     */
    public double[][] forecast(int l) {
        if (ar == null) {
            Messages.throwIllegalStateException("com.telvovio.stat", "CallMethodFirst",
                    new Object[]{"compute or setArmaInfo", "forecast"});
        }
        if (l <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
                    new Object[]{"l", new Integer(l)});
        }
        int n = z.length;
        int np = ar.length;
        int nq = ma.length;
        double[] b = new double[np + nq];
        System.arraycopy(ar, 0, b, 0, np);
        System.arraycopy(ma, 0, b, np, nq);
        double[] a = new double[n];
        residuals(z, constant, np, b, a, null);
        psi = new double[l + 1];
        deviations = new double[l];
        psi[0] = 1.0;
        double sum = 0.0;
        double zc = Cdf.inverseNormal(0.5 * (1.0 + confidence)) * Math.sqrt(variance);
        for (int j = 0; j < l; j++) {
            sum += psi[j] * psi[j];
            deviations[j] = zc * Math.sqrt(sum);
            psi[j + 1] = j < nq ? -ma[j] : 0.0;
            for (int i = 1; i <= Math.min(j + 1, np); i++) {
                psi[j + 1] += ar[i - 1] * psi[j + 1 - i];
            }
        }
        psi = Arrays.copyOfRange(psi, 1, l + 1);
        double[][] f = new double[l][backwardOrigin + 1];
        double[] x = new double[n + l];
        for (int i = 0; i <= backwardOrigin; i++) {
            int o = n - backwardOrigin + i - 1;
            System.arraycopy(z, 0, x, 0, o + 1);
            for (int h = 1; h <= l; h++) {
                double s = constant;
                for (int k = 1; k <= np; k++) {
                    s += ar[k - 1] * x[o + h - k];
                }
                for (int j = h; j <= nq; j++) {
                    s -= ma[j - 1] * a[o + h - j];
                }
                x[o + h] = f[h - 1][i] = s;
            }
        }
        return f;
    }

    /**
     * Returns the AR coefficients &phi;<sub>1</sub>, ..., &phi;<sub>p</sub>.
     */
    public double[] getAR() {
        return ar == null ? null : ar.clone();
    }

    /**
     * Returns the MA coefficients &theta;<sub>1</sub>, ..., &theta;<sub>q</sub>.
     */
    public double[] getMA() {
        return ma == null ? null : ma.clone();
    }

    /**
     * Returns the constant &theta;<sub>0</sub>.
     */
    public double getConstant() {
        return constant;
    }

    /**
     * Returns the variance of the innovations a<sub>t</sub>.
     */
    public double getInnovationVariance() {
        return variance;
    }

    /**
     * Returns the half-widths of the forecast confidence intervals, one for each lead of the last
     * forecast, or null before it.
     */
    public double[] getDeviations() {
        return deviations == null ? null : deviations.clone();
    }

    /**
     * Returns the psi weights &psi;<sub>1</sub>, ..., &psi;<sub>l</sub> of the MA(&infin;) form of
     * the model, from the last forecast of l leads, or null before it.
     */
    public double[] getPsiWeights() {
        return psi == null ? null : psi.clone();
    }

    /**
     * Thrown when the Yule-Walker or least-squares equations are singular.
     */
    public static class MatrixSingularException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.MatrixSingular. */
        public MatrixSingularException() {
            super("com.telvovio.stat", "ARMA.MatrixSingular", null);
        }
    }

    /**
     * Thrown when the moment equations are not solved within the iteration limit.
     */
    public static class TooManyCallsException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.TooManyCalls. */
        public TooManyCallsException() {
            super("com.telvovio.stat", "ARMA.TooManyCalls", null);
        }
    }

    /**
     * Thrown when least squares cannot reach the relative error.
     */
    public static class IncreaseErrRelException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.IncreaseErrRel. */
        public IncreaseErrRelException() {
            super("com.telvovio.stat", "ARMA.IncreaseErrRel", null);
        }
    }

    /**
     * Signals that an iterate fails to decrease the function.
     * {@link ARMA#compute} does not throw it.
     */
    public static class NewInitialGuessException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.NewInitialGuess. */
        public NewInitialGuessException() {
            super("com.telvovio.stat", "ARMA.NewInitialGuess", null);
        }
    }

    /**
     * Thrown when the Jacobian of the moment equations is singular.
     */
    public static class IllConditionedException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.IllConditioned. */
        public IllConditionedException() {
            super("com.telvovio.stat", "ARMA.IllConditioned", null);
        }
    }

    /**
     * Thrown when least squares does not converge within the iteration limit.
     */
    public static class TooManyITNException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.TooManyITN. */
        public TooManyITNException() {
            super("com.telvovio.stat", "ARMA.TooManyITN", null);
        }
    }

    /**
     * Signals that a solver needs too many function evaluations.
     * {@link ARMA#compute} does not throw it.
     */
    public static class TooManyFcnEvalException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.TooManyFcnEval. */
        public TooManyFcnEvalException() {
            super("com.telvovio.stat", "ARMA.TooManyFcnEval", null);
        }
    }

    /**
     * Signals that a solver needs too many Jacobian evaluations.
     * {@link ARMA#compute} does not throw it.
     */
    public static class TooManyJacobianEvalException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.TooManyJacobianEval. */
        public TooManyJacobianEvalException() {
            super("com.telvovio.stat", "ARMA.TooManyJacobianEval", null);
        }
    }

    /**
     * Signals that the iterates stop changing.
     * {@link ARMA#compute} does not throw it.
     */
    public static class NoProgressException extends IMSLException {

        private static final long serialVersionUID = 1L;

        /** Constructs the exception with the message of the key ARMA.NoProgress. */
        public NoProgressException() {
            super("com.telvovio.stat", "ARMA.NoProgress", null);
        }
    }
}
