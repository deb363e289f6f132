/*
 * Solves R x = b (ipath 1 or 3) or R' x = b (ipath 2 or 4) for nb right-hand sides held in strided
 * columns, and with ipath 3 or 4 also builds the inverse of R in rinv. girts first runs c1r over
 * r, counts the nonzero diagonal elements into irank[0], and copies b into x, where each system is
 * solved in place. A full-rank system goes to l_trsv. A rank-deficient one is solved inline: each
 * unknown at a zero diagonal is set to 0, with a warning when its equation does not hold. Any
 * other ipath leaves x as a copy of b.
 */
package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

/**
 * Solves triangular systems R x = b or R' x = b whose factor R may be rank deficient, and inverts
 * R. R is held with column j of the factor in row j, as the Cholesky and QR factors of
 * ProportionalHazards are; a symmetric array holding R in both triangles serves as well.
 */
class Girts {

    private static final int check = Messages.check(1);

    private Girts() {
    }

    /**
     * Solves a triangular system, possibly rank deficient, and optionally
     * computes the inverse of the triangular matrix.
     */
    static boolean girts(int n, double[][] r, int ldr, int nb, double[] b, int ldb, int ipath, int[] irank,
            double[] x, int xOff, int ldx, double[][] rinv, int ldrinv) {
        double[] colPart = new double[n];
        double[] rowPart = new double[n];
        double[][] block = new double[n][n];
        boolean error = false;
        c1r(n, r);
        // Only an exactly zero diagonal element lowers the rank, and any such element sends the
        // solve down the inline rank-deficient path.
        irank[0] = 0;
        for (int k = 0; k < n; k++) {
            if (r[k][k] != 0.0) {
                irank[0]++;
            }
        }
        // Right-hand side j starts at ldb*(j-1) in b and at xOff+ldx*(j-1) in x, and only its
        // first n values are copied.
        for (int j = 1; j <= nb; j++) {
            System.arraycopy(b, ldb * (j - 1), x, xOff + ldx * (j - 1), n);
        }
        if (ipath != 1 && ipath != 3) {
            if (ipath == 2 || ipath == 4) {
                if (irank[0] < n) {
                    for (int j = 1; j <= nb; j++) {
                        // Forward substitution with k ascending: residual is b_k less column k of
                        // R above the diagonal dotted with the unknowns already found. Example:
                        // columns (2) and (4, 0) with b = (6, 13) give x1 = 3, then a residual of
                        // 13 - 4*3 = 1 at the zero diagonal, which is warned of, and x2 = 0.
                        for (int k = 1; k <= n; k++) {
                            double residual = x[xOff + k + ldx * (j - 1) - 1]
                                    - BLAS.dot(k - 1, r[k - 1], 0, 1, x, xOff + ldx * (j - 1), 1);
                            if (r[k - 1][k - 1] == 0.0) {
                                // At a zero diagonal the residual must be near zero, within a
                                // bound that scales with b_k and the dot terms.
                                double bound = (Math.abs(x[xOff + k + ldx * (j - 1) - 1])
                                        + BLAS.a1ot(k - 1, r[k - 1], 0, 1, x, xOff + ldx * (j - 1), 1))
                                        * 4.440892098500626e-14;
                                if (Math.abs(residual) > bound) {
                                    Warning.print(new Girts(), "com.telvovio.stat",
                                            "CategoricalGenLinModel.ToleranceInconsistent2",
                                            new Object[]{new Integer(k), new Integer(j)});
                                }
                                x[xOff + k + ldx * (j - 1) - 1] = 0.0;
                            } else {
                                x[xOff + k + ldx * (j - 1) - 1] = residual / r[k - 1][k - 1];
                            }
                        }
                    }
                } else {
                    for (int j = 1; j <= nb; j++) {
                        l_trsv('U', 'T', 'N', n, r, ldr, x, xOff + ldx * (j - 1), 1);
                    }
                }
            }
        } else if (irank[0] < n) {
            for (int j = 1; j <= nb; j++) {
                // Column-oriented back substitution with k descending: once x_k is known, x_k
                // times column k above the diagonal is taken from the earlier entries. Example: R
                // = [[2, 4], [0, 0]] and b = (6, 0) give x2 = 0, then x1 = 3; with b = (6, 1) the
                // same run warns for k = 2, j = 1.
                for (int k = n; k >= 1; k--) {
                    if (r[k - 1][k - 1] == 0.0) {
                        if (x[xOff + k + ldx * (j - 1) - 1] != 0.0) {
                            Warning.print(new Girts(), "com.telvovio.stat", "CategoricalGenLinModel.ToleranceInconsistent1",
                                    new Object[]{new Integer(k), new Integer(j),
                                        new Double(x[xOff + k + ldx * (j - 1) - 1])});
                        }
                        x[xOff + k + ldx * (j - 1) - 1] = 0.0;
                    } else {
                        x[xOff + k + ldx * (j - 1) - 1] /= r[k - 1][k - 1];
                        BLAS.axpy(k - 1, -x[xOff + k + ldx * (j - 1) - 1], r[k - 1], 0, 1, x, xOff + ldx * (j - 1),
                                1);
                    }
                }
            }
        } else {
            for (int j = 1; j <= nb; j++) {
                l_trsv('U', 'N', 'N', n, r, ldr, x, xOff + ldx * (j - 1), 1);
            }
        }
        if (ipath == 3 || ipath == 4) {
            // compute the inverse of r
            for (int k = 0; k < n; k++) {
                for (int m = 0; m <= k; m++) {
                    // rinv is in ordinary row and column order, so rinv[m][k] receives R(m, k)
                    // from r[k][m].
                    rinv[m][k] = r[k][m];
                }
            }
            for (int k = 1; k <= n - 1; k++) {
                for (int m = k; m < n; m++) {
                    rinv[m][k - 1] = 0.0;
                }
            }
            for (int k = 1; k <= n; k++) {
                // A zero diagonal makes row k and column k of the inverse zero.
                if (rinv[k - 1][k - 1] == 0.0) {
                    for (int m = 0; m < k; m++) {
                        rinv[m][k - 1] = 0.0;
                    }
                    if (n != k) {
                        for (int m = 0; m < n - k; m++) {
                            rinv[k - 1][k + m] = 0.0;
                        }
                    }
                } else {
                    // Example for R = [[2, 4], [0, 5]]: step 1 turns 2 into 0.5 and scales 4, to
                    // its right, into 2; step 2 turns 5 into 0.2 and multiplies the 2 above it by
                    // -0.2, leaving [[0.5, -0.4], [0, 0.2]].
                    rinv[k - 1][k - 1] = 1.0 / rinv[k - 1][k - 1];
                    double negDiag = -rinv[k - 1][k - 1];
                    for (int m = 0; m < k - 1; m++) {
                        rinv[m][k - 1] = rinv[m][k - 1] * negDiag;
                    }
                    if (k < n) {
                        for (int m = 0; m < k - 1; m++) {
                            colPart[m] = rinv[m][k - 1];
                        }
                        for (int m = 0; m < n - k; m++) {
                            rowPart[m] = rinv[k - 1][k + m];
                        }
                        for (int m = 0; m < k - 1; m++) {
                            for (int p = 0; p < n - k; p++) {
                                // block[p][m] holds rinv[m][k+p], so its first index runs over the
                                // n-k columns that rowPart covers and its second over the k-1 rows
                                // that colPart covers.
                                block[p][m] = rinv[m][k + p];
                            }
                        }
                        BLAS.ger(k - 1, n - k, 1.0, colPart, 0, 1, rowPart, 0, 1, block, 0, 1);
                        for (int m = 0; m < k - 1; m++) {
                            for (int p = 0; p < n - k; p++) {
                                rinv[m][k + p] = block[p][m];
                            }
                        }
                        // Row k is scaled only after the update, which used its unscaled values
                        // through rowPart.
                        BLAS.scal(n - k, rinv[k - 1][k - 1], rinv[k - 1], k, 1);
                    }
                }
            }
            for (int k = 1; k <= n - 1; k++) {
                for (int m = k; m < n; m++) {
                    rinv[m][k - 1] = 0.0;
                }
            }
        }
        return error;
    }

    /**
     * Checks that a row with a zero diagonal element of r is zero.
     */
    private static boolean c1r(int n, double[][] r) {
        boolean error = false;
        for (int i = 0; i < n; i++) {
            // Only array rows with an exactly zero diagonal are checked, and each nonzero entry to
            // the right of that diagonal is reported through Messages.
            if (r[i][i] == 0.0) {
                for (int j = i + 1; j < n; j++) {
                    if (r[i][j] != 0.0) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "CholeskyFactor.RmnElmntsNotZero", null);
                        error = true;
                    }
                }
            }
        }
        return error;
    }

    /**
     * Solves a triangular system.
     */
    private static void l_trsv(char uplo, char trans, char diag, int n, double[][] a, int lda, double[] x, int xOff,
            int incx) {
        double[] column = new double[n];
        if (n == 0) {
            return;
        }
        // Each flag is 1 when its character, in either case, selects that mode: 'N' divides by the
        // diagonal, 'U' takes the upper triangle, 'T' or 'C' the transpose.
        int nonUnit = diag != 'N' && diag != 'n' ? 0 : 1;
        int upper = uplo != 'U' && uplo != 'u' ? 0 : 1;
        int transposed = trans != 'T' && trans != 't' && trans != 'C' && trans != 'c' ? 0 : 1;
        if (upper != 0) {
            if (transposed != 0) {
                if (incx > 0) {
                    int ix = xOff;
                    for (int j = 0; j < n; j++) {
                        // a[j] holds column j of R, so its first j entries dotted with the solved
                        // x values give the known part of equation j of R'.
                        x[ix] -= BLAS.dot(j, a[j], 0, 1, x, xOff, incx);
                        if (nonUnit != 0) {
                            x[ix] /= a[j][j];
                        }
                        ix += incx;
                    }
                }
            } else if (incx > 0) {
                int ix = xOff + (n - 1) * incx;
                for (int j = n; j >= 1; j--) {
                    if (j < n) {
                        // Row j-1 of R is gathered from a[m][j-1]; its entries past the diagonal
                        // are dotted with the x values already solved after ix, and the copy back
                        // leaves a unchanged.
                        for (int m = 0; m < n; m++) {
                            column[m] = a[m][j - 1];
                        }
                        x[ix] -= BLAS.dot(n - j, column, j, 1, x, ix + incx, incx);
                        for (int m = 0; m < n; m++) {
                            a[m][j - 1] = column[m];
                        }
                    }
                    if (nonUnit != 0) {
                        x[ix] /= a[j - 1][j - 1];
                    }
                    ix -= incx;
                }
            }
        }
    }
}
