package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
 * The {@code ConjugateGradient} class uses the conjugate gradient method to solve the n
 * x n symmetric, positive definite system of linear equations, Ax=b.
 * <p>
 * The matrix A is never stored by this class. Instead, the product of A with a
 * vector is requested from a user-supplied {@link Function}. If that object also
 * implements {@link Preconditioner}, its preconditioner is used to solve Mz=r in
 * each iteration, unless Jacobi preconditioning has been requested with
 * {@link #setJacobi(double[])}.
 * </p>
 * <p>
 * To calculate the solution to a given problem you should
 * <ol>
 *     <li>
 *     Construct a new instance of the <code>ConjugateGradient</code> class.
 *     During construction you declare an instance of a {@link Function}
 *     that supplies the products with the matrix A referenced above.
 *     </li>
 *     <li>
 *     Set optional parameters. There are methods to set each of the following:
 *     <ul>
 *         <li>maximum number of iterations</li>
 *         <li>convergence tolerance</li>
 *         <li>the diagonal used for Jacobi preconditioning</li>
 *     </ul>
 *     </li>
 *     <li>Call the {@link #solve(double[])} method</li>
 * </ol>
 * </p>
 * <p>
 * <a id="ConvergenceCriteria"/>
 * <strong>Convergence criteria</strong>
 * </p>
 * <p>
 * After more than three iterations the iteration stops when
 *<blockquote>
 * &#x2225;Ap&#x2225;<sub>2</sub> &#x2264; tol &sdot; (1-&lambda;) &sdot; &#x2225;x&#x2225;<sub>2</sub>
 * </blockquote>
 * where p is the current search direction, x the current solution and &lambda; an eigenvalue
 * estimate obtained from the tridiagonal matrix built up by the iteration (adaptive conjugate
 * gradient). The default value of the relative tolerance (tol) is &radic;&epsilon;, where
 * &epsilon; is the machine precision. Users can override the default tolerance if desired.
 * </p>
 */

public class ConjugateGradient implements Serializable {

    private static final long serialVersionUID = -2515460315704131562L;
    private static final int check = Messages.check(1);
    
    // Constants corresponding to DOUBLE.
    private final static double zero = 0.0;
    private final static double one = 1.0;
    private final static double two = 2.0;
    private final static double half = .5;

    // default convergence tolerance is the square root of the machine epsilon
    private double relerr = Math.sqrt(BLAS.amach4);

    private double[] l_diagonal = null;
    private double[] lv_solution = null;

    private int l_n;
    private int l_maxiter;
    private int l_count;

    private double[] l_b = null;

    private short user_jacobi = 0;
    private boolean precondition = false;

    private double [] l_p = null;
    private double [] l_r = null;
    private double [] l_z = null;
    private double [] l_tri = null;
    private double [] l_work = null;
    private int [] iwork = null;
    private int [] lv_iter;
    private int [] lv_jump;
    private int [] jump;
    private double [] alpha;
    private double [] imsl_beta;
    private double [] defa;
    private double [] defm;
    private double [] eigest;
    private double [] pz;
    private double [] s;
    private double [] alpold;
    private double [] eigold;
    private double [] gamold;

    private double[][] l_M = null;
    /**
     * Transient fields are not serialized, so an instance read back from a stream holds null here.
     */
    private transient Function l_fcn = null;
    private transient Preconditioner l_precond = null;

    private int sparse_version;
    private double norm_b_eps;

    /**
     * Constructs a new instance of the {@code ConjugateGradient} class for the given {@link Function}.
     * @param n the order of the system.
     * @param fcn a {@link ConjugateGradient.Function} interface describing a problem to be solved.
     * @throws java.lang.IllegalArgumentException if {@code n} &le; 0.
     */
  public ConjugateGradient (int n, Function fcn) {

      if (n <= 0)
          Messages.throwIllegalArgumentException(
              "com.telvovio.math","NotPositive",new Object[] { "n", new Integer( n ) });

      // l_maxiter is max(1000, floor(sqrt(n))): n = 4 gives 1000, and n = 4,000,000 gives 2000.
      l_n = n;
      // sqrt(n) iterations,
      l_maxiter = (int) Math.sqrt(l_n);
      // but no fewer than 1000
      if (l_maxiter < 1000)
          l_maxiter = 1000;
      l_fcn = fcn;

      lv_solution = new double[l_n];
      l_count = 0;

      // Initialize the work for p2grc
      l_p = new double[l_n];
      l_r = new double[l_n];
      l_z = new double[l_n];
      lv_iter = new int[1];
      lv_jump = new int[1];
      jump = new int[1];
      alpha = new double[1];
      imsl_beta = new double[1];
      defa = new double[1];
      defm = new double[1];
      eigest = new double[1];
      pz = new double[1];
      s = new double[1];
      alpold = new double[1];
      eigold = new double[1];
      gamold = new double[1];
  }


    /**
     * Returns the solution to Ax = b.
     * <p>
     * The method begins by initializing the solution vector x to b and then
     * repeatedly improves that guess through a series of iterations for which
     * the residual is:
     *</p>
     *<blockquote>r[i] = b - Ax[i]</blockquote>
     *<p>
     * and each successive solution vector is
     *</p>
     *<blockquote>x[i+1] = x[i] + alpha[i] * search[i]</blockquote>
     *<p>
     * with the search direction, for the i-th iteration step, chosen by
     *</p>
     *<blockquote>search[i] = z[i] + beta[i-1] * search[i-1]</blockquote>
     *<p>
     * where z[i] solves Mz[i] = r[i] for the preconditioning matrix M. Here
     *</p>
     *<blockquote>
     * alpha[i] = &lt; z[i] | r[i] &gt;
     * <br>         _________________
     * <sub>         &lt;    Asearch[i] | search[i]  &gt;</sub>
     * </blockquote>
     * <p>
     * and beta is defined as
     *</p>
     *<blockquote>
     *  beta[i] = &lt; z[i] | r[i] &gt;
     * <br>     _ _ _ _ _
     * <sub>  &lt; z[i-1] | r[i-1] &gt;</sub>
     * </blockquote>
     * <p>
     * The products A&sdot;search[i] are supplied by the user through {@link Function#amultp}.
     * </p>
     * <p>
     * <strong>Preconditioning</strong>
     * </p>
     * <p>
     * If the {@link Function} passed to the constructor also implements {@link Preconditioner}
     * and Jacobi preconditioning is not set, z is computed by {@link Preconditioner#preconditioner}.
     * If Jacobi preconditioning is set, z[j] = r[j] / diagonal[j].
     * Otherwise no preconditioning is done and z = r.
     * </p>
     * @param b the right-hand side of the system Ax=b where {@code b} is a known vector.
     * @return a vector {@code x} that solves the system Ax=b, within the convergence criterion.
     * @throws java.lang.IllegalArgumentException if the length of {@code b} is not n.
     * @throws ConjugateGradient.SingularPreconditionMatrixException if the preconditioning matrix
     * is singular.
     * @throws ConjugateGradient.NotDefinitePreconditionMatrixException if the preconditioning matrix
     * is not definite.
     * @throws SingularMatrixException if the matrix of the system of linear equations is singular.
     * @throws ConjugateGradient.NotDefiniteAMatrixException if the matrix of the system of linear
     * equations is not definite.
     * @throws ConjugateGradient.NoConvergenceException if the maximum number of iterations is exceeded.
     * @throws ConjugateGradient.NotDefiniteJacobiPreconditionerException if the Jacobi diagonal contains
     * a zero or elements of different sign.
     */


  public double[] solve(double[] b)
                throws SingularPreconditionMatrixException,
                       NotDefinitePreconditionMatrixException,
                       SingularMatrixException,
                       NotDefiniteAMatrixException,
                       NoConvergenceException,
                       NotDefiniteJacobiPreconditionerException
  {
      int i;
      int k;
      int zindex = 0;
      boolean bError = false;
      int[] ido = new int[1];

      // Work arrays are sized from the current l_maxiter on every call, so setMaxIterations takes
      // effect at the next solve. tri holds two rows of l_maxiter entries, and lv_jump marks where
      // the second row starts.
      l_tri = new double[2 * l_maxiter];
      l_work = new double[5 * l_maxiter];
      iwork = new int[l_maxiter];

      lv_jump[0] = l_maxiter;

      if (b.length != l_n)
          Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{
              "b", new Integer(b.length), new Integer(l_n)
          });

      // The initial guess is x = b. lv_solution is allocated once in the constructor and returned
      // itself, so a later solve overwrites the array an earlier call returned.
      BLAS.copy(l_n, b, lv_solution);
      // Below this threshold a residual counts as zero when z·r vanishes. For example, ||b|| = 10
      // gives about 2.2e-15.
      norm_b_eps = BLAS.nrm2(l_n, b, 0) * BLAS.amach4;

      l_b = b;

      ido[0] = 0;

      // This is decided again on every solve. A Jacobi diagonal, once set, takes precedence over a
      // Preconditioner implemented by the Function.
      if ((l_fcn instanceof Preconditioner) && user_jacobi == 0)
        precondition = true;
      else precondition = false;
      // copy r:=b
      BLAS.copy(l_n, l_b, l_r);
      if (user_jacobi != 0)  {
        // The diagonal is checked here because user_jacobi can also be set through
        // setJacobiPreconditioning without supplying one.
        if (l_diagonal == null)
            Messages.throwIllegalArgumentException("com.telvovio.math", "SuperMatrix.IllegalReference_1", new Object[]{"diagonal"});
        if (l_diagonal.length!= l_n)
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{
                "diagonal", new Integer(l_diagonal.length), new Integer(l_n)
            });

        // all diagonal elements must be nonzero and of the same sign
        zindex = l_diagonal[0] > zero ? 1 : -1;
        // The sign of the first entry sets the required sign, so an all-negative diagonal passes.
        // A zero anywhere fails, including in the first entry. [2, 3, 5] passes; [2, -1, 5] and
        // [0, 1, 1] throw.
        for (i = -1; ++i < l_n; ) {
            if (l_diagonal[i] == zero || zindex != ((l_diagonal[i] > zero) ? 1 : -1))
              throw new NotDefiniteJacobiPreconditionerException("Cg.BadJacobiPrecondition", null);
        }
      }

      // Main loop
      while ((ido[0] < 3) && (bError == false)){
          // getIterations follows the internal counter before every step, including a step that
          // throws.
          l_count = lv_iter[0];
          // call p2grc
          l_p2grc(ido, l_n, lv_solution, l_p, l_r, l_z, relerr, l_maxiter, l_tri, l_work,
                  iwork, lv_iter, lv_jump, jump, alpha, imsl_beta, defa, defm, eigest, pz, s, alpold, eigold, gamold);

        if (bError == true)
            break;
        else if (ido[0] == 1)  {
          // Aij * p[j] -> z[i]
            l_fcn.amultp(l_p, l_z);
        }
        else if (ido[0] == 2) {
          if (precondition)
              ((Preconditioner)l_fcn).preconditioner(l_r, l_z);
          else if (user_jacobi != 0) {
            // The check above guarantees every divisor is nonzero.
            k = -1; while (++k < l_n) l_z[k] = l_r[k] / l_diagonal[k];
          } else {
                //No preconditioning
                k = -1; while (++k < l_n) l_z[k] = l_r[k];
          }
        }
      }   /* while: main loop */

      l_count = lv_iter[0];
      return lv_solution;
  }


    /**
     * Sets the maximum number of iterations to be performed.
     * @param itmax  the maximum number of iterations to be performed.
     * @throws java.lang.IllegalArgumentException if {@code itmax} &le; 0.
     */

    public void setMaxIterations ( int itmax) {

        // This takes effect at the next solve, which sizes its work arrays from it, and replaces
        // the constructor's sqrt(n)/1000 default.
        if (itmax <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math","NotPositive", new Object[] { "MaxIterations", new Integer (itmax) });
        else
            l_maxiter = itmax;

    }

    /**
     * Get the maximum number of iterations to be performed.
     * @return the maximum number of iterations to be performed.
     */
    public int getMaxIterations() {
        return l_maxiter;
    }

    /**
     * Get the number of iterations that were actually performed.
     * @return the number of iterations that were actually performed.
     */
    public int getIterations() {
        return l_count;
    }

    /**
     * Sets the convergence tolerance.
     * Default for {@code tol} is &radic;&epsilon; where &epsilon; is the
     * computer's machine precision (about 2.2e-16).
     * @param tol  the parameter {@code tol} in the convergence criterion
     * @throws java.lang.IllegalArgumentException if {@code tol} &lt; 0.
     */

    public void setRelativeError (double tol) {

        if (tol < 0.00)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Negative", new Object[] { "RelativeError", new Double (tol) });

        // Zero is accepted, but the stopping test then holds only when ||Ap|| is exactly zero. The
        // default is sqrt(2.22e-16), about 1.49e-8.
        relerr = tol;
    }

    /**
    * Get the convergence tolerance parameter {@code tol}.
    * @param tol  unused
    * @return  the parameter {@code tol} in the convergence criterion
    */
    public double getRelativeError (double tol) {

        return relerr;
    }

    /**
     * Sets the diagonal to use for Jacobi preconditioning during the solution process.
     * If Jacobi preconditioning is used, a {@link ConjugateGradient.Preconditioner} implemented
     * by the {@link Function} is ignored.
     * @param jacobi contains the diagonal elements of a symmetric, positive definite matrix A.
     * @throws java.lang.IllegalArgumentException if the length of {@code jacobi} is not n.
     */
      public void setJacobi (double[] jacobi)  {
          if (jacobi.length != l_n)
              Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{
                  "diagonal", new Integer(jacobi.length), new Integer(l_n)
              });

          user_jacobi = 1;
          // The caller's array itself is kept, not a copy. Its entries are checked for zeros and
          // sign at each solve, not here.
          l_diagonal = jacobi;
      }

    /**
     * Returns the diagonal used for Jacobi preconditioning.
     * If no Jacobi diagonal has been set the return value will be a null.
     * @return the Jacobi preconditioner diagonal if set.
     */
    public double[] getJacobi() { return l_diagonal;  }


    /*=============================================================================*
     *|
     *|  Preconditioning, getters, and setters.
     *|
     *=============================================================================*/

    /**
     * Set Jacobi preconditioning to be on or off.
     * @param b when {@code true} Jacobi preconditioning is used;
     *          when {@code false} it is not used.
     */
    private void setJacobiPreconditioning(boolean b) { if (b) user_jacobi = 1; else user_jacobi = 0; }

    /**
     * Return {@code true} if Jacobi preconditioning is used, {@code false} if not.
     * @return preconditioning state as {@code true} or {@code false}
     */
    private boolean getJacobiPreconditioning() { if (user_jacobi == 0) return false; else return true; }

    /*=============================================================================*
     *|
     *|  F U N C T I O N A L  I N T E R F A C E S
     *|
     *=============================================================================*/

    /**
     * Interface class to call the user-written implementation of the matrix-vector multiplication
     * routine for the matrix A.
     *<p>
     * The function must compute z = Ap where A is the matrix in the problem Ax=b.
     * </p>
     */

    public static interface Function {
        /**
         * Receives the solver's own p and z buffers. It must write all n entries of z = A·p and
         * leave p unchanged, since p is reused as the search direction.
         */
        public void amultp(double[] p, double[] z);
    }

    /**
     * Interface class to call the user-written implementation of the preconditioning step.
     *<p>
     * The function must compute the solution z of Mz = r where M is the preconditioning matrix.
     * </p>
     */


    public static interface Preconditioner extends Function {
        /**
         * r is the live residual and must not be modified. All n entries of z must be written.
         */
        public void preconditioner(double[] r, double[] z);
    }


    /*=============================================================================*
     *|
     *|  Exception class declarations.
     *|
     *=============================================================================*/
    /**
     * Exception thrown when there is no convergence in performing the requested task.
     */
    public static class NoConvergenceException extends IMSLException {
        private static final long serialVersionUID = -5173981258758263300L;
        /**
         * Constructs a NoConvergenceException with the specified detail message.
         *
         * @param key   the key for the error resource message
         */
        public NoConvergenceException (String key) {
            super(key);
        }

        /**
         * Constructs a NoConvergenceException with the specified detail message.
         *
         * @param key   the key for the error resource message
         * @param args  arguments for the error resource message
         */
        public NoConvergenceException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }


   /**
     * Exception thrown if the matrix of the system of linear equations is not definite.
     */
    public static class NotDefiniteAMatrixException extends IMSLException{
        private static final long serialVersionUID = -9129877754617825172L;
        /**
         * Constructs a NotDefiniteAMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         */
        public NotDefiniteAMatrixException (String key) {
            super(key);
        }

        /**
         * Constructs a NotDefiniteAMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         * @param args  arguments for the error resource message
         */
        public NotDefiniteAMatrixException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }


    /**
     * Exception thrown if the preconditioning matrix is not definite.
     */
    public static class NotDefinitePreconditionMatrixException extends IMSLException {
        private static final long serialVersionUID = 4623022969561325864L;
        /**
         * Constructs a NotDefinitePreconditionMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         */
        public NotDefinitePreconditionMatrixException (String key) {
            super(key);
        }

        /**
         * Constructs a NotDefinitePreconditionMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         * @param args  arguments for the error resource message
         */
        public NotDefinitePreconditionMatrixException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }


    /**
     * Exception thrown if the preconditioning matrix is singular.
     */
    public static class SingularPreconditionMatrixException extends IMSLException {
        private static final long serialVersionUID = -2152773987921127746L;
        /**
         * Constructs a SingularPreconditionMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         */
        public SingularPreconditionMatrixException (String key) {
            super(key);
        }

        /**
         * Constructs a SingularPreconditionMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         * @param args  arguments for the error resource message
         */
        public SingularPreconditionMatrixException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }


    /**
     * Thrown only by l_e5asf and always caught in l_p3grc, which then keeps the previous
     * eigenvalue estimate.
     */
    private static class NotDefiniteTriangularMatrixException extends IMSLException {
        private static final long serialVersionUID = -759154778418239751L;
        /**
         * Constructs a NotDefiniteTriangularMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         */
        private NotDefiniteTriangularMatrixException (String key) {
            super(key);
        }

        /**
         * Constructs a NotDefiniteTriangularMatrixException with the specified detail message.
         *
         * @param key   the key for the error resource message
         * @param args  arguments for the error resource message
         */
        private NotDefiniteTriangularMatrixException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }

    /**
     * Exception thrown if the Jacobi diagonal contains a zero or elements of different sign.
     */
    public static class NotDefiniteJacobiPreconditionerException extends IMSLException{
        private static final long serialVersionUID = -759154778418239751L;
        /**
         * Constructs a NotDefiniteJacobiPreconditionerException with the specified detail message.
     *
     * @param key   the key for the error resource message
         */
        public NotDefiniteJacobiPreconditionerException (String key) {
            super(key);
        }

        /**
         * Constructs a NotDefiniteJacobiPreconditionerException with the specified detail message.
     *
         * @param key   the key for the error resource message
     * @param args  arguments for the error resource message
         */
        public NotDefiniteJacobiPreconditionerException (String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }

    /**
     * Reverse-communication core of the iteration. Each call advances one step and returns with
     * ido set to 1, 2 or 3. With 1 the caller puts A·p into z, with 2 it puts the solution of Mz =
     * r into z, and 3 means stop. All state lives in one-element arrays so that it survives
     * between calls.
     */
    private void l_p2grc(int[] ido, int n, double[] x, double[] p, double[] r, double[] z, double relerr, int maxIter,
                  double[] tri, double[] work, int[] iwork, int[] lvIter, int[] lvJump, int[] jump, double[] alpha,
                  double[] imslBeta, double[] defa, double[] defm, double[] eigest, double[] pz,
                  double[] s, double[] alpold, double[] eigold, double[] gamold)
          throws SingularPreconditionMatrixException, NotDefinitePreconditionMatrixException, SingularMatrixException,
          NotDefiniteAMatrixException, NoConvergenceException {

        int done1 = 0, done2 = 0, done3 = 0;
      if (ido[0] == 0) {

          if (n <= 0) {
              l_count = 0;
              Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive",
                      new Object[]{"n", new Integer(n)});
          }
        if (maxIter < 1){
           l_count = 0;
           Messages.throwIllegalArgumentException("com.telvovio.math","NotPositive", new Object[] { "itmax", new Integer (maxIter) });
           }
      } else if (ido[0] < 0 || ido[0] > 2) {
              Messages.throwIllegalArgumentException("com.telvovio.math", "XGeYLeZ",
                      new Object[]{"ido", new Integer(ido[0]), "0", "2"});
          return;
      } else {
          // jump records which request the caller has just answered: 1 is A·x for the initial
          // residual, 2 is the solution of Mz = r, and 3 is A·p for the step. With ido 0 jump is
          // ignored, so a value left over from a previous solve has no effect.
          if (jump[0] == 1)
              done1 = 1;
          if (jump[0] == 2)
              done2 = 1;
          if (jump[0] == 3)
              done3 = 1;
      }

      if (done1 == 0 && done2 == 0 && done3 == 0) {
        // Initialize
          eigest[0] = -one;
        // p starts as x, which equals b, so the first request computes A·x0. jump 1 then forms r =
        // b - A·x0.
        BLAS.copy(n, x, p);

        // request Ap through reverse communication

        ido[0] = 1;
        jump[0] = 1;
        return;
      } else if (done1 == 1) {

        // r := r - Ap
        BLAS.axpy(n, -one, z, 0, r, 0);
        // first iteration
        lvIter[0] = 1;

        // request the solution z of Mz = r through reverse communication
        ido[0] = 2;
        jump[0] = 2;
        return;
      } else if (done2 == 1) {
        double dot = BLAS.dot(n, z, 0, r, 0);

        // A zero z·r ends the iteration normally only when ||r|| <= eps*||b||. Otherwise M maps a
        // nonzero residual to something orthogonal to it. For b = 0 and a linear amultp, r starts
        // at 0, and solve returns the zero vector after the first preconditioner request.
        if (dot == 0) {
          if (BLAS.nrm2(n, r, 0) > norm_b_eps) {
            // z.r vanishes although r does not: the preconditioner is singular
            throw new SingularPreconditionMatrixException("Cg.SingularPreconditionMatrix", null);
          } else {
            // the residual is negligible
            ido[0] = 3;
            return;
          }
        }

        // The sign of z·r on the first iteration fixes the sign expected afterwards. A negative
        // definite M is therefore accepted as long as the sign never changes.
        if (lvIter[0] == 1) {
                if (dot < zero)
            defm[0] = -one;
          else
            defm[0] = one;
        } else if (defm[0] * dot < zero) {
          // preconditioning matrix not definite, signal error to user
          ido[0] = 3;
          throw new NotDefinitePreconditionMatrixException("Cg.NotDefinitePreconditionMatrix", null);
        }

          // The first step uses p = z with beta = 1. Later steps use beta = (z·r)/(previous z·r)
          // taken from s, so s must be overwritten only after this use.
          if (lvIter[0] == 1) {
              imslBeta[0] = one;
              BLAS.copy(n, z, p);
          } else {
              imslBeta[0] = dot / s[0];
              for (int i5 = 1; i5 <= n; ++i5)
                  p[0 + i5 - 1] = z[0 + i5 - 1] + imslBeta[0] * p[0 + i5 - 1];
          }
          s[0] = dot;
          // request Ap through reverse communication
          ido[0] = 1;
          // The product A·p goes into z and overwrites the preconditioned residual, which is no
          // longer needed once p is formed.
          jump[0] = 3;
          return;

      } else {

        // A zero p·Ap is reported as a singular system matrix.
        pz[0] = BLAS.dot(n, p, 0, z, 0);
        if (pz[0] == zero) {
          ido[0] = 3;
          throw new SingularMatrixException();
        }
          // As with M, the first sign of p·Ap is the reference, so a consistently negative
          // definite A is accepted.
          if (lvIter[0] == 1) {
              if (pz[0] < zero)
            defa[0] = -one;
          else
            defa[0] = one;
        } else if (defa[0] * pz[0] < zero) {
          ido[0] = 3;
          throw new NotDefiniteAMatrixException("Cg.NotDefiniteAMatrix", null);
        }

        // s holds z·r from the jump 2 step, so alpha = (z·r)/(p·Ap). x and r are updated in place,
        // so lv_solution always holds the current iterate.
        alpha[0] = s[0] / pz[0];
        BLAS.axpy(n, alpha[0], p, 0, x, 0);
        BLAS.axpy(n, -alpha[0], z, 0, r, 0);

          // stopping test ||Ap||_2 <= tol*(1-eigest)*||x||_2
          double nrm2 = BLAS.nrm2(n, z, 0);
          double nrm21 = BLAS.nrm2(n, x, 0);

        boolean cond = true;
        // This is false for the first three iterations whatever the norms. It uses the previous
        // estimate, and it is also the flag that decides whether l_p3grc computes a new estimate.
        cond &= (lvIter[0] > 3) && (nrm2 <= relerr * (1 - eigest[0]) * nrm21);

          l_p3grc(cond ? 1 : 0, lvIter, alpha, imslBeta, tri, eigest, work, iwork, gamold, alpold, eigold, lvJump, maxIter);

          // repeat the test with the updated eigenvalue estimate
          cond &= (nrm2 <= relerr * (1 - eigest[0]) * nrm21);

          done3 = (cond) ? 1 : 0;
        if (done3 == 1) {

          ido[0] = 3;
        } else {

          // The count is advanced before the limit test, so with maxIter = 1000 the exception
          // reports 1001. Otherwise ido and jump of 2 make the next call request a preconditioned
          // residual.
          lvIter[0] += 1;
          l_count = lvIter[0];
          if (lvIter[0]> maxIter) {
            ido[0] = 3;
            Object[] os = new Object[1];
            os[0] = new Integer(lvIter[0]);
            throw new NoConvergenceException("Cg.NoConvergence", os);
          } else {
            ido[0] = 2;
            jump[0] = 2;
          }
        }

      }
    }

    /**
     * Updates the eigenvalue estimate used in the stopping test. A nonzero flag requests a fresh
     * estimate. alpold, eigold and gamold carry state from one call to the next within a solve.
     */
    private void l_p3grc(int flag, int[] iter, double[] alpha, double[] imslBeta, double[] tri, double[] eigest,
                  double[] work, int[] iwork, double[] gamold, double[] alpold, double[] eigold, int[] lvJump, int maxIter) {
        int n, m, k1, k2, mode;
        double[] eig;
        double gam, sigma;
        double[] tmp_tri = null;
        eig = new double[1];

        boolean err = false;

        // The first step has no previous alpha. The first off-diagonal slot is zero, so the packed
        // matrix starts as a 1x1 block.
        if (iter[0] == 1) {
          eigest[0] = -one;
          gam = alpha[0];
          // first off-diagonal entry
          tri[0] = zero;
          // diagonal entry 1-1/gam
          tri[lvJump[0] + iter[0] - 1] = one - one / gam;
        } else {
          // Diagonal entry k is 1 - 1/gam with gam = 1/(beta/alpha_old + 1/alpha), and the
          // off-diagonal is sqrt(beta)/alpha_old. For example, beta = 0.25, alpha_old = 0.5 and
          // alpha = 1 give gam = 2/3, diagonal -0.5 and off-diagonal 1.0. tri[0..lvJump-1] holds
          // the off-diagonals and tri[lvJump..] the diagonals, both indexed by iteration.
          gam = one / (imslBeta[0] / alpold[0] + one / alpha[0]);
          // off-diagonal entry sqrt(beta(k-1))/alpha(k-1)
          sigma = Math.sqrt(imslBeta[0]) / alpold[0];
          // diagonal entry 1-1/gam
          tri[lvJump[0] + iter[0] - 1] = one - one / gam;
          tri[0 + iter[0] - 1] = sigma;

          // The eigenvalue problem is solved only when the stopping test has already passed with
          // the previous estimate. Otherwise the old estimate is carried forward, so most
          // iterations cost only vector work.
          if (flag != 0) {
            // repack the tridiagonal matrix for the eigenvalue solver
            n = 1 + 2 * iter[0];
            m = 1;
            k1 = 2;
            k2 = 1;
            mode = 0;
            tmp_tri = new double[2 * maxIter];
            // Interleaves the two rows of tri into band storage with leading dimension 2.
            // Off-diagonal j goes to tmp_tri[2j] and diagonal j to tmp_tri[2j+1]. With lvJump =
            // 1000, tmp_tri[0..3] receives tri[0], tri[1000], tri[1] and tri[1001].
            for (int i = 0; i < 2; i++)
              for (int j = 0; j < lvJump[0]; j++)
                tmp_tri[i + 2 * j] = tri[j + lvJump[0] * i];

            // solve sets lvJump equal to maxIter, so this range starts at the end of the array and
            // copies nothing.
            for (int i = 2 * lvJump[0]; i < 2 * maxIter; i++)
              tmp_tri[i] = tri[i];

            double[] tmp1 = new double[2 * iter[0]];
            double[] tmp2 = new double[3 * iter[0]];
            try
            {
                l_e3asb(iter[0], m, tmp_tri, k1, k2, mode, eig, tmp1, tmp2);
            }
            catch (NotDefiniteTriangularMatrixException e)
            {
                eigest[0] = eigold[0];
                err = true;
            }
            // An estimate above one would make 1 - eigest negative, and then ||Ap|| <=
            // tol*(1-eigest)*||x|| could never hold. The eigenvalue is recomputed from the leading
            // block of order iter-1 of the same packed matrix, and that result is kept even if it
            // is still above one.
            if (!err && eig[0] > one) {
              // estimate above one: retry with the matrix of one order less
              iter[0] += -1;

              try {
                l_e3asb(iter[0], m, tmp_tri, k1, k2, mode, eig, tmp1, tmp2);
              }
              catch (NotDefiniteTriangularMatrixException e) {
                eigest[0] = eigold[0];
                err = true;
              }
              // iter is the shared iteration counter lvIter. The temporary decrement must be
              // undone here, or the next step would write its tridiagonal entries one slot too
              // early.
              iter[0] += 1;
            }
            tmp_tri = null;
            tmp1 = null;
            tmp2 = null;
            if (!err)
              eigest[0] = eig[0];
          } else
            eigest[0] = eigold[0];
        }
        gamold[0] = gam;
        alpold[0] = alpha[0];
        eigold[0] = eigest[0];
      }


    /**
     * Finds the largest eigenvalue(s) of a symmetric band matrix of order n, held in packed form
     * with k off-diagonals and leading dimension lda. The band reduction overwrites its input, so
     * the first 2n packed values are copied into f and a stays intact. l_p3grc relies on this when
     * it calls again with one order less on the same array. work needs 3n entries: the diagonal at
     * 0..n-1, the off-diagonal at n..2n-1 and scratch at 2n..3n-1.
     */
    private void l_e3asb(int n, int m, double[] a, int lda, int k, int mode,
        double[] eig, double[] f,
        double[] work) throws NotDefiniteTriangularMatrixException {
      int main;
      int sub;
      double[] rv1 = new double[1];
      double[][] v = new double[1][1];

        // Copy the packed band matrix
        for (int i = 0; i < 2 * n; ++i)
            f[i] = a[i];

        main = 1;
        sub = main + n;
        int temp = sub + n;
        // Reduce A to symmetric tridiagonal form
        l_e3csb(n, f, k + 1, k, work, main - 1, work, sub - 1, 0, v, 1);

        // Eigenvalues of the tridiagonal matrix
        rv1[0] = 0.0;
        l_e5asf(n, m, rv1, work, main - 1, work, sub - 1, work, temp - 1, mode, 0);

        BLAS.copy(m, work, main - 1, 1, eig, 0, 1);
      BLAS.copy(m, eig, work);
      // The m values are sorted ascending and read back in reverse, so eig[0] is the largest. With
      // m = 1, as passed from l_p3grc, the single value is unchanged.
      svrbn(m, work);

      // return the eigenvalues in decreasing order
      for (int i = 1; i <= m; i++)
        eig[i - 1] = work[m - i];
    }


    /**
     * Reduces a symmetric band matrix with k off-diagonals to tridiagonal form using fast Givens
     * rotations. The matrix is stored row by row with leading dimension maxka: the diagonal sits
     * at offset k and the entry to its left at k-1. The diagonal goes to d and the off-diagonal to
     * e, each starting at its given offset. A nonzero nv also accumulates the transformation in V.
     * With k = 1, as l_e3asb passes, no rotation runs and the routine only unpacks: d gets a[1],
     * a[3], ... and e gets 0, a[2], a[4], ....
     */
    private void l_e3csb(int n, double[] a, int maxka, int k,  double[] d, int index1, double[] e, int index2, int nv, double[][] V, int startIndex) {
        int i, j, l, l1, jlen, kb, kb1, kbm, jr;
        double b, c, f, g, h, p, q, r, t, temp;
        double small, large;
        double[] rotarr = new double[5];

      // The scale factors d start at 1 and shrink by at most half per rotation. When one falls
      // below 2^-64, its row's off-diagonal entries are multiplied by 2^-32, its diagonal by
      // 2^-64, and d by 2^64. This leaves the represented values sqrt(d_i·d_j)·a_ij unchanged
      // while avoiding underflow.
      small = Math.pow(two, -64.0);
      large = Math.pow(two, -32.0);

      // Initialize the scale factors of the fast Givens rotations
      BLAS.set(n, one, d, index1);

      if (nv != 0) {

        for (j = 0; j < n; ++j)
          for (i = 0; i < n; ++i)
            V[i][j] = 0.0;

        for (j = 0; j < n; ++j)
          V[j][j] = one;

      }

      if (k == 0) {
          // Diagonal matrix
          BLAS.copy(n, a, 0, maxka, d, index1, 1);
          BLAS.set(n, 0.0, e, index2);
          return;
      }

      if (k != 1) {

          // Reduce the band to tridiagonal form
          for (i = 1; i <= n - 2; i++) {

            for (j = Math.min(k, n - i); j >= 2; j--) {
              h = a[(i + j - 1) * maxka + k - j];

              a[(i + j - 2) * maxka] = a[(i + j - 2) * maxka + k - j + 1];

              l = i;
              // This is the number of band positions the fill-in h can be chased through, floored
              // at 0. For example, n = 10, i = 1, j = 2 and k = 2 give (10-3+2)/2 = 4.
              jlen = (n - (i + j) + k) / k;
              jlen = (jlen > 0) ? jlen : 0;
              l1 = i + j;

              // chase the fill-in element h down the band
              for (kb = jlen; kb > 0 && h != zero; kb--) {

                g = a[(l1 - 2) * maxka] / h;
                f = g * d[l1 - 2 + index1] / d[l1 - 1 + index1];
                c = one / (one + g * f);

                // c = 1/(1+g·f). When c < 1/2 the alternative form scales d by 1 - c; otherwise
                // the main form scales it by c. Either way the factor is at least one half.
                if (c < half) {

                  // Alternative method

                  p = h / a[(l1 - 2) * maxka];
                  q = p * d[l1 - 1 + index1] / d[l1 - 2 + index1];
                  t = one - c;
                  d[l1 - 2 + index1] *= t;
                  d[l1 - 1 + index1] *= t;

                  b = two * a[(l1 - 1) * maxka + k - 1];
                  r = p * a[(l1 - 2) * maxka + k];
                  a[(l1 - 1) * maxka + k - 1] += -q * (p * a[(l1 - 1) * maxka + k - 1] - a[(l1 - 1) * maxka + k]) - r;
                  a[(l1 - 2) * maxka + k] += q * (q * a[(l1 - 1) * maxka + k] + b);
                  a[(l1 - 1) * maxka + k] += p * (r - b);

                  // Flag 0 form, with h21 = q and h12 = -p.
                  rotarr[0] = zero;
                  rotarr[2] = q;
                  rotarr[3] = -p;
                  BLAS.rotm(l1 - l - 1, a, (l1 - 1) * maxka + k - l1 + l, 1, a, (l1 - 2) * maxka + k - l1 + l + 1, 1, rotarr);
                  l = l1;
                  a[(l1 - 2) * maxka] += q * h;

                  kb1 = Math.min(k, n - l1 + 1) - 1;
                  if (l1 != n) {
                    // A stride of maxka-1 walks diagonally through the row-stored band, stepping
                    // to the next row one position to the left.
                    BLAS.rotm(kb1, a, l1 * maxka + k - 1, maxka - 1, a, l1 * maxka + k - 2, maxka - 1, rotarr);
                    if (l1 + k <= n)
                      h = q * a[(l1 + k - 1) * maxka];
                  }

                  // Now the rotation for V
                  if (nv != 0)
                    BLAS.rotm(n, V[l1 - 1], 0, 1, V[l1 - 2], 0, 1, rotarr);

                } else {
                  // Main method

                  t = d[l1 - 2 + index1];
                  d[l1 - 2 + index1] = c * d[l1 - 1 + index1];
                  d[l1 - 1 + index1] = c * t;

                  b = two * a[(l1 - 1) * maxka + k - 1];
                  r = g * a[(l1 - 1) * maxka + k];
                  p = g * (r - b) + a[(l1 - 2) * maxka + k];
                  a[(l1 - 1) * maxka + k - 1] = f * (g * a[(l1 - 1) * maxka + k - 1] - a[(l1 - 2) * maxka + k]) + r
                          - a[(l1 - 1) * maxka + k - 1];
                  a[(l1 - 2) * maxka + k] = f * (f * a[(l1 - 2) * maxka + k] + b) + a[(l1 - 1) * maxka + k];
                  a[(l1 - 1) * maxka + k] = p;

                  // Flag 1 form, with h11 = f and h22 = g.
                  rotarr[0] = one;
                  rotarr[1] = f;
                  rotarr[4] = g;
                  BLAS.rotm(l1 - l - 1, a, (l1 - 2) * maxka + k - l1 + l + 1, 1, a, (l1 - 1) * maxka + k - l1 + l, 1, rotarr);
                  l = l1;
                  a[(l1 - 2) * maxka] = f * a[(l1 - 2) * maxka] + h;

                  kb1 = Math.min(k, n - l1 + 1) - 1;
                  if (l1 != n) {
                    BLAS.rotm(kb1, a, l1 * maxka + k - 2, maxka - 1, a, l1 * maxka + k - 1, maxka - 1, rotarr);
                    if (l1 + k <= n) {
                      h = a[(l1 + k - 1) * maxka];
                      a[(l1 + k - 1) * maxka] *= g;
                    }
                  }

                  // Now the rotation for V
                  if (nv != 0)
                    BLAS.rotm(n, V[l1 - 2], 0, 1, V[l1 - 1], 0, 1, rotarr);
                }

                // "Increase row-index"
                l1 += k;
              }
            }

              if (i % 64 == 0) {
              // Rescale rows whose scale factors became very small

                  for (jr = i; jr <= n; jr++) {

                      if (d[jr - 1 + index1] < small) {
                          kbm = Math.max(1, k + 2 - jr);

                          BLAS.scal(k - kbm + 1, large, a, (jr - 1) * maxka + kbm - 1, 1);

                          BLAS.scal(Math.min(k, n - jr), large, a, jr * maxka + k - 1, maxka - 1);

                          if (nv != 0) BLAS.scal(n, large, V[jr - 1], 1);

                          a[(jr - 1) * maxka + k] *= small;

                          d[jr - 1 + index1] /= small;
                      }
                  }
              }


          }
      }

      // d holds squared scale factors. Their square roots, kept in e, are applied to the entries
      // below, and e is then overwritten by the tridiagonal off-diagonal.
      for (j = 2; j <= n; j++)
        e[j - 1 + index2] = Math.sqrt(d[j - 1 + index1]);


      // Transform the vector matrix
      if (nv != 0) {

        for (j = 2; j <= n; j++)
          BLAS.scal(n, e[j - 1 + index2], V[j - 1], 0);

          Matrix.transpose(V);
      }


      // Apply the scale factors to the diagonal and super-diagonal
      temp = one;

      for (j = 2; j <= n; j++) {
          a[(j - 1) * maxka + k - 1] *= temp * e[j - 1 + index2];

          temp = e[j - 1 + index2];
          a[(j - 1) * maxka + k] *= d[j - 1 + index1];
          d[j - 1 + index1] = a[(j - 1) * maxka + k];
          e[j - 1 + index2] = a[(j - 1) * maxka + k - 1];
      }

      d[0 + index1] = a[k];
      e[index2] = zero;
    }


    /**
     * Finds the m smallest eigenvalues of the symmetric tridiagonal matrix by a rational QR
     * iteration. The diagonal is d; e at index j couples j-1 and j, and its first entry is
     * ignored. The squared off-diagonals are kept in w. mode 0 works on -d, so the result is the
     * largest eigenvalues, left in d[0..m-1] with the sign restored. tol is raised to at least
     * eps·|shift|. A pivot below -tol means the shifted matrix is not definite and throws.
     */
    private void l_e5asf(int n, int m, double[] tol, double[] d, int d_index, double[] e, int e_index,
                         double[] w, int w_index, int mode, int wrap)
                    throws NotDefiniteTriangularMatrixException {

        double eps = BLAS.amach4;
        int warned = 0;
        double gamma = one;

        // w holds the squared off-diagonal elements
        for (int j = 2; j <= n; ++j) {
            int jm1 = j - 1;
            w[jm1 + w_index] = e[jm1 + e_index] * e[jm1 + e_index];
        }

        int ip = wrap;

        //   Work with negated diagonal if mode==0

        if (mode == 0) {
            BLAS.scal(n, -one, d, d_index, 1);
            ip = -ip;
        }

        double sum = zero;
        double delta = zero;
        double emin = d[0 + d_index];
        double r1 = zero;
        int nzero = 0;

        // Computes the Gershgorin lower bound emin = min over j of d_j - |e_j| - |e_j+1|, and
        // drops as splits any off-diagonal no larger than eps·(|d_j|+|d_j-1|). For example, d =
        // (4, 5) with coupling 1 gives emin = min(4-1, 5-1) = 3.
        for (int j = 1; j <= n; ++j) {
            int jm1 = j - 1;
            double qr = r1;
            if (j == 1) {
                w[jm1 + w_index] = 0.0;
            } else if (qr <= eps * (Math.abs(d[jm1 + d_index]) + Math.abs(d[jm1 - 1 + d_index]))) {
                w[jm1 + w_index] = 0.0;
            }
            if (w[jm1 + w_index] <= Double.MIN_VALUE)
                ++nzero;

            r1 = 0.0;
            if (j != n)
                r1 = Math.abs(e[jm1 + 1 + e_index]);
            emin = Math.min(d[jm1 + d_index] - qr - r1, emin);
        }

        //Lower boundary

        if (ip == 1 && emin < 0.0)
            emin = 0.0;
        else
            BLAS.add(n, -emin, d, d_index, 1);

        // d has been shifted by -emin (wrap 0 always does so), so the working matrix is positive
        // semidefinite. emin and delta accumulate the total shift, and each eigenvalue found
        // equals emin at deflation.
        int k = 1;
        while (k <= m) {
            int km1 = k - 1;
            iterate:
            while (true) {
                emin += delta;
                double dn = d[n - 1 + d_index] - delta;
                int last = n;
                double t1 = eps * Math.abs(emin);
                if (tol[0] < t1)
                    tol[0] = t1;

                // A bottom pivot at or below tol means the current shift is an eigenvalue, and it
                // is deflated. Values down to -tol are accepted as zero.
                if (!(dn <= tol[0])) {
                    if (k != n) {
                        for (int jb = k + 1; jb <= n; jb++) {
                            int jbm1 = jb - 1;
                            if (w[jbm1 + w_index] <= eps * Math.abs(d[jbm1 + d_index] + d[jbm1 - 1 + d_index])
                                    * (eps * Math.abs(d[jbm1 + d_index] + d[jbm1 - 1 + d_index])))
                                w[jbm1 + w_index] = 0.0;
                        }
                    }
                    double qrn = w[n - 1 + w_index] / dn;
                    gamma = dn + qrn;
                    double rho = 1.0;
                    int jb = n - 1;
                    while (true) {
                        if (jb < k) {
                            d[km1 + d_index] = gamma;
                            // delta = gamma/rho is the next shift, built from the sweep just
                            // completed.
                            delta = gamma / rho;
                            // If the shift no longer changes emin in floating point, the current
                            // value is accepted. The warning is printed at most once per call.
                            if (emin + delta <= emin) {
                                // the shift no longer changes the estimate
                                if (warned == 0) {
                                    Warning.print(this, "com.telvovio.math", "Cg.BestEstimateReturned", null);
                                    warned = 1;
                                }
                                delta = 0.0;
                                double dmin = gamma;
                                for (int j = k; j <= n; j++) {
                                    int jm1 = j - 1;
                                    if (d[jm1 + d_index] <= dmin) {
                                        jb = j;
                                        dmin = d[jm1 + d_index];
                                    }
                                }
                                if (jb < n)
                                    w[jb + w_index] = w[jb - 1 + w_index] * qrn / gamma;
                                for (int j = jb - 1; j >= k; j--) {
                                    int jm1 = j - 1;
                                    d[jm1 + 1 + d_index] = d[jm1 + d_index] - delta;
                                }
                                for (int j = jb - k; j >= 1; j--) {
                                    int jm1 = j - 1;
                                    w[k + jm1 + w_index] = w[k + jm1 - 1 + w_index];
                                }
                                d[km1 + d_index] = emin;
                                sum += Math.abs(dmin);
                                w[km1 + w_index] = sum;
                                break;
                            }
                            continue iterate;
                        }
                        int jbm1 = jb - 1;
                        double diff = d[jbm1 + d_index] - delta - qrn;
                        double ratio = diff / gamma;
                        rho = rho * ratio + 1.0;
                        double qt = qrn * ratio;
                        d[jbm1 + 1 + d_index] = gamma + qt;
                        double dgamma = diff - qt;
                        // A pivot at or below tol inside the sweep splits the matrix there. The
                        // shift is completed for rows k..jb, and emin is recorded as the
                        // eigenvalue.
                        if (dgamma <= tol[0]) {
                            if (dgamma < -tol[0]) {
                                if (mode != 0) {
                                    Object[] args = {new Integer(wrap), "positive"};
                                    throw new NotDefiniteTriangularMatrixException("Cg.ArgumentIdef", args);
                                }
                                Object[] args = {new Integer(wrap), "negative"};
                                throw new NotDefiniteTriangularMatrixException("Cg.ArgumentIdef", args);
                            }
                            // split, complete the shift
                            if (jb < n)
                                w[jb + w_index] = w[jb - 1 + w_index] * qrn / gamma;
                            for (int j = jb - 1; j >= k; j--) {
                                int jm1 = j - 1;
                                d[jm1 + 1 + d_index] = d[jm1 + d_index] - delta;
                            }
                            for (int j = jb - k; j >= 1; j--) {
                                int jm1 = j - 1;
                                w[k + jm1 + w_index] = w[k + jm1 - 1 + w_index];
                            }
                            d[km1 + d_index] = emin;
                            sum += Math.abs(dgamma);
                            w[km1 + w_index] = sum;
                            break;
                        }
                        qrn = w[jbm1 + w_index] / diff;
                        gamma = dgamma + qrn;
                        w[jbm1 + 1 + w_index] = gamma * qt;
                        jb--;
                    }
                } else {
                    if (dn < -tol[0]) {
                        if (mode != 0) {
                            Object[] args = {new Integer(wrap), "positive"};
                            throw new NotDefiniteTriangularMatrixException("Cg.ArgumentIdef", args);
                        }
                        Object[] args = {new Integer(wrap), "negative"};
                        throw new NotDefiniteTriangularMatrixException("Cg.ArgumentIdef", args);
                    }
                    if (last < n)
                        w[last + w_index] = w[last - 1 + w_index] * t1 / gamma;
                    for (int j = last - 1; j >= k; j--) {
                        int jm1 = j - 1;
                        d[jm1 + 1 + d_index] = d[jm1 + d_index] - delta;
                    }
                    for (int j = last - k; j >= 1; j--) {
                        int jm1 = j - 1;
                        w[k + jm1 + w_index] = w[k + jm1 - 1 + w_index];
                    }
                    d[km1 + d_index] = emin;
                    sum += Math.abs(dn);
                    w[km1 + w_index] = sum;
                }
                k++;
                break;
            }
        }
        // end while k <= m

        // restore the sign of the diagonal
        if (mode == 0) {
            BLAS.scal(n, -one, d, d_index, 1);
        }
    }

    private void svrbn(int n, double[] arrayToSort) {
        if(arrayToSort.length==0) return;

        int[] il = new int[21];
        int[] iu = new int[21];
        int lfm1 = n;

        il[0] = 0;
        iu[0] = lfm1 - 1;

        // fraction of the segment used to pick the partitioning element
        double r = 0.375;
        int m = 1;

        while (m != -1) {
            if (--m != -1) {
                int l = il[m];
                int u = iu[m];
                while (true) {
                    if (l == 0) {
                        if (l == u)
                            break;
                        // The pivot fraction steps by 0.0390625 and drops by 0.21875 once above
                        // 0.5898. After the first step it stays between 0.390625 and 0.609375, so
                        // the pivot position varies from one partition to the next.
                        if (r <= 0.5898437)
                            r += 0.0390625;
                        else
                            r -= 0.21875;
                        do {
                            int i = l;
                            int ij = (int) (l + (u - l) * r);
                            double tt = arrayToSort[ij];
                            // Orders the entries so that a[l] <= tt <= a[u], using the median of
                            // three. a[l] and a[u] then act as sentinels that stop the two scans
                            // without bound checks.
                            if (arrayToSort[l] > tt) {
                                arrayToSort[ij] = arrayToSort[l];
                                arrayToSort[l] = tt;
                                tt = arrayToSort[ij];
                            }
                            int j = u;
                            if (arrayToSort[u] < tt) {
                                arrayToSort[ij] = arrayToSort[u];
                                arrayToSort[u] = tt;
                                tt = arrayToSort[ij];
                                if (arrayToSort[l] > tt) {
                                    arrayToSort[ij] = arrayToSort[l];
                                    arrayToSort[l] = tt;
                                    tt = arrayToSort[ij];
                                }
                            }
                            j--;
                            for (; arrayToSort[j] > tt; j--) {}
                            i++;
                            for (; arrayToSort[i] < tt; i++) {}
                            while (i <= j) {
                                if (arrayToSort[j] != arrayToSort[i]) {
                                    double swap = arrayToSort[j];
                                    arrayToSort[j] = arrayToSort[i];
                                    arrayToSort[i] = swap;
                                }
                                j--;
                                for (; arrayToSort[j] > tt; j--) {}
                                i++;
                                for (; arrayToSort[i] < tt; i++) {}
                            }
                            // push the larger segment, continue with the smaller one
                            if (j - l <= u - i) {
                                il[m] = i;
                                iu[m] = u;
                                u = j;
                                m++;
                            } else {
                                il[m] = l;
                                iu[m] = j;
                                l = i;
                                m++;
                            }
                        } while (u - l >= 11);
                        if (l == 0)
                            continue;
                    }
                    // insertion sort of the short segment
                    l--;
                    while (++l != u) {
                        double tt = arrayToSort[l + 1];
                        if (arrayToSort[l] > tt) {
                            int j = l;
                            arrayToSort[j + 1] = arrayToSort[j];
                            j--;
                            for (; tt < arrayToSort[j]; j--) {
                                arrayToSort[j + 1] = arrayToSort[j];
                            }
                            arrayToSort[j + 1] = tt;
                        }
                    }
                    break;
                }
            }
        }
    } /*svrbn*/



    }
