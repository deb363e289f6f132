package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;

/**
 * The class {@code Spline2DLeastSquares} computes a two-dimensional,
 * tensor-product least-squares spline fit to gridded data.  To use
 * {@code Spline2DLeastSquares}, first create an instance and then invoke the
 * {@link #compute} method for the instance.
 * <p>
 * {@code Spline2DLeastSquares} creates an approximation to 2D data,
 * {@code Spline2D}, that can be queried in order to
 * obtain {@code double} values at points within the data range
 * spanned by the data supplied in the constructor.
 */
public class Spline2DLeastSquares extends Spline2D {
    
    private static final int check = Messages.check(1);
    
    private static final long serialVersionUID = 5055137588123530398L;
    // The x data for the spline 
    private double[] xdata;
    // The y data for the spline. 
    private double[] ydata;
    // The f(x) data for the spline. 
    private double[] fdata;
    // The spline space dimension with respect to x. 
    private int x_spline_space_dim;
    // The spline space dimension with respect to y. 
    private int y_spline_space_dim;

    // Users supplied knots. 
    private double[][] users_knots = new double[2][];
    // SSE 
    private double sse = Double.NaN;
    // Spline orders in x and y. 
    private int[] order = {4, 4};
    // Weights in x and y; unit weights are used when not set. 
    private double[][] weights = new double[2][];

    /**
     * Constructor.
     * @param xData a value of type {@code double[]}.
     * @param yData a value of type {@code double[]}.
     * @param fData a value of type {@code double[][]}.
     * @param xSplineSpaceDim a value of type {@code int}.
     * @param ySplineSpaceDim a value of type {@code int}.
     */
    public Spline2DLeastSquares(double[] xData, double[] yData, double[][] fData,
            int xSplineSpaceDim, int ySplineSpaceDim) {
        // Inputs are copied. fdata is stored x-major, with row i holding f at xData[i] for each
        // yData value.
        xdata = new double[xData.length];
        System.arraycopy(xData, 0, xdata, 0, xData.length);
        ydata = new double[yData.length];
        System.arraycopy(yData, 0, ydata, 0, yData.length);
        Matrix.checkMatrix(fData);
        if (fData.length != xData.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] {"fData", new Integer(fData.length), new Integer(xData.length)});
        }
        if (fData[0].length != yData.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] {"fData[0]", new Integer(fData[0].length), new Integer(yData.length)});
        }
        fdata = new double[fData.length * fData[0].length];
        for (int row = 0; row < fData.length; ++row) {
            System.arraycopy(fData[row], 0, fdata, row * fData[0].length, fData[0].length);
        }
        x_spline_space_dim = xSplineSpaceDim;
        y_spline_space_dim = ySplineSpaceDim;
    }
    /**
     * Returns the sum of the squares of the residuals obtained by fitting
     * the bivariate spline to the data values.
     * Before {@link #compute} is called this is {@code NaN}.
     * @return A {@code double} scalar containing the
     * errorSumOfSquares.
     */
    public double getErrorSumOfSquares() {
        return sse;
    }
    /**
     * Computes a two-dimensional least-squared spline.
     */
    public void compute() {

        int ldf, k0, b2lsw1, sedim, nx, ny;

        int domainDim = 2;
        int targetDim = 1;
        nx=xdata.length;
        ny=ydata.length;

        int orderX = order[0];
        int orderY = order[1];

        int[] splineSpaceDim = new int[2];
        splineSpaceDim[0] = x_spline_space_dim;
        splineSpaceDim[1] = y_spline_space_dim;

        int xSplineSpaceDim = splineSpaceDim[0];
        int ySplineSpaceDim = splineSpaceDim[1];

        // ldf is the row length of the x-major data, fdata[i*ny + j].
        ldf = ny;
        k0 = 0;

        // Each axis needs at least as many coefficients as its order and no more than its number
        // of data points.
        if (xSplineSpaceDim < orderX) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffX",
                    new Object[] {new Integer(xSplineSpaceDim), new Integer(orderX)});
        }
        if (xSplineSpaceDim > nx) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DLeastSquares.SplineMoreCoefReq",
                    new Object[] {"X", new Integer(xSplineSpaceDim), new Integer(nx)});
        }
        if (ySplineSpaceDim < orderY) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.CoeffY",
                    new Object[] {new Integer(ySplineSpaceDim), new Integer(orderY)});
        }
        if (ySplineSpaceDim > ny) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DLeastSquares.SplineMoreCoefReq",
                    new Object[] {"Y", new Integer(ySplineSpaceDim), new Integer(ny)});
        }
        // Knots are checked against the current order, so changing the order after setXKnots needs
        // new knots.
        if (users_knots[0] != null) {
            if (users_knots[0].length != splineSpaceDim[0] + order[0]) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "NotEqual", new Object[] {"xKnots", new Integer(users_knots[0].length),
                        new Integer(splineSpaceDim[0] + order[0])});
            }
        }
        if (users_knots[1] != null) {
            if (users_knots[1].length != splineSpaceDim[1] + order[1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "NotEqual", new Object[] {"yKnots", new Integer(users_knots[1].length),
                        new Integer(splineSpaceDim[1] + order[1])});
            }
        }

        // Unit weights are stored in the field, so getXWeights returns them after compute and
        // later calls reuse them.
        if (weights[0] == null) {
            weights[0] = new double[nx];
            for (int i=0; i<nx; i++) weights[0][i]=1.;
        }

        if (weights[1] == null) {
            weights[1] = new double[ny];
            for (int i=0; i<ny; i++) weights[1][i]=1.;
        }

        // b4int needs 3*k scratch entries for the axis being fitted, so the larger order sizes the
        // scratch.
        sedim = Math.max(orderX, orderY);

        // allocate memory
        spline_create(domainDim, targetDim, order, splineSpaceDim);

        // Compute the knots
        // Default knots are always of multiplicity order.
        if (users_knots[0] == null) {
            // Example: min 0, max 10, xSplineSpaceDim 6, orderX 4. The interior loop sets
            // knots[3..6] to 0, 3.33, 6.67 and 10, and the extension copies 0 into knots[0..2] and
            // 10 into knots[7..9]. If all x values are equal, every knot is equal and b3ls2
            // rejects the multiplicity.
            double max = xdata[0];
            double min = xdata[0];
            for (int j = 1; j < nx; ++j) {
                if (xdata[j] < min) {
                    min = xdata[j];
                } else if (xdata[j] > max) {
                    max = xdata[j];
                }
            }
            double range = Math.abs(max - min);
            // Fill spline_knots[0] with equally spaced knots over interval of
            // x[].
            for (int i = 1; i <= xSplineSpaceDim - orderX + 2; ++i) {
                spline_knots[0][i + orderX - 2] = min + range * ( (i - 1) /
                        (double) (xSplineSpaceDim - orderX + 1));
            }
            // append extension (left and right)
            for (int i = 1; i <= orderX - 1; ++i) {
                spline_knots[0][i - 1] = spline_knots[0][orderX - 1];
                spline_knots[0][i + xSplineSpaceDim] = spline_knots[0][xSplineSpaceDim];
            }
        }
        if (users_knots[1] == null) {
            double max = ydata[0];
            double min = ydata[0];
            for (int j = 1; j < ny; ++j) {
                if (ydata[j] < min) {
                    min = ydata[j];
                } else if (ydata[j] > max) {
                    max = ydata[j];
                }
            }
            double range = Math.abs(max - min);
            // Fill spline_knots[1] with equally spaced knots over interval of
            // y[].
            for (int i = 1; i <= ySplineSpaceDim - orderY + 2; ++i) {
                spline_knots[1][i + orderY - 2] = min + range * ( (i - 1) /
                        (double) (ySplineSpaceDim - orderY + 1));
            }
            // append extension (left and right)
            for (int i = 1; i <= orderY - 1; ++i) {
                spline_knots[1][i - 1] = spline_knots[1][orderY - 1];
                spline_knots[1][i + ySplineSpaceDim] = spline_knots[1][ySplineSpaceDim];
            }
        }

        // Define the length of the B2LSW1 workspace.
        b2lsw1 = 3 * sedim + (xSplineSpaceDim + 1) * ny + orderX * xSplineSpaceDim + orderY * ySplineSpaceDim;

        // allocate b2lsw1 workspace
        double[] b2lsw1_array = new double[ b2lsw1 ];

        // transpose data matrix in place
        double[] fdata = this.fdata;
        // b2ls2 reads each y line of data as nx consecutive values, so the x-major grid must be
        // transposed first.
        l_m1ran(nx, ldf, fdata, fdata);

        try {
            b2ls2(nx, xdata, ny, ydata, this.fdata, nx, spline_order[0],
                    spline_order[1], spline_knots[0], spline_knots[1], spline_num_coef[0],
                    spline_num_coef[1], weights[0], weights[1], spline_coef[0], b2lsw1_array);
        } finally {
            // transpose the data matrix back
            fdata = this.fdata;
            // This must run before the SSE loop, which indexes the restored x-major layout fdata[i*ny
            // + j].
            l_m1ran(ldf, nx, fdata, fdata);
        }

        // Compute the sum of square errors
        sse = 0;
        // The residuals cover the whole grid and are not multiplied by the weights.
        for (int i = 0; i < nx; ++i) {
            for (int j = 0; j < ny; ++j) {
                // Use 2D evaluator
                double ftemp = b22dr(k0, k0, xdata[i], ydata[j],
                        spline_order[0], spline_order[1],
                        spline_knots[0], spline_knots[1],
                        spline_num_coef[0], spline_num_coef[1],
                        spline_coef[0], b2lsw1_array);
                sse += (ftemp - this.fdata[i * ldf + j]) * (ftemp - this.fdata[i * ldf + j]);
            }
        }

    }

    /**
     * Fits the coefficients for both axes. workArea is split, first 1-based and then passed
     * 0-based, into: transformed data (ncx*ny) at k0, one gathered line (ny) at k1, the x band
     * matrix (kx*ncx) at k2, the y band matrix (ky*ncy) at k3, and B-spline scratch from k4. With
     * ncx=6, ny=10, kx=ky=4 and ncy=5, the offsets are 0, 60, 70, 94 and 114, and the total is
     * 126.
     */
    private void b2ls2(int nx, double[] x, int ny, double[] y, double[] ldf,
            int ldf_incr, int kx, int ky, double[] knotsX, double[] knotsY,
            int ncx, int ncy, double[] wx, double[] wy, double[] coef,
            double[] workArea) {
        int ifw, iwk, ibx, iby;

        // Check calling arguments
        b3ls2(nx, x, kx, knotsX, ncx, wx, "X", 2, 0);

        b3ls2(ny, y, ky, knotsY, ncy, wy, "Y", 2, 0);

        // Define the locations of the partitions of the work area
        ifw = 1;
        iwk = ifw + ncx * ny;
        ibx = iwk + ny;
        iby = ibx + kx * ncx;

        // call the workhorse function
        b4ls2(nx, x, ny, y, ldf, ldf_incr, kx, ky, knotsX, knotsY, ncx, ncy,
                wx, wy, coef, workArea, ifw - 1, iwk - 1, ibx - 1,
                iby - 1, iby + ky * ncy - 1);

    }

    /**
     * Validates one axis before fitting. The knots must be nondecreasing, with no value repeated
     * more than kx times. The weights must be nonnegative and not all zero. The data must be
     * nondecreasing and lie within [knotsX[kx-1], knotsX[ncx]]. Default knots put min at
     * knotsX[kx-1] and max at knotsX[ncx], so sorted data always passes the range checks.
     */
    private void b3ls2(int nx, double[] x, int kx, double[] knotsX, int ncx,
            double[] wx, String arrayNameX, int goto_next, int errFlag) {

        if (errFlag == 0) {
            // Check the knot sequence.
            int knotMultiplicity = 1;
            // Scans all ncx+kx knots; the index reported for a run is its first position.
            for (int i = 2; i <= ncx + kx; ++i) {
                if (knotsX[i - 1] == knotsX[i - 2]) {
                    knotMultiplicity = knotMultiplicity + 1;
                    if (knotMultiplicity > kx) {
                        Messages.throwIllegalArgumentException("com.telvovio.math",
                                "BSpline.KnotMultiplicity", new Object[] {arrayNameX,
                                new Integer(i - 1 - knotMultiplicity + 1), new Integer(i - 1)});
                        return;
                    }
                } else {
                    if (knotsX[i - 1] < knotsX[i - 2]) {

                        Messages.throwIllegalArgumentException("com.telvovio.math",
                                "BSpline.KnotsNotIncreasing",
                                new Object[] {arrayNameX, new Integer(i - 2),
                                new Double(knotsX[i - 2]),
                                new Integer(i - 1), new Double(knotsX[i - 1])});
                        return;
                    }
                    knotMultiplicity = 1;
                }
            }
            // Check the weights.
            int zeroCount = 0;
            for (int i = 1; i <= nx; ++i) {
                if (wx[i - 1] == 0.0) {
                    zeroCount = zeroCount + 1;
                }
                if (wx[i - 1] < 0.0) {
                    b7ls2(7, new Object[] {arrayNameX, new Integer(i - 1), new Double(wx[i - 1])});
                    return;
                }
            }
            // With every weight zero, the normal matrix would stay entirely zero.
            if (zeroCount == nx) {
                b7ls2(12, new Object[] {arrayNameX});
                return;
            }
            // Check for error code 9.
            for (int i = 2; i <= nx; ++i) {
                // Only a strict decrease is an error, so repeated data values pass.
                if (x[i - 2] >= x[i - 1]) {
                    if (x[i - 2] != x[i - 1]) {
                        b7ls2(9, new Object[] {
                                arrayNameX, new Integer(i - 2), new Double(x[i - 2]),
                                new Integer(i - 1), new Double(x[i - 1])});
                        return;
                    }
                }
            }
            // Check for error code 10.
            if (x[0] < knotsX[kx - 1]) {
                b7ls2(10, new Object[] {
                        arrayNameX, new Double(x[0]), new Double(knotsX[kx - 1])});
                return;
            }
            // Check for error code 11.
            if (x[nx - 1] > knotsX[ncx]) {
                // The message also names the space-dimension parameter for this axis.
                String arrayNames = "";
                if (arrayNameX.equals("X")) {
                    arrayNames = "xSplineSpaceDim";
                } else {
                    arrayNames = "ySplineSpaceDim";
                }
                b7ls2(11, new Object[] {
                        arrayNameX, new Double(x[nx - 1]), new Double(knotsX[ncx]),
                        arrayNames});
                return;
            }
        }
    }

    private void b4ls2(int nx, double[] x, int ny, double[] y, double[] ld_f,
            int ldf, int kx, int ky, double[] knotsX, double[] knotsY,
            int ncx, int ncy, double[] wx, double[] wy, double[] ld_fw,
            double[] work, int k0, int k1, int k2, int k3, int k4) {
        int i, li, lj;
        double[] temp_x = new double[1];
        double[] temp_y = new double[1];
        // Pass 1 fits along x for each y index, and the right-hand side goes to column i-1 of the
        // ncx-by-ny block at k0. The x normal matrix depends only on x, the weights and the knots,
        // so it is built on the first line only (li = 1).
        for (i = 1; i <= ny; ++i) {
            li = 0;
            if (i == 1) {
                li = 1;
            }
            b5ls2(nx, x, ld_f, ( (i - 1)) * ldf, wx, kx,
                    knotsX, ncx, work, k0 + ( (i - 1)) * ncx, work, k2, k4, li);
        }
        // Pass 2 gathers each row of the k0 block (stride ncx) into k1 and fits it along y, giving
        // ncy values per x coefficient in ld_fw. The y normal matrix is built on the first row
        // only.
        for (i = 1; i <= ncx; ++i) {
            BLAS.copy(ny, work, k0 + (i - 1), ncx, work, k1, 1);
            li = 0;
            if (i == 1) {
                li = 1;
            }
            b5ls2(ny, y, work, k1, wy, ky, knotsY, ncy, ld_fw,
                    ( (i - 1)) * ncy, work, k3, k4, li);
        }

        // Each norm is the largest absolute sum of stored band entries over the columns of that
        // normal matrix.
        nr1rb(ncx, work, k2, kx, kx - 1, 0, temp_x);
        nr1rb(ncy, work, k3, ky, ky - 1, 0, temp_y);

        // The y matrix is factored once and reused for all ncx solves.
        b5lsq(work, k3, ky, ncy);

        for (i = 1; i <= ncx; ++i) {
            b6lsq(work, k3, ky, ncy, ld_fw, ( (i - 1)) * ncy);

            // The solved row is written back transposed, entry j going to k0 + (i-1) + j*ncx. It
            // fits in the block because compute() requires ncy <= ny.
            BLAS.copy(ncy, ld_fw, ( (i - 1)) * ncy, 1, work, k0 + (i - 1), ncx);
        }

        // Solves along x for each of the ncy columns. ld_fw ends as the coefficients with x
        // varying fastest: coef[jy*ncx + ix].
        b6ls2(ncx, ncy, kx, work, k2, k0, ld_fw);

        // Estimate the norms of the inverses of the factored matrices
        if (ncx / 2 == ncx / 2.0) {
            li = ncx / 2;
            lj = ncx / 2;
        } else {
            li = ncx / 2 + 1;
            lj = ncx / 2;
        }
        BLAS.set(li, 1.0D, work, k0, 2);
        BLAS.set(lj, -1.0D, work, k0 + 1, 2);
        b6lsq(work, k2, kx, ncx, work, k0);
        double xInvNorm = Math.abs(work[k0 + BLAS.iamax(ncx, work, k0, 1) - 1]);
        if (ncy / 2 == ncy / 2.0) {
            li = ncy / 2;
            lj = ncy / 2;
        } else {
            li = ncy / 2 + 1;
            lj = ncy / 2;
        }
        BLAS.set(li, 1.0D, work, k1, 2);
        BLAS.set(lj, -1.0D, work, k1 + 1, 2);
        b6lsq(work, k3, ky, ncy, work, k1);
        double yInvNorm = Math.abs(work[k1 + BLAS.iamax(ncy, work, k1, 1) - 1]);
        // Warn when the estimated condition number is large
        if (xInvNorm * temp_x[0] * temp_y[0] * yInvNorm > 1.0 / (10.0 * BLAS.amach4)) {
            // The product of both norms and both inverse estimates is compared with
            // 1/(10*BLAS.amach4). Only a warning is printed, and the coefficients are kept.
            Warning.print(this,
                    "com.telvovio.math", "Spline2DLeastSquares.SplineLowAccuracy", null);
        }

    }

    /**
     * Accumulates, for one data line along one axis, the weighted right-hand side b[m..m+ncx-1],
     * which is always reset first. When ipos != 0 it also accumulates the banded normal matrix in
     * work[l..], with kx entries per coefficient and the diagonal first. Each point adds its
     * weight once, times the product of two B-spline values.
     */
    private void b5ls2(int nx, double[] x, double[] ld_f, int k, double[] wx,
            int kx, double[] knotsX, int ncx, double[] b, int m,
            double[] work, int l, int splIndex, int ipos) {
        int nddx, i, j;
        double dum;

        if (ipos != 0) {
            nddx = kx * ncx;
            BLAS.set(nddx, 0.0D, work, l, 1);
        }

        BLAS.set(ncx, 0.0D, b, m, 1);
        j = kx;
        // j only moves right and starts at kx, so this relies on the data being nondecreasing, as
        // checked in b3ls2. It stops at ncx, so a point equal to knotsX[ncx] uses the last
        // interval. Example: with kx=4, ncx=6 and knots 0,0,0,0,3.33,6.67,10,10,10,10, x=5 gives
        // j=5 (splines 1..4, 0-based) and x=10 gives j=6.
        for (i = 1; i <= nx; ++i) {
            // Compute for a given data point, the kx possibly nonzero
            // splines at that point.

            // Find index j s.t. knots[j-1] <= x[i-1] < knots[j]
            while (j < ncx) {
                // preserve limit
                if (x[i - 1] < knotsX[j]) {
                    break;
                }
                j = j + 1;
            }

            b4int(knotsX, kx, x[i - 1], j, work, splIndex, splIndex + kx, splIndex + 2 * kx);

            // Only the kx splines with indices j-kx <= ll-1 <= j-1 are
            // possibly nonzero.

            for (int ll = 1; ll <= kx; ++ll) {
                dum = work[splIndex + ll - 1] * wx[i - 1];
                b[m + j - kx + ll - 1] = b[m + j - kx + ll - 1] + dum * ld_f[k + i - 1];
                if (ipos != 0) {
                    BLAS.axpy(kx - ll + 1, dum, work, splIndex + ll - 1, 1, work,
                            l + ( (j - kx + ll - 1)) * kx, 1);
                }
            }
        }
    }

    private void b6ls2(int ncx, int ncy, int kx, double[] bx, int t, int td,
            double[] scols) {
        int i;

        b5lsq(bx, t, kx, ncx);
        for (i = 1; i <= ncy; ++i) {
            b6lsq(bx, t, kx, ncx, bx, td + ( (i - 1)) * ncx);

            BLAS.copy(ncx, bx, td + ( (i - 1)) * ncx, 1, scols, (i - 1) * ncx, 1);
        }
    }

    /**
     * Maps b3ls2 codes to exceptions: 7 is a negative weight, 9 decreasing data, 10 data below the
     * first usable knot, 11 data above the last, and 12 all weights zero.
     */
    private void b7ls2(int errorCode, Object[] arrayName) {
        if (errorCode == 7) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "BSpline.NegativeWeights", arrayName);
        } else if (errorCode == 8) {
        } else if (errorCode == 9) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Spline2DLeastSquares.SplineNonDecData", arrayName);
        } else if (errorCode == 10) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "BSpline.DataTooSmall2", arrayName);
        } else if (errorCode == 11) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "BSpline.DataTooLarge2", arrayName);
        } else if (errorCode == 12) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "BSpline.AllWeightsZero", null);
        }
    }

    /**
     * Factors a symmetric banded matrix in place. It is held as lda band entries per column,
     * diagonal first. Each diagonal is replaced by its reciprocal and each off-diagonal by its
     * multiplier, the form b6lsq expects.
     */
    private void b5lsq(double[] a, int a_offset, int lda, int ncx) {
        if (ncx > 1) {
            for (int j = 1; j <= ncx; ++j) {
                // A pivot at or below 1/BLAS.amach2 has its whole column zeroed, so b6lsq returns
                // zero for that coefficient instead of dividing by a tiny pivot.
                if (a[a_offset + ( (j - 1)) * lda] <= 1.0 / BLAS.amach2)
                {
                    // Matrix does not have full rank.
                    BLAS.set(lda, 0.0D, a, a_offset + ( (j - 1)) * lda, 1);
                } else {
                    // Take reciprocal of diagonal element
                    a[a_offset + ( (j - 1)) * lda] = 1.0 / a[a_offset + ( (j - 1)) * lda];
                    int mmx = Math.min(lda - 1, ncx - j);
                    if (mmx >= 1) {
                        int tfac = mmx;
                        for (int m = 1; m <= mmx; m++) {
                            double fz = a[a_offset + ( (j - 1)) * lda + m] *
                                        a[a_offset + ( (j - 1)) * lda];
                            for (int i = 1; i <= tfac; i++) {
                                a[a_offset + ( (j + m - 1)) * lda + (i - 1)] =
                                        a[a_offset +
                                        ( (j + m - 1)) * lda + (i - 1)] +
                                        ( -a[a_offset +
                                        ( (j - 1)) * lda + (i + m - 1)] *
                                        fz);
                            }
                            tfac = tfac - 1;
                            // This store must stay after the inner loop, which still reads the
                            // unscaled entry in slot m of column j (at i = 1); storing the
                            // multiplier first would update the trailing band with scaled values.
                            a[a_offset + ( (j - 1)) * lda + m] = fz;
                        }
                    }
                }
            }

        } else {
            // With a single coefficient, only a positive pivot is inverted.
            if (a[a_offset] > 0.0) {
                a[a_offset] = 1.0 / a[a_offset];
            }
        }
    }

    /**
     * Solves in place on b with the factor from b5lsq. It first eliminates forward with the stored
     * multipliers, then scales by the stored reciprocal pivots while substituting backward. A
     * column zeroed by b5lsq makes that entry of b zero.
     */
    private void b6lsq(double[] a, int a_offset, int lda, int ncx, double[] b,
            int b_offset) {
        if (ncx > 1) {
            int mmx = lda - 1;
            for (int i = 1; i <= ncx; ++i) {
                int mmx_temp = Math.min(mmx, ncx - i);
                if (mmx_temp >= 1) {
                    for (int m = 1; m <= mmx_temp; m++) {
                        b[b_offset + i + m - 1] =
                                b[b_offset + i + m - 1] +
                                ( -a[a_offset + ( (i - 1)) * lda + m] *
                                b[b_offset + i - 1]);
                    }
                }
            }

            // back solve
            for (int i = ncx; i >= 1; i--) {
                b[b_offset + i - 1] = b[b_offset + i - 1] * a[a_offset + ( (i - 1)) * lda];
                int mmx_temp = Math.min(mmx, ncx - i);
                if (mmx_temp >= 1) {
                    for (int m = 1; m <= mmx_temp; m++) {
                        b[b_offset + i - 1] =
                                b[b_offset + i - 1] +
                                ( -a[a_offset + ( (i - 1)) * lda + m] *
                                b[b_offset + i + m - 1]);
                    }
                }
            }
        } else {
            b[b_offset] = b[b_offset] * a[a_offset];
        }

    }

    /**
     * With m1 = 0 and ipiv = kx-1, column i sums min(kx, ncx-i+1) stored entries starting at the
     * diagonal. For kx=4 and ncx=6 the counts are 4, 4, 4, 3, 2, 1. rcond[0] receives the largest
     * sum.
     */
    private void nr1rb(int ncx, double[] a, int a_offset, int lda, int ipiv,
            int m1, double[] rcond) {
        double par;
        int i, mode;
        int irow;

        rcond[0] = 0.0;
        irow = ipiv + 1;
        mode = m1 + 1;
        for (i = 1; i <= ncx; ++i) {
            par = BLAS.asum(irow, a, a_offset + ( (i - 1)) * lda + (mode - 1), 1);

            rcond[0] = Math.max(rcond[0], par);

            if (mode > 1) {
                mode = mode - 1;
            }

            if (i <= m1) {
                irow = irow + 1;
            }
            if (i >= ncx - ipiv) {
                irow = irow - 1;
            }
        }

    }

    /**
     * Evaluates the kx B-splines of order kx that can be nonzero at x, where i is the 1-based
     * interval index from b5ls2. The values go to b[bindex..bindex+kx-1]. b[l..] and b[deltar..]
     * hold the kx-1 left and right distances to the knots, so three kx-long slots are used.
     */
    private void b4int(double[] knotsX, int kx, double x, int i, double[] b,
            int bindex, int l, int deltar) {
        int j;
        double savSpline;
        double term;

        b[bindex] = 1.0;
        for (j = 1; j <= kx - 1; ++j) {
            b[deltar + j - 1] = knotsX[i + j - 1] - x;
            b[l + j - 1] = x - knotsX[i - j];
            savSpline = 0.0;
            for (int jp1 = 1; jp1 <= j; ++jp1) {

                // The denominator is a knot span covering interval i, so it is positive whenever
                // knotsX[i-1] < knotsX[i].
                term = b[bindex + jp1 - 1] / ( (b[deltar + jp1 - 1] +
                        b[l + j - jp1]));

                b[bindex + jp1 - 1] = savSpline + b[deltar + jp1 - 1] * term;

                savSpline = b[l + j - jp1] * term;

            }
            b[bindex + j] = savSpline;
        }

    }

    /**
     * Reallocates spline_knots and spline_coef and copies any user knots, so it must run before
     * the default knots are filled in. One coefficient array holds the product of both coefficient
     * counts.
     */
    private void spline_create(int spline_domain_dim, int spline_target_dim,
            int[] spline_order, int[] spline_num_coef) {
        int num_coef_prod = 1;
        for (int i = 0; i < spline_domain_dim; ++i) {
            num_coef_prod *= spline_num_coef[i];
        }

        spline_knots = new double[spline_domain_dim][];
        spline_coef = new double[spline_target_dim][];
        for (int i = 0; i < spline_domain_dim; ++i) {
            spline_knots[i] = new double[spline_num_coef[i] + spline_order[i]];
        }
        for (int i = 0; i < spline_target_dim; ++i) {
            spline_coef[i] = new double[num_coef_prod];
        }
        this.spline_domain_dim = spline_domain_dim;
        this.spline_target_dim = spline_target_dim;
        this.spline_order = new int[spline_domain_dim];
        this.spline_num_coef = new int[spline_domain_dim];
        spline_num_knots = new int[spline_domain_dim];
        for (int i = 0; i < spline_domain_dim; ++i) {
            this.spline_order[i] = spline_order[i];
            this.spline_num_coef[i] = spline_num_coef[i];
            spline_num_knots[i] = spline_num_coef[i] + spline_order[i];
        }
        // Copy the users_knots into the spline_knots
        if (users_knots[0] != null) {
            for (int i = 0; i < spline_knots[0].length; ++i) {
                spline_knots[0][i] = users_knots[0][i];
            }
        }
        if (users_knots[1] != null) {
            for (int i = 0; i < spline_knots[1].length; ++i) {
                spline_knots[1][i] = users_knots[1][i];
            }
        }
   }
    /**
     * Set the order of the B-splines for the X direction.
     * <p>
     * B-splines can have any order &beta;, and so the order is a user
     * specified parameter. This function sets the order of
     * the B-splines to be used in the X direction.  If not set,
     * the default order of 4 is used.
     * @param xOrder a value of type {@code int}.
     */
    public void setXOrder(int xOrder) {
        // Verify that the argument 'order' is positive
        if (xOrder < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.OrderX", new Object[] {new Integer(xOrder)});
        }
        // Only positivity is checked here; compute() checks the order against the space dimension
        // and the knot count.
        order[0] = xOrder;
    }
    /**
     * Return the current order of B-splines for the X direction.
     * By default or if the user has not specified the order,
     * the function will return 4.
     * @return An {@code int} scalar containing the
     * order of B-splines for the X direction. The
     * default is {@code 4}.
     */
    public int getXOrder() {
        return order[0];
    }
    /**
     * Set the order of the B-splines for the Y direction.
     * <p>
     * B-splines can have any order &beta;, and so the order is a user
     * specified parameter. This function sets the order of
     * the B-splines to be used in the Y direction.  If not set,
     * the default order of 4 is used.
     * @param yOrder a value of type {@code int}.
     */
    public void setYOrder(int yOrder) {
        // Verify that the argument 'order' is positive
        if (yOrder < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "Spline2DInterpolate.OrderY", new Object[] {new Integer(yOrder)});
        }
        // Only positivity is checked here; compute() checks the order against the space dimension
        // and the knot count.
        order[1] = yOrder;
    }
    /**
     * Return the current order of B-splines for the Y direction.
     * By default or if the user has not specified the order,
     * the function will return 4.
     * @return An {@code int} scalar containing the
     * order of B-splines for the Y direction. The
     * default is {@code 4}.
     */
    public int getYOrder() {
        return order[1];
    }
    /**
     * Set the knots of the B-splines for the X direction.
     * <p>
     * Gives the ability to specify knots on the X axis.
     * The default knots are equally spaced over the range of the data with
     * multiplicity equal to the spline order at both ends.
     * Not setting the knots implies the use of default knots.
     * @param xKnots an array of type {@code double[]}.
     */
    public void setXKnots(double[] xKnots) {
        // The length is checked against space dimension plus order only in compute().
        users_knots[0] = new double[xKnots.length];
        System.arraycopy(xKnots, 0, users_knots[0], 0, xKnots.length);
    }
    /**
     * Set the knots of the B-splines for the Y direction.
     * <p>
     * Gives the ability to specify knots on the Y axis.
     * The default knots are equally spaced over the range of the data with
     * multiplicity equal to the spline order at both ends.
     * Not setting the knots implies the use of default knots.
     * @param yKnots an array of type {@code double[]}.
     */
    public void setYKnots(double[] yKnots) {
        // The length is checked against space dimension plus order only in compute().
        users_knots[1] = new double[yKnots.length];
        System.arraycopy(yKnots, 0, users_knots[1], 0, yKnots.length);
    }
    /**
     * Set the weights for the X direction.
     * @param xWeights an array of type {@code double[]}.
     */
    public void setXWeights(double[] xWeights) {
        // The length must match the x data; signs are checked in compute().
        if (xWeights.length != xdata.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "NotEqual", new Object[] {"xWeights", new Integer(xWeights.length), new Integer(xdata.length)});
        }
        weights[0] = new double[xWeights.length];
        System.arraycopy(xWeights, 0, weights[0], 0, xWeights.length);
    }
    /**
     * Return the current weights for the X direction.
     * If the user has not specified weights and {@link #compute} has not
     * been called, the function will return {@code null}.
     * @return A {@code double[]} containing the
     * current weights for the X direction.
     */
    public double[] getXWeights() {
        if (weights[0] == null) return null;
        double[] xWeights = new double[weights[0].length];
        System.arraycopy(weights[0], 0, xWeights, 0, xWeights.length);
        return xWeights;
    }
    /**
     * Set the weights for the Y direction.
     * @param yWeights an array of type {@code double[]}.
     */
    public void setYWeights(double[] yWeights) {
        // The length must match the y data; signs are checked in compute().
        if (yWeights.length != ydata.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "NotEqual", new Object[] {"yWeights", new Integer(yWeights.length), new Integer(ydata.length)});
        }
        weights[1] = new double[yWeights.length];
        System.arraycopy(yWeights, 0, weights[1], 0, yWeights.length);
    }
    /**
     * Return the current weights for the Y direction.
     * If the user has not specified weights and {@link #compute} has not
     * been called, the function will return {@code null}.
     * @return A {@code double[]} containing the
     * current weights for the Y direction.
     */
    public double[] getYWeights() {
        if (weights[1] == null) return null;
        double[] yWeights = new double[weights[1].length];
        System.arraycopy(weights[1], 0, yWeights, 0, yWeights.length);
        return yWeights;
    }
 }
