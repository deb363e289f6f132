package com.telvovio.stat;

import com.telvovio.Messages;

/**
 * Performs a lack-of-fit test of residuals in a time series.
 * 
 */
public class LackOfFit {
    private static final int check = Messages.check(1);

    /**
     * Static methods only; no instances.
     */
    private LackOfFit() {
    }

    /**
     * Performs a lack-of-fit test of residuals in a time series when the
     * starting lag is 1.
     * 
     * @param nObservations
     *            number of observations
     * @param autoCovariance
     *            array of length maximumLag + 1 containing the autocorrelations
     *            of the residuals
     * @param numberOfParameters
     *            number of parameters estimated--degrees of freedom are lost.
     * @param maximumLag
     *            the maximum lag desired.
     * @return An double[2] with returnValue[0] containing the lack-of-fit
     *         statistic and returnValue[1] containing the significance level.
     */
    public static double[] compute(int nObservations,
            double[] autoCovariance, int numberOfParameters, int maximumLag) {
        return lofcf(nObservations, autoCovariance, numberOfParameters,
                maximumLag, 1);
    }

    /**
     * Performs a lack-of-fit test of residuals in a time series.
     * 
     * @param nObservations
     *            number of observations
     * @param autoCovariance
     *            array of length maximumLag + 1 containing the autocorrelations
     *            of the residuals
     * @param numberOfParameters
     *            number of parameters estimated--degrees of freedom are lost.
     * @param maximumLag
     *            the maximum lag desired.
     * @param minimumLag
     *            the minimum lag desired.
     * @return An double[2] with returnValue[0] containing the lack-of-fit
     *         statistic and returnValue[1] containing the significance level.
     */
    public static double[] compute(int nObservations,
            double[] autoCovariance, int numberOfParameters, int maximumLag,
            int minimumLag) {
        return lofcf(nObservations, autoCovariance, numberOfParameters,
                maximumLag, minimumLag);
    }

    /**
     * Statistic n(n+2) * sum over lags minl..maxl of r_k^2 / (n - k), passed to the chi-square
     * distribution.
     */
    private static double[] lofcf(int nobs, double[] corcf, int mpara,
            int maxl, int minl) {
        /*
         * Argument Checking
         */
        if (nobs < 2) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "GreaterThanEqual",
                    new Object[] { "nObs", new Integer(nobs), new Integer(2) });
        }
        // maxl < nobs keeps every divisor n - k in the sum positive.
        if (maxl < minl || maxl >= nobs) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LackOfFit.BadLags", new Object[] { new Integer(maxl),
                            new Integer(minl), new Integer(nobs) });
        }
        if ((mpara < 0) || (mpara >= maxl - minl + 1)) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LackOfFit.BadnpFree", new Object[] { new Integer(mpara),
                            new Integer(maxl) });
        }
        // corcf is indexed by lag, with corcf[0] at lag 0, so it needs maxl + 1 entries.
        if (corcf.length != maxl + 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LackOfFit.BadcfLength", new Object[] {
                            new Integer(corcf.length), new Integer(maxl) });
        }
        // Only lags minl..maxl are range-checked, because only they enter the sum.
        for (int i = minl + 1; i <= (maxl + 1); i++) {

            if (Math.abs(corcf[i - 1]) > 1) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "LackOfFit.BadCF", new Object[] { new Integer(i - 1),
                                new Double(corcf[i - 1]) });
            }
        }
        /*
         * Method
         */

        double sum = 0;
        for (int i = minl; i <= maxl; i++) {
            sum += corcf[i] * corcf[i] / (nobs - i);
        }
        // Example: nobs = 10, lags 1..1, r1 = 0.5 gives 0.25/9 * 120 = 3.33.
        sum *= (double) nobs * (nobs + 2);
        // Degrees of freedom are the lags used minus the estimated parameters. Lags 1..10 with 2
        // parameters give 8.
        double pval = 1.0 - Cdf.chi(sum, maxl - minl + 1 - mpara);
        return new double[] { sum, pval };
    }
}
