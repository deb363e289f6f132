package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Computes shape preserving cubic splines.
 * <p>
 * Class CsShape computes a shape preserving cubic spline function.  This
 * class was designed to handle general, nonuniformly spaced data x and y of
 * arbitrary form.
 * </p>
 * <p>
 * The algorithm finds first the second derivatives at the data points (real
 * knots), determines whether these points are convex up, concave
 * down, or neither, and determines the choice of linear, quadratic,
 * and/or cubic spline functions between any consecutive pair of knots.
 * </p>
 */
public class CsShape extends Spline {
  ///////////////////////////////////////////////////////////////////////
  // FIELDS
  ///////////////////////////////////////////////////////////////////////
  //
  static final  long versionId = 4869111194555872637L;

  private static final int checkCode  = Messages.check(0);
  private static final int MAX_ITERATIONS = 500;
  /**
   * About 7.5e-155; smaller diagonal entries are rejected before solving.
   */
  private static final double INV_SQRT_MAX = 1.0 / Math.sqrt(Double.MAX_VALUE);


  ///////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  ///////////////////////////////////////////////////////////////////////
  //

  /**
   * Constructs a shape preserving cubic spline. The ordinates of the knots
   * to be interpolated by the cubic spline are given by arrays
   * <code>xData,yData</code>. The two data arrays are internally sorted in
   * the order of increasing values of <code>xData[]</code>.
   *
   * @param xData  the x coordinates of the data to be approximated; the
   *               x values must be distinct.
   * @param yData  the y values of the data.
   *
   * @exception TooManyIterationsException A TooManyIterationsException is
   *        thrown when the number of iterations is
   *        greater than the maximum.
   * @exception SingularMatrixException  A SingularMatrixException is thrown
   *        when the matrix has become singular.
   */
  public CsShape(double[] xData, double[] yData)
    throws TooManyIterationsException, SingularMatrixException {

    int iater = 0;
    int     numberOfValues = xData.length;
    int     nk2= numberOfValues-2;

    // At least three points are needed to give one interior knot and one second difference.
    if (numberOfValues < 3) {
      Messages.throwIllegalArgumentException("com.telvovio.math",
        "TooFewPoints", new Object[] { "xData",
          new Integer(numberOfValues), new Integer(3) });
    }

    double[] a        = new double[numberOfValues];
    double[] f        = new double[numberOfValues];
    double[] fpp      = new double[numberOfValues];
    double[] g        = new double[nk2];
    double[] ip       = new double[nk2];
    int[]    ievas    = new int[numberOfValues];
    double[] uppr     = new double[numberOfValues];
    double[] diag     = new double[numberOfValues];
    double[] lowr     = new double[numberOfValues];
    double[] rhs      = new double[numberOfValues];
    double[] yopt     = new double[numberOfValues];

    // Copy data arrays for internal use
    copyAndSortData(xData, yData);

    // Reads the data back as stored by copyAndSortData: abscissae from breakPoint, ordinates from
    // column 0 of coef.
    System.arraycopy(breakPoint,0,a,0,numberOfValues);
    for (int i=0;i<numberOfValues;i++) {
      f[i] = coef[i][0];
    }
    double xval = a[0];
    double xlstk = a[numberOfValues-1];
    for (int i=0;i<nk2;i++) {
      // Difference of successive slopes, not divided by the span; e.g. x 0,1,3 and y 0,1,5 give
      // 4/2 - 1/1 = 1. Distinct x values are required here.
      ip[i] = (f[i+2]-f[i+1])/(a[i+2]-a[i+1])-(f[i+1]-f[i])/(a[i+1]-a[i]);
      // treat differences below machine epsilon as zero
      if (Math.abs(ip[i])<=2.2204460492503e-16) {
        ip[i] = 0.;
      }
    }
    for (int i=0;i<nk2;i++) {
      // Starting guess for the interior second derivatives: +1 where the difference is positive,
      // -1 otherwise, including zero.
      g[i] = -1.;
      if (ip[i]>0.) {
        g[i] = 1.;
      }
    }
    // Interior knot flag: 1 when both adjacent second differences are >= 0, -1 when both are <= 0,
    // 0 when their signs differ. Both zero gives -1, because the second test overrides the first.
    for (int i=0;i<nk2-1;i++) {
      ievas[i+1] = 0;
      if (ip[i]>=0.0&&ip[i+1]>=0.0) {
        ievas[i+1] = 1;
      }
      if (ip[i]<=0.0&&ip[i+1]<=0.0) {
        ievas[i+1] = -1;
      }
    }
    // The end knots take the sign of their single neighbouring difference, with zero counted as 1.
    if (ip[0]>=0.0) {
      ievas[0] = 1;
    } else {
      ievas[0]=-1;
    }
    if (ip[nk2-1]>=0.0) {
      ievas[nk2]=1;
    } else {
      ievas[nk2]=-1;
    }
    // A nonzero difference lying between two zero differences is set to zero, e.g. 0, 0.3, 0
    // becomes 0, 0, 0.
    for (int i=0;i<nk2-2;i++) {
      if (ip[i]==0.0&&ip[i+2]==0.0) {
        ip[i+1] =0.0;
      }
    }

    // g serves as the second-derivative array and is updated in place. Offset 1 places the
    // interior knots at a[1] onward, and xval and xlstk are the end abscissae.
    iterateMoments(nk2,g,a,1,MAX_ITERATIONS,iater,xval,xlstk,ip,ievas,
                   uppr,diag,lowr,rhs,yopt);
    if (iater==2) {
      throw new TooManyIterationsException("CsShape.MaxIterations",null);
    }
    // Both end knots keep a zero second derivative; the interior ones come from the iteration.
    fpp[0]=0.;
    fpp[numberOfValues-1]=0.;

    for (int i=0; i<nk2;i++) {
      fpp[i+1]=g[i];
    }

   // Replaces coef and breakPoint with the piecewise polynomials built from these second
   // derivatives.
   buildPieces(fpp,a,coef,numberOfValues,f,breakPoint,ip,ievas);
  }

  /**
   * Thomas elimination without pivoting. a is the subdiagonal (a[0] is never read) and cw the
   * superdiagonal; a, diag and f are overwritten.
   */
  private void solveTridiagonal(double a[], double diag[], double cw[], double f[],
                                int numberOfValues) {
   // Solves the tridiagonal system in place; the solution is returned in f.
  if (numberOfValues<=1){
    // A single equation needs no elimination.
    f[0] = f[0]/diag[0];
  } else {
    for (int i = 1; i < numberOfValues; i++) {
      // Forward elimination: each row's pivot comes from the row above.
      a[i] = a[i] / diag[i - 1];
      diag[i] = diag[i] - a[i] * cw[i - 1];
      f[i] = f[i] - a[i] * f[i - 1];
    }
    f[numberOfValues - 1] = f[numberOfValues - 1] / diag[numberOfValues - 1];
    for (int i = numberOfValues - 2; i >= 0; i--) {
      f[i] = (f[i] - cw[i] * f[i + 1]) / diag[i];
    }
  }
 }

  private void buildPieces(double[] fpp,
                           double[] a,
                           double[][] coeffsData,
                           int n,
                           double[] f,
                           double[] breakPointData,
                           double[] ip,
                           int[] ievas) {

  double fval;
  double fpval;

  // Each of the n-1 intervals emits at most two pieces, plus the closing one, so 2n-1 rows are
  // enough.
  double[][] coeffsTemp = new double[n*2][4];
  double[]   brkptsTemp = new double[n*2];
  double h;
  double guess;
  double xb,fb;
  int ipiece = 0;
  int present;
  int k = 0;

  int last = n-1;

  for (int i=0;i<last;i++) {
    fval = f[i+1]-f[i];
    h = a[i+1]-a[i];
    fpval = fpp[i+1]-fpp[i];
    int nopts = 0;
    // An interval is linear when a second difference at one of its interior end knots is zero; the
    // first and last intervals have only one such knot.
    if (i==0) {
      if (ip[0]!=0.) {
        nopts = 0;
      } else {
        nopts = 1;
      }
    } else if (i==last-1) {
      if (ip[n-3] != 0.) {
        nopts = 0;
      } else {
        nopts = 1;
      }
    } else if (ip[i-1]*ip[i] != 0.) {
      nopts = 0;
    } else {
      nopts = 1;
    }
    if (nopts==1) {
      coeffsTemp[ipiece][3] = 0.;
      coeffsTemp[ipiece][2] = 0.;
      coeffsTemp[ipiece][1] = fval/h;
      coeffsTemp[ipiece][0] = f[i];
      brkptsTemp[ipiece] = a[i];
      ipiece = ipiece+1;
    } else if (nopts==0) {
      present=i;
      // k encodes the signs of the second derivative at both ends: 1 both >= 0, 2 negative to
      // positive, 3 positive to negative, 4 both <= 0. When both are zero, 4 wins over 1, and
      // every sign pair sets some k.
      if (fpp[present]>=0.&&fpp[present+1]>=0.) {
        k = 1;
      }
      if (fpp[present]<0.&&fpp[present+1]>0.) {
        k=2;
      }
      if (fpp[present]>0.&&fpp[present+1]<0.) {
        k=3;
      }
      if (fpp[present]<=0.&&fpp[present+1]<=0.) {
        k=4;
      }
      if (ievas[present]==1) {
        if (k==1) {
          // Column j of a piece holds the j-th derivative at its left break point: slope fval/h -
          // h*(M0/2 + (M1-M0)/6), second derivative M0 = fpp[present], third (M1-M0)/h.
          guess = fval/h-(fpval/6.+fpp[present]/2.)*h;
          coeffsTemp[ipiece][3] = fpval/h;
          coeffsTemp[ipiece][2] = fpp[present];
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          brkptsTemp[ipiece] = a[i];
          ipiece = ipiece +1;
        } else if (k==2) {
          // xb is the zero of the linear second derivative on this interval, where it is split
          // into two pieces; e.g. h 2, M0 -1, M1 3 give xb = a[i] + 0.5.
          xb = a[i]-fpp[present]*h/fpval;
          guess = fval/h-Math.pow(fpp[present+1],3.)*h/(6.*fpval*fpval);
          coeffsTemp[ipiece][3] = 0.;
          coeffsTemp[ipiece][2] = 0.;
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          coeffsTemp[ipiece+1][3] = fpval/h;
          coeffsTemp[ipiece+1][2] = 0.;
          coeffsTemp[ipiece+1][1] = guess;
          coeffsTemp[ipiece+1][0] = guess*(xb-a[i])+f[i];
          brkptsTemp[ipiece] = a[i];
          brkptsTemp[ipiece+1] = xb;
          ipiece = ipiece +2;
        } else if (k==3) {
          xb = a[i]-fpp[present]*h/fpval;
          fb = f[i]-Math.pow(fpp[present],3.)*h*h/(6.*fpval*fpval);
          guess = fval/h+Math.pow(fpp[present],3.)*h/(6.*fpval*fpval);
          coeffsTemp[ipiece][3] = fpval/h;
          coeffsTemp[ipiece][2] = fpp[present];
          coeffsTemp[ipiece][1] = guess+fpp[present]*fpp[present]*h*0.5/fpval;
          coeffsTemp[ipiece][0] = f[i];
          coeffsTemp[ipiece+1][3] = 0.;
          coeffsTemp[ipiece+1][2] = 0.;
          coeffsTemp[ipiece+1][1] = guess;
          coeffsTemp[ipiece+1][0] = guess*(xb-a[i])+fb;
          brkptsTemp[ipiece] = a[i];
          brkptsTemp[ipiece+1] = xb;
          ipiece = ipiece +2;
        } else if (k==4) {
          guess = fval/h;
          coeffsTemp[ipiece][3] = 0.;
          coeffsTemp[ipiece][2] = 0.;
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          brkptsTemp[ipiece] = a[i];
          ipiece = ipiece +1;
        }
      } else if (ievas[present]==0) {
        guess = fval/h-(fpval/6.+fpp[present]/2.)*h;
        coeffsTemp[ipiece][3] = fpval/h;
        coeffsTemp[ipiece][2] = fpp[present];
        coeffsTemp[ipiece][1] = guess;
        coeffsTemp[ipiece][0] = f[i];
        brkptsTemp[ipiece] = a[i];
        ipiece = ipiece +1;
      } else if (ievas[present]==-1) {
        if (k==4) {
          guess = fval/h-(fpval/6.+fpp[present]/2.)*h;
          coeffsTemp[ipiece][3] = fpval/h;
          coeffsTemp[ipiece][2] = fpp[present];
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          brkptsTemp[ipiece] = a[i];
          ipiece = ipiece +1;
        } else if (k==3) {
          xb = a[i]-fpp[present]*h/fpval;
          guess = fval/h-Math.pow(fpp[present+1],3.)*h/(6.*fpval*fpval);
          coeffsTemp[ipiece][3] = 0.;
          coeffsTemp[ipiece][2] = 0.;
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          coeffsTemp[ipiece+1][3] = fpval/h;
          coeffsTemp[ipiece+1][2] = 0.;
          coeffsTemp[ipiece+1][1] = guess;
          coeffsTemp[ipiece+1][0] = guess*(xb-a[i])+f[i];
          brkptsTemp[ipiece] = a[i];
          brkptsTemp[ipiece+1] = xb;
          ipiece = ipiece +2;
        } else if (k==2) {
          xb = a[i]-fpp[present]*h/fpval;
          fb = f[i]-Math.pow(fpp[present],3.)*h*h/(6.*fpval*fpval);
          guess = fval/h+Math.pow(fpp[present],3.)*h/(6.*fpval*fpval);
          coeffsTemp[ipiece][3] = fpval/h;
          coeffsTemp[ipiece][2] = fpp[present];
          coeffsTemp[ipiece][1] = guess+fpp[present]*fpp[present]*h*0.5/fpval;
          coeffsTemp[ipiece][0] = f[i];
          coeffsTemp[ipiece+1][3] = 0.;
          coeffsTemp[ipiece+1][2] = 0.;
          coeffsTemp[ipiece+1][1] = guess;
          coeffsTemp[ipiece+1][0] = guess*(xb-a[i])+fb;
          brkptsTemp[ipiece] = a[i];
          brkptsTemp[ipiece+1] = xb;
          ipiece = ipiece +2;
        } else if (k==1) {
          guess = fval/h;
          coeffsTemp[ipiece][3] = 0.;
          coeffsTemp[ipiece][2] = 0.;
          coeffsTemp[ipiece][1] = guess;
          coeffsTemp[ipiece][0] = f[i];
          brkptsTemp[ipiece] = a[i];
          ipiece = ipiece +1;
        }
      }
    }
  }
  // Closing piece: the constant f[last] starting at a[last], so the last break point is the final
  // abscissa.
  coeffsTemp[ipiece][3] = 0.;
  coeffsTemp[ipiece][2] = 0.;
  coeffsTemp[ipiece][1] = 0.;
  coeffsTemp[ipiece][0] = f[last];
  brkptsTemp[ipiece] = a[last];

  coef = new double[ipiece + 1][];
  System.arraycopy(coeffsTemp, 0, coef, 0, ipiece + 1);
  breakPoint = new double[ipiece + 1];
  System.arraycopy(brkptsTemp, 0, breakPoint, 0, ipiece + 1);
  }

  private static double square(double xval){
    return xval * xval;
  }

  private void iterateMoments(
    int n,                  // number of interior knots
    double[] fpp,           // 2nd derivative array
    double[] a,             // x value array
    int offset,             // offset of the interior knots in a
    int nit,                // maximum number of iterations
    int iter,               // not used
    double xval,            // x(1)
    double xlstk,           // x(n)
    double[] ip,            // second divided differences of the data
    int[] iev,              // determines whether spline function is cubic, quadratic, linear
                            //  or does not exist
    double[] uppr,          // upper diagonal
    double[] diag,          // diagonal
    double[] lowr,          // lower diagonal
    double[] rhs,           // right hand side, used to solve the tri-diagonal system
    double[] yopt)          // previous second derivative, must be saved because we
                            //  must compare new second derivatives to previous ones
    throws SingularMatrixException {

  int iflagl = 0;
  int iflagr = 0;
  double diagLeft = 0.;
  double diagRight = 0.;
  int iterat;
  int status;
  int itcond;

//    ROUTINE FOR ITERATING ON THE VALUES OF THE SECOND DERIVATIVE OF THE
//    APPROXIMATE CURVE.

  for (iterat=1;iterat<=nit;iterat++){
    for (int i=1;i<=n;i++){
      double ylslop;
      double ylknot;
      if (i==1){
        ylslop = 0.;
        ylknot = xval;
      } else {
        ylslop = fpp[i-2];
        ylknot = a[i-2+offset];
      }
      double yrslop;
      double yrknot;
      if (i==n){
        yrslop = 0.;
        yrknot = xlstk;
      } else {
        yrslop = fpp[i];
        yrknot = a[i+offset];
      }

//   IFLAGL - FORM OF THE APPROXIMATING FUNCTION ON THE INTERVAL LEFT OF THE KNOT
      if (ylslop >= 0. && fpp[i-1] >= 0.) {
        iflagl = 1;
      }
      if (ylslop < 0. && fpp[i-1] >= 0.) {
        iflagl = 2;
      }
      if (ylslop >= 0. && fpp[i-1] < 0.) {
        iflagl = 3;
      }
      if (ylslop <= 0. && fpp[i-1] <= 0.) {
        iflagl = 4;
      }
//   IFLAGR - FORM OF THE APPROXIMATING FUNCTION ON THE INTERVAL RIGHT OF THE KNOT
      if (fpp[i-1] >= 0. && yrslop >= 0.) {
        iflagr = 1;
      }
      if (fpp[i-1] < 0. && yrslop >= 0.) {
        iflagr = 2;
      }
      if (fpp[i-1] >= 0. && yrslop < 0.) {
        iflagr = 3;
      }
      if (fpp[i-1] <= 0. && yrslop <= 0.) {
        iflagr = 4;
      }

      // With offset 1, xknot is a[i]. iev[i-1] and iev[i] belong to knots a[i-1] and a[i].
      // ip[i-2], ip[i-1] and ip[i] are the second differences centred at a[i-1], a[i] and a[i+1].
      double xknot = a[i-1+offset];

//   RELATED TO INTERVAL ON LEFT SIDE OF A SPECIFIC KNOT
      double ldist = xknot-ylknot;
      double ldif = fpp[i-1]-ylslop;
      if (iev[i-1]==1){
        if (i!=1){
          if (iflagl==1){
            lowr[i-1] = ldist/6.;
            diagLeft = ldist/3.;
          } else if (iflagl==2){
            // yside is where the second derivative, linear from ylslop to fpp[i-1], crosses zero;
            // e.g. ylknot 0, xknot 2, ylslop -1, fpp[i-1] 3 give ldif 4 and yside 0.5.
            double yside = ylknot-ldist/ldif*ylslop;
            double yval = 0.5*(xknot+yside);
            lowr[i-1] = (xknot-yside)/6.*((yside-ylknot)/ldist*((xknot-yside)/ldist)
                +4.*((yval-ylknot)/ldist)*((xknot-yval)/ldist));
            diagLeft = (xknot-yside)/6.*(square((yside-ylknot)/ldist)+4.*square((yval-ylknot)/ldist)+1.);
          } else if (iflagl==3){
            double yside = ylknot-ldist/ldif*ylslop;
            double yval = 0.5*(yside+ylknot);
            lowr[i-1] = (yside-ylknot)/6.*(4.*((yval-ylknot)/ldist)*((xknot-yval)/ldist)
                +(yside-ylknot)/ldist*((xknot-yside)/ldist));
            diagLeft = (yside-ylknot)/6.*(4.*square((yval-ylknot)/ldist)+square((yside-ylknot)/ldist));
          } else if (iflagl==4){
            lowr[i-1] = 0.;
            diagLeft = 0.;
          }
        } else if (i==1){
          // At the first interior knot, the left neighbour is the end point a[0], whose second
          // derivative is held at zero, so there is no lower entry.
          lowr[0] = 0.;
          diagLeft = 0.;
          if (iflagl==1){
            diagLeft = ldist/3.;
          }
        }
      } else if (iev[i-1]==0){
        lowr[i-1] = ldist/6.;
        diagLeft = ldist/3.;
      } else if (iev[i-1]==-1){
        if (i!=1){
          if (iflagl==4){
            lowr[i-1] = ldist/6.;
            diagLeft = ldist/3.;
          } else if (iflagl==3){
            double yside = ylknot-ldist/ldif*ylslop;
            double yval = 0.5*(xknot+yside);
            lowr[i-1] = (xknot-yside)/6.*((yside-ylknot)/ldist*((xknot-yside)/ldist)
                +4.*((yval-ylknot)/ldist)*((xknot-yval)/ldist));
            diagLeft = (xknot-yside)/6.*(square((yside-ylknot)/ldist)+4.*square((yval-ylknot)/ldist)+1.);
          } else if (iflagl==2){
            double yside = ylknot-ldist/ldif*ylslop;
            double yval = 0.5*(yside+ylknot);
            lowr[i-1] = (yside-ylknot)/6.*(4.*((yval-ylknot)/ldist)*((xknot-yval)/ldist)
                +(yside-ylknot)/ldist*((xknot-yside)/ldist));
            diagLeft = (yside-ylknot)/6.*(4.*square((yval-ylknot)/ldist)+square((yside-ylknot)/ldist));
          } else if (iflagl==1){
            lowr[i-1] = 0.;
            diagLeft = 0.;
          }
        } else if (i==1){
          lowr[0] = 0.;
          diagLeft = 0.;
          if (iflagl==4){
            diagLeft = ldist/3.;
          }
        }
      }

      // A zero second difference at the left neighbour drops the coupling to the left.
      if (i!=1 && ip[i-2]==0.){
        lowr[i-1] = 0.;
        diagLeft = 0.;
      }

//   RELATED TO INTERVAL ON RIGHT SIDE OF A SPECIFIC KNOT
      double rdist = yrknot-xknot;
      double rdif = yrslop-fpp[i-1];
      if (iev[i]==1){
        if (i!=n){
          if (iflagr==1){
            uppr[i-1] = rdist/6.;
            diagRight = rdist/3.;
          } else if (iflagr==2){
            double yside = xknot-rdist/rdif*fpp[i-1];
            double yval = 0.5*(yrknot+yside);
            uppr[i-1] = (yrknot-yside)/6.*((yside-xknot)/rdist*((yrknot-yside)/rdist)
                +4.*((yval-xknot)/rdist)*((yrknot-yval)/rdist));
            diagRight = (yrknot-yside)/6.*(square((yrknot-yside)/rdist)+4.*square((yrknot-yval)/rdist));
          } else if (iflagr==3){
            double yside = xknot-rdist/rdif*fpp[i-1];
            double yval = 0.5*(yside+xknot);
            uppr[i-1] = (yside-xknot)/6.*(4.*((yval-xknot)/rdist)*((yrknot-yval)/rdist)
                +(yside-xknot)/rdist*((yrknot-yside)/rdist));
            diagRight = (yside-xknot)/6.
                *(1.+4.*square((yrknot-yval)/rdist)+square((yrknot-yside)/rdist));
          } else if (iflagr==4){
            uppr[i-1] = 0.;
            diagRight = 0.;
          }
        } else if (i==n){
          uppr[n-1] = 0.;
          diagRight = 0.;
          if (iflagr==1){
            diagRight = rdist/3.;
          }
        }
      } else if (iev[i]==0){
        uppr[i-1] = rdist/6.;
        diagRight = rdist/3.;
      } else if (iev[i]==-1){
        if (i!=n){
          if (iflagr==4){
            uppr[i-1] = rdist/6.;
            diagRight = rdist/3.;
          } else if (iflagr==3){
            double yside = xknot-rdist/rdif*fpp[i-1];
            double yval = 0.5*(yrknot+yside);
            uppr[i-1] = (yrknot-yside)/6.*((yside-xknot)/rdist*((yrknot-yside)/rdist)
                +4.*((yval-xknot)/rdist)*((yrknot-yval)/rdist));
            diagRight = (yrknot-yside)/6.*(square((yrknot-yside)/rdist)+4.*square((yrknot-yval)/rdist));
          } else if (iflagr==2){
            double yside = xknot-rdist/rdif*fpp[i-1];
            double yval = 0.5*(yside+xknot);
            uppr[i-1] = (yside-xknot)/6.*(4.*((yval-xknot)/rdist)*((yrknot-yval)/rdist)
                +(yside-xknot)/rdist*((yrknot-yside)/rdist));
            diagRight = (yside-xknot)/6.
                *(1.+4.*square((yrknot-yval)/rdist)+square((yrknot-yside)/rdist));
          } else if (iflagr==1){
            uppr[i-1] = 0.;
            diagRight = 0.;
          }
        } else if (i==n){
          uppr[n-1] = 0.;
          diagRight = 0.;
          if (iflagr==4){
            diagRight = rdist/3.;
          }
        }
      }

//   IF THE SECOND DERIVATIVE AT A NEIGHBOURING KNOT IS ZERO, THE
//   OFFDIAGONAL ENTRY MUST BE ZERO.
      if (i!=n && ip[i]==0.){
        uppr[i-1] = 0.;
        diagRight = 0.;
      }

      diag[i-1] = diagLeft+diagRight;
      // A knot whose second difference is zero gets an identity row; since its rhs is also 0, its
      // second derivative solves to exactly 0.
      if (ip[i-1]==0.){
        diag[i-1] = 1.;
        lowr[i-1] = 0.;
        uppr[i-1] = 0.;
      }
    }
//    COMPUTE THE ENTRIES OF THE RIGHT HAND SIDE
    for (int i=0;i<n;i++){
      rhs[i] = ip[i];
    }
//
//  Make sure there is no divide by zero in solver
//
    for(int i=1; i <= n; i++) {
        // Guards the solver's divisions: any diagonal at or below INV_SQRT_MAX, including zero or
        // negative ones, is treated as singular.
        if (diag[i-1] <= INV_SQRT_MAX)
           throw new SingularMatrixException();
    }

//    ROUTINE TO SOLVE TRIDIAGONAL SYSTEM FOR ITERATED VALUES OF THE SECOND
//    DERIVATIVE.
    solveTridiagonal(lowr,diag,uppr,rhs, n);

    // The solved values replace the second-derivative guesses, and the next sweep rebuilds the
    // matrix from their signs. That is why the system is iterated instead of being solved once.
    System.arraycopy(rhs,0,fpp,0,n);

//   TEST FOR CONVERGENCE AGAINST THE PREVIOUS ITERATION
    double sumpp=0.;
    // The first sweep has no earlier values to compare against.
    if (iterat!=1){
      for (int i=1;i<=n;i++){
        sumpp += Math.abs(fpp[i-1]-yopt[i-1]);
      }
      status = 1;
      // Converged when the summed absolute change is at most n machine epsilons; e.g. n 4 allows
      // about 8.9e-16.
      if (sumpp<=n*2.2204460492503e-16) {
        itcond = iterat;
        return;
      }
      System.arraycopy(fpp,0,yopt,0,n);
    }
   }
    // Reached only after nit sweeps without convergence; fpp keeps the values of the last solve.
    status = 2;
    itcond = iterat;
  }

  /**
   * Thrown when the number of iterations is greater than the maximum.
   */
  public static class TooManyIterationsException extends IMSLException {
    static final  long serialVersionUID = 5863349337242274171L;

    /**
     * Constructs a TooManyIterationsException with a
     * predefined message.
     */
    public TooManyIterationsException() {
      //call super with default message code/arguments
      super("com.telvovio.math", "TooManyIterationsException.Message", null);
    }

    /**
     * Constructs a TooManyIterationsException with the given
     * code and arguments.
     *
     * @param  code The code for the message.
     * @param  args The arguments of the message.
     */
    public TooManyIterationsException(String code, Object[] args) {
      super("com.telvovio.math",code, args);
    }

    /**
     * Constructs a TooManyIterationsException object with the specified
     * arguments.
     *
     * @param  args the arguments of the message.
     */
    public TooManyIterationsException(Object[] args) {
      //call super with default message code and the given arguments
      super("com.telvovio.math", "TooManyIterationsException.Message", args);
    }
  }
}
