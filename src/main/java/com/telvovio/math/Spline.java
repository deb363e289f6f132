package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.stat.Sort;

/**
 * The base of the cubic splines: a piecewise polynomial given by its break points and, on each
 * piece, its derivatives at the left break point.
 */
public abstract class Spline implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    /** The break points, increasing. */
    protected double[] breakPoint;

    /**
     * Row i holds the value and the first three derivatives at breakPoint[i] of piece i, so the
     * piece is the sum over j of coef[i][j]*(x-breakPoint[i])^j/j!. The last row closes the
     * spline at the last break point, so there are coef.length-1 pieces.
     */
    protected double[][] coef;

    /**
     * Copies the data sorted by x into <code>breakPoint</code> and column 0 of
     * <code>coef</code>, with the other columns 0.
     *
     * @param xData the abscissas, distinct
     * @param yData the ordinates, as many as the abscissas
     */
    protected void copyAndSortData(double[] xData, double[] yData) {
        int n = xData.length;
        if (yData.length != n) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "UnequalLengths",
                new Object[] {"xData", new Integer(n), "yData", new Integer(yData.length)});
        }
        breakPoint = xData.clone();
        int[] perm = new int[n];
        Sort.ascending(breakPoint, perm);
        coef = new double[n][4];
        for (int i = 0; i < n; i++) {
            coef[i][0] = yData[perm[i]];
            if (i > 0 && breakPoint[i] == breakPoint[i - 1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "BSpline.XDataDistinct",
                    new Object[] {new Integer(perm[i - 1]), new Integer(perm[i]),
                        new Double(breakPoint[i])});
            }
        }
    }

    /**
     * Returns the value of the spline at x. Outside the break points the first or last piece is
     * extended.
     *
     * @param x the point at which the spline is evaluated
     */
    public double value(double x) {
        int last = coef.length - 2;
        int i = java.util.Arrays.binarySearch(breakPoint, 0, last + 1, x);
        i = Math.max(0, Math.min(last, i >= 0 ? i : -i - 2));
        double t = x - breakPoint[i];
        double[] c = coef[i];
        return c[0] + t * (c[1] + t * (c[2] / 2.0 + t * c[3] / 6.0));
    }
}
