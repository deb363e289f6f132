/*
 * Computes the nodes and weights of an n-point Gauss quadrature rule for one of seven weight
 * functions, optionally with one or two prescribed nodes. Callers set the weight type, exponents
 * and fixed points, then call integrate(), which validates them against the chosen weight. It then
 * has imsl_reccf write the three-term recurrence coefficients into points and weights, and has
 * imsl_g2rcf adjust the last coefficients for any fixed points. imsl_g4rcf then overwrites those
 * same arrays with the tridiagonal matrix's sorted eigenvalues (the nodes) and the weights. The
 * getters return copies of whatever the last integrate() left there, or zeros before any call.
 */
package com.telvovio.math;

public class GaussQuadrature implements Cloneable {
    
    private static final int check = 
    com.telvovio.Messages.check(1);
    
    /**
     * Equals 2^-52, the gap between 1.0 and the next double; imsl_g4rcf treats an off-diagonal
     * entry as zero when it is this small relative to its neighbouring diagonal entries.
     */
    private static final double EPSILON = 2.220446049250313e-16;
        
        /**
         * The codes must stay contiguous from 1 to 7, because setWeights accepts exactly the range
         * LEGENDRE_WEIGHTS..COSH_WEIGHTS.
         */
        public static final int LEGENDRE_WEIGHTS = 1;
        public static final int CHEBYSHEV_FIRST_WEIGHTS = 2;
        public static final int CHEBYSHEV_SECOND_WEIGHTS = 3;
        public static final int HERMITE_WEIGHTS = 4;
        public static final int JACOBI_WEIGHTS = 5;
        public static final int LAGUERRE_WEIGHTS = 6;
        public static final int COSH_WEIGHTS = 7;
        
        /**
         * nfix counts the prescribed nodes (0, 1 or 2) stored at the front of fixed_points; only
         * the setFixedPoint overloads change it, and integrate() checks the values.
         */
        private int nfix = 0;
        private double[] fixed_points = null;
        /**
         * alpha is read for the Jacobi and Laguerre weights, beta only for Jacobi.
         */
        private double alpha = 0.0, beta = 0.0;
        private int iweigh = LEGENDRE_WEIGHTS;
        private int n;
        /**
         * points and weights first receive the recurrence coefficients a and b, and are then
         * overwritten in place with the nodes and weights.
         */
        private double[] points = null;
        private double[] weights = null;
        /**
         * Scratch space of length n for imsl_g4rcf, holding the square roots of the off-diagonal
         * coefficients.
         */
        private double[] wk = null;
        
        /**
         * Sizes every working array to n once; fixed_points always has two slots so the setters
         * never reallocate.
         */
        public GaussQuadrature(int n) {
            this.n = n;
            if (n <= 0) {
                com.telvovio.Messages.throwIllegalArgumentException(
                "com.telvovio.math", "NotPositive", new Object[]{"n", new Integer(n)}
                );
            }
            weights = new double[n];
            points  = new double[n];
            wk = new double[n];
            fixed_points = new double[2];
        }
        
        public final void integrate() throws RecurrenceCoeffException,
        FixedPointLocationException, NoConvergenceException {
            // At least one node must stay free, so n=2 with two fixed points is rejected.
            if (n <= nfix) {
                com.telvovio.Messages.throwIllegalArgumentException(
                "com.telvovio.math", 
                "GaussQuadrature.NeedMoreQuadPoints",
                new Object[]{new Integer(n), new Integer(nfix)}
                );
            }
            // Laguerre integrates over [0, infinity), so only one fixed point is allowed, and it
            // must be at or left of 0.
            if (iweigh == LAGUERRE_WEIGHTS) {
                if (nfix == 2) {
                    com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.math", 
                    "GaussQuadrature.NfixCannotEqualTwo",
                    null
                    );
                }
                else {
                    if (nfix == 1 && fixed_points[0] > 0.) {
                        com.telvovio.Messages.throwIllegalArgumentException(
                        "com.telvovio.math", 
                        "GaussQuadrature.BadFixedPointValue",
                        new Object[]{new Double(fixed_points[0])}
                        );
                    }
                }
            }
            else {
                // Both of these weights span the whole real line, leaving no endpoint at which to
                // fix a node.
                if (iweigh == HERMITE_WEIGHTS || iweigh == COSH_WEIGHTS) {
                    if (nfix > 0) {
                        com.telvovio.Messages.throwIllegalArgumentException(
                        "com.telvovio.math", 
                        "GaussQuadrature.NoFixedPointsAllowed",
                        null
                        );
                    }
                }
                else {
                    // The remaining weights live on [-1, 1], so a fixed point must be on or
                    // outside that interval; for example -1 passes and 0.5 is rejected.
                    if (nfix >= 1 && fixed_points[0] > -1. 
                    && fixed_points[0] < 1.) {
                        com.telvovio.Messages.throwIllegalArgumentException(
                        "com.telvovio.math", 
                        "GaussQuadrature.FixedPointOutsideInterval",
                        new Object[]{"a", new Double(fixed_points[0])}
                        );
                    }
                    if (nfix == 2) {
                        if (fixed_points[1] > -1. && fixed_points[1] < 1.) {
                            com.telvovio.Messages.throwIllegalArgumentException(
                            "com.telvovio.math", 
                            "GaussQuadrature.FixedPointOutsideInterval",
                            new Object[]{"b", new Double(fixed_points[1])}
                            );
                        }
                        // Both points are already known to be outside (-1, 1), so this rejects
                        // them lying on the same side: (-1, 1) passes while (-1, -2) or (1, 2)
                        // throw.
                        if ((fixed_points[0] <= -1. && fixed_points[1] < 1.) 
                        || (fixed_points[0] >= 1. && fixed_points[1] > -1.)) {
                            com.telvovio.Messages.throwIllegalArgumentException(
                            "com.telvovio.math", 
                            "GaussQuadrature.FixedPointsOnOppositeSides",
                            new Object[]{new Double(fixed_points[0]),
                            new Double(fixed_points[1])}
                            );
                        }
                    }
                }
            }
            // The exponents must exceed -1 so that gamma(alpha+1) and gamma(beta+1) in imsl_reccf
            // have positive arguments and the zeroth moment b[0] stays positive.
            if (iweigh == JACOBI_WEIGHTS) {
                if (alpha <= -1.) {
                    com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.math", 
                    "GaussQuadrature.WeightFunctionExponent",
                    new Object[]{"alpha", new Double(alpha)}
                    );
                }
                if (beta <= -1.) {
                    com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.math", 
                    "GaussQuadrature.WeightFunctionExponent",
                    new Object[]{"beta", new Double(beta)}
                    );
                }
            }
            if (iweigh == LAGUERRE_WEIGHTS) {
                if (alpha <= -1.) {
                    com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.math", 
                    "GaussQuadrature.WeightFunctionExponent",
                    new Object[]{"alpha", new Double(alpha)}
                    );
                }
            }
            // points and weights go in as a and b and are also passed as the output arrays, so
            // each stage works on the previous stage's results in place.
            imsl_reccf(n, iweigh, alpha, beta, points, weights);
            imsl_g2rcf(n, points, weights, nfix, fixed_points, points, 
            weights, wk);
        }
        
        /**
         * Fills a with the diagonal and b with the off-diagonal squares of the weight's Jacobi
         * matrix; b[0] instead holds the total mass of the weight, which imsl_g4rcf multiplies
         * into every weight.
         */
        private void imsl_reccf(int n, int iweigh, double alpha, double beta,
        double[] a, double[] b) {
            int i;
            double ab, apb, bma;
            
            double temp, done=1.0, dtwo=2.0, dfour=4.0;
            
            if (iweigh  == LEGENDRE_WEIGHTS) {
                b[0] = 2.0;
                for (i=1; i < n; i++) {
                    a[i-1] = 0.0E0;
                    // For example i=1 gives 1/3 and i=2 gives 4/15.
                    b[i] = i*i/(Math.pow(2*i , 2) - 1.0E0);
                } 
                a[n-1] = 0.0E0;
            }
            else if (iweigh  == CHEBYSHEV_FIRST_WEIGHTS) {
                b[0] = Math.PI;
                BLAS.set(n-1, 0.0, a, 0);
                BLAS.set(n-1, 0.25, b, 1);
                // Guarded because b has only index 0 when n is 1; otherwise the first coefficient
                // becomes 0.5 instead of 0.25.
                if (n > 1)
                    b[1] = 0.5;
                a[n-1] = 0.0E0;
            }
            else if (iweigh  == CHEBYSHEV_SECOND_WEIGHTS) {
                b[0] = Math.PI/2.0;
                BLAS.set(n-1, 0.0, a, 0);
                BLAS.set(n-1, 0.25, b, 1);
                a[n-1] = 0.0E0;
            }
            else if (iweigh  == HERMITE_WEIGHTS) {
                b[0] = Math.sqrt(Math.PI);
                BLAS.set(n-1, 0.0, a, 0);
                for (i=1; i < n; i++) {
                    // For example i=3 gives 1.5.
                    b[i] = i/dtwo;
                }
                a[n-1] = 0.0E0;
            }
            else if (iweigh  == JACOBI_WEIGHTS) {
                // With alpha=beta=0 this gives b[0]=2, b[1]=4/(3*4)=1/3 and b[2]=64/240=4/15, with
                // all a zero, matching the Legendre branch.
                ab = alpha + beta;
                apb = alpha + beta + dtwo;
                b[0] = Math.pow(dtwo,(ab + done))*Sfun.gamma(alpha+done)*
                Sfun.gamma(beta+done)/Sfun.gamma(apb);
                a[0] = (beta - alpha)/apb;
                if (n > 1)
                    b[1] = dfour*(done+alpha)*(done+beta)/((apb+done)*apb*apb);
                bma = beta*beta - alpha*alpha;
                for (i=2; i < n; i++) {
                    temp = dtwo*i + ab;
                    a[i-1] = bma/((temp-dtwo)*temp);
                    b[i] = dfour*i*(i+alpha)*(i+beta)*(i+ab)/((temp*temp-1)*
                    temp*temp);
                }
                // The loop stops at a[n-2], so the last diagonal entry is filled here; for n=1,
                // a[0] keeps (beta-alpha)/apb.
                temp = dtwo*n + ab;
                if (n > 1)
                    a[n-1] = bma/((temp-dtwo)*temp);
               } 
               else if (iweigh  == LAGUERRE_WEIGHTS) {
                // With alpha=0 the diagonal is 1, 3, 5, ... and b[1]=1, b[2]=4.
                b[0] = Sfun.gamma(alpha + done);
                for (i=1; i < n; i++) {
                    temp = i;
                    a[i-1] = temp*2.0 -done + alpha;
                    b[i] = temp*(temp+alpha);
                }
                a[n-1] = n*2.0 -done + alpha;
               }  
               else if (iweigh  == COSH_WEIGHTS) {
                b[0] = Math.PI;
                for (i = 1; i < n; i++) {
                    a[i-1] = 0.0E0;
                    // For example i=2 gives pi squared.
                    b[i] = Math.pow(i*Math.PI/dtwo, dtwo);
                  }   
                a[n-1] = 0.0E0;
              }         
              return;
        }              /* end imsl_reccf */
    
        /**
         * Rejects non-positive coefficients before imsl_g4rcf takes their square roots, then
         * copies a and b to gz and hz and rewrites the last row for any fixed points so that they
         * become eigenvalues.
         */
        private void imsl_g2rcf(int n, double[] a, double[] b, int nfix, 
        double[] fz, double[] gz, double[] hz, double[] wk) 
        throws RecurrenceCoeffException, FixedPointLocationException, 
        NoConvergenceException {
            int i;
            double g1, g2;
            Object[] c = new Object[2];
            for (i=1; i <= n; i++) {
                // This also catches b[0], which would otherwise scale every weight by a
                // non-positive mass.
                if (b[i-1] <= 0.0) {
                    c[0] = new Integer(i-1); 
                    c[1] = new Double(b[i-1]);
                    throw new RecurrenceCoeffException("GaussQuadrature.RecurrenceCoeffNotPositive",
                     null);
                }
            }
            
            /*copy a b to gz hz */
              BLAS.copy(n,a,gz);
              BLAS.copy(n,b,hz);
              
              if (nfix == 1) {
                g1 = fz[0];
                g2 = imsl_g3rcf(g1, n, gz, hz);    
                
                // Example with two Legendre points fixed at -1: g2=1/(0+1)=1, so
                // gz[1]=-1+1/3=-2/3, and the resulting matrix has eigenvalues -1 and 1/3.
                gz[n-1] = fz[0] + g2*hz[n-1];
            }
            else if (nfix == 2) {
                // Solving the two conditions, one per fixed point, gives a new last off-diagonal
                // square and last diagonal entry.
                g1 = imsl_g3rcf(fz[0], n, gz, hz);
                g2 = imsl_g3rcf(fz[1], n, gz, hz);
                g2 = (fz[0]-fz[1])/(g2-g1);
                hz[n-1] = g2;
                gz[n-1] = fz[0] + g1*hz[n-1];
            }
            // The solved hz[n-1] can come out non-positive, which would make its square root in
            // imsl_g4rcf undefined.
            if (nfix == 2) {
                for (i=1; i <= n; i++) {
                    if (hz[i-1] <= 0.0) {
                        throw new FixedPointLocationException(
                        "GaussQuadrature.FixedPointLocation",
                        new Object[]{new Integer(n-2)});
                    }
                }
            }
            // Input and output are the same arrays, so eval overwrites a and evect overwrites b.
            imsl_g4rcf(n, gz, hz, gz, hz, wk);
        }                      /* end imsl_g2rcf */
    
        /**
         * Evaluates the continued fraction over the leading n-1 rows and returns its reciprocal;
         * for n=2 the loop is skipped and the result is 1/(a[0]-x).
         */
        private double imsl_g3rcf (double x, int n, double[] a, double[] b) {
            int i;
            double g;
            g = a[0] - x;
            for (i=2; i <= n-1; i++) {
                g = a[i-1] - x - b[i-1]/g;
            }
            return 1.0/g;
        }                             /* end imsl_g3rcf */
        
        /**
         * Runs an implicit shifted QL iteration on the symmetric tridiagonal matrix, using plane
         * rotations and tracking only the first component of each eigenvector.
         */
        private void imsl_g4rcf(int n, double[] a, double[] b,
        double[] eval, double[] evect, double[] wk) 
        throws NoConvergenceException {
            int i, j, k, l, m, mml;
            double b0, b2, c, f, g, p, r, s, d1=1.0, d2=2.0;
            boolean   label5 = false;
            
            /*
             * b[0] is saved first since b may share storage with evect
             */
            b0 = b[0];
            // Each sqrt(b[i-1]) is read before evect[i-1] is zeroed, which keeps this in-place
            // loop correct when evect and b are the same array.
            for (i=1; i <= n; i++) {
                if (i > 1)
                    wk[i-2] = Math.sqrt(b[i-1]);
                eval[i-1] = a[i-1];
                evect[i-1] = 0.0;
            }
            
            // Starting from the first unit vector means the rotations build only the eigenvector
            // components needed for the weights.
            evect[0] = d1;
            wk[n-1] = 0.0E0;
            for (l=1; l <= n; l++) {
                label5 = false;
                // Each eigenvalue gets at most 100 sweeps; label5 records whether it converged.
                for (j=1; j <= 100; j++) {
                    /*
                     * Look for small sub-diagonal element
                     */
                    for (m=l; m <= n; m++) {
                        // m stops at the first negligible off-diagonal entry, or at n, and bounds
                        // the block being reduced.
                        if (m == n) {
                            break; // exit loop
                        }
                        if (Math.abs(wk[m-1]) <= EPSILON*
                        (Math.abs(eval[m-1])+Math.abs(eval[m]))) {
                            break; // exit loop
                        }
                    }
                    p = eval[l-1];
                    // A negligible entry at l means eval[l-1] has converged.
                    if (m == l) {
                        label5 = true;
                        break;
                    }
                    /*
                    * Form shift
                    */
                    g = (eval[l]-p)/(d2*wk[l-1]);
                    r = Math.sqrt(g*g+d1);
                    g = eval[m-1] - p + wk[l-1]/(g+(g < 0?-r:r));
                    s = d1;
                    c = d1;
                    p = 0.0;
                    mml = m - l;
                    /*
                    * For i=m-1 for l step -1 until l do
                    */
                    for (i=1; i <= mml; i++) {
                        k = m - i;
                        f = s*wk[k-1];
                        b2 = c*wk[k-1];
                        // The larger of f and g is the divisor, so the ratio is at most 1 and r
                        // cannot overflow.
                        if (Math.abs(f) < Math.abs(g)) {
                            s = f/g;
                            r = Math.sqrt(s*s+d1);
                            wk[k] = g*r;
                            c = d1/r;
                            s = s*c;
                        } else {
                            c = g/f;
                            r = Math.sqrt(c*c+d1);
                            wk[k] = f*r;
                            s = d1/r;
                            c = c*s;
                        }
                        g = eval[k] - p;
                        r = (eval[k-1]-g)*s + d2*c*b2;
                        p = s*r;
                        eval[k] = g + p;
                        g = c*r - b2;
                        /*
                        * Form first component of vectors
                        */
                        f = evect[k];
                        // Applies the same rotation to the tracked first components.
                        evect[k] = s*evect[k-1] + c*f;
                        evect[k-1] = c*evect[k-1] - s*f;
                    }
                    // Folds the accumulated shift back in and stores the new off-diagonal at l;
                    // the entry past the block is reset to zero.
                    eval[l-1] -= p;
                    wk[l-1] = g;
                    wk[m-1] = 0.0;
                }
                // Running out of 100 sweeps means the eigenvalue did not converge.
                if (!label5) {
                    throw new NoConvergenceException("GaussQuadrature.NoConvergence", null);
                }
                /*
                * scale eigenvector
                */
                evect[l-1] *= b0*evect[l-1];
            }
            /*
            * Order eigenvalues and eigenvectors ascending
            */
            for (i=2; i <= n; i++) {
                // Selection sort: the strict comparison picks the first minimum, so equal nodes
                // keep their order, and each swap also moves the matching weight.
                l = i - 1;
                k = l;
                p = eval[l-1];
                for (j=i; j <= n; j++) {
                    if (!(eval[j-1] >= p)) {
                        k = j;
                        p = eval[j-1];
                    }
                }
                if (k != l) {
                    /*
                    * switch start
                    */
                    eval[k-1] = eval[l-1];
                    eval[l-1] = p;
                    f = evect[l-1];
                    evect[l-1] = evect[k-1];
                    evect[k-1] = f;
                }
            }
        }                     /* end imsl_g4rcf */
        
        /**
         * The range check rejects codes outside 1..7 before any state changes.
         */
        public void setWeights(int iweigh){ 
            if (!(iweigh >= LEGENDRE_WEIGHTS && iweigh <= COSH_WEIGHTS)) {
                com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math",
                 "XGeYLeZ", new Object[]{"iweigh", new Integer(iweigh), 
                new Integer(LEGENDRE_WEIGHTS), new Integer(COSH_WEIGHTS)});
            }
            this.iweigh = iweigh;
        }
        
        /**
         * Clears the count only; the old values stay but are ignored.
         */
        public void setFixedPoint() {
            nfix = 0;
        }
        
        /**
         * The value is not checked here; integrate() validates it against the weight type.
         */
        public void setFixedPoint(double x) {
            nfix = 1;
            fixed_points[0] = x;
        }
        
        public void setFixedPoint(double x, double y) {
            nfix = 2;
            fixed_points[0] = x;
            fixed_points[1] = y;
        }
        
        /**
         * Only alpha changes, so beta keeps its earlier value.
         */
        public void setExponent(double x) {
            alpha = x;
        }
        
        public void setExponents(double alpha, double beta) {
            this.alpha = alpha;
            this.beta = beta;
        }
        
        /**
         * Returns a copy, so changes by the caller do not affect later reads.
         */
        public double[] getGaussPoints() {
            return points.clone();
        }
        
        public double[] getGaussWeights() {
            return weights.clone();
        }
        
        
        
        /**
         * Thrown by imsl_g2rcf when the solved last coefficient for two fixed points is not
         * positive.
         */
        static class FixedPointLocationException extends com.telvovio.IMSLException {
            
            public FixedPointLocationException(String key, Object[] ini) {
                super("com.telvovio.math", key, ini);
            }
            
            public FixedPointLocationException(String key) {
                super(key);
            }
        }
        
        /**
         * Thrown by imsl_g2rcf when any recurrence coefficient is not positive.
         */
        static class RecurrenceCoeffException extends com.telvovio.IMSLException {  
            
            public RecurrenceCoeffException(String key, Object[] ini) {
                super("com.telvovio.math", key, ini);
            }
            public RecurrenceCoeffException(String key) {
                super(key);
            }
        }
        
        /**
         * Thrown by imsl_g4rcf when an eigenvalue does not converge within 100 sweeps.
         */
        static class NoConvergenceException extends com.telvovio.IMSLException {  
            
            public NoConvergenceException(String key, Object[] ini) {
                super("com.telvovio.math", key, ini);
            }
            public NoConvergenceException(String key) {
                super(key);
            }
        }
        
        
    }
