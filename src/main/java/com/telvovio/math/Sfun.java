package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Special functions: the gamma function and its logarithm.
 */
public class Sfun {

    private static final int check = Messages.check(1);

    /** Coefficients of the Lanczos approximation with g = 7. */
    private static final double[] LANCZOS = {0.99999999999980993, 676.5203681218851,
        -1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905,
        -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};

    private Sfun() {
    }

    /**
     * Returns the gamma function of x.
     *
     * @param x a double, not zero nor a negative integer
     */
    public static double gamma(double x) {
        if (x < 0.5) {
            // Reflection: gamma(x)*gamma(1-x) = pi/sin(pi*x).
            return Math.PI / (Math.sin(Math.PI * x) * gamma(1.0 - x));
        }
        if (x >= 10.0) {
            return Math.exp(logGamma(x));
        }
        x -= 1.0;
        double a = LANCZOS[0];
        double t = x + 7.5;
        for (int i = 1; i < LANCZOS.length; i++) {
            a += LANCZOS[i] / (x + i);
        }
        return Math.sqrt(2.0 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
    }

    /**
     * Returns the logarithm of the absolute value of the gamma function of x.
     *
     * @param x a double, not zero nor a negative integer
     */
    public static double logGamma(double x) {
        if (x >= 10.0) {
            return (x - 0.5) * Math.log(x) - x + 0.9189385332046728 + r9lgmc(x);
        }
        return Math.log(Math.abs(gamma(x)));
    }

    /**
     * Returns the log gamma correction term for x &gt;= 10, such that
     * log(gamma(x)) = (x - 0.5)*log(x) - x + 0.5*log(2*pi) + r9lgmc(x).
     */
    public static double r9lgmc(double x) {
        // Stirling series: 1/(12x) - 1/(360x^3) + 1/(1260x^5) - 1/(1680x^7) + 1/(1188x^9).
        double z = 1.0 / (x * x);
        return (1.0 / 12.0 - z * (1.0 / 360.0 - z * (1.0 / 1260.0 - z * (1.0 / 1680.0 - z / 1188.0)))) / x;
    }

    /**
     * Returns |a| with the sign of b (+ when b is 0).
     */
    public static double sign(double a, double b) {
        return b < 0.0 ? -Math.abs(a) : Math.abs(a);
    }
}
