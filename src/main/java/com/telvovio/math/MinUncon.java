package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Finds a minimum of a function of one variable without derivatives. From the starting guess
 * the search steps downhill, with steps growing by the golden ratio, until the function rises;
 * a golden-section search then narrows that bracket. The search stays within the bound of the
 * guess. A point where the function is NaN counts as higher than any other.
 */
public class MinUncon {

    private static final int check = Messages.check(1);
    private static final double GOLD = 0.3819660112501051;

    private double guess;
    private double bound = 100.0;

    /**
     * A function of one variable.
     */
    public interface Function {

        /** Returns the value of the function at x. */
        double f(double x);
    }

    /**
     * Sets the starting point of the search (default 0).
     */
    public void setGuess(double guess) {
        this.guess = guess;
    }

    /**
     * Sets the largest distance from the guess that the search may reach (default 100).
     */
    public void setBound(double bound) {
        this.bound = bound;
    }

    /**
     * Returns a point where the function has a local minimum, or the end of the search range
     * where the function was still falling.
     */
    public double computeMin(Function fcn) {
        double step = Math.min(bound, 0.1 * Math.max(1.0, Math.abs(guess)));
        double a = guess;
        double fa = value(fcn, a);
        double b = clamp(a + step);
        double fb = value(fcn, b);
        if (fb > fa) {
            // Downhill is the other way: start from b and walk through a.
            step = -step;
            double t = a;
            a = b;
            b = t;
            t = fa;
            fa = fb;
            fb = t;
        }
        double c = clamp(b + step);
        double fc = value(fcn, c);
        while (fc < fb && c != b) {
            a = b;
            b = c;
            fb = fc;
            step *= 1.618;
            c = clamp(b + step);
            fc = value(fcn, c);
        }
        // The minimum lies between a and c; narrow the bracket by golden sections.
        double lo = Math.min(a, c);
        double hi = Math.max(a, c);
        double x1 = lo + GOLD * (hi - lo);
        double x2 = hi - GOLD * (hi - lo);
        double f1 = value(fcn, x1);
        double f2 = value(fcn, x2);
        while (hi - lo > 1.0e-10 * (1.0 + Math.abs(x1))) {
            if (f1 <= f2) {
                hi = x2;
                x2 = x1;
                f2 = f1;
                x1 = lo + GOLD * (hi - lo);
                f1 = value(fcn, x1);
            } else {
                lo = x1;
                x1 = x2;
                f1 = f2;
                x2 = hi - GOLD * (hi - lo);
                f2 = value(fcn, x2);
            }
        }
        return f1 <= f2 ? x1 : x2;
    }

    private double clamp(double x) {
        return Math.max(guess - bound, Math.min(guess + bound, x));
    }

    private static double value(Function fcn, double x) {
        double v = fcn.f(x);
        return Double.isNaN(v) ? Double.POSITIVE_INFINITY : v;
    }
}
