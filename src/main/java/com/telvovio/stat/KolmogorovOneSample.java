package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Computes the one-sample Kolmogorov-Smirnov statistics against a user CDF. All results are fixed
 * in the constructor and held in pdif.
 */
public class KolmogorovOneSample implements Serializable {

    private static final int check = Messages.check(1);
    private static final long serialVersionUID = -6092171209181629650L;
    /**
     * Slots: 0 D, 1 U+, 2 U-, 3 Z, 4 one-sided p-value, 5 two-sided p-value.
     */
    private double[] pdif = new double[7];
    private int numberMissing;
    private int nTies;

    private static final double eps = 2.220446049e-16;

    /**
     * Construct a KolmogorovOneSample object.
     * 
     * @param cdf
     *            user-specified one-parameter function with double-precision
     *            argument and return values.
     * @param x
     *            vector of length nObservations containing the observations.
     */
    public KolmogorovOneSample(CdfFunction cdf, double[] x)
            throws CloneNotSupportedException {
        int n = x.length;
        if (n == 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "KolmogorovOneSample.NoObservations", null);
        }
        // Both maxima start at zero, so U+ and U- are never negative.
        pdif[1] = 0.0;
        pdif[2] = 0.0;
        // Sort a copy so the caller's array is not reordered.
        double[] xa = (double[]) x.clone();
        Sort.ascending(xa);

        // Get rid of any missing values.
        while (n > 0 && Double.isNaN(xa[n - 1])) {
            // The trim relies on NaN values ending up last after the sort. Each trimmed NaN counts
            // as missing and shrinks n.
            n--;
            numberMissing++;
        }

        if (n == 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "KolmogorovOneSample.ObservationsAllMissing", null);
        }

        // Scale the cdf for ECDF
        double scdf = 1.0 / n;

        // Test the CDF of the first data point
        double e1 = 0.0;
        double d0 = cdf.cdf(xa[0]);
        // CDF values may stray outside [0, 1] only by a small rounding margin. Anything beyond
        // that is rejected.
        if (d0 < -2.220446049e-15 || d0 > 1.0000000000000022)
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "KolmogorovOneSample.CdfValue", new Object[] {
                            new Double(xa[0]), new Double(d0) });
        double cdfPrev = d0;
        double ecdf;
        double dif1;
        double dif2;
        // Each pass handles one observation. k runs 1..n, and after k = n, i becomes n + 1, which
        // ends the loop.
        int i = 1;
        while (true) {
            // k is the number of observations covered by the ECDF step
            int k;
            if (i < n) {
                k = i;
                // Tied values are counted but not merged, so equal observations still get separate
                // ECDF steps.
                if (xa[k - 1] >= xa[k])
                    nTies++;
            } else
                k = n;
            i = k + 1;
            ecdf = k * scdf;
            // At step k, d0 is F(x_k) and e1 is (k-1)/n. For n = 4, k = 2 and F(x_2) = 0.3, dif1 =
            // 0.05 and dif2 = 0.2.
            dif1 = d0 - e1;
            dif2 = ecdf - d0;
            // There is no next observation on the last pass, so the CDF is evaluated only while k
            // < n.
            if (k != n) {
                d0 = cdf.cdf(xa[k]);
                if (d0 < -2.220446049e-15 || d0 > 1.0000000000000022)
                    Messages.throwIllegalArgumentException(
                            "com.telvovio.stat",
                            "KolmogorovOneSample.CdfValue", new Object[] {
                                    new Double(xa[k]), new Double(d0) });
                // The CDF must be nondecreasing over the sorted data.
                if (d0 < cdfPrev)
                    Messages.throwIllegalArgumentException(
                            "com.telvovio.stat",
                            "KolmogorovOneSample.Decreasing", new Object[] {
                                    new Double(xa[k - 1]), new Double(cdfPrev),
                                    new Double(xa[k]), new Double(d0) });
                cdfPrev = d0;
                e1 = ecdf;
            }
            pdif[1] = Math.max(pdif[1], dif1);
            pdif[2] = Math.max(pdif[2], dif2);

            if (i > n)
                break;
        }

        pdif[0] = Math.max(pdif[1], pdif[2]);
        // Dividing by sqrt(1/n) gives D * sqrt(n). For n = 25 and D = 0.2, Z = 1.0.
        pdif[3] = pdif[0] / Math.sqrt(scdf);
        pdif[4] = 1.0 - KolmogorovOneSample.cdf(n, pdif[0]);
        // The two-sided p-value doubles the one-sided one and is capped at 1.
        pdif[5] = Math.min(2.0 * pdif[4], 1.0);
    }

    /**
     * Return the number of ties in the data.
     * 
     * @return the number of ties in the data.
     */
    public int getNumberOfTies() {
        return nTies;
    }

    /**
     * Distribution function of D for sample size n. Samples up to 80 use an exact recursion;
     * larger samples use 1 - exp(-2 n d^2), e.g. n = 100, d = 0.1 gives 0.8647.
     */
    private static double cdf(int n, double d) {
        final double amach = 1.0000000000000004;

        if (d == 0.0) {
            return 0.0;
        }
        if (d == 1.0) {
            return 1.0;
        }
        if (n <= 80) {
            // Exact distribution for small samples
            int max = (int) (n * (1.0 - d) / amach);
            // Layout: a[0..max] holds 1 - d - j/n, a[jb..jb+n-1] holds log(j+1), and from a[jb2]
            // on are the recursion terms, seeded with a[jb2] = 1.
            double[] a = new double[3 + 2 * max + n];
            int jb = max + 1;
            int jb2 = jb + n;
            for (int j = 0; j < max + 1; j++)
                a[j] = 1.0 - d - j / (double) n;
            a[jb2] = 1;
            for (int j = 0; j < n; j++)
                a[jb + j] = Math.log(j + 1);

            // Skipping the log of zero keeps the first term finite.
            double sum = a[0] == 0 ? 0 : Math.exp(n * Math.log(a[0]));
            double t1 = 0;
            for (int j = 2; j <= max + 1; j++) {
                double t = Math.exp((j - 1) * Math.log(1 - a[j - 1]));
                double s = 0;
                for (int c = 1; c <= j - 1; c++) {
                    t += -Math.exp((j - c) * Math.log(a[c - 1] - a[j - 1]) + s)
                            * a[jb2 + c - 1];
                    s += a[jb + j - 1 - c] - a[jb + c - 1];
                }
                a[jb2 + j - 1] = t;
                // t1 accumulates log C(n, j-1). For j = 2 it adds log n - log 1.
                t1 += a[jb + n - j + 1] - a[jb + j - 2];
                // Terms with a non-positive base are skipped because their logarithm is undefined.
                if (a[j - 1] > 0.0)
                    sum += Math
                            .exp(t1 + (n - j + 1) * Math.log(a[j - 1]))
                            * t;
            }
            return 1.0 - sum;
        } else {
            // Asymptotic approximation for large samples
            double y = Math.sqrt(n) * d;
            return 1.0 - Math.exp(-2.0 * y * y);
        }
    }

    /**
     * Get the test statistic. The value <code>D</code> is the maximum of
     * <code>U+</code> and <code>U-</code>. <code>(D</code> and <code>U+)
     * </code> may not be exactly the same because of rounding errors and
     * approximations.
     * 
     * @return value for the test statistic
     */
    public double getTestStatistic() {
        return pdif[0];
    }

    /**
     * Get maximum difference between the ECDF and <code>CDF</code> function.
     * The value <code>U+ =</code> maximum difference between the
     * <code>ECDF</code> and <code>CDF</code> functions. <code>(D</code> and
     * <code>U+)</code> may not be exactly the same because of rounding errors
     * and approximations.
     * 
     * @return the maximum difference between the ECDF and CDF function
     */
    public double getMaximumDifference() {
        return pdif[1];
    }

    /**
     * Get minimum difference between the ECDF and <code>CDF</code> function,
     * the value <code>U-</code>.
     * 
     * @return the minimum difference between the ECDF and CDF function
     */
    public double getMinimumDifference() {
        return pdif[2];
    }

    /**
     * Get the normal approximation of the modified K-S statistic.
     * 
     * @return value for the normal approximation of the modified K-S statistic
     */
    public double getZ() {
        return pdif[3];
    }

    /**
     * Get one sided p-value for testing based on the <code>D</code> statistic.
     * (For better accuracy the <code>1 - P(D)</code> method is used to
     * calculate the p-value.)
     * 
     * @return the one sided p-value for testing based on the
     *         <code>D</code> statistic
     */
    public double getOneSidedPValue() {
        return pdif[4];
    }

    /**
     * Get two-sided P-value for testing based on the <code>D</code>
     * statistic.
     * 
     * @return two-sided p-value for testing based on the statistic
     */
    public double getTwoSidedPValue() {
        return pdif[5];
    }

    /**
     * Get number of missing values
     * 
     * @return number of missing values
     */
    public int getNumberMissing() {
        return numberMissing;
    }
}
