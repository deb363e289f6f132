package com.telvovio.math;

import com.telvovio.Messages;

/**
ComplexBLAS provides linear algebra subroutines analogous to
the Basic Linear Algebra Subprograms (BLAS) for vectors and matrices.
*/

public class ComplexBLAS
{
	private static final int check = Messages.check(1);

/**
 * Only static methods; no instances are made.
 */
private ComplexBLAS() { 
}

/** 
Computes the sum of the absolute values of the real part and the absolute value of the imaginary part of a complex number.

@param z    In  -  Complex variable

return abs1
*/
public static double abs1(Complex z) {
   double x = Complex.real(z);
   double y = Complex.imag(z);
 
   // This is never smaller than the modulus and needs no square root. 3+4i gives 7, while its
   // modulus is 5.
   return (Math.abs(x) + Math.abs(y));

}

/** 
Copies samples of the complex vector x to y.

@param n The number of samples to copy. 

@param x The complex vector x.

@param offsetx The offset of sample data in x.

@param incx The increment used when looking up samples in x.

@param y The complex vector y.

@param offsety The offset of sample data in y.

@param incy The increment used when looking up samples in y.
*/
public static void copy(int n, Complex[] x, int offsetx, int incx, 
		   Complex[] y, int offsety, int incy) { 
  // n <= 0 leaves y unchanged.
  if(n <= 0){
    return;
  }
  int ix = 0;
  int iy = 0;

  // A negative stride starts at the far end, so element i of x still pairs with element i of y. n
  // = 4 and incx = -2 start at offsetx+6 and step back to offsetx.
  if(incx<0){
    ix = (-n+1)*incx;
  }
  if(incy<0){
    iy = (-n+1)*incy;
  }
  for (int i=0; i<n; i++){
    // y receives the same object reference as x, not a new Complex.
    y[offsety+iy]=x[offsetx+ix];
    ix += incx;
    iy += incy;
  }
}

/** 
Computes the inner product of the vectors x and y without conjugation.

@param n The number of product terms to sum. 

@param x The complex vector x.

@param index The index into x.

@param y The complex vector y.

@param indey The index into y.

@return The sum of the products of x[index+k]y[indey+k] for k==0,n-1.
*/
public static Complex dot(int n, Complex[] x, int index, Complex[] y, int indey ){

      Complex temp = new Complex(0.0,0.0);

      // There is no check on n, but n <= 0 runs no terms and gives zero.
      for (int k=0;k<n;k++)  {
          temp = Complex.add(Complex.multiply(x[k+index],y[k+indey]),temp);
      }
      return temp;
}
  
/** 
Computes the inner product of the vectors x and y without conjugation.

@param n The number of product terms to sum.

@param x The complex vector x.

@param offsetx The offset of sample data in x.

@param incx The increment used when looking up samples in x.

@param y The complex vector y.

@param offsety The offset of sample data in y.

@param incy The increment used when looking up samples in y.

@return The sum of the products of x[i]y[i] for i==0,n-1.
*/
 public  static Complex 
     dot(int n, Complex[] x, int offsetx, int incx, Complex[] y, int offsety, int incy ) {

   Complex temp = new Complex(0.0,0.0);
   int m = 0;

   // n of zero or less gives zero.
   if(n <= 0) {
     return temp;
   }

   // Unit strides take an unrolled path: the m = n % 5 leftover terms first, then blocks of five.
   // For n = 12, m = 2 and blocks start at 2 and 7.
   if (incx == 1&&incy == 1) {
     m=n%5;

     for (int i=0;i<m;i++) {
       temp = Complex.add(Complex.multiply(x[i+offsetx],y[i+offsety]),temp);
     }  
     for (int i=m;i<n;i+=5)   {
       int ix =i+offsetx;
       int iy =i+offsety;
       Complex tp=Complex.multiply(x[ix],y[iy]);
       Complex tp1=Complex.multiply(x[ix+1],y[iy+1]);
       Complex tp2=Complex.multiply(x[ix+2],y[iy+2]);
       Complex tp3=Complex.multiply(x[ix+3],y[iy+3]);
       Complex ty=Complex.multiply(x[ix+4],y[iy+4]);
       temp=Complex.add(ty,Complex.add(tp3,
		          Complex.add(tp2,Complex.add(tp1,Complex.add(tp,temp)))));
     }
   }
   else{          
     int ix = offsetx;
     int iy = offsety;
     // With a negative stride the walk starts at the far end: n = 3 and incx = -1 start at
     // offsetx+2 and step back to offsetx.
     if (incx < 0)   ix = (-n+1)*incx+offsetx;
     if (incy < 0)   iy = (-n+1)*incy+offsety;
     for	(int i=0;i<n;i++)  { 
	   temp = Complex.add(Complex.multiply(x[ix],y[iy]),temp);
	   ix += incx;
	   iy += incy;
        }  
    }
    return temp;
 }

/** 
Computes the inner product of the conjugate of the vectors x and y

@param n The number of product terms to sum.

@param x The complex vector x.

@param index The index into x.

@param y The complex vector y.

@param indey The index into y.

@return The sum of the products of conjugate(x[index+k])y[indey+k] for k==0,n-1.  
*/
 public  static Complex 
     dotc(int n, Complex[] x, int index, Complex[] y,  int indey ){

      Complex temp = new Complex(0.0,0.0);
      for (int k=0;k<n;k++)  {
          // Only the x term is conjugated.
          temp = Complex.add(Complex.multiply(Complex.conjugate(x[k+index]),y[k+indey]),temp);
      }
      return temp;
 }
 
 /** 
 Computes the inner product of the conjugate of the vectors x and y

@param n The number of product terms to sum.

@param x The complex vector x.

@param offsetx The offset of sample data in x.

@param incx The increment used when looking up samples in x.

@param y The complex vector y.

@param offsety The offset of sample data in y.

@param incy The increment used when looking up samples in y.

@return The sum of the products of conjugate(x[i])y[i] for i==0,n-1.  

 */

 public  static Complex 
     dotc(int n, Complex[] x, int offsetx, int incx, Complex[] y, int offsety, int incy ) {

   Complex temp = new Complex(0.0,0.0);
   if(n <= 0) {
     return temp;
   }
   // Same unrolled scheme as dot: n % 5 leftover terms first, then blocks of five.
   if (incx == 1&&incy == 1) {
     int m=n%5;
     for (int i=0;i<m;i++) {
       temp = Complex.add(Complex.multiply(Complex.conjugate(x[i+offsetx]),y[i+offsety]),temp);
     } 
     for (int i=m;i<n;i+=5)   {
       int ix =i+offsetx;
       int iy =i+offsety;
       Complex tp=Complex.multiply(Complex.conjugate(x[ix]),y[iy]);
       Complex tp1=Complex.multiply(Complex.conjugate(x[ix+1]),y[iy+1]);
       Complex tp2=Complex.multiply(Complex.conjugate(x[ix+2]),y[iy+2]);
       Complex tp3=Complex.multiply(Complex.conjugate(x[ix+3]),y[iy+3]);
       Complex ty=Complex.multiply(Complex.conjugate(x[ix+4]),y[iy+4]);
       temp=Complex.add(ty,Complex.add(tp3,
		          Complex.add(tp2,Complex.add(tp1,Complex.add(tp,temp)))));
     }
   }
   else{          
     int ix = offsetx;
     int iy = offsety;
     if (incx < 0)   ix = (-n+1)*incx+offsetx;
     if (incy < 0)   iy = (-n+1)*incy+offsety;
     for	(int i=0;i<n;i++)  { 
	   temp = Complex.add(Complex.multiply(Complex.conjugate(x[ix]),y[iy]),temp);
	   ix += incx;
	   iy += incy;
        }  
   }
   return temp;
 }

/** 
Computes the sum of the absolute values of the vector x.

@param n The number of elements to sum.

@param x The complex vector x.

@param offsetx The offset of samples in x.

@param incx The increment used when loading samples from x.

@return The sum of the absolute values of the elements of x.
*/
public static double asum(int n, Complex[] x, int offsetx, int incx) {
    double temp = 0.0e0; 
    int nincx = 0;
    int i = 0;
   
    // n of zero or less gives 0.
    if (n > 0) { 
	// The loop count n4 works out to n. For n = 3 and incx = 2 or -2, nincx = 6 and n4
	// = (6-1+2)/2 = 3, so offsets 0, 2 and 4 are read.
	if (incx != 1) {
	   nincx=n*Math.abs(incx);
	   int n4 = (nincx - 1 + Math.abs(incx))/Math.abs(incx);
	   n4=(n4>0)? n4 : 0;
	   for (i=1; n4>0; i+=Math.abs(incx), n4--) {
		temp +=  Complex.abs(x[offsetx+i-1]);
	   }
	} 	
	else {
	   for (i=1; i<=n; i++) {
		temp += Complex.abs(x[offsetx+i-1]);
	   }
	}
     }
     return (temp);
}

/** 
Finds the index of the element of the vector with maximum absolute real part.

@param n The number of elements in x.

@param x The complex vector x.

@param offset The offset of samples in x.

@param incx The increment used when loading samples from x.

@return Index of vector element with maximum absolute real part, if n<1 = 0. 
*/
public static int iamax(int n, Complex[] x, int offset, int incx) {

      double temp = 0.0;  
      int nincx = 0;
      int i = 0;
      int idamax = 0;
   
      // The result is 1-based, and 0 means n < 1, so a caller subtracts 1 before indexing.
      if (n<1) {
	 idamax=0;
         return idamax;
      }
      idamax=1;
      if (n>1) {

	 if (incx != 1) {
	   temp = Math.abs(Complex.real(x[offset+0]));
	   nincx=n*incx;
	   int ix = 1;
	   int k = 1;
 	   while (ix <= nincx) {
	      // Only a strictly larger value replaces the best, so ties keep the first index.
	      if (Math.abs(Complex.real(x[offset+ix-1]))>temp) {
		  idamax=k;
		  temp=Math.abs(Complex.real(x[offset+ix-1]));
	      }
	 	  k++;
		  ix=ix+incx;
	   }
	}
	else {
	   temp = Math.abs(Complex.real(x[offset+0]));
 	   for (i=2; i<=n; i++) {
	     if ( Math.abs(Complex.real(x[offset+i-1]))>temp ) {
		 idamax=i;
		 temp=Math.abs(Complex.real(x[offset+i-1]));
	     }
	   }
	}
     }
     return idamax;
}

/** 
Solves a system of equations A*x=b or A'*x=b for triangular matrices.

@param uplo Specifies whether the matrix A is an upper or lower triangular matrix.
       If uplo == 'U' or uplo == 'u', the matrix is upper triangular.
       If uplo == 'L' or uplo == 'l', the matrix is lower triangular.

@param trans Specifies A*x=b (trans = 'N' or trans = 'n'), A'*x=b (trans = 'T' or trans = 't')
       or conjugate(A')*x=b (trans = 'C' or trans = 'c')

@param diag Specifies whether or not A is a unit triangular matrix.
       If diag == 'U' or diag == 'u', the matrix is unit triangular.
       If diag == 'N' or diag == 'n', the matrix is not unit triangular.

@param n Specifies the order of the matrix A. n must be at least zero.

@param A Array of size at least length = lda*n
   Before entry with uplo = 'U' or 'u', the leading n by n
   upper triangular part of the array A must contain the
   upper triangular matrix and the strictly lower triangular
   part of A is not referenced. Before entry with uplo = 'L'
   or 'l', the leading n by n lower triangular part of the
   array A must contain the lower triangular matrix and the
   strictly upper triangular part of A is not referenced.
   Note that when diag = 'U' or 'u', the diagonal elements
   of A are not referenced either, but are assumed to be
   unity.

@param offseta The offset of matrix data in A.

@param lda On entry, lda specifies the first dimension of A as declared in the
   calling (sub) program. lda must be at least max(1, n).

@param x Array of length at least (1+(n-1)*abs(incx)).

@param offsetx The offset of sample data in x.

@param incx On entry, incx specifies the increment for the elements of x.
   incx must not be zero.
*/

public static void trsv(char uplo, char trans, char diag, int n, Complex[] A, int offseta, 
                 int lda, Complex[] x, int offsetx, int incx) {
/* Computes:  A * x=b or transpoese(A) * x=b, */
/*            where x and b are n-vectors and */
/*            A is an n by n unit or non-unit, upper or lower  */
/*            triangular matrix. */

      int nounit = 0;
      int conj = 0;
      int jx = 0;

      // A negative n also leaves x unchanged, as every loop then runs zero times.
      if(n==0) return;
      // Any uplo other than 'U'/'u' is handled as lower, and any trans other than T or C as no
      // transpose. Any diag other than 'N'/'n' is handled as unit, and the diagonal is then never
      // read.
      boolean upper = ((uplo == 'U') || (uplo == 'u'))?true:false;
      nounit = ((diag == 'N') || (diag == 'n'))?1:0;
      boolean trans_flag = ((trans == 'T') || (trans == 't'))?true:false;
      conj = ((trans == 'C') || (trans == 'c'))?1:0;
/* Form x = inverse[A]*x or x = inverse[transpose(A)]*x. */

      if (upper) {
	   // A is column-major: element (row r, column c), 0-based, is A[offseta+c*lda+r]. Column j-1
	   // of an upper A, above the diagonal, is row j-1 of its transpose. x is therefore solved
	   // front to back, and each step uses only entries already overwritten.
	   if ( trans_flag ) {
     /* Form x = inverse(transpose(A))*x. */

	       if (incx>0) {
	          jx = 1;
	          for (int j=1;j<=n;j++) {
		              // Column j-1 is read from rows 0..j-2 with stride 1 against the first j-1
		              // entries of x. For j = 1 the count is zero and temp is zero.
		              Complex temp = dot(j-1, A,((j-1)*lda+offseta), 1, x, offsetx, incx);
		              x[jx-1+offsetx]=Complex.subtract(x[jx-1+ offsetx], temp);
			          if (nounit==1) {
			              x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+(j-1)+offseta]);
		          }
                  jx += incx;
                        }

	       }
		   else {
			          // With a negative stride the first logical element lies at the far end. For
			          // n = 3 and incx = -2, jx = 5, which is x[offsetx+4], and jx then moves back
			          // by 2 each step.
			          jx = (-n+1)*incx + 1;
	 		          for (int j=1;j<=n;j++) {
					              Complex temp = dot(j-1, A, ((j-1)*lda+offseta), 1, x, jx-incx-1+offsetx, incx);
					              x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
					              if (nounit==1) {
							             x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+(j-1)+offseta]);
						      		}
					              jx += incx;
				}
	 	         }

		   }  
	   else if (conj==1) {
		     if (incx>0) {
			          jx = 1;
			          for (int j=1;j<=n;j++) {
					              Complex temp = dotc(j-1, A, ((j-1)*lda+offseta), 1, x, offsetx, incx);
					              x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
					              if ( nounit == 1)  {
							             // For trans 'C' both the off-diagonal terms, through
							             // dotc, and the diagonal are conjugated.
							             x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], Complex.conjugate(A[(j-1)*lda+(j-1)+offseta]));
				}
		         		jx += incx;
			   }
		    }
		       else {
			          jx = (-n+1)*incx + 1;
			          for (int j=1;j<=n;j++) {
			                Complex temp = dotc(j-1, A, ((j-1)*lda+offseta), 1, x, jx-incx-1+offsetx, incx);
			                x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
			                if ( nounit == 1)  {
					                  x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], Complex.conjugate(A[(j-1)*lda+j-1+offseta]));
					                }
			                jx += incx;
			   }
		    }
    }
	   else {
		          // No transpose with an upper A is back substitution, solving x from the last
		          // element to the first.
		          if (incx>0) {
			          jx = (n-1)*incx + 1;
			          for (int j=n; j>=1; j--) {
				              if ( j<n)  {
				                  // The start j*lda+j-1 is row j-1, column j. Stride lda walks
				                  // along that row to the right of the diagonal, against the
				                  // solved entries of x that follow jx.
				                  Complex temp = dot(n-j, A, (j*lda+j-1+offseta), lda, x, jx+incx-1+offsetx, incx);
				                  x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
				              }
				  if (nounit==1)  x[jx-1+offsetx]=Complex.divide( x[jx-1+offsetx], A[(j-1)*lda+j-1+offseta]);
				  jx -= incx;
			   }
		    }
		      else {
			   jx = 1;
			   for (int j=n;j>=1;j--) {
			         if (j<n) {
			            Complex temp = dot(n-j, A, (j*lda+j-1+offseta), lda, x, offsetx, incx);
			             x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
			         }
			         if (nounit==1) {
                                 x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+j-1+offseta]);
                              }
			         jx -= incx; 
			   }
		   }
	   }
      } 
      else {
 	      // The transpose of a lower A is upper, so this is back substitution. Column j-1 below
 	      // the diagonal, starting at (j-1)*lda+j with stride 1, is row j-1 of the transpose.
 	      if (trans_flag) {
 		          if (incx>0) {			  
                      jx = (n-1)*incx + 1;
			          for (int j=n; j>=1; j--) {
					              if ( j<n)   {
						                  Complex temp = dot(n-j, A, ((j-1)*lda+j+offseta), 1, x, jx+incx-1+offsetx, incx);
						                  x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
					              }
					              if (nounit==1) {
						                  x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+(j-1)+offseta]);
	 		    		}
	 		            jx -= incx;
		   			}
	 	    } else {
		          jx = 1;
		          for (int j=n;j>=1;j--) {
			  		  if(j<n) {
					      Complex temp = dot(n-j, A, ((j-1)*lda+j+offseta), 1, x, offsetx, incx);
					      x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
                          }
			 	      if (nounit==1) {
			          	   x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+j-1+offseta]);
			   		}
                  	   jx -= incx;
		          }
             }
	}
       else if (conj == 1) {
		   if (incx>0) {
		          jx = (n-1)*incx + 1;
			      for (int j=n;j>=1;j--) {
					      if ( j<n)    {
					          Complex temp = dotc(n-j, A, ((j-1)*lda+j+offseta), 1, x, jx+incx-1+offsetx, incx);
					          x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
					      }
 					      if (nounit==1)  {
						          x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], Complex.conjugate(A[(j-1)*lda+(j-1)+offseta]));
			     		}
				          jx -= incx;
			      }
		    }
		   else {
			         jx = 1;
			         for (int j=n; j>=1; j--) {
				             if ( j<n )   {
				                 Complex temp = dotc(n-j, A, ((j-1)*lda+j+offseta), 1, x, offsetx, incx);
				                 x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
				             }
				 if (nounit==1) x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], Complex.conjugate(A[(j-1)*lda+j-1+offseta]));
				 jx -= incx;   
                 }
	       }
    }
	else {
	        // Lower A with no transpose is forward substitution. Start j-1 with stride lda walks
	        // row j-1 to the left of the diagonal.
	        if (incx>0) {
  		           jx = 1;
 		           for (int j=1;j<=n;j++) {
			               Complex temp = dot(j-1, A, (j-1+offseta), lda, x, offsetx, incx);
			               x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
			               if ( nounit == 1) x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+(j-1)+offseta]);
			               jx += incx;
			   }
 		    }
		    else {
			           jx = (-n+1)*incx + 1;
			           for (int j=1;j<=n;j++) {
				               Complex temp = dot(j-1, A, (j-1+offseta), lda, x, jx-incx-1+offsetx, incx);
				               x[jx-1+offsetx]=Complex.subtract(x[jx-1+offsetx], temp);
				               if ( nounit == 1) x[jx-1+offsetx]=Complex.divide(x[jx-1+offsetx], A[(j-1)*lda+(j-1)+offseta]);

				               jx += incx;
			  		}
		 	}
	}

 }
}

/** 
Sets the elements of an n element complex vector x to a to scalar.

@param n The number of elements in x to set. 

@param a A Complex scalar.

@param x The Complex valued vector.

@param offsetx The offset of samples in x.

@param incx The stride to get values from x.
*/

public static void set(int n, Complex a, Complex[] x, int offsetx, int incx) {
   if(n <= 0){
     return;
   }
   if (incx != 1) {
      if (incx<0) {
	 // A negative stride starts at the far end, as in copy.
	 offsetx += ((-n+1)*incx);
      }
      for (int i=0; i<n ; i++) {
	// Every element is assigned the same reference a.
	x[offsetx] = a;
	offsetx += incx;
      }
   } else {
      for (int i=0; i<n; i++) 
	  x[i+offsetx] = a;
   }
}

/** 
Scales n consecutive elements of x, starting at offsetx, by a.
*/
public static void scal(int n, Complex a , Complex[] x, int offsetx){
  // No checks on n; n <= 0 scales nothing.
  for(int i=0; i<n;i++){
    x[i+offsetx] = Complex.multiply(x[i+offsetx],a);
  }
 }

/** 
Scales a vector by a constant.

@param n The number of elements in x to scale.

@param a A Complex scalar.

@param x The Complex valued vector.

@param offsetx The offset of samples in x.

@param incx The stride to get values from x.
*/

public static void scal(int n, Complex a , Complex[] x, int offsetx, int incx){
   if (n<=0) return;

   // A non-unit stride touches offsets 0, incx, ..., (n-1)*incx from offsetx. n = 3 and incx = 2
   // give offsetx, offsetx+2 and offsetx+4.
   if (incx != 1){  	   
      int nincx=n*incx;
      for (int i=0; i<nincx;i+=incx){
         x[i+offsetx] = Complex.multiply(x[i+offsetx],a);
      }
   } else{
      // n minus n/5*5 is n % 5. For n = 7 the first 2 elements are scaled singly and then one
      // block of five.
      int m = n - n/5*5;
      for (int i=0; i<m; i++)
      {
         x[i + offsetx] = Complex.multiply(x[i+offsetx],a);
      }
      for (int i=m; i<n; i+=5){
         int index = i + offsetx;
         x[index] = Complex.multiply(x[index],a);
         x[index+1] = Complex.multiply(x[index+1],a);
         x[index+2] = Complex.multiply(x[index+2],a);
         x[index+3] = Complex.multiply(x[index+3],a);
         x[index+4] = Complex.multiply(x[index+4],a);
      }
    }
 }

/** 
Computes y = a*x + y for n consecutive elements of x and y.
*/
public static void axpy(int n, Complex a, Complex[] x, int index, Complex[] y, int indey){
  // No checks on n; n <= 0 leaves y unchanged.
  for(int i=0;i<n;i++){
    y[i+indey]=Complex.add(Complex.multiply(a,x[i+index]),y[i+indey]);
 }
}

/** 
 * Computes constant multiples of vector x plus vector y. 
 * @param n The number of elements in the vectors x and y.
 * @param a A Complex scalar.
 * @param x The Complex vector of length n. 
 * @param offsetx The start offset of vector x.
 * @param incx The stride used when loading samples from x.
 * @param y The Complex vector of length n. 
 * @param offsety The start offset of vector y.
 * @param incy The stride used when storing samples to y.
 */
public static void axpy(int n, Complex a, Complex[] x, int offsetx, int incx, Complex[] y, int offsety, int incy)
{
   int ix = 0;
   int iy = 0;
   Complex temp = new Complex(0.0,0.0);
   int m = 0;

   // A zero a or n <= 0 leaves y untouched.
   if (n<=0 || a.compareTo(temp) == 0) return;

   if (incx == 1 && incy == 1) {
      // Unit strides are unrolled by four: n = 10 gives m = 2, with blocks at 2 and 6.
      m = n % 4;

      for (int i=0; i<m; i++) {
         temp = Complex.multiply(a,x[i+offsetx]);
         y[i+offsety] = Complex.add(y[i+offsety],temp);
      }
      for (int i = m; i<n; i+= 4){
              ix = i + offsetx; iy = i + offsety;
	      temp = Complex.multiply(a,x[ix]);
	      y[iy] =Complex.add(y[iy],temp);
              temp = Complex.multiply(a,x[ix+1]);
	      y[iy+1] =Complex.add(y[iy+1],temp);
              temp = Complex.multiply(a,x[ix+2]);
	      y[iy+2] =Complex.add(y[iy+2],temp);
              temp = Complex.multiply(a,x[ix+3]);
	      y[iy+3] =Complex.add(y[iy+3],temp);
      }
   }
   else {
       ix = offsetx; iy= offsety;
       // A negative stride starts at the far end, so x and y still pair in logical order.
       if (incx < 0) ix = offsetx  + (-n + 1) * incx;
       if (incy < 0) iy = offsety + (-n + 1) * incy;

      for (int i=0; i<n; i++) {
	 temp = Complex.multiply(a,x[ix]);
	 y[iy] = Complex.add(y[iy],temp);
	 ix = ix + incx;
	 iy = iy + incy;
      }
   }
}  

/** 
Computes a multiple of a matrix-vector product plus another constant times a vector.

@param uplo Specifies the matrix:
         If uplo = 'N' or 'n', the matrix.
         If uplo = 'T' or 't', the transpose of the matrix.
         If uplo = 'C' or 'c', the conjugate (Hermitian) tranpose of the matrix.

@param m The number of rows in the matrix A.

@param n The number of columns in the matrix A.

@param a Multiply A*x by a (Complex scalar).

@param A The input matrix A of the dimensions (m,n) which is stored columnwise.

@param offseta The offset of matrix data in A.

@param lda The leading dimension of the matrix A contained in the
         calling program segment. lda must be at least max(1,m).  

@param x Vector of size at least n*abs(incx).

@param offsetx The offset of sample data in x.

@param incx The increment used when loading samples from x.
     
@param beta Add a times A*x with beta times y.

@param y Vector of size at least m*abs(incy).

@param offsety The offset of sample data in y.

@param incy The increment used when loading samples from y.  
*/
public static void  gemv( char uplo, int m, int  n, Complex a, Complex[] A, 
		   int offseta, int lda, Complex[] x, int offsetx, int incx, Complex beta,
		   Complex[] y, int offsety, int incy)
{
      int lenx = 0;
      int leny = 0;
      int kx = 0;
      int ky = 0;
      int jx = 0;
      int jy = 0;
      Complex temp = new Complex(0.0,0.0);
      Complex one = new Complex(1.0,0.0);

      // Any character other than 'N'/'n' selects a transposed product. Only 'T'/'t' gives the
      // plain transpose; every other character takes the conjugate branch.
      boolean tflag = ((uplo == 'N') || (uplo == 'n'))?false:true;
      boolean trans_flag = ((uplo == 'T') || (uplo == 't'));
/*       Quick return if possible. */

      if ((m == 0) || (n == 0) ||
          ((a.compareTo(temp) == 0) && (beta.compareTo(one) == 0)) ) return;

/*       Set  LENX  and  LENY, the lengths of the vectors x and y, and set */
/*       up the start points in  X  and  Y . */

      if (!tflag) {
	         lenx = n;
                 leny = m;
      }
      else {
                 lenx = m;
                 leny = n;
      }
      // kx and ky are 1-based. With a negative stride the first logical element lies at the far
      // end: lenx 3 and incx -2 give kx 5.
      if (incx > 0) kx = 1;
      else    kx = 1 - (lenx - 1)*incx;
      if (incy > 0) ky = 1;
      else    ky = 1 - (leny - 1)*incy;

/*       First form  y := beta*y. */

      if (beta.compareTo(one) != 0) {
          // A zero beta writes zeros rather than scaling, so y need not be set on entry. Stride
          // abs(incy) covers the same elements as a negative stride.
          if (beta.compareTo(temp) == 0) {
              set(leny, temp, y, offsety, Math.abs(incy));
          }
          else {
              scal(leny, beta, y, offsety, Math.abs(incy));
          }
      }
      // y has already been scaled by beta, so a zero a still leaves beta*y.
      if (a.compareTo(temp) == 0)  return;
      if (!tflag) {
/*           Form  y := a*A*x + y. */
  	      jx = kx;
	      for (int j=0; j<n; j++) {
		     // y gains a*x(j) times column j of A, one column at a time.
		     axpy(m, Complex.multiply(a,x[jx-1+offsetx]), A, offseta+lda*j, 1, y, offsety, incy);
		     jx += incx;
	      }
    }  
    else if (trans_flag) {
/*           Form  y := a*A'*x + y. */
	          jy = ky;
	          for (int j=0; j<n; j++) {
	       	      // Each entry of y is column j of A dotted with x, scaled by a.
	       	      Complex tp = Complex.multiply(a, dot(m, A, offseta+lda*j, 1, x, offsetx, incx));
	       	      y[jy-1+offsety]=Complex.add(y[jy-1+offsety],tp);
	       	      jy += incy;
	          }
    }
    else {
/*           Form  y := a*conjugate(A')*x + y. */
	          jy = ky;
	          for (int j=0; j<n; j++) {
	       	      Complex tp = Complex.multiply(a, dotc(m, A, offseta+lda*j, 1, x, offsetx, incx));
	       	      y[jy-1+offsety]=Complex.add(y[jy-1+offsety],tp);
	       	      jy += incy;
	          }
    }
}

/** 
Computes a multiple of a matrix transpose matrix product plus another matrix product multiplied by constants.
 
@param transa Specifies the matrix:
         If transa = 'N' or 'n', the matrix.
         If transa = 'T' or 't', the transpose of the matrix.
         If transa = 'C' or 'c', the conjugate (Hermitian) tranpose of the matrix.

@param transb Specifies the matrix:
         If transb = 'N' or 'n', the matrix.
         If transb = 'T' or 't', the transpose of the matrix.
         If transb = 'C' or 'c', the  conjugate (Hermitian) tranpose of the matrix.

@param m On entry, m specifies the number of rows of the matrix a * op( A ).

@param n On entry, n specifies the number of columns of the matrix a * op (B).

@param k On entry, k specifies the number of columns of the matrix
     a*op( A ) and the number of rows of the matrix a*op( B ).  
 
@param a On entry, alpha specifies the scalar a.

@param A Array of size at least (lda by ka), where ka is k when transa = 'N'
     or 'n', and is m otherwise. 
     Before entry with transa = 'N' or 'n', the leading m by k part
     of the array a must contain the matrix A, otherwise the leading
     k by m part of the array A must contain the matrix A.

@param offseta The offset of sample data in A.

@param lda On entry, lda specifies the first dimension of A as declared
     in the calling (sub) program. When transa = 'N' or 'n', then
     lda must be at least max( 1, m ), otherwise lda must be at
     least max( 1, k ).  

@param B Array of size at least (ldb by kb), where kb is n when transb = 'N' 
     or 'n', and is k otherwise. 
     Before entry with transb = 'N' or 'n', the leading k by n part
     of the array B must contain the matrix B, otherwise the leading
     n by k part of the array B must contain the matrix B.

@param offsetb The offset of sample data in B.

@param ldb On entry, ldb specifies the first dimension of B as declared
     in the calling (sub) program. When transb  = 'N' or 'n', then
     ldb must be at least max( 1, k ), otherwise ldb must be at
     least max( 1, n ).

@param beta On entry, beta specifies the scalar beta.

@param C Before entry, the leading m by n part of the array C must
       contain the matrix C, except when beta is zero, in which case C
       need not be set on entry. On exit, the array C is overwritten
       by the m by n matrix.

@param offsetc The offset of matrix data in C.

@param ldc On entry, ldc specifies the first dimension of C as declared
     in the calling (sub) program. ldc must be at least max( 1, m ).
           
*/
public static void gemm(char transa, char transb, int m, int n, int k, 
	Complex a,  Complex[] A, int offseta, int lda, Complex[] B, int offsetb, 
	int ldb, Complex beta, Complex[] C, int offsetc, int ldc)

{
/* Computes matrix*matrix ==>C = a*A*B + beta*C,   (1) */
/*                       or ==>C = a*transpose(A)*B + beta*C, (2) */
/*                       or ==>C = a*A*transpose(B) + beta*C, (3) */
/*                       or ==>C = a*transpose(A)*transpose(B) + beta*C (4) */
/* (transposes may also be conjugate transposes) */
/* where  C is an m by n matrix, */
/* a and beta are scalars. */

    int nota = 0, notb = 0;
    int conja = 0, conjb = 0;
    int ta=0;
    int tb=0;
    Complex temp;

  Complex one = new Complex(1.0,0.0);
  Complex negone = new Complex(-1.0,0.0);
  Complex zero = new Complex(0.0,0.0);

	    // The flags are tested in pairs below. A trans character outside N, T and C matches no
	    // pair, so C is then only scaled by beta.
	    nota = ((transa=='N') || (transa=='n'))?1:0;
  	    notb = ((transb=='N') || (transb=='n'))?1:0;
	    ta = ((transa=='T') || (transa=='t'))?1:0;
	    tb = ((transb=='T') || (transb=='t'))?1:0;
	    conja = ((transa=='C') || (transa=='c'))?1:0;
	    conjb = ((transb=='C') || (transb=='c'))?1:0;

/*    Quick return if possible. */
	    if (m == 0 || n == 0 ||
        ((a.compareTo(zero) ==0 || k == 0) &&   beta.compareTo(one) == 0))    return;

/*        And when alpha == 0.0e0. */

      	    if (a.compareTo(zero) == 0) {
		        // When a is zero, A and B are never read, and C is only zeroed or scaled by beta.
		        if (beta.compareTo(zero) == 0) {
	                for (int ic=1; ic <=  n; ic++)
			            for (int jc=1; jc <=  m; jc++)
				        C[offsetc+(ic-1)*ldc+jc-1] = zero;
			    }
		        else {
	                for (int ic=1; ic <=  n; ic++)
                       for (int jc=1; jc <=  m; jc++) C[offsetc+(ic-1)*ldc+jc-1] = Complex.multiply(beta,C[offsetc+(ic-1)*ldc+jc-1]);
                   }
		   return;
    }

/*       Start the operations. */

/* Form  C:=beta*C. */

          if (beta.compareTo(zero) == 0) {
	         // A zero beta writes zeros instead of multiplying, so C need not be set on entry.
	         for (int ic=1;ic<= n; ic++)
                for (int jc=1;jc<=m;jc++){
                   C[offsetc+(ic-1)*ldc+jc-1] = zero;
                }
          }
          else if (beta.compareTo(negone) == 0) {
	        for (int ic=1;ic<= n; ic++)
	            for (int jc=1;jc<=m;jc++){
		            // A beta of -1 negates each element with a real multiply.
		            C[offsetc+(ic-1)*ldc+jc-1] = Complex.multiply(-1.0,C[offsetc+(ic-1)*ldc+jc-1]);
		        }
	   }
          else if (beta.compareTo(one) != 0) {
	        for (int ic=1;ic<= n; ic++)
	            for (int jc=1;jc<=m;jc++){
		            C[offsetc+(ic-1)*ldc+jc-1] = Complex.multiply(beta,C[offsetc+(ic-1)*ldc+jc-1]);
	            }
          }

/* Form  C:=a*A*B + C. */

          if (k==0) return;
          // C(i,j), 1-based, is C[offsetc+(j-1)*ldc+i-1]. Each step of l adds column l of op(A),
          // times a scaled element of op(B), into column jc of C: a rank-one update.
          if (notb==1 && nota==1) {
	        for (int l=1; l<=k; l++) {
                for (int jc=1; jc<=n; jc++) {
		            // temp is a times one element of B, computed once outside the row loop.
		            temp = Complex.multiply(a,B[offsetb+(jc-1)*ldb+l-1]);
		           for (int ic=1; ic<=m; ic++) 
             C[offsetc+(jc-1)*ldc+ic-1] = 
		Complex.add(C[offsetc+(jc-1)*ldc+ic-1], Complex.multiply(temp,A[offseta+(l-1)*lda+ic-1]));
		 }
             }
          }
/* Form  C:=a*A'*B + C. */
          else if (notb==1 && ta==1) {
	        // With A transposed, A is stored k by m, so op(A)(ic,l) is A[offseta+(ic-1)*lda+l-1].
	        for (int l=1; l<=k; l++) {
		            for (int jc=1; jc<=n; jc++) {
		                temp = Complex.multiply(a,B[offsetb+(jc-1)*ldb+l-1]);
		                for (int ic=1; ic<=m; ic++) {
  		                   C[offsetc+(jc-1)*ldc+ic-1] = 
			     Complex.add(C[offsetc+(jc-1)*ldc+ic-1], Complex.multiply(temp,A[offseta+(ic-1)*lda+l-1]));
		                }
		            }
                }
          }

/* Form  C:=a*conjugate[A']*B + C. */

          else if (notb==1 && conja==1) {
	         for (int l=1;l<=k;l++) {
		          for (int jc=1;jc<=n;jc++) {
                  	 temp = Complex.multiply(a,B[offsetb+(jc-1)*ldb+l-1]);
                   	 for (int ic=1;ic<=m;ic++) {
		             Complex tp =Complex.multiply(temp,Complex.conjugate(A[offseta+(ic-1)*lda+l-1]));
		             C[offsetc+(jc-1)*ldc+ic-1] =Complex.add(C[offsetc+(jc-1)*ldc+ic-1],tp);
		         }
                   }
	        }
          } 
/* Form  C:=a*A'*transpose[B] + C. */
          else if (tb==1 && ta==1) {
	        // With B transposed, B is stored n by k, so op(B)(l,jc) is B[offsetb+(l-1)*ldb+jc-1].
	        for (int l=1;l<=k;l++) {
	            for (int jc=1;jc<=n;jc++) {
                   temp=Complex.multiply(a,B[offsetb+(l-1)*ldb+jc-1]);
		           for (int ic=1;ic<=m;ic++) {
		                Complex tp=Complex.multiply(temp,A[offseta+(ic-1)*lda+l-1]);
		                C[offsetc+(jc-1)*ldc+ic-1] = Complex.add(C[offsetc+(jc-1)*ldc+ic-1] , tp);

	            }
                   }
	        }
          }
/* Form  C:= a*A'*conjugate     (transpose[B]) + c. */

          else if (conjb==1 && ta==1) {
             for (int l=1;l<=k;l++) {
                for (int jc=1;jc<=n;jc++) {
		              temp = Complex.multiply(a, Complex.conjugate(B[offsetb+(l-1)*ldb+jc-1]));
                    for (int ic=1;ic<=m;ic++) {
		                  Complex tp = Complex.multiply(temp, A[offseta+(ic-1)*lda+l-1]);
		                  C[offsetc+(jc-1)*ldc+ic-1] =  Complex.add(C[offsetc+(jc-1)*ldc+ic-1], tp);
		           }
                   }
		}
          }
/* Form  C:=a*conjugate[A']*transpose[B] + c. */
          else if (tb==1 && conja==1) {
             for (int l=1;l<=k;l++) {
                for (int jc=1;jc<=n;jc++) {
		              temp = Complex.multiply(a, B[offsetb+(l-1)*ldb+jc-1]);
                    for (int ic=1;ic<=m;ic++) {
		                  Complex tp = Complex.multiply(temp, Complex.conjugate(A[offseta+(ic-1)*lda+l-1]));
		                  C[offsetc+(jc-1)*ldc+ic-1] =  Complex.add(C[offsetc+(jc-1)*ldc+ic-1], tp);
		           }
                   }
		}
          }
/* Form  C:=a*conjugate[A']*conjugate[B'] + c. */
          else if (conjb==1 && conja==1) {
	  	for (int l=1;l<=k;l++) {
	  	    for (int jc=1;jc<=n;jc++) {
	  		    temp = Complex.multiply(a, Complex.conjugate(B[offsetb+(l-1)*ldb+jc-1]));
	  		    for (int ic=1;ic<=m;ic++) {
		                Complex tp = Complex.multiply(temp, Complex.conjugate(A[offseta+(ic-1)*lda+l-1]));
		                C[offsetc+(jc-1)*ldc+ic-1] = Complex.add(C[offsetc+(jc-1)*ldc+ic-1], tp);
		            }
                  }
	       }
          }
/* Form  C:=a*A*transpose[B] + c. */
          else if (tb==1 && nota==1) {
	         for (int l=1;l<=k;l++) {
	             for (int jc=1;jc<=n;jc++) {
	            	    temp = Complex.multiply(a,B[offsetb+(l-1)*ldb+jc-1]);
	  		            for (int ic=1;ic<=m;ic++) {
		                    Complex tp = Complex.multiply(temp,A[offseta+(l-1)*lda+ic-1]);
		                    C[offsetc+(jc-1)*ldc+ic-1] = Complex.add(C[offsetc+(jc-1)*ldc+ic-1],tp);
		                }
	            	 }
                  }
          }
/* Form  C:= a *A*conjugate[transpose[B]] + c. */
          else if (conjb==1 && nota==1) {
	         for (int l=1; l<=k; l++) {
   		         for (int jc=1; jc<=n; jc++) {
	    	  	       temp = Complex.multiply(a, Complex.conjugate(B[offsetb+(l-1)*ldb+jc-1]));
		         for (int ic=1; ic<=m; ic++) {
		             Complex tp =  Complex.multiply(temp, A[offseta+(l-1)*lda+ic-1]);
		             C[offsetc+(jc-1)*ldc+ic-1] = Complex.add(C[offsetc+(jc-1)*ldc+ic-1],tp);
		         }
                   }
 	      }
          }
}

/** 
Solves one of the following matrix equations : 
A * x=a * b, or transpose(A) *x=a*b, the matrix A is an upper or lower triangular matrix matrix and b is an m by n matrix. The solution x overwrites b.

@param side On entry, Side specifies whether x appears on the left or right of A in the
      equation to be solved.
   If side = 'L' or 'l' then b := a *inverse(A) * b. or b := a *transpose(inverse(A)) * b.
    Otherwise b := a *b * inverse(A). or b := a *b * transpose(inverse(A)).

@param uplo On entry, uplo specifies whether the matrix A is an upper or lower triangular matrix.
       If uplo == 'U' or uplo == 'u' then the matrix is upper triangular.
       If uplo == 'L' or uplo == 'l' then the matrix is lower triangular.

@param trans On entry, trans specifies the matrix:
       If trans == 'N' or trans == 'n', the matrix A.
       If trans == 'T' or trans == 't', the transpose of A.
       If trans == 'C' or trans == 'c', the conjugate transpose of A.

@param diag On entry, diag specifies whether or not A is a unit triangular matrix.
        If diag == 'U' or diag == 'u' then the matrix is unit triangular.
        If diag == 'N' or diag == 'n' then the matrix is not unit triangular.

@param m On entry, m specifies the number of rows of the matrix b. m must be 
        at least zero. 

@param n On entry, n specifies the number of columns of the matrix b. n must be at
        least zero.

@param a On entry, a specifies the scalar a. When a is zero then A is not referenced
        and b need not be set before entry .

@param A Array of size at least (lda by k), where k is m when side == 'L' or 
       side == 'l' and is n when side == 'R' or side == 'r'.
       Before entry with uplo == 'U' or  uplo == 'u', the leading k by k
       upper triangular part of the array A must contain the upper
       triangular matrix and the strictly lower triangular part of
       A is not referenced.
       Before entry with uplo == 'L' or  uplo == 'l', the leading k by k
       lower triangular part of the array A must contain the lower
       triangular matrix and the strictly upper triangular part of
       A is not referenced.
       Note that when diag == 'U' or  diag == 'u', the diagonal elements of
       A are not referenced either, but are assumed to be unity.
       
@param offseta The offset of sample data in A.

@param lda On entry, lda specifies the first dimension of A as declared
       in the calling (sub) program. When side == 'L' or side == 'l' then
       lda must be at least max( 1, m ), otherwise lda must be at
       least max( 1, n ).

@param b Array of size at least (ldb by n). Before entry, the leading m by n part
       of the array b must contain the right-hand side matrix b, and on exit is
       overwritten by the solution matrix x.
       
@param offsetb The offset of sample data in b.

@param ldb On entry, ldb specifies the first dimension of b as declared in
       the calling (sub) program. ldb must be at least max( 1, m ).
 */
public static void
    trsm(char side, char uplo, char trans, char diag, int m, int n, Complex a, 
	Complex[] A, int offseta, int lda, Complex[] b, int offsetb, int ldb)
{
      int i=0;
      int j=0;
      int k=0;
      int nrowa=0;
      int info=0;
      int lside=0;
      Complex temp =new Complex(0.0,0.0);
      Complex zero =new Complex(0.0,0.0);
      Complex one =new Complex(1.0,0.0);

      boolean Upper, Notran, Nounit, Conj, Trans;
      
// 	* Test the input parameters.      
      lside = ((side=='L') || (side=='l'))? 1 : 0;
      if (lside==1) {
	 nrowa = m;
      }
      else {
	 nrowa = n;
      }
      Notran = ((trans == 'N') || (trans == 'n'));
      Trans = ((trans == 'T') || (trans == 't'));
      Conj = ((trans == 'C') || (trans == 'c'));
      
      Nounit = ((diag == 'N') || (diag == 'n'));
      Upper = ((uplo == 'U') || (uplo == 'u'));
 
      // A bad side, uplo, trans or diag, a negative m or n, or a leading dimension that is too
      // small returns with b unchanged. info is local, so the caller sees no code.
      if (lside == 0 && !((side =='R')||(side =='r')) ) {
	  info = 1;
      } else if (!Upper && !((uplo=='L') || (uplo == 'l'))) {
	  info = 2;
      } else if (!Notran && !Trans && !Conj) {
	  info = 3;
      } else if (!Nounit && !(diag == 'u') && !(diag =='U')) {
	  info = 4;
      } else if (m < 0) {
	  info = 5;
      } else if (n < 0) {
	  info = 6;
      } else if (lda < Math.max(1,nrowa)) {
	  info = 9;
      } else if (ldb < Math.max(1,m)) {
	  info = 11;
      }
      if (info != 0) {
	  return;
     }
	   
// * Quick return if possible.
      if (n == 0) return;
      
      // When a is zero, A is never read and b is overwritten with zeros whatever it held.
      if (a.compareTo(zero)==0) {
	 for (j=1; j<=n; j++) {
		  for (i=1; i<=m; i++) {
			  b[offsetb+(j-1)*ldb+i-1] = zero;
		  }
	} 
	return;
      }

//     * Start the operations. *
      if (lside==1) {
	 // b is column-major: element (i,j), 1-based, is b[offsetb+(j-1)*ldb+i-1]. A is indexed the
	 // same way with lda.
	 if (!Notran) {
	    // The transpose of an upper matrix is lower, so each column is solved top down.
	    // A[(i-1)*lda+(k-1)] is A(k,i), which is the (i,k) element of the transpose.
	    if (Upper) {
//* Form  b := a*A**(-T)*B or b := a*A**(-H)*B. */
	      	for (j=1; j<=n; j++) {
		    	  for (i=1; i<=m; i++) {
			  		  temp = Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);

		  			  if (Trans) {
		  			     for (k=1; k<=i-1; k++) {
		  						temp = Complex.subtract(temp, 
					 (Complex.multiply(A[offseta+(i-1)*lda+(k-1)],b[offsetb+(j-1)*ldb+(k-1)])));
		  					}
		  					if (Nounit==true) {
						   	temp = Complex.divide(temp,A[offseta+(i-1)*lda+(i-1)] );
                            }
		  				} 
						else {
		                    for (k=1; k<=i-1; k++) {
		                        Complex  tp = Complex.multiply(Complex.conjugate(A[offseta+(i-1)*lda+(k-1)]),b[offsetb+(j-1)*ldb+(k-1)]);
		                        temp=Complex.subtract(temp,tp);
		                     }
		                     if (Nounit==true) {
			                    // For trans 'C' the diagonal is conjugated as well, matching the
			                    // conjugated off-diagonal terms.
			                    temp = Complex.divide(temp,Complex.conjugate(A[offseta+(i-1)*lda+(i-1)]) );
			             	}
                        }
		  				b[offsetb+(j-1)*ldb+i-1] = temp;
		  		  }
                }
	    }
	    else {
		  	// The transpose of a lower matrix is upper, so rows run from m down to 1 and use rows
		  	// k > i that are already solved.
		  	for (j=1; j<=n; j++) {
		    	   for (i=m; i>=1; i--) {
			  			temp = Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);
			  			if (Trans) {
			     		   for (k=i+1; k<=m; k++) {
			  				   temp = Complex.subtract(temp, Complex.multiply(A[offseta+(i-1)*lda+(k-1)],b[offsetb+(j-1)*ldb+(k-1)] ) );
			  			}
			  			if (Nounit==true) {
			     				temp = Complex.divide(temp, A[offseta+(i-1)*lda+(i-1)] );
			  			}
			  			} 
						else {
			  				for (k=i+1; k<=m; k++) {
			  					Complex  tp = Complex.multiply(Complex.conjugate(A[offseta+(i-1)*lda+(k-1)]),b[offsetb+(j-1)*ldb+(k-1)]);
		  			        				temp= Complex.subtract(temp,tp);
			  			}
			  			if (Nounit==true) {
		  			    			temp = Complex.divide(temp,Complex.conjugate(A[offseta+(i-1)*lda+(i-1)] )) ;
			  			}
			   		}
			  		b[offsetb+(j-1)*ldb+i-1] = temp;
		  		}
                }
	    }
	} 
	else {
//            * Form  b := a*A**(-1)*B. *
	    if (Upper) {
	      	for (j=1; j<=n; j++) {

	     		    // Column j is scaled by a before it is solved, so the result is
	     		    // a*inverse(A)*b.
	     		    if (a.compareTo(one)!=0) {
	               		for (i=1; i<=m; i++) {
			          		b[offsetb+(j-1)*ldb+(i-1)] = Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);
			        	}
	     	    }
		    	  // Back substitution. Entry i becomes final once divided by the diagonal, and
		    	  // then its multiple of column i of A is removed from the rows above. Zero
		    	  // entries are skipped because they contribute nothing.
		    	  for (i=m; i>=1; i--) {
		  		  if ( b[offsetb+(j-1)*ldb+(i-1)].compareTo(zero)!=0) {
					if (Nounit==true) {
    				   	  b[offsetb+(j-1)*ldb+(i-1)] =  Complex.divide(b[offsetb+(j-1)*ldb+(i-1)],A[offseta+(i-1)*lda+(i-1)]);            }
					for (k=1; k<=i-1; k++) {
			  		Complex tp = Complex.multiply(b[offsetb+(j-1)*ldb+i-1],A[offseta+(i-1)*lda+k-1]);
    					b[offsetb+(j-1)*ldb+k-1] = Complex.subtract(b[offsetb+(j-1)*ldb+k-1],tp);
					}
		  		}
                }
            }
	    }
	    else {
	      	for (j=1; j<=n; j++) {
				if (a.compareTo(one)!=0) {
	            	for (i=1; i<=m; i++) {
						b[offsetb+(j-1)*ldb+(i-1)] = 
				    		Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);
		 			}
	     	   }
		   		// Forward substitution for lower A: row i is final before it updates rows k > i.
		   		for (i=1; i<=m; i++) {
		 			if (b[offsetb+(j-1)*ldb+(i-1)].compareTo(zero)!=0) {
					if (Nounit==true) {
		     				b[offsetb+(j-1)*ldb+(i-1)] = 
			    	  Complex.divide(b[offsetb+(j-1)*ldb+(i-1)],A[offseta+(i-1)*lda+(i-1)]);
		  		}
		  		for (k=i+1; k<=m; k++){
				  Complex tp = Complex.multiply(b[offsetb+(j-1)*ldb+(i-1)], A[offseta+(i-1)*lda+(k-1)]);
					tp=Complex.subtract(b[offsetb+(j-1)*ldb+(k-1)], tp);
					b[offsetb+(j-1)*ldb+(k-1)] = tp;
		  		}
                    }
				}
	    }
	}  
      } 
      }
      else {
		      if (!Notran) {
//            * Form  b := a*B*A**(-T) or b := a*B*A**(-H). */
			   if (Upper) {
			      // Right side with the transpose of an upper A: columns run from n down to 1.
			      // Column j is divided by its diagonal first, then used to update every column k
			      // < j.
			      for (j=n; j>=1; j--) {
			          if (Nounit==true) {
			             if (Trans)  temp = Complex.divide(one,A[offseta+(j-1)*lda+(j-1)])  ;
		                  else        temp=Complex.divide(one,Complex.conjugate(A[offseta+(j-1)*lda+(j-1)]));
			             for (i=1; i<=m; i++) {
			    	 	    b[offsetb+(j-1)*ldb+(i-1)] = 
				       Complex.multiply(temp,b[offsetb+(j-1)*ldb+(i-1)]);
			  	     }
			   }
	
			   for (k=1; k<=j-1; k++) {
			        // A zero entry of A would subtract nothing, so that column update is skipped.
			        if (A[offseta+(j-1)*lda+(k-1)].compareTo(zero)!=0) {
			           if (Trans)  temp = A[offseta+(j-1)*lda+(k-1)];
				   	   else temp=Complex.conjugate(A[offseta+(j-1)*lda+(k-1)]);
			               for (i=1; i<=m; i++) {
			                  Complex tp=Complex.multiply(temp,b[offsetb+(j-1)*ldb+(i-1)]);
					  		  b[offsetb+(k-1)*ldb+(i-1)] = Complex.subtract(b[offsetb+(k-1)*ldb+(i-1)],tp);
			          	      }
                    }
               }

				// Scaling by a is held back until column j has already been used to update the
				// other columns. Each column is therefore solved unscaled and multiplied by a
				// once, at its own step. Because the system is linear, the result still equals
				// a*b*inverse(op(A)).
				if (a.compareTo(one)!=0) {
						for (i=1; i<=m; i++) {
							b[offsetb+(j-1)*ldb+(i-1)] = 
							Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);
						}
					}
					 }
			   }
			   else {
			      // Lower case of the same form: j runs upward, since column j only updates
			      // columns k > j.
			      for (j=1; j<=n; j++) {
				          if (Nounit) {
					          if (Trans)   temp = 
			     Complex.divide(one,A[offseta+(j-1)*lda+(j-1)])  ;
	  		                  else  temp = Complex.divide(one,Complex.conjugate(A[offseta+(j-1)*lda+(j-1)]));
						  for (i=1; i<=m; i++) {
						    	 b[offsetb+(j-1)*ldb+(i-1)] = 
							Complex.multiply(temp,b[offsetb+(j-1)*ldb+(i-1)]);
				          }
					}
				   	   for (k=j+1; k<=n; k++) {
                            if (A[offseta+(j-1)*lda+(k-1)].compareTo(zero)!= 0) {
							    if (Trans)   temp = A[offseta+(j-1)*lda+(k-1)];
		     			    	else temp=Complex.conjugate(A[offseta+(j-1)*lda+(k-1)]);
							for (i=1; i<=m; i++) {
						    		Complex tp = Complex.multiply(temp,b[offsetb+(j-1)*ldb+(i-1)]);
                                   b[offsetb+(k-1)*ldb+(i-1)]= Complex.subtract(b[offsetb+(k-1)*ldb+(i-1)],tp);
				              	}
                          }
                    }
					   if (a.compareTo(one)!=0) {
						for (i=1; i<=m; i++) {
							b[offsetb+(j-1)*ldb+(i-1)] = 
						Complex.multiply(a,b[offsetb+(j-1)*ldb+(i-1)]);
						}
					  }
					} 	
			    }   
			}
			else {	
//            * Form  b := a*B*A**(-1). */

            	    if (Upper) {
	        		  // b*inverse(A) with A upper: column j needs the solved columns k < j, so j
	        		  // runs upward. Column j is scaled by a before the subtraction because the
	        		  // earlier columns already carry a.
	        		  for	(j=1; j<=n; j++) {
	    				if (a.compareTo(one)!=0) {
					    	  for (i=1;i<=m;i++)
							b[offsetb+(j-1)*ldb+i-1]=Complex.multiply(a,b[offsetb+(j-1)*ldb+i-1]);
					    }
					     for (k=1;k<=j-1;k++){

					        if (A[offseta+(j-1)*lda+(k-1)].compareTo(zero)!=0) {
						       for (i=1; i<=m; i++) {
							  Complex tp = Complex.multiply(A[offseta+(j-1)*lda+(k-1)],b[offsetb+(k-1)*ldb+(i-1)]);
					          b[offsetb+(j-1)*ldb+i-1] = Complex.subtract(b[offsetb+(j-1)*ldb+(i-1)],tp);

						       }
		  			    }
					   }
					     // The division comes last here, after all earlier columns have been
					     // removed from column j.
					     if (Nounit==true) {
							    temp = 
					Complex.divide(one,A[offseta+(j-1)*lda + (j-1)]);
						   for (i=1;i<=m;i++){
							  b[offsetb+(j-1)*ldb+(i-1)] =
							Complex.multiply(temp,b[offsetb+(j-1)*ldb+(i-1)]);
						   }
					     }
					  }
				   }
				   else {
				       // Mirror of the upper case with j descending, since column j depends on the
				       // solved columns k > j.
				       for (j=n; j>=1; j--) {
					if (a.compareTo(one)!=0) {
					   for (i=1;i<=m;i++) b[offsetb+(j-1)*ldb+i-1] = 
					Complex.multiply(a,b[offsetb+(j-1)*ldb+i-1]);
					}
					 for (k=j+1;k<=n; k++) {
						if (A[offseta+(j-1)*lda+k-1].compareTo(zero)!=0) {
						   for (i=1; i<=m; i++) {
						       Complex tp = 
							Complex.multiply(A[offseta+(j-1)*lda+k-1],b[offsetb+(k-1)*ldb+i-1]);
			    			       b[offsetb+(j-1)*ldb+i-1] = Complex.subtract(b[offsetb+(j-1)*ldb+i-1],tp);
	 					    }
						}
					}
					     if (Nounit == true) {    
					         temp = 
			     Complex.divide(one,A[offseta+(j-1)*lda + (j-1)]);
						  for (i=1; i<= m; i++) {
						     b[offsetb+(j-1)*ldb+i-1] =
						Complex.multiply(temp,b[offsetb+(j-1)*ldb+i-1]);
						  }
					 }	
				  }
				}
			}
	  }
   }
                 
/** 
  This routine fills the right hand side matrix B with op(A)*b for each
  of the nrhs columns of b, where op(A) is A if trans is 0 and the
  transpose of A otherwise.
  */
public static void fillRhs(int trans, int nrhs, Complex[] b, int ldb,
			    ComplexSuperMatrix A, ComplexSuperMatrix B)
{
    Complex[] Bval;
    Complex alpha = new Complex(1.0,0.0);
    // A zero beta makes each column of B a pure product and overwrites what it held.
    Complex beta = new Complex(0.0,0.0);
    int Bldb;
    int incx = 1, incy = 1;
    char transc = 'N';
    
    
    A.getNzval();
    Bval = B.getNzval();
    // Column j of b is read from ldb*j, and column j of B is written from Bldb*j.
    Bldb = B.getLda();

    // Any nonzero trans selects 'T'.
    if (trans == 0) {
        transc = 'N';
    } else {
        transc = 'T';
    }
    // rhs vector
    for (int j = 0; j < nrhs; j++) {
	// y = alpha*A*x + beta*y
	sp_zgemv(transc, alpha, A, b,
                    ldb*j, incx, beta, Bval, Bldb*j, incy);
    }
}

/**
 * Complex matrix - vector multiplication y := alpha*A*x + beta*y
 * or y := alpha*A'*x + beta*y.
*/
private static int
 sp_zgemv(char trans, Complex alpha, ComplexSuperMatrix A, Complex[] x,
                int ix0, int incx, Complex beta, Complex[] y, int iy0, int incy) 
{
                Complex [] Aval;
		boolean notran = false;
                int             lenx, leny;
                int             ncol;
                int             kx, ky;
                int             i, j, ia;
		Complex            temp = new Complex(0.0,0.0);
		Complex            zero = new Complex(0.0,0.0);
		int             ix, iy, irow, krow; 
		Complex	one = new Complex(1.0,0.0);
		int column;


        // Any trans other than 'N'/'n' takes the A' path.
        if(trans=='N' || trans =='n') notran = true; else notran= false;
        Aval = A.getNzval();
        krow = A.getNrows();
        ncol = A.getNcols();

        /*  Test the input parameters. */
        int info = 0;
        // Invalid input returns 0 with y unchanged, the same value as success, so the return value
        // carries no status.
        if ( !notran && trans != 'T' && trans != 't' && trans != 'C' && trans != 'c')
            info = 1;
        else if (krow < 0 || ncol < 0)
            info = 3;
        else if (incx ==0)
            info = 5;
        else if (incy ==0)
            info = 8;
        if (info != 0 )
            return 0;

        /*    Quick return if possible. */
        if (krow == 0 || ncol == 0 || (alpha.compareTo(zero) == 0 &&(beta.compareTo(one) == 0)))
            return 0;

        /*     Set  LENX  and  LENY, the lengths of the vectors x and y, and set  up the start points in  X  and  Y. */
        if (trans == 'N' || trans == 'n') {
            lenx = ncol;
            leny = krow;
        } else {
            lenx = krow;
            leny = ncol;
        }

        // These start points are 0-based, unlike those in gemv. With a negative stride, kx =
        // -(lenx-1)*incx, so lenx 4 and incx -2 give kx 6.
        if (incx > 0) kx = 0;
        else    kx = - (lenx - 1) * incx;
        if (incy > 0) ky = 0;
        else    ky = - (leny - 1) * incy;

        /* Start the operations. In this version the elements of A are accessed sequentially with one pass through the matrix. */
        /* First form  y := beta*y. */
        if ( beta.compareTo(one) != 0 ) {
            // y is scaled by beta before the early returns below, so it changes even when the
            // product is not added.
            if ( incy == 1 ) {
                if ( beta.compareTo(zero) == 0) {
                    for ( i = 0; i < leny; ++i )
                        y[i + iy0] = zero;
                } else {
                    for ( i = 0; i < leny; ++i )
                        y[i + iy0] =  Complex.multiply(beta,y[i + iy0]) ;
                }
            } else {
                iy = ky;
                if ( beta.compareTo(zero) == 0 ) {
                    for ( i = 0; i < leny; ++i ) {
                      y[iy + iy0] =  zero;
                        iy   += incy;
                    }
                } else {
                    for ( i = 0; i < leny; ++i ) {
                        y[iy + iy0] =
			  Complex.multiply(beta,y[iy + iy0]) ;
                        iy  += incy;
                    }
                }
            }
        }

        if(alpha.compareTo(zero) == 0) 
	    return 0;
        
        
        // A is held by compressed columns: column j occupies Aval[colptr(j)] up to
        // Aval[colptr(j+1)-1], and its row indices come from getRowind. If incy is not 1, the
        // method returns here with y only scaled by beta.
        if ( notran ) {
            /* Form  y := alpha*A*x + y. */
	      ix = kx;
	      /* only unit increments of y are supported */
	      if ( incy != 1 )
	          return 0;
		  for (j=0;j<ncol;j++){
		    column = A.getColptr(j);
		    /* only need to compute if element of x is non-zero */
		    if(x[ix+ix0].compareTo(zero)!=0){
		      // A column of A is read only when the matching entry of x is nonzero.
		      temp = Complex.multiply(alpha,x[ix+ix0]);
                    for (ia = column; ia<A.getColptr(j+1) ; ia++){
                            irow = A.getRowind(ia);
			    Complex tp = Complex.multiply(temp,Aval[ia]);
                            y[irow + iy0] =
			      Complex.add(y[irow + iy0], tp);
			}
		      }
		    ix += incx;
		  }
	    }
        
        else {
		/*  Form  y := alpha*A'*x + y. */

		iy = ky;
		/* only unit increments of x are supported */
		if ( incx != 1 )
		    return 0;
		// Each y entry is column j of A dotted with x, so A is read in one pass. This path returns
		// early, after the beta scaling, unless incx is 1.
		for ( j = 0; j < ncol; j++) {
		    temp = zero;
		    for ( ia = A.getColptr(j); ia < A.getColptr(j+1); ++ia) {
		      irow = A.getRowind(ia);
                            temp = Complex.add(temp,Complex.multiply(Aval[ia]
                                , x[irow + ix0]));
			}
			temp = Complex.multiply(alpha,temp);
			y[iy + iy0] = Complex.add(y[iy + iy0], temp);
			iy  += incy;
		    }
        }

        return 0;
}


}
