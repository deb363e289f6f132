package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.Sfun;

/**
 * Cumulative distribution functions, their inverses and probability functions.
 */
public class Cdf {

    private static final int check = Messages.check(1);
    private static final double EPS = 1.0e-16;
    private static final double TINY = 1.0e-300;

    private Cdf() {
    }

    /**
     * Returns the standard normal distribution function at x.
     */
    public static double normal(double x) {
        // Phi(x) = erfc(-x/sqrt(2))/2, and erfc(z) = Q(1/2, z*z) for z >= 0.
        double q = 0.5 * gamma(0.5, 0.5 * x * x, true);
        return x < 0.0 ? q : 1.0 - q;
    }

    /**
     * Returns the inverse of the standard normal distribution function: the x with
     * normal(x) = p.
     *
     * @param p a probability in [0, 1]
     */
    public static double inverseNormal(double p) {
        if (!(p > 0.0 && p < 1.0)) {
            return p == 0.0 ? Double.NEGATIVE_INFINITY : p == 1.0 ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        // Rational approximation (relative error about 1e-9), then one Halley step on normal.
        double x;
        double q = Math.min(p, 1.0 - p);
        if (q > 0.02425) {
            q = p - 0.5;
            double r = q * q;
            x = (((((-3.969683028665376e+01 * r + 2.209460984245205e+02) * r - 2.759285104469687e+02) * r
                    + 1.383577518672690e+02) * r - 3.066479806614716e+01) * r + 2.506628277459239e+00) * q
                    / (((((-5.447609879822406e+01 * r + 1.615858368580409e+02) * r - 1.556989798598866e+02) * r
                    + 6.680131188771972e+01) * r - 1.328068155288572e+01) * r + 1.0);
        } else {
            double s = Math.sqrt(-2.0 * Math.log(q));
            x = (((((-7.784894002430293e-03 * s - 3.223964580411365e-01) * s - 2.400758277161838e+00) * s
                    - 2.549732539343734e+00) * s + 4.374664141464968e+00) * s + 2.938163982698783e+00)
                    / ((((7.784695709041462e-03 * s + 3.224671290700398e-01) * s + 2.445134137142996e+00) * s
                    + 3.754408661907416e+00) * s + 1.0);
            x = p < 0.5 ? x : -x;
        }
        double u = (normal(x) - p) * Math.sqrt(2.0 * Math.PI) * Math.exp(0.5 * x * x);
        return x - u / (1.0 + 0.5 * x * u);
    }

    /**
     * Returns the chi-squared distribution function, P(X &lt;= x) with df degrees of freedom.
     */
    public static double chi(double x, double df) {
        return x <= 0.0 ? 0.0 : gamma(0.5 * df, 0.5 * x, false);
    }

    /**
     * Returns the binomial distribution function, the probability of k or fewer successes in n
     * trials with success probability p.
     */
    public static double binomial(int k, int n, double p) {
        if (k < 0) {
            return 0.0;
        }
        return k >= n ? 1.0 : beta(1.0 - p, n - k, k + 1.0);
    }

    /**
     * Returns the complement of Student's t distribution function, P(T &gt; t) with df degrees of
     * freedom.
     */
    public static double complementaryStudentsT(double t, double df) {
        double tail = 0.5 * beta(df / (df + t * t), 0.5 * df, 0.5);
        return t >= 0.0 ? tail : 1.0 - tail;
    }

    /**
     * Returns the Poisson distribution function, P(X &lt;= k) with mean theta.
     */
    public static double poisson(int k, double theta) {
        return k < 0 ? 0.0 : gamma(k + 1.0, theta, true);
    }

    /**
     * Returns the Poisson probability function, P(X = k) with mean theta.
     */
    public static double poissonProb(int k, double theta) {
        if (k < 0 || theta == 0.0) {
            return k == 0 ? 1.0 : 0.0;
        }
        return Math.exp(k * Math.log(theta) - theta - Sfun.logGamma(k + 1.0));
    }

    /**
     * Returns the regularized incomplete gamma function P(a, x), or Q(a, x) = 1 - P(a, x) when
     * upper is true. A series serves below x = a + 1, a continued fraction above.
     */
    private static double gamma(double a, double x, boolean upper) {
        if (x <= 0.0) {
            return upper ? 1.0 : 0.0;
        }
        double front = Math.exp(-x + a * Math.log(x) - Sfun.logGamma(a));
        if (x < a + 1.0) {
            double term = 1.0 / a;
            double sum = term;
            for (double ap = a + 1.0; Math.abs(term) > Math.abs(sum) * EPS; ap++) {
                term *= x / ap;
                sum += term;
            }
            double p = sum * front;
            return upper ? 1.0 - p : p;
        }
        double b = x + 1.0 - a;
        double c = 1.0 / TINY;
        double d = 1.0 / b;
        double h = d;
        for (int i = 1; i < 10000; i++) {
            double an = -i * (i - a);
            b += 2.0;
            d = nonzero(an * d + b);
            c = nonzero(b + an / c);
            d = 1.0 / d;
            h *= d * c;
            if (Math.abs(d * c - 1.0) < EPS) {
                break;
            }
        }
        double q = front * h;
        return upper ? q : 1.0 - q;
    }

    /**
     * Returns the regularized incomplete beta function I_x(a, b).
     */
    private static double beta(double x, double a, double b) {
        if (x <= 0.0 || x >= 1.0) {
            return x <= 0.0 ? 0.0 : 1.0;
        }
        double front = Math.exp(Sfun.logGamma(a + b) - Sfun.logGamma(a) - Sfun.logGamma(b)
                + a * Math.log(x) + b * Math.log(1.0 - x));
        if (x < (a + 1.0) / (a + b + 2.0)) {
            return front * betaFraction(x, a, b) / a;
        }
        return 1.0 - front * betaFraction(1.0 - x, b, a) / b;
    }

    /**
     * Evaluates the continued fraction of the incomplete beta function by Lentz's method.
     */
    private static double betaFraction(double x, double a, double b) {
        double c = 1.0;
        double d = 1.0 / nonzero(1.0 - (a + b) * x / (a + 1.0));
        double h = d;
        for (int m = 1; m < 10000; m++) {
            int m2 = 2 * m;
            double aa = m * (b - m) * x / ((a - 1.0 + m2) * (a + m2));
            d = 1.0 / nonzero(1.0 + aa * d);
            c = nonzero(1.0 + aa / c);
            h *= d * c;
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + 1.0 + m2));
            d = 1.0 / nonzero(1.0 + aa * d);
            c = nonzero(1.0 + aa / c);
            h *= d * c;
            if (Math.abs(d * c - 1.0) < EPS) {
                break;
            }
        }
        return h;
    }

    private static double nonzero(double v) {
        return Math.abs(v) < TINY ? TINY : v;
    }
}
