package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Computes the two-sample Kolmogorov-Smirnov statistics. pdif slots: 0 D, 1 largest Fx - Fy, 2
 * largest Fy - Fx, 3 z, 4 one-sided p, 5 two-sided p.
 */
public class KolmogorovTwoSample implements Serializable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = -3799159537586353443L;
    private final double[] pdif = new double[7];
    private int numberMissingX; //the number of missing X values
    private int numberMissingY; //the number of missing Y values
    private static final double pisqd = 9.869604401089358;
    private static final double s2pi = Math.sqrt(2 * Math.PI);

    /**
     * Construct a KolmogorovTwoSample object.
     * 
     * @param x
     *            vector of length nx containing the x values
     * @param y
     *            vector of length ny containing the y values
     */
    public KolmogorovTwoSample(double[] x, double[] y) {
        int i = 0;
        int j = 0;
        int nx = x.length;
        int ny = y.length;
        if (nx <= 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "KolmogorovTwoSample.NoObservationsX",
                    null);
        }
        if (ny <= 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "KolmogorovTwoSample.NoObservationsY",
                    null);
        }

        // sort x array and remove missing values
        double[] xs = sort(x);
        // The sorted copy holds one extra NaN past the nx real values. The trim starts below it,
        // so that slot is never counted as missing.
        while (nx > 0 && Double.isNaN(xs[nx - 1])) {
            nx--;
            numberMissingX++;
        }

        // sort y array and remove missing values		
        double[] ys = sort(y);
        while (ny > 0 && Double.isNaN(ys[ny - 1])) {
            ny--;
            numberMissingY++;
        }

        // check if all values are missing
        if (nx <= 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "KolmogorovTwoSample.ObservationsAllMissingX", null);
        }
        if (ny <= 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "KolmogorovTwoSample.ObservationsAllMissingY", null);
        }

        double xnx = nx;
        double yny = ny;
        double snx = 1 / xnx;
        double sny = 1 / yny;
        boolean done = false;

        // Step through both sorted samples until one of them is exhausted
        do {
            int iflag;
            // At each distinct value, every tie in x is consumed when x <= y, and every tie in y
            // when y <= x. Equal values in both samples therefore move together.
            if (xs[i] < ys[j]) {
                iflag = -1;
            } else if (xs[i] == ys[j]) {
                iflag = 0;
            } else {
                iflag = 1;
            }
            if (iflag <= 0) {
                do {
                    i++;
                    // Once either sample is exhausted its ECDF is 1 and the other one only rises,
                    // so the difference moves toward zero. Later steps cannot raise either
                    // extreme.
                    if (i >= nx) {
                        done = true;
                        break;
                    }
                } while (xs[i] == xs[i - 1]);
            }
            if (iflag >= 0) {
                do {
                    j++;
                    if (j >= ny) {
                        done = true;
                        break;
                    }
                } while (ys[j] <= ys[j - 1]);
            }
            // Fx - Fy at the current point. For nx = 4, ny = 5, i = 2 and j = 1 it is 0.5 - 0.2 =
            // 0.3.
            double dif = i * snx - j * sny;
            pdif[1] = Math.max(pdif[1], dif);
            pdif[2] = Math.min(pdif[2], dif);
        } while (!done);

        // Compute the statistics
        pdif[2] = -pdif[2];
        pdif[0] = Math.max(pdif[1], pdif[2]);
        // For nx = ny = 50 the factor is 5, so D = 0.2 gives z = 1.0.
        pdif[3] = pdif[0] * Math.sqrt(xnx * yny / (xnx + yny));
        pdif[5] = 1.0 - KolmogorovTwoSample.cdf(nx, ny, pdif[0]);
        // The one-sided p-value is taken as half the two-sided one.
        pdif[4] = pdif[5] / 2.0;
    }

    private static double cdf(int nx, int ny, double d) {
        if (d == 0.0) {
            return 0.0;
        }
        // d in integer units of 1/(nx*ny), rounded. For nx = 4, ny = 5 and d = 0.3, nmr = 6.
        int nmr = (int) (nx * ny * d + .5);
        double cdf;

        // Compute the distribution exactly for small samples or with an
        // asymptotic series for large samples
        int small;
        int large;
        if (nx < ny) {
            small = nx;
            large = ny;
        } else {
            small = ny;
            large = nx;
        }
        // The asymptotic series is used only when the larger sample exceeds 100 and the product
        // exceeds 10000. A much smaller sample of at most 80 uses a one-sample style argument with
        // a continuity shift.
        if (large > 100 && small * large > 10000) {
            if (small <= 80 && small <= large / 10) {
                cdf = probabilities(Math.sqrt(small)
                        * (d - 1.0 / (2.0 * large)));
            } else {
                cdf = probabilities(Math.sqrt((double) (small * large) / (small + large))
                        * d + 1.0 / (2.0 * Math.sqrt(large)));
            }
        } else {
            // wk[j] holds the weight of grid paths reaching (i, j) that stay within the band
            // |large*i - small*j| < nmr. Points outside the band are zeroed.
            double[] wk = new double[large + 1];
            for (int i = 0; i < large + 1; i++) {
                wk[i] = 1.0;
            }
            for (int i = 0; i < large; i++) {
                if (small * (i + 1) >= nmr) {
                    wk[i + 1] = 0.0;
                }
            }

            for (int i = 1; i <= small; i++) {
                double pi = (double) i / (double) (i + large);
                wk[0] = pi * wk[0];
                if (large * i >= nmr) {
                    wk[0] = 0.0;
                }

                for (int j = 0; j < large; j++) {
                    wk[j + 1] = wk[j] + pi * wk[j + 1];
                    if (Math.abs(large * i - small * (j + 1)) >= nmr) {
                        wk[j + 1] = 0.0;
                    }
                }
            }

            // Capped at 1 against rounding in the recursion.
            cdf = Math.min(wk[large], 1.0);
        }
        return cdf;
    }

    /* HELPER FUNCTION */
    // copy an array, append a Double.NaN value and sort it.

    private static double[] sort(double[] x) {
        int n = x.length;
        double[] x2 = new double[n + 1];
        System.arraycopy(x, 0, x2, 0, n); // copies x into x2
        x2[n] = Double.NaN;
        Sort.ascending(x2);
        return x2;
    }

    private static double probabilities(double anrm) {
        // Outside [0.22, 3.15] the limiting distribution is returned as exactly 0 or 1.
        if (anrm < 0.22) {
            return 0.0;
        }
        if (anrm > 3.15) {
            return 1.0;
        }
        double tsq = -anrm * anrm;
        double ts8 = 8.0 * tsq;

        if (anrm <= 0.8) {
            // Series for small values
            double sum = s2pi / anrm * Math.exp(pisqd / ts8);
            return sum;
        } else {
            // Series for larger values
            double sum = Math.exp(2.0 * tsq);
            double sum2 = sum * sum;
            double sum4 = sum2 * sum2;
            // With e = exp(-2 t^2), sum becomes e - e^4 + e^9, and the result is 1 - 2 * sum.
            sum = sum + (-sum4 + sum * sum4 * sum4);
            return 1.0 - sum - sum;
        }
    }

    /**
     * Get the test statistic U. The value <code>U</code> is the maximum of
     * <code>U+</code> and <code>U-</code>. (<code>U</code> and
     * <code>U+)</code> may not be exactly the same because of rounding errors
     * and approximations.
     * 
     * @return the test statistic
     */
    public double getTestStatistic() {
        return pdif[0];
    }

    /**
     * Get maximum difference between the ECDFs. The value <code>U+ = </code>
     * maximum difference between the <code>ECDF</code>'s of <code>X</code>
     * and <code>Y</code> Respectively.
     * 
     * @return maximum difference between the ECDF's
     */
    public double getMaximumDifference() {
        return pdif[1];
    }

    /**
     * Get minimum difference between the ECDFs, the value <code>U-</code>,
     * of <code>X</code> and <code>Y</code>.
     * 
     * @return minimum difference between the ECDF's
     */
    public double getMinimumDifference() {
        return pdif[2];
    }

    /**
     * Get z, the scaled test statistic.
     * 
     * @return the scaled test statistic
     */
    public double getZ() {
        return pdif[3];
    }

    /**
     * Get one sided p-value for testing based on the statistic.
     * 
     * @return the one sided p-value for testing based on
     *         the statistic. (For better accuracy the 1 - P(D) method is used to
     *         calculate the p-value)
     */
    public double getOneSidedPValue() {
        return pdif[4];
    }

    /**
     * Get two-sided <code>P</code> value for testing based on
     * the statistic.
     * 
     * @return two-sided <code>P</code> value for testing based on the statistic.
     */
    public double getTwoSidedPValue() {
        return pdif[5];
    }

    /**
     * Get number of missing values in x
     * 
     * @return number of missing values in x
     */
    public int getNumberMissingX() {
        return numberMissingX;
    }

    /**
     * Get number of missing values in y
     * 
     * @return number of missing values in y
     */
    public int getNumberMissingY() {
        return numberMissingY;
    }
}
