package com.telvovio.math;

import com.telvovio.Messages;

/**
 * BLAS provides the Basic Linear Algebra Subprograms for real vectors and matrices. Element
 * <code>i</code> of a vector is <code>x[off + i*inc]</code>; a negative increment starts at the far
 * end, as in {@link ComplexBLAS}. A length <code>n &lt;= 0</code> does nothing or gives 0. The
 * index functions return 1-based positions, and 0 when <code>n &lt; 1</code>.
 */
public class BLAS {

    private static final int check = Messages.check(1);

    /** The largest finite double. */
    public static final double amach2 = Double.MAX_VALUE;

    /** The machine epsilon, 2.220446049250313e-16. */
    public static final double amach4 = 2.220446049250313e-16;

    private BLAS() {
    }

    /** Returns the position of element 0 of a vector of length n. */
    private static int first(int n, int off, int inc) {
        return inc < 0 ? off + (1 - n) * inc : off;
    }

    /** Sets x[off..off+n) to a. */
    public static void set(int n, double a, double[] x, int off) {
        set(n, a, x, off, 1);
    }

    /** Sets n elements of x to a. */
    public static void set(int n, double a, double[] x, int off, int inc) {
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            x[k] = a;
        }
    }

    /** Sets x[off..off+n) to a. */
    public static void set(int n, int a, int[] x, int off) {
        set(n, a, x, off, 1);
    }

    /** Sets n elements of x to a. */
    public static void set(int n, int a, int[] x, int off, int inc) {
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            x[k] = a;
        }
    }

    /** Copies x[0..n) to y[0..n). */
    public static void copy(int n, double[] x, double[] y) {
        copy(n, x, 0, 1, y, 0, 1);
    }

    /** Copies x[0..n) to y[0..n). */
    public static void copy(int n, int[] x, int[] y) {
        copy(n, x, 0, 1, y, 0, 1);
    }

    /** Copies n elements of x to y. */
    public static void copy(int n, double[] x, int ox, int ix, double[] y, int oy, int iy) {
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            y[ky] = x[kx];
        }
    }

    /** Copies n elements of x to y. */
    public static void copy(int n, int[] x, int ox, int ix, int[] y, int oy, int iy) {
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            y[ky] = x[kx];
        }
    }

    /** Swaps x[ox..ox+n) and y[oy..oy+n). */
    public static void swap(int n, double[] x, int ox, double[] y, int oy) {
        for (int i = 0; i < n; i++) {
            double t = x[ox + i];
            x[ox + i] = y[oy + i];
            y[oy + i] = t;
        }
    }

    /** Adds a to n elements of x. */
    public static void add(int n, double a, double[] x, int off, int inc) {
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            x[k] += a;
        }
    }

    /** Multiplies x[off..off+n) by a. */
    public static void scal(int n, double a, double[] x, int off) {
        scal(n, a, x, off, 1);
    }

    /** Multiplies n elements of x by a. */
    public static void scal(int n, double a, double[] x, int off, int inc) {
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            x[k] *= a;
        }
    }

    /** y[oy+i] += a*x[ox+i] for i in [0,n). */
    public static void axpy(int n, double a, double[] x, int ox, double[] y, int oy) {
        axpy(n, a, x, ox, 1, y, oy, 1);
    }

    /** y += a*x over n elements. */
    public static void axpy(int n, double a, double[] x, int ox, int ix, double[] y, int oy, int iy) {
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            y[ky] += a * x[kx];
        }
    }

    /** y = a*x over n elements. */
    public static void dvcal(int n, double a, double[] x, int ox, int ix, double[] y, int oy, int iy) {
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            y[ky] = a * x[kx];
        }
    }

    /** Returns the sum of x[ox+i]*y[oy+i] for i in [0,n). */
    public static double dot(int n, double[] x, int ox, double[] y, int oy) {
        return dot(n, x, ox, 1, y, oy, 1);
    }

    /** Returns the sum of x_i*y_i over n elements. */
    public static double dot(int n, double[] x, int ox, int ix, double[] y, int oy, int iy) {
        double s = 0.0;
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            s += x[kx] * y[ky];
        }
        return s;
    }

    /** Returns the sum of x_i*y_i*z_i over n elements. */
    public static double xyz(int n, double[] x, int ox, int ix, double[] y, int oy, int iy,
            double[] z, int oz, int iz) {
        double s = 0.0;
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy), kz = first(n, oz, iz); i < n;
                i++, kx += ix, ky += iy, kz += iz) {
            s += x[kx] * y[ky] * z[kz];
        }
        return s;
    }

    /** Returns the sum of |x_i*y_i| over n elements. */
    public static double a1ot(int n, double[] x, int ox, int ix, double[] y, int oy, int iy) {
        double s = 0.0;
        for (int i = 0, kx = first(n, ox, ix), ky = first(n, oy, iy); i < n; i++, kx += ix, ky += iy) {
            s += Math.abs(x[kx] * y[ky]);
        }
        return s;
    }

    /** Returns the sum of |x_i| over n elements. */
    public static double asum(int n, double[] x, int off, int inc) {
        double s = 0.0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            s += Math.abs(x[k]);
        }
        return s;
    }

    /** Returns the sum of x_i over n elements. */
    public static double sum(int n, double[] x, int off, int inc) {
        double s = 0.0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            s += x[k];
        }
        return s;
    }

    /** Returns the sum of x_i over n elements. */
    public static int sum(int n, int[] x, int off, int inc) {
        int s = 0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            s += x[k];
        }
        return s;
    }

    /** Returns the Euclidean norm of x[off..off+n). */
    public static double nrm2(int n, double[] x, int off) {
        return nrm2(n, x, off, 1);
    }

    /** Returns the Euclidean norm of n elements of x, scaled against overflow. */
    public static double nrm2(int n, double[] x, int off, int inc) {
        double scale = 0.0, ssq = 1.0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            double a = Math.abs(x[k]);
            if (a == 0.0) {
                continue;
            }
            if (scale < a) {
                ssq = 1.0 + ssq * (scale / a) * (scale / a);
                scale = a;
            } else {
                ssq += (a / scale) * (a / scale);
            }
        }
        return scale * Math.sqrt(ssq);
    }

    /**
     * Returns the 1-based position of the element that is best by sign (1 = largest, -1 =
     * smallest) of x_i, or of |x_i| when abs is true; the first one on ties.
     */
    private static int index(int n, double[] x, int off, int inc, int sign, boolean abs) {
        int best = 0;
        double value = 0.0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            double v = abs ? Math.abs(x[k]) : x[k];
            if (i == 0 || sign * (v - value) > 0) {
                best = i + 1;
                value = v;
            }
        }
        return best;
    }

    /** Returns the 1-based position of the largest |x_i|. */
    public static int iamax(int n, double[] x, int off, int inc) {
        return index(n, x, off, inc, 1, true);
    }

    /** Returns the 1-based position of the smallest |x_i|. */
    public static int iamin(int n, double[] x, int off, int inc) {
        return index(n, x, off, inc, -1, true);
    }

    /** Returns the 1-based position of the largest x_i. */
    public static int ismax(int n, double[] x, int off, int inc) {
        return index(n, x, off, inc, 1, false);
    }

    /** Returns the 1-based position of the smallest x_i. */
    public static int ismin(int n, double[] x, int off, int inc) {
        return index(n, x, off, inc, -1, false);
    }

    /** Returns the 1-based position of the largest x_i. */
    public static int iimax(int n, int[] x, int off, int inc) {
        return index(n, x, off, inc, 1);
    }

    /** Returns the 1-based position of the smallest x_i. */
    public static int iimin(int n, int[] x, int off, int inc) {
        return index(n, x, off, inc, -1);
    }

    /** Returns the 1-based position of the largest (sign 1) or smallest (sign -1) x_i. */
    private static int index(int n, int[] x, int off, int inc, int sign) {
        int best = 0, value = 0;
        for (int i = 0, k = first(n, off, inc); i < n; i++, k += inc) {
            if (i == 0 || sign * Integer.compare(x[k], value) > 0) {
                best = i + 1;
                value = x[k];
            }
        }
        return best;
    }

    /**
     * Rank-one update of a column-major m by n matrix:
     * <code>A[oA + i + j*lda] += a*x_i*y_j</code>.
     */
    public static void ger(int m, int n, double a, double[] x, int ox, int ix, double[] y, int oy,
            int iy, double[] A, int oA, int lda) {
        for (int j = 0, ky = first(n, oy, iy); j < n; j++, ky += iy) {
            axpy(m, a * y[ky], x, ox, ix, A, oA + j * lda, 1);
        }
    }

    /**
     * Rank-one update of an m by n matrix held as an array of columns:
     * <code>A[j][oA + i*incA] += a*x_i*y_j</code>.
     */
    public static void ger(int m, int n, double a, double[] x, int ox, int ix, double[] y, int oy,
            int iy, double[][] A, int oA, int incA) {
        for (int j = 0, ky = first(n, oy, iy); j < n; j++, ky += iy) {
            axpy(m, a * y[ky], x, ox, ix, A[j], oA, incA);
        }
    }

    /**
     * Constructs the modified Givens rotation that zeros y1 in the scaled pair
     * (sqrt(d1)*x1, sqrt(d2)*y1).
     *
     * @param d     {d1, d2, x1, y1} on input; d1, d2 and x1 are updated
     * @param param on return {flag, h11, h21, h12, h22}, as read by {@link #rotm}
     */
    public static void rotmg(double[] d, double[] param) {
        final double gam = 4096.0, gamsq = gam * gam, rgamsq = 1.0 / gamsq;
        double d1 = d[0], d2 = d[1], x1 = d[2], y1 = d[3];
        double flag, h11 = 0.0, h12 = 0.0, h21 = 0.0, h22 = 0.0;
        if (d1 < 0.0) {
            flag = -1.0;
            d1 = d2 = x1 = 0.0;
        } else {
            double p2 = d2 * y1;
            if (p2 == 0.0) {
                param[0] = -2.0;
                return;
            }
            double p1 = d1 * x1, q2 = p2 * y1, q1 = p1 * x1;
            if (Math.abs(q1) > Math.abs(q2)) {
                h21 = -y1 / x1;
                h12 = p2 / p1;
                double u = 1.0 - h12 * h21;
                if (u > 0.0) {
                    flag = 0.0;
                    d1 /= u;
                    d2 /= u;
                    x1 *= u;
                } else {
                    flag = -1.0;
                    h11 = h12 = h21 = h22 = d1 = d2 = x1 = 0.0;
                }
            } else if (q2 < 0.0) {
                flag = -1.0;
                h11 = h12 = h21 = h22 = d1 = d2 = x1 = 0.0;
            } else {
                flag = 1.0;
                h11 = p1 / p2;
                h22 = x1 / y1;
                double u = 1.0 + h11 * h22;
                double t = d2 / u;
                d2 = d1 / u;
                d1 = t;
                x1 = y1 * u;
            }
            if (d1 != 0.0) {
                while (d1 <= rgamsq || d1 >= gamsq) {
                    if (flag == 0.0) {
                        h11 = 1.0;
                        h22 = 1.0;
                    } else if (flag > 0.0) {
                        h21 = -1.0;
                        h12 = 1.0;
                    }
                    flag = -1.0;
                    if (d1 <= rgamsq) {
                        d1 *= gamsq;
                        x1 /= gam;
                        h11 /= gam;
                        h12 /= gam;
                    } else {
                        d1 /= gamsq;
                        x1 *= gam;
                        h11 *= gam;
                        h12 *= gam;
                    }
                }
            }
            if (d2 != 0.0) {
                while (Math.abs(d2) <= rgamsq || Math.abs(d2) >= gamsq) {
                    if (flag == 0.0) {
                        h11 = 1.0;
                        h22 = 1.0;
                    } else if (flag > 0.0) {
                        h21 = -1.0;
                        h12 = 1.0;
                    }
                    flag = -1.0;
                    if (Math.abs(d2) <= rgamsq) {
                        d2 *= gamsq;
                        h21 /= gam;
                        h22 /= gam;
                    } else {
                        d2 /= gamsq;
                        h21 *= gam;
                        h22 *= gam;
                    }
                }
            }
        }
        d[0] = d1;
        d[1] = d2;
        d[2] = x1;
        param[0] = flag;
        param[1] = h11;
        param[2] = h21;
        param[3] = h12;
        param[4] = h22;
    }

    /**
     * Applies the modified Givens matrix H to n pairs (x, y), with sparam = [flag, h11, h21,
     * h12, h22]. flag -2 does nothing, 0 uses [[1, h12], [h21, 1]], 1 uses [[h11, 1], [-1,
     * h22]], and -1 uses all four. Only the entries a flag needs are read, so the others may
     * hold stale values. For example, flag 0 with h21 = 0.5, h12 = -2, x = 1 and y = 1 gives x
     * = -1 and y = 1.5.
     */
    public static void rotm(int n, double[] sx, int lx, int incx, double[] sy, int ly, int incy, double[] sparam) {
        double sflag;
        double sh11, sh21, sh12, sh22;
        double w, z;
        int kx, ky;

        sflag = sparam[0];
        if (n <= 0 || sflag == -2.0) {
            return;
        }
        if ((incx == 1) && (incy == 1)) {
            // Code for both increments equal to 1
            if (sflag == 0.0) { // dflag == 0
                sh12 = sparam[3];
                sh21 = sparam[2];
                for (int i = 1; i <= n; i++) {
                    w = sx[lx + i - 1];
                    z = sy[ly + i - 1];
                    sx[lx + i - 1] = w + z * sh12;
                    sy[ly + i - 1] = w * sh21 + z;
                }
            } else {
                if (sflag > 0.0) {
                    sh11 = sparam[1];
                    sh22 = sparam[4];
                    for (int i = 1; i <= n; i++) {
                        w = sx[lx + i - 1];
                        z = sy[ly + i - 1];
                        sx[lx + i - 1] = w * sh11 + z;
                        sy[ly + i - 1] = -w + sh22 * z;
                    }
                } else {
                    if (sflag < 0.0) {
                        sh11 = sparam[1];
                        sh12 = sparam[3];
                        sh21 = sparam[2];
                        sh22 = sparam[4];
                        for (int i = 1; i <= n; i++) {
                            w = sx[lx + i - 1];
                            z = sy[ly + i - 1];
                            sx[lx + i - 1] = w * sh11 + z * sh12;
                            sy[ly + i - 1] = w * sh21 + z * sh22;

                        }
                    }
                }
            }
        } else {
            // Code for unequal increments or equal increments
            // not equal to 1
            kx = 1 + lx;
            ky = 1 + ly;

            // A negative increment starts at the far end. With n = 3, incx = -2 and lx = 0, kx
            // = 5, so element 4 is visited first.
            if (incx < 0) kx = 1 + (1 - n) * incx + lx;
            if (incy < 0) ky = 1 + (1 - n) * incy + ly;

            if (sflag == 0.0) { // dflag = 0
                sh12 = sparam[3];
                sh21 = sparam[2];

                for (int i = 1; i <= n; i++) {
                    w = sx[kx - 1];
                    z = sy[ky - 1];
                    sx[kx - 1] = w + z * sh12;
                    sy[ky - 1] = w * sh21 + z;
                    kx += incx;
                    ky += incy;
                }
            } else {
                if (sflag > 0.0) {
                    sh11 = sparam[1];
                    sh22 = sparam[4];

                    for (int i = 1; i <= n; i++) {
                        w = sx[kx - 1];
                        z = sy[ky - 1];
                        sx[kx - 1] = w * sh11 + z;
                        sy[ky - 1] = -w + sh22 * z;
                        kx += incx;
                        ky += incy;
                    }
                } else {
                    if (sflag < 0.0) {
                        sh11 = sparam[1];
                        sh12 = sparam[3];
                        sh21 = sparam[2];
                        sh22 = sparam[4];

                        for (int i = 1; i <= n; i++) {
                            w = sx[kx - 1];
                            z = sy[ky - 1];
                            sx[kx - 1] = w * sh11 + z * sh12;
                            sy[ky - 1] = w * sh21 + z * sh22;
                            kx += incx;
                            ky += incy;
                        }
                    }
                }
            }
        }
    }  // rotm

    /**
     * Solves A*x = b or A'*x = b for a column-major n by n triangular A, element (i,j) at
     * <code>A[oA + i + j*lda]</code>; x holds b on input.
     *
     * @param uplo  'U' for upper, 'L' for lower triangular
     * @param trans 'N' for A, 'T' for its transpose
     * @param diag  'U' for a unit diagonal, 'N' otherwise
     */
    public static void trsv(char uplo, char trans, char diag, int n, double[] A, int oA, int lda,
            double[] x, int ox, int incx) {
        solveTriangular(uplo, trans, diag, n, A, oA, lda, null, 0, x, first(n, ox, incx), incx);
    }

    /**
     * Solves A*x = b or A'*x = b for an n by n band triangular A with k off-diagonals; column j
     * of A is <code>A[j]</code>, with upper element (i,j) at <code>A[j][k+i-j]</code> and lower
     * element (i,j) at <code>A[j][i-j]</code>. x holds b on input, from offset 0.
     *
     * @param lda the length of the columns of A (unused: each column knows its length)
     */
    public static void tbsv(char uplo, char trans, char diag, int n, int k, double[][] A, int lda,
            double[] x, int incx) {
        solveTriangular(uplo, trans, diag, n, null, 0, 0, A, k, x, first(n, 0, incx), incx);
    }

    /** Element (i,j) of the dense A, or of the band B when A is null. */
    private static double element(double[] A, int oA, int lda, double[][] B, int k, boolean upper,
            int i, int j) {
        if (A != null) {
            return A[oA + i + j * lda];
        }
        return Math.abs(i - j) > k ? 0.0 : B[j][upper ? k + i - j : i - j];
    }

    private static void solveTriangular(char uplo, char trans, char diag, int n, double[] A, int oA,
            int lda, double[][] B, int k, double[] x, int x0, int incx) {
        boolean upper = uplo == 'U' || uplo == 'u';
        boolean lower = (uplo == 'L' || uplo == 'l') != (trans == 'T' || trans == 't');
        boolean t = trans == 'T' || trans == 't';
        boolean unit = diag == 'U' || diag == 'u';
        for (int step = 0; step < n; step++) {
            int i = lower ? step : n - 1 - step;
            double s = x[x0 + i * incx];
            for (int step2 = 0; step2 < step; step2++) {
                int j = lower ? step2 : n - 1 - step2;
                s -= (t ? element(A, oA, lda, B, k, upper, j, i) : element(A, oA, lda, B, k, upper, i, j))
                        * x[x0 + j * incx];
            }
            x[x0 + i * incx] = unit ? s : s / element(A, oA, lda, B, k, upper, i, i);
        }
    }
}
