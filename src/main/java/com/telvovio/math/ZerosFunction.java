package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.stat.FaureSequence;
import com.telvovio.stat.Sort;

import java.io.Serializable;

/**
 * The ZerosFunction class contains methods to find zeros
 * of a univariate function.
 * <P>
 * <BR><B>Algorithm</B><BR>
 * To find a zero of <I>f</I>, the two approaches used are Brent's
 * inverse quadratic interpolation algorithm and Müller's algorithm.
 * <P>
 * If initial guesses are set with {@code setGuess}, Müller's method is
 * first started at each guess. Further zeros are searched for at points
 * generated from a low discrepancy Faure sequence. These points are spread
 * over the interval set by {@code setBounds}, or, when no bounds are set,
 * mapped onto the whole real line (scaled by <I>XScale</I>). Brent's
 * algorithm is used between neighbouring points where the function changes
 * sign, and Müller's method is tried at points where the absolute function
 * value is less than the Müller tolerance.
 * <P>
 * A point is accepted as a zero when the absolute function value there is
 * less than the absolute error, or when Brent's algorithm has narrowed a
 * sign change to within the <I>x</I>-value error. Zeros closer together
 * than the minimum separation are counted once. The search stops when the
 * requested number of zeros has been found or the maximum number of
 * function evaluations is exceeded.
 * <P>
 * For a univariate function <I>f</I>, the ZerosFunction object can
 * be used.  Examples are shown below:
 * <UL>
 *    <LI>ZerosFunction objectBracketed = new ZerosFunction();</LI>
 *    <LI>ZerosFunction objectNoBound = new ZerosFunction();</LI>
 * </UL>
 * Then, the bracketed or unbracketed zero finding of <I>f</I>
 * can be computed using the following commands:
 *   <UL>
 *    <LI>objectBracketed.setBounds (lower, upper);</LI>
 *    <LI>zeros_bracket = objectBracketed.computeZeros(f);</LI>
 *   </UL>
 *
 *   <UL>
 *    <LI>zeros_noBound = objectNoBound.computeZeros(f);</LI>
 *   </UL>
 * <P>
 * There is no provision in the routine to find a zero of a multiple root.
 * The ZerosFunction class may fail to find a zero that is surrounded by
 * nearby zeros.
 */
public class ZerosFunction implements Serializable, Cloneable {
    // constants
    private static final long serialVersionUID = -2378005396432268407L;

    static final private int check=Messages.check(1);
    static final private double EPSILON_SMALL = 1.1102230246252e-16;
    static final private double EPSILON_LARGE = 2.2204460492503e-16;
    static final private double pi = Math.PI;

    /**
     * These points lie in (0,1) and are used in order before a FaureSequence object takes over.
     */
    private static final double[] faure_sequence = {
        .500091552734375,
        .750091552734375,
        .250091552734375,
        .375091552734375,
        .875091552734375,
        .625091552734375,
        .125091552734375,
        .187591552734375,
        .687591552734375,
        .937591552734375,
        .437591552734375,
        .312591552734375,
        .812591552734375,
        .562591552734375,
        .062591552734375,
        .093841552734375,
        .593841552734375,
        .843841552734375,
        .343841552734375,
        .468841552734375,
        .968841552734375,
        .718841552734375,
        .218841552734375,
        .156341552734375,
        .656341552734375,
        .906341552734375,
        .406341552734375,
        .281341552734375,
        .781341552734375,
        .531341552734375,
        .031341552734375,
        .046966552734375,
        .546966552734375,
        .796966552734375,
        .296966552734375,
        .421966552734375,
        .921966552734375,
        .671966552734375,
        .171966552734375,
        .234466552734375,
        .734466552734375,
        .984466552734375,
        .484466552734375,
        .359466552734375,
        .859466552734375,
        .609466552734375,
        .109466552734375,
        .078216552734375,
        .578216552734375,
        .828216552734375,
        .328216552734375,
        .453216552734375,
        .953216552734375,
        .703216552734375,
        .203216552734375,
        .140716552734375,
        .640716552734375,
        .890716552734375,
        .390716552734375,
        .265716552734375,
        .765716552734375,
        .515716552734375,
        .015716552734375,
        .023529052734375,
        .523529052734375,
        .773529052734375,
        .273529052734375,
        .398529052734375,
        .898529052734375,
        .648529052734375,
        .148529052734375,
        .211029052734375,
        .711029052734375,
        .961029052734375,
        .461029052734375,
        .336029052734375,
        .836029052734375,
        .586029052734375,
        .086029052734375,
        .117279052734375,
        .617279052734375,
        .867279052734375,
        .367279052734375,
        .492279052734375,
        .992279052734375,
        .742279052734375,
        .242279052734375,
        .179779052734375,
        .679779052734375,
        .929779052734375,
        .429779052734375,
        .304779052734375,
        .804779052734375,
        .554779052734375,
        .054779052734375,
        .039154052734375,
        .539154052734375,
        .789154052734375,
        .289154052734375,
        .414154052734375,
    };

    /**
     * This field is not serialized. computeZeros assigns it before every search it runs.
     */
    private transient Function objectF;

    private double errorAbsolute;
    private int nEvals;
    private int maxEvals;
    private int numRootsFound;
    private int numRoots;
    private boolean haveBound;
    private double[] roots;
    private double[] xGuess;
    private boolean userGuess = false;
    private double xScale;
    private double errorX;
    private double toleranceMuller;
    private double eps;
    /**
     * @serial
     */
    private double upperBound;
    /**
     * @serial
     */
    private double lowerBound;
    /**
     * @serial
     */
    private double minSeparation;
    /**
     * Every setter sets this flag. While it is false, computeZeros returns the stored roots
     * without evaluating the function it is given.
     */
    private boolean compute = true;

    /**
     * Default constructor.
     *
     */
    public ZerosFunction() {
        // This is 100 times EPSILON_LARGE. The equality tests in setXScale and setAbsoluteError
        // depend on these exact default expressions.
        errorAbsolute = 2.2204460492503e-14;
        maxEvals = 100;
        numRoots = 1;
        eps = EPSILON_LARGE;     // machine epsilon used by Brent's method
        xScale = 1.0;
        haveBound = false;
        nEvals = 0;
        numRootsFound = 0;
        // This is about 1.49e-8.
        minSeparation = Math.sqrt(EPSILON_LARGE);
        errorX = 2.2204460492503e-14/xScale;
        // The default is 2.2204460492503e-16 / 2.2204460492503e-14 = 0.01.
        toleranceMuller = EPSILON_LARGE/errorAbsolute;

    }

    /**
     * Sets the lower and upper bound of a search interval used in the
     * zero finding.
     * If this method is not used prior to the call to the method
     * {@code computeZeros()}, the search is done over the whole real line.
     *
     * @param lowerBound Double containing the lower end of the search
     *  interval.
     *
     * @param upperBound Double containing the upper end of the search
     *  interval.
     *
     * @exception  IllegalArgumentException is thrown if
     *  lowerBound &ge; upperBound
     *
     */
    public void setBounds(double lowerBound, double upperBound) {
        if (lowerBound >= upperBound)
            Messages.throwIllegalArgumentException("com.telvovio.math", "XNotGreaterThanY", new Object[]{"upperBound", new Double(upperBound),  "lowerBound", new Double(lowerBound)});
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        haveBound = true;
        compute = true;
    }

    /**
     * Sets the error scaling factor, <I>XScale</I>. It scales the default
     * <I>x</I>-value error and minimum separation, and the search points
     * when no bounds are set.
     *
     * @param xScale Double containing the error scaling factor.
     *  The default value is 1.0.
     *
     * @exception  IllegalArgumentException is thrown if xScale &le; 0
     *
     */
    public void setXScale(double xScale) {
        if (xScale <= 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"xScale", new Double(xScale)});
        // errorX is rescaled only while it still equals the default for the current scale, so a
        // value given to setError is kept. For example, changing xScale from 1 to 4 moves errorX
        // from 2.2204460492503e-14 to 5.5511151231258e-15.
        if (errorX == 2.2204460492503e-14/this.xScale)
            this.errorX = 2.2204460492503e-14/xScale;
        // This compares with the unscaled default, so minSeparation is divided by xScale only
        // while it still holds sqrt(EPSILON_LARGE), about 1.49e-8.
        if (minSeparation == Math.sqrt(EPSILON_LARGE))
            this.minSeparation = Math.sqrt(EPSILON_LARGE)/xScale;
        this.xScale = xScale;
        compute = true;
    }

    /**
     * Sets the number of roots to find.
     *
     * @param nRoots Integer containing the number of roots to find.
     *
     * @exception  IllegalArgumentException is thrown if nRoots &le; 0.
     *
     */
    public void setNumberOfRoots(int nRoots) {
        if (nRoots <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"numRoots", new Integer(nRoots)});
        this.numRoots = nRoots;
        compute = true;
    }

    /**
     * Returns the number of roots to find.
     *
     * @return Integer containing the number of roots to find.
     *
     */
    public int getNumberOfRoots() {
        return numRoots;
    }

    /**
     * Returns the number of roots found.
     *
     * @return Integer containing the number of roots found.
     *
     */
    public int getNumberOfRootsFound() {
        return numRootsFound;
    }

    /**
     * Sets the maximum number of function evaluations allowed.
     *
     * @param maxEvaluations Integer containing the maximum number
     *  of function evaluations allowed.
     *
     * @exception  IllegalArgumentException is thrown if
     *  maxEvaluations &le; 0.
     *
     */
    public void setMaxEvaluations(int maxEvaluations) {
        if (maxEvaluations <= 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"maxEvaluations", new Integer(maxEvaluations)});
        this.maxEvals = maxEvaluations;
        compute = true;
    }

    /**
     * Returns the maximum number of function evaluations allowed.
     *
     * @return Integer containing the maximum number of function
     *  evaluations allowed.
     *
     */
    public int getMaxEvaluations() {
        return maxEvals;
    }

    /**
     * Sets the absolute function value error.
     *
     * @param absErr Double containing the absolute function value error.
     *  The default value is 2.2204460492503e-14.
     *
     * @exception  IllegalArgumentException is thrown if absErr < 0.0
     *
     */
    public void setAbsoluteError(double absErr) {
        if (absErr < 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Negative", new Object[]{"AbsoluteError", new Double(absErr)});
        // toleranceMuller follows the absolute error only while it still holds its derived
        // default. An absErr of 1e-10 gives 2.22e-6, and an absErr of 0 gives Infinity, so
        // Müller's method is then tried at every search point.
        if (toleranceMuller == EPSILON_LARGE/errorAbsolute)
            toleranceMuller = EPSILON_LARGE/absErr;
        this.errorAbsolute = absErr;
        compute = true;
    }

    /**
     * Sets initial guesses for the root(s). The number of roots to find
     *  is set to the length of {@code guess}.
     *
     * @param guess double[] containing the initial guesses for the root(s).
     *
     * @exception  IllegalArgumentException is thrown if guess[i] is
     *  not within the specified lower and upper bounds.
     *
     */
    public void setGuess(double[] guess) {
        xGuess = new double[guess.length];
        if (haveBound) {
            for (int i=0;i<guess.length;i++) {
                // Guesses are checked only against bounds set before this call.
                if (guess[i] < lowerBound || guess[i] > upperBound)
                    Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[]{"guess["+i+"]", new Double( guess[i]), "[" + lowerBound + "," + upperBound + "] specified in setBounds"});
                xGuess[i] = guess[i];
            }
        }
        else
            System.arraycopy(guess, 0, xGuess, 0, guess.length);
        // numRoots is replaced by the guess count. An empty array sets it to 0, so computeZeros
        // then returns an empty array without evaluating f.
        userGuess = true;
        numRoots = guess.length;
        compute = true;
    }

    /**
     * Sets the minimum distance between different roots.
     *
     * @param min_dist Double containing a minimum distance between
     *  different roots.  The default value is sqrt(macheps),
     *  where macheps is the machine parameter "epsilon large".
     *
     * @exception  IllegalArgumentException is thrown if min_dist &lt; 0.
     *
     */
    public void setMinimumSeparation(double min_dist) {
        if (min_dist < 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Negative", new Object[]{"minSeparation", new Double(min_dist)});
        this.minSeparation = min_dist;
        compute = true;
    }

    /**
     * Sets the <I>x</I>-value error.
     *
     * @param error Double containing the <I>x</I>-value error.
     *
     * @exception  IllegalArgumentException is thrown if error &lt; 0.0.
     *
     */

    public void setError(double error) {
        if (error < 0.0)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Negative", new Object[]{"error", new Double(error)});
        this.errorX = error;
        compute = true;
    }

    /**
     * Sets the tolerance used to decide when Müller's algorithm is tried.
     *
     * @param tol Double Specifies a tolerance on the function value.
     *  Müller's algorithm is tried at a search point where the absolute
     *  function value is less than this tolerance. The default value is
     *  epsilon large divided by the absolute error.
     *
     */

    public void setMullerTolerance(double tol) {
        this.toleranceMuller = tol;
        compute = true;
    }

    /**
     * Returns the number of function evaluations used.
     *
     * @return Integer containing the number of function evaluations
     *  performed.
     *
     */
    public int getNumberOfEvaluations() {
        return nEvals;
    }

    /**
     * Computes the root(s) of a univariate function <I>f(x)</I>.
     *
     * @param objectf User-defined <I>f</I> to be evaluated.
     *
     * @return Double containing the zeros of <I>f</I> that were found.
     *
     */
    public double[] computeZeros(Function objectf) {
        if (compute) {
            objectF = objectf;
            roots = new double[numRoots];
            numRootsFound = 0;
            nEvals = 0;
            l_refinement();

            compute = false;

            // Only the filled prefix is sorted, so unused slots do not mix into the result.
            if (numRootsFound > 0) {
                double[] temp = new double[numRootsFound];
                System.arraycopy(roots, 0, temp, 0, numRootsFound);
                // sort the roots
                Sort.ascending(temp);
                System.arraycopy(temp, 0, roots, 0, numRootsFound);
            }
        }

        // A copy is returned, so callers cannot change the stored roots.
        double[] root = new double[numRootsFound];
        System.arraycopy(roots, 0, root, 0, numRootsFound);
        return root;
    }

    /**
     * Returns true if all roots have converged.
     *
     * @return true if all roots have converged.
     *
     */
    public boolean allConverged() {
        // The result is true only when the number of roots found equals the number requested.
        if (numRootsFound == numRoots)
            return true;
        return false;
    }

    // ADD ROOT TO 'roots' UNLESS IT IS TOO CLOSE TO A KNOWN ONE
    private void l_add_root(double r) {
        // Once roots is full, further roots are ignored. A root within minSeparation of a known
        // one is dropped as a duplicate.
        if (numRootsFound >= roots.length) return;
        double min_sep = minSeparation;
        for (int i=0; i<numRootsFound; i++)
            if (Math.abs(roots[i] - r) < min_sep) return;
        roots[numRootsFound] = r;
        numRootsFound++;
    }

    // EVALUATE FUNCTION - CHECK IF THE POINT IS A ROOT
    private double l_eval(double x, boolean[] found) {
        double y = 0;
        y = objectF.f(x);    // find function value
        nEvals++;                                 // number of evals
        // The comparison is strict, so with errorAbsolute = 0 no evaluation alone accepts a point.
        // Roots then come only from Brent's method.
        if (Math.abs(y) < errorAbsolute) {
            l_add_root(x);
            found[0] = true;
        }
        else
            found[0] = false;
        return y;
    }

    // CHECK IF INTERVAL X1...X2 CONTAINS A ROOT
    private boolean l_contains_root(double x1, double x2) {
        // Both ends are inclusive.
        for (int i=0; i<numRootsFound; i++)
            if (roots[i] >= x1 && roots[i] <= x2) return true;
        return false;
    }

    /************  BRENT'S ZERO FINDER ************/
    // fa_in and fb_in are funt values at xa_in and xb_in
    private boolean l_brent(double xa_in, double fa_in, double xb_in, double fb_in) {
        double xa, xb, xc, fa, fb, fc, xd, xe;
        double delta, delt_tol, width, r, s, p, q, chg_sign, chg_sign2;
        boolean[] found = {false};

        // Callers pass xa_in below xb_in. A bracket that already holds a found root is skipped
        // without any evaluation.
        if (l_contains_root(xa_in, xb_in)) return false;
        // With the default errors this is 2.2204460492503e-14 / 2.2204460492503e-16 = 100.
        chg_sign = errorAbsolute / eps;

        xa = xa_in; xb = xb_in;
        fa = fa_in; fb = fb_in;

        xc = xa; fc = fa;
        xd = xb - xc;
        xe = xd;

LOOP1:     while(true) {
            // xb always holds the end with the smaller |f|, which is the current estimate, and xc
            // is the other end of the bracket.
            if (Math.abs(fc) < Math.abs(fb)) {
                xa = xb;   xb = xc;   xc = xa;
                fa = fb;   fb = fc;   fc = fa;
            }
            delt_tol = 0.5 * (xc - xb);
            width = Math.abs(xc - xb);
            if (width <= errorX) {
                if (Double.isNaN(fc)) return false;
                // A sign change narrowed to errorX is not taken as a root when |f| at the bracket
                // end is NaN or at least errorAbsolute/eps. The second test is skipped when
                // errorAbsolute is 0.
                if (errorAbsolute > 0.0 && Math.abs(fc) >= chg_sign) return false;
                l_add_root(xc);
                return true;
            }
            if (Math.abs(xe) < errorX)
                xd = xe = delt_tol;
            else {
                 if (Math.abs(fa) <= Math.abs(fb))
                    xd = xe = delt_tol;
                else   {
                    s = fb / fa;
                    if (xa != xc) {
                        q = fa / fc;
                        r = fb / fc;
                        p = s * ((xc - xb) * q * (q - r) - (xb - xa) * (r - 1.0));
                        q = (q - 1.0) * (r - 1.0) * (s - 1.0);
                    }
                    else {
                        p = (xc - xb) * s;
                        q = 1.0 - s;
                    }
                    if (p > 0.0) q = -q;
                    if (p < 0.0) p = -p;
                    chg_sign2 = xe;         // save xe
                    xe = xd;
                    // Interpolation is used only when the step stays inside three quarters of the
                    // bracket. It must also be less than half the step taken two iterations
                    // before; otherwise the method bisects.
                    if ((p + p) >= 3.0 * delt_tol * q)  // predicted delta does not decrease by >= 1/2
                        xd = xe = delt_tol;
                    else if ((p + p) >= Math.abs(chg_sign2 * q))
                        xd = xe = delt_tol;
                    else
                        xd = p / q;
                }
            }

            xa = xb;
            fa = fb;
            delta = xd;

            // step at least half of the x-value error
            if (Math.abs(delta) <= 0.5 * errorX) {
                if (delt_tol < 0.0)
                    delta = -Math.abs(0.5 * errorX);
                else
                    delta = Math.abs(0.5 * errorX);
            }

            /**********************  CONVERGENCE CHECK ******************/
            if (( (delta + xb == xb) && (xb + width / 2.0 == xb)) ) {
                l_add_root(xb);
                return true;
            }

            xb = xb + delta;                      /* x_b = computed point */
            // The count is checked before evaluating, so nEvals can end at maxEvals + 1.
            if (nEvals > maxEvals) return false;
            fb = l_eval(xb, found);                   // find function value @ xb
            if (found[0]) return true;

            // If fb and fc differ in sign, or either is zero or NaN, the bracket [xb, xc] is kept.
            // Otherwise the previous point xa becomes the new opposite end.
            if (!((fb > 0 && fc > 0) || (fb < 0 && fc < 0)))
                continue LOOP1;
            xc = xa;
            fc = fa;
            xd = xb - xc;
            xe = xd;
        }
    }


    /************       MULLER'S METHOD      ************/

    private boolean l_muller(double x1, double f1, double x2, double f2, double x3, double f3, boolean intervalSearch) {
        // when intervalSearch is false, the new point must stay within x2...x3
        boolean hasHiBnd = haveBound;
        double lo = lowerBound;
        double hi = upperBound;
        double l1, l2, q1, q2, q3;
        double max_abs = 0, qs, dis;
        boolean[] found = {false};
        double r, fr;

        // When it is confined to x2...x3, Müller's method requires x2 <= x3 and skips an interval
        // that already holds a found root.
        if (!intervalSearch && l_contains_root(x2, x3)) return false;

        double a_hi = x2;
        double b_hi = x3;

        if (Math.abs(f1) > Math.abs(f2))
            max_abs = Math.abs(f1);
        else
            max_abs = Math.abs(f2);

        // max_abs is the largest |f| of the three starting points.
        if (!(max_abs > Math.abs(f3)))
            max_abs = Math.abs(f3);

        // Each call makes at most 15 Müller steps and so uses at most 15 evaluations.
        for (int i=0;i<15;i++){
            l1 = (x1 - x2) / (x2 - x3);
            l2 = (x1 - x3) / (x2 - x3);
            q1 = l1 * f1 - l1 * l2 * f2 + l1 * l1 * f3;
            q2 = (l1 + l2) * f1 - l2 * l2 * f2 + l1 * l1 * f3;
            q3 = l2 * f1;
            dis = q2 * q2 - 4.0 * q1 * q3;
            if (dis <= 0.0) {
                // A slightly negative discriminant, above -max_abs^2, is treated as zero. A more
                // negative one ends the search.
                if (!((dis > -max_abs*max_abs))) return false;
                qs = q2;
            }
            else {
                dis = Math.sqrt(dis);
                qs = (Math.abs(q2 + dis) > Math.abs(q2 - dis)) ? (q2 + dis) : (q2 - dis);
            }                        /** take the larger denominator to avoid cancellation **/

            // r is the root of the quadratic through the last three points. It uses the form with
            // qs in the denominator.
            r = x1 - (x1 - x2) * (2.0 * q3 / qs);

            if (Double.isNaN(r)) return false;
            // An infinite step ends the search before f is evaluated there.
            if (Math.abs(r) >= Double.MAX_VALUE) return false;

            if (!intervalSearch && (r < a_hi || r > b_hi)) return false;

            if (hasHiBnd && (r < lo || r > hi)) return false;  // stay inside the bounds
            if (nEvals > maxEvals) return false;                     // number of function evals exceeded
            fr = l_eval(r, found);                      // evaluate funt
            if (found[0]) return true;
        // backup x and f for next iteration
            x3 = x2;
            f3 = f2;
            x2 = x1;
            f2 = f1;
            x1 = r;
            f1 = fr;
        }
        return false;
    }

    // LEAST ASSUMPTION INTERVAL ZERO FIND METHOD
    private void l_refinement() {
        boolean hasHiBnd = haveBound;
        double lo = lowerBound;
        double hi = upperBound;
        double[] f = new double[3];
        double[] xStart = {0.0, 0.0, 0.0};
        double rn, fn, st;
        double u = 0.0;
        int lastFaureIndex = 0;
        FaureSequence tempFaureObj = null;
        boolean[] found = {false};

        // t[b] and t[c] are the nearest search points below and above the newest one
        int b, c;

/**************************            MULLER'S METHOD AT USER GUESSES             *****************************/

        if (userGuess) {
            for (int k=0;k<numRoots;k++) {
                /*   start Muller's method at the guess and two nearby points */
                int zeros_index = Math.min(k, Math.max(xGuess.length - 1, 0));

                double tempCheck = xGuess[zeros_index];

                boolean tempFound = false;

                xStart[0] = tempCheck;
                // Scaling 0 by 0.9 and 1.1 would give three equal points, so -1 and 1 are used
                // instead. A guess of 2 gives 1.8 and 2.2.
                if (xStart[0] == 0) {
                    xStart[1] = - 1.0;
                    xStart[2] = 1.0;
                }
                else {
                    xStart[1] = 0.9 * xStart[0];
                    xStart[2] = 1.1 * xStart[0];
                }

                if (hasHiBnd) {
                    // With bounds [0, 2] and a guess of 2, the points become 2, 1.8 and 2.0.
                    xStart[1] = (xStart[1] > lowerBound) ? xStart[1] : lowerBound;
                    xStart[2] = (xStart[2] < upperBound) ? xStart[2] : upperBound;
                }

                for (int i=0; i<3; i++) {
                    f[i] = l_eval(xStart[i], found);
                    if (found[0]) {
                        tempFound = true;
                        break;
                    }

                    if (nEvals > maxEvals) {
                        Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                      null);
                        return;
                    }
                }

                if (tempFound == false) {
                    // intervalSearch is true here, so Müller's iterates may leave the three
                    // starting points, limited only by the bounds.
                    l_muller(xStart[0], f[0], xStart[1], f[1], xStart[2], f[2], true);
                    if (nEvals > maxEvals) {
                        Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                      null);
                        return;
                    }
                }
            }
        }

        // The guesses may already have supplied every requested root. In that case no search
        // points are evaluated.
        if (numRootsFound >= numRoots)
            return;

        // Each stored search point costs one evaluation, so maxEvals slots are used for the search
        // points.
        double[] t = new double[maxEvals];
        double[] s = new double[maxEvals];
        int n = 0;

        if (hasHiBnd) {  // STORE X VALUES AT LOWER BND AND UPPER BND
             // AND FUNCTION VALUES AT LOWER BND AND UPPER BND
            for (int i=0;i<2;i++) {
                // The bounds are stored first as t[0] and t[1], so b = 0 and c = 1 at 790 always
                // enclose a new point st.
                t[n] = (i == 0) ? lo: hi;
                s[n] = l_eval(t[n], found);
                if (nEvals > maxEvals) {
                    Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                  null);
                    return;
                }
                n++;
            }
        }

/***********************            SEARCH OVER FAURE POINTS            ***********************/

        while(numRootsFound < numRoots) {
            if (nEvals+1 > maxEvals) {
                Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                              null);
                return;
            }
            // Generate the next Faure point: first from the table,
            // then from a FaureSequence created once the table is used up.
            if(lastFaureIndex < faure_sequence.length) {
                u = faure_sequence[lastFaureIndex];
                lastFaureIndex++;
            }
            else if (lastFaureIndex == faure_sequence.length) {
                lastFaureIndex++;
                tempFaureObj = new FaureSequence(1,2,16484);
            }
            else {
                u = tempFaureObj.nextDouble();
                lastFaureIndex++;
            }

            if (hasHiBnd)
                st = lo + u * (hi - lo);
            else {
                // u in (0,1) is mapped onto the whole real line. u = 0.5 gives 0, and u = 0.75
                // gives tan(pi/4)/xScale = 1/xScale.
                st = (u - 0.5) * pi;
                st = Math.tan(st) / xScale;  // change range of u => (-inf,inf)
            }
            t[n] = st;
            s[n] = l_eval(t[n], found);
            if (nEvals > maxEvals) {
                Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                              null);
                return;
            }
   /****** interval selection ******/

            if (numRootsFound == numRoots)
                 return;
            // select the next interval x[b], x[c] to
            // interpolate between
            if (hasHiBnd) {
                b = 0;
                c = 1;
                for (int i=0; i<n; i++) {
                    if (t[i] < st && t[i] > t[b])
                        b = i;
                    else if (t[i] > st && t[i] < t[c])
                        c = i;
                    // The search ends once the nearest points around the new one are closer than
                    // minSeparation.
                    if (t[c] - t[b] < minSeparation) return;
                }
            }
            else {
                b = c = -1;
                int i;
                for (i=0;i<n;i++) {
                    if ( t[i] < st && (b < 0 || t[i] > t[b]))
                        b = i;
                    else if (t[i] > st && (c < 0 || t[i] < t[c]))
                        c = i;
                }

                // When no stored point lies below st, b becomes n, the newest point itself. The
                // sign test on that side then fails, and no Brent search is made there. The same
                // holds for c.
                if (b < 0) b = i;
                if (c < 0) c = i;

                // This happens only when no other point exists on either side, such as the first
                // unbounded point. That point is just stored.
                if (b == c) {
                    n++;
                    continue;
                }
            }

            rn = t[n];
            fn = s[n];

            boolean brentFoundRoot = false;

            // t[b]-rn brackets a root:
            if ((s[b] < 0 && fn > 0) || (s[b] > 0 && fn < 0)) {
                brentFoundRoot = l_brent(t[b], s[b], rn, fn);
                if (nEvals > maxEvals) {
                    Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                  null);
                    return;
                }
                if (numRootsFound == numRoots)
                    return;
            }
            // rn-t[c] brackets a root:
            if ((fn < 0 && s[c] > 0) || (fn > 0 && s[c] < 0)) {
                brentFoundRoot = l_brent(rn, fn, t[c], s[c]);
                if (nEvals > maxEvals) {
                    Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                  null);
                    return;
                }
                if (numRootsFound == numRoots)
                    return;
            }
            // if Brent's did not have luck, check for muller
            if (!brentFoundRoot && Math.abs(fn) < toleranceMuller) {
                // Müller's method runs only when no Brent call succeeded. It starts at the new
                // point and must stay between t[b] and t[c].
                found[0] = l_muller(rn, fn, t[b], s[b], t[c], s[c], false);
                if (nEvals > maxEvals) {
                    Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",
                                  null);
                    return;
                }
                if (numRootsFound == numRoots)
                    return;
            }
            // keep the point and move on to the next one
            n++;
        }
    }


/* *********************  objectf  **********************/

    /**
    * Public interface for the user-supplied function used by
    *  ZerosFunction.
    * <P>
    * Example:<BR>
    *  {@code   class cls implements ZerosFunction.Function {<BR>
    *       public double f(double x) {<BR>
    *           return x * x * x;<BR>
    *       }<BR>
    *  }}
    */
    public interface Function {
        public double f(double x);
    }

}
