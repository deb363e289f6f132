package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Solves a linear least squares problem
 * subject to bounds on the variables.
 * <p>
 * An instance of the <code>BoundedVariableLeastSquares</code> class is used 
 * to solve a  linear least squares problem 
 * subject to bounds on the variables.
 * <p>
 * The problem statement is 
 * <pre>
 *   minimize || Ax - b ||2 subject to l <= x <= u
 * </pre>
 * where 
 * <pre>
 *   A = the m x n coefficient matrix
 *   b = the constant right hand side
 *   x = the n dimensional solution vector
 *   l = the n lower bounds vector
 *   u = the n upper bounds vector
 * </pre>
 * Some of the elements of <code>l</code> or <code>u</code> may be infinite.
 */
public class BoundedVariableLeastSquares implements Serializable, Cloneable {
  private static final long serialVersionUID = 4526516719725138726L;

  private static final int check = Messages.check(1);

  public static class TooManyIterException extends IMSLException {
      private static final long serialVersionUID = -8749211180982347209L;
    
      public TooManyIterException(String s) {
          super(s);
      }
  
      public TooManyIterException(String resourceBundleKey, Object args[]) {
          super("com.telvovio.math", resourceBundleKey, args);
      }
  }

  /**
   * Set P is INDEX[0..NSETP-1] and set Z is INDEX[IZ1-1..IZ2-1]. Slots past IZ2 hold variables
   * fixed by equal bounds. IZ1, NSETP and NPP1 count from 1 and keep IZ1 == NPP1 == NSETP + 1.
   */
  private boolean FIND, FREE, HITBND;
  private double [][]A, BND;
  private double []B, X, W, Z;
  private double UP, ALPHA, RNORM, EPS;
  private int []INDEX;
  private int M, N, I, J, JJ, ITMAX, ITER, IZ, IZ2, IZ1, NSETP, NPP1, IBOUND, LBOUND;

/**
 * Constructor for <code>BoundedVariableLeastSquares</code>.
 * <p>
 * @param a               the M x N matrix of equation coefficients
 * @param b               the M dimensioned right hand side of the equations
 * @param lowerBound      the N dimensional lower bounds
 * @param upperBound      the N dimensional upper bounds
 */
  public BoundedVariableLeastSquares ( double [][]a, double []b, 
    double []lowerBound, double []upperBound )
  {
    // Every failure is rethrown unchanged, so validation errors keep their own type.
    try {
      Matrix.checkMatrix ( a );
      M = a.length;
      N = a[0].length;
      if (M != b.length) {
        Messages.throwIllegalArgumentException ("com.telvovio.math",  "BoundedVariableLeastSquares.SizeofB",
                new Object[]{new Integer(a.length), new Integer(b.length)});
      }
      if (N != lowerBound.length) {
        Messages.throwIllegalArgumentException ("com.telvovio.math",  "BoundedVariableLeastSquares.Bound",
                new Object[]{"lowerBound",
                             new Integer(N), new Integer(lowerBound.length)});
      }
      if (N != upperBound.length) {
        Messages.throwIllegalArgumentException ("com.telvovio.math",  "BoundedVariableLeastSquares.Bound",
                new Object[]{"upperBound",
                             new Integer(N), new Integer(upperBound.length)});
      }
      for (int i = 0; i < N; i++) {
        if (lowerBound[i] > upperBound[i]) {
          Messages.throwIllegalArgumentException ("com.telvovio.math", "BoundedVariableLeastSquares.InconsistentBounds",
                  new Object[]{new Integer(i),
                               new Double(lowerBound[i]),
                               new Double(upperBound[i]) });
        }
      }
      // A[j] is column j of a, length M. B and the bounds are cloned so the solver never changes
      // the caller's arrays.
      A = Matrix.transpose (a);
      B = (double []) b.clone ();
      BND = new double [2][];
      BND[0] = (double []) lowerBound.clone ();
      BND[1] = (double []) upperBound.clone ();
      X = new double [N];
      W = new double [N];
      EPS = 1.e-7;
      // The default limit is 3*N; setMaxIterations replaces it.
      ITMAX = 3*N;
      ITER = 0;
      INDEX = new int[N];
      for (int i =0; i<N; i++)
        INDEX[i] = i;
      Z = new double[M];
      IZ2 = N;
      IZ1 = 1;
      NSETP = 0;
      NPP1 = 1;
    }
    catch (Throwable e) { throw rethrow (e); }
  }

/**
 * Computes the solution vector and residual norm for the
 * bounded least squares problem.
 * @throws BoundedVariableLeastSquares.TooManyIterException in case the limit on iterations is
 * reached.
 * @see #setMaxIterations(int iter)
 */
  public void solve () throws TooManyIterException
  {
    // First pass: start each variable at its feasible value closest to zero and subtract its
    // column, so B holds b - A*x.
    IZ = IZ1 - 1;
    do {
      IZ++;
      if (IZ > IZ2) {
        i180: {
          while (IZ1 <= IZ2  &&  NSETP < M) {
            FIND = false;
            selectAnotherCoeff ();
            if (!FIND)
              break i180;

            moveJfromSetZtoSetP ();
            testSetPAgainstConstraints ();

            if (ITER > ITMAX) {
              // The residual norm is stored before throwing, so getResidualNorm reports the state
              // at the limit.
              RNORM = norm(B,NPP1,M);
              Object args[] = { new Long (ITMAX) };
              throw new TooManyIterException ("BoundedVariableLeastSquares.TooManyIterations", args);
            }
          }
        }
        ITER++;
        RNORM = 0.0;
        // Rows NPP1..M of the transformed B are the part no column of set P can reach, so their
        // norm is the residual norm.
        if(NPP1 <= M)
          RNORM = norm (B,NPP1,M);
        else
          W = new double [N];
        return;
      }
      J = INDEX[IZ-1];
      // With both bounds infinite the start is 0. A single finite bound clamps 0 into range: upper
      // -3 gives -3, lower 2 gives 2.
      if (BND[0][J] == Double.NEGATIVE_INFINITY) {
        if (BND[1][J] == Double.POSITIVE_INFINITY)
          X[J] = 0.0;
        else {
          double t;
          t = (BND[1][J]<0.0) ? BND[1][J] : 0.0;
          X[J] = t;
        }
      }
      else {
        if (BND[1][J] == Double.POSITIVE_INFINITY) {
          double t;
          t = (BND[0][J] > 0.0) ? BND[0][J] : 0.0;
          X[J] = t;
        }
        else {
          double t;
          t = BND[1][J] - BND[0][J];
          // The constructor rejects reversed bounds, so this means lower == upper. The variable is
          // swapped past IZ2, and IZ steps back so the swapped-in index is still visited.
          if (t<=0.0) {
            INDEX[IZ-1] = INDEX[IZ2-1];
            INDEX[IZ2-1] = J;
            IZ--;
            IZ2--;
            X[J] = BND[1][J];
            W[J] = 0.0;
          }
          else {
            t = (BND[1][J] < 0.0) ? BND[1][J] : 0.0;
            X[J] = (BND[0][J]>t)? BND[0][J] : t;
          }
        }
      }
      if (X[J] != 0.0) {
        for (int i=0; i<M; i++) {
          B[i] -= A[J][i] * X[J];
        }
      }
    }
    while (true);
  }

/**
 * Sets the maximum number of iterations.
 * <p>
 * @param maxIterations   the maximum number of iterations
 */
  public void setMaxIterations (int maxIterations)
  {
    // No check is made; solve throws once ITER exceeds this value.
    ITMAX = maxIterations;
  }
  
/**
 * Sets the tolerance used in the accuracy test for a new diagonal element.
 * <p>
 * @param tolerance             the new tolerance value.
 */
  public void setTolerance (double tolerance)
  {
    EPS = tolerance;
  }

/**
 * Returns the number of iterations used in the last solution.
 * <p>
 * @return                  the number of iterations
 */
  public int getIterations ()
  {
    return ITER;
  }

/**
 * Returns the solution vector in the last solution.
 * <p>
 * @return                  the solution vector
 */
  public double [] getSolution ()
  {
    try {
      // A copy is returned, so later edits by the caller do not alter the stored result.
      return (double []) X.clone ();
    }
    catch (Throwable e) { throw rethrow (e); }
  }

/**
 * Returns the dual solution vector in the last solution.
 * <p>
 * @return                  the dual solution vector
 */
  public double [] getDualSolution ()
  {
    try {
      return (double []) W.clone ();
    }
    catch (Throwable e) { throw rethrow (e); }
  }

/**
 * Returns the norm of the residuals in the last solution.
 * <p>
 * @return                  the norm of the residuals
 */
  public double getResidualNorm ()
  {
    return RNORM;
  }

/**
 * Implements vector operations on X = (X[i-1]*X[i-1])**.5
 * <p>
 * @param x          a one dimensional array
 * @param n1         the starting index of the array
 * @param n2         the ending index of the array
 */
  private double norm (double []x, int n1, int n2)
  {
    // n1 and n2 are 1-based and inclusive: n1=2, n2=4 sums x[1..3]. n2 = n1-1 is an empty range
    // and gives 0.
    int n = n2-n1+1;
    double t = 0.0;
    for (int i=0; i<n; i++)
      t += x[n1-1+i]*x[n1-1+i];
    return Math.sqrt (t);
  }

/**
 * Implements vector operations on X = sum(X[i-1]*Y[i-1])
 * <p>
 * @param x          a one dimensional array
 * @param y          a one dimensional array
 * @param n1         the starting index of the array
 * @param n2         the ending index of the array
 */
  private double mult (double []x, double []y, int n1, int n2)
  {
    // Same 1-based inclusive range as norm.
    int n = n2-n1+1;
    double t = 0.0;
    for (int i=0; i<n; i++)
      t += x[n1-1+i]*y[n1-1+i];
    return t;
  }

  private void selectAnotherCoeff ()
  {
/*
/ Search the variables in set Z for one that may move into set P.
*/
    UP = 0.0;
    // IZ is left at the accepted position. moveJfromSetZtoSetP reads it together with J and UP, so
    // nothing may change them between the two calls.
    IZ = IZ1 - 1;
    while(IZ < IZ2) {
      J = INDEX[IZ];
      boolean LBNDON = X[J] > BND[0][J];
      boolean UBNDON = X[J] < BND[1][J];
      FREE = LBNDON && UBNDON;
      if(FREE)
        testCoefJforDiagElt ();
      else {
/*
/ Calculate the J-th component of the gradient vector.
*/
        W[J] = mult(A[J],B,NPP1,M);

        // W[J] is column J times the residual over the rows not yet triangularized. Negative means
        // lowering X[J] reduces the residual, so it needs room above the lower bound; positive
        // needs room below the upper. Zero is never tried.
        if(W[J] < 0.0) {
          if(LBNDON)
            testCoefJforDiagElt ();
        }
        else if(W[J] > 0.0 && UBNDON)
          testCoefJforDiagElt ();
      }
/*
/ Stop once a coefficient has been accepted; UP and the
/ diagonal element of column A[J] are then stored.
*/
      if (FIND) return;
      IZ++;
    } // end while
  } // end selectAnotherCoeff ()

  private void moveJfromSetZtoSetP ()
  { 
/*
/ Move column J into set P, apply its Householder transformation
/ to the remaining columns of set Z, and store the diagonal element.
*/
    double DIV,AJP;
    int II,II2,IIJ,KK,KKJ,KKJM;

    // Z holds B already transformed by column J's reflection, with X[J]'s contribution added back.
    System.arraycopy (Z, 0, B, 0, M);
    INDEX[IZ] = INDEX[IZ1-1];  // Shift cols since new element is
    INDEX[IZ1-1] = J;         // in position NSETP
    NSETP = NPP1;
    NPP1++;
    IZ1++;
    AJP = A[J][NSETP-1];
    A[J][NSETP-1] = UP;
    if(AJP != 0.0) {
      // Columns in set P are zero from row NSETP-1 down, so only set Z columns need the
      // transformation.
      for( II2 = IZ1-1; II2 < IZ2; II2++ ) {
/*
/ Row number corresponding to II2 (may differ from II2).
*/
        II = INDEX[II2];
        DIV = mult(A[J],A[II],NSETP,M)/UP/AJP;
/*
/ Carry out Householder transformation on the row.
*/
        for( KK = NSETP-1; KK < M; KK++ )
          A[II][KK] += DIV*A[J][KK];
      }
/*
/ Restore the diagonal element.
*/
      A[J][NSETP-1] = AJP;
    }

    for( KK = NPP1-1; KK < M; KK++ )
      A[J][KK] = 0.0;

    W[J] = 0.0;
/*
/ BACK SOLVE THE NSETP BY NSETP TRIANGULAR SYSTEM
/  AND COPY RESULTS TO Z VECTOR.
*/
    IIJ = 0;
    // Column-wise back substitution: column INDEX[k] is column k of the triangle. Each solved
    // Z[k+1] is removed from the rows above before the division.
    for( KKJM = NSETP-1; KKJM >= 0; KKJM-- ) {
      if( KKJM != NSETP-1 ) {
        for( KKJ = 0; KKJ <= KKJM; KKJ++ )
          Z[KKJ] -= A[IIJ][KKJ]*Z[KKJM+1];
      }
      IIJ = INDEX[KKJM];
      Z[KKJM] /= A[IIJ][KKJM];
    }
  } // end moveJfromSetZtoSetP
 
  private void testSetPAgainstConstraints ()
  {
    int I2;
    // Repeats until the solution of set P lies strictly inside all bounds, dropping a variable
    // that reaches a bound each time.
    while(true) {
      seeIfAllConstrainedCoeffsAreFeasible ();
      if(!HITBND) {
/*
/ COPY Z( ) INTO X( ) TO START NEXT ITERATION.
*/
        for( int K = 0; K < NSETP; K++ ) {
          I = INDEX[K];
          X[I] = Z[K];
        }
        ITER++;
        return;
      }
/*
/ ALPHA IS BETWEEN 0 AND 1 HERE.
/ STEP X( ) TOWARD Z( ) BY THE FRACTION ALPHA.
*/
      for( I = 0; I < NSETP; I++ ) {
        I2 = INDEX[I];
        X[I2] += ALPHA*(Z[I]-X[I2]);
      }

/*
/ MOVE THE BOUNDED VARIABLE AT POSITION JJ OF SET P
/ INTO SET Z( ).
*/
      I = INDEX[JJ];
      do {
        moveCoefIfromSetPtoSetZ ();
        // NSETP drops only after the call, because the shift inside it uses the old NSETP.
        NPP1 = NSETP;
        NSETP--;
/*
/ SEE IF THE REMAINING COEFFS. IN SET P ARE FEASIBLE-
/ THEY SHOULD BE BECAUSE OF THE WAY ALPHA WAS DETERMINED.
/ IF ANY ARE NOT, MOVE THE CORRESPONDING VARIABLE TO
/ SET Z( ) AND GO BACK FOR AN IMMEDIATE ALPHA STEP.
*/
        if( NSETP-1 <= 0 ) break;

        IBOUND = -1;
        for( JJ = 0; JJ < NSETP; JJ++ ) {
          I = INDEX[JJ];
          if( X[I] <=  BND[0][I] ) {
            IBOUND = 0;
            break;
          }
          if( X[I] >= BND[1][I] ) {
            IBOUND = 1;
            break;
          }
        }
      } while( IBOUND > -1);
/*
/ COPY B( ) INTO Z( ).  THEN SOLVE AGAIN AND LOOP BACK.
/ SOLVE THE TRIANGULAR SYSTEM.
*/
    if( NSETP-1 < 0 ) break;
    System.arraycopy (B, 0, Z, 0, M);
    int IIJ = 0;
    for( I = NSETP-1; I >= 0; I-- ) {
      if( I != NSETP-1 ) {
        for( int J = 0; J <= I; J++ )
          Z[J] -= A[IIJ][J]*Z[I+1];
      }
      IIJ = INDEX[I];
      Z[I] /= A[IIJ][I];
    }
    } // end while

    ITER++;
  } // end testSetPAgainstConstraints()
 
  private void seeIfAllConstrainedCoeffsAreFeasible ()
  {
/*
/ ALPHA WILL BE BETWEEN 0 AND 1 FOR POSSIBLE STEPS, = 2.0 IF NONE.
*/
    double TT;
    // 2.0 marks that no bound was crossed; real step fractions lie in [0, 1].
    ALPHA = 2.0;
    IBOUND = -1;
    JJ = 0;
    for( int L = 0; L < NSETP; L++ ) {
      int I2 = INDEX[L];
      if( Z[L] <= BND[0][I2] )
        LBOUND = 0;
      else if( Z[L] >= BND[1][I2] )
        LBOUND = 1;
      else 
        LBOUND = -1;

/*
/ THE NEW BOUNDED VARIABLE DETERMINES ALPHA.
*/
    if( LBOUND != -1 ) {
      // This is the fraction of the step from X to Z that reaches the crossed bound: X=0.5, Z=2,
      // upper=1 gives 0.5/1.5 = 1/3. The smallest fraction wins.
      TT = (BND[LBOUND][I2] - X[I2])/(Z[L] - X[I2]);
      if( ALPHA > TT ) {
        ALPHA  = TT ;
        JJ = L;
        IBOUND = LBOUND;
      }
    }
  }

  HITBND = ALPHA - 2.0 != 0.0;
  } // end seeIfAllConstrainedCoeffsAreFeasible

  private void moveCoefIfromSetPtoSetZ()
  {
  // Fix X( I ) at its bound and remove it from set P
   double C, S;
    X[I] = BND[IBOUND][I]; // VALUE OF X AT UPPER OR LOWER BOUND
    if( X[I] != 0.0 ) { // UPDATE B( ) VECTOR
      if( JJ >= 0 ) {
        for( int J = 0; J <= JJ; J++ ) {
          B[J] -= A[I][J]*X[I];
        }
      }
    }
  // Shift the remaining columns of set P down, restoring triangular form with Givens rotations
     for( int J = JJ+1; J < NSETP; J++ ) {// FIND C AND S FOR ROTATION
       int I2 = INDEX[J];
       INDEX[J-1] = I2;
       double A1 = A[I2][J-1];
       double A2 = A[I2][J];
       double SIG = A2;
       double B1 = (A1<0.0) ? -A1 : A1;
       double B2 = (A2<0.0) ? -A2 : A2;
       if( B1 > B2 ) SIG = A1;
       double UNORM = B1 + B2;
       double TEMP;
       if( UNORM <= 0.0 ) {
         C = 1.0;
         S = 0.0;
       } else {// scaled norm of (A1, A2)
         // Dividing by |A1|+|A2| keeps the squares from overflowing: A1=3, A2=4 gives UNORM 7,
         // TEMP 5, C 0.6, S 0.8. The sign follows the larger component.
         TEMP = UNORM * Math.sqrt((A1/UNORM)*(A1/UNORM)+(A2/UNORM)*(A2/UNORM));
  // *** FORM C AND S ***************************************************
          if( SIG < 0.0 ) TEMP = -TEMP;
          C = A1/TEMP;  // cos(theta)
          S = A2/TEMP;  // sin(theta)
          A[I2][J-1] = TEMP; // sign corrected norm
       }

  // SAVE A( I2,J-1 ) SO THE ROTATION LOOP DOES NOT OVERWRITE IT
        TEMP = A[I2][J-1];

  // APPLY THE ROTATION TO COLUMNS J-1 AND J OF EVERY ROW, K=1,N
        for( int K = 0; K < N; K++ ) {
              double YA = A[K][J-1];
              double YB = A[K][J];
              A[K][J-1] = C*YA + S*YB;
              A[K][J] = C*YB  - S*YA;
           }
        A[I2][J-1] = TEMP;
        // Set to exact zero instead of keeping rounding residue.
        A[I2][J] = 0.0;
        double YAL = B[J-1]; // YAL = B( J-1 )
        double YBL = B[J];   // YBL = B( J )
        B[J-1] = C*YAL + S*YBL;
        B[J]   = C*YBL - S*YAL;
    }
   IZ1 = IZ1 - 1;
   INDEX[IZ1-1] = I;
  } // end moveCoefIfromSetPtoSetZ

  private void testCoefJforDiagElt ()
  {
    double NORMWJ;
    boolean MTEST;
    double DUMMY = A[J][NPP1-1]; // restored if column J is rejected
    FIND = false;
/*
/ Form the Householder transformation for column J:
/ UP and the new diagonal element.
*/
    NORMWJ = norm (A[J],NPP1,A[J].length);
    // The sign is chosen opposite to the pivot so UP adds magnitudes: pivot 3 with 4 below gives
    // NORMWJ -5 and UP 8.
    if( A[J][NPP1-1] > 0.0 )  NORMWJ = -NORMWJ;

    UP = A[J][NPP1-1] - NORMWJ;
    A[J][NPP1-1] = NORMWJ;
/*
/ The accuracy test is relative to the size of the column.
*/
    NORMWJ = norm (A[J],1,NSETP);
    // Rejects column J when the new diagonal is within EPS of its norm over set P's rows, so
    // nearly dependent columns stay out. With set P empty, any nonzero diagonal passes.
    if( A[J][NPP1-1] < 0.0 ) MTEST = -A[J][NPP1-1] > EPS*NORMWJ;
    else                   MTEST =  A[J][NPP1-1] > EPS*NORMWJ;

    if( MTEST ) {
/*
/ Apply the transformation to a copy of B( ) in Z( ).
*/
       System.arraycopy (B, 0, Z, 0, M);
       double DIAG = A[J][NPP1-1];
       A[J][NPP1-1] = UP;
       if (DIAG != 0.0) {
         double dpr = mult(A[J],Z,NPP1,M);
         dpr /= UP;
         dpr /= DIAG;
         for( int I = NPP1-1; I < M; I++ )
              Z[I] += dpr*A[J][I];
         A[J][NPP1-1] = DIAG;
       }

       // B already has X[J]'s contribution removed. Adding it back in the first NPP1 rows lets the
       // solve yield X[J] itself.
       if( X[J] != 0.0 ) {
         for (int I = 0; I < NPP1; I++) {
           Z[I] += A[J][I]*X[J];
         }
       }
/*
/ A free variable is always accepted.
*/
        if( FREE )
          FIND = true;
/*
/ A bounded variable is accepted only if the step moves it
/ away from the bound in the direction shown by W( J ).
*/
        if( !FREE ) {
          // t is the value X[J] takes from the new last row of the triangle.
          double t = Z[NPP1-1] / A[J][NPP1-1];
          FIND = false;
          if( (W[J] < 0.0 && t < X[J]  ) ||
              (W[J] > 0.0 && t > X[J]  ) ) {
              FIND = true;
          }
        }
    }
    if( !FIND ) {
/*
/ Rejected: restore the diagonal element.
*/
      A[J][NPP1-1] = DUMMY;
      W[J] = 0.0;
    }
  } // end testCoefJforDiagElt ()

  /**
   * The unchecked cast lets checked exceptions pass unwrapped and undeclared. Callers write "throw
   * rethrow(e)" so the compiler sees the path end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
