package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
 * Base class for two-dimensional tensor product B-splines.
 * 
 * This class computes 2-dimensional b-spline calculations which include
 * interpolation, derivative calculation and integration. B-splines are defined
 * on rectangular grids and consist of two components: a grid of values that
 * define knots, and a vector of coefficients that define the spline.
 */
public abstract class Spline2D implements Serializable, Cloneable {

    // Statics
    private static final int check = Messages.check(1);

    private static final long serialVersionUID = -5972109423312292659L;

    // Members
    // Dimensions, orders, coefficient and knot counts, knots and coefficients
    // of the B-spline.
    public int spline_domain_dim;
    public int spline_target_dim;

    /**
     * Each direction has order + number of coefficients knots. Index 0 is x and index 1 is y, and
     * all coefficients sit flat in spline_coef[0].
     */
    public int[] spline_order;
    public int[] spline_num_coef;
    public int[] spline_num_knots;

    public double[][] spline_knots;
    public double[][] spline_coef;

    // State for pointwise evaluation
    private double x;
    private double y;
    private int grid = 0;
    private int derivative_x = 0;
    private int derivative_y = 0;

    // Grid evaluation points
    private double[] xvec;
    private double[] yvec;

    // Evaluation results
    private double lv_value;
    private double[] output_vector;

    // Work storage and search state for the B-spline support routines
    private double[] deltal = new double[20];
    private double[] deltar = new double[20];
    /**
     * These values carry over from one call to the next: b42j is the order reached by b42gd, and
     * b5itg_ilo is the last interval found by b5itg.
     */
    private int b42j = 1;
    private int b5itg_ilo = 1;

    /**
     * Returns the knots for x.
     * 
     * @return knots for x
     */
    public double[] getXKnots() {
        // A copy is returned, so changes by the caller do not alter the knots used for evaluation.
        if (spline_knots[0] == null)
            return null;
        double[] tmp = new double[spline_knots[0].length];
        System.arraycopy(spline_knots[0], 0, tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * Returns the knots for y.
     * 
     * @return knots for y
     */
    public double[] getYKnots() {
        if (spline_knots[1] == null)
            return null;
        double[] tmp = new double[spline_knots[1].length];
        System.arraycopy(spline_knots[1], 0, tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * Returns the 2 dimensional spline coefficient array.
     * 
     * @return 2 dimensional array of spline coefficients.
     */
    public double[][] getCoefficients() {
        if (spline_coef[0] == null)
            return null;
        double[][] tmp = new double[spline_num_coef[0]][spline_num_coef[1]];
        for (int i = 0; i < tmp.length; i++) {
            // Coefficient (i, j) sits at i + j*spline_num_coef[0] in the flat array: x runs fastest.
            for (int j = 0; j < spline_num_coef[1]; j++) {
                tmp[i][j] = spline_coef[0][i + j * spline_num_coef[0]];
            }
        }
        return tmp;
    }

    /**
     * Returns the value of the spline point by point.
     * 
     * @param x
     *            x
     * @param y
     *            y
     * @return double
     */
    public double value(double x, double y) {

        if (spline_coef == null) {
            throw new NullPointerException(
                    "The compute method must be invoked first before "
                            + "invoking the value method.");
        }

        return derivative(x, y, 0, 0);
    }

    /**
     * Returns the value of a derivative of the spline point by point.
     * 
     * @param x
     *            x
     * @param y
     *            y
     * @param iorder_x
     *            derivative order with respect to x
     * @param iorder_y
     *            derivative order with respect to y
     * @return double
     */
    public double derivative(double x, double y, int iorder_x, int iorder_y) {

        if (spline_coef == null) {
            throw new NullPointerException(
                    "The compute method must be invoked first before "
                            + "invoking the derivative method.");
        }

        if (iorder_x < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.DerivX",
                    new Object[] { new Integer(iorder_x) });
        }
        if (iorder_y < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.DerivY",
                    new Object[] { new Integer(iorder_y) });
        }

        // Pointwise evaluation passes its arguments through instance fields. Concurrent calls on
        // one instance would therefore overwrite each other.
        this.grid = 0;
        this.x = x;
        this.y = y;
        this.derivative_x = iorder_x;
        this.derivative_y = iorder_y;

        fbs2vl();

        return lv_value;
    }

    /**
     * Returns the value at grid points.
     * 
     * @param x
     *            an array of values representing x axis grid points.
     * @param y
     *            an array of values representing y axis grid points.
     * @return 2D array of spline evaluations
     */
    public double[][] value(double[] x, double[] y) {

        if (spline_coef == null) {
            throw new NullPointerException(
                    "The compute method must be invoked first before "
                            + "invoking the value method.");
        }

        return derivative(x, y, 0, 0);
    }

    /**
     * Returns the value of a derivative at grid points.
     * 
     * @param x
     *            a array of values representing x axis grid points.
     * @param y
     *            a array of values representing y axis grid points.
     * @param iorder_x
     *            derivative order with respect to x
     * @param iorder_y
     *            derivative order with respect to y
     * @return 2D array of spline derivative evaluations
     */
    public double[][] derivative(double[] x, double[] y, int iorder_x, int iorder_y) {

        if (spline_coef == null) {
            throw new NullPointerException(
                    "The compute method must be invoked first before "
                            + "invoking the derivative method.");
        }

        if (iorder_x < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.DerivX",
                    new Object[] { new Integer(iorder_x) });
        }
        if (iorder_y < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.DerivY",
                    new Object[] { new Integer(iorder_y) });
        }

        this.grid = 1;
        // The grid points are copied, so changes by the caller after the call do not affect stored
        // state.
        this.xvec = new double[x.length];
        System.arraycopy(x, 0, this.xvec, 0, x.length);
        this.yvec = new double[y.length];
        System.arraycopy(y, 0, this.yvec, 0, y.length);
        this.derivative_x = iorder_x;
        this.derivative_y = iorder_y;

        fbs2vl();

        if (output_vector == null)
            return null;
        double[][] result = new double[xvec.length][yvec.length];
        for (int i = 0; i < xvec.length; i++) {
            System.arraycopy(output_vector, i * yvec.length, result[i], 0,
                    yvec.length);
        }

        return result;
    }

    /**
     * Evaluates the B-spline or its partial derivatives, either at a single
     * point or on a grid, depending on the current evaluation state.
     */
    private void fbs2vl() {
        if (this.grid == 0) {
            // b22dr splits this array into three blocks of m = max(order x, order y) entries:
            // coefficients at 0, left distances at m and right distances at 2m. The ky per-row
            // results follow from 3m on. With orders 4 and 3 that gives 3*4 + 3 = 15 entries.
            double[] wksp = new double[3
                    * Math.max(spline_order[0], spline_order[1])
                    + spline_order[1]];
            lv_value = Double.NaN;
            lv_value = b22dr(this.derivative_x, this.derivative_y, this.x, this.y,
                    spline_order[0], spline_order[1], spline_knots[0],
                    spline_knots[1], spline_num_coef[0], spline_num_coef[1],
                    spline_coef[0], wksp);
        }
        else {
            /*
             * Set Parameters
             */
            int lx = xvec.length;
            int ny = yvec.length;
            int kx = spline_order[0];
            int ky = spline_order[1];

            /*
             * Allocate Space
             */
            int[] ix = new int[lx];
            int[] iy = new int[ny];
            double[] bx = new double[kx * kx];
            double[] by = new double[ky * ky];
            // Each derivative buffer has room for orders 0 to the requested one, kx or ky values
            // per order.
            double[] dbx = new double[kx * (this.derivative_x + 1)];
            double[] dby = new double[ky * (this.derivative_y + 1)];
            double[] wkx = new double[kx * lx];
            double[] wky = new double[ky * ny];
            this.output_vector = new double[lx * ny];

            b22gd(this.derivative_x, this.derivative_y, lx, xvec, ny, yvec, kx, ky,
                    spline_knots[0], spline_knots[1], spline_num_coef[0],
                    spline_num_coef[1], spline_coef[0], this.output_vector, lx, ix, iy,
                    bx, by, dbx, dby, wkx, wky);

            // b22gd leaves output_vector as ny rows of lx values, with x varying fastest: entry
            // (xi, yj) sits at yj*lx + xi. Transposing with nrow = ny and ncol = lx moves it to
            // xi*ny + yj, which is the layout the row copy in derivative(double[], ...) expects.
            // For example, with lx = 2 and ny = 3, point (x1, y0) moves from index 1 to index 3.
            l_m1ran(ny, lx, this.output_vector, this.output_vector);

        }
    }

    /**
     * IMSL routine which evaluates a partial derivative of a tensor product
     * B-spline at a single point.
     * 
     * @param idvx
     *            derivative order with respect to x
     * @param idvy
     *            derivative order with respect to y
     * @param x
     *            x
     * @param y
     *            y
     * @param iordx
     *            order of the spline in x
     * @param iordy
     *            order of the spline in y
     * @param xknot
     *            x knots
     * @param yknot
     *            y knots
     * @param ncoefx
     *            number of coefficients in x
     * @param ncoefy
     *            number of coefficients in y
     * @param coef
     *            coefficients
     * @param wksp
     *            work area
     * @return double
     */
    public double b22dr(int idvx, int idvy, double x, double y, int iordx,
            int iordy, double[] xknot, double[] yknot,
            int ncoefx, int ncoefy, double[] coef, double[] wksp) {

        double ifbs2v;
        ifbs2v = 0;

        int[] idv1 = new int[1];
        int[] idv2 = new int[1];

        // A direction needs at least as many coefficients as its order. Otherwise the call is
        // rejected as an illegal argument.
        if (ncoefx < iordx) {

            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffX", new Object[] {
                            new Integer(ncoefx), new Integer(iordx) });
        }

        if (ncoefy < iordy) {

            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffY", new Object[] {
                            new Integer(ncoefy), new Integer(iordy) });
        }

        // The valid domain is xknot[iordx-1] to xknot[ncoefx], both inclusive. A point outside
        // gives a warning and a result of 0, not an exception.
        if (x < xknot[iordx - 1] || x > xknot[ncoefx]) {
            Warning.print(this, "com.telvovio.math", "Spline2DInterpolate.XNotWithinKnots",
                    new Object[] { new Double(x) });
            return ifbs2v;
        }
        if (y < yknot[iordy - 1] || y > yknot[ncoefy]) {
            Warning.print(this, "com.telvovio.math", "Spline2DInterpolate.YNotWithinKnots",
                    new Object[] { new Double(y) });
            return ifbs2v;
        }

        double value;
        int k = 1;
        int i, mm1;
        int jj0 = k;
        int jr = jj0 + Math.max(iordx, iordy);
        int jl = jr + Math.max(iordx, iordy);
        int jb = jl + Math.max(iordx, iordy);
        double[] yknot2;

        b4der(yknot, ncoefy + iordy, y, idv1, idv2);

        // A nonzero flag means y lies outside all knots, and the result is 0.
        if (idv2[0] != 0) {
            return ifbs2v;
        }

        // Only the iordy coefficient rows idv1[0] - iordy through idv1[0] - 1 are nonzero at y.
        // Each row holds ncoefx coefficients, starting at mm1 * ncoefx, and is reduced to one
        // value by a 1D evaluation in x with derivative order idvx.
        for (i = 1; i <= iordy; i++) {
            mm1 = idv1[0] - iordy + i - 1;
            wksp[jb + i - 1 - 1] = b3der(idvx, x, iordx, xknot, ncoefx, coef,
                    mm1 * ncoefx, wksp, jj0 - 1, jr - 1, jl - 1);
        }

        // Shifting the y knots by idv1[0] - iordy lets the iordy values just computed act as the
        // full coefficient vector of a spline with exactly iordy coefficients. The interval that
        // holds y then falls at index iordy of yknot2.
        yknot2 = new double[(yknot.length) - (idv1[0] - iordy)];
        System.arraycopy(yknot, idv1[0] - iordy, yknot2, 0, yknot2.length);

        value = b3der(idvy, y, iordy, yknot2, iordy, wksp, jb - 1, wksp, jj0 - 1, jr - 1,
                jl - 1);

        System.arraycopy(yknot2, 0, yknot, idv1[0] - iordy, yknot2.length);

        return value;
    }

    /**
     * IMSL routine which evaluates gridded values of partial derivatives of a
     * tensor product B-spline.
     * 
     * @param idvx
     *            derivative order with respect to x
     * @param idvy
     *            derivative order with respect to y
     * @param lx
     *            number of x grid points
     * @param x
     *            x grid points
     * @param ny
     *            number of y grid points
     * @param y
     *            y grid points
     * @param iordx
     *            order of the spline in x
     * @param iordy
     *            order of the spline in y
     * @param xknot
     *            xknots
     * @param yknot
     *            yknots
     * @param ncoefx
     *            number of coefficients in x
     * @param ncoefy
     *            number of coefficients in y
     * @param coef
     *            coefficients
     * @param iowk
     *            output values
     * @param idvXx
     *            leading dimension of the output values
     * @param ix
     *            knot interval index of each x grid point
     * @param iy
     *            knot interval index of each y grid point
     * @param bx
     *            x work area
     * @param by
     *            y work area
     * @param dbx
     *            x B-spline derivative values
     * @param dby
     *            y B-spline derivative values
     * @param wkx
     *            x work array coefficients
     * @param wky
     *            y work array coefficients
     */
    private void b22gd(int idvx, int idvy, int lx, double[] x, int ny, double[] y,
            int iordx, int iordy, double[] xknot, double[] yknot, int ncoefx,
            int ncoefy, double[] coef, double[] iowk, int idvXx, int[] ix, int[] iy,
            double[] bx, double[] by, double[] dbx, double[] dby, double[] wkx,
            double[] wky) {

        int i, j, k, nn;
        int[] idv1 = new int[1];

        // The output is zeroed first. A single grid point outside the knots then returns an
        // all-zero grid after the warning.
        BLAS.set(lx * ny, 0.0, iowk, 0);

        if (ncoefx < iordx) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffX", new Object[] {
                            new Integer(ncoefx), new Integer(iordx) });
        }

        if (ncoefy < iordy) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffY", new Object[] {
                            new Integer(ncoefy), new Integer(iordy) });
        }

        for (i = 1; i <= lx; i++) {
            if ((x[i - 1] < xknot[iordx - 1]) || (x[i - 1] > xknot[ncoefx])) {

                Warning.print(this, "com.telvovio.math", "Spline2DInterpolate.XNotWithinKnots",
                        new Object[] { new Double(x[i - 1]) });

                return;
            }
        }
        for (i = 1; i <= ny; i++) {
            if ((y[i - 1] < yknot[iordy - 1]) || (y[i - 1] > yknot[ncoefy])) {

                Warning.print(this, "com.telvovio.math", "Spline2DInterpolate.YNotWithinKnots",
                        new Object[] { new Double(y[i - 1]) });

                return;
            }
        }

        for (i = 1; i <= lx; i++) {
            nn = iordx + ncoefx;
            int[] tmp = new int[] { ix[i - 1] };
            b4der(xknot, nn, x[i - 1], tmp, idv1);

            ix[i - 1] = tmp[0];

        }
        for (i = 1; i <= ny; i++) {
            nn = iordy + ncoefy;
            int[] tmp = new int[] { iy[i - 1] };
            b4der(yknot, nn, y[i - 1], tmp, idv1);
            iy[i - 1] = tmp[0];
        }

        for (j = 1; j <= lx; j++) {

            // dbx holds derivative orders 0 to idvx in blocks of iordx values. b32gd fills only
            // the first min(idvx + 1, iordx) blocks. When idvx >= iordx, block idvx keeps its
            // zeros and the derivative is zero.
            b32gd(xknot, iordx, x[j - 1], ix[j - 1], bx, dbx, idvx + 1);

            for (k = 1; k <= iordx; k++) {
                wkx[(j - 1) * iordx + k - 1] = dbx[idvx * iordx + k - 1];
            }
        }
        for (j = 1; j <= ny; j++) {

            b32gd(yknot, iordy, y[j - 1], iy[j - 1], by, dby, idvy + 1);

            for (k = 1; k <= iordy; k++) {
                wky[(j - 1) * iordy + k - 1] = dby[idvy * iordy + k - 1];
            }
        }
        // Each grid value sums iordx * iordy terms, for example 16 for two cubic directions. The
        // coefficient index uses y as the row and x as the position within it.
        for (i = 1; i <= lx; i++) {
            for (j = 1; j <= ny; j++) {
                iowk[(j - 1) * idvXx + i - 1] = 0;
                for (k = 1; k <= iordx; k++) {
                    for (int l = 1; l <= iordy; l++) {
                        iowk[((j - 1) * idvXx + i - 1)] += coef[((iy[j - 1] - iordy + l - 1)
                                * ncoefx + ix[i - 1] - iordx + k - 1)]
                                * wkx[(i - 1) * iordx + k - 1]
                                * wky[(j - 1) * iordy + l - 1];
                    }
                }
            }
        }
    }

    /**
     * Computes the values of the B-splines and their derivatives at a point.
     * 
     * @param x
     *            knots
     * @param ldx
     *            order of the spline
     * @param y
     *            point of evaluation
     * @param iy
     *            index of the knot interval containing the point
     * @param bx
     *            work area of size ldx by ldx
     * @param by
     *            B-spline values and derivative values
     * @param ldy
     *            number of derivatives requested, including the value
     */
    private void b32gd(double[] x, int ldx, double y, int iy, double[] bx, double[] by,
            int ldy) {

        int i, k, ndrpm1, ndrpl, nleft, nright, ndiff, ildif, irow;
        double dyderv, temp, term;

        ndrpm1 = Math.min(ldy, ldx);
        ndrpm1 = Math.max(ndrpm1, 1);
        ndrpl = ldx + 1;

        // The k-th derivative needs the B-splines of order ldx - k, so the recurrence starts at
        // order ldx + 1 - ndrpm1. For example, ldx = 4 and ldy = 3 start at order 2.
        b42gd(x, ndrpl - ndrpm1, 1, y, iy, by);

        if (ndrpm1 == 1) {
            return;
        }

        ndiff = ndrpm1;
        for (k = 2; k <= ndrpm1; k++) {
            nleft = 1;
            // Before the order is raised further, the current lower-order values are saved into
            // block ndiff. They are shifted so they line up with positions ndiff to ldx.
            for (i = ndiff; i <= ldx; i++) {
                by[(ndiff - 1) * ldx + i - 1] = by[nleft - 1];
                nleft = nleft + 1;
            }
            ndiff = ndiff - 1;

            b42gd(x, ndrpl - ndiff, 2, y, iy, by);
        }

        // bx starts as the ldx by ldx identity. It then accumulates the difference coefficients of
        // the derivative recurrence.
        nleft = 1;
        for (k = 1; k <= ldx; k++) {
            for (i = nleft; i <= ldx; i++) {
                bx[(k - 1) * ldx + i - 1] = 0;
            }
            nleft = k;
            bx[(k - 1) * ldx + k - 1] = 1;
        }

        k = 2;

        // Each pass differences bx and divides by the knot spans, scaled by the order. Combining
        // the result with the saved lower-order values yields the (k-1)-th derivative in block k -
        // 1 of by.
        while (k <= ndrpm1) {
            nright = ndrpl - k;

            temp = nright;

            ildif = iy;

            irow = ldx;

            for (i = 1; i <= nright; i++) {
                term = temp / (x[ildif + nright - 1] - x[ildif - 1]);

                for (int a = 1; a <= irow; a++) {
                    bx[(a - 1) * ldx + irow - 1] = (bx[(a - 1) * ldx + irow - 1]
                            - bx[(a - 1) * ldx + irow - 2])
                            * term;
                }
                ildif = ildif - 1;

                irow = irow - 1;
            }

            for (i = 1; i <= ldx; i++) {
                dyderv = 0;
                for (int l = Math.max(i, k); l <= ldx; l++) {
                    dyderv = dyderv + bx[(i - 1) * ldx + l - 1] * by[(k - 1) * ldx + l - 1];
                }
                by[(k - 1) * ldx + i - 1] = dyderv;
            }
            k = k + 1;
        }
    }

    /**
     * Computes the values of the nonzero B-splines at a point, raising the
     * order one step at a time.
     * 
     * @param t
     *            knots
     * @param ldt
     *            order up to which the B-splines are computed
     * @param idst
     *            1 to start from order 1, otherwise continue from the last
     *            computed order
     * @param y
     *            point of evaluation
     * @param iy
     *            index of the knot interval containing the point
     * @param bx
     *            B-spline values
     */
    private void b42gd(double[] t, int ldt, int idst, double y, int iy, double[] bx) {

        int i, j, deltaidx;

        // idst = 1 restarts from order 1. Any other value continues from the order b42j reached in
        // the previous call for the same point.
        if (idst == 1) {
            b42j = 1;
            bx[0] = 1;
            if (b42j >= ldt) {
                return;
            }
        }

        do {

            j = b42j + 1;
            // deltal and deltar hold 20 entries, and index j - 2 must stay below 20. This bounds
            // the order this routine can reach.
            deltar[j - 1 - 1] = t[iy + j - 1 - 1] - y;
            deltal[j - 1 - 1] = y - t[iy - j + 1];
            deltaidx = j + 1 - 1;

            double saved = 0;

            for (i = 1; i <= j - 1; i++) {
                double term = bx[i - 1] / (deltar[i - 1] + deltal[deltaidx - i - 1]);
                bx[i - 1] = saved + deltar[i - 1] * term;
                saved = deltal[deltaidx - i - 1] * term;
            }
            bx[j - 1] = saved;

            b42j = j;
        }
        while (b42j < ldt);

    }

    /**
     * Internal routine that transposes a matrix stored in a linear array.
     * 
     * @param nrow
     *            number of rows in the input array A.
     * @param ncol
     *            number of columns in the input array A.
     * @param A
     *            input array of size nrow by ncol .
     * @param LDA
     *            output array of size ncol by nrow; may be the same as A.
     */
    public void l_m1ran(int nrow, int ncol, double[] A, double[] LDA) {

        int iprev, neor, icur, k;

        boolean complex = false;
        neor = nrow * ncol - 1;

        if (nrow != ncol) {
            complex = true;
        }
        if (complex == false) {
            if (A != LDA) {
                System.arraycopy(A, 0, LDA, 0, nrow * ncol);
            }
            // Square matrix: transpose in place by swapping elements.
            iprev = 2;
            // Each pass swaps the part of one column below the diagonal with the matching row to
            // the right of it. For n = 3, pass 1 swaps positions 2 and 3 with 4 and 7, and pass 2
            // swaps 6 with 8 (1-based).
            for (icur = nrow; icur <= neor; icur += nrow) {
                k = iprev + nrow - 1;
                for (int i = iprev; i <= icur; i++) {
                    double tmp = LDA[i - 1];
                    LDA[i - 1] = LDA[k - 1];
                    LDA[k - 1] = tmp;
                    k = k + nrow;
                }
                iprev = iprev + nrow + 1;
            }
            return;
        }

        double[] B;
        // Transposing in place would overwrite entries before they are read, so a separate buffer
        // is used when input and output are the same array.
        if (A == LDA) {
            B = new double[nrow * ncol];
        }
        else {

            B = LDA;
        }
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                B[i + nrow * j] = A[j + ncol * i];
            }
        }
        if (A == LDA) {
            System.arraycopy(B, 0, LDA, 0, nrow * ncol);
        }

    }

    /**
     * IMSL routine which evaluates the derivative of a B-spline.
     * 
     * @param idv
     *            order of the derivative being evaluated
     * @param x
     *            value at which the derivative is being evaluated
     * @param iord
     *            order of the B-spline
     * @param xknot
     *            knots of the B-spline
     * @param ncoef
     *            number of coefficients in spline
     * @param coef
     *            vector of coefficients
     * @param iadl
     *            index offset to coef for current left dimension
     * @param wksp
     *            temporary work area
     * @param fs
     *            index offset to wksp for the coefficient work area
     * @param lmd
     *            index offset to wksp for the left distances
     * @param lmd1
     *            index offset to wksp for the right distances
     * @return double
     */
    private double b3der(int idv, double x, int iord, double[] xknot, int ncoef,
            double[] coef, int iadl, double[] wksp, int fs, int lmd, int lmd1) {

        int jm1, nn, kk, i, ileft, k;

        double ifbs2v;
        ifbs2v = 0;
        // A derivative of order iord or higher of a piecewise polynomial of degree iord - 1 is
        // zero.
        if (idv >= iord) {
            return ifbs2v;
        }

        int[] idv1 = new int[1];
        int[] idv2 = new int[1];

        nn = ncoef + iord;
        b4der(xknot, nn, x, idv1, idv2);

        if (idv2[0] != 0) {
            return ifbs2v;
        }
        // An order 1 spline is piecewise constant, so its value is the coefficient of the
        // interval.
        if (iord <= 1) {
            return coef[iadl + idv1[0] - 1];
        }

        ileft = 1;
        // If fewer than iord - 1 knots lie left of the interval, the missing coefficient slots are
        // zeroed. The last real left distance is repeated into the unused slots. For example, with
        // iord = 4 and idv1 = 2, slots 0 and 1 are zero and slots 2 and 3 take the first two
        // coefficients.
        if (idv1[0] < iord) {
            ileft = iord - idv1[0] + 1;

            for (i = 1; i <= idv1[0]; i++) {
                wksp[lmd + i - 1] = x - xknot[idv1[0] - i];
            }

            BLAS.set(iord - idv1[0], 0.0, wksp, fs, 1);
            BLAS.set(iord - idv1[0], wksp[lmd + idv1[0] - 1], wksp, lmd + idv1[0] - 1, 1);
        }
        else {
            for (i = 1; i <= iord - 1; i++) {
                wksp[lmd + i - 1] = x - xknot[idv1[0] - i];
            }
        }

        jm1 = iord;
        // This is the same padding at the right end. Only nn - idv1[0] right distances exist, and
        // the coefficient slots past them are zeroed.
        if (ncoef < idv1[0]) {
            jm1 = nn - idv1[0];
            for (i = 1; i <= jm1; i++) {
                wksp[lmd1 + i - 1] = xknot[idv1[0] + i - 1] - x;
            }

            BLAS.set(iord - jm1, 0.0, wksp, fs + jm1, 1);
            BLAS.set(iord - jm1, wksp[lmd1 + jm1 - 1], wksp, lmd1 + jm1 - 1, 1);
        }
        else {
            for (i = 1; i <= iord - 1; i++) {
                wksp[lmd1 + i - 1] = xknot[idv1[0] + i - 1] - x;
            }
        }

        BLAS.copy(jm1 - ileft + 1, coef, iadl + idv1[0] - iord + ileft - 1, 1, wksp,
                fs + ileft - 1, 1);

        // Each differencing pass lowers the working order by one and is scaled by (iord - k) over
        // the knot span. After idv passes the slots hold coefficients of the idv-th derivative.
        for (k = 1; k <= idv; k++) {
            kk = iord - k;
            for (i = 1; i <= iord - k; i++) {
                wksp[fs + i - 1] = (wksp[fs + i] - wksp[fs + i - 1])
                        / (wksp[lmd + kk - 1] + wksp[lmd1 + i - 1])
                        * (iord - k);
                kk = kk - 1;
            }
        }

        // The remaining iord - 1 - idv passes take convex combinations of neighbouring
        // coefficients weighted by the distances. The value ends in wksp[fs].
        for (k = idv + 1; k <= iord - 1; k++) {
            kk = iord - k;
            for (i = 1; i <= iord - k; i++) {
                wksp[fs + i - 1] = (wksp[fs + i] * wksp[lmd + kk - 1] + wksp[fs + i
                        - 1]
                        * wksp[lmd1 + i - 1])
                        / (wksp[lmd + kk - 1] + wksp[lmd1 + i - 1]);
                kk = kk - 1;
            }
        }
        ifbs2v = wksp[fs];

        return ifbs2v;
    }

    /**
     * Locates the knot interval containing x.
     * 
     * @param xknot
     *            knots
     * @param nx
     *            the number of knots
     * @param x
     *            value to locate
     * @param ix
     *            index of the interval in xknot
     * @param start_bcof
     *            0 if x is within the knots, -1 if below, 1 if above
     */
    private void b4der(double[] xknot, int nx, double x, int[] ix, int[] start_bcof) {

        int ilo, ihi, step, prev;
        ilo = 1;
        ihi = ilo + 1;

        if (ihi >= nx) {
            if (x >= xknot[nx - 1]) {
                ix[0] = nx;
                // A point equal to the last knot steps back past the repeated end knots into the
                // last nonempty interval, and it counts as inside. For example, with 11 knots of
                // which the last four equal 3, x = 3 gives ix = 7.
                if (x == xknot[nx - 1]) {
                    ix[0]--;
                    while (x == xknot[ix[0] - 1]) {
                        ix[0]--;
                    }
                    start_bcof[0] = 0;
                }
                else {
                    start_bcof[0] = 1;
                }
                return;
            }
            if (nx <= 1) {
                start_bcof[0] = -1;
                ix[0] = 1;
                return;
            }
            ilo = nx - 1;
            ihi = nx;
        }

        if (x < xknot[ihi - 1]) {
            if (x >= xknot[ilo - 1]) {
                start_bcof[0] = 0;
                ix[0] = ilo;
                return;
            }

            step = 1;

            while (true) {

                prev = ilo;
                ilo = prev - step;
                if (ilo <= 1) {
                    break;
                }
                if (x >= xknot[ilo - 1]) {
                    ix[0] = bisectInterval2(xknot, x, ilo, prev, start_bcof);
                    return;
                }
                step = step << 1;
            }

            if (x < xknot[0]) {
                start_bcof[0] = -1;
                ix[0] = 1;
                return;
            }

            ix[0] = bisectInterval2(xknot, x, 1, prev, start_bcof);
            return;
        }

        // The upper bound is probed with doubling strides, at ihi = 3, 5, 9, 17 and so on.
        // Bisection then runs between the last two probes, so locating a point costs about
        // 2*log2(nx) knot comparisons.
        step = 1;

        while (true) {

            prev = ihi;
            ihi = prev + step;
            if (ihi >= nx) {
                break;
            }
            if (x < xknot[ihi - 1]) {
                ix[0] = bisectInterval2(xknot, x, prev, ihi, start_bcof);
                return;
            }
            step = step << 1;
        }

        if (x >= xknot[nx - 1]) {
            ix[0] = nx;
            if (x == xknot[nx - 1]) {
                do {
                    ix[0]--;
                }
                while (x == xknot[ix[0] - 1]);
                start_bcof[0] = 0;
            }
            else {
                start_bcof[0] = 1;
            }
            return;
        }

        ix[0] = bisectInterval2(xknot, x, prev, nx, start_bcof);
    }

    /**
     * Brackets an x value index to a specific knot interval.
     * 
     * @param xknot
     *            knots
     * @param x
     *            value to locate
     * @param ilo
     *            range of the knots
     * @param ihi
     *            range of the knots
     * @param start_bcof
     *            set to 0
     * @return int
     */
    private int bisectInterval2(double[] xknot, double x, int ilo, int ihi,
            int[] start_bcof) {

        int imid;

        // The loop keeps xknot[ilo-1] <= x < xknot[ihi-1] and stops when the two indices are
        // adjacent. It therefore returns the 1-based left end of the interval.
        for (;;) {
            imid = (ilo + ihi) / 2;

            if (imid == ilo) {
                start_bcof[0] = 0;
                return (ilo);
            }
            if (x < xknot[imid - 1]) {
                ihi = imid;
            }
            else {
                ilo = imid;
            }
        }
    }

    /**
     * Returns the value of the integral.
     * 
     * @param llimit
     *            lower limit of x
     * @param ulimitx
     *            upper limit of x
     * @param llimity
     *            lower limit of y
     * @param ulimity
     *            upper limit of y
     * @return the value of the integral.
     */
    public double integral(double llimit, double ulimitx, double llimity, double ulimity) {

        if (spline_coef == null) {
            Messages.throwIllegalStateException("com.telvovio.math", "CallCompute",
                    new Object[] { "integral" });
        }

        double result = Double.NaN;

        // This size is 4*(m + 1) + ncoefy, where m is the larger order, matching the offsets set
        // in b22ig. With both orders 4 and ncoefy = 7 it is 27 entries.
        double[] wksp = new double[4 * (Math.max(spline_order[0], spline_order[1]) + 1)
                + spline_num_coef[1]];

        result = b22ig(llimit, ulimitx, llimity, ulimity, spline_order[0],
                spline_order[1], spline_knots[0], spline_knots[1], spline_num_coef[0],
                spline_num_coef[1], spline_coef[0], wksp);

        return result;
    }

    /**
     * Computes the 2D integral of a tensor product B-spline.
     * 
     * @param a
     *            lower limit of x
     * @param b
     *            upper limit of x
     * @param alfun
     *            lower limit of y
     * @param blfun
     *            upper limit of y
     * @param iordx
     *            order of the spline in x
     * @param iordy
     *            order of the spline in y
     * @param xknot
     *            knots for x
     * @param yknot
     *            knots for y
     * @param ncoefx
     *            number of coefficients in x
     * @param ncoefy
     *            number of coefficients in y
     * @param coef
     *            coefficient array
     * @param wksp
     *            temporary work area
     * @return double
     */
    private double b22ig(double a, double b, double alfun, double blfun, int iordx,
            int iordy, double[] xknot, double[] yknot, int ncoefx, int ncoefy,
            double[] coef, double[] wksp) {

        double ifbs2v = 0.0;
        if (a == b || alfun == blfun)
            return ifbs2v;

        int sign, signy;
        double lbnd, ubnd, lbndy, ubndy;
        sign = 1;
        signy = 1;
        lbnd = 0.0;
        ubnd = 0.0;
        lbndy = 0.0;
        ubndy = 0.0;

        // Reversed limits are swapped and remembered as a sign, so the integral changes sign. When
        // both limits are equal the sign stays 1, but that case has already returned.
        if (a < b) {
            lbnd = a;
            ubnd = b;
            sign = 1;
        }
        else if (a > b) {
            lbnd = b;
            ubnd = a;
            sign = -1;
        }
        if (lbnd < xknot[iordx - 1]) {
            lbnd = xknot[iordx - 1];

            // With reversed limits the user's lower limit is the larger one, so the left and right
            // warnings are exchanged.
            if (sign == 1) {

                Warning.print(this, "com.telvovio.math", "Spline2D.LeftEndpt", null);
            }
            else {

                Warning.print(this, "com.telvovio.math", "Spline2D.RightEndpt", null);
            }
        }
        if (ubnd > xknot[ncoefx]) {
            ubnd = xknot[ncoefx];

            if (sign == 1) {

                Warning.print(this, "com.telvovio.math", "Spline2D.RightEndpt1", null);
            }
            else {

                Warning.print(this, "com.telvovio.math", "Spline2D.LeftEndpt1", null);
            }
        }
        // If both limits lie on the same side outside the domain, the clamped interval is empty
        // and the integral is 0.
        if ((lbnd <= xknot[iordx - 1] && ubnd <= xknot[iordx - 1])
                || (lbnd >= xknot[ncoefx] && ubnd >= xknot[ncoefx])) {
            return ifbs2v;
        }

        if (lbnd == ubnd) {
            return ifbs2v;
        }

        if (alfun < blfun) {
            lbndy = alfun;
            ubndy = blfun;
            signy = 1;
        }
        else if (alfun > blfun) {
            lbndy = blfun;
            ubndy = alfun;
            signy = -1;
        }
        if (lbndy < yknot[iordy - 1]) {
            lbndy = yknot[iordy - 1];

            if (signy == 1) {

                Warning.print(this, "com.telvovio.math", "Spline2D.LeftEndpt2", null);
            }
            else {

                Warning.print(this, "com.telvovio.math", "Spline2D.RightEndpt2", null);
            }
        }
        if (ubndy > yknot[ncoefy]) {
            ubndy = yknot[ncoefy];
            if (signy == 1) {

                Warning.print(this, "com.telvovio.math", "Spline2D.RightEndpt3", null);
            }
            else {

                Warning.print(this, "com.telvovio.math", "Spline2D.LeftEndpt3", null);
            }
        }
        if ((lbndy <= yknot[iordy - 1] && ubndy <= yknot[iordy - 1])
                || (lbndy >= yknot[ncoefy] && ubndy >= yknot[ncoefy])) {
            return ifbs2v;
        }

        if (lbndy == ubndy) {
            return ifbs2v;
        }

        /*
         * Actual Computations
         */
        int i, j, l, n;
        int maxval = (iordx > iordy) ? iordx : iordy;
        int jl = 1;
        // These offsets give the row integrals ncoefy slots from offset 0. They are followed by
        // four blocks of maxval + 1 entries each: cumulative coefficients, scaled coefficients,
        // left distances and right distances. The blocks must not overlap, because b32ig passes
        // wksp both as input and as work area.
        i = jl + ncoefy;
        l = i + maxval + 1;
        n = l + maxval + 1;
        j = n + maxval + 1;

        // Reversing one pair of limits negates the result, and reversing both leaves it unchanged.
        ifbs2v = b32ig(lbnd, ubnd, lbndy, ubndy, iordx, iordy, xknot, yknot, ncoefx,
                ncoefy, coef, wksp, jl - 1, i - 1, l - 1, n - 1, j - 1)
                * (sign * signy);
        return ifbs2v;
    }

    /**
     * IMSL support code for integration of tensor product B-splines.
     * 
     * @param llimit
     *            lower limit of x
     * @param klimit
     *            upper limit of x
     * @param alfun
     *            lower limit of y
     * @param ksk
     *            upper limit of y
     * @param iordx
     *            order of the spline in x
     * @param iordy
     *            order of the spline in y
     * @param xknot
     *            knots for x
     * @param yknot
     *            knots for y
     * @param ncoefx
     *            number of coefficients in x
     * @param ncoefy
     *            number of coefficients in y
     * @param coef
     *            coefficient array
     * @param wkX
     *            work area
     * @param i1
     *            index offset of wksp
     * @param i2
     *            index offset of wksp
     * @param i3
     *            index offset of wksp
     * @param i4
     *            index offset of wksp
     * @param j
     *            index offset of wksp
     * @return double
     */
    private double b32ig(double llimit, double klimit, double alfun, double ksk,
            int iordx, int iordy, double[] xknot, double[] yknot, int ncoefx,
            int ncoefy, double[] coef, double[] wkX, int i1, int i2, int i3, int i4,
            int j) {

        double ifbs2v = 0;

        if (llimit == klimit || alfun == ksk) {
            return ifbs2v;
        }

        int[] ibcoff = { 0 };
        // Each y-row of ncoefx coefficients is integrated in x. The ncoefy results then serve as
        // coefficients of a 1D spline in y.
        for (int i = 1; i <= ncoefy; i++) {
            int ct1 = (i - 1) * ncoefx;
            wkX[i1 + i - 1] = b3itg(llimit, klimit, iordx, xknot, ncoefx, coef, ct1, wkX,
                    i2, i3, i4, j, ibcoff);
        }

        if (ibcoff[0] != 0) {
            Warning.print(this, "com.telvovio.math", "Spline2D.LimitsX", null);
        }

        ibcoff[0] = 0;
        ifbs2v = b3itg(alfun, ksk, iordy, yknot, ncoefy, wkX, i1, wkX, i2, i3, i4, j,
                ibcoff);

        if (ibcoff[0] != 0) {
            Warning.print(this, "com.telvovio.math", "Spline2D.LimitsY", null);
        }

        return ifbs2v;
    }

    /**
     * Computes the 1D integral of a B-spline from llimit to klimit.
     * 
     * @param llimit
     *            lower limit
     * @param klimit
     *            upper limit
     * @param iord
     *            order of the spline
     * @param xknot
     *            knots
     * @param ncoef
     *            number of coefficients
     * @param coef
     *            coefficient array
     * @param iadl
     *            index offset to coef
     * @param wksp
     *            temporary work area
     * @param jj0
     *            index offset of the accumulated coefficients in wksp
     * @param j
     *            index offset of the scaled coefficients in wksp
     * @param n
     *            index offset of the left distances in wksp
     * @param l
     *            index offset of the right distances in wksp
     * @param ich
     *            counter incremented for each limit problem
     * @return double
     */
    private double b3itg(double llimit, double klimit, int iord, double[] xknot,
            int ncoef, double[] coef, int iadl, double[] wksp, int jj0, int j, int n,
            int l, int[] ich) {

        int jlt;
        int ilower, iupper;
        double kques, kques1;

        int[] ibcoff = new int[1];
        int[] is1 = new int[1];
        int[] is2 = new int[1];
        int i, sign;
        double a, b;
        a = 0.0;
        b = 0.0;
        double value = 0;

        if (llimit < klimit) {
            a = llimit;
            b = klimit;
            sign = 1;
        }
        else if (llimit > klimit) {
            a = klimit;
            b = llimit;
            sign = -1;
        }
        else {

            // Equal limits count as a limit problem and give 0.
            ich[0]++;

            Warning.print(this, "com.telvovio.math", "BSpline.EqualLimits", null);

            return value;
        }

        ibcoff[0] = 0;
        // A lower limit at the domain start is pinned to interval iord without a search. Otherwise
        // the search could land in an empty interval between repeated knots.
        if (a == xknot[iord - 1]) {
            ibcoff[0] = iord;
        }

        if (a < xknot[iord - 1]) {

            ibcoff[0] = iord;
            a = xknot[iord - 1];

            if (sign == 1) {
                ich[0]++;

                Warning.print(this, "com.telvovio.math", "BSpline.LowerTooSmall", null);
            }
            else {
                ich[0]++;

                Warning.print(this, "com.telvovio.math", "BSpline.UpperTooSmall", null);
            }
        }
        is1[0] = 0;
        // An upper limit at the domain end is pinned to interval ncoef. b5itg would return the
        // last interval whose knot is not above b, which lies past ncoef when the end knots
        // repeat.
        if (b == xknot[ncoef]) {
            is1[0] = ncoef;
        }

        if (b > xknot[ncoef]) {
            is1[0] = ncoef;
            b = xknot[ncoef];

            if (sign == 1) {

                ich[0]++;

                Warning.print(this, "com.telvovio.math", "BSpline.UpperTooBig", null);
            }
            else {

                ich[0]++;

                Warning.print(this, "com.telvovio.math", "BSpline.LowerTooBig", null);
            }
        }
        if ((a <= xknot[iord - 1] && b <= xknot[iord - 1])
                || (a >= xknot[ncoef] && b >= xknot[ncoef])) {
            return value;
        }

        if (a == b) {
            return value;
        }

        if (ibcoff[0] == 0) {
            b5itg(xknot, ncoef + iord, a, ibcoff, is2);
        }

        // The integral of a spline is a spline of order iord + 1 whose coefficients are running
        // sums of coef[i] * (t[i + iord] - t[i]). Slot 0 collects every term before the local
        // block. The next iord slots add the local terms one at a time. For example, with iord = 4
        // and ibcoff = 6, slot 0 sums terms 1 to 2 and slots 1 to 4 add terms 3 to 6.
        jlt = 1;
        wksp[jj0 + jlt - 1] = 0;
        for (i = 1; i <= ibcoff[0] - iord; i++) {
            wksp[jj0 + jlt - 1] = wksp[jj0 + jlt - 1]
                    + coef[iadl + i - 1] * (xknot[iord + i - 1] - xknot[i - 1]);

        }

        for (i = ibcoff[0] - iord + 1; i <= ibcoff[0]; i++) {
            jlt = jlt + 1;

            wksp[jj0 + jlt - 1] = wksp[jj0 + jlt - 2]
                    + coef[iadl + i - 1] * (xknot[iord + i - 1] - xknot[i - 1]);
        }

        // Dividing by iord completes each coefficient of the order iord + 1 antiderivative. The
        // scaled copy goes to its own block, so the unscaled running sums stay available for the
        // upper limit.
        BLAS.dvcal(iord + 1, 1.0 / iord, wksp, jj0, 1, wksp, j, 1);

        kques = b4itg(a, iord + 1, xknot, ncoef, wksp, j, n, l, ibcoff[0]);

        if (is1[0] == 0) {
            b5itg(xknot, ncoef + iord, b, is1, is2);
        }

        // When b's block starts past a's block, the running sum is carried on from the last slot
        // over the terms in between. This avoids summing again from the first coefficient.
        if (is1[0] - iord > ibcoff[0]) {
            iupper = is1[0] - iord;
            ilower = ibcoff[0] + 1;
            double sum = wksp[jj0 + jlt - 1];
            for (i = ilower; i <= iupper; i++) {
                sum = sum
                        + coef[iadl + i - 1]
                        * (xknot[iord + i - 1] - xknot[i - 1]);
            }
            jlt = 1;
            wksp[jj0 + jlt - 1] = sum;
        }
        else if (ibcoff != is1) {
            // When the two blocks overlap, the sum up to is1 - iord is already held in slot is1 -
            // ibcoff, so it is reused as slot 0.
            jlt = 1;
            wksp[jj0 + jlt - 1] = wksp[jj0 + is1[0] - ibcoff[0]];
        }

        if (ibcoff != is1) {
            for (i = is1[0] - iord + 1; i <= is1[0]; i++) {

                jlt = jlt + 1;

                wksp[jj0 + jlt - 1] = wksp[jj0 + jlt - 2]
                        + coef[iadl + i - 1]
                        * (xknot[iord + i - 1] - xknot[i - 1]);
            }
        }

        BLAS.dvcal(iord + 1, 1.0 / iord, wksp, jj0, 1, wksp, j, 1);

        kques1 = b4itg(b, iord + 1, xknot, ncoef, wksp, j, n, l, is1[0]);

        return sign * (kques1 - kques);
    }

    /**
     * Locates the knot interval containing x, starting the search from the
     * interval found by the previous call.
     */
    private void b5itg(double[] xknot, int nx, double x, int[] ix, int[] start_bcof) {

        int i, ihi, step;
        boolean found = false;
        // The search starts from b5itg_ilo, which is kept from the previous call. A second search
        // near the first is therefore short. Because this is instance state, integration on one
        // instance must not run in two threads at once.
        ihi = b5itg_ilo + 1;
        if (ihi >= nx) {
            if (x >= xknot[nx - 1]) {
                start_bcof[0] = 1;
                ix[0] = nx;
                return;
            }

            if (nx <= 1) {
                start_bcof[0] = -1;
                ix[0] = 1;
                return;
            }
            b5itg_ilo = nx - 1;
            ihi = nx;
        }

        if (x < xknot[ihi - 1]) {
            if (x >= xknot[b5itg_ilo - 1]) {
                start_bcof[0] = 0;
                ix[0] = b5itg_ilo;
                return;
            }
            step = 1;
            while (true) {
                ihi = b5itg_ilo;
                b5itg_ilo = ihi - step;
                if (b5itg_ilo <= 1) {
                    break;
                }
                if (x >= xknot[b5itg_ilo - 1]) {
                    found = true;
                    break;
                }
                step = step << 1;
            }
            if (!found) {
                b5itg_ilo = 1;
                if (x < xknot[0]) {
                    start_bcof[0] = -1;
                    ix[0] = 1;
                    return;
                }
                found = true;
            }
        }

        if (!found) {
            step = 1;
            while (true) {
                b5itg_ilo = ihi;
                ihi = b5itg_ilo + step;
                if (ihi >= nx) {
                    break;
                }
                if (x < xknot[ihi - 1]) {
                    found = true;
                    break;
                }
                step = step << 1;
            }
        }

        if (!found) {
            if (x >= xknot[nx - 1]) {
                start_bcof[0] = 1;
                ix[0] = nx;
                return;
            }
            ihi = nx;
        }

        for (;;) {
            i = (b5itg_ilo + ihi) / 2;

            if (i == b5itg_ilo) {
                start_bcof[0] = 0;
                ix[0] = b5itg_ilo;
                return;
            }

            if (x < xknot[i - 1])
                ihi = i;

            else
                b5itg_ilo = i;
        }
    }

    /**
     * Right continuous B-spline integrator.
     * 
     * @param xf_up
     *            upper parameter
     * @param iord
     *            order
     * @param xknot
     *            knots
     * @param ncoef
     *            number of coefficients
     * @param wksp
     *            work array
     * @param iadi
     *            index offset of the coefficients in wksp
     * @param iado
     *            index offset of the left distances in wksp
     * @param j
     *            index offset of the right distances in wksp
     * @param idb
     *            index of the knot interval
     * @return double
     */
    private double b4itg(double xf_up, int iord, double[] xknot, int ncoef,
            double[] wksp, int iadi, int iado, int j, int idb) {

        int i;
        int r, mjr, mjl;

        double xf_x;
        xf_x = xf_up;
        double value = 0;

        for (i = 1; i <= iord - 1; i++) {
            wksp[iado + i - 1] = xf_x - xknot[idb - i];
        }

        for (i = 1; i <= iord - 1; i++) {
            wksp[j + i - 1] = xknot[idb + i - 1] - xf_x;
        }

        // This uses the same convex-combination passes as b3der, here on the order iord + 1
        // antiderivative coefficients in the interval idb.
        for (r = 1; r <= iord - 1; r++) {
            mjl = iord - r;
            for (mjr = 1; mjr <= iord - r; mjr++) {
                wksp[iadi + mjr - 1] = (wksp[iadi + mjr] * wksp[iado + mjl - 1] + wksp[iadi
                        + mjr - 1]
                        * wksp[j + mjr - 1])
                        / (wksp[iado + mjl - 1] + wksp[j + mjr - 1]);
                mjl = mjl - 1;
            }
        }

        value = wksp[iadi];
        return value;
    }

}
