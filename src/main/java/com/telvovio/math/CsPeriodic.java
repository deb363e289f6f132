/*
 * Builds a cubic spline through sorted data whose first and last ordinates must match, so the
 * curve repeats over the abscissa span. The constructor checks sizes and sorts the data through
 * the inherited copyAndSortData, which must fill breakPoint and the ordinates in coef[..][0]
 * before anything else reads them. If the end ordinates differ, it forces them equal. It then
 * solves a cyclic tridiagonal system with one unknown per interval and combines each solution
 * value with its cyclic neighbours into coef[i][1..3].
 */
package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;

/**
 * Cubic spline with periodic end conditions.
 */

public class CsPeriodic extends Spline {

    /** Version identifier. */
    static final long serialVersion = 3721996239849522098L;
    private static final int validityFlag = com.telvovio.Messages.check( 0 );

    /**
     *
     * @exception IllegalArgumentException if there are fewer than 4 data points
     * @exception IllegalArgumentException if xData and yData differ in length
     *
     * @param xData   double[]: containing the data point abscissas.
     * @param yData  double[]: containing the data point ordinates to be interpolated.
     */
    public CsPeriodic(double[] xData, double[] yData) {
        int n = xData.length;
        // n1 counts intervals; the last point repeats the first, so the cyclic system has n1 rows.
        int n1 = n-1;

        // Requiring n of at least 4 gives n1 of at least 3, so rows 0, n1-2 and n1-1 of the
        // elimination are distinct.
        if (n < 4)
            Messages.throwIllegalArgumentException("com.telvovio.math",
                                           "TooFewPoints",
                                            new Object[] { "xData",
                                                           new Integer(n),
                                                           new Integer(4) });
        if (xData.length != yData.length)
            Messages.throwIllegalArgumentException("com.telvovio.math",
                                         "UnequalLengths",
                                         new Object[] { "xData",
                                            new Integer(xData.length),
                                                        "yData",
                                            new Integer(yData.length) });

        // Sort abscissa and ordinate pairs.
        copyAndSortData(xData, yData);

        // Check for period condition
        double maxt = Math.max(1.0, Math.max(Math.abs(coef[n-1][0]),
                                             Math.abs(coef[0][0])));
        // The tolerance is relative to the larger end ordinate but never below 1e-12 absolute;
        // e.g. ends 5 and 5+1e-10 give threshold 5e-12, so the warning fires and the last ordinate
        // becomes 5.
        if (Math.abs(coef[n-1][0]-coef[0][0]) > 1.0e-12*maxt) {
            Warning.print(this, "com.telvovio.math",
                                "CsPeriodic.NotPeriodic",
                                 new Object[] { new Double(breakPoint[0]),
                                                new Double(breakPoint[n-1]),
                                                new Double(coef[0][0]),
                                                new Double(coef[n-1][0]) });
            // Replace the last ordinate.
            coef[n-1][0] = coef[0][0];
        }
        // Columns 1 to 3 hold the band entries with 2 as the diagonal, column 5 holds the right
        // side and later the solution, and columns 0 and 4 hold the last-column and last-row fill.
        double[][] a = new double[n][6];
        double[] h = new double[7];
        double[] hh = new double[6];

        // Set up the cyclic linear system.
        for (int i=0; i<n1; i++) {
            int index;
            for (int j=0; j<4; j++) {
                // For n1=5 and i=0 the indices are 4, 5, 1, 2, so h[0] and h[1] are the two
                // intervals ending at point 0, wrapping from the far end, and h[2] and h[3] are
                // the two after it.
                index = (i + n1 + j - 2)%n1 + 1;
                h[j] = breakPoint[index] - breakPoint[index-1];
            }
            double alpha = h[2]+h[3];
            double beta = h[0]+h[1];
            double gamma = h[1]+h[2];
            double delta = (alpha+h[2])*h[1]*beta + (beta+h[1])*h[2]*alpha;
            a[i][0] = 0.0;
            a[i][1] = h[0]*h[0]*(gamma+h[3])*gamma/beta/delta;
            a[i][2] = 1.0;
            a[i][3] = h[3]*h[3]*gamma*(h[0]+gamma)/alpha/delta;
            a[i][4] = 0.0;
            a[i][5] = coef[i][0];
        }

        // Start Gaussian elimination
        a[0][0] = a[n1-1][3];
        // Each wrap-around coupling moves into the fill columns, and the last row's own diagonal
        // is kept in a[n1-1][0].
        a[0][4] = a[0][1];
        a[n1-2][0] = a[n1-1][1];
        a[n1-2][4] = a[n1-2][3];
        a[n1-1][0] = 1.0;

        // Each pass first clears row i's entry from the last row, then from row i+1, carrying the
        // fill along both times.
        for (int i=0; i<n1-1; i++) {
            double mult = a[i][4]/a[i][2];
            a[n1-1][0] -= mult*a[i][0];
            a[n1-1][5] -= mult*a[i][5];
            // Row i+1 is the last row here, and it was just updated through its fill entry, so the
            // band step must not run.
            if (i == n1 - 2) break;
            a[i+1][4] -= mult*a[i+1][1];
            mult = a[i][3]/a[i][2];
            a[i+1][2] -= mult*a[i+1][1];
            a[i+1][0] -= mult*a[i][0];
            a[i+1][5] -= mult*a[i][5];
        }
        // Back substitution solves for the last unknown first, because every other row refers to
        // it through column 0.
        a[n1-1][5] /= a[n1-1][0];
        a[n1-2][5] = (a[n1-2][5] - a[n1-2][0]*a[n1-1][5])/a[n1-2][2];
        for (int i = n1-3; i>=0; i--) {
            a[i][5] = (a[i][5] - a[i+1][1]*a[i+1][5] - a[i][0]*a[n1-1][5])/
                      a[i][2];
        }

        for (int i=0; i<n1; i++) {
            // Cyclic neighbour indices.
            int i0 = (i - 1 + n1)%n1;
            int i2 = (i + 1 + n1)%n1;
            int i3 = (i + 2 + n1)%n1;
            for (int j=0; j<7; j++) {
                // h[3] is the interval starting at point i, with h[0] to h[2] before it and h[4]
                // to h[6] after it, wrapping cyclically.
                int inc = (i + n1 + j - 3)%n1;
                h[j] = breakPoint[inc+1] - breakPoint[inc];
            }
            for (int j=0; j<6; j++) {
                hh[j] = h[j] + h[j+1];
            }
            // Compute intermediate quantities for
            // computing the spline coefficients.
            double alpha = h[3]+hh[3];
            double beta = h[2]+hh[1];
            double gamma = h[4]+hh[4];
            double delta = h[3]+hh[2];
            double epsilon = (h[2]+hh[2])*h[1]*hh[0]+(h[1]+hh[0])*h[2]*hh[2];
            double zeta = alpha*h[2]*hh[1] + beta*h[3]*hh[3];
            double eta = gamma*h[3]*hh[2] + delta*h[4]*hh[4];
            double theta = (h[5]+hh[5])*h[4]*hh[3]+(h[4]+hh[3])*h[5]*hh[5];
            // Weights of the neighbouring solution values.
            double wNext2Third = hh[4]*(hh[4]+h[6])/h[3]/hh[3]/theta;
            double wNextFirst = 3.0*h[2]*hh[3]*(hh[3]+h[5])/hh[2]/eta;
            double wNextSecond = wNextFirst/h[2];
            double wNextThird = -(gamma*delta+3.0*hh[2]*h[3]+h[2]*h[2]+h[4]*hh[4])/
                    hh[2]/h[3]/eta;
            double wCurFirst = 3.0*(h[3]*hh[3]-h[2]*hh[1])/zeta;
            double wCurSecond = -3.0*(alpha+beta)/zeta;
            double wCurThird = (alpha*beta+3.0*h[3]*hh[3]+h[4]*h[4]+h[2]*hh[1])/
                    hh[3]/h[3]/zeta;
            double wPrevFirst = -3.0*h[3]*hh[1]*(hh[0]+h[2])/hh[2]/epsilon;
            double wPrevSecond = -wPrevFirst/h[3];
            double wPrevThird = -wPrevSecond/h[3] / 3.0;

            // Each coefficient is a weighted sum of the solution values at i-1, i and i+1, plus
            // i+2 for the cubic term.
            coef[i][1] = a[i0][5]*wPrevFirst + a[i][5]*wCurFirst + a[i2][5]*wNextFirst;
            coef[i][2] = 2.0*(a[i0][5]*wPrevSecond + a[i][5]*wCurSecond + a[i2][5]*wNextSecond);
            coef[i][3] = 6.0*(a[i0][5]*wPrevThird + a[i][5]*wCurThird + a[i2][5]*wNextThird
                    + a[i3][5]*wNext2Third);
        }
    }
}
