/*
 * Fits an ARIMA(p, q, s, d) model to a series, finds innovational, additive, level-shift and
 * temporary-change outliers, removes their effects, and can then forecast both with and without
 * those effects. compute validates the orders, centers a copy of the series on its median and runs
 * a driver. The driver alternates two passes. A detection pass takes the largest standardized
 * outlier statistic while it exceeds the critical value, removes that outlier and scans again. A
 * joint regression pass drops the least significant outlier and refits the ARMA model until the
 * residual standard error settles. Outliers are kept as a singly linked list spread over parallel
 * arrays (position, type, impact, t value, next index) with a separate head index, and compute
 * finally reorders them by observation number. Every getter needs compute to have run first, and
 * the forecast getters also need computeForecasts, which reads the stored orders, parameters,
 * outlier-free series and residuals.
 */
package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Cholesky;
import com.telvovio.math.Complex;
import com.telvovio.math.Matrix;
import com.telvovio.math.SVD;
import com.telvovio.math.Sfun;
import com.telvovio.math.SingularMatrixException;
import com.telvovio.math.ZeroPolynomial;

import java.io.Serializable;

/**
 * Results are kept in instance fields, so an instance holds the outcome of its latest compute and
 * computeForecasts calls. The input series is copied once in the constructor and reused by every
 * compute call.
 */
public class ARMAOutlierIdentification
    implements Serializable, Cloneable {

    /* ------------------------------------------------------*
     *                ERROR CHECKING                         *
     *                --------------                         */
    private static final int check = com.telvovio.Messages.check(1);
    private static final long serialVersionUID = 3940075251439298502L;

    /* ------------------------------------------------------*
     *                         CONSTANTS                     *
     *                         ---------                     */

    // Outlier type constants
    public static final int INNOVATIONAL = 0;
    public static final int ADDITIVE = 1;
    public static final int LEVEL_SHIFT = 2;
    public static final int TEMPORARY_CHANGE = 3;
    /**
     * Given only to an outlier found at the last observation. No later residual enters any
     * statistic there, so all four types score the same. The forecast driver handles this code
     * like an innovational outlier.
     */
    public static final int UNABLE_TO_IDENTIFY = 4;

    // Defaults
    private boolean isComputed = false;
    /**
     * Set only by computeForecasts, and compute does not reset it. The forecast getters therefore
     * return the arrays of the latest computeForecasts call.
     */
    private boolean isForecasted = false;
    /**
     * Private copy of the input series. compute copies it again into a work array before
     * centering, so this array keeps the raw values across calls.
     */
    private double[] l_z;
    /**
     * l_s defaults to 1 and l_d to 0, and compute overwrites all four orders from its argument.
     * n_obs is fixed by the constructor to the series length.
     */
    private int l_p, l_q, l_s = 1, l_d = 0, n_obs;

    private double res_sigma;
    /**
     * Residuals of the final fit for all n_obs observations. The driver writes them last through
     * l_compute_residuals, which sets the leading max(p + s*d, q) entries to zero.
     */
    private double[] res_series;

    /**
     * Series with the fitted outlier effects subtracted, shifted back by the median so that it is
     * on the scale of the input.
     */
    private double[] out_free_series; // Output
    /**
     * Rows are sorted by observation number, which is 1-based here. The array is allocated only
     * when at least one outlier survives.
     */
    private int[][] outlier_stat; // [0] is the observation number and [1] is
                                  // the type of outlier
    private int[] num_outliers = {
        0
    };

    /**
     * delta is the decay rate of a temporary change: its effect k steps later is delta^k, e.g.
     * 0.7^2 = 0.49 two steps on. critical is the threshold that an absolute standardized statistic
     * or t value must exceed. epsilon bounds the relative change in residual standard error that
     * ends stage 2.
     */
    private double l_delta = 0.7, l_critical = 3.0, l_epsilon = 1e-3;
    /**
     * relative_error is handed to every ARMA fit. confidence is stored as a percentage, so 0.95
     * given to the setter is kept as 95.
     */
    private double l_relative_error = 1e-10, l_confidence = 95.0;
    /**
     * One-element arrays let the driver write the criteria back. Positive infinity remains when a
     * criterion cannot be formed, e.g. AICC when too few residuals are left.
     */
    private double[] l_aic = new double[1];
    private double[] l_aicc = new double[1];
    private double[] l_bic = new double[1];
    /**
     * Forecast outputs, each allocated by computeForecasts with one entry per forecast step.
     */
    private double[] l_parameters, l_outfree_forecast, l_outlier_forecast,
        l_psi_weights, l_dev;
    /**
     * Index 0 holds the overall residual standard error, and indices 1 to 4 hold the standard
     * errors of the four quarters of the series, as filled by l_compute_residuals.
     */
    private double[] sigma_arr = new double[5];
    /**
     * Per-outlier t statistics and impacts, stored in the same observation order as the rows of
     * outlier_stat.
     */
    private double[] tau_arr;
    private double[] omega_arr;

    /**
     * Copy of p, q, s and d that computeForecasts reads instead of the separate order fields.
     */
    private int[] l_model = new int[4];

    /* ------------------------------------------------------*
     *                        CONSTRUCTORS                   *
     *                        ------------                   */

    public ARMAOutlierIdentification(double[] z)
    {
        // Series of length 0 or 1 are rejected here. compute later enforces the stricter bound n
        // >= p + q + s*d + 2.
        if (z.length < 2) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotLargeEnough",
                new Object[] {
                    "z.length", new Integer(z.length), "1"
                });
        }

        // Copying means later changes to the caller's array do not reach the stored series.
        l_z = new double[z.length];
        System.arraycopy(z, 0, l_z, 0, z.length);
        n_obs = z.length;

        // The criteria start at positive infinity, so they read as infinite if compute returns
        // before forming them.
        l_aic[0] = Double.POSITIVE_INFINITY;
        l_aicc[0] = Double.POSITIVE_INFINITY;
        l_bic[0] = Double.POSITIVE_INFINITY;

    }

    /* ------------------------------------------------------*
     *                ARMAOUTLIERIDENTIFICATION: COMPUTE     *
     *                -------------------                    */

    /**
     * Performs an outlier detection and estimation for the best ARIMA model.
     *
     * @param methodparams The ARIMA(<code>p, q, s</code>, <code>d</code>)
     *                   model to fit to the data:
     *
     *                   <ol>
     *                   <li>
     *                   <code>methodparams[0] </code><br>
     *                   The order of the Autoregressive part (AR) of the
     *                   model.
     *                   </li>
     *                   <li>
     *                   <code>methodparams[1] </code><br>
     *                   The order of the Moving Average part (MA) of the
     *                   model.
     *                   </li>
     *                   <li>
     *                   <code>methodparams[2] </code><br>
     *                   The seasonal difference lag.
     *                   </li>
     *                   <li>
     *                   <code>methodparams[3] </code><br>
     *                   The difference order of the model. If no difference
     *                   is required for the model, use <code>d</code> = 0.
     *                   </li>
     *                   </ol>
     *
     * @throws ARMAMaxLikelihood.NonInvertibleException If the moving average
     *         polynomial is not invertible.
     * @throws ARMAMaxLikelihood.NonStationaryException If the autoregressive
     *         polynomial is not stationary.
     * @throws ARMAMaxLikelihood.InitialMAException If an initial MA estimate
     *         cannot be computed.
     * @throws ZeroPolynomial.DidNotConvergeException If the root finder fails
     *         to converge.
     * @throws ARMA.MatrixSingularException If a singular matrix is
     *         encountered in the ARMA estimation.
     * @throws ARMA.TooManyCallsException If the ARMA estimation exceeds the
     *         number of allowed calls.
     * @throws ARMA.IncreaseErrRelException If the ARMA estimation cannot make
     *         further progress with the given relative error.
     * @throws ARMA.NewInitialGuessException If the ARMA estimation requires a
     *         new initial guess.
     * @throws ARMA.IllConditionedException If the ARMA problem is ill
     *         conditioned.
     * @throws ARMA.TooManyITNException If the ARMA estimation exceeds the
     *         maximum number of iterations.
     * @throws ARMA.TooManyFcnEvalException If the ARMA estimation exceeds the
     *         maximum number of function evaluations.
     * @throws ARMA.TooManyJacobianEvalException If the ARMA estimation exceeds
     *         the maximum number of Jacobian evaluations.
     * @throws ARMA.NoProgressException If the ARMA estimation makes no
     *         progress.
     * @throws com.telvovio.math.SingularMatrixException If a singular matrix is
     *         encountered.
     * @throws com.telvovio.math.Cholesky.NotSPDException If a matrix that must be
     *         symmetric positive definite is not.
     */
    public final void compute(int methodparams[])
        throws ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException,
        ZeroPolynomial.DidNotConvergeException,
        ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARMA.NoProgressException,
        SingularMatrixException,
        Cholesky.NotSPDException
    {
        int li;
        // bpstring[0] is the head index of the outlier list that is shared with the driver and
        // starts at slot 0. fpstring is a one-element flag that the driver consults at its end.
        int[] fpstring = new int[1];
        int[] bpstring = new int[1];

        fpstring[0] = 0;
        bpstring[0] = 0;

        // Error checking
        if (methodparams.length < 4) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotLargeEnough",
                new Object[] {
                    "model.length", new Integer(methodparams.length), "3"
                });
        }
        // p and q may each be zero, which gives pure AR, pure MA or pure differencing models. p =
        // q = 0 takes a separate path in the driver that estimates nothing.
        if (methodparams[0] < 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Negative",
                new Object[] {
                    "p=model[0]", new Integer(methodparams[0])
                });
        }
        l_p = methodparams[0];
        if (methodparams[1] < 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Negative",
                new Object[] {
                    "q=model[1]", new Integer(methodparams[1])
                });
        }
        l_q = methodparams[1];
        // The seasonal lag must be at least 1; s = 1 with d = 1 is plain first differencing.
        if (methodparams[2] <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[] {
                    "s=model[2]", new Integer(methodparams[2])
                });
        }
        l_s = methodparams[2];
        if (methodparams[3] < 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Negative",
                new Object[] {
                    "d=model[3]", new Integer(methodparams[3])
                });
        }
        l_d = methodparams[3];

        // Example: p = 1, q = 1, s = 12, d = 1 needs at least 1 + 1 + 12 + 2 = 16 observations.
        if (l_z.length < l_p + l_q + l_s * l_d + 2) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotLargeEnough",
                new Object[] {
                    "z.length",
                    new Integer(l_z.length),
                    "p+q+s*d+2"
                });
        }

        // Saved for computeForecasts, which takes the orders from this array rather than from the
        // separate fields.
        for (li = 0; li < 4; li++) {
            l_model[li] = methodparams[li];
        }

        // Work arrays of length n. aa receives the pi weights of the fitted filter, psi its psi
        // weights, zz the centered series and temperory the series being cleaned. bstring,
        // fstring, omega, tau and nxp form the outlier list, with one slot per possible outlier.
        double[] aa = new double[n_obs];
        double[] psi = new double[n_obs];
        double[] zz = new double[n_obs];
        double[] temperory = new double[n_obs];
        int[] bstring = new int[n_obs];
        int[] fstring = new int[n_obs];
        int[] nxp = new int[n_obs];
        double[] omega = new double[n_obs];
        double[] tau = new double[n_obs];
        res_series = new double[n_obs];
        out_free_series = new double[n_obs];
        double[] psi_diff = null;
        double[] l_theta = null;
        double[] l_phi = null;
        double[] l_ma = null;
        double[] l_ar = null;
        // Receives the differenced series, so it is needed only when d > 0.
        if (l_d > 0) {
            psi_diff = new double[n_obs];
        }

        // For a zero order, l_ar or l_ma get a one-element array while l_phi or l_theta stay null.
        // The driver indexes phi and theta only below p and q.
        if (l_p > 0) {
            l_phi = new double[l_p];
            l_ar = new double[l_p];
        } else {
            l_ar = new double[1];
        }
        if (l_q > 0) {
            l_theta = new double[l_q];
            l_ma = new double[l_q];
        } else {
            l_ma = new double[1];
        }
        // l_parameters is laid out as [constant, phi_1..phi_p, theta_1..theta_q], the order the
        // AR, MA and constant getters read. phi_coeff has room for 1 + p + s*d expanded AR terms
        // followed by the q MA terms.
        l_parameters = new double[l_p + l_q + 1];
        double[] phi_coeff = new double[l_p + l_s * l_d + 1 + l_q];

        //
        // computation starts HERE
        //
        BLAS.copy(n_obs, l_z, zz);
        BLAS.set(n_obs, 0., res_series, 0);
        bpstring[0] = 0;
        // Runs detection, joint estimation and the final fit. Surviving outliers are left as a
        // linked list starting at bpstring[0], with positions already converted to 1-based
        // observation numbers.
        l_ts_outlier_identification_driver(n_obs, methodparams, l_z, l_delta,
            l_critical, l_epsilon, l_aic, l_aicc, l_bic, out_free_series,
            res_series, aa, psi, zz, temperory, psi_diff, l_ar, l_ma, l_phi,
            l_theta, l_parameters, phi_coeff, sigma_arr, bstring, omega, tau,
            nxp, fstring, num_outliers, bpstring, fpstring, l_relative_error);

        //
        // Computation ends HERE
        //

        // Sorting outlier_stat, omega, and tau by observation number
        int num_out = num_outliers[0];
        // Nodes are reached by starting at bpstring[0] and following nxp, not by slot order,
        // because stage-2 deletions only relink nodes. Every pass below therefore walks the links.
        if (num_out > 0) { // start of if: num_out > 0
            int[][] positionAndType = new int[2][num_out];
            outlier_stat = new int[num_out][2];
            omega_arr = new double[num_out];
            tau_arr = new double[num_out];

            int[] temp_perm = new int[num_out];
            double[] temp_val = new double[num_out];
            int jj;
            int kk = bpstring[0];
            // temp_val receives the observation numbers in list order. Sort.ascending then sorts
            // them and fills temp_perm, which is applied to every field below so that all fields
            // end up in one order.
            for (jj = 0; jj < num_out; jj++) {
                temp_val[jj] = bstring[kk];
                kk = nxp[kk];
            }
            // temp_perm will be the permutation vector
            Sort.ascending(temp_val, temp_perm);

            // Positions and types are gathered again in list order because the sort overwrote
            // temp_val.
            kk = bpstring[0];
            for (jj = 0; jj < num_out; jj++) {

                positionAndType[0][jj] = bstring[kk];

                positionAndType[1][jj] = fstring[kk];

                kk = nxp[kk];
            }
            // use the permutation vector temp_perm to re-arrange the
            // observation numbers and outlier types
            l_permute_vector(num_out, positionAndType[0], temp_perm, 1, positionAndType[0]);
            l_permute_vector(num_out, positionAndType[1], temp_perm, 1, positionAndType[1]);

            for (jj = 0; jj < num_out; jj++) {
                outlier_stat[jj][0] = positionAndType[0][jj];
                outlier_stat[jj][1] = positionAndType[1][jj];
            }
            // use the permutation vector to re-arrange the omega and tau
            // estimates
            kk = bpstring[0];
            // Omega and tau are also gathered in list order and receive the same permutation.
            // Index j of omega_arr, tau_arr and outlier_stat therefore all describe one outlier.
            for (jj = 0; jj < num_out; jj++) {
                omega_arr[jj] = omega[kk];
                kk = nxp[kk];
            }

            l_permute_vector(num_out, omega_arr, temp_perm, 1, omega_arr);

            kk = bpstring[0];
            for (jj = 0; jj < num_out; jj++) {
                tau_arr[jj] = tau[kk];
                kk = nxp[kk];
            }

            l_permute_vector(num_out, tau_arr, temp_perm, 1, tau_arr);
        } // end of num_out > 0
        // Set only when the driver returns without throwing.
        isComputed = true;
    }

    /* ------------------------------------------------------*
     *                       MISC CODE                       *
     *                       ---------                       */

    /**
     * Returns the estimated moving average (MA) parameter coefficients.
     *
     * @return An array of length <code>q</code> containing the MA parameter
     *         coefficients. The MA parameter coefficients are ordered as
     *         follows: <code>ma[i]</code> for <code>i</code> = 0, 1, 2, &hellip;
     *         ,<code>q</code> -1.
     */
    public double[] getMA()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getMA"
                });
        }
        // The MA coefficients follow the constant and the p AR coefficients, so theta_i sits at
        // index p + i. For example, p = 2 and q = 1 put theta_1 at index 3.
        if (l_q > 0) {
            double[] ma = new double[l_q];
            for (int ii = 0; ii < l_q; ii++) {
                ma[ii] = l_parameters[1 + l_p + ii];
            }
            return ma;
        } else {
            // Returns a shared zero-length array instead of null when q = 0.
            return EMPTY_DOUBLE_VECTOR;
        }
    }

    /**
     * Return the estimated autoregressive (AR) parameter coefficients.
     *
     * @return array of length <code>p</code> containing the AR parameter
     *         coefficients. The AR parameter coefficients are ordered as
     *         follows: <code>ar[i]</code> for <code>i</code> = 0, 1, ...
     *         ,<code> p</code>-1.
     */
    public double[] getAR()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getAR"
                });
        }
        // phi_i sits at index i because index 0 holds the constant.
        if (l_p > 0) {
            double[] ar = new double[l_p];
            for (int ii = 0; ii < l_p; ii++) {
                ar[ii] = l_parameters[1 + ii];
            }
            return ar;
        } else {
            return EMPTY_DOUBLE_VECTOR;
        }
    }

    /**
     * Returns the estimated constant term.
     *
     * @return Value of the estimated constant. The estimate of the constant
     *         term <code>c</code> in <code>Y</code><sub><code>t</code></sub> -
     *         <code>phi</code><sub>1</sub><code>Y</code><sub><code>t</code>
     *         -1</sub> - &hellip; - <code>phi</code><sub><code>p</code>
     *         </sub><code>Y</code><sub><code>t</code>- <code>p</code>
     *         </sub> = <code>c</code> + <code>a</code><sub><code>t</code>
     *         </sub> - <code>theta</code><sub>1</sub><code>a</code>
     *         <sub><code>t</code>
     *         -1</sub>-&hellip;-<code>theta</code><sub><code>q</code>
     *         </sub><code>a</code><sub><code>t</code> - <code>q</code>
     *         </sub>.
     */
    public double getConstant()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getConstant"
                });
        }
        // For p + q > 0 without differencing this is the median times 1 minus the sum of the AR
        // coefficients (median 10 and phi 0.3 give 7). With differencing it is 0, and for p = q =
        // 0 without differencing it is the median itself.
        return (l_parameters[0]);
    }

    /**
     * Returns the estimated residual standard error.
     *
     * @return Value of the estimated residual standard error.
     */
    public double getResidualStandardError()
    {
        if (!isComputed) {
            com.telvovio.Messages
                .throwIllegalStateException(
                    "com.telvovio.stat",
                    "ARMAOutlierIdentification.ComputeMethodRequired",
                    new Object[] {
                        "getResidualStandardError"
                    });
        }
        // Index 0 is the overall value. Indices 1 to 4 hold the per-quarter values, which no
        // getter returns.
        return sigma_arr[0];
    }

    /**
     * Returns the estimated residual series.
     *
     * @return An array of length <code>n_obs</code> containing the residual
     *         series.
     */
    public double[] getResidual()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getResidual"
                });
        }
        // Returns a copy. The first max(p + s*d, q) entries are zero because the residual
        // recursion starts after that many observations.
        int rsn_length = res_series.length;
        double[] residual = new double[rsn_length];
        System.arraycopy(res_series, 0, residual, 0, rsn_length);
        return residual;
    }

    /**
     * Returns the number of outliers detected.
     *
     * @return Number of outliers detected.
     */
    public int getNumberOfOutliers()
    {
        if (!isComputed) {
            com.telvovio.Messages
                .throwIllegalStateException(
                    "com.telvovio.stat",
                    "ARMAOutlierIdentification.ComputeMethodRequired",
                    new Object[] {
                        "getNumberOfOutliers"
                    });
        }
        return num_outliers[0];
    }

    /**
     * Returns the type and time position of the outliers detected. The
     * observation number of the <code> i</code>th outlier is given in
     * <code>outlierStatistics[i][0]</code> and the type in
     * <code>outlierStatistics[i][1]</code> for <code>i</code> = 0, 1, ...
     * ,<code> NumberOfOutliers</code>-1.
     *
     * @return A two-dimensional array containing the observation number and
     *         the type of each outlier detected, ordered by observation
     *         number.
     */
    public int[][] getOutlierStatistics()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getOutlierStatistics"
                });
        }
        // outlier_stat is allocated only when outliers were found, so the count is checked first.
        // The no-outlier case returns a shared 0 by 0 array, and otherwise a fresh copy is built
        // so callers cannot change the stored table.
        if (num_outliers[0] > 0) {
            int outlierstats[][] = new int[num_outliers[0]][2];
            for (int ii = 0; ii < num_outliers[0]; ii++) {
                outlierstats[ii][0] = outlier_stat[ii][0];
                outlierstats[ii][1] = outlier_stat[ii][1];
            }
            return outlierstats;
        } else {
            return EMPTY_INTEGER_ARRAY;
        }
    }

    /**
     * Returns the <i>t</i> statistics for the estimates of the fitted outliers.
     *
     * @return An array containing the <i>t</i> statistics for the estimates of
     *         the fitted outliers. Entry <code>tau[j]</code> contains the
     *         <i>t</i> statistic for the outlier at the observation number
     *         stored in <code>outlierStatistics[j][0]</code>.
     */
    public double[] getTauStatistics()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getTauStatistics"
                });
        }
        // Each value is the impact estimate divided by sigma times the square root of the matching
        // diagonal entry of (X'X)^-1, taken from the last joint regression.
        if (num_outliers[0] > 0) {
            double tau[] = new double[num_outliers[0]];
            System.arraycopy(tau_arr, 0, tau, 0, num_outliers[0]);
            return tau;
        } else {
            return EMPTY_DOUBLE_VECTOR;
        }
    }

    /**
     * Returns the omega weights (i.e., the impact estimates) for the fitted
     * outliers.
     *
     * @return An array containing the omega weights (i.e., the impact estimates)
     *         for the fitted outliers.
     */
    public double[] getOmegaWeights()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getOmegaWeights"
                });
        }
        // The impacts come from the same joint regression as the t statistics and line up with the
        // rows of getOutlierStatistics.
        if (num_outliers[0] > 0) {
            double omega[] = new double[num_outliers[0]];
            System.arraycopy(omega_arr, 0, omega, 0, num_outliers[0]);
            return omega;
        } else {
            return EMPTY_DOUBLE_VECTOR;
        }
    }

    /**
     * Returns Akaike's Information Criterion (AIC).
     *
     * @return Value of Akaike's Information Criterion (AIC).
     */
    public double getAIC()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getAIC"
                });
        }
        // Set by l_compute_residuals. A fit with zero residual error reports -1.0E+30.
        return (l_aic[0]);
    }

    /**
     * Returns the Akaike's Information Criterion corrected for sample size bias
     * (AICC).
     *
     * @return Value of the Akaike's Information Criterion corrected for sample
     *         size bias (AICC).
     */
    public double getAICC()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getAICC"
                });
        }
        // Stays at positive infinity when fewer than p + q + 5 effective residuals remain, because
        // the correction term divides by yl - p - q - 4.
        return (l_aicc[0]);
    }

    /**
     * Returns the Bayesian Information Criterion (BIC).
     *
     * @return Value of the Bayesian Information Criterion (BIC).
     */
    public double getBIC()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getBIC"
                });
        }
        // Uses yl = n - max(p + s*d, q) effective residuals and p + q + 3 as the parameter count.
        return (l_bic[0]);
    }

    /**
     * Returns the observations after removing the fitted outliers.
     *
     * @return An array of length <code>n</code> containing the observations
     *         after removing the fitted outliers.
     */
    public double[] getOutlierFreeSeries()
    {
        if (!isComputed) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeMethodRequired",
                new Object[] {
                    "getOutlierFreeSeries"
                });
        }
        // The cleaned centered series plus the median. It equals the input when no outlier
        // survives.
        double[] outfree = new double[n_obs];
        System.arraycopy(out_free_series, 0, outfree, 0, n_obs);
        return (outfree);
    }

    /**
     * Computes forecasts for various outlier types.
     *
     * @param l_h Integer specifying the number of forecasts to compute.
     *
     */
    public final void computeForecasts(int l_h)
    {
        if (!isComputed) {
            com.telvovio.Messages
                .throwIllegalStateException(
                    "com.telvovio.stat",
                    "ARMAOutlierIdentification.ComputeMethodRequired",
                    new Object[] {
                        "computeForecasts"
                    });
        }
        if (l_h <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotLargeEnough",
                new Object[] {
                    "nForecast", new Integer(l_h), new Integer(0)
                });
        }

        // l_c receives the 1 + p + s*d AR coefficients of the differenced model. newz has n + h +
        // 1 entries and receives psi weights 0 through n + h, so the outlier adjustments can reach
        // lags up to n + h.
        double[] l_c = new double[l_p + l_s * l_d + 1];
        double[] newz = new double[n_obs + l_h + 1];
        // Given the driver's parameter order, l_psi_h receives the outlier-free forecasts and
        // l_psi the forecasts with outlier effects added.
        double[] l_psi_h = new double[l_h];
        double[] l_psi = new double[l_h];
        // For each step, column 0 of qstat and tstat holds the two forecasts, column 1 the shared
        // interval half-width and column 2 the psi weight for that step.
        double[][] qstat = new double[l_h][3];
        double[][] tstat = new double[l_h][3];
        l_outfree_forecast = new double[l_h];
        l_outlier_forecast = new double[l_h];
        l_psi_weights = new double[l_h];
        l_dev = new double[l_h];

        l_ts_outlier_forecast_driver(n_obs, out_free_series, l_model,
            outlier_stat, omega_arr, res_series, newz, l_c, l_psi_h, l_psi, l_h,
            num_outliers[0], l_delta, tstat, qstat, l_confidence, l_parameters);
        for (int ii = 0; ii < l_h; ii++) {
            l_outfree_forecast[ii] = qstat[ii][0];
            l_outlier_forecast[ii] = tstat[ii][0];
            l_dev[ii] = qstat[ii][1];
            l_psi_weights[ii] = qstat[ii][2];
        }

        isForecasted = true;
    }

    /**
     * Computes both forecast series and their half-widths from the stored fit in five steps. It
     * takes the residual variance and the normal quantile, builds the psi weights of the full
     * model, runs the outlier-free recursion, and adds each fitted outlier's carried-forward
     * effect. Results come back through tstat and qstat.
     */
    private void l_ts_outlier_forecast_driver(int l_n, double[] l_y,
        int[] l_methods, int[][] l_outlierstats, double[] l_omega,
        double[] l_res, double[] l_weights, double[] l_c, double[] l_forecast,
        double[] l_out_forecast, int l_h, int l_num_out, double l_delta,
        double[][] tstat, double[][] qstat, double l_conf, double[] l_params)
    {
        int lii, lcc;
        double lti = 0.0;

        // Saving the model parameters into new variables.
        int l_p = l_methods[0];
        int l_q = l_methods[1];
        int l_s = l_methods[2];
        int l_d = l_methods[3];

        // Residual variance and the normal quantile for the confidence level
        double l_sig = 0.0;
        // Residual variance over the observations after the first max(p + s*d, q), which
        // l_compute_residuals leaves at zero; the sum is divided by their count. Example: n = 100
        // with p = 1, s = 12, d = 1, q = 1 starts at index 13 and averages 87 squares.
        for (lii = Math.max(l_p + l_s * l_d, l_q); lii < l_n; lii++) {
            l_sig += l_res[lii] * l_res[lii];
        }
        if (l_n - Math.max(l_p + l_s * l_d, l_q) > 0) {
            l_sig /= (double) (l_n - Math.max(l_p + l_s * l_d, l_q));
        }
        // Two-sided normal quantile. The default 95 gives 1 - 5 * 0.01 / 2 = 0.975, about 1.96.
        double l_cv = Cdf.inverseNormal(1.0 - (100.0 - l_conf) * 0.01 / 2.0);
        //
        // Computing psi weights
        //
        l_compute_psi(l_params, l_c, l_weights, l_methods, l_n + l_h);
        //
        // Computing the forecasts
        //
        l_compute_forecasts(l_n, l_h, lti, l_methods, l_forecast, l_y, l_res,
            l_params, l_c);
        // By this point l_c holds the expanded AR coefficients and l_weights the untruncated psi
        // weights 0 to l_n + l_h of the full model. In the forecast call, the parameter named l_c
        // carried the model parameters and the one named l_psi carried the expanded AR
        // coefficients. The outlier forecast starts as a copy of the outlier-free forecast.
        BLAS.copy(l_h, l_forecast, l_out_forecast);
        //
        // Adding the influence of the fitted outliers
        //
        for (lii = 0; lii < l_num_out; lii++) {// start of for loop
            // Observation numbers are 1-based, so n - ind + lcc + 1 is the lag from the outlier to
            // forecast step lcc. Example: n = 100, an outlier at observation 98 and lcc = 0 give
            // lag 3, the distance from 0-based index 97 to index 100.
            int l_type = l_outlierstats[lii][1];
            int l_ind = l_outlierstats[lii][0];
            // An innovational outlier, or one at the last observation, propagates through the psi
            // weights. An additive outlier has no branch because it affects only its own time
            // point.
            if ((l_type == INNOVATIONAL) || (l_type == UNABLE_TO_IDENTIFY)) {
                for (lcc = 0; lcc < l_h; lcc++) {
                    l_out_forecast[lcc] += l_omega[lii]
                        * l_weights[l_n - l_ind + lcc + 1];
                }
            }
            // A level shift persists unchanged, so its impact is added at every step.
            if (l_type == LEVEL_SHIFT) {
                for (lcc = 0; lcc < l_h; lcc++) {
                    l_out_forecast[lcc] += l_omega[lii];
                }
            }
            // A temporary change decays geometrically. With delta 0.7 and lag 3 it contributes
            // 0.343 times omega.
            if (l_type == TEMPORARY_CHANGE) {
                for (lcc = 0; lcc < l_h; lcc++) {
                    l_out_forecast[lcc] += l_omega[lii]
                        * Math.pow(l_delta, l_n - l_ind + lcc + 1);
                }
            }
        } // end of for loop

        // Get the required qstat and tstat values copied...
        for (lii = 0; lii < l_h; lii++) {
            // Column 2 reports psi weights 1 through h and skips psi_0 = 1.
            tstat[lii][2] = l_weights[lii + 1];
            qstat[lii][2] = l_weights[lii + 1];
        }

        double l_qq = 0.0;
        // Step h's half-width is cv * sqrt(variance * (1 + psi_1^2 + ... + psi_(h-1)^2)). Example:
        // cv 1.96, variance 4 and psi_1 = 0.5 give 3.92 at step 1 and 1.96 * sqrt(1.25 * 4) = 4.38
        // at step 2.
        tstat[0][1] = l_cv * Math.sqrt(l_sig);
        qstat[0][1] = l_cv * Math.sqrt(l_sig);
        for (lii = 2; lii <= l_h; lii += 1) {
            l_qq += Math.pow(tstat[lii - 2][2], 2.0); // forecast standard
                                                      // errors
            tstat[lii - 1][1] = l_cv * Math.sqrt((1.0 + l_qq) * l_sig);
            qstat[lii - 1][1] = l_cv * Math.sqrt((1.0 + l_qq) * l_sig);
        }

        // Both forecast kinds share the same half-widths, which depend on the model and residual
        // variance but not on the outliers.
        for (lii = 0; lii < l_h; lii++) {
            tstat[lii][0] = l_out_forecast[lii];
            qstat[lii][0] = l_forecast[lii];
        }

    }

    /**
     * Sets the confidence level.
     *
     * @param confidence type double specifying the confidence level.
     * @throws IllegalArgumentException If <code>confidence</code> is less than
     *         or equal to zero or <code>confidence</code> is greater than or
     *         equal to 1.
     */
    public void setConfidence(double confidence)
    {
        // Takes a fraction strictly between 0 and 1.
        if (confidence <= 0 || confidence >= 1) {
            com.telvovio.Messages
                .throwIllegalArgumentException(
                    "com.telvovio.stat",
                    "GreaterLess",
                    new Object[] {
                        "confidence", new Double(
                            confidence), new Double(0.0), new Double(1.0)
                    });
        }
        // Stored as a percentage. It affects results only if set before computeForecasts.
        l_confidence = confidence * 100.0;
    }

    /**
     * Returns the deviations of the forecasts, i.e. the half-widths of the
     * forecast confidence intervals.
     *
     * @return An array containing the deviations of the forecasts.
     */
    public double[] getDeviations()
    {
        if (!isForecasted) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeForecastsMethodRequired",
                new Object[] {
                    "getDeviations"
                });
        }
        int dev_length = l_dev.length;
        double[] deviations = new double[dev_length];
        System.arraycopy(l_dev, 0, deviations, 0, dev_length);
        return deviations;
    }

    /**
     * Returns the forecasts for various outlier types.
     *
     * @return An array containing the forecasts for various outlier types.
     */
    public double[] getForecast()
    {
        if (!isForecasted) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeForecastsMethodRequired",
                new Object[] {
                    "getForecast"
                });
        }
        int out_length = l_outlier_forecast.length;
        double[] outlier_forecast = new double[out_length];
        System.arraycopy(l_outlier_forecast, 0, outlier_forecast, 0,
            out_length);
        return outlier_forecast;
    }

    /**
     * Returns the forecast for the outlier free series.
     *
     * @return An array containing the forecast for the outlier free series.
     */
    public double[] getOutlierFreeForecast()
    {
        if (!isForecasted) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeForecastsMethodRequired",
                new Object[] {
                    "getOutlierFreeForecast"
                });
        }
        int fr_length = l_outfree_forecast.length;
        double[] o_f_forecast = new double[fr_length];
        System.arraycopy(l_outfree_forecast, 0, o_f_forecast, 0, fr_length);
        return o_f_forecast;
    }

    /**
     * Returns the <i>psi</i> weights.
     *
     * @return An array of length <code>h</code> containing the <i>psi</i>
     *         weights.
     */
    public double[] getPsiWeights()
    {
        if (!isForecasted) {
            com.telvovio.Messages.throwIllegalStateException("com.telvovio.stat",
                "ARMAOutlierIdentification.ComputeForecastsMethodRequired",
                new Object[] {
                    "getPsiWeights"
                });
        }
        int psi_w_length = l_psi_weights.length;
        double[] psi_w = new double[psi_w_length];
        System.arraycopy(l_psi_weights, 0, psi_w, 0, psi_w_length);
        return psi_w;
    }

    /**
     * Sets the value of the transition parameter.
     *
     * @param delta type double specifying the transition parameter.
     *
     * @throws IllegalArgumentException If the <code>delta</code> is less than
     *         or equal to zero or <code>delta</code> is greater than or equal
     *         to 1.
     */
    public void setDelta(double delta)
    {
        if (delta <= 0 || delta >= 1) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "GreaterLess",
                new Object[] {
                    "delta", new Double(delta), new Double(0.), new Double(1.)
                });
        }
        // Changing delta after compute affects only computeForecasts. The outliers and impacts
        // from compute keep the delta in force when they were found.
        l_delta = delta;
    }

    /**
     * Sets the value of the critical parameter which controls the outlier
     * detection process. The default value is <code>3</code>.
     *
     * @param critical type double specifying the critical value.
     * @throws IllegalArgumentException If the <code>critical</code> is less
     *         than or equal to zero.
     */
    public void setCriticalValue(double critical)
    {
        if (critical <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[] {
                    "critical", new Double(critical)
                });
        }
        // Compared with absolute standardized statistics during detection and with the smallest
        // absolute t value during joint regression.
        l_critical = critical;
    }

    /**
     * Sets the tolerance for parameter changes control in outlier detection
     * algorithm.
     *
     * @param epsilon type double specifying the tolerance value.
     * @throws IllegalArgumentException If the <code>epsilon</code> is less than
     *         or equal to zero.
     */
    public void setAccuracyTolerance(double epsilon)
    {
        if (epsilon <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[] {
                    "epsilon", new Double(epsilon)
                });
        }
        // Used in stage 2 as the bound on |new RSE - old RSE| / |old RSE|.
        l_epsilon = epsilon;
    }

    /**
     * Sets the relative error used in the ARMA parameter estimation.
     *
     * @param relativeError type double specifying the relative error.
     * @throws IllegalArgumentException If <code>relativeError</code> is less
     *         than or equal to zero.
     */
    public void setRelativeError(double relativeError)
    {
        if (relativeError <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                "NotPositive",
                new Object[] {
                    "relativeError", new Double(relativeError)
                });
        }
        // Passed to every ARMA fit made during compute.
        l_relative_error = relativeError;
    }

    /**
     * Returns the binomial coefficient of n over k, working with the smaller of k and n - k. Small
     * cases use the running product (n + 1 - i) / i; e.g. n = 4, k = 2 gives 4, then 4 * 3 / 2 =
     * 6. Larger cases build the logarithm from Sfun.r9lgmc terms and dlnrel, then exponentiate it,
     * and throw when the logarithm would overflow.
     */
    private double l_binom(int n, int k)
    {
        // Logarithm of the largest double, nudged down; it serves as the overflow bound for both
        // routes.
        double l_logdouble = Math.log(Double.MAX_VALUE) - 1.e-4;
        double lreturn = Double.NaN;
        int lmin_k_n_k = Math.min(k, n - k);
        lreturn = 1.0;
        // k = 0, k = n and n = 1 all give 1.
        if ((lmin_k_n_k == 0) || (n == 1)) {
            return lreturn;
        }

        double lfnp1 = n + 1.0;
        double lfkp1 = lmin_k_n_k + 1.0;
        double l_degrade = 1.0;

        // The product route is used for at most 20 factors and only while k * ln(n) stays below
        // the bound. Each factor (n + 1 - i) / i is at most n, so k * ln(n) bounds the logarithm
        // of the product.
        if (lmin_k_n_k <= 20) {
            l_degrade = 0.0;
            if (lmin_k_n_k * Math.log(n) > l_logdouble) {
                l_degrade = 1.0;
            } // end of if ...
        } else {
            l_degrade = 1.0;
        } // end of else ..
        if (l_degrade == 0.0) {
            double l_kprod = 0.0;
            for (int i = 1; i <= lmin_k_n_k; i++) {
                l_kprod += 1.0;
                lreturn = lreturn * (lfnp1 - l_kprod) / l_kprod;
            } // end of for ...

        } else {
            // A degraded case with fewer than 9 factors can arise only from the overflow bound, so
            // it is reported as binomial overflow.
            if (lmin_k_n_k < 9) {
                com.telvovio.Messages
                    .throwIllegalArgumentException("com.telvovio.stat",
                        "ANOVAFactorial.BinomialOverflow", null);
                return Double.NaN;
            } // end of if ...

            // Corrections at n + 1, k + 1 and n + 1 - k. Combined with the dlnrel term they give
            // the logarithm of the coefficient without forming large factorials.
            double lstirn = Sfun.r9lgmc(lfnp1);
            double lstirk = Sfun.r9lgmc(lfkp1);
            double lstirl = Sfun.r9lgmc(lfnp1 - lmin_k_n_k);
            double lcorr = lstirn - lstirk - lstirl;
            // dlnrel(-k/(n+1)) is ln((n + 1 - k)/(n + 1)), kept accurate when k is small next to
            // n.
            double lel = -lmin_k_n_k / lfnp1;
            double l_logbincoef = lfkp1 * Math.log((lfnp1 - lmin_k_n_k) / lfkp1)
                - lfnp1 * dlnrel(lel) - 0.5
                * Math.log((lfnp1 * (lfnp1 - lmin_k_n_k)) / lfkp1) + 1.0
                - 0.9189385332046728 + lcorr;

            // The logarithm is checked against the same bound before exponentiating, so Math.exp
            // cannot overflow.
            if (l_logbincoef > l_logdouble) {
                com.telvovio.Messages
                    .throwIllegalArgumentException("com.telvovio.stat",
                        "ANOVAFactorial.BinomialOverflow", null);
                return Double.NaN;

            } // end of if ....

            lreturn = Math.exp(l_logbincoef);
        } // end of else ..
        // Values below this bound are snapped to the nearest integer, removing rounding left by
        // the product or the exponential.
        if (lreturn < 8.106479329266893E15) {
            lreturn = Math.rint(lreturn);
        } // end of if ...
        return lreturn;

    }

    /**
     * Evaluates a Chebyshev series with coefficients a[0], a[1], ... at x using the Clenshaw
     * recurrence. It runs from the last coefficient down and returns half of b0 - b2.
     */
    private double csevl(double x, double[] a)
    {

        double btemp = 0.0, bkm2 = 0.0, bkm1 = 0.0, x2 = 2.0 * x;

        // begin sum
        for (int i = a.length - 1; i >= 0; i--) {
            bkm2 = bkm1;
            bkm1 = btemp;
            // Clenshaw step: b_k = 2x * b_(k+1) - b_(k+2) + a_k, with bkm1 and bkm2 holding the
            // two previous values.
            btemp = x2 * bkm1 - bkm2 + a[i];
        } // end for ...

        // done; return sum
        return (0.5 * (btemp - bkm2));

    } // end of csevl ...

    /**
     * Returns ln(1 + x), or NaN for x <= -1.
     */
    private double dlnrel(double x)
    {

        final double l_dlnrel_cs[] =
            {
                1.037869356274377,
                -0.13364301504908918,
                0.019408249135520562,
                -0.0030107551127535777,
                0.0004869461479715485,
                -8.105488189317536e-05,
                1.3778847799559525e-05,
                -2.380221089435897e-06,
                4.1640416213865184e-07,
                -7.359582837807599e-08,
                1.3117611876241675e-08,
                -2.3546709317742423e-09,
                4.2522773276035e-10,
                -7.71908941348408e-11,
                1.407574648135907e-11,
                -2.5769072058024682e-12,
                4.734240666629442e-13,
                -8.724901267474264e-14,
                1.612461490274055e-14,
                -2.9875652015665774e-15,
                5.548070120908289e-16,
                -1.0324619158271569e-16,
                1.9250239203049852e-17,
                -3.595507346526515e-18,
                6.726454253787686e-19,
                -1.260262416873522e-19
            };

        double lreturn = 0.0;

        if (x <= -1.) {
            return lreturn = Double.NaN;
        } else {
            // For small |x| the result is x times one minus x times a Chebyshev series in x /
            // 0.375. This keeps relative accuracy where forming 1 + x would lose digits.
            if (Math.abs(x) <= 0.375) {
                lreturn = x * (1.0 - x * csevl(x / 0.375, l_dlnrel_cs));
                return lreturn;
            } else {
                lreturn = Math.log(1.0 + x);
                return lreturn;
            }
        }
    } // end of dlnrel ....

    /**
     * Expands phi(B)(1 - B^s)^d into l_c, so that the differenced model reads y_t = sum c_i
     * y_(t-i) plus noise terms. It then builds psi_i = -theta_i + sum_k psi_(i-k) c_k into
     * l_psi_h[0..lh], which therefore needs lh + 1 entries.
     */
    private void l_compute_psi(double[] l_params, double[] l_c,
        double[] l_psi_h, int[] methods, int lh)
    {
        int ii, jj, kk;
        double lti = 0.0;
        int l_p = methods[0];
        int l_q = methods[1];
        int l_s = methods[2];
        int l_d = methods[3];
        //
        // computing the AR coefficients of the differenced model
        //
        l_c[0] = 1.0;
        // Example p = 1, d = 1, s = 1: c_1 = phi_1 + 1 and c_2 = -phi_1, the coefficients of (1 -
        // phi_1 B)(1 - B) moved to the right-hand side.
        for (ii = 1; ii <= l_p + l_s * l_d; ii++) {
            if (ii <= l_p) {
                l_c[ii] = l_params[ii];
            } else {
                l_c[ii] = 0.0;
            }
            // lti alternates +1, -1, ... across j, giving each binomial term binom(d, j) the sign
            // it carries on the right-hand side.
            lti = 1.0;
            for (jj = 1; jj <= l_d; jj++) {
                if (ii - l_s * jj == 0) {
                    l_c[ii] += l_binom(l_d, jj) * lti;
                }
                if (ii - l_s * jj > 0) {
                    if (ii - l_s * jj <= l_p) {
                        l_c[ii] += l_binom(l_d, jj) * lti
                            * (-l_params[ii - l_s * jj]);
                    }
                }
                lti *= -1.0;
            }
        }
        //
        // computing psi weights
        //
        l_psi_h[0] = 1.;
        // Example: AR(1) with phi 0.5 and no differencing gives psi = 1, 0.5, 0.25, .... MA(1)
        // with theta 0.4 gives psi_1 = -0.4 and zeros afterwards.
        for (ii = 1; ii <= lh; ii++) {
            if (ii <= l_q) {
                l_psi_h[ii] = -l_params[l_p + ii];
            } else {
                l_psi_h[ii] = 0.0;
            }
            for (kk = 1; kk <= ii; kk++) {
                if (kk <= l_p + l_s * l_d) {
                    l_psi_h[ii] += l_psi_h[ii - kk] * l_c[kk];
                }
            }
        }

    }

    /**
     * Produces s forecasts by recursion. Each forecast is the constant plus the expanded AR terms,
     * minus the MA terms whose residuals are still inside the sample. As called, l_c holds
     * [constant, phi, theta] and l_psi the expanded AR coefficients. Example: AR(1) with phi 0.5,
     * constant 2 and last value 10 gives forecasts 7, then 5.5.
     */
    private void l_compute_forecasts(int n, int s, double constant,
        int[] lmethods, double[] forecasts, double[] data, double[] resids,
        double[] l_c, double[] l_psi)
    {
        int idx, ii, jj, kk;
        int p = lmethods[0];
        int q = lmethods[1];
        int s_l = lmethods[2];
        int r = lmethods[3];
        double l_const = l_c[0];

        for (ii = 1; ii <= s; ii++) {/* start of s loop */
            idx = ii - 1;
            forecasts[idx] = l_const;
            for (jj = 1; jj <= p + s_l * r; jj++) {
                // Lag jj from step ii lands on observation n - 1 + ii - jj, which is inside the
                // sample while ii <= jj; later lags use earlier forecasts.
                if (ii - jj <= 0) { /* use observed data */
                    forecasts[idx] += l_psi[jj] * data[n - 1 + ii - jj];
                } else { /* use earlier forecasts */
                    forecasts[idx] += l_psi[jj] * forecasts[ii - jj - 1];
                }
            }
            // Residuals beyond the last observation count as zero, so step ii keeps only the MA
            // terms kk >= ii.
            for (kk = ii; kk <= q; kk++) { /* Add moving average term */
                forecasts[idx] -= l_c[p + kk] * resids[n - 1 + ii - kk];
            }
        } // end of s loop

    }

    // Reorders X into Y using the 0-based permutation vector; the hint
    // selects how the permutation cycles are followed.
    private void l_permute_vector(int length, double[] X, int[] permutation,
        int option, double[] Y)
    {
        int hint = 1;
        int[] permu = new int[length];
        // Shifted to 1-based values in a new array because the permute routine negates entries as
        // marks. A 0 could not carry that mark, and the caller's permutation stays untouched.
        for (int ii = 0; ii < length; ii++) {
            permu[ii] = permutation[ii] + 1;
        }

        // Option 1 (hint 1) gathers, y[i] = x[perm[i]]. Option 2 scatters, y[perm[i]] = x[i]. Any
        // other option keeps hint 1.
        switch (option) {
            case 1:
                hint = 1;
                break;
            case 2:
                hint = 2;
                break;
            default:
                break;
        }
        imsls_permu(length, X, permu, hint, Y);
    }

    /**
     * Integer twin of the double version above, with the same shift to 1-based values and the same
     * option handling.
     */
    private void l_permute_vector(int length, int[] X, int[] permutation,
        int option, int[] Y)
    {
        int hint = 1;
        int[] permu = new int[length];
        for (int ii = 0; ii < length; ii++) {
            permu[ii] = permutation[ii] + 1;
        }

        switch (option) {
            case 1:
                hint = 1;
                break;
            case 2:
                hint = 2;
                break;
            default:
                break;
        }
        imsls_permu(length, X, permu, hint, Y);
    }

    /**
     * Shared zero-length results returned when there is nothing to report.
     */
    private static final int[][] EMPTY_INTEGER_ARRAY = new int[0][0];
    private static final double[] EMPTY_DOUBLE_VECTOR = new double[0];
    private static final int[] EMPTY_INTEGER_VECTOR = new int[0];

    // Applies the 1-based permutation perm to x, storing the result in y.
    // The entries of perm are negated to mark elements still to be moved.
    private void imsls_permu(int length, double[] x, int[] perm,
        int hint, double[] y)
    {
        int ii; // index of perm
        int kk; // index of x
        int nextk; // index of element to be swapped with kk
        double temp; // temp space

        // y starts as a copy of x and is then permuted in place by swaps.
        BLAS.copy(length, x, y);
        // A single element needs no move, and its permutation entry is not checked.
        if (length == 1) {
            return;
        }
        // make perm(i) negative
        for (ii = 1; ii <= length; ii++) {
            // Every entry must lie in 1..length. Valid entries are negated to mark them as not yet
            // placed, and the error message reports the offending value and range in 0-based form.
            if (perm[ii - 1] >= 1 && perm[ii - 1] <= length) {
                perm[ii - 1] = -perm[ii - 1];
            } else {
                String s = "permutation[" + (ii - 1) + "]";
                com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual",
                    new Object[] {
                        s, new Integer(perm[ii - 1] - 1), new Integer(0),
                        new Integer(length - 1)
                    });
            }
        } // end for...
        // Hint 1 follows each cycle forward, swapping the current slot with the slot it must draw
        // from, which gives y[i] = x[perm[i] - 1]. Example: perm = [2, 3, 1] on [a, b, c] swaps to
        // [b, a, c], then [b, c, a].
        if (hint == 1) {
            for (ii = 1; ii <= length; ii++) {
                if (perm[ii - 1] <= 0) {
                    kk = ii;
                    // Restoring the sign marks slot kk as visited. The chase stops at the first
                    // positive entry, which closes the cycle.
                    perm[kk - 1] = -perm[kk - 1];
                    // follow along chasing until perm[nextk] >= 0
                    for (nextk = perm[kk - 1]; perm[nextk - 1] <= 0;
                        nextk = perm[nextk - 1]) {
                        temp = y[kk - 1];
                        y[kk - 1] = y[nextk - 1];
                        y[nextk - 1] = temp;
                        perm[nextk - 1] = -perm[nextk - 1];
                        kk = nextk;
                    }
                } // end if
            } // end for...
        } else {
            // Hint 2 keeps slot kk fixed and swaps in along its cycle until the cycle returns to
            // kk, which gives y[perm[i] - 1] = x[i]. Example: perm = [2, 3, 1] on [a, b, c] gives
            // [c, a, b].
            for (kk = 1; kk <= length; kk++) {
                if (perm[kk - 1] <= 0) {
                    perm[kk - 1] = -perm[kk - 1];
                    for (nextk = perm[kk - 1]; nextk != kk;
                        nextk = perm[nextk - 1]) { // swap and negate perm[nextk]
                        temp = y[kk - 1];
                        y[kk - 1] = y[nextk - 1];
                        y[nextk - 1] = temp;
                        perm[nextk - 1] = -perm[nextk - 1];
                    }
                } // end if
            } // end for...
        }
    }

    /**
     * Integer copy of the routine above, with identical validation, sign marking and cycle
     * following for both hints.
     */
    private void imsls_permu(int length, int[] x, int[] perm,
        int hint, int[] y)
    {
        int ii; // index of perm
        int kk; // index of x
        int nextk; // index of element to be swapped with kk
        int temp; // temp space

        BLAS.copy(length, x, y);
        if (length == 1) {
            return;
        }
        // make perm(i) negative
        for (ii = 1; ii <= length; ii++) {
            if (perm[ii - 1] >= 1 && perm[ii - 1] <= length) {
                perm[ii - 1] = -perm[ii - 1];
            } else {
                String s = "permutation[" + (ii - 1) + "]";
                com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual",
                    new Object[] {
                        s, new Integer(perm[ii - 1] - 1), new Integer(0),
                        new Integer(length - 1)
                    });
            }
        } // end for...
        if (hint == 1) {
            for (ii = 1; ii <= length; ii++) {
                if (perm[ii - 1] <= 0) {
                    kk = ii;
                    perm[kk - 1] = -perm[kk - 1];
                    // follow along chasing until perm[nextk] >= 0
                    for (nextk = perm[kk - 1]; perm[nextk - 1] <= 0;
                        nextk = perm[nextk - 1]) {
                        temp = y[kk - 1];
                        y[kk - 1] = y[nextk - 1];
                        y[nextk - 1] = temp;
                        perm[nextk - 1] = -perm[nextk - 1];
                        kk = nextk;
                    }
                } // end if
            } // end for...
        } else {
            for (kk = 1; kk <= length; kk++) {
                if (perm[kk - 1] <= 0) {
                    perm[kk - 1] = -perm[kk - 1];
                    for (nextk = perm[kk - 1]; nextk != kk;
                        nextk = perm[nextk - 1]) { // swap and negate perm[nextk]
                        temp = y[kk - 1];
                        y[kk - 1] = y[nextk - 1];
                        y[nextk - 1] = temp;
                        perm[nextk - 1] = -perm[nextk - 1];
                    }
                } // end if
            } // end for...
        }
    }

    /**
     * Throws NonStationaryException or NonInvertibleException when a root returned by
     * ZeroPolynomial.computeRoots for the AR or MA factor has modulus at most 1. |r*r| <= 1 is the
     * same test as |r| <= 1. It returns 0 when both factors pass.
     */
    private int l_root_check(double[] par, int lp, int lq, int flag)
        throws ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ZeroPolynomial.DidNotConvergeException
    {
        // Both factors start with 1 and hold the negated coefficients taken from par, laid out as
        // [constant, phi..., theta...]. A zero order skips its test.
        double[] phi_fac = new double[lp + 1];
        double[] theta_fac = new double[lq + 1];
        int ii;
        int jj;
        int dod = 0;
        theta_fac[0] = 1.0;
        phi_fac[0] = 1.0;
        for (ii = 1; ii <= lp; ii++) {
            phi_fac[ii] = -par[ii];
        }
        for (ii = 1; ii <= lq; ii++) {
            theta_fac[ii] = -par[lp + ii];
        }
        Complex[] root_inv;
        if (lp > 0) {
            root_inv = new ZeroPolynomial().computeRoots(phi_fac);
            for (jj = 0; jj < lp; jj++) {
                if (Complex.abs(Complex.multiply(root_inv[jj], root_inv[jj])) <= 1.0) {
                    throw new ARMAMaxLikelihood.NonStationaryException(
                        "ARMAMaxLikelihood.NonStationary", null);
                }

            }
        }

        if (lq > 0) {
            root_inv = new ZeroPolynomial().computeRoots(theta_fac);
            for (jj = 0; jj < lq; jj++) {
                if (Complex.abs(Complex.multiply(root_inv[jj], root_inv[jj])) <= 1.0) {
                    throw new ARMAMaxLikelihood.NonInvertibleException(
                        "ARMAMaxLikelihood.NonInvertible", null);
                }

            }
        }
        return dod;
    } // end l_root_check

    /**
     * Computes the pi weights c_i = phi_i - theta_i + sum over j < i, j <= q of theta_j c_(i-j),
     * so that the residual is e_t = y_t - sum c_i y_(t-i). With r > 0 it multiplies them by (1 -
     * B^_s)^r, and with lambda >= 0 it zeroes every weight from index lambda on. Example: MA(1)
     * with theta 0.4 gives c = 1, -0.4, -0.16, ....
     */
    private void l_comp_coeff(double[] vc, double[] ts, int p, int q, int _s,
        int r, int n_lag, int lambda)
    {

        int ii;
        int jj;
        double[] coeff = null;

        coeff = new double[n_lag];
        // start of coeff phi of arma
        coeff[0] = 1.0;
        for (ii = 1; ii < n_lag; ii++) {
            coeff[ii] = 0.0;
            // Stopping at j = i - 1 leaves out the product with coeff[0] = 1; that term enters as
            // -theta_i below.
            for (jj = 1; jj <= Math.min(q, ii - 1); jj++) {
                coeff[ii] += ts[p + jj] * coeff[ii - jj];
            }
            if (ii <= p) {
                coeff[ii] += ts[ii];
            }
            if (ii <= q) {
                coeff[ii] -= ts[p + ii];
            }
        }

        if (r == 0) {
            for (jj = 0; jj < n_lag; jj++) {
                vc[jj] = coeff[jj];
            }
        }

        // start expansion of coeff if differencing
        if (r > 0) {
            // Differencing multiplies the weights by (1 - B^_s)^r using signed binomial terms.
            // Example: AR(1) with r = 1 and _s = 1 gives 1, 1 + phi, -phi, matching (1 - phi B)(1
            // - B).
            vc[0] = 1.0;
            for (ii = 1; ii < n_lag; ii++) {
                vc[ii] = 0.0;
                double ty = -1.0;
                for (jj = 0; jj <= r; jj++) {
                    if (ii - jj * _s == 0) {
                        vc[ii] += ty * l_binom(r, jj);
                    }
                    if (ii - jj * _s > 0) {
                        vc[ii] -= ty * l_binom(r, jj) * coeff[ii - jj * _s];
                    }
                    ty *= -1.0;
                }
            }
        }

        // Truncation to lambda weights. The driver passes -1 to keep all n weights when choosing
        // the truncation length, and passes nlp afterwards.
        if (lambda >= 0) {
            for (ii = lambda; ii < n_lag; ii++) {
                vc[ii] = 0.0;
            }
        }
    }

    /**
     * Chooses how many pi weights to keep. A pure AR model has exactly p + s*r + 1 nonzero
     * weights. Otherwise it scans from index base + 1, with base = p + q + s*r, for two
     * neighbouring weights both at most 1e-4 in size and within 1e-7 of each other. It returns
     * that index plus one, capped at base + (n - base)/4 + 1; the cap is also the result when the
     * scan finds nothing. Example: n = 100, p = q = 1 and no differencing give a cap of 27.
     */
    private int l_comp_num_coeff(double[] pc, int lp, int lq, int ls, int lr,
        int lnlag)
    {
        int lnum_psi;
        if (lq == 0) {
            lnum_psi = lp + ls * lr + 1;
            return lnum_psi;
        }
        int ii;
        // The scan starts past the lags where the AR, MA and differencing terms act directly, so
        // the early weights are never cut.
        for (ii = lp + lq + ls * lr + 1; ii < lnlag; ii++) {
            double checkpsi = 1e-04;
            if (Math.abs(pc[ii - 1]) <= checkpsi && Math.abs(pc[ii]) <= checkpsi
                && Math.abs(pc[ii - 1] - pc[ii]) <= 1e-07) {
                if (ii > lp + lq + ls * lr + (lnlag - lp - lq - ls * lr) / 4) {
                    ii = lp + lq + ls * lr + (lnlag - lp - lq - ls * lr) / 4;
                }
                lnum_psi = ii + 1;

                return lnum_psi;
            }
        }
        lnum_psi = lp + lq + ls * lr + (lnlag - lp - lq - ls * lr) / 4 + 1;
        return lnum_psi;
    }

    // Finds the observation and outlier type with the largest standardized
    // outlier statistic among observations not yet in the outlier list.
    private void l_comp_max_eta(int lambda, int n, double[] res, int offset,
        double[] coeff, double sigma, double delta, int[] bstring,
        int num_out, int[] max_time, double[] max_abs, int[] max_type,
        double[] max_omega, double[] max_tau, int head, int[] nxp,
        double[] ls_weights, double[] tc_weights)
    {
        double[] lev = new double[4];
        double[] tau = new double[4];

        // lci and sig_ln track the additive-outlier denominator 1 + sum c_k^2 over the lags that
        // still fall inside the series. Each outer step drops the largest remaining lag.
        int lci = n - lambda + 1;
        double sig_ln = 1.0;
        int jj;
        int kk;

        // ls_weights[k] = 1 - c_1 - ... - c_k and tc_weights[k] = delta * tc_weights[k-1] - c_k
        // are the residual signatures of a level shift and a temporary change k steps after the
        // event. Example: AR(1) with phi 0.5 gives LS weights 1, 0.5, 0.5 and, with delta 0.7, TC
        // weights 1, 0.2, 0.14.
        ls_weights[0] = 1.0;
        tc_weights[0] = 1.0;
        for (kk = 1; kk < n - lambda + 1; kk++) {
            sig_ln += coeff[kk] * coeff[kk];
            ls_weights[kk] = ls_weights[kk - 1] - coeff[kk];
            tc_weights[kk] = delta * tc_weights[kk - 1] - coeff[kk];
        }
        // inv always equals the window index jj - lambda + 1, so res[inv + offset] is this
        // observation's residual.
        int inv = 0;
        for (jj = lambda - 1; jj < n; jj++) {
            // lev[0] is the innovational impact, the residual itself. lev[1] starts there and
            // becomes e_t - sum_j c_j e_(t+j), the additive impact before scaling.
            lev[0] = lev[1] = res[jj - lambda + 1 + offset];
            tau[0] = lev[0] / sigma;
            double tc_norm = 1.0;
            double ls_norm = 1.0;
            int idx = 1;
            // The later residuals run up to the end of the series, so the norms use n - 1 - jj
            // lags.
            for (kk = jj + 1; kk < n; kk++) {
                lev[1] -= res[kk - lambda + 1 + offset] * coeff[kk - jj];
                double ls = ls_weights[idx];
                ls_norm += ls * ls;
                double tc = tc_weights[idx];
                idx++;
                tc_norm += tc * tc;
            }
            // Dot products over the n - jj residuals from this observation onward, taken with the
            // LS and TC weights.
            lev[2] = BLAS.dot(n - jj, res, inv + offset, ls_weights, 0);
            lev[3] = BLAS.dot(n - jj, res, inv + offset, tc_weights, 0);
            inv++;
            // tau receives the standardized statistics (raw sum over root of norm times sigma),
            // lev the impact estimates (raw sum over norm).
            tau[1] = lev[1] / (Math.sqrt(sig_ln) * sigma);
            lev[1] /= sig_ln;
            tau[2] = lev[2] / (Math.sqrt(ls_norm) * sigma);
            lev[2] /= ls_norm;
            tau[3] = lev[3] / (Math.sqrt(tc_norm) * sigma);
            lev[3] /= tc_norm;

            // Removes the term of the lag that no longer fits for the next observation. Example:
            // lambda = 2 and n = 5 give c_1..c_3 for the first observation and c_1..c_2 for the
            // second.
            lci--;
            sig_ln -= coeff[lci] * coeff[lci];

            /* calculate the maximum abs eta value of all the outlier types */
            double asa = Math.abs(tau[0]);
            int xbb_type = 0;
            double sign_eta = asa;
            double eta = lev[0];
            double maxTau = tau[0];
            // tt is also the outlier type code, so the order of the four type constants must match
            // lev and tau. Only a strictly larger value switches, so ties keep the lower code,
            // innovational first.
            for (int tt = 1; tt <= 3; tt++) {
                if (Math.abs(tau[tt]) > asa) {
                    asa = Math.abs(tau[tt]);
                    xbb_type = tt;
                    sign_eta = asa;
                    eta = lev[tt];
                    maxTau = tau[tt];
                }
            }

            // The first scanned observation seeds the running maximum. If it is already listed,
            // its score is set to 0, so when every observation is listed the returned score cannot
            // pass a positive critical value.
            if (jj == lambda - 1 && l_out_list_search(jj - lambda + 1, head,
                nxp, bstring, num_out) == 1) {
                max_time[0] = 0;
                max_abs[0] = 0.0;
                max_type[0] = xbb_type;
                max_omega[0] = eta;
                max_tau[0] = maxTau;
            } else if (jj == lambda - 1) {
                max_time[0] = 0;
                max_abs[0] = sign_eta;
                max_type[0] = xbb_type;
                max_omega[0] = eta;
                max_tau[0] = maxTau;
            }

            // Later observations replace the maximum only when they are unlisted and strictly
            // larger, so ties keep the earlier observation.
            if (jj > lambda - 1 && l_out_list_search(jj - lambda + 1, head,
                nxp, bstring, num_out) == 0 && sign_eta > max_abs[0]) {
                max_time[0] = jj - lambda + 1;
                max_abs[0] = sign_eta;
                // At the last observation no later residual exists, so all four statistics equal
                // e_t / sigma and the type cannot be told apart.
                if (jj == n - 1) {
                    max_type[0] = UNABLE_TO_IDENTIFY; /* last observation */
                } else {
                    max_type[0] = xbb_type;
                }
                max_omega[0] = eta;
                max_tau[0] = maxTau;
            }
        }
    }

    // Removes the effect of an outlier from the residuals.
    private void l_rem_from_residuals(int tti, double maxeta, int xbb_type,
        int ti, int lambda, double[] drd, int ordering_1,
        double[] smallpsi, double delta)
    {
        int ii;

        // tti is a window index and ordering_1 shifts it into the residual array. The spike at the
        // event itself is removed for every type.
        drd[tti + ordering_1] = drd[tti + ordering_1] - maxeta;

        // Later residuals lose the type's signature. An additive outlier adds c_k * omega back, a
        // level shift removes its LS weight times omega, and a temporary change removes its TC
        // weight times omega. Innovational and unidentified outliers touch only their own
        // residual.
        switch (xbb_type) {
            case ADDITIVE:
                for (ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    drd[ii + ordering_1] += smallpsi[ii - tti] * maxeta;
                }

                break;
            case LEVEL_SHIFT:
                for (ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    drd[ii + ordering_1] -= maxeta;
                    double temp = 0.0;
                    // Rebuilds 1 - c_1 - ... - c_k, the same values as ls_weights in
                    // l_comp_max_eta, with the leading 1 subtracted just above.
                    for (int jj = 1; jj <= ii - tti; jj++) {
                        temp += smallpsi[jj];
                    }
                    drd[ii + ordering_1] += maxeta * temp;
                }
                break;
            case TEMPORARY_CHANGE:
                for (ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    drd[ii + ordering_1] -= maxeta * Math.pow(delta, ii - tti);
                    double temp = 0.0;
                    // Together with the delta^k removed above, this removes the TC weight delta^k
                    // - sum over j < k of c_j delta^(k-j) - c_k.
                    for (int jj = 1; jj < ii - tti; jj++) {
                        temp += smallpsi[jj] * Math.pow(delta, ii - tti - jj);
                    }
                    temp += smallpsi[ii - tti];
                    drd[ii + ordering_1] += maxeta * temp;
                }
                break;
            default:
                break;
        }
    }

    // Removes the effect of an outlier from the observations.
    private void l_rem_from_values(int tti, int xbb_type, double maxeta,
        double[] dcl, double[] smallpsi, int ti, int lambda, double delta)
    {
        // The observation index is tti + lambda - 1, and every type loses omega at its own time
        // point.
        dcl[tti + lambda - 1] -= maxeta;
        switch (xbb_type) {
            // For later values, an innovational outlier spreads through the psi weights, a level
            // shift stays at omega, and a temporary change fades as omega * delta^k; additive and
            // unidentified outliers stop at their own point. Example: a TC with omega 10 and delta
            // 0.7 removes 10, 7, 4.9, ....
            case INNOVATIONAL:
                for (int ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    dcl[ii + lambda - 1] -= smallpsi[ii - tti] * maxeta;
                }
                break;
            case LEVEL_SHIFT:
                for (int ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    dcl[ii + lambda - 1] -= maxeta;
                }
                break;
            case TEMPORARY_CHANGE:
                for (int ii = tti + 1; ii < ti - lambda + 1; ii++) {
                    dcl[ii + lambda - 1] -= maxeta * Math.pow(delta, ii - tti);
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Inverts the truncated pi filter into psi weights, psi_i = sum over j <= min(i, lambda - 1)
     * of c_j psi_(i-j), for i up to n - 1. With AR(1) weights c_1 = phi, this gives psi_i = phi^i.
     */
    private void l_comp_psi(double[] psi, double[] lsh, int n,
        int lambda)
    {

        psi[0] = 1.0;
        for (int ii = 1; ii < n; ii++) {
            psi[ii] = 0.0;
            for (int jj = 1; jj <= Math.min(ii, lambda - 1); jj++) {
                psi[ii] += lsh[jj] * psi[ii - jj];
            }
        }
        return;
    }

    // Square root of the residual sum of squares.
    private double l_rse(int lti, int ltti, double[] lam, int lv)
    {

        double sumSquares = 0.0;
        // Covers the n - lambda + 1 residuals of the window starting at index lv. Callers divide
        // the square by that count to get a root mean square.
        for (int ii = 0; ii < lti - ltti + 1; ii++) {
            sumSquares += lam[ii + lv] * lam[ii + lv];
        }
        return Math.sqrt(sumSquares);
    }

    // Scaled median absolute deviation of the residuals.
    private double l_MAD(int lti, int ltti, double[] ln, int lv)
    {
        // medarr first holds the window residuals for the median, then is overwritten with their
        // absolute deviations.
        double[] medarr = new double[lti - ltti + 1];
        double lem = 0.0;
        double sigA = Double.POSITIVE_INFINITY;
        int rsa = lti - ltti + 1;

        // Dividing by the 0.75 normal quantile, about 0.6745, makes the MAD estimate the standard
        // deviation for normal residuals.
        double trm = Cdf.inverseNormal(0.75);
        for (int ii = 0; ii < rsa; ii++) {
            medarr[ii] = ln[ii + lv];
        }
        // Example: residuals 1, 2, 3, 4, 100 have median 3 and sorted absolute deviations 0, 1, 1,
        // 2, 97. The middle value is 1, so the scale is about 1.48 and the large value does not
        // inflate sigma.
        lem = Summary.median(medarr);
        for (int ii = 0; ii < rsa; ii++) {
            medarr[ii] = Math.abs(medarr[ii] - lem);
        }
        if (rsa > 0) {
            Sort.ascending(medarr);

            int halfway_mark = rsa / 2;
            double details;
            // Median of the absolute deviations, averaging the two middle values for an even
            // count.
            if (rsa % 2 != 0) {
                details = medarr[halfway_mark];
            } else {
                details = (medarr[halfway_mark - 1] + medarr[halfway_mark])
                    / 2.0;
            }
            sigA = details / trm;
        }
        return sigA;
    }

    // Jointly estimates the effects of all listed outliers by regression and
    // returns the smallest absolute t statistic and its observation.
    private void l_matrix_sol(int[] bstring, int[] fstring, int[] nxp,
        double[] beta, double[] lxa, double[] rho, double delta, int nli_li,
        int ti, int lambda, double[] iterations, int ordering_1,
        double lnfp, double[] min_tau, int[] min_time, int stem)
        throws SingularMatrixException,
        Cholesky.NotSPDException
    {

        double maxte = 0.0;
        int max_time = 0;
        double[] s = null;
        double[][] v = null;
        double[][] cvm = (double[][]) null;
        boolean found_s = true;
        boolean found_cvm = true;

        // y is the window of current residuals. x gets one column per listed outlier, in list
        // order from stem, holding that outlier's signature on the residuals.
        double[] y = new double[ti - lambda + 1];
        for (int ii = 0; ii < ti - lambda + 1; ii++) {
            y[ii] = iterations[ii + ordering_1];
        }
        // Rows are window indices 0 to ti - lambda. The array starts at zero, so entries before
        // each event stay 0.
        double[][] x = new double[ti - lambda + 1][nli_li];
        int kk = 0;
        int pp = stem;
        while (kk < nli_li) {
            int tp = bstring[pp];
            int dwp = fstring[pp];
            // Every type has a 1 at its own window index, and an innovational column has nothing
            // else.
            x[tp][kk] = 1.0;
            // Additive: -rho_k for k up to lambda - 1 after the event, matching the truncated pi
            // weights.
            if (dwp == ADDITIVE) {
                for (int ii = tp + 1; ii < ti - lambda + 1
                    && ii - tp <= lambda - 1; ii++) {
                    x[ii][kk] -= rho[ii - tp];
                }
            }

            // Level shift: 1 - rho_1 - ... - rho_k. The inner loop rewrites x on each step, so the
            // value left uses all lags up to min(k, lambda - 1).
            if (dwp == LEVEL_SHIFT) {
                for (int ii = tp + 1; ii < ti - lambda + 1; ii++) {
                    double tem = 1.0;
                    for (int jj = 1; jj <= ii - tp && jj <= lambda - 1; jj++) {
                        tem -= rho[jj];
                        x[ii][kk] = tem;
                    }
                }
            }

            // Temporary change: delta^k - sum rho_j delta^(k-j) - rho_k, the TC weight from
            // detection with the sums cut at lambda - 1.
            if (dwp == TEMPORARY_CHANGE) {
                for (int ii = tp + 1; ii < ti - lambda + 1; ii++) {
                    double tem = Math.pow(delta, ii - tp);
                    for (int jj = 1; jj < ii - tp && jj <= lambda - 1; jj++) {
                        tem -= rho[jj] * Math.pow(delta, ii - tp - jj);
                    }
                    if (ii - tp <= lambda - 1) {
                        tem -= rho[ii - tp];
                    }
                    x[ii][kk] = tem;
                }
            }
            kk++;
            pp = nxp[pp];
        }

        // Regressing y on the nli_li columns gives one coefficient per listed outlier, which is
        // taken as its impact.
        LinearRegression lin_reg = new LinearRegression(nli_li, false);
        lin_reg.update(x, y);
        double[] parameter = lin_reg.getCoefficients();
        double l_rc = 2.220446049250313e-14;
        // The variance factors are the diagonal of (X'X)^-1, taken from the SVD as sum_j (v_ij /
        // s_j)^2. If the SVD throws, X'X is inverted through Cholesky. If that also fails, 1e-8 is
        // added to the diagonal and the inversion is retried, and a failure of the retry
        // propagates.
        try {
            SVD svd_dcmp = new SVD(x, l_rc);
            s = svd_dcmp.getS();
            v = svd_dcmp.getV();
        } catch (IMSLException e) {
            found_s = false;
        }

        if (!found_s) {
            double[][] lxbb1 = Matrix.multiply(Matrix.transpose(x), x);
            try {
                cvm = new Cholesky(lxbb1).inverse();
            } catch (IMSLException e) {
                found_cvm = false;
            }
            if (!found_cvm) {
                for (int ii = 0; ii < nli_li; ii++) {
                    lxbb1[ii][ii] += 1e-08;
                }
                cvm = new Cholesky(lxbb1).inverse();
            }
        }
        // Walks the list in the same order as the columns, so column ii belongs to node ct. beta
        // and lxa (the caller's omega and tau) are written at that node's slot.
        int ct = stem;
        for (int ii = 0; ii < nli_li; ii++) {
            double vdr;
            if (!found_s) {
                vdr = cvm[ii][ii];
            } else {
                vdr = 0.0;
                for (int jj = 0; jj < nli_li; jj++) {
                    vdr += v[ii][jj] / s[jj] * (v[ii][jj] / s[jj]);
                }
            }
            beta[ct] = parameter[ii];
            // t = omega / (sigma * sqrt(vdr)), where sigma is the scale passed in as lnfp.
            double t_value = beta[ct] / (lnfp * Math.sqrt(vdr));
            lxa[ct] = t_value;

            // maxte and max_time hold the smallest |t| so far and its window index. A tie keeps
            // the earlier node.
            if (ii == 0) {
                maxte = Math.abs(t_value);
                max_time = bstring[ct];
            } else if (Math.abs(t_value) < maxte) {
                maxte = Math.abs(t_value);
                max_time = bstring[ct];
            }
            ct = nxp[ct];
        }

        min_tau[0] = maxte;
        min_time[0] = max_time;
    }

    /**
     * Writes the new outlier into slot list_num - 1 and links slot list_num - 2 to it. It
     * therefore relies on the list holding slots 0 to list_num - 2 in order, with that last slot
     * as the tail; nxp = -1 marks the end.
     */
    private void l_list_append(int[] bstring, int[] fstring, double[] omega,
        double[] tau, int[] nxp, int list_num, int tti, int xbb_type,
        double maxeta, double sdff)
    {
        // A count of zero or less writes nothing.
        if (list_num <= 0) {
            return;
        }

        bstring[list_num - 1] = tti;
        fstring[list_num - 1] = xbb_type;
        omega[list_num - 1] = maxeta;
        tau[list_num - 1] = sdff;
        nxp[list_num - 1] = -1;
        if (list_num >= 2) {
            nxp[list_num - 2] = list_num - 1;
        }

    }

    /**
     * Unlinks the node whose position is del_time. If that node is the head, the head index moves
     * to its successor; otherwise its predecessor is pointed past it. The slot's data stays in
     * place but is no longer reachable, and nothing changes when no node matches.
     */
    private void l_list_delete(int[] bpstring, int del_time, int num_out,
        int[] bstring, int[] nxp)
    {
        if (num_out <= 0) {
            return;
        }
        if (!(bstring[bpstring[0]] == del_time)) {
            int nlp = bpstring[0];
            for (int ii = 0; ii < num_out - 1; ii++) {
                int tar = nxp[nlp];
                if (bstring[tar] == del_time) {
                    nxp[nlp] = nxp[tar];
                    return;
                }
                nlp = tar;
            }
        } else {
            bpstring[0] = nxp[bpstring[0]];
        }
        return;
    }

    /**
     * Recomputes the residual e_i = z_i - sum over j = 1..tti-1 of c_j z_(i-j) for observations
     * tti - 1 through ti - 1, where tti is the truncation length and iterations holds the pi
     * weights. Every caller passes ordering_1 = tti - 1, so residual i lands at index i and the
     * entries before it are not written.
     */
    private void l_res_update(int tti, int ti, double[] drd, int ordering_1,
        double[] la, double[] iterations)
    {
        for (int ii = tti - 1; ii < ti; ii++) {
            drd[ii - tti + 1 + ordering_1] = la[ii];
            for (int jj = 1; jj < tti; jj++) {
                drd[ii - tti + 1 + ordering_1] -= iterations[jj] * la[ii - jj];
            }
        }
    }

    // Computes the residuals of the ARIMA model, the residual standard errors
    // (overall and for each quarter of the series) and the AIC, AICC and BIC.
    private void l_compute_residuals(double[] psi_coe, int p, int q, int s,
        int r, double[] z, double mean, int n, double[] nrxirse,
        double[] aic, double[] aicc, double[] bic, double[] irsen)
    {
        int ii;

        int[] max_S = {
            0, 0, 0, 0
        };
        final int num_classes = 4;
        /* initialize residual sums to zero */
        for (ii = 0; ii < 5; ii++) {
            nrxirse[ii] = 0.0;
        }
        // The criteria are reset to positive infinity, and any whose sample-size condition below
        // fails stays there.
        aic[0] = Double.POSITIVE_INFINITY;
        aicc[0] = Double.POSITIVE_INFINITY;
        bic[0] = Double.POSITIVE_INFINITY;

        // phi_sum * mean is the constant of the expanded AR form. Every caller passes mean 0
        // because the series is already centered.
        double phi_sum = 1.0;
        for (ii = 1; ii <= p + s * r; ii++) {
            phi_sum -= psi_coe[ii];
        }
        double adjusted_sum = phi_sum * mean;
        for (ii = 0; ii < n; ii++) {
            // The first max(p + s*r, q) residuals are set to 0 because their lags would fall
            // before the start of the series. Later MA terms read these zeros.
            if (ii < Math.max(p + s * r, q)) {
                irsen[ii] = 0.0;
            } else {
                double asr = adjusted_sum;
                // AR part
                for (int jj = 0; jj < p + s * r; jj++) {
                    // psi_coe holds 1, then the expanded AR terms, then the q MA terms, as built
                    // by l_comp_coeff_phi.
                    asr += psi_coe[jj + 1] * z[ii - jj - 1];
                }
                // MA part
                for (int jj = 0; jj < q; jj++) {
                    asr -= psi_coe[p + s * r + 1 + jj] * irsen[ii - jj - 1];
                }
                irsen[ii] = z[ii] - asr;
            }
        }
        /* residual sums of squares, overall and per quarter */
        for (ii = 0; ii < n; ii++) {
            // The overall sum skips the zero start-up residuals, but the quarter sums include
            // them.
            if (ii >= Math.max(p + s * r, q)) {
                nrxirse[0] += irsen[ii] * irsen[ii];
            }
            // Quarters are split by ii / n. With n = 8, indices 0 to 2 go to the first quarter
            // (0.25 included), 3 and 4 to the second, 5 and 6 to the third and 7 to the fourth.
            if ((double) ii / n <= 0.25) {
                nrxirse[1] += irsen[ii] * irsen[ii];
                max_S[0]++;
            }
            if ((double) ii / n > 0.25 && (double) ii / n <= 0.5) {
                nrxirse[2] += irsen[ii] * irsen[ii];
                max_S[1]++;
            }
            if ((double) ii / n > 0.5 && (double) ii / n <= 0.75) {
                nrxirse[3] += irsen[ii] * irsen[ii];
                max_S[2]++;
            }
            if ((double) ii / n > 0.75) {
                nrxirse[4] += irsen[ii] * irsen[ii];
                max_S[3]++;
            }
        }
        if (n - Math.max(p + s * r, q) > 0) {
            // The overall error divides by the n - max(p + s*r, q) residuals that were actually
            // computed.
            nrxirse[0] = Math.sqrt(nrxirse[0] / (n - Math.max(p + s * r, q)));
        }
        for (int jj = 0; jj < num_classes; jj++) {
            if (max_S[jj] > 0) {
                nrxirse[jj + 1] = Math.sqrt(nrxirse[jj + 1] / max_S[jj]);
            }
        }
        /* information criteria */
        int yl = n - Math.max(p + s * r, q);
        // AIC uses all n observations and p + q + 3 as the parameter count. A zero error would
        // make the logarithm minus infinity, so -1.0E+30 is used instead.
        if (nrxirse[0] > 0.0) {
            aic[0] = 2.0 * n * Math.log(6.2831854 * nrxirse[0]) + n
                + 2.0 * (p + q + 3);
        } else {
            aic[0] = -1.0E+30;
        }
        // AICC and BIC use the yl effective residuals, and AICC needs yl > p + q + 4 for a
        // positive denominator.
        if (yl - p - q - 4 > 0) {
            if (nrxirse[0] > 0.0) {
                aicc[0] = 2.0 * yl
                    * (Math.log(nrxirse[0])
                        + (double) (p + q + 3) / (yl - p - q - 4)) + yl
                    * (Math.log(6.2831854) + 1.0);
            } else {
                aicc[0] = -1.0E+30;
            }
        }
        if (yl > 0) {
            if (nrxirse[0] > 0.0) {
                bic[0] = 2.0 * yl * Math.log(nrxirse[0]) + (p + q + 3)
                    * Math.log(yl);
            } else {
                bic[0] = -1.0E+30;
            }
        }
        return;
    }

    /**
     * Returns 1 if one of the first list_num nodes reached from nxstg has position tti, otherwise
     * 0. It follows nxp, so nxstg must be the current head.
     */
    private int l_out_list_search(int tti, int nxstg, int[] nxp,
        int[] bstring, int list_num)
    {
        int nlp = nxstg;
        for (int ii = 0; ii < list_num; ii++) {
            if (bstring[nlp] == tti) {
                return 1;
            }
            nlp = nxp[nlp];
        }
        return 0;
    }

    /**
     * Runs one detection pass. While the largest standardized statistic exceeds critical, it
     * removes that outlier's effect from residuals and values, appends it to the list,
     * re-estimates sigma and scans again. When stage is 1 and something was found, it refits the
     * ARMA model to the cleaned series and rebuilds weights and residuals. It returns 1 if at
     * least one outlier was added and 0 otherwise.
     */
    private int l_stage_1_comp(int ti, int lambda, int[] methods,
        double tol, int[] outliers, double[] zi, double[] diff_z,
        double[] l_res, int ordering_1, double[] coeff, double[] piti,
        double[] sigma_hat, double[] lar, double[] lma, double[] phi,
        double[] theta, double delta, double critical, double[] params,
        int stage, int mode, int[] fpstring, int[] bstring, int[] fstring,
        double[] omega, double[] tau, int[] nxp, int nxstg, double rel_error,
        double[] ls_weights, double[] tc_weights)
        throws ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ZeroPolynomial.DidNotConvergeException,
        ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARMA.NoProgressException
    {
        int dones = 0;
        int[] xbb_time = {
            0
        };
        double[] max_eta = {
            0.0
        };
        int[] xbb_type = {
            0
        };
        double[] eta = {
            0.0
        };
        double[] sk = {
            0.0
        };
        int[] hlp = {
            1
        };
        int[] mlp = {
            0
        };
        double[] thetaz = null;
        int jj;
        int xx;
        int p = methods[0];
        int q = methods[1];
        int s = methods[2];
        int r = methods[3];
        // Lag and order for the Difference call, used only when r > 0.
        if (r > 0) {
            hlp[0] = s;
            mlp[0] = r;
        }
        fpstring[0] = 0;
        /* sigma estimation */
        double sigar = l_MAD(ti, lambda, l_res, ordering_1);
        // A zero MAD, meaning more than half the residuals equal their median, falls back to the
        // root mean square. If that is also at most 1e-15, no statistic can be standardized and
        // the pass reports nothing found.
        if (sigar == 0.0) {
            double temp = Math.sqrt(Math.pow(l_rse(ti, lambda, l_res,
                ordering_1), 2.0) / (ti - lambda + 1));
            if (temp <= 1.e-15) {
                return dones;
            }
            sigar = temp;
        }

        l_comp_max_eta(lambda, ti, l_res, ordering_1, coeff, sigar, delta,
            bstring, outliers[0], xbb_time, max_eta, xbb_type, eta, sk,
            nxstg, nxp, ls_weights, tc_weights);
        // max_eta holds |tau| of the best candidate, and the loop stops at the first candidate not
        // above critical.
        while (max_eta[0] > critical) {
            /* outlier detected. Update list and iterate */
            outliers[0]++;
            // Residuals lose the outlier's signature through the pi weights in coeff, and the
            // values through the psi weights in piti, so the next scan sees neither.
            l_rem_from_residuals(xbb_time[0], eta[0], xbb_type[0], ti, lambda,
                l_res, ordering_1, coeff, delta);
            l_rem_from_values(xbb_time[0], xbb_type[0], eta[0], zi, piti, ti,
                lambda, delta);
            dones = 1;
            // The detection statistic sk is stored as the outlier's tau until a joint regression
            // replaces it.
            l_list_append(bstring, fstring, omega, tau, nxp, outliers[0],
                xbb_time[0], xbb_type[0], eta[0], sk[0]);
            double sigar1 = l_MAD(ti, lambda, l_res, ordering_1);
            // If the cleaned residuals are essentially all zero, scanning stops with the outliers
            // found so far.
            if (sigar1 == 0.0) {
                double temp = Math.sqrt(Math.pow(l_rse(ti, lambda, l_res,
                    ordering_1), 2.0) / (ti - lambda + 1));
                if (temp <= 1.e-15) {
                    break;
                }
                sigar1 = temp;
            }
            l_comp_max_eta(lambda, ti, l_res, ordering_1, coeff, sigar1, delta,
                bstring, outliers[0], xbb_time, max_eta, xbb_type, eta, sk,
                nxstg, nxp, ls_weights, tc_weights);
        }

        // Only stage 1 refits the parameters; the driver's final pass uses stage 3, which keeps
        // them fixed.
        if ((dones == 1) && (stage == 1)) {
            if (r > 0) {
                // For d > 0 the cleaned series is differenced with lag s and order r before
                // fitting, and the result is copied into diff_z.
                Difference diff = new Difference();
                diff.excludeFirst(true);
                diff.setOrders(mlp);
                thetaz = diff.compute(zi, hlp);
                int nic = ti - diff.getObservationsLost();
                for (xx = 0; xx < nic; xx++) {
                    diff_z[xx] = thetaz[xx];
                }
            }

            double psi0;
            double[] ar;
            double[] ma;
            if (r > 0) {
                // Starting estimates come from ARMA with up to 10000 iterations and the given
                // tolerance and relative error. Warning output is set to null around compute and
                // restored to System.err afterwards.
                ARMA arma = new ARMA(p, q, thetaz);
                arma.setCenter(false);
                arma.setMethod(1);
                arma.setConvergenceTolerance(tol);
                arma.setRelativeError(rel_error);
                arma.setMaxIterations(10000);
                arma.setBackcasting(0, 0.001);

                Warning.setOut(null);
                arma.compute();
                Warning.setOut(System.err);

                psi0 = arma.getConstant();
                ar = arma.getAR();
                ma = arma.getMA();
            } else {
                ARMA arma = new ARMA(p, q, zi);
                arma.setCenter(false);
                arma.setMethod(1);
                arma.setConvergenceTolerance(tol);
                arma.setRelativeError(rel_error);
                arma.setMaxIterations(10000);
                arma.setBackcasting(0, 0.001);

                Warning.setOut(null);
                arma.compute();
                Warning.setOut(System.err);

                psi0 = arma.getConstant();
                ar = arma.getAR();
                ma = arma.getMA();
            }
            params[0] = psi0;
            for (jj = 1; jj < p + q + 1; jj++) {
                if (jj <= p) {
                    params[jj] = ar[jj - 1];
                }
                if (jj > p) {
                    params[jj] = ma[jj - p - 1];
                }
            } /* end of for loop */
            // A non-stationary AR part or a non-invertible MA part ends compute with that
            // exception before the estimates are used further.
            l_root_check(params, p, q, 0);
            for (jj = 1; jj < p + q + 1; jj++) {
                if (jj <= p) {
                    phi[jj - 1] = params[jj];
                }
                if (jj > p) {
                    theta[jj - p - 1] = params[jj];
                }
            }

            // The maximum-likelihood refinement starts from the ARMA estimates. An exception it
            // throws is caught, leaving params, phi and theta at the ARMA values.
            Warning.setOut(null);

            if (r > 0) {
                try {
                    ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, thetaz);
                    arma.setMean(0.0);
                    arma.setAR(phi);
                    arma.setMA(theta);
                    arma.setMaxIterations(10000);
                    arma.compute();
                    double lud = arma.getConstant();
                    double[] out_phi = arma.getAR();
                    double[] out_ma = arma.getMA();
                    for (xx = 0; xx < p; xx++) {
                        phi[xx] = out_phi[xx];
                    }
                    for (xx = 0; xx < q; xx++) {
                        theta[xx] = out_ma[xx];
                    }
                    params[0] = lud;
                    for (jj = 1; jj < p + q + 1; jj++) {
                        if (jj <= p) {
                            params[jj] = phi[jj - 1];
                        }
                        if (jj > p) {
                            params[jj] = theta[jj - p - 1];
                        }
                    } /* end of for loop */
                } catch (IMSLException e) {}
            } else {
                try {
                    ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, zi);
                    arma.setMean(0.0);
                    arma.setAR(phi);
                    arma.setMA(theta);
                    arma.setMaxIterations(10000);
                    arma.compute();
                    double lud = arma.getConstant();
                    double[] out_phi = arma.getAR();
                    double[] out_ma = arma.getMA();
                    for (xx = 0; xx < p; xx++) {
                        phi[xx] = out_phi[xx];
                    }
                    for (xx = 0; xx < q; xx++) {
                        theta[xx] = out_ma[xx];
                    }
                    params[0] = lud;
                    for (jj = 1; jj < p + q + 1; jj++) {
                        if (jj <= p) {
                            params[jj] = phi[jj - 1];
                        }
                        if (jj > p) {
                            params[jj] = theta[jj - p - 1];
                        }
                    } /* end of for loop */
                } catch (IMSLException e) {}
            }
            Warning.setOut(System.err);
            // Weights are truncated at lambda again, then psi weights and residuals are rebuilt
            // from the cleaned values zi, so the next scan sees residuals of the refitted model.
            l_comp_coeff(coeff, params, p, q, s, r, ti, lambda);
            l_comp_psi(piti, coeff, ti, lambda);
            l_res_update(lambda, ti, l_res, ordering_1, zi, coeff);
        }
        return dones;
    }

    /**
     * Runs one joint-estimation pass. It rebuilds weights and residuals from zi, regresses the
     * residuals on all listed signatures, and returns 0 after dropping the outlier with the
     * smallest |t| if that value is not above critical. When all are significant and stage is 2,
     * it removes every fitted effect from zi, refits the model and returns 1 only if the RSE moved
     * by at most epsilon relative to its value before the refit. Stage 3 returns 1 once all
     * outliers are significant.
     */
    private int l_stage_2_comp(int ti, int lambda, int[] methods,
        double tol, double epsilon, int[] outliers, double[] zi,
        double[] diff_z, double[] l_res, int ordering_1, double[] coeff,
        double[] piti, double[] sigma_hat, double[] lar, double[] lma,
        double[] phi, double[] theta, double delta, double critical,
        double[] params, int stage, int mode, int[] fpstring, int[] bstring,
        int[] fstring, double[] omega, double[] tau, int[] nxp,
        int[] bpstring, double rel_error)
        throws ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ZeroPolynomial.DidNotConvergeException,
        ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARMA.NoProgressException,
        SingularMatrixException,
        Cholesky.NotSPDException
    {
        double[] norm_arr = {
            0.0
        };
        int[] ibmax = {
            0
        };
        int dones = 1;
        int[] hlp = {
            1
        };
        int[] mlp = {
            0
        };
        double[] thetaz = null;
        int p = methods[0];
        int q = methods[1];
        int s = methods[2];
        int r = methods[3];
        if (r > 0) {
            hlp[0] = s;
            mlp[0] = r;
        }
        // Callers reset zi to the raw centered series, so these residuals carry every outlier
        // effect, which the regression then estimates jointly.
        l_comp_coeff(coeff, params, p, q, s, r, ti, lambda);
        l_comp_psi(piti, coeff, ti, lambda);
        l_res_update(lambda, ti, l_res, ordering_1, zi, coeff);
        double sigar = l_MAD(ti, lambda, l_res, ordering_1);

        l_matrix_sol(bstring, fstring, nxp, omega, tau, coeff, delta,
            outliers[0], ti, lambda, l_res, ordering_1, sigar, norm_arr,
            ibmax, bpstring[0]);
        // Only one outlier, the least significant, is dropped per pass; the caller repeats until
        // all that remain are significant.
        if (norm_arr[0] <= critical) {
            l_list_delete(bpstring, ibmax[0], outliers[0], bstring, nxp);
            outliers[0]--;
            dones = 0;
        }
        // Every surviving outlier's fitted impact is removed from zi in list order. temp records
        // the root of the residual sum of squares before the refit.
        if (stage == 2 && norm_arr[0] > critical) {
            int stem = bpstring[0];
            for (int ii = 0; ii < outliers[0]; ii++) {
                l_rem_from_values(bstring[stem], fstring[stem], omega[stem], zi,
                    piti, ti, lambda, delta);
                stem = nxp[stem];
            }
            l_res_update(lambda, ti, l_res, ordering_1, zi, coeff);
            double temp = l_rse(ti, lambda, l_res, ordering_1);
            int xx;
            int jj;

            // The refit mirrors stage 1: differencing when r > 0, ARMA starting values, the root
            // check, then a maximum-likelihood refinement whose failure keeps the ARMA values.
            if (r > 0) {
                Difference diff = new Difference();
                diff.excludeFirst(true);
                diff.setOrders(mlp);
                thetaz = diff.compute(zi, hlp);
                int nic = ti - diff.getObservationsLost();
                for (xx = 0; xx < nic; xx++) {
                    diff_z[xx] = thetaz[xx];
                }
            }

            double psi0;
            double[] ar;
            double[] ma;
            if (r > 0) {
                ARMA arma = new ARMA(p, q, thetaz);
                arma.setCenter(false);
                arma.setMethod(1);
                arma.setConvergenceTolerance(tol);
                arma.setRelativeError(rel_error);
                arma.setMaxIterations(10000);
                arma.setBackcasting(0, 0.001);

                Warning.setOut(null);
                arma.compute();
                Warning.setOut(System.err);

                psi0 = arma.getConstant();
                ar = arma.getAR();
                ma = arma.getMA();
            } else {
                ARMA arma = new ARMA(p, q, zi);
                arma.setCenter(false);
                arma.setMethod(1);
                arma.setConvergenceTolerance(tol);
                arma.setRelativeError(rel_error);
                arma.setMaxIterations(10000);
                arma.setBackcasting(0, 0.001);

                Warning.setOut(null);
                arma.compute();
                Warning.setOut(System.err);

                psi0 = arma.getConstant();
                ar = arma.getAR();
                ma = arma.getMA();
            }

            params[0] = psi0;
            for (jj = 1; jj < p + q + 1; jj++) {
                if (jj <= p) {
                    params[jj] = ar[jj - 1];
                }
                if (jj > p) {
                    params[jj] = ma[jj - p - 1];
                }
            } /* end of for loop */
            l_root_check(params, p, q, 0);
            for (jj = 1; jj < p + q + 1; jj++) {
                if (jj <= p) {
                    phi[jj - 1] = params[jj];
                }
                if (jj > p) {
                    theta[jj - p - 1] = params[jj];
                }
            }
            Warning.setOut(null);
            if (r > 0) {
                try {

                    ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, thetaz);
                    arma.setMean(0.0);
                    arma.setAR(phi);
                    arma.setMA(theta);
                    arma.setMaxIterations(10000);
                    arma.compute();
                    double lud = arma.getConstant();
                    double[] out_phi = arma.getAR();
                    double[] out_ma = arma.getMA();
                    for (xx = 0; xx < p; xx++) {
                        phi[xx] = out_phi[xx];
                    }
                    for (xx = 0; xx < q; xx++) {
                        theta[xx] = out_ma[xx];
                    }
                    params[0] = lud;
                    for (jj = 1; jj < p + q + 1; jj++) {
                        if (jj <= p) {
                            params[jj] = phi[jj - 1];
                        }
                        if (jj > p) {
                            params[jj] = theta[jj - p - 1];
                        }
                    } /* end of for loop */
                } catch (IMSLException e) {
                    /* keep the ARMA estimates */
                }
            } else {
                try {

                    ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, zi);
                    arma.setMean(0.0);
                    arma.setAR(phi);
                    arma.setMA(theta);
                    arma.setMaxIterations(10000);
                    arma.compute();
                    double lud = arma.getConstant();
                    double[] out_phi = arma.getAR();
                    double[] out_ma = arma.getMA();
                    for (xx = 0; xx < p; xx++) {
                        phi[xx] = out_phi[xx];
                    }
                    for (xx = 0; xx < q; xx++) {
                        theta[xx] = out_ma[xx];
                    }
                    params[0] = lud;
                    for (jj = 1; jj < p + q + 1; jj++) {
                        if (jj <= p) {
                            params[jj] = phi[jj - 1];
                        }
                        if (jj > p) {
                            params[jj] = theta[jj - p - 1];
                        }
                    } /* end of for loop */
                } catch (IMSLException e) {
                    /* keep the ARMA estimates */
                }
            }
            Warning.setOut(System.err);
            // Here residuals are rebuilt before the psi weights, the reverse of stage 1. Both
            // steps only read coeff, so the order does not change the result.
            l_comp_coeff(coeff, params, p, q, s, r, ti, lambda);
            l_res_update(lambda, ti, l_res, ordering_1, zi, coeff);
            l_comp_psi(piti, coeff, ti, lambda);
            double sigar1 = l_rse(ti, lambda, l_res, ordering_1);
            // The pass converges when the relative change is at most epsilon. Example: 10.0 before
            // and 10.005 after give 5e-4, below the default 1e-3.
            double diff = Math.abs(sigar1 - temp) / Math.abs(temp);
            if (diff > epsilon) {
                dones = 0;
            }
        }
        return (dones);
    }

    /**
     * Centers the series on its median. For p = q = 0 it detects outliers directly on the
     * differencing filter. Otherwise it fits the ARMA model, picks a truncation length, alternates
     * stage-1 detection with stage-2 joint estimation, and then repeats both with the parameters
     * held fixed. Finally it removes the surviving effects and writes the cleaned series,
     * residuals, criteria and a constant for the uncentered series, with outlier positions
     * converted to 1-based observation numbers.
     */
    private void l_ts_outlier_identification_driver(int n, int[] ial,
        double[] z, double delta, double critical, double epsilon,
        double[] aic, double[] aicc, double[] bic, double[] out_thetaze,
        double[] l_res, double[] coeff, double[] piti, double[] y,
        double[] zi, double[] diff_z, double[] lar, double[] lma,
        double[] phi, double[] theta, double[] params, double[] phi_coeff,
        double[] sigma_hat, int[] bstring, double[] omega, double[] tau,
        int[] nxp, int[] fstring, int[] num_outliers, int[] bpstring,
        int[] fpstring, double rel_error)
        throws ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ZeroPolynomial.DidNotConvergeException,
        ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARMA.NoProgressException,
        SingularMatrixException,
        Cholesky.NotSPDException
    {
        int mode = 0;
        double[] max_eta =
            {
                0.0
            };
        int[] xbb_type =
            {
                0
            };
        double[] eta =
            {
                0.0
            };
        double[] sk =
            {
                0.0
            };
        int[] xbb_time =
            {
                0
            };
        double[] norm_arr =
            {
                0.0
            };
        int[] del_time =
            {
                0
            };
        int[] hlp =
            {
                1
            };
        int[] mlp =
            {
                0
            };
        double[] thetaz = null;
        // Passed as the convergence tolerance to every ARMA fit; the epsilon argument is used only
        // in stage 2.
        double icrit = 1.9984014443252818e-16;
        int jj;
        int xx;
        int p = ial[0];
        int q = ial[1];
        int _s = ial[2];
        int r = ial[3];
        // hlp holds the lag _s and mlp the order r for the Difference calls.
        if (r > 0) {
            hlp[0] = _s;
            mlp[0] = r;
        }
        // The median is used as the center. It is added back to every output series and enters the
        // constant at the end.
        double mu = Summary.median(y);
        BLAS.add(n, -mu, y, 0, 1);
        // Pure differencing model: the filter has exactly _s*r + 1 weights and nothing is
        // estimated, so params[0] keeps the median (set to 0 at the end when r > 0).
        if (p == 0 && q == 0) {
            BLAS.copy(n, y, zi);
            params[0] = mu;
            // For p = q = 0 the weights are just those of (1 - B^_s)^r. Example: _s = 12 and r = 1
            // give weight 1 at lag 12, so each residual is y_t - y_(t-12) and num_psi = 13 weights
            // are needed.
            l_comp_coeff(coeff, params, p, q, _s, r, n, -1);
            int num_psi = _s * r + 1;
            l_comp_psi(piti, coeff, n, num_psi);
            // Residuals start at index num_psi - 1, and the outlier windows of n - num_psi + 1
            // residuals use that offset.
            l_res_update(num_psi, n, l_res, num_psi - 1, zi, coeff);
            num_outliers[0] = 0;
            double sigar = l_MAD(n, num_psi, l_res, num_psi - 1);
            int out_list_len = n - num_psi + 1;
            double[] lxbb1 = new double[out_list_len];
            double[] lxbb2 = new double[out_list_len];
            // Same detection loop as stage 1, but without a refit, since there are no ARMA
            // parameters to re-estimate.
            l_comp_max_eta(num_psi, n, l_res, num_psi - 1, coeff, sigar, delta,
                bstring, num_outliers[0], xbb_time, max_eta, xbb_type, eta, sk,
                bpstring[0], nxp, lxbb1, lxbb2);
            while (max_eta[0] > critical) {
                num_outliers[0]++;
                l_rem_from_residuals(xbb_time[0], eta[0], xbb_type[0], n,
                    num_psi, l_res, num_psi - 1, coeff, delta);
                l_rem_from_values(xbb_time[0], xbb_type[0], eta[0], zi, piti,
                    n, num_psi, delta);
                l_list_append(bstring, fstring, omega, tau, nxp,
                    num_outliers[0], xbb_time[0], xbb_type[0], eta[0], sk[0]);
                double sigar1 = l_MAD(n, num_psi, l_res, num_psi - 1);
                if (sigar1 == 0.0) {
                    double temp = Math.sqrt(Math.pow(l_rse(n, num_psi, l_res,
                        num_psi - 1), 2.0) / (n - num_psi + 1));
                    if (temp <= 1.0e-015) {
                        break;
                    }
                    sigar1 = temp;
                }
                l_comp_max_eta(num_psi, n, l_res, num_psi - 1, coeff, sigar1,
                    delta, bstring, num_outliers[0], xbb_time, max_eta,
                    xbb_type, eta, sk, bpstring[0], nxp, lxbb1, lxbb2);
            }
            // With no outlier, the residuals and criteria come from the centered series and the
            // output equals the input.
            if (num_outliers[0] == 0) {
                l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                l_compute_residuals(phi_coeff, p, q, _s, r, y, 0.0, n,
                    sigma_hat, aic, aicc, bic, l_res);
                for (int ii = 0; ii < n; ii++) {
                    out_thetaze[ii] = y[ii] + mu;
                }
            } else {
                // With outliers, zi is reset to the raw centered values so the joint regression
                // sees their full effects.
                for (int ii = 0; ii < n; ii++) {
                    zi[ii] = y[ii];
                }
                l_res_update(num_psi, n, l_res, num_psi - 1, zi, coeff);
                double sigar1 = l_MAD(n, num_psi, l_res, num_psi - 1);
                l_matrix_sol(bstring, fstring, nxp, omega, tau, coeff, delta,
                    num_outliers[0], n, num_psi, l_res, num_psi - 1, sigar1,
                    norm_arr, del_time, bpstring[0]);
                // Drops the least significant outlier and re-solves until every |t| exceeds
                // critical, keeping the scale sigar1 computed before the loop. If no outlier
                // remains, the no-outlier results are written and the method returns at once.
                while (norm_arr[0] <= critical) {
                    l_list_delete(bpstring, del_time[0], num_outliers[0],
                        bstring, nxp);
                    num_outliers[0]--;
                    if (num_outliers[0] == 0) {
                        l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                        l_compute_residuals(phi_coeff, p, q, _s, r, y, 0.0, n,
                            sigma_hat, aic, aicc, bic, l_res);
                        for (int ii = 0; ii < n; ii++) {
                            out_thetaze[ii] = y[ii] + mu;
                        }
                        return;
                    }
                    l_matrix_sol(bstring, fstring, nxp, omega, tau, coeff,
                        delta, num_outliers[0], n, num_psi, l_res, num_psi - 1,
                        sigar1, norm_arr, del_time, bpstring[0]);
                }
                // The surviving effects are subtracted from the raw values, then the residuals are
                // recomputed from the cleaned series.
                int stem = bpstring[0];
                for (int ii = 0; ii < num_outliers[0]; ii++) {
                    l_rem_from_values(bstring[stem], fstring[stem], omega[stem],
                        zi, piti, n, num_psi, delta);
                    stem = nxp[stem];
                }
                l_res_update(num_psi, n, l_res, num_psi - 1, zi, coeff);
                for (int ii = 0; ii < n; ii++) {
                    out_thetaze[ii] = zi[ii] + mu;
                }
                // convert the outlier positions to observation numbers
                stem = bpstring[0];
                // Adding num_psi turns window index t into the 1-based observation number t +
                // num_psi. Example: num_psi 13 and t 0 give observation 13, which is 0-based index
                // 12.
                for (int ii = 0; ii < num_outliers[0]; ii++) {
                    bstring[stem] += num_psi;
                    stem = nxp[stem];
                }
                if (params != null) {
                    l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                    l_compute_residuals(phi_coeff, p, q, _s, r, zi, 0.0, n,
                        sigma_hat, aic, aicc, bic, l_res);
                }
            }
        }
        // END OF (p == 0 && q == 0)
        identification: {
            // identification is a labeled block, so the stage-2 loops can leave it with break once
            // no outlier remains and go straight to the constant computation.
            if (p + q > 0) {
                // When r > 0, the ARMA model is fitted to the centered series differenced with lag
                // _s and order r.
                if (r > 0) {
                    Difference diff = new Difference();
                    diff.excludeFirst(true);
                    diff.setOrders(mlp);
                    thetaz = diff.compute(y, hlp);
                    int nic = n - diff.getObservationsLost();
                    for (xx = 0; xx < nic; xx++) {
                        diff_z[xx] = thetaz[xx];
                    }
                }

                double psi0;
                double[] ar;
                double[] ma;
                if (r > 0) {
                    ARMA arma = new ARMA(p, q, thetaz);
                    arma.setCenter(false);
                    arma.setMethod(1);
                    arma.setConvergenceTolerance(icrit);
                    arma.setRelativeError(rel_error);
                    arma.setMaxIterations(10000);
                    arma.setBackcasting(0, 0.001);

                    Warning.setOut(null);
                    arma.compute();
                    Warning.setOut(System.err);

                    psi0 = arma.getConstant();
                    ar = arma.getAR();
                    ma = arma.getMA();
                } else {
                    ARMA arma = new ARMA(p, q, y);
                    arma.setCenter(false);
                    arma.setMethod(1);
                    arma.setConvergenceTolerance(icrit);
                    arma.setRelativeError(rel_error);
                    arma.setMaxIterations(10000);
                    arma.setBackcasting(0, 0.001);

                    Warning.setOut(null);
                    arma.compute();
                    Warning.setOut(System.err);

                    psi0 = arma.getConstant();
                    ar = arma.getAR();
                    ma = arma.getMA();
                }
                params[0] = psi0;
                for (jj = 1; jj < p + q + 1; jj++) {
                    if (jj <= p) {
                        params[jj] = ar[jj - 1];
                    }
                    if (jj > p) {
                        params[jj] = ma[jj - p - 1];
                    }
                } /* end of for loop */
                // Same stationarity and invertibility test as in the stages; a failure here ends
                // compute with that exception.
                l_root_check(params, p, q, 0);
                for (jj = 1; jj < p + q + 1; jj++) {
                    if (jj <= p) {
                        phi[jj - 1] = params[jj];
                    }
                    if (jj > p) {
                        theta[jj - p - 1] = params[jj];
                    }
                }

                // The maximum-likelihood refinement starts from the ARMA values, and if it throws
                // those values are kept.
                Warning.setOut(null);
                if (r > 0) {
                    try {

                        ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, thetaz);
                        arma.setMean(0.0);
                        arma.setAR(phi);
                        arma.setMA(theta);
                        arma.setMaxIterations(10000);
                        arma.compute();
                        double lud = arma.getConstant();
                        double[] out_phi = arma.getAR();
                        double[] out_ma = arma.getMA();
                        for (xx = 0; xx < p; xx++) {
                            phi[xx] = out_phi[xx];
                        }
                        for (xx = 0; xx < q; xx++) {
                            theta[xx] = out_ma[xx];
                        }
                        params[0] = lud;
                        for (jj = 1; jj < p + q + 1; jj++) {
                            if (jj <= p) {
                                params[jj] = phi[jj - 1];
                            }
                            if (jj > p) {
                                params[jj] = theta[jj - p - 1];
                            }
                        } /* end of for loop */
                    } catch (IMSLException e) {
                        /* keep the ARMA estimates */
                    }
                } else {
                    try {

                        ARMAMaxLikelihood arma = new ARMAMaxLikelihood(p, q, y);
                        arma.setMean(0.0);
                        arma.setAR(phi);
                        arma.setMA(theta);
                        arma.setMaxIterations(10000);
                        arma.compute();
                        double lud = arma.getConstant();
                        double[] out_phi = arma.getAR();
                        double[] out_ma = arma.getMA();
                        for (xx = 0; xx < p; xx++) {
                            phi[xx] = out_phi[xx];
                        }
                        for (xx = 0; xx < q; xx++) {
                            theta[xx] = out_ma[xx];
                        }
                        params[0] = lud;
                        for (jj = 1; jj < p + q + 1; jj++) {
                            if (jj <= p) {
                                params[jj] = phi[jj - 1];
                            }
                            if (jj > p) {
                                params[jj] = theta[jj - p - 1];
                            }
                        } /* end of for loop */
                    } catch (IMSLException e) {
                        /* keep the ARMA estimates */
                    }
                }
                Warning.setOut(System.err);
                // Untruncated pi weights (lambda -1) come first so that l_comp_num_coeff can
                // inspect how they decay.
                l_comp_coeff(coeff, params, p, q, _s, r, n, -1);
                // nlp sets the truncation for everything after this point: the psi weights,
                // residuals from index nlp - 1, and windows of n - nlp + 1 residuals.
                int nlp = l_comp_num_coeff(coeff, p, q, _s, r, n);
                l_comp_psi(piti, coeff, n, nlp);
                l_res_update(nlp, n, l_res, nlp - 1, y, coeff);

                // If the residuals are essentially zero, the method returns before any detection
                // and the outputs keep their initial values.
                if (l_MAD(n, nlp, l_res, nlp - 1) == 0.0) {
                    double sigar = Math.sqrt(Math.pow(l_rse(n, nlp, l_res,
                        nlp - 1), 2.0) / (n - nlp + 1));
                    if (sigar <= 1.0e-015) {
                        return;
                    }
                }
                // Detection works on zi, a copy that stage 1 cleans as it goes, while y keeps the
                // centered raw series.
                BLAS.copy(n, y, zi);
                num_outliers[0] = 0;
                // The LS and TC weight buffers need one entry per window position.
                int out_list_len = n - nlp + 1;
                double[] lxbb1 = new double[out_list_len];
                double[] lxbb2 = new double[out_list_len];
                // v is the stage passed on: 1 lets stage 1 refit the parameters, 2 lets stage 2
                // refit, and 3 keeps them fixed.
                int v = 1;
                // repeat stage 1 while new outliers are found
                while (l_stage_1_comp(n, nlp, ial, icrit, num_outliers, zi,
                    diff_z, l_res, nlp - 1, coeff, piti, sigma_hat, lar, lma,
                    phi, theta, delta, critical, params, v, mode, fpstring,
                    bstring, fstring, omega, tau, nxp, bpstring[0], rel_error,
                    lxbb1, lxbb2) > 0 && num_outliers[0] > 0) {
                }
                // Each stage-2 pass starts again from the raw centered series, so zi is reset
                // before every call.
                if (num_outliers[0] != 0) {
                    v = 2;
                    // very_old is the lowest count seen so far. A pass that does not lower it
                    // counts as stagnant, and more than 10 such passes force convergence.
                    int very_old = num_outliers[0];
                    int stagnant = 0;

                    for (int ii = 0; ii < n; ii++) {
                        zi[ii] = y[ii];
                    }
                    int convergence_criterion = l_stage_2_comp(n, nlp, ial,
                        icrit, epsilon, num_outliers, zi, diff_z, l_res,
                        nlp - 1, coeff, piti, sigma_hat, lar, lma, phi, theta,
                        delta, critical, params, v, mode, fpstring, bstring,
                        fstring, omega, tau, nxp, bpstring, rel_error);

                    while (convergence_criterion == 0) {
                        // All outliers were dropped, so the no-outlier results are written and the
                        // block is left.
                        if (num_outliers[0] == 0) {
                            for (int ii = 0; ii < n; ii++) {
                                out_thetaze[ii] = y[ii] + mu;
                            }
                            if (params != null) {
                                l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                                l_compute_residuals(phi_coeff, p, q, _s, r, y,
                                    0.0, n, sigma_hat, aic, aicc, bic, l_res);
                            }
                            break identification;
                        }
                        if (very_old > num_outliers[0]) {
                            stagnant = 0;
                            very_old = num_outliers[0];
                        } else {
                            stagnant++;
                        }
                        for (int ii = 0; ii < n; ii++) {
                            zi[ii] = y[ii];
                        }
                        convergence_criterion = l_stage_2_comp(n, nlp, ial,
                            icrit, epsilon, num_outliers, zi, diff_z, l_res,
                            nlp - 1, coeff, piti, sigma_hat, lar, lma, phi,
                            theta, delta, critical, params, v, mode, fpstring,
                            bstring, fstring, omega, tau, nxp, bpstring,
                            rel_error);
                        if (stagnant > 10) {
                            convergence_criterion = 1;
                        }
                    }

                    // Final pass: pi weights from the converged parameters truncated at nlp, raw
                    // values, and a fresh list (head 0, count 0), followed by detection and joint
                    // estimation with the parameters fixed.
                    v = 3;
                    l_comp_coeff(coeff, params, p, q, _s, r, n, nlp);
                    l_comp_psi(piti, coeff, n, nlp);
                    BLAS.copy(n, y, zi);
                    l_res_update(nlp, n, l_res, nlp - 1, zi, coeff);
                    bpstring[0] = 0;
                    num_outliers[0] = 0;
                    // repeat stage 1 while new outliers are found
                    while (l_stage_1_comp(n, nlp, ial, icrit, num_outliers, zi,
                        diff_z, l_res, nlp - 1, coeff, piti, sigma_hat, lar,
                        lma, phi, theta, delta, critical, params, v, mode,
                        fpstring, bstring, fstring, omega, tau, nxp,
                        bpstring[0], rel_error, lxbb1, lxbb2) > 0
                        && num_outliers[0] > 0) {
                    }
                    if (num_outliers[0] == 0) {
                        for (int ii = 0; ii < n; ii++) {
                            out_thetaze[ii] = y[ii] + mu;
                        }
                        if (params != null) {
                            l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                            l_compute_residuals(phi_coeff, p, q, _s, r, y, 0.0,
                                n, sigma_hat, aic, aicc, bic, l_res);
                        }
                    } else {
                        l_comp_coeff(coeff, params, p, q, _s, r, n, nlp);
                        l_comp_psi(piti, coeff, n, nlp);
                        BLAS.copy(n, y, zi);
                        // Stage-3 joint estimation repeats, dropping one outlier per pass, until
                        // all remaining outliers are significant or none remain.
                        for (int stage2 = l_stage_2_comp(n, nlp, ial, icrit,
                            epsilon, num_outliers, zi, diff_z, l_res, nlp - 1,
                            coeff, piti, sigma_hat, lar, lma, phi, theta, delta,
                            critical, params, v, mode, fpstring, bstring,
                            fstring, omega, tau, nxp, bpstring, rel_error);
                            stage2 == 0; stage2 = l_stage_2_comp(n, nlp, ial,
                                icrit, epsilon, num_outliers, zi, diff_z, l_res,
                                nlp - 1, coeff, piti, sigma_hat, lar, lma, phi,
                                theta, delta, critical, params, v, mode,
                                fpstring, bstring, fstring, omega, tau, nxp,
                                bpstring, rel_error)) {
                            // Each repeated pass starts from the raw centered values.
                            for (int ii = 0; ii < n; ii++) {
                                zi[ii] = y[ii];
                            }
                            if (num_outliers[0] == 0) {
                                for (int ii = 0; ii < n; ii++) {
                                    out_thetaze[ii] = y[ii] + mu;
                                }
                                if (params != null) {
                                    l_comp_coeff_phi(p, q, _s, r, params,
                                        phi_coeff);
                                    l_compute_residuals(phi_coeff, p, q, _s, r,
                                        y, 0.0, n, sigma_hat, aic, aicc, bic,
                                        l_res);
                                }
                                break identification;
                            }
                        }
                        if (num_outliers[0] == 0) {
                            for (int ii = 0; ii < n; ii++) {
                                out_thetaze[ii] = y[ii] + mu;
                            }
                            if (params != null) {
                                l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                                l_compute_residuals(phi_coeff, p, q, _s, r, y,
                                    0.0, n, sigma_hat, aic, aicc, bic, l_res);
                            }
                        } else {
                            // remove the outlier effects and convert the
                            // outlier positions to observation numbers
                            int stem = bpstring[0];
                            // Effects are removed in list order, and each position is converted
                            // from window index to 1-based observation number by adding nlp.
                            for (int ii = 0; ii < num_outliers[0]; ii++) {
                                l_rem_from_values(bstring[stem], fstring[stem],
                                    omega[stem], zi, piti, n, nlp, delta);
                                bstring[stem] += nlp;
                                stem = nxp[stem];
                            }
                            for (int ii = 0; ii < n; ii++) {
                                out_thetaze[ii] = zi[ii] + mu;
                            }
                            if (params != null) {
                                l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                                l_compute_residuals(phi_coeff, p, q, _s, r, zi,
                                    0.0, n, sigma_hat, aic, aicc, bic, l_res);
                            }
                        }
                    }
                } else {
                    // Stage 1 found nothing, so the series is reported as outlier-free, with the
                    // residuals and criteria of the initial fit.
                    for (int ii = 0; ii < n; ii++) {
                        out_thetaze[ii] = y[ii] + mu;
                    }
                    if (params != null) {
                        l_comp_coeff_phi(p, q, _s, r, params, phi_coeff);
                        l_compute_residuals(phi_coeff, p, q, _s, r, y, 0.0, n,
                            sigma_hat, aic, aicc, bic, l_res);
                    }
                }
            } // main if condition for p+q ...
        }
        // constant term of the model for the original (uncentered) series
        if (p + q > 0 || r > 0) {
            // Without differencing, the constant of the uncentered model is median * (1 - phi_1 -
            // ... - phi_p); e.g. median 20 with phi 0.5 and 0.25 gives 5. With differencing a
            // constant level cancels out, so the constant is 0.
            if (r == 0) {
                params[0] = 1.0;
                for (jj = 1; jj <= p; jj++) {
                    params[0] -= params[jj];
                }
                params[0] *= mu;
            } else {
                params[0] = 0.0;
            }
        }
        if (fpstring[0] == 1) {
            for (int ii = 0; ii < 5; ii++) {
                sigma_hat[ii] = Double.POSITIVE_INFINITY;
            }
        }
        if (params == null) {
            sigma_hat[0] = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Fills vc with 1, then the p + s*r coefficients of phi(B)(1 - B^s)^r in right-hand-side form,
     * then the q MA coefficients, which is the layout l_compute_residuals reads. lsh is laid out
     * as [constant, phi..., theta...]. Example: p = 1, r = 1, s = 1, phi 0.5 and theta 0.3 give vc
     * = 1, 1.5, -0.5, 0.3.
     */
    private void l_comp_coeff_phi(int p, int q, int s, int r, double[] lsh,
        double[] vc)
    {
        int ii, jj;
        int ty;
        vc[0] = 1.0;
        if (r > 0) {
            for (ii = 1; ii <= p + s * r; ii++) {
                vc[ii] = 0.0;
                ty = -1;
                for (jj = 0; jj <= r; jj++) {
                    if (ii - s * jj == 0) {
                        vc[ii] += ty * l_binom(r, jj);
                    }
                    if (ii - s * jj > 0 && ii - s * jj <= p) {
                        vc[ii] -= ty * l_binom(r, jj) * lsh[ii - s * jj];
                    }
                    ty *= -1;
                }
            } /* end of for loop */
        } // end of if r > 0
        else {
            // Without differencing, the AR coefficients are copied unchanged.
            for (ii = 1; ii <= p; ii++) {
                vc[ii] = lsh[ii];
            }
        }
        for (ii = 1; ii <= q; ii++) {
            /* MA parameters */
            vc[p + s * r + ii] = lsh[p + ii];
        }
    } // end of l_comp_coeff_phi
}
