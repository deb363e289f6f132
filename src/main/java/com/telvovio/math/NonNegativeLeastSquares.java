/*
 * Solves min ||Ax-b|| subject to x >= 0 with an active-set method that moves columns between a
 * positive set and a free set. The constructor stores the transpose of the matrix and a copy of b.
 * The setters adjust tolerances and limits or add a guess, and must be called before solve().
 * solve() runs a state machine that adds columns to an upper triangle with Householder reflections
 * and removes them with Givens rotations, overwriting A and B in place. The getters then report
 * the solution, dual values, residual norm and iteration count.
 */
package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

import java.io.Serializable;

public class NonNegativeLeastSquares implements Serializable, Cloneable {
    private static final long serialVersionUID = -5957808312952790045L;
    private static final int check = Messages.check(1);

    private boolean NORMAL = true; // false while a user guess restricts which columns may enter the set

    private static final double FACTOR = 0.01;
    private static final double eps = BLAS.amach4;
    private double rankTolerance = eps;   // Used as zero tolerance for computation steps
    private double normTolerance = 0.0;   // Exit as soon as norm of residual is less than or equal to this times the norm of B
    private double dualTolerance = 0.0;   // Exit as soon as all dual variables are <= to this
    /**
     * A value of zero or less means no time limit, because solve() tests the deadline only when
     * this is positive.
     */
    private long maximumTime = -1L;
    private int numberIterations;         // The number of iterations (pivot steps) performed
    /**
     * Counts passes through the drop step of solve(), not entering columns; the constructor sets
     * it to 3*N.
     */
    private int maximumIterations;
    /**
     * Number of rows of the input matrix and length of B, i.e. the length of each stored column
     * A[col].
     */
    private int M;
    private int N;                        // Problem is to minimize ||AX-B|| subject to X>=0
    private double[][] A;                 // This class always stores the transpose of the inputed problem.
    private double[] B;                   // This class always destructively changes the value of B
    private double[] W;                   // The dualSolution (Lagrange multipliers)
    private double[] X;                   // The solution (primal variables)
    private double[] guess;               // The user guess; only columns with a positive guess may enter while NORMAL is false
    /**
     * Set by computeNorm when solve() returns and also before either exception is thrown.
     */
    private double residualNorm;

    public NonNegativeLeastSquares(double[][] matrix, double[] b) {

        // Check agreement of B and matrix
        Matrix.checkMatrix(matrix);
        M = matrix.length;
        N = matrix[0].length;
        if (M != b.length) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "NonNegativeLeastSquares.SizeofB",
                new Object[]{new Integer(matrix.length), new Integer(b.length)}
            );
        }

        // Clone input for destructive changes
        A = Matrix.transpose(matrix);
        // Because b is copied, the reflections and rotations applied to B during solve() leave the
        // caller's array unchanged.
        B = b.clone();

        maximumIterations = 3*N;
        guess = new double[N];
        numberIterations = 0;
        // The search always starts from X = 0 with every column free; a guess only filters columns
        // and never seeds X.
        X = new double[N];
        W = new double[N];
    }

    public void setMaxIterations(int it) {
        maximumIterations = it;
    }

    /**
     * Length and sign are both checked before any state changes, so a rejected guess leaves the
     * solver as it was.
     */
    public void setGuess(final double[] g) {
        if (N != g.length)
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "NonNegativeLeastSquares.Guess",
                new Object[]{new Integer(N), new Integer(g.length)}
            );
        for (int i=0; i<N; i++)
            if (g[i] < 0.0)
                Messages.throwIllegalArgumentException(
                    "com.telvovio.math",
                    "NonNegativeLeastSquares.NegativeGuess",
                    new Object[]{new Integer(i), new Double(g[i])}
                );
        NORMAL = false;
        System.arraycopy(g, 0, guess, 0, g.length);
    }

    public void setMaximumTime(long ms) { maximumTime = ms; }
    /**
     * A larger value makes the independence test in solve() reject more candidate columns as
     * nearly dependent.
     */
    public void setRankTolerance(double v) {
        if (v < 0.0)
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Negative", new Object[]{"rankTolerance", new Double(v)});
        rankTolerance = v;
    }
    public void setDualTolerance(double v) {
        if (v < 0.0)
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Negative", new Object[]{"dualTolerance", new Double(v)});
        dualTolerance = v;
    }
    /**
     * With 0.1 and ||b|| = 10, columns stop entering once the squared residual is at most 0.01*100
     * = 1.
     */
    public void setNormTolerance(double v) {
        if (v < 0.0)
            Messages.throwIllegalArgumentException(
                "com.telvovio.math", "Negative", new Object[]{"normTolerance", new Double(v)});
        normTolerance = v;
    }

    public void solve() throws TooManyIterException, TooMuchTimeException {

        /* ************************************* *
         * This algorithm allows two variations  *
         * 1.  The normal equation approach      *
         * 2.  The "guess method": only columns with a positive guess may enter the set.       *
         *  When no such column can enter any more the algorithm reverts to the normal          *
         *  equation approach.                                                                  *
         * ************************************* */
        int i, j, k=0, l;
        int col=0, icol, pivotIndex=0, index=0, maxIndex=0;
        // freeList[0..rank-1] holds the set columns in the order of their triangle rows and
        // freeList[freemin-1..freemax-1] the free ones; freemin and levelrank both stay equal to
        // rank+1, and levelrank is the 1-based row where the next reflection starts.
        int freemin=1, freemax=N, levelrank=1, rank=0;
        double alpha, stmp, s, minabsdiag, maxw, w1col, w1b;
        double diag=0.0;
        // z holds either a trial transform of B or, after back-substitution, the set's
        // unconstrained solution indexed by set position.
        double[] u=new double[N], z=new double[M];
        double[] c;

        int[] freeList = new int[N];
        for (i=0; i<N; i++) freeList[i]=i; // Init the freeList

        // Squared norm of the original b, the baseline for the normTolerance test.
        double normSSR = normsq ( B, 1, M );
        double currSSRSquared = normSSR;

        final int INIT=0, ALGORITHM=1, FREE=2, DROP=3, PREPDROP=4, UPDATE=5;
        int nextStep=INIT;
        long deadline = System.currentTimeMillis() + maximumTime;

        while (true) {
            switch ( nextStep ) {
                case INIT: {
                    // The clock is read only here, so one outer iteration always finishes before
                    // the time limit can stop the solve.
                    if (maximumTime > 0L && System.currentTimeMillis() > deadline) {
                        computeNorm(levelrank);
                        throw new TooMuchTimeException("NonNegativeLeastSquares.TooMuchTimeException", new Object[]{new Long(maximumTime)});
                    }
                    // The solve ends when no free column remains or the set already covers all M
                    // rows.
                    if ( freemin <= freemax && rank < M ) {
                        // Compute the dual solution w for the free columns
                        for ( k = freemin-1; k < freemax; k++ ) {
                             col = freeList[k];
                             w1b = 0.0;
                             // Rows above levelrank belong to the triangle, so W[col] is the dot
                             // product of the column with the transformed residual tail of B, the
                             // gradient for that column.
                             for ( j = levelrank-1; j < M; j++ ) {
                                 w1b += B[j]*A[col][j];
                             }
                             W[col] = w1b;
                        }
                        nextStep=ALGORITHM;
                        continue;
                    }
                    break;
                }
                case ALGORITHM: {
                    maxw=0.0;
                    for ( k = freemin-1; k < freemax; k++ ) {
                        col = freeList[k];
                        // While NORMAL is false, columns with a zero guess are skipped; since maxw
                        // starts at 0, only a positive W can be chosen.
                        if ((NORMAL || !(guess[col]<=0.0)) && W[col] > maxw) {
                            maxw=W[col];
                            maxIndex=k;
                        }
                    }

                    // A column enters only if its dual value exceeds dualTolerance and the squared
                    // residual is still above normTolerance^2 times ||b||^2.
                    if (!(maxw <= dualTolerance)
                            && !(currSSRSquared <= normTolerance*normTolerance*normSSR)) {
                        k = maxIndex;
                        col   = freeList[k]; // Free column with maximum W
                        stmp = A[col][levelrank-1];
                        // Householder step: for entries (3,4) starting at levelrank, s = 5 turns
                        // to -5 because 3 > 0, and diag = 3-(-5) = 8 becomes the first entry of
                        // the reflection vector.
                        s   = norm (A[col], levelrank, M);
                        if ( A[col][levelrank-1] > 0.0 ) s = -s;
                        diag = A[col][levelrank-1] - s;
                        A[col][levelrank-1] = s;

                        minabsdiag=0.0;
                        if (rank != -1) {
                            // Norm of the column's part above the new row, i.e. its projection
                            // onto the columns already in the set.
                            minabsdiag = norm (A[col], 1, rank);
                        }
                        // The new diagonal, scaled by FACTOR, must exceed rankTolerance times that
                        // norm; otherwise the column is treated as dependent on the set.
                        if ( FACTOR*Math.abs(A[col][levelrank-1]) > rankTolerance*minabsdiag ) {
                            System.arraycopy(B,0,z,0,M); // Copy b into z
                            w1col = A[col][levelrank-1];
                            A[col][levelrank-1] = diag;
                            // Applies the reflection to a copy of B as z += ((u.z)/(diag*s)) u,
                            // with diag temporarily in place as the first entry of u.
                            w1b    = mult( A[col], z, levelrank, M )/diag/w1col;

                            for ( i = levelrank -1; i < M; i++ ) z[i] += w1b * A[col][i];
                            A[col][levelrank-1] = w1col;
                            // The trial coefficient z/s for the new row must be positive, or
                            // entering would at once break x >= 0.
                            if (z[levelrank-1]/A[col][levelrank-1] > 0.0) {
                                nextStep=FREE;
                                continue;
                            }
                        }
                        // This column can not enter the set
                        A[col][levelrank-1] = stmp;
                        // Zeroing W keeps this column out of the rest of this pass; INIT
                        // recomputes it after the next update.
                        W[col] = 0.0;
                        nextStep=ALGORITHM;
                        continue;
                    }
                    if (!NORMAL) {
                        NORMAL = true; // Switch over to normal
                        // Re-enters the scan with nextStep still ALGORITHM, now letting every free
                        // column compete.
                        continue;
                    }
                    break;
                }
                case FREE: {
                    // The trial transform of B is kept, so B now includes the new reflection.
                    System.arraycopy(z,0,B,0,M); // Copy z into b
                    currSSRSquared = normsq ( B, levelrank, M );

                    // Swaps the chosen column into the first free slot, which becomes the last set
                    // position.
                    freeList[k]        = freeList[freemin-1];
                    freeList[freemin-1] = col;
                    freemin++;
                    rank = levelrank;
                    levelrank++;
                    if ( freemin<=freemax ) {
                        stmp = A[col][rank-1];
                        A[col][rank-1] = diag;
                        // Applies the same reflection to every remaining free column, with diag
                        // again standing in as u's first entry and s restored afterwards.
                        for ( i = freemin -1; i<freemax; i++ ) {
                            j = freeList[i];
                            w1b = mult( A[col], A[j], rank, M )/diag/stmp;
                            if (w1b!=0.0)
                                for ( l = rank-1; l < M; l++ ) A[j][l] += w1b*A[col][l];
                        }
                        A[col][rank-1] = stmp;
                    }
                    // Entries below the diagonal are cleared once the reflection is applied, so
                    // the stored column is exactly a column of the triangle.
                    if ( rank!=M )
                        for ( i = levelrank-1; i < M; i++ ) A[col][i]=0.0;
                    W[col]=0.0;

                    // Back-substitution for the columns in the set
                    icol = freeList[rank-1];
                    // Column freeList[i] holds triangle row i in entries 0..i, so this column-wise
                    // back-substitution leaves z[0..rank-1] as the unconstrained least-squares
                    // solution on the set.
                    z[rank-1] /= A[icol][rank-1];
                    for ( i = 1; i < rank; i++ ) {
                        j = rank-i;
                        for ( l = 0; l < j; l++ ) {
                            z[l] -= A[icol][l] * z[j];
                        }
                        icol = freeList[j-1];
                        z[j-1] /= A[icol][j-1];
                    }
                    nextStep = DROP;
                    continue;
                }
                case DROP: {
                    // The count rises on each entry here, including the repeats after a column is
                    // dropped.
                    numberIterations++;
                    if ( numberIterations > maximumIterations ) {
                        computeNorm(levelrank);
                        throw new TooManyIterException("BoundedVariableLeastSquares.TooManyIterations", new Object[]{new Long(maximumIterations)});
                    }

                    // Find the largest step keeping all variables in the set non-negative
                    alpha=2.0;
                    // Only set members with z <= 0 limit the step; X/(X-z) lies between 0 and 1
                    // for them, so 2.0 marks that none was found.
                    for ( i = 0; i < rank; i++ ) {
                         col = freeList[i];
                         if ( z[i] <= 0.0 ) {
                             // For X = 0.5 and z = -0.5 the ratio is 0.5/1.0 = 0.5, the step that
                             // brings this X exactly to zero.
                             stmp = -X[col]/(z[i]-X[col]);
                             if ( alpha > stmp ) {
                                 alpha = stmp;
                                 index = i;
                             }
                         }
                    }

                    // All trial values are positive, so z can be accepted as the new X unchanged.
                    if (alpha==2.0) {
                        nextStep = UPDATE;
                        continue;
                    }
                    for ( i = 0; i < rank; i++ ) {
                        col = freeList[i];
                        // Moves every set variable the fraction alpha toward z; the limiting one
                        // lands on zero.
                        X[col] += alpha* (z[i]-X[col]);
                    }
                    pivotIndex=freeList[index];
                    nextStep = PREPDROP;
                    continue;
                }
                case PREPDROP: {
                    // Set to exactly zero so rounding cannot leave a tiny value for the search
                    // below to catch again.
                    X[pivotIndex] = 0.0;
                    if ( index!=rank ) {
                        index++;
                        // Shifts the set members after the dropped one forward and restores the
                        // triangle with one Givens rotation per shifted column, applied to rows
                        // col-1 and col of every column and of B.
                        for ( col = index; col < rank; col++ ) {
                            icol = freeList[col];
                            freeList[col-1] = icol;

                            // For the pair (3,4) the rotation is c = 0.6 and s = 0.8, which maps
                            // it to (5,0).
                            c = givens(A[icol][col-1],A[icol][col]);

                            for (j=0; j<N; j++){
                                w1col = A[j][col-1];
                                A[j][col-1]= c[0]*w1col + c[1]*A[j][col];
                                A[j][col  ]=-c[1]*w1col + c[0]*A[j][col];
                            }
                            // Stored as exactly zero so the triangle keeps no rounding residue
                            // below the diagonal.
                            A[icol][col]=0.0;

                            w1b = B[col-1];
                            B[col-1] = c[0]*w1b + c[1]*B[col  ];
                            B[col  ] =-c[1]*w1b + c[0]*B[col  ];
                        }
                    }
                    levelrank = rank;
                    rank--;
                    currSSRSquared = normsq ( B, levelrank, M );
                    freemin--;
                    // The vacated last set position becomes the first free slot, keeping freemin
                    // equal to rank+1.
                    freeList[freemin-1] = pivotIndex;

                    // Look for another variable in the set that is no longer positive
                    int nextPivot = -1;
                    // Any other set member driven to zero or below is dropped in turn through
                    // PREPDROP before a new trial solution is formed.
                    for (index = 0; index < rank; index++) {
                         pivotIndex = freeList[index];
                         if ( X[pivotIndex] <=0.0 ) {
                             nextPivot = pivotIndex;
                             break;
                         }
                    }
                    if ( nextPivot>=0 ) {
                        pivotIndex = nextPivot;
                        continue;
                    }
                    // Back-substitution on the rotated B gives the unconstrained solution for the
                    // smaller set, which DROP then tests again.
                    System.arraycopy(B,0, z, 0, M);
                    // Back-substitution for the reduced set
                    if ( rank > 0 ) {
                        icol = freeList[rank-1];
                        z[rank-1] /= A[icol][rank-1];
                        for ( i = 1; i < rank; i++ ) {
                            j = rank-i;
                            for ( l = 0; l < j; l++ ) {
                                z[l] -= A[icol][l] * z[j];
                            }
                            icol = freeList[j-1];
                            z[j-1] /= A[icol][j-1];
                        }
                    }
                    nextStep=DROP;
                    continue;
                }
                case UPDATE: {
                    // z is positive on the whole set here, so it becomes X and a new dual pass
                    // begins.
                    for ( i = 0; i < rank; i++ ) {
                       col = freeList[i];
                       X[col] = z[i];
                    }
                    nextStep = INIT;
                    continue;
                }
                default:
                    break;
            }
            // Reached only by a break out of the switch, either from INIT with nothing left to add
            // or from ALGORITHM with no column able to enter.
            computeNorm(levelrank);
            return;
        }
    }
    /**
     * Orthogonal transforms keep the norm, so the residual norm is the norm of B below the
     * triangle; once the set covers every row, the residual is zero and the dual values are
     * cleared.
     */
    private void computeNorm(int levelrank) {
        double sv = 0.0;
        if (levelrank <=M) {
            sv = normsq(B, levelrank, M);
        }
        else {
            for (int i=0; i<N; i++) W[i] = 0.0;
        }
        residualNorm = Math.sqrt(sv);
    }

    public double getResidualNorm() { return residualNorm; }
    public int getIterations() { return numberIterations;}
    public double[] getSolution() { return X.clone();}
    public double[] getDualSolution() { return W.clone();}


    /**
     * from is 1-based and to inclusive, so normsq(B, 1, M) sums every entry and from = M+1 gives
     * 0.
     */
    private double normsq(final double[] a, final int from, final int to) {
        double result = 0.0;
        for (int i=from-1; i<to; i++) {
            result += a[i]*a[i];
        }
        return result;
    }

    // Givens rotation coefficients (c, s) for the pair (a, b)
    private double[] givens(final double a, final double b) {
        double t = Math.sqrt(a*a + b*b);
        return new double[]{a/t, b/t};
    }

    // Euclidean norm of a over the 1-based span {from,to}
    private double norm(final double[] a, final int from, final int to) {
        // With from = 1 and to = 0, as for an empty set, n is 0 and the norm is 0.
        int n=to-from+1;
        double res = 0.0;

        int i=0;
        for ( ;i<n; i++ ) res += a[i+from-1] * a[i+from-1];
        return Math.sqrt(res);
    }

    // product of two vectors a and b with span {from,to}
    private double mult(final double[] a, final double[] b, final int from, final int to) {
        // Uses the same 1-based, inclusive span as norm.
        int n = to-from+1;

        double res = 0.0;
        int i=0;
        for (; i<n; i++) {
            res += a[i+from-1] * b[i+from-1];
        }
        return res;
    }

    /**
     * Thrown by solve() once the drop-step count exceeds maximumIterations, after residualNorm has
     * been set.
     */
    static public class TooManyIterException extends IMSLException {
        private static final long serialVersionUID = 2079712456478518309L;

        public TooManyIterException(String key) {
            super(key);
        }
        public TooManyIterException(String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }

    /**
     * Thrown by solve() when the deadline has passed at the start of an outer iteration, after
     * residualNorm has been set.
     */
    static public class TooMuchTimeException extends IMSLException {
        private static final long serialVersionUID = 897077977492786578L;

        public TooMuchTimeException(String key) {
            super(key);
        }
        public TooMuchTimeException(String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }
}
