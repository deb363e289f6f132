package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Solves an initial-value problem for stiff or nonstiff ordinary differential
 * equations (ODEs) using Adams-Gear methods.
 * <p>
 * An Adams predictor-corrector method is used for nonstiff problems and a
 * backward differentiation formula method (BDF) is used for stiff problems.
 * The BDF method is used by default.
 * <p>
 * To advance the solution from <code>x</code> to <code>xEnd</code>
 * numerically, it is necessary to define an object implementing the
 * interface <code>OdeAdamsGear.Function</code> that contains the method
 * <code>f</code>. In addition, one should provide an object of type
 * <code>double[]</code> whose length is the number of differential equations.
 * On input, the vector must be assigned a set of initial values corresponding
 * to an initial starting point, <code>x</code>, usually the left endpoint of
 * the interval on which the function is to be computed.
 * <p>
 * Define the class that contains the interface
 * <code>OdeAdamsGear.Function</code> by implementing the method
 * <code>f(x, y)</code>. This method calculates values of the
 * source function <code>f(x, y)</code>. Ordinarily, <code>f(x, y)</code>
 * defines a functional relationship between <code>x</code>, the independent
 * variable, and <code>y</code>, the dependent variable. For example, consider
 * the modified van der Pol equation.
 *
 * <pre>
 * class FcnOdeAdamsGear implements OdeAdamsGear.Function {
 *     public double[] f(double x, double[] y) {
 *         double[] yPrime = new double[2];
 *         yPrime[0] = y[1];
 *         yPrime[1] = 1000.0 * (1.0 - y[0] * y[0]) * y[1] - y[0];
 *         return yPrime;
 *     }
 * }
 * </pre>
 *
 * Initialize the function containing the differential equations and compute
 * the solution, using the default values for initial step-length and error
 * tolerance.
 *
 * <pre>
 * // Set up, solve, and print the solution.
 * FcnOdeAdamsGear f = new FcnOdeAdamsGear();
 * OdeAdamsGear ode = new OdeAdamsGear(f);
 * double[] y = { 1.0, 1.0 };
 * double xCurrent = 0.0;
 * System.out.println(&quot;         X                Y&quot;);
 * for (int i = 0; i &lt; 10; i++) {
 *     ode.solve(xCurrent, 0.1 * i + 0.1, y);
 *     xCurrent = 0.1 * (i + 1);
 *     System.out.println((float) xCurrent + &quot;   &quot; + (float) y[0]);
 * }
 *
 * // Print statistics
 * System.out.println(&quot;   step count: &quot; + ode.getNumberOfSteps());
 * System.out.println(&quot;fn eval. count: &quot; + ode.getNumberOfFcnEvals());
 * </pre>
 */
public class OdeAdamsGear extends ODE {

	private static final long serialVersionUID = -2952823127854719678L;
    private static final int check = Messages.check(1);
    /** use an Adams predictor-corrector method */
    public static final int METHOD_ADAMS = 1;
    /** use a backward differentiation formula method (BDF) */
    public static final int METHOD_BDF = 2;
    /** use function iteration */
    public static final int SOLVE_FUNCTION_ITERATION = 1;
    /** use chord method with the user-supplied Jacobian */
    public static final int SOLVE_CHORD_USER_JACOBIAN = 2;
    /** use chord method with the Jacobian computed internally */
    public static final int SOLVE_CHORD_COMPUTED_JACOBIAN = 3;
    /** use chord method with a computed diagonal Jacobian */
    public static final int SOLVE_CHORD_COMPUTED_DIAGONAL = 4;

    /** interface for function's parameters */
    public interface Function {
	/** calculates function for given x and y values (see above) */
	public double[] f(double x, double[] y);
    }
    private transient Function fobj = null;

    /** interface for function's Jacobian (if supplied) */
    public interface Jacobian extends Function {
        /**
         * calculates the Jacobian for a given x and y value
         *
         * @param x
         *            the value of the independent variable
         * @param y
         *            the values of the dependent variables
         * @param pdjac
         *            an array for the Jacobian
         * @return the Jacobian
         */
	public double[][] jacobian(double x, double[] y, double[] pdjac);
    }
    private transient Jacobian jacobj = null;

    /** Class for solving the linear systems */
    private LU lu = null;

    private double hinit;
    private int method;
    private int numberSteps;
    private int numberFcn;
    private int numberJac;
    private double tEndPrevious;
    private int ido;
    private int isave = 1;
    private double F_HALF;
    private double F_ONE;
    private double F_TWO;
    private double F_THREE;
    private double F_SIX;
    private double F_TEN;
    private double F_ZERO;
    private int neq;
    private double bnd;
    private double crate;
    private double d;
    private double d1;
    private double e;
    private double edn;
    private double epsold;
    private double eup;
    private double hl0;
    private double hold;
    private double pr1;
    private double pr2;
    private double pr3;
    private double r1;
    private double rc;
    private double rh;
    private double rmax;
    private double told;
    private double dd;
    private double dd1;
    private double[] yprime_in_fcnj;
    private int idoub;
    private int ier;
    private int iredo;
    private int iret;
    private int iweval;
    private int j1;
    private int j2;
    private int l;
    private int ldfac;
    private int ldpw;
    private int lmax;
    private int m;
    private int maxder;
    private int meo;
    private int mfold;
    private int mio;
    private int newq;
    private int nold;
    private int nq;
    private int nstepj;
    private int nwk;
    private double[] tq = new double[4];
    private double[] el = new double[13];
    private double t;
    private double tEnd;
    private double h;
    private double hmin;
    private double hmax;
    private double eps;
    private double uround;
    private double hused;
    private double oldl0;
    private double epsj;
    private int intrp1;
    private int intrp2;
    private int iatype;
    private int mf;
    private int jstart;
    private int nfcn;
    private int nje;
    private int meth;
    private int miter;
    private int mtype;
    private int nlc;
    private int nuc;
    private int nstep;
    private int mxfcn;
    private int maxord;
    private int idol;
    private int istop;
    private int usrMiter = SOLVE_CHORD_COMPUTED_JACOBIAN;
    private double ayi;
    private double toutp;
    private double xendpv;
    private double xsave;
    private int ixend;
    private int jer;
    private int ker;
    private int kflag;
    private int lda;
    private int n;
    private int nhcut;
    private int nra;
    private int nipvt;
    private int nmeth;
    private int npw;
    private int istat;
    private int n1rty;

    // Definition of work arrays
    private double[] ytemp = null;
    private double[] error;
    private double[] ewtSave;
    private double[] save1, save2;
    private double[] pw;
    private int[] ipvt;

    /**
     * Constructs an Adams or BDF solver object.
     *
     * @param fcn
     *            A function that computes the value of f(x) for a given value
     *            of y at x.
     */
    public OdeAdamsGear(Function fcn) {
       this.fobj = fcn;
       if (fcn instanceof Jacobian)
           this.jacobj = (Jacobian) fcn;

       tolerance = 1.0e-6;
       inorm = 0;
       hMin = 0.0;
       hInitial = 0.0;
       scale = 1.0;
       hMax = 1.7976931348623E308;
       maxNumberSteps = 500;
       maxord = 5;
       mxfcn = Integer.MAX_VALUE;
       floor = 1.0;
       meth = METHOD_BDF;
       miter = SOLVE_CHORD_COMPUTED_JACOBIAN;
       istop = 0;
       // uround is the double epsilon 2^-52; epsj ≈ 1.49e-8 scales the finite-difference
       // increments.
       uround = 2.2204460492503e-16;
       epsj = Math.sqrt(uround);

       intrp1 = 0;
       intrp2 = 0;

       // Initialization of constants
       F_ZERO = 0.0D;
       F_HALF = 0.5D;
       F_ONE = 1.0D;
       F_TWO = 2.0D;
       F_THREE = 3.0D;
       F_SIX = 6.0D;
       F_TEN = 10.0D;

       istat = 0;
       ker = 0;

       nwk = 0;
       n1rty = 0;
    }

    /**
     * Sets the upper bound on the number of derivative evaluations.
     *
     * @param mxfcn
     *            The upper bound on the number of derivative evaluations.
     *            The default is 2147483647.
     *
     * @exception IllegalArgumentException
     *                If an argument has an illegal value.
     */
    public void setMaximumFunctionEvaluations(int mxfcn) {
	if (mxfcn <= 0)
	    Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotPositive",
		    new Object[]{"maxfcn", new Integer(mxfcn)});

	this.mxfcn = mxfcn;
    }

    /**
     * Sets the method to be used. 1 for Adams; 2 for BDF.
     *
     * @param meth
     *            The method to be used. The default is Backward Differentiation
     *            Formula (BDF) method.
     *
     * @exception IllegalArgumentException
     *                If an argument has an illegal value.
     */
    public void setIntegrationMethod(int meth) {
	if (meth < METHOD_ADAMS || meth > METHOD_BDF)
	    Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotInSet2",
		    new Object[]{"intMethod", new Integer(meth),
		    "METHOD_ADAMS", "METHOD_BDF"});

	this.meth = meth;
    }

    /**
     * Sets the Solve Method used by the Integrator.
     *
     * @param miter
     *            The Solve Method used by the Integrator.
     */
    public void setSolveMethod(int miter) {
	if (miter < SOLVE_FUNCTION_ITERATION || miter > SOLVE_CHORD_COMPUTED_DIAGONAL)
	    Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotInSet4",
		    new Object[]{"solveMethod", new Integer(miter),
                "SOLVE_CHORD_COMPUTED_DIAGONAL",
                "SOLVE_CHORD_COMPUTED_JACOBIAN",
                "SOLVE_CHORD_USER_JACOBIAN",
                "SOLVE_FUNCTION_ITERATION"});

	this.miter = miter;
	// usrMiter keeps the public 1..4 value for getSolveMethod, since miter is shifted on the first
	// solve.
	this.usrMiter = miter;
    }

    /**
     * Sets the maximum allowed order.
     *
     * @param maxord
     *            The maximum allowed order. The default is 5.
     *
     * @exception IllegalArgumentException
     *                If an argument has an illegal value.
     */
    public void setMaxOrder(int maxord) {
	if (maxord <= 0)
	    Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotPositive",
		    new Object[]{"maxOrder", new Integer(maxord)});

	this.maxord = maxord;
    }

    /**
     * Sets the Maximum allowed step size magnitude.
     *
     * @param hMax
     *            The maximum allowed step size magnitude.
     *
     * @exception IllegalArgumentException
     *                If an argument has an illegal value.
     */
    @Override
    public void setMaximumStepsize(double hMax) {
	if (hMax <= 0.0)
	    Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotPositive",
		    new Object[]{"stepsize", new Double(hMax)});

	this.hMax = hMax;
	this.usrMaxStepsize = hMax;
    }

    /**
     * Returns the number of steps taken in the solution of the ODE.
     *
     * @return Number of steps taken in the solution of the ODE.
     */
    public int getNumberOfSteps() {
	return nstep;
    }

    /**
     * Returns the upper bound on the number of derivative evaluations.
     *
     * @return the upper bound on the number of derivative evaluations.
     */
    public int getMaximumFunctionEvaluations() {
	return mxfcn;
    }

    /**
     * Returns the number of function evaluations used in the solution of the
     * ODE.
     *
     * @return Number of function evaluations used in the solution of the ODE.
     */
    public int getNumberOfFcnEvals() {
	return nfcn;
    }

    /**
     * Returns the number of Jacobian evaluations taken in the solution of the
     * ODE.
     *
     * @return Number of Jacobian evaluations taken in the solution of the ODE.
     */
    public int getNumberOfJacobianEvals() {
	return nje;
    }

    /**
     * Returns the method to be used.
     *
     * @return The method to be used, METHOD_ADAMS or METHOD_BDF.
     */
    public int getIntegrationMethod() {
	return meth;
    }

    /**
     * Returns the Solve Method used by the Integrator.
     *
     * @return The Solve Method used by the Integrator, SOLVE_FUNCTION_ITERATION,
     * SOLVE_CHORD_USER_JACOBIAN, SOLVE_CHORD_COMPUTED_JACOBIAN, or
     * SOLVE_CHORD_COMPUTED_DIAGONAL.
     */
    public int getSolveMethod() {
	return usrMiter;
    }

    /**
     * Returns the maximum allowed order.
     *
     * @return The maximum allowed order.
     */
    public int getMaxOrder() {
	return maxord;
    }

    /**
     * Solve the ODE and advances the integration to the next point.
     *
     * @param x
     *            The value of x for which the ODE is to be evaluated.
     * @param xEnd
     *            The value of X to end at.
     * @param y
     *            The value of y evaluated at x.
     *
     * @exception DidNotConvergeException
     *                The maximum allowed number of steps was executed without
     *                attaining the endpoint.
     * @exception MaxFcnEvalsExceededException
     *                The maximum number of function evaluations was exceeded.
     * @exception ToleranceTooSmallException
     *                The tolerance is probably too small.
     * @exception SingularMatrixException
     *                A singular matrix was encountered.
     */
    public void solve(double x, double xEnd, double[] y)
	    throws DidNotConvergeException, MaxFcnEvalsExceededException,
	    ToleranceTooSmallException, SingularMatrixException {
	int n1 = y.length;

	int me = n1;
	int me2 = n1;
	int me3 = n1;
	double[][] yh = new double[8][me];
	if (ytemp == null) {
	    ewtSave = new double[me3];
	}
	double[] ewt = ewtSave;
	double[] acor = new double[me];

	neq = n1;
	this.tEnd = xEnd;
	double tStart = x;
	double tFinal = xEnd;
	n = n1;

	// Defaults to 0.1% of the first interval; 0 to 0.1 gives 1e-4. hinit keeps that value for
	// later calls.
	if (hinit == 0.0) {
	    hinit = 0.001 * Math.abs(tFinal - tStart);
	}

	// ytemp is null only before the first call, so setup runs once and later calls resume from the
	// stored history.
	if (ytemp == null) {
	    t = tStart;
	    iatype = 0;
	    numberSteps = 0;
	    ido = 1;
	    iatype = 0;

	    // The public solve-method constants run 1..4, while miter is used 0-based (0 function
	    // iteration, 1 user Jacobian, 2 computed Jacobian, 3 computed diagonal). This runs only on
	    // the first call; usrMiter keeps the value as given.
	    miter -= 1;

	    // Check type of matrix solver
	    mtype = 0;
	    if (meth == METHOD_ADAMS) {
		nmeth = 13 * n;
	    }
	    else if (meth == METHOD_BDF) {
		nmeth = 6 * n;
	    }

		if (miter == 1 || miter == 2) {
			if (mtype == 0) {
				npw = n * (n + 2);
				if (iatype != 0)
					npw += n * n;
				nipvt = n;
			}
		} else if (miter == 0) {
			npw = n;
			nipvt = 0;
		} else if (miter == 3) {
			npw = 2 * n;
			nipvt = 0;
		}

	    // Work arrays
	    ytemp = new double[nmeth];
	    error = new double[n];
	    save1 = new double[n];
	    save2 = new double[n];

	    pw = new double[npw];
	    ipvt = new int[n];

	    lda = n;

	    ker = 0;

	    // Packs method and iteration into one code. For example, BDF with the computed Jacobian
	    // gives 10*2 + 2 = 22; i4pag splits it again with /10 and the remainder.
	    mf = 10 * meth + miter;
	    tEndPrevious = t;
	    ixend = 0;

	    // Function iteration and the diagonal chord method use no matrix.
	    if (miter == 0 || miter == 3) {
		mtype = -1;
	    }
	    // Initial error weights
	    for (int i = 0; i < n1; i++) {
		ewt[i] = Math.abs(y[i]);
		if (ewt[i] == 0) {
		    ewt[i] = 1.0;
		}
	    }

	    System.arraycopy(y, 0, ytemp, 0, n);
	    t = tStart;
	    hInitial = hinit;
	    if (tEnd - t < 0.) {
		hInitial = -Math.abs(hInitial);
	    }

	    h = hInitial;
	    // A step too small to move t sets ker 33, which solve turns into DidNotConvergeException
	    // on return.
	    if (t + h == t) {
		ker = 33;
	    }

	    hmin = Math.max(Math.abs(hInitial), hMin);
	    // hmax is at most ten times the interval; an interval of 0.1 gives 1.0.
	    hmax = Math.min(Math.abs(t - tEnd) * 10, hMax);
	    eps = tolerance;

	    jstart = 0;
	    nhcut = 0;
	    // i10ag writes only el[0] and el[2..q], and nothing else writes el, so el[1] keeps this
	    // 1.0 at every order. The history update after a good step therefore adds the correction
	    // to block 1 unscaled. With oldl0 = 1, the first rescale of rc is a plain multiply by
	    // el[0].
	    el[0 + 1] = 1.0;
	    oldl0 = 1.;
	    isave = ido;
	}
	// Switch on state variable ido to determine control of the state machine.
	// A continue re-enters the state machine, a break leaves it.

	while (true) {
	    switch (ido) {
		case 1:
		    ido = isave;
		    // intrp1 and intrp2 stay 0 as the constructor sets them, so the continue path runs.
		    if (intrp1 > 0) {
			ido = 4;
			break;
		    }
		    isave = ido;
		    ido = 4;
		    continue;

		// Entered again after the end point of a previous call was reached.
		case 2:
		    // A later call must start where the previous one ended and must end elsewhere;
		    // otherwise i13ag throws IllegalArgumentException.
		    if (ixend != 0 && tStart != tEndPrevious) {
			n1rty = i13ag(14, 0, t, 0., 0.);
			return;
		    }
		    if (ixend != 0 && tFinal == tEndPrevious) {
			n1rty = i13ag(15, 0, tEnd, 0., 0.);
			return;
		    }

		    // Integration has appeared to be done once already. User wants
		    // to continue.
		    ixend = 0;
		    hmax = Math.min(Math.abs(tEnd - toutp) * 10, hMax);
		    // The product is negative while tFinal lies ahead in either direction. For t = 0.05,
		    // tFinal = 0.1 and h = 0.01 it is negative, so stepping continues.
		    if ((t - tFinal) * h < F_ZERO) {
			if (t + h == t) {
			    ker = 33;
			}
			if (intrp1 > 0) {
			    ido = 4;
			    break;
			}
			isave = ido;
			ido = 4;
			continue;
		    }
		    // The end point has been passed, interpolate the output.
		    i9pag(n, tFinal, ytemp, y);
		    ido = 2;
		    tEndPrevious = tFinal;
		    ixend = 1;
		    toutp = tFinal;
		    break;

		case 3:
		    ido = isave;
		    break;

		case 4:
		    ido = isave;
		    if (ido == 7)
			tStart = xsave;

		    // Let the caller examine the step: 1 before the step,
		    // 2 after a successful step, 3 after a failed step.
		    examineStep(1, t, ytemp);

		    // Calculate one step.
		    i4pag(fobj, n1, ytemp, ewt, error, save1, save2, pw, ipvt);

		    // If user set istop to step termination value, then exit.
		    if (istop == 1)
			break;

		    if (ido == 7) {
			xsave = tStart;
			break;
		    }

		    // Check number of steps taken during this problem.
		    if (nstep >= maxNumberSteps) {
			n1rty = i13ag(43, maxNumberSteps, 0.0, 0.0, 0.0);
			break;
		    }

		    // Check number of derivative evaluations during this problem.
		    if (mxfcn > 0 && nfcn >= mxfcn) {
			i13ag(42, mxfcn, 0., 0., 0.);
			break;
		    }

		    // Check for error tolerance too small.
		    if (kflag == -2) {
			i13ag(41, 0, t, 0.0, 0.0);
			System.arraycopy(ytemp, 0, y, 0, n);
			toutp = t;
			break;
		    }

		    if (kflag != 0) {
			// Failed step
			examineStep(3, t, ytemp);

			if (kflag != -1 && kflag != -3) {
			    System.arraycopy(ytemp, 0, y, 0, n);
			    toutp = t;
			    break;
			}

			// The step size could not be reduced any further.
			if (nhcut == 10) {
			    if (kflag == -1) {
				n1rty = i13ag(43, maxNumberSteps, 0.0, 0.0, 0.0);
				break;
			    }
			    n1rty = i13ag(43, maxNumberSteps, 0.0, 0.0, 0.0);
			    jer = 133;
			    break;
			}
			if (intrp2 > 0) {
			    ido = 6;
			    break;
			}
			isave = ido;
			ido = 6;
			continue;
		    }

		    // Good step
		    examineStep(2, t, ytemp);
		    if (intrp2 > 0) {
			ido = 5;
			break;
		    }
		    // fall through

		case 5:
		    ido = isave;
		    // Check whether the accuracy asked for is attainable with
		    // the machine precision.
		    d = F_ZERO;
		    for (int i = 1; i <= n; i++) {
			ayi = (Math.abs(ytemp[i - 1]));
			ewt[i - 1] = (Math.max(ewt[i - 1], ayi));
		    }
		    dd = vnorm(ytemp, ytemp, ewt);
		    d = dd * dd;
		    // The squared norm is scaled by (uround/tolerance)^2 and compared with n. A larger
		    // value means the tolerance cannot be met at this precision.
		    d = d * (uround / tolerance) * (uround / tolerance);
		    if (d > n) {
			n1rty = i13ag(44, 0, t, h, tolerance);
			kflag = -2;
			System.arraycopy(ytemp, 0, y, 0, n);
			toutp = t;
		    }
		    else {
			if ((t - tFinal) * h < F_ZERO) {
			    // Continue on.
			    if (t + h == t) {
				// The step size is so small that the new t value
				// is identical to the old one.
				ker = 33;
			    }
			    if (intrp1 > 0) {
				ido = 4;
				break;
			    }
			    isave = ido;
			    ido = 4;
			    continue;
			}
			// The end point has been passed, interpolate the output.
			i9pag(n, tFinal, ytemp, y);
			ido = 2;
			tEndPrevious = tFinal;
			ixend = 1;
			toutp = tFinal;
		    }
		    break;

		case 6:
		    ido = isave;
		    // Return here on a failed step.
		    // Reduce the step size by 10 and try to take the step again.
		    nhcut++;
		    // hmin drops with h so the smaller step can pass the hmin test, but it never drops
		    // below the user's hMin. Ten such cuts are allowed.
		    hmin = Math.max(hmin * 0.1, hMin);
		    h = h * 0.1;
		    // jstart = -1 skips re-initialisation in i4pag, so the stored history is rescaled from
		    // the old step to the new one.
		    jstart = -1;
		    if (t + h == t) {
			ker = 33;
		    }
		    if (intrp1 > 0) {
			ido = 4;
			break;
		    }
		    isave = ido;
		    ido = 4;
		    continue;

		default:
		    continue;
	    }

	    if (ido >= 4)
		System.arraycopy(ytemp, 0, y, 0, n);

	    // The next call starts from the last successful step, or from h after a failure.
	    hInitial = hused;
	    if (kflag != 0) {
		hInitial = h;
	    }

	    // Now set error conditions
	    if (n1rty < 3 && ker == 33) {
		n1rty = i13ag(43, maxNumberSteps, 0., 0., 0.);
	    }
	    return;
	}
    }

    // i9pag interpolates the solution at tout from the history array.
    private void i9pag(int me3, double tout, double[] yh, double[] yout) {
    int j;
    double s;
    int j1;
    double sPow;

    System.arraycopy(yh, 0, yout, 0, me3);
    j1 = jstart + 1;
    // s is the fraction of the last step back to tout, and block j is weighted by s^j. For t =
    // 1.0, h = 0.1 and tout = 0.95, s = -0.5.
    s = (tout - t) / h;
    sPow = 1.0;
    for (j = 2; j <= j1; j++) {
	sPow = sPow * s;
	// Daxpy
	BLAS.axpy(me3, sPow, yh, (j - 1) * me3, yout, 0);
    }
}

    /**
     * Takes one integration step. The history array yh is updated in place.
     */
    private void i4pag(Function fcn, int nold, double[] yh, double ewt[],
	    double acor[], double y[], double[] savf, double[] wm, int[] iwm)
	    throws SingularMatrixException, DidNotConvergeException {
	this.fobj = fcn;

	int state = 5;

	while (true) {
	    switch (state) {
		case 5:
		kflag = 0;
		told = t;
		if (jstart > 0) {
		    state = 60;
		    continue;
		}
		if (jstart == 0) {
		    // First call: set pointers into work space and compute
		    // the initial derivatives.
		    if (mtype == 0) {
			// nwk is the 1-based start in wm of the saved f(t, y), just past the matrix. For n = 3
			// with a full matrix, nwk = 10: the matrix fills wm[0..8] and the derivative fills
			// wm[9..11], inside the n*(n+2) = 15 entries sized in solve.
			nwk = nold * nold + 1;
		    }
		    else if (mtype == 1) {
			ldpw = nuc + nlc + 1;
			ldfac = 2 * nlc + nuc + 1;
			nwk = ldfac * nold + 1;
		    }
		    else if (mtype == 2) {
			nwk = nold * nold + 1;
		    }
		    else if (mtype == 3) {
			ldpw = nuc + 1;
			nwk = nold * (nuc + 1) + 1;
		    }
		    else if (miter == 3) {
			nwk = nold + 1;
		    }
		    else {
			nwk = 1;
		    }

		    int nnwk = nwk + nold + nold;
		    // Store initial derivatives into work space.
			double[] ytmp = new double[neq];
			System.arraycopy(yh, 0, ytmp, 0, neq);
			// Whatever f leaves in its argument is copied back into block 0. Block 1 then holds h
			// times the derivative, which the predictor and the interpolation build on.
			y = fobj.f(t, ytmp);
			System.arraycopy(ytmp, 0, yh, 0, neq);

		    for (int j = 1; j <= nold; j++) {
			yh[1 * nold + (j - 1)] = h * y[j - 1];
		    }

		    meth = mf / 10;
		    miter = mf - 10 * meth;
		    nq = 1;
		    l = 2;
		    idoub = 3;
		    // Starts at order 1. idoub = 3 holds off any order change for the first steps. rmax =
		    // 1e4 lets the first step-size change grow that far; after a good step it drops to 10,
		    // and after a failure to 2.
		    rmax = 1.0E4;
		    rc = F_ZERO;
		    crate = F_ONE;
		    hold = h;
		    mfold = mf;
		    nstep = 0;
		    nstepj = 0;
		    // Increment number of function evaluations used by driver.
		    nfcn = 1;
		    nje = 0;
		    iret = 3;
		    state = 20;
		    continue;
		}

		// After solve cut the step (jstart = -1) with nothing else changed, only the history needs
		// rescaling. Setting rh = h/hold and putting h back to hold lets state 40 set h = hold*rh.
		// For example, hold 0.01 and h 0.001 give rh 0.1, and block j is scaled by 0.1^j.
		if (mf == mfold) {
		    if (eps == epsold && nold == this.nold) {
			if (h == hold) {
			    state = 60;
			    continue;
			}
			// If h changed, rh must be updated.
			rh = h / hold;
			h = hold;
			iredo = 3;
			state = 40;
			continue;
		    }
		    if (nold == this.nold) {
			iweval = miter;
		    }
		    iret = 1;
		    state = 30;
		    continue;
		}

		    // Store old values of meth and miter
		    meo = meth;
		    mio = miter;
		    // Decode new method and iteration flags.
		    meth = mf / 10;
		    miter = mf / 10;
		    miter = mf - miter * 10;
		    mfold = mf;
		    if (miter != mio) {
			iweval = miter;
		    }

		    if (meth == meo) {
			if (eps == epsold && nold == this.nold) {
			    if (h == hold) {
				state = 60;
				continue;
			    }
			    // If h changed, rh must be updated.
			    rh = h / hold;
			    h = hold;
			    iredo = 3;
			    state = 40;
			    continue;
			}
			if (nold == this.nold) {
			    iweval = miter;
			}

			iret = 1;
			state = 30;
			continue;
		    }

		    // Change in meth has been requested.
		    idoub = l + 1;
		    iret = 1;
		    // fall through

		case 20:
		// Set the method coefficients for the current order.
		maxder = i10ag(meth, nq, el, tq);
		// lmax is one more than the highest order used. BDF (limit 5) with maxord 5 gives 6; Adams
		// (limit 12) with the default maxord also gives 6. Block lmax-1 of yh holds the value
		// saved for the order-increase estimate.
		lmax = Math.min(maxder, maxord) + 1;
		// rc is h*el[0] relative to its value when the iteration matrix was formed. It is rescaled
		// when el[0] changes with the order, so the drift test in state 60 stays valid.
		rc = rc * el[0] / oldl0;
		oldl0 = el[0];
		// fall through

		case 30:
		// Squared thresholds, scaled by n, for lowering the order, keeping it, raising it, and
		// corrector convergence. For example, n = 2, eps = 1e-6 and tq[1] = 12 give e =
		// 2*(1.2e-5)^2 = 2.88e-10.
		edn = nold * Math.pow(tq[0] * eps, 2.0D);
		e = nold * Math.pow(tq[1] * eps, 2.0D);
		eup = nold * Math.pow(tq[2] * eps, 2.0D);
		bnd = nold * Math.pow(tq[3] * eps, 2.0D);

		epsold = eps;
		this.nold = nold;

		if (iret == 1) {
		    if (h == hold) {
			state = 60;
			continue;
		    }
		    rh = h / hold;
		    h = hold;
		    iredo = 3;
		}
		else if (iret == 2) {
		    rh = Math.max(rh, hmin / Math.abs(h));
		}
		else if (iret == 3) {
		    state = 60;
		    continue;
		}
		// fall through

		case 40:
		// Rescale the history array for the new step size.
		rh = Math.min(rh, hmax / Math.abs(h));
		rh = Math.min(rh, rmax);
		r1 = F_ONE;
		for (int j = 2; j <= l; j++) {
		    r1 = r1 * rh;
		    BLAS.scal(nold, r1, yh, (j - 1) * nold, 1);
		}
		h = Math.min(h * rh, hmax);
		rc = rc * rh;
		idoub = l + 1;
		// iredo is 0 only when a successful step chose the new h. The history is then ready, and
		// the next call goes straight to the predictor.
		if (iredo == 0) {
		    rmax = F_TEN;
		    hold = h;
		    jstart = nq;
		    return;
		}
		// fall through

		case 60:
		// The matrix is re-formed when h*el[0] has moved more than 30% from the value it was built
		// with, or after 20 steps.
		if (Math.abs(rc - F_ONE) > 0.3 || nstep >= nstepj + 20) {
		    iweval = miter;
		}

		// Predict: advance yh array by a step.
		t = t + h;

		// Repeated adding multiplies the history by a Pascal triangle, advancing it by one step.
		// For nq = 2 with blocks a, b, c it gives a+b+c, b+2c, c. The same loop with subtraction
		// undoes it exactly after a failure.
		for (int j = 1; j <= nq; j++) {
		    for (int k = j; k <= nq; k++) {
			int i21 = nq + j - k;
			for (int i2 = 1; i2 <= nold; i2++) {
			    yh[(i21 - 1) * nold + (i2 - 1)] = yh[(i21 - 1) * nold + (i2 - 1)] + yh[(i21) * nold + (i2 - 1)];
			}
		    }
		}
		// fall through

		case 100:
		{
		// Starting the corrector iteration.
		m = 0;

		double[] ytmp = new double[neq];
		if (iatype == 0) {
		    System.arraycopy(yh, 0, ytmp, 0, neq);
		    savf = fobj.f(t, ytmp);
		    System.arraycopy(ytmp, 0, yh, 0, neq);
		    System.arraycopy(savf, 0, wm, nwk - 1, nold);
		}
		else {
		    System.arraycopy(yh, 0, ytmp, 0, neq);
		    fobj.f(t, ytmp);
		    System.arraycopy(ytmp, 0, yh, 0, neq);
		}
		}
		// fall through

		case 110:
		{
		if ((iatype == 1) || (iatype == 2)) {
		    System.arraycopy(wm, nwk - 1, savf, 0, nold);
		}
		BLAS.set(nold, F_ZERO, acor, 0, 1);
		// increment number of function evaluations used by driver.
		nfcn += 1;
		// Returning here leaves solve to raise MaxFcnEvalsExceededException through i13ag(42).
		if (mxfcn > 0 && nfcn >= mxfcn) {
		    return;
		}

		if (iweval > 0) {
		    // Re-evaluate the iteration matrix.
		    iweval = 0;
		    rc = F_ONE;
		    nje = nje + 1;
		    nstepj = nstep;
		    if (mtype == 0) {
			BLAS.set(nold * nold, F_ZERO, wm, 0, 1);
		    }

		    double[] ytmp = new double[neq];
		    if (miter == 1) {
			System.arraycopy(yh, 0, ytmp, 0, neq);
			double[][] pd = jacobj.jacobian(t, ytmp, new double[nold * nold]);
			// Column j of the Jacobian goes to block j of wm, as i5pag stores it.
			for (int j = 0; j < nold; j++) {
			    for (int i = 0; i < nold; i++) {
				wm[j * nold + i] = pd[i][j];
			    }
			}
		    }
		    else if (miter == 2) {
			if (mtype == 0 || mtype == 2) {
				double[] bn = new double[nold];
				System.arraycopy(wm, nwk - 1, bn, 0, nold);
			    i5pag (fobj, nold, wm, y, bn, yh, ewt);
			    System.arraycopy(bn, 0, wm, nwk - 1, nold);
			}
		    }
		    else if (miter == 3) {
			// Diagonal approximation of the Jacobian.
			ier = i7pag ( fobj, nold, wm, y, savf, yh, ewt );
			if (ier == 2) {
			    state = 260;
			    continue;
			}
			state = 180;
			continue;
		    }
		    if (mtype == 0 || mtype == 2) {
			// Form I - h*el(0)*J.
			BLAS.scal(nold * nold, -h * el[0], wm, 0, 1);
		    }

		    // A stride of n + 1 walks the diagonal; for n = 3 it touches wm[0], wm[4] and wm[8].
		    // Adding 1 there completes I - h*el[0]*J.
		    if (iatype == 0 && (mtype == 0 || mtype == 2)) {
			BLAS.add(nold, F_ONE, wm, 0, nold + 1);
		    }
		    if (mtype == 0) {
			// Decompose the iteration matrix.
			double[][] nWK = new double[nold][nold];
			for (int ik = 0; ik < nold; ik++) {
				System.arraycopy(wm, nold * (ik), nWK[ik], 0, nold);
			}
			try {
			    lu = new LU(nWK);
			}
			catch (Exception e) {
			    throw new SingularMatrixException("BSpline.SingularMatrix", null);
			}
			int[] ipvtrow = lu.ipvt;
			double[][] r2K = lu.factor;
			for (int ik = 0; ik < nold; ik++) {
				System.arraycopy(r2K[ik], 0, wm, nold * (ik), nold);
			}
		    }

		    if (n1rty != 0) {
			state = 260;
			continue;
		    }
		}
		}
		// fall through

		case 180:
		// Corrector: form the residual and solve for the correction.
		for (int j = 1; j <= nold; j++) {
		    // Forms the corrector residual h*f(t, y) - block 1 - acor, completed by the axpy
		    // below.
		    y[j - 1] = -yh[1 * nold + (j - 1)] - acor[j - 1];
		}
		// Daxpy
		BLAS.axpy(nold, h, savf, 0, 1, y, 0, 1);

		if (miter != 1 && miter != 2) {
		    if (miter == 3) {
			ier = i8pag ( fobj, nold, wm, y, yh );
			if (ier == 3) {
			    iweval = miter;
			    state = 100;
			    continue;
			}
		    }
		}
		else if (mtype == 0) {
		    int job = 1;
		    // wm stores column j of the matrix as block j, and copying blocks into the rows of nWK
		    // factors the transpose. The transposed solve therefore applies I - h*el[0]*J itself.
		    y = lu.solveTranspose(y);
		}
		// fall through

		case 200:
		this.dd = vnorm(y, yh, ewt);
		d = this.dd * this.dd;
		for (int j = 1; j <= nold; j++) {
		    acor[j - 1] = acor[j - 1] + y[j - 1];
		    // y becomes the predicted block 0 plus el[0] times the accumulated correction.
		    y[j - 1] = yh[j - 1] + el[0] * acor[j - 1];
		}
		// Estimate the convergence rate after the first iterate.
		if (m != 0) {
		    // crate tracks the ratio of successive squared correction norms and falls by at most
		    // 10% per iterate, so one good ratio does not hide slow progress.
		    crate = Math.max(0.9 * crate, d / d1);
		}

		// Below crate 0.5 the test loosens in proportion; crate 0.1 lets d reach 5*bnd.
		if ((d * Math.min(F_ONE, F_TWO * crate)) <= bnd) {
		    // The corrector has converged.
		    if (miter != 0) {
			// iweval = -1 marks the matrix as current. If a later corrector stalls, the matrix is
			// re-formed once before the step is cut.
			iweval = -1;
		    }
		    nfcn += m;
		    if (mxfcn > 0 && nfcn >= mxfcn) {
			return;
		    }
		    this.dd = vnorm(acor, yh, ewt);
		    d = this.dd * this.dd;

		    if (d <= e) {
			// The step was successful: update yh.
			kflag = 0;
			iredo = 0;
			nstep = nstep + 1;
			hused = h;
			// Block j of yh gains el[j]*acor for j < l.
			BLAS.ger(nold, l, F_ONE, acor, 0, 1, el, 0, 1, yh, 0, nold);
			// idoub counts steps until an order change may be considered. When it reaches 1, acor
			// is kept in block lmax-1 so the next step can estimate the next higher derivative
			// from the difference.
			if ((idoub > 1)) {
			    idoub = idoub - 1;
			    if ((idoub <= 1 && l < lmax)) {
				// Store a new column of yh.
				System.arraycopy(acor, 0, yh, (lmax - 1) * nold, nold);
			    }
			    hold = h;
			    jstart = nq;
			    return;
			}

			if (l < lmax) {
			    for (int j = 1; j <= nold; j++) {
				wm[nwk + j - 2] = acor[j - 1] - yh[(lmax - 1) * nold + (j - 1)];
			    }

			    double[] diff = new double[nold];
			    System.arraycopy(wm, nwk - 1, diff, 0, nold);
			    dd1 = vnorm(diff, yh, ewt);
			    d1 = dd1 * dd1;
			    // pr1, pr2 and pr3 are reciprocal step ratios for orders nq-1, nq and nq+1, and
			    // the smallest wins. The factors 1.3, 1.2 and 1.4 make raising the order the
			    // hardest choice. The tiny addends keep each ratio positive when d is zero.
			    pr3 = 1.4E+00 * Math.pow(d1 / eup, F_HALF / (l + 1)) + 1.4E-06;
			}
			else {
			    pr3 = 1.0E+20;
			}
		    }
		    else {
			// The error test failed: restore yh.
			kflag = kflag - 1;
			t = told;
			for (int j = 1; j <= nq; j++) {
			    for (int k = j; k <= nq; k++) {
				int i21 = nq + j - k;
				for (int i2 = 1; i2 <= nold; i2++) {
				    yh[(i21 - 1) * nold + (i2 - 1)] -= yh[(i21) * nold + (i2 - 1)];
				}
			    }
			}
			rmax = F_TWO;
			// The 1.00001 factor lets an h that was rounded at hmin still count as hmin.
			if (Math.abs(h) <= hmin * 1.00001) {
			    kflag = -1;
			    hold = h;
			    jstart = nq;
			    return;
			}

			if (kflag <= -3) {
			    // Repeated failures: restart at order 1.
			    if (kflag == -7) {
				kflag = -2;
				hold = h;
				jstart = nq;
				return;
			    }

			    // From the third failure on, h is cut by up to ten but not below hmin, and block 1
			    // is rebuilt from a fresh derivative. At kflag -7 the step gives up and reports
			    // -2.
			    rh = Math.max(hmin / Math.abs(h), 0.1);
			    h = Math.min(h * rh, hmax);

			    double[] ytmp = new double[neq];
			    System.arraycopy(yh, 0, ytmp, 0, neq);
			    y = fobj.f(t, ytmp);
			    System.arraycopy(ytmp, 0, yh, 0, neq);
			    // increment number of function evaluations used by driver.
			    nfcn += 1;
			    if (mxfcn > 0 && nfcn >= mxfcn) {
				return;
			    }
			    for (int j = 1; j <= nold; j++) {
				yh[1 * nold + (j - 1)] = h * y[j - 1];
			    }
			    iweval = miter;
			    idoub = 10;
			    if (nq == 1) {
				state = 60;
				continue;
			    }
			    nq = 1;
			    l = 2;
			    iret = 3;
			    state = 20;
			    continue;
			}
			iredo = 2;
			pr3 = 1.0E20;
		    }

		    // Step size ratios for the same, lower and higher order.
		    pr2 = 1.2D+00 * Math.pow(d / e, F_HALF / l) + 1.2E-06;
		    pr1 = 1.0E20;
		    if (nq != 1) {
			double[] nyh = new double[nold];
			System.arraycopy(yh, (l - 1) * nold, nyh, 0, nold);
			dd = vnorm(nyh, yh, ewt);
			d = dd * dd;
			pr1 = 1.3E+00 * Math.pow(d / edn, F_HALF / nq) + 1.3E-06;
		    }

		    if (pr3 > pr2) {
			if (pr2 > pr1) {
			    // Decrease the order.
			    newq = nq - 1;
			    rh = F_ONE / pr1;
			    // After a failure, lowering the order may not enlarge the step.
			    if (kflag != 0) {
				rh = Math.min(rh, F_ONE);
			    }
			}
			else {
			    newq = nq;
			    rh = F_ONE / pr2;
			}
		    }
		    else if (pr3 < pr1) {
			// Increase the order.
			newq = l;
			rh = F_ONE / pr3;
			// Raising the order is worth it only if the step grows by at least 10%. Otherwise h
			// and the order stay, and idoub = 10 waits ten steps before the next try. Block l
			// receives acor*el[l-1]/l as the new highest term.
			if (rh >= 1.1) {
			    for (int j = 1; j <= nold; j++) {
				yh[newq * nold + (j - 1)] = acor[j - 1] * el[l - 1] / l;
			    }
			    nq = newq;
			    l = nq + 1;
			    iret = 2;
			    state = 20;
			    continue;
			}
			idoub = 10;
			hold = h;
			jstart = nq;
			return;
		    }

		    // The same 10% rule applies after a success at the same or lower order.
		    if (kflag == 0 && rh < 1.1) {
			idoub = 10;
			hold = h;
			jstart = nq;
			return;
		    }
		    if (newq == nq) {
			rh = Math.max(rh, hmin / Math.abs(h));
			state = 40;
			continue;
		    }
		    nq = newq;
		    l = nq + 1;
		    iret = 2;
		    state = 20;
		    continue;
		}

		// Not yet converged: iterate again.
		d1 = d;
		m = m + 1;
		// At most three corrector iterates (m = 0, 1, 2) are taken per matrix.
		if (m < 3) {
		    double[] rn = new double[neq];
		    System.arraycopy(y, 0, rn, 0, neq);
		    savf = fobj.f(t, rn);
		    System.arraycopy(rn, 0, y, 0, neq);
		    state = 180;
		    continue;
		}
		nfcn += 2;
		if (mxfcn > 0 && nfcn >= mxfcn) {
		    return;
		}
		if (iweval == -1) {
		    iweval = miter;
		    state = 100;
		    continue;
		}
		// fall through

		case 260:
		// The corrector failed to converge: restore yh and retry with
		// a smaller step.
		rmax = F_TWO;
		t = told;
		for (int j = 1; j <= nq; j++) {
		    for (int k = j; k <= nq; k++) {
			int i21 = nq + j - k;
			for (int i2 = 1; i2 <= nold; i2++) {
			    yh[(i21 - 1) * nold + (i2 - 1)] -= yh[(i21) * nold + (i2 - 1)];
			}
		    }
		}
		if (Math.abs(h) <= hmin * 1.00001) {
		    kflag = -3;
		    hold = h;
		    jstart = nq;
		    return;
		}
		// Cuts the step by four, but not below hmin.
		rh = 0.25;
		iredo = 1;
		rh = Math.max(rh, hmin / Math.abs(h));
		state = 40;
		// This break leaves only the switch; the loop resumes at state 40.
		break;

		default:
		break;
	    }
	}
    }

    /**
     * Computes a finite-difference approximation of the Jacobian.
     */
    private void i5pag(Function fcn, int n1, double[] BN, double[] d, double[] ay, double[] x, double[] ewt) {
	int i;

	// increment number of function evaluations used by Jacobian.
	nfcn = nfcn + n1;
	double term = Math.abs(h) * BLAS.nrm2(n1, ay, 0, 1) * 1000 * uround;
	for (int j = 1; j <= n1; j++) {
	    double yj = x[j - 1];
	    // The column increment is sqrt(uround) ≈ 1.49e-8 times max(ewt, |y_j|), with a floor that
	    // grows with |h| and the norm of f. For example, y_j = 2 with ewt 2 gives about 2.98e-8.
	    // All n evaluations are counted up front, and y_j is restored after each column.
	    double aj = Math.max(epsj * Math.max(ewt[j - 1], Math.abs(x[j - 1])), term);

	    x[j - 1] = x[j - 1] + aj;
	    double[] ytmp = new double[neq];
	    System.arraycopy(x, 0, ytmp, 0, neq);
	    double[] y = fcn.f(t, ytmp);
	    System.arraycopy(ytmp, 0, x, 0, neq);

	    // Store column j
	    for (i = 1; i <= n1; i++) {
		BN[(j - 1) * n1 + (i - 1)] = (y[i - 1] - ay[i - 1]) / aj;
	    }
	    x[j - 1] = yj;
	}
	return;
    }

    // Computes a diagonal approximation of the iteration matrix.
    // Returns 2 if the matrix is singular.
    private int i7pag(Function fcn, int n1, double[] d, double[] y, double[] ay, double[] x, double[] ewt) {
	int ier;

	ier = 0;

	for (int j = 1; j <= n1; j++) {
	    // Moves the trial point from block 0 along h*f - block 1, scaled by 0.1*el[0]. Each
	    // component's difference quotient then gives its diagonal entry 0.1*yj/zj.
	    d[j - 1] = x[j - 1] + el[0] * 0.1D *
		    (h * ay[j - 1] - x[1 * n1 + (j - 1)]);
	}
	double[] ytmp = new double[neq];
	System.arraycopy(d, 0, ytmp, 0, neq);
	double[] z = fcn.f(t, ytmp);
	System.arraycopy(ytmp, 0, d, 0, neq);

	nfcn += 1;
	hl0 = h * el[0];

	for (int j = 1; j <= n1; j++) {
	    double yj = h * ay[j - 1] - x[1 * n1 + (j - 1)];
	    double zj = (yj * 0.1D) - h * (z[j - 1] - ay[j - 1]);
	    // Components that barely change get a unit entry and no correction. A zero zj returns 2,
	    // which the caller treats as a corrector failure.
	    if (Math.abs(yj) < uround*ewt[j-1]) {
		d[j - 1] = F_ONE;
		z[j - 1] = F_ZERO;
	    }
	    else if (Math.abs(zj) == F_ZERO) {
		// Singular matrix
		return (2);
	    }
	    else {
		d[j - 1] = 0.1D * yj / zj;
		z[j - 1] = d[j - 1] * yj;
	    }
	}
		return ier;
    }

    // Rescales the diagonal iteration matrix for the current h*el(0) and
    // applies it to y. Returns 3 if the matrix is singular.
    private int i8pag(Function fcn, int n1, double[] d, double[] y, double[] x) {
	int ier = 0;

	double hl00 = hl0;
	hl0 = h * el[0];
	if (hl0 != hl00) {
	    double ah = hl0 / hl00;
	    for (int j = 1; j <= n1; j++) {
		// If 1/d = 1 - hl0_old*J_jj, then 1/d_new = 1 - ah*(1 - 1/d). For example, d = 0.5 and ah
		// = 2 give b = 3 and d = 1/3.
		double b = F_ONE - ah * (F_ONE - F_ONE / d[j - 1]);
		if (Math.abs(b) == F_ZERO) {
		    ier = 3; // Singular matrix due to bad scaling
		    return ier;
		}
		d[j - 1] = F_ONE / b;
	    }
	}
	// Scale the solution.
	for (int j = 1; j <= n1; j++) {
	    y[j - 1] = y[j - 1] * d[j - 1];

	}
	return ier;
    }

    /**
     * Sets the method coefficients and the error constants for the given
     * method and order.
     *
     * @param method
     *            method flag 1 for Adams methods, 2 for BDF
     * @param q
     *            current order
     * @param el
     *            coefficients of the method
     * @param tq
     *            error constants
     * @return the maximum order of the method
     */
    private int i10ag(int method, int q, double[] el, double[] tq) {
	// c holds the method coefficients, 13 per order and 156 per method;
	// b holds the error constants, 3 per order and 36 per method.
	int[] maxOrds = {12, 5};
	double[] b = new double[72];
	double[] c = new double[312];

	c[0] = 1.;
	c[13] = 0.5;
	c[15] = 0.5;
	c[26] = 0.4166666666666667;
	c[28] = 0.75;
	c[29] = 0.16666666666666666;
	c[39] = 0.375;
	c[41] = 0.9166666666666666;
	c[42] = 0.3333333333333333;
	c[43] = 0.041666666666666664;
	c[52] = 0.3486111111111111;
	c[54] = 1.0416666666666667;
	c[55] = 0.4861111111111111;
	c[56] = 0.10416666666666667;
	c[57] = 0.008333333333333333;
	c[65] = 0.3298611111111111;
	c[67] = 1.1416666666666666;
	c[68] = 0.625;
	c[69] = 0.17708333333333334;
	c[70] = 0.025;
	c[71] = 0.001388888888888889;
	c[78] = 0.31559193121693124;
	c[80] = 1.225;
	c[81] = 0.7518518518518519;
	c[82] = 0.2552083333333333;
	c[83] = 0.04861111111111111;
	c[84] = 0.004861111111111111;
	c[85] = 0.0001984126984126984;
	c[91] = 0.30422453703703706;
	c[93] = 1.2964285714285715;
	c[94] = 0.8685185185185185;
	c[95] = 0.33576388888888886;
	c[96] = 0.07777777777777778;
	c[97] = 0.010648148148148148;
	c[98] = 0.0007936507936507937;
	c[99] = 2.48015873015873e-05;
	c[104] = 0.2948680004409171;
	c[106] = 1.3589285714285715;
	c[107] = 0.9765542328042328;
	c[108] = 0.4171875;
	c[109] = 0.11135416666666667;
	c[110] = 0.01875;
	c[111] = 0.0019345238095238096;
	c[112] = 0.00011160714285714285;
	c[113] = 2.7557319223985893e-06;
	c[117] = 0.2869754464285714;
	c[119] = 1.414484126984127;
	c[120] = 1.0772156084656084;
	c[121] = 0.49856701940035275;
	c[122] = 0.1484375;
	c[123] = 0.02906057098765432;
	c[124] = 0.003720238095238095;
	c[125] = 0.00029968584656084654;
	c[126] = 1.3778659611992945e-05;
	c[127] = 2.755731922398589e-07;
	c[130] = 0.2801895964439367;
	c[132] = 1.4644841269841269;
	c[133] = 1.1715145502645503;
	c[134] = 0.5793581900352733;
	c[135] = 0.1883228615520282;
	c[136] = 0.041430362654320985;
	c[137] = 0.00621114417989418;
	c[138] = 0.0006252066798941799;
	c[139] = 4.041740152851264e-05;
	c[140] = 1.515652557319224e-06;
	c[141] = 2.505210838544172e-08;
	c[143] = 0.2742655400315991;
	c[145] = 1.5099386724386725;
	c[146] = 1.2602711640211641;
	c[147] = 0.6592341820987654;
	c[148] = 0.23045800264550265;
	c[149] = 0.05569724610523222;
	c[150] = 0.009439484126984128;
	c[151] = 0.001119274966931217;
	c[152] = 9.093915343915344e-05;
	c[153] = 4.822530864197531e-06;
	c[154] = 1.5031265031265032e-07;
	c[155] = 2.08767569878681e-09;
	c[156] = 1.0;
	c[169] = 2. / 3.;
	c[171] = 0.3333333333333333;
	c[182] = 6. / 11.;
	c[184] = 6. / 11.;
	c[185] = 0.09090909090909091;
	c[195] = 0.48;
	c[197] = 0.7;
	c[198] = .2;
	c[199] = .02;
	c[208] = 0.43795620437956206;
	c[210] = 0.8211678832116789;
	c[211] = 0.3102189781021898;
	c[212] = 0.05474452554744526;
	c[213] = 0.0036496350364963502;
	b[0] = F_ZERO;
	b[1] = F_TWO;
	b[2] = 12.;
	b[3] = F_ONE;
	b[4] = 12.;
	b[5] = 24.;
	b[6] = F_TWO;
	b[7] = 24.;
	b[8] = 37.89473684210526;
	b[9] = F_ONE;
	b[10] = 37.89473684210526;
	b[11] = 53.333333333333336;
	b[12] = 0.3157894736842105;
	b[13] = 53.333333333333336;
	b[14] = 70.0811123986095;
	b[15] = 0.07407407407407407;
	b[16] = 70.0811123986095;
	b[17] = 87.97090909090909;
	b[18] = 0.013904982618771726;
	b[19] = 87.97090909090909;
	b[20] = 106.87715371248491;
	b[21] = 0.002181818181818182;
	b[22] = 106.87715371248491;
	b[23] = 126.70169864352927;
	b[24] = 0.00029452478426059554;
	b[25] = 126.70169864352927;
	b[26] = 147.36547407683838;
	b[27] = 3.4915591557409964e-05;
	b[28] = 147.36547407683838;
	b[29] = 168.80325412117318;
	b[30] = 3.691815828844957e-06;
	b[31] = 168.80325412117318;
	b[32] = 190.96020155120064;
	b[33] = 3.524064515049077e-07;
	b[34] = 190.96020155120064;
	b[35] = F_ZERO;
	b[36] = F_ONE;
	b[37] = F_TWO;
	b[38] = F_THREE;
	b[39] = F_ONE;
	b[40] = 4.5;
	b[41] = F_SIX;
	b[42] = F_HALF;
	b[43] = 7.333333333333333;
	b[44] = 9.166666666666666;
	b[45] = 0.16666666666666666;
	b[46] = 10.416666666666666;
	b[47] = 12.5;
	b[48] = 0.041666666666666664;
	b[49] = 13.7;
	b[50] = 15.983333333333333;

	maxder = maxOrds[method - 1];
	// For BDF at order 2, el[0] comes from c[13 + 156] = c[169], and el[2..q] from the entries
	// starting two past it.
	el[0] = c[0 + (q - 1) * 13 + (method - 1) * 156];
	int ic1 = 0 + 2 + (q - 1) * 13 + (method - 1) * 156;
	for (int i = 0; i < q - 1; i++) {
	    el[i + 2] = c[ic1];
	    ic1 += 1;
	}

	// For BDF at order 2, tq[0..2] come from b[39..41]. tq[3] is derived from tq[1] below.
	int ib = 0 + (q - 1) * 3 + (method - 1) * 36;
	for (int i = 0; i < 3; i++) {
	    tq[i] = b[ib];
	    ib += 1;
	}

	tq[3] = F_HALF * tq[1] / (q + 2);
	
	return maxder;
    }

    private int i13ag (int ny, int narg, double tload, double dly, double ers)
    throws DidNotConvergeException, MaxFcnEvalsExceededException,
    ToleranceTooSmallException {

	// Codes 14, 15 and 41-44 throw. Any other code returns n1rty, which is reset to 0 only for
	// codes not listed.
	if (ny == 14) {
	    // The start value does not match the previous end value.
		Object[] messageArgs = new Object[] {new Double(tload)};
		Messages.throwIllegalArgumentException("com.telvovio.math", "OdeAdamsGear.t", messageArgs);
	}

	else if (ny == 15) {
	    // The end value equals the previous end value.
		Object[] messageArgs = new Object[] {new Double(tload)};
		Messages.throwIllegalArgumentException("com.telvovio.math", "OdeRungeKutta.xEnd", messageArgs);
	}

	else if (ny == 41) {
	    // Too much accuracy has been requested.
		Object[] messageArgs = new Object[] {new Double(tload)};
		throw new ToleranceTooSmallException("OdeAdamsGear.ToleranceTooSmall", messageArgs);
	}

	// Maximum number of function evaluations exceeded
	else if (ny == 42) {
	    Object[] messageArgs = new Object[] {new Integer(narg)};
	    throw new MaxFcnEvalsExceededException("OdeAdamsGear.FunctionEvals", messageArgs);
	}

	// Maximum number of steps exceeded
	else if (ny == 43) {
		Object[] messageArgs = new Object[] {new Integer(narg)};
		throw new DidNotConvergeException("OdeAdamsGear.DidNotConverge", messageArgs);
	}

	else if (ny == 44) {
	    // The tolerance is too small.
		Object[] messageArgs = new Object[] { new Double(tload), new Double(dly), new Double(ers)};
		throw new ToleranceTooSmallException("OdeAdamsGear.ToleranceTooSmall", messageArgs);
	}

	else if (ny == 45) {
		Object[] messageArgs = new Object[] {new Double(tload)};
	}

	else if (ny == 46) {
		Object[] messageArgs = new Object[] {new Double(tload)};
	}

	else if (ny == 47) {
		Object[] messageArgs = new Object[] {new Double(tload)};
	}

	else {
	    n1rty = 0;
	}

	return n1rty;
}

    public static class SingularMatrixException extends IMSLException {
        private static final long serialVersionUID = -2664854595423168722L;

        public SingularMatrixException(String s) {
            super(s);
        }

        public SingularMatrixException(String s, Object[] os) {
            super("com.telvovio.math", s, os);
        }
    }

    public static class DidNotConvergeException extends IMSLException {
        private static final long serialVersionUID = 2601109516729537550L;

        public DidNotConvergeException(String s) {
            super(s);
        }

        public DidNotConvergeException(String s, Object[] os) {
            super("com.telvovio.math", s, os);
        }
    }

    public static class MaxFcnEvalsExceededException extends IMSLException {
        private static final long serialVersionUID = -2664854595423168722L;

        public MaxFcnEvalsExceededException(String s) {
            super(s);
        }

        public MaxFcnEvalsExceededException(String s, Object[] os) {
            super("com.telvovio.math", s, os);
        }
    }

    public static class ToleranceTooSmallException extends IMSLException {
        private static final long serialVersionUID = -2664854595423168722L;

        public ToleranceTooSmallException(String s) {
            super(s);
        }

        public ToleranceTooSmallException(String s, Object[] os) {
            super("com.telvovio.math", s, os);
        }
    }

}
