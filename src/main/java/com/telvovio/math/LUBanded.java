package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;

/** 
 *  Computes the <tt>LU</tt> factorization of a real banded matrix. 
 *  Solves systems of the form <tt>A*x=b</tt> and <tt>A<sup>T</sup>*x =b</tt>, 
 *  and estimates the condition of a real banded matrix <tt>A</tt>.
 * <p>
 *  A banded matrix is one whose nonzero entries lie in a stripe about the 
 *  diagonal. More formally, the entries of matrix <tt>A</tt> with nonzero 
 *  values occur only in locations <tt>(i,j)</tt> with <tt>j-nlca &lt;= i &lt;= 
 *  j+nuca</tt>, where <tt>nlca</tt> and <tt>nuca</tt> are 
 *  nonnegative integers, <tt>0 &lt;= nlca &lt; n</tt> and 
 *  <tt>0 &lt;= nuca &lt; n</tt>.
 * <p>
 *  The input matrix is stored in a two-dimensional array in band storage
 *  mode with <tt>nlca+nuca+1</tt> rows and <tt>n</tt> columns; the first row
 *  contains the uppermost diagonal terms.
 *  The <code>LUBanded</code> class copies this array internally into the
 *  work array used for the factorization.
 * 
 * <p>
 *  The <code>LUBanded</code> class does not overwrite the original array.
 */

public class LUBanded implements Cloneable {

	private static final int check = Messages.check(1);
	private int n;
	private int nlca;
	private int nuca;
	private int ldfac;
	private int lda;
	private double cond;
	private double matrix_one_norm;
	private int lv_blocking_factor;
	private boolean factorized;
	private double[][] factor;
	private int[] ipvt;
	private double[][] a;
	private static final double DZERO = 0.;
	private static final double DMONE = -1.;
	
/**
 *  Constructs a <code>LUBanded</code> matrix from a banded input
 *  matrix.
 *
 *	@param nlca  the number of lower codiagonals in matrix a
 *	@param nuca  the number of upper codiagonals in matrix a
 *	@param a     a rectangular array of length nlca+
 *               nuca+1. The first row of a contains the
 *               uppermost diagonal terms.
 */
public LUBanded(int nlca, int nuca, double a[][])
{
	// check for non-regular 2-D array
	Matrix.checkMatrix( a );
	
	// The caller's array is kept, not copied. condition() reads it later for the 1-norm, while the
	// factors come from the copy in factor.
	this.a = a;

	// the order of the matrix is the number of columns of the band array
	n = a[0].length;

	this.nlca=nlca;
	this.nuca=nuca;

	// A block size of 1 selects the unblocked path in l_l2trb.
	lv_blocking_factor = 1;
	factorized = false;
	factor = null;
	ipvt = null;

	// check for n<=0
	if (n <= 0)
		Messages.throwIllegalArgumentException("com.telvovio.math","NotPositive",
		new Object[] { "n", new Integer(n)});

	// check whether nlca and nuca are infeasible
	if (nlca < 0 || nlca >= n)
		Messages.throwIllegalArgumentException( "com.telvovio.math", "LUBanded.InfeasibleSizeCodiags", 
	 		new Object[] {"nlca",new Integer(nlca),"n",new Integer(n)});

	if (nuca < 0 || nuca >= n)
		Messages.throwIllegalArgumentException( "com.telvovio.math", "LUBanded.InfeasibleSizeCodiags",
			new Object[] {"nuca",new Integer(nuca),"n",new Integer(n)});

	// now, create the arrays required by the L2TRB & others
	ldfac = 2 * nlca + nuca + 1;
	// ldfac leaves nlca extra slots per column for fill-in from pivoting. For example, nlca = 2
	// and nuca = 1 give lda = 4 and ldfac = 6.
	lda = nlca + nuca + 1;
	factor = new double[n][ldfac];
	ipvt = new int[n];

	// This transposes the band, so row j of factor holds column j of A. The slots lda..ldfac-1
	// start at zero.
	for (int i = 0; i < lda; i++) {  
		for (int j = 0; j < n; j++) {
	  		factor[j][i]=a[i][j];      
		}
	}
}

/**
 * Factorizes the banded matrix into <tt>LU</tt>.
 * @throws SingularMatrixException
 */
public void factorize() throws SingularMatrixException {
        // factor is overwritten in place with the LU factors and ipvt with the pivots.
        factorized=true;
        l_l2trb( n, factor, ldfac, nlca, nuca, factor, ldfac,
                 ipvt, lv_blocking_factor );
}

/**
 *  Solves a real system of linear algebraic equations <tt>Ax=b</tt>.
 *
 *	@param b an array of length n.
 *	@return an array of length n that contains solution.
 *
 *	@see LUBanded#solveTranspose(double[])
 *      @throws SingularMatrixException 
 */
public double[] solve(double b[]) throws SingularMatrixException
{
	int n = factor.length;
	if ( n != b.length ) {
	    Messages.throwIllegalArgumentException("com.telvovio.math", "LU.SizeofB", 
			 new Object[] {new Integer(n), new Integer(b.length)});
	}
	double x[] = new double[b.length];
	if (!factorized) {
	   factorized=true;
	   l_l2trb( n, factor, ldfac, nlca, nuca, factor, ldfac, ipvt,
                         lv_blocking_factor );
        }
        l_lfsrb( n, factor, ldfac, nlca, nuca, ipvt, b, 1, x);
	return(x);
}

/**
 *  Solves a real system of linear algebraic equations <tt>A<sup>T</sup> x=b</tt>.
 *
 *	@param b an array of length n.
 *	@return an array of length n that contains solution.
 *
 *	@see LUBanded#solve(double[])
 *      @throws SingularMatrixException
 */
public double[] solveTranspose(double b[]) throws SingularMatrixException
{
        int n = factor.length;
	if ( n != b.length ) {
	    Messages.throwIllegalArgumentException("com.telvovio.math", "LU.SizeofB", 
			 new Object[] {new Integer(n), new Integer(b.length)});
	}
	double x[] = new double[b.length];
	if (!factorized) {
	   factorized=true;
	   l_l2trb(n, factor, ldfac, nlca, nuca, factor, ldfac, ipvt,
                         lv_blocking_factor);
        }
        l_lfsrb(n, factor, ldfac, nlca, nuca, ipvt, b, 2, x);
	return(x);
}
/**
 *  Estimates the condition number of a real matrix.
 *
 *	@return the condition number of the matrix.
 * 	@throws SingularMatrixException
 */
public double condition() throws SingularMatrixException
{
	// This is the double-precision machine epsilon, 2^-52. The warning fires above 1/eps, which is
	// about 4.5e15.
	double rme = BLAS.amach4;
	double matrix_one_norm = matrixOneNormBand(a, nlca, nuca);
	if (!factorized) {
		factorized = true;
		l_l2trb( n, factor, ldfac, nlca, nuca, factor, ldfac, ipvt,
			lv_blocking_factor );
	} 
	// The estimate is ||A||_1 times an estimate of ||A^-1||_1.
	cond = matrix_one_norm
               * ( l_condition_higham( n, factor, ldfac, nlca, nuca, ipvt ) );


        if (cond > 1. / rme)
	    Warning.print(this, "com.telvovio.math", "BSpline.IllConditioned",
			  new Object[]{new Double( 1. / rme )});

	return( cond );
}

/**
 * Sets the block size for the blocked factorization algorithm.
 * 
 * @param blockSize the band block size parameter
 */
public synchronized void setBlockSize(int blockSize)
{
  // The cap of 32 matches the fixed 32 x 33 lsubd buffer in l_l2trb.
  if (blockSize < 1 || blockSize > 32)
    Messages.throwIllegalArgumentException("com.telvovio.math",
                                           "LUBanded.IncorrectBlockSize",
                                           new Object[] { new Integer(
                                               blockSize), new Integer(1),
                                               new Integer(32)});

  lv_blocking_factor = blockSize;
}

/**
 *  Gets the <tt>LU</tt> factors.
 *
 *	@return a two-dimensional array that contains the <tt>LU</tt>
 *	factors in band storage mode.
 *
 *	@see LUBanded#getPivotSequence()
 */
public double[][] getFactors()
{
	double[][] a = null;
	// This returns ldfac rows by n columns, with the first row on top, the same orientation as the
	// input band.
	return Matrix.transpose(factor);
}

/**
 *  Returns the pivot sequence.
 *
 *	@return an array of ints that contains the pivot sequence.
 *
 *	@see LUBanded#getFactors()
 */
public int[] getPivotSequence()
{
	// A copy is returned so callers cannot alter the stored pivots.
	return ipvt.clone();
}

/**
 *	Estimates the 1-norm of the inverse of A using
 *	Higham's implementation of LINPACK's condition estimator.
 */
private double l_condition_higham(int n, double[][] factor, int ldfac, 
int nlca,int nuca,
				  int[] ipvt)
	throws SingularMatrixException 
{
	double ZERO = 0.;
	double ONE = 1.;
	double MONE = -1.;
	double cond = ZERO;
	double[] x = null;
	double[] y = null;
	double[] z = null;

	x = new double[n];
	y = new double[n];
	z = new double[n];

	for (int i = 0; i < n; i++) {
	// The start vector has 1-norm 1, for example 0.25 in each entry when n = 4.
	x[i] = ONE / n;
	}
	int iter = 0;
	int j = 0;

	while (iter < 5) {
	l_lfsrb( n, factor, ldfac, nlca, nuca, ipvt, x, 1, y); 
	for (int i = 0; i < n; i++) {
		if (y[i] >= ZERO) {
		z[i] = ONE;
		} else {
		z[i] = MONE;
		}
	}
	// Signs of A^-1 x feed a transpose solve, and the largest entry of the result picks the next
	// unit vector.
	l_lfsrb( n, factor, ldfac, nlca, nuca, ipvt, z, 2, z); 
	// With x a unit vector e_j, this is the 1-norm of column j of A^-1, which is a lower bound on
	// ||A^-1||_1.
	cond = BLAS.asum( n, y, 0, 1);
	j = BLAS.iamax( n, z, 0, 1);
	// iamax's index is taken as one-based, so it is shifted down for the zero-based x.
	j--;
	for (int i = 0; i < n; i++) {
		x[i] = ZERO;
	}
	x[j] = ONE;
	iter++;
	}
	x = null;
	y = null;
	z = null;

	return (cond);
} /* end Higham-like condition */

private double matrixOneNormBand(double[][] a, int nlca, int nuca) {
	double matrix_one_norm = 0.;
	double[] col_sum = new double[n];
 
	for (int i = 0; i < n; i++) {
		col_sum[i] = 0.;
		for (int j = Math.max( 0, nuca - i );
			j <= Math.min( nlca + nuca, nuca + n - i - 1); j++) {
	    		// The largest absolute column sum is the matrix 1-norm.
	    		col_sum[ i ] += Math.abs( a[j][i] );
		}
	}
	for (int i = 0; i < n; i++) {
		if (matrix_one_norm < col_sum[i]) {
	    	matrix_one_norm = col_sum[i];
		}
	}
	
	col_sum = null;
	
	return( matrix_one_norm );
 } /* end matrixOneNorm */

/*
 * l_l2trb
 *
 *     Factors a real band matrix using partial pivoting, optionally blocked.
 *
 *    - n        order of the matrix
 *    - a        the matrix in band storage mode, one row per column of A
 *    - nlca     number of sub-diagonals of A
 *    - nuca     number of super-diagonals of A
 *    - afac     on exit, the LU factorization of A; each row has
 *               2*nlca+nuca+1 entries
 *    - ipvt     on exit, the pivot sequence
 *    - fac_size the block size
 */

private void l_l2trb( int n,
                double[][] a,
                int lda,
                int nlca, int nuca,
                double[][] afac,
                int ldafac,             
                int[] ipvt,
		int fac_size)            
    throws SingularMatrixException {    
    // The 32 x 33 size matches the upper bound on block size enforced by setBlockSize.
    double[][] lsubd = new double[32][33];
    int nupper = 0;
    int nlower = 0;
    double tiny = Double.MIN_VALUE;
    double huge = Double.MAX_VALUE;

    // use a threshold whose reciprocal does not overflow
    if( tiny * huge < 1. )
        tiny = 1. / huge;

    // index of the first singular pivot, 0 if none
    int info = 0;
    // column of the diagonal element in afac
    int diag = nuca + nlca;

    /*  Copy input array a to output array afac.
     */
    for (int i = 1; i <= n; i++) {
        // Loop j downward because factorize() passes the same array as a and afac. Each entry
        // moves nlca slots higher, so copying from the top down reads every source before it is
        // overwritten.
        for (int j = diag - Math.max( nlca - n + i, 0 ) + 1; 
            j >= Math.max( nuca + 1 - i, 0 ) + 1; j--) { 
            afac[i - 1][nlca + j - 1] = a[i - 1][j - 1];
        }
    }

    if (n == 1) {                
        ipvt[n - 1] = n;
        // A 1x1 matrix needs no elimination. Its only pivot is itself, and ipvt stays one-based,
        // so the value is 1.
        if (Math.abs(afac[n - 1][diag]) < tiny) { 
            info = n;
        } 
        if (info != 0)  {
            throw new SingularMatrixException();   
        }                           
        return;        
    }

    // clear the fill-in area
    for (int i = nuca + 2; i <= Math.min( diag, n ); i++) {
        for (int j = diag - i + 2; j <= nlca; j++) {
            afac[i - 1][j - 1] = DZERO; 
        }
    }

    int blocked;
    // Blocking runs only for 1 < fac_size <= nlca. Otherwise bl = n, one pass covers every column,
    // and the loop breaks after it.
    if (fac_size > 1 && fac_size <= nlca) {
        blocked = 1;
        for (int j = 1; j <= fac_size; j++) {
            for (int i = j + 1; i <= fac_size; i++) {
                lsubd[j - 1][i - 1] = DZERO;
            }
        }
    }
    else {
        blocked = 0;
    }

    // last column reached by the fill-in so far
    int klast = 1;
    // This gives (n - 1) / fac_size + 1 blocks, rounded down. For example, n = 10 and fac_size = 4
    // give 13 / 4 = 3 blocks: columns 1-4, 5-8 and 9-10.
    int nblocks = Math.max( (n - 1 + fac_size) / fac_size, 0);
    int k = 1; 

    // Main loop over the blocks
    for (int blk = nblocks; blk > 0; blk--) {
        int bl;
        if (blocked != 0) {
            bl = Math.min( fac_size, n - k + 1);
            nupper = Math.min( nlca - bl, n - k - bl + 1);
            nlower = Math.min( bl, n - k - nlca + 1);
        }
        else {
            bl = n;
        }

        // Do pivoting within the block
        for (int b = k; b <= k + bl - 1; b++) {
            if (b + diag <= n) {
                for (int i = 1; i <= nlca; i++) {
                    afac[b + diag - 1][i - 1] = DZERO;
                }
            }
            // Near the bottom fewer than nlca rows remain below the diagonal. For example, with
            // nlca = 3 and n - b = 1, only one multiplier exists.
            int kend = Math.min( nlca, n - b );

            // find index of the element of largest magnitude
            double dinfo = Math.abs(afac[b - 1][diag]); 
            int idex = 1;
            for (int l = diag + 2; l <= diag + kend + 1; l++) {
                if (Math.abs(afac[b - 1][l - 1]) > dinfo) {
                    dinfo = Math.abs(afac[b - 1][l - 1]); 
                    idex = l - diag;
                }
            } 

            // ipvt is one-based. idex = 1 means no interchange, so ipvt[b-1] == b.
            ipvt[b - 1] = idex + b - 1;
            // A pivot below tiny skips elimination for this column and records it in info.
            // Factoring goes on, and the exception is thrown only after every column is done.
            if (Math.abs(afac[b - 1][diag + idex - 1]) >= tiny) {
                klast = Math.max( klast, Math.min( b + nuca + idex - 1, n));

                // Within a block the earlier columns take the swap for now, so the trailing update
                // sees the rows in pivoted order. Rows past k + nlca fall outside those columns'
                // band and are held in lsubd instead.
                if (idex > 1) {
                    /*  Apply the interchange to the previous columns of the block. */
                    if (blocked != 0) {
                        int t1 = diag + 1 + b - k;
                        if (idex + b - 1 < k + nlca) {
                            int t3 = diag + idex + b - k;
                            for (int x = 0; x <= b - k - 1; x++) {
                                double rinner = afac[k + x - 1][t3 - x - 1];
                                afac[k + x - 1][t3 - x - 1] = afac[k + x - 1][t1 - x - 1];
                                afac[k + x - 1][t1 - x - 1] = rinner;
                            }
                        }
                        else {
                            for (int x = 0; x <= b - k - 1; x++) {
                                double rinner = afac[k + x - 1][t1 - x - 1];
                                afac[k + x - 1][t1 - x - 1] 
                                = lsubd[x][idex + b - k - nlca - 1];
                                lsubd[x][idex + b - k - nlca - 1] = rinner;
                            }
                        }
                    }

                    // In band storage one row of A sits one slot lower in each column further
                    // right, hence the -x offset. The swap runs out to klast because earlier swaps
                    // may have filled in entries that far.
                    for (int x = 0; x <= klast - b; x++) {
                        double rinner = afac[b + x - 1][diag + idex - x - 1];
                        afac[b + x - 1][diag + idex - x - 1] 
                        = afac[b + x - 1][diag - x];
                        afac[b + x - 1][diag - x] = rinner;
                    }  
                }

                // compute the multipliers
                double dk = DMONE / afac[b - 1][diag];
                for (int l = diag + 2; l <= diag + kend + 1; l++) {
                    afac[b - 1][l - 1] *= dk;
                }

                // update the remaining columns of the block
                int jmax = Math.min( klast, k + bl - 1);
                for (int x = 0; x <= jmax - b - 1; x++) {
                    double t = afac[b + x][diag - x - 1];
                    for (int y = 1; y <= kend; y++) {
                        afac[b + x][diag - x + y - 1] += afac[b - 1][diag + y] * t;
                    }
                }

                if (blocked != 0) {
                    for (int y = 1; y <= Math.min( b - k + 1, nlower ); y++) {
                        lsubd[b - k][y - 1] = afac[b - 1][diag + nlca - b + k + y - 1]; 
                    }  
                }    
            }       
            else {
                info = b;
            }     
        }  

        if (blocked == 0) {
            break;
        }

        // update the trailing part of the band with the factored block
        if (k + bl <= n) { 
            int m = Math.max( 0, klast - k - diag + 1 );

            if (m > 0) {
                for (int y = 1; y <= m; y++) {
                    for (int x = y; x <= bl; x++) {    
                        for (int t = x + 1; t <= bl; t++) {
                            afac[y + k + diag - 2][t - y] 
                            += afac[k + x - 2][diag + t - x] * 
                                afac[y + k + diag - 2][x - y];
                        } 
                    }
                }      
                for (int y = 1; y <= nupper; y++) {
                    for (int x = 1; x <= m; x++) { 
                        double rterm_i = afac[k + diag + x - 2][bl + y - x];
                        for (int p = x; p <= bl; p++) {
                            rterm_i += afac[k + p - 2][diag + bl + y - p]
                                * afac[k + diag + x - 2][p - x];
                        }
                        afac[k + diag + x - 2][bl + y - x] = rterm_i;
                    }
                }  
                for (int y = 1; y <= nlower; y++) {
                    for (int x = 1; x <= m; x++) { 
                        double rterm_i = afac[k + diag + x - 2][nlca + y - x];
                        for (int p = x; p <= bl; p++) {
                            rterm_i += lsubd[p - 1][y - 1]
                                * afac[k + diag + x - 2][p - x];
                        }
                        afac[k + diag + x - 2][nlca + y - x] = rterm_i;
                    }
                }  
            }  

            int r = Math.min( klast - k + 1, diag ) - bl;
            if (r > 0) { 
                for (int y = 1; y <= r; y++) {
                    for (int x = 1; x <= bl; x++) { 
                        for (int t = x + 1; t <= bl; t++) {
                            afac[k + bl + y - 2][diag - bl + t - y] 
                            += afac[k + x - 2][diag + t - x] * 
                                afac[k + bl + y - 2][diag - bl + x - y]; 
                        }    
                    } 
                }
                for (int y = 1; y <= nupper; y++) {
                    for (int x = 1; x <= r; x++) {    
                        double rterm_i = afac[k + bl + x - 2][diag + y - x];
                        for (int p = 1; p <= bl; p++) {
                            rterm_i += afac[k + p - 2][diag + bl + y - p]
                                * afac[k + bl + x - 2][diag - bl + p - x];
                        }                            
                        afac[k + bl + x - 2][diag + y - x] = rterm_i;
                    }
                }  
                for (int y = 1; y <= nlower; y++) {
                    for (int x = 1; x <= r; x++) {    
                        double rterm_i = afac[k + bl + x - 2][diag + nlca - bl + y - x];
                        for (int p = 1; p <= bl; p++) {
                            rterm_i += lsubd[p - 1][y - 1]
                                * afac[k + bl + x - 2][diag - bl + p - x];
                        }                            
                        afac[k + bl + x - 2][diag + nlca - bl + y - x] = rterm_i;
                    }
                }  
            }
        }

        //  Swap back 
        for (int b = k + bl - 1; b >= k; b--) { 
            int t1 = diag + 1 + b - k;
            int a23p = ipvt[b - 1]; 
            if (a23p != b) {
                if (a23p < k + nlca) {
                    int t3 = diag + a23p - k + 1;
                    for (int x = 0; x <= b - k - 1; x++) {
                        double rinner = afac[k + x - 1][t3 - x - 1];
                        afac[k + x - 1][t3 - x - 1] 
                        = afac[k + x - 1][t1 - x - 1];
                        afac[k + x - 1][t1 - x - 1] = rinner;
                    }
                } 
                else {
                    for (int x = 0; x <= b - k - 1; x++) {
                        double rinner = afac[k + x - 1][t1 - x - 1];
                        afac[k + x - 1][t1 - x - 1] 
                        = lsubd[x][a23p - k - nlca];
                        lsubd[x][a23p - k - nlca] = rinner;
                    }
                }    
            }
            for (int y = 1; y <= Math.min( b - k + 1, nlower ); y++) {
                afac[b - 1][diag + nlca - b + k + y - 1] 
                = lsubd[b - k][y - 1]; 
            }   
        }     
        k = k + fac_size;
    }

    ipvt[n - 1] = n;
    if (Math.abs(afac[n - 1][diag]) < tiny) {
        info = n;
    }
    if (info != 0)  {
        throw new SingularMatrixException();   
    }
}

private void l_lfsrb(int n, double[][] afac, int ldafac,
int nlca, int nuca,
                     int []ipvt, double[] b, int itask, double []x)
    throws SingularMatrixException {
    int k, t = 0;

    int l_lb2 = 0;

    double r;
    int i;
    double tiny;
    double huge;

    l_lb2 = 2*nlca+nuca+1;  
    // b is copied first, so the caller's right-hand side is never modified.
    BLAS.copy( n , b, x);

    // column of the diagonal element, base one
    i = nuca + nlca + 1;
    tiny = Double.MIN_VALUE;
    huge = Double.MAX_VALUE;


    if( tiny * huge < 1. )
        tiny = 1. / huge; 

    /* A*x = b */
    if (itask == 1) {

        if(nlca!=0) {
            for (k = 1; k <= n - 1 ; k++) {
                t = Math.min(nlca, n - k);

                int ipv;

                ipv = ipvt[k - 1];
                r = x[ipv - 1];
                if( ipv != k ) {
                    x[ipv - 1] = x[k - 1];
                    x[k - 1] = r;
                }

                BLAS.axpy( t, r, afac[k - 1], i, x, k);
            }
        }

        // Every diagonal is checked before tbsv divides by it. The same tiny threshold as in the
        // factorization applies.
        for (k = n; k >= 1; k--) {
            if (Math.abs(afac[k - 1][i - 1]) <= tiny) {
                throw new SingularMatrixException();
            }
        }

        // The upper factor has bandwidth nuca + nlca because pivoting fills in up to nlca extra
        // superdiagonals.
        BLAS.tbsv( 'U', 'N', 'N', n, nuca + nlca, afac, ldafac, x, 1 );
    }
    /* A(transpose)*x = b */
    else if ( itask == 2 ) {


        for(k = 1;k <= n; k++) {
            if(Math.abs(afac[k-1][i-1]) <= tiny)
                throw new SingularMatrixException();
        }

        BLAS.tbsv( 'U', 'T', 'N', n, nuca + nlca, afac, ldafac, x, 1 );
            
        if(nlca!=0) {

            // For the transpose, U^T is solved first. Then L^T steps are applied from the bottom
            // up, each followed by its interchange, which reverses the forward order.
            for (k = (n - 1); k >= 1; k--) {   
                t = Math.min(nlca,(n - k));
                int iptvk;
            
                x[k-1] = x[k-1] + BLAS.dot(t ,afac[k-1],i ,x ,k);

                iptvk = ipvt[k-1];
                if( iptvk != k ) {
                    r = x[iptvk -1];
                    x[iptvk-1] = x[k-1];
                    x[k-1] = r;
                }
            }   
        }
    }
}

}
