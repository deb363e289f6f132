/*
 * Builds a two-dimensional tensor-product B-spline that interpolates values on a rectangular x-y
 * grid, filling the order, knot and coefficient fields inherited from Spline2D. Each constructor
 * copies and validates its input, then calls spline_2d_interp, which allocates the spline with
 * spline_create, generates knots with b2nak unless knots were supplied, and hands the grid to
 * b22in. b22in checks the knots with c1not and calls b42in twice, first solving banded collocation
 * systems along x, then along y on the x-pass results. Each pass factors its matrix once through
 * l2crb, which uses nr1rb, l2trb and crbrb, then solves every right-hand side with lfsrb and
 * stbsv.
 */
package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.stat.Sort;

/**
 * Every method declared here is private and runs once from a constructor, so the spline is fully
 * built by the time a constructor returns.
 */
public class Spline2DInterpolate extends Spline2D {
    private static final int check = Messages.check(1);
    private static final long serialVersionUID = -4200479299333083908L;

    /**
     * Private copies of the grid abscissae, made in init, so later changes to the caller's arrays
     * do not reach the spline.
     */
    private double[] xdata;
    private double[] ydata;
    /**
     * Grid values packed row by row: fData[i][j] sits at fdata[i*ny + j]; with 3 y points,
     * fData[1][2] is fdata[5]. spline_2d_interp passes this array to l_m1ran and b22in, which both
     * write into it.
     */
    private double[] fdata;

    /**
     * Set to 1 only by initOrder; while it is 0, spline_2d_interp uses order 4 on both axes and
     * never reads users_xorder or users_yorder.
     */
    private int order_given = 0;
    private int users_xorder = 4;
    private int users_yorder = 4;
    /**
     * Set to 1 by the knot-taking constructor before spline_create runs; spline_create then
     * installs users_knots and spline_2d_interp skips b2nak.
     */
    private int knots_given = 0;
    /**
     * Index 0 holds the x knots and index 1 the y knots, each with as many entries as points plus
     * order on that axis.
     */
    private double[][] users_knots = new double[2][];

    /**
     * Uses order 4 on both axes and knots generated by b2nak from the data.
     */
    public Spline2DInterpolate(double[] x, double[] y, double[][] fData) {
        init(x, y, fData);
        spline_2d_interp();
    }

    /**
     * initOrder must run before spline_2d_interp, which reads the stored orders when it sizes the
     * spline.
     */
    public Spline2DInterpolate(double[] x, double[] y, double[][] fData, int xOrder, int yOrder) {
        initOrder(xOrder, yOrder);
        init(x, y, fData);
        spline_2d_interp();
    }

    public Spline2DInterpolate(double[] x, double[] y, double[][] fData, int xOrder, int yOrder,
            double[] xKnots, double[] yKnots) {

        // The length is compared with x.length+xOrder before initOrder has validated xOrder; the
        // knot values themselves are checked later by c1not inside b22in. For example, 6 x points
        // with order 4 need exactly 10 x knots.
        if (xKnots.length!=x.length+xOrder){
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",new Object[] {
                "xKnots", new Integer(xKnots.length), new Integer(x.length+xOrder) });
        }
        if (yKnots.length!=y.length+yOrder){
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",new Object[] {
                "yKnots", new Integer(yKnots.length), new Integer(y.length+yOrder) });
        }

        // The flag makes spline_create copy these knots into spline_knots instead of leaving that
        // to b2nak.
        knots_given = 1;
        users_knots[0] = new double[xKnots.length];
        System.arraycopy(xKnots,0,users_knots[0],0,xKnots.length);
        users_knots[1] = new double[yKnots.length];
        System.arraycopy(yKnots,0,users_knots[1],0,yKnots.length);

        initOrder(xOrder, yOrder);
        init(x, y, fData);
        spline_2d_interp();
    }

    /**
     * Validates and stores the spline orders in x and y.
     */
    private void initOrder(int xOrder, int yOrder) {
        // Order 1 passes this check, but when knots are generated b2nak later rejects any order
        // below 2.
        if (xOrder < 1) {
            Object[] exceptionArgs = { new Integer(xOrder) };
            Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.OrderX",exceptionArgs);
        }
        // x is validated and stored before y is checked, so a bad yOrder throws after users_xorder
        // and order_given have already changed.
        order_given = 1;
        this.users_xorder = xOrder;

        if (yOrder < 1) {
            Object[] exceptionArgs = { new Integer(yOrder) };
            Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.OrderY",exceptionArgs);
        }
        order_given = 1;
        this.users_yorder = yOrder;
    }

    /**
     * Copies the arrays and verifies their length
     */
    private void init(double[] x, double[] y, double[][] fData) {
        // x and y are copied without checks here; b2nak rejects repeated values and b22in rejects
        // any sequence that is not strictly increasing.
        xdata = new double[x.length];
        System.arraycopy(x,0,xdata,0,x.length);
        ydata = new double[y.length];
        System.arraycopy(y,0,ydata,0,y.length);

        Matrix.CheckMatrix(fData);
        // fData needs one row per x point and, judged by its first row, one column per y point.
        if (fData.length!=x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",new Object[] {
                "fData", new Integer(fData.length), new Integer(x.length) });
        }
        if (fData[0].length!=y.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",new Object[] {
                "fData[0]", new Integer(fData[0].length), new Integer(y.length) });
        }
        // Each row is packed contiguously starting at i*ny; for a 2 by 3 fData, fData[1][0] lands
        // in fdata[3].
        fdata = new double[fData.length*fData[0].length];
        for (int i=0; i<fData.length; i++){
            System.arraycopy(fData[i], 0, fdata, i*fData[0].length, fData[0].length);
        }
    }

    /**
     * Constructs a two dimensional tensor-product spline from one dimensional splines.
     */
    private void spline_2d_interp() {
        int nxData = xdata.length;
        int nyData = ydata.length;

        // Order 4 on both axes applies unless initOrder has set order_given.
        int polyOrder = 4;
        int[] order = new int[2];
        int[] nData = new int[2];
        int ldf = 0;
        // transp is false, so ldf is set to nyData, the length of one packed fdata row.
        boolean transp = false;

        int domain_dim = 2;
        int range_dim = 1;

        if (order_given == 0) {
            order[0] = polyOrder;
            order[1] = polyOrder;
        } else {
            order[0] = users_xorder;
            order[1] = users_yorder;
        }

        nData[0] = nxData;
        nData[1] = nyData;
        if (transp == false) {
            ldf = nyData;
        }

        // spline_create must run before the checks below, because they read spline_order, which it
        // fills; it also sizes spline_coef[0] to nxData*nyData.
        spline_create(domain_dim,range_dim,order,nData);

		// Each axis needs at least as many points as its order; order 4 with 3 x points throws
		// DataX.
		if (nxData < spline_order[0]) {
			Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.DataX",new Object[] { new Integer(nxData), new Integer(spline_order[0]) });
		}
		if (nyData < spline_order[1]) {
			Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.DataY",new Object[] { new Integer(nyData), new Integer(spline_order[1]) });
		}
        // Generated knots number nData+order per axis, matching the spline_num_knots counts that
        // spline_create recorded.
        if (knots_given==0){
            spline_knots[0] = b2nak(nxData, xdata, spline_order[0]);
            spline_knots[1] = b2nak(nyData, ydata, spline_order[1]);
        }

        // lwork is the total of the five regions b22in carves from work: nx*ny intermediate
        // coefficients, the larger band matrix, the larger factorization, and two vectors of
        // max(nx,ny). For nx=5, ny=6 and order 4: 30+max(35,42)+max(50,60)+2*6 = 144.
        int lwork = nxData*nyData +
                    Math.max((2*order[0]-1)*nxData,
                             (2*order[1]-1)*nyData) +
                    Math.max((3*order[0]-2)*nxData,
                             (3*order[1]-2)*nyData) +
                    2*Math.max(nxData, nyData);

        double[] work = new double[lwork];
        // iwork holds the pivot indices of whichever axis is being solved, so it is sized for the
        // longer axis.
        int[] iwork = new int[Math.max(nxData, nyData)];

        // This call receives the dimensions as (nxData, ldf) and the call after b22in as (ldf,
        // nxData); the x pass in b22in reads each of its nYData right-hand sides as a contiguous
        // run of nxData values.
        l_m1ran(nxData,ldf,fdata,fdata);

        // The finished coefficients are written into spline_coef[0]; fdata is the input of the x
        // pass.
        b22in(nxData,xdata,nyData,ydata,fdata,
            nxData,spline_order[0 ],spline_order[1 ],
            spline_knots[0 ],spline_knots[1 ],
            spline_coef[0 ],work,iwork);

        l_m1ran(ldf,nxData,fdata,fdata);
    }

    /**
     * Allocate spline data structures for 1-by-spline_target_dim vector-valued spline.
     *
     * @param  spline_domain_dim dimension of domain
     * @param  spline_target_dim dimension of target
     * @param  is an array of length spline_domain_dim containing the B-spline
     *            order in each dimension
     * @param  is1 an array of length spline_domain_dim containing the number of
     *            coefficients in each dimension
     */
    private void spline_create(int spline_domain_dim, int spline_target_dim, int[] is, int[] is1) {
        // j becomes the product of the per-axis coefficient counts, so a 5 by 6 grid gives 30
        // coefficients for each target component.
        int j = 1;
        for (int i = 0; i < spline_domain_dim; i++)
            j *= is1[i];

        // Knot rows stay null here unless knots were supplied; otherwise spline_2d_interp fills
        // them from b2nak.
        this.spline_knots = new double[spline_domain_dim][];
        this.spline_coef = new double[spline_target_dim][];
        for (int k = 0; k < spline_target_dim; k++)
            this.spline_coef[k] = new double[j];
        this.spline_domain_dim = spline_domain_dim;
        this.spline_target_dim = spline_target_dim;
        this.spline_order = new int[spline_domain_dim];
        this.spline_num_coef = new int[spline_domain_dim];
        this.spline_num_knots = new int[spline_domain_dim];
        for (int l = 0; l < spline_domain_dim; l++) {
            this.spline_order[l] = is[l];
            this.spline_num_coef[l] = is1[l];
            // Each axis has exactly order more knots than coefficients, the same relation the
            // knot-taking constructor enforces on caller input.
            this.spline_num_knots[l] = is1[l] + is[l];
        }


        // Copies num_knots entries per axis, the length the constructor has already checked
        // users_knots against.
        if (knots_given==1){
            for (int i = 0; i < spline_domain_dim; i++) {
                this.spline_knots[i] = new double[is1[i] + is[i]];
                for (int k=0; k<this.spline_knots[i].length; k++){
                    this.spline_knots[i][k] = users_knots[i][k] ;
                }
            }
        }
    }

     /**
     * Generate B-spline `nearly' not-a-knot sequence.
     *
     * @param     nData   number of data points
     * @param     data  Array of length nData containing the set of domain points.
     *
     * @param     bspline_order   order of b-spline (degree+1)
     * @return         Array of length nData+bspline_order containing the b-spline knots.
     */
    private double[] b2nak(int nData, double[] data, int bspline_order) {
        // The data are sorted on a copy, with abc carrying each point's original index so that the
        // duplicate message can name the original positions.
        double[] xdataSorted = new double[nData];
        double[] spline_knots = new double[nData+bspline_order];
        int[] abc = new int[nData];
        // Orders 0 and 1 are rejected here, which is stricter than initOrder.
        if (bspline_order <= 1) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.OrderLessThan2",new Object[] { new Integer(bspline_order)
            });
            return spline_knots;
        }
        if (nData < bspline_order) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.xDataLength",new Object[] { new Integer(nData), new Integer(bspline_order)
            });
            return spline_knots;
        }

        for (int i = 1; i <= nData; i++) {
            abc[i-1] = i-1;
            xdataSorted[i-1] = data[i-1];
        }
        Sort.ascending(xdataSorted, abc);

        // After sorting, two equal neighbours mean a repeated point; the message reports both
        // original indices and the shared value.
        for (int i = 2; i <= nData; i++) {
            if (xdataSorted[i-2] == xdataSorted[i-1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.XDataDistinct",new Object[] { new Integer(abc[i-2]),
                            new Integer(abc[i-1]), new Double(xdataSorted[i-1])
                });
                return spline_knots;
            }
        }

        // The first order knots all equal the smallest point. The last order knots equal the
        // largest point scaled by a factor within 100 double machine epsilons of 1; when that
        // point is exactly 0, scaling cannot move it, so it is shifted by an absolute
        // 2.2204460492503e-14 instead.
        for (int j = 1; j <= bspline_order; j++) {
            spline_knots[j-1] = xdataSorted[0 ];
            spline_knots[nData+j-1] = xdataSorted[nData-1 ]*(1.0+Sfun.sign(1.0,xdataSorted[nData-1 ])*2.2204460492503e-16*100.0);
            if (xdataSorted[nData-1 ] == 0.0)
                spline_knots[nData+j-1] = xdataSorted[nData-1 ]+2.2204460492503e-14;
        }

        // Even orders place interior knots at data points and odd orders at midpoints of
        // neighbours. With nData=6 and order 4, knots[4]=xs[2] and knots[5]=xs[3]; with nData=5
        // and order 3, knots[3]=(xs[1]+xs[2])/2 and knots[4]=(xs[2]+xs[3])/2.
        if (bspline_order%2 == 0) {
            for (int i = 0; i < nData-bspline_order; i++)
                spline_knots[bspline_order+i] = xdataSorted[bspline_order/2+i];
        } else {
            for (int i = bspline_order+1; i <= nData; i++)
                spline_knots[i-1] = 0.5*(xdataSorted[i-bspline_order/2-2]+xdataSorted[i-bspline_order/2-1 ]);
        }

        return spline_knots;
    }

    /**
     * Computes the tensor-product spline coefficients by interpolating
     * first along x and then along y.
     */
    private void b22in(int nXData, double[] xdata, int nYData, double[] ydata, double[] fdata,
                    int fdim1, int order1, int order2,
                    double[] xknots, double[] yknots,
                    double[] xcoef, double[] work, int[] iwork){

        // Strictly increasing order is required here, so distinct but unsorted input, which passes
        // b2nak because b2nak sorts a copy, still throws at this point.
        for (int i = 2; i <= nXData; i++) {
            if (xdata[i-2 ] >= xdata[i-1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.XDataNotIncreasing",new Object[] { new Integer(i-2 ), new Integer(i-1), new Double(xdata[i-2 ]),
                            new Double(xdata[i-1])
                });
            }
        }

        for (int i = 2; i <= nYData; i++) {
            if (ydata[i-2 ] >= ydata[i-1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math","Spline2DInterpolate.YDataNotIncreasing",new Object[] { new Integer(i-2 ), new Integer(i-1), new Double(ydata[i-2 ]),
                            new Double(ydata[i-1])
                });
            }
        }

        // c1not validates the knots against the data before any matrix is built; xname labels its
        // error messages.
        c1not("X","KXORD",nXData,xdata,order1,xknots);
        c1not("Y","KYORD",nYData,ydata,order2,yknots);

        // lfwkb2 fits the band matrix of the larger axis ((2k-1) rows per point), lfkwk its
        // factorization ((3k-2) rows per point), and lkxord and lkyord fit one vector of
        // max(nx,ny) entries each.
        int lfwkb2 = Math.max((2*order1-1)*nXData,
                             (2*order2-1)*nYData);
        int lfkwk = Math.max((3*order1-2)*nXData,
                             (3*order2-2)*nYData);
        int lkxord = Math.max(nXData,nYData);
        int lkyord = lkxord;

        // Set pointers to the work arrays used internally
        int kfwkb2 = 1;
        // These are 1-based starts of consecutive regions, passed minus 1 to b42in. For nx=5, ny=6
        // and order 4: kfkwk=43, kxord=103, kyord=109, kxc=115, so the intermediate coefficients
        // occupy work[114..143].
        int kfkwk = kfwkb2+lfwkb2;
        int kxord = kfkwk+lfkwk;
        int kyord = kxord+lkxord;
        int kxc = kyord+lkyord;

        // x pass: nYData right-hand sides of nXData values at stride nXData in fdata. Each
        // solution is scattered into work from kxc-1 with stride nYData, so the values for one x
        // coefficient form a contiguous run of nYData, the layout the y pass reads.
        b42in("X",nXData,nYData,xdata,fdata,0,fdim1,order1,xknots,work,
              kxc-1,work,kfwkb2-1,2*order1-1,kfkwk-1,
              kxord-1,kyord-1,iwork);

        // y pass: nXData right-hand sides read from work at stride nYData; each solution goes into
        // xcoef with stride nXData, so coefficient (x index i, y index j) ends at i + j*nXData.
        b42in("Y",nYData,nXData,ydata,work,kxc-1,nYData,order2,yknots,xcoef,
              0,work,kfwkb2-1,2*order2-1,kfkwk-1,
              kxord-1,kyord-1,iwork);
    }

    /**
     * Checks that the knot sequence is nondecreasing, that no knot has a
     * multiplicity above the order and that the data interlace the knots.
     * @param xname
     * @param ksymb
     * @param nxdata
     * @param xdata
     * @param kord
     * @param xknots
     */
    private void c1not(String xname, String ksymb, int nxdata, double[] xdata, int kord, double[] xknots) {
        StringBuffer buf = new StringBuffer(64);
        synchronized (buf) {
            if (ksymb.equals("KORDER")) {
                buf.append("NDATA");
            } else {
                buf.append("N");
                buf.append(xname);
                buf.append("DATA");
            }
        }
        // Order must be positive and the points at least as many as the order, the same limits
        // spline_2d_interp applies.
        if (kord <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math","NotPositive",new Object[] { "order", new Integer(kord) });
            return;
        }
        if (nxdata < kord) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.xDataLength",new Object[] { new Integer(nxdata), new Integer(kord) });
            return;
        }
        // mult counts a run of equal knots; a run longer than kord throws, as does any decrease.
        // With order 4, a fifth equal knot in a row fails.
        int mult = 1;
        for (int i = 2; i <= nxdata+kord; i++) {
            if (xknots[i-1 ] == xknots[i-2 ])  {
                if (++mult > kord) {
                    Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.KnotMultiplicity",new Object[] {
                                xname, new Integer(i-1-mult+1), new Integer(i)
                                });
                    return;
                }
            } else {
                if (xknots[i-1 ] < xknots[i-2 ]) {
                    Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.KnotsNotIncreasing",new Object[] {
                                xname, new Integer(i-2), new Double(xknots[i-2]), new Integer(i-1), new Double(xknots[i-1])
                                });
                    return;
                }
                mult = 1;
            }
        }

        // The data must interlace the knots (the Schoenberg-Whitney condition): knots[i] <= x[i] <
        // knots[i+kord] for 0-based i, except that the last point may equal knots[n+kord-1] and
        // must exceed knots[n-1]. With knots from b2nak, 6 points and order 4, x[1] must lie in
        // [x[0], x[3]), which sorted distinct data satisfy.
        if (xdata[0 ] >= xknots[kord] || xdata[0 ] < xknots[0 ]) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.DataTooSmall",new Object[] {
                        xname, new Double(xdata[0]), new Double(xknots[0 ]), new Double(xknots[kord])
                        });
            return;
        }
        for (int i = 2; i <= nxdata-1; i++) {
            if (xdata[i-1 ] >= xknots[i+kord-1 ] || xdata[i-1 ] < xknots[i-1 ])   {
                Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.KnotDataInterlacing",new Object[] {
                            new Integer(i-1), xname, new Double(xdata[i-1]), new Integer(kord+i-1), new Double(xknots[i-1 ]),
                            new Double(xknots[i+kord-1 ])
                            });
                return;
            }
        }
        if (xdata[nxdata-1 ] > xknots[nxdata+kord-1 ] || xdata[nxdata-1 ] <= xknots[nxdata-1 ]) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.DataTooLarge",new Object[] {
                        xname, new Double(xdata[nxdata-1]), new Double(xknots[nxdata-1 ]), new Double(xknots[nxdata+kord-1 ])
                        });
            return;
        }
    }

    /**
     * Construction subroutine:  construct B-representation for GIVEN F.
     * @param xname
     * @param nXData     number of data points in this direction
     * @param nYData     number of right hand sides
     * @param xdata
     * @param fdata
     * @param fOffset    offset of the first right hand side in fdata
     * @param fdim1      stride between right hand sides in fdata
     * @param order
     * @param xknots
     * @param xcoef
     * @param coefOffset offset of the coefficients in xcoef
     * @param work
     * @param kBand      offset of the band matrix in work
     * @param lBand      leading dimension of the band matrix
     * @param kFac       offset of the factorization in work
     * @param kScale     offset of the scaling workspace in work
     * @param kCol       offset of the column workspace in work
     * @param iwork
     */
    private void b42in(String xname, int nXData, int nYData, double[] xdata, double[] fdata,
                    int fOffset, int fdim1, int order, double[] xknots, double[] xcoef, int coefOffset,
                    double[] work, int kBand, int lBand,
                    int kFac, int kScale, int kCol, int[] iwork) {

        double[] rcond = new double[1];

        // Clears nXData*lBand entries so every band slot that no B-spline value reaches stays
        // zero.
        BLAS.set(nXData*lBand,0.0,work,kBand,1);

        // lll tracks the knot interval of each point: it never drops below order or i, advances
        // while the point is at or past xknots[lll], and is capped at min(i+order, nXData+1)-1.
        // This keeps the columns lll-order+1..lll (1-based) within 1..nXData.
        int lll = order;
        for (int i = 1; i <= nXData; i++) {
            double cdata = xdata[i-1 ];
            lll = Math.max(lll, i);
            while (cdata >= xknots[lll]) {
                lll++;
                if (lll >= Math.min(i+order, nXData+1)) {
                    lll--;
                    break;
                }
            }

            // The b4int scratch is mirrored from work and copied back (kCol holds the values, kFac
            // the right and left distances), so work holds the latest B-spline values after each
            // point.
            double[] bi = new double[order];
            double[] cl = new double[order];
            double[] cri = new double[order];

            System.arraycopy(work,kCol,bi,0,order);
            System.arraycopy(work,kFac,cl,0,order);
            System.arraycopy(work,kFac+order,cri,0,order);

            // Fills bi with the order nonzero B-spline values at cdata, for matrix columns
            // lll-order+1 through lll (1-based).
            b4int(xknots,order,cdata,lll,bi,cl,cri);

            // The values are then written along matrix row i: entry (i, c) goes to band row
            // kbndu+i-c of column c, each column being lBand long, which is why the destination
            // stride is lBand-1.
            System.arraycopy(bi,0,work,kCol,order);
            System.arraycopy(cl,0,work,kFac,order);
            System.arraycopy(cri,0,work,kFac+order,order);

            // Store the nonzero B-spline values in row i of the band matrix
            BLAS.copy(order,work,kCol,1,work,kBand+(lll-order)*lBand+(i-lll+(order<<1)-2),lBand-1);
        }

        // The collocation matrix has order-1 sub- and superdiagonals, so its band height m equals
        // lBand, and lda = 3*order-2 leaves kbndl rows for fill-in. For order 4 these are 3, 3, 7
        // and 10.
        int kbndl = order-1;
        int kbndu = order-1;
        int lda = 3*order-2;

        // The band matrix, factor storage and scaling vector are copied out of work into arrays of
        // exact size for l2crb and copied back afterwards; each fits the region b22in reserved for
        // it.
        double[] a = new double[(kbndl+kbndu+1)*nXData];
        double[] af = new double[(2*kbndl+kbndu+1)*nXData];
        double[] w = new double[nXData];
        System.arraycopy(work,kBand,a,0,a.length);
        System.arraycopy(work,kFac,af,0,af.length);
        System.arraycopy(work,kScale,w,0,w.length);

        // The matrix is factored once per pass; the pivots in iwork and the factors in work at
        // kFac are reused for every right-hand side below. An ill-conditioned matrix only prints a
        // warning, while a singular one throws.
        l2crb(nXData,a,lBand,kbndl,kbndu,af,lda,iwork,rcond,w);

        System.arraycopy(a,0,work,kBand,a.length);
        System.arraycopy(af,0,work,kFac,af.length);
        System.arraycopy(w,0,work,kScale,w.length);

        // jpvt = 1 selects the non-transposed solve A*x = b in lfsrb.
        int jpvt = 1;

        // Each iteration reloads the factors, solves for right-hand side j, leaves b unchanged,
        // and scatters the solution from work at kCol into xcoef starting at coefOffset+j-1 with
        // stride nYData.
        for (int j = 1; j <= nYData; j++) {
            double[] b = new double[nXData];
            System.arraycopy(work,kFac,af,0,af.length);
            System.arraycopy(fdata,fOffset+(j-1)*fdim1,b,0,b.length);
            System.arraycopy(work,kCol,w,0,w.length);

            lfsrb(nXData,af,lda,kbndl,kbndu,iwork,b,jpvt,w);

            System.arraycopy(af,0,work,kFac,af.length);
            System.arraycopy(b,0,fdata,fOffset+(j-1)*fdim1,b.length);
            System.arraycopy(w,0,work,kCol,w.length);

            BLAS.copy(nXData,work,kCol,1,xcoef,j-1+coefOffset,nYData);
        }
    }

    /**
     * Evaluates the nonzero B-splines of the given order at cdata,
     * assuming xknots[LLL-1] <= cdata < xknots[LLL].
     *
     * @param xknots
     * @param order
     * @param cdata
     * @param LLL
     * @param bi   the B-spline values (output)
     * @param cl
     * @param cri
     */
    private void b4int(double[] xknots, int order, double cdata, int LLL,
                     double[] bi, double[] cl, double[] cri) {
        // Cox-de Boor recurrence: starting from the single order-1 value 1, each step j raises the
        // order by one, splitting every value between two neighbours in proportion to the right
        // distance cri and the left distance cl. For order 2 with knots 0 and 1 around cdata=0.25,
        // term is 1 and bi becomes 0.75 and 0.25, which sum to 1.
        bi[0 ] = 1.0;
        for (int j = 1; j <= order-1; j++) {
            cri[j-1 ] = xknots[LLL+j-1 ]-cdata;
            cl[j-1 ] = cdata-xknots[LLL-j];
            double ssaved = 0.0;
            for (int i = 1; i <= j; i++) {
                double term = bi[i-1 ]/(cri[i-1 ]+cl[j-i]);
                bi[i-1] = ssaved+cri[i-1 ]*term;
                ssaved = cl[j-i]*term;
            }
            bi[j] = ssaved;
        }
    }

    /**
     * Computes the LU factorization of a real band matrix and estimates
     * its reciprocal condition number.
     *
     * @param nData      order of the matrices
     * @param a          kbndl+kbndu+1 x nData array containing the band matrix
     * @param rentry     leading dimension of a
     * @param kbndl      number of subdiagonals below the main diagonal
     * @param kbndu      number of superdiagonals above the main diagonal
     * @param af         2*kbndl+kbndu+1 * nData array containing the
     *                   LU factorization of a
     * @param lda        leading dimension af
     * @param ipvt       pivot vector of length nData
     * @param rcond      estimate of the reciprocal condition number of a
     * @param b          Workspace
     */
    private void l2crb(int nData, double[] a, int rentry, int kbndl, int kbndu,
            double[] af, int lda, int[] ipvt, double[] rcond, double[] b) {

        double[] anorm = new double[1];
        int m = kbndl+kbndu+1;
        int ld = 2*kbndl+kbndu+1;

        // The same argument checks as in l2trb: the band height must fit in rentry, and
        // 2*kbndl+kbndu+1 must fit in lda.
        if (nData <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.MatrixOrderTooSmall",new Object[] { new Integer(nData) });
        } else if (kbndl < 0 || kbndl >= nData) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCA",new Object[] { new Integer(kbndl), new Integer(nData) });
        } else if (kbndu < 0 || kbndu >= nData) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCA",new Object[] { new Integer(kbndu), new Integer(nData) });
        } else if (m > rentry) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInA",new Object[] { new Integer(m), new Integer(rentry) });
        } else if (ld > lda) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInFac",new Object[] { new Integer(ld), new Integer(lda) });
        }

        // rcond stays 0 unless the matrix norm exceeds xmin, and a 0 result triggers the warning
        // at the end.
        rcond[0] = 0.0;

        //  Compute the norm of the original matrix
        nr1rb(nData,a,rentry,kbndl,kbndu,anorm);

        //  Factor the matrix
        l2trb(nData,a,rentry,kbndl,kbndu,af,lda,ipvt,b);

        //  Estimate the condition number
        double ek = 1.0;
        // The loops below estimate the condition number: they solve trans(U)*w = e with each entry
        // of e chosen as +ek or -ek to make w grow, apply trans(L), normalize, then solve with L
        // and U. The size of the result relative to the 1-norm of A gives rcond.
        for (int i = 0; i < nData; i++) {
            b[i] = 0.0;
        }
        // j is the 1-based band row of the diagonal in af after the shift in l2trb, equal to
        // kbndl+kbndu+1.
        int j = kbndl+kbndu+1;
        int k = 0;
        // Double.MIN_VALUE times Double.MAX_VALUE is about 8.9e-16, below 1, so xmin always
        // becomes 1/Double.MAX_VALUE, about 5.6e-309; pivots at or below it are treated as zero.
        double xmin = Double.MIN_VALUE;
        double xmax = Double.MAX_VALUE;
        if (xmin*xmax < 1.e0) {
            xmin = 1.e0/xmax;
        }

        // Forward pass on trans(U): ek takes the sign opposite to the running b[i]; if |ek-b[i]|
        // exceeds the pivot magnitude, the whole vector is scaled down so the quotient stays at
        // most 1 in size.
        for (int i = 1; i <= nData; i++) {
            if (b[i-1] != 0.0) {
                ek = Sfun.sign(ek,-b[i-1]);
            }
            if (Math.abs(ek-b[i-1]) > Math.abs(af[(i-1)*lda+j-1])
                    && Math.abs(ek-b[i-1]) > Math.abs(af[(i-1)*lda+j-1])) {
                double t = Math.abs(af[(i-1)*lda+j-1])/Math.abs(ek-b[i-1]);
                for (int ii = 0; ii < nData; ii++) {
                    b[ii] *= t;
                }
                ek *= t;
            }
            double wptmp = ek-b[i-1];
            double wnptmp = -ek-b[i-1];
            double sl = Math.abs(wptmp);
            double su = Math.abs(wnptmp);
            double wp;
            double wm;
            if (Math.abs(af[(i-1)*lda+j-1]) > xmin) {
                wp = wptmp/af[(i-1)*lda+j-1];
                wm = wnptmp/af[(i-1)*lda+j-1];
            } else {
                wp = 1.0;
                wm = 1.0;
            }
            // k is the last row that column i affects, widened by the pivot row's reach and capped
            // at nData.
            k = Math.min(Math.max(k,kbndu+ipvt[i-1]),nData);
            int ia = j;
            if (i+1 <= k) {
                for (int ii = i+1; ii <= k; ii++) {
                    ia--;
                    su += Math.abs(b[ii-1]+wm*af[(ii-1)*lda+ia-1]);
                }
                if (j > 1) {
                    for (int ii = 0; ii < k-i; ii++) {
                        b[i+ii] = wp*af[i*lda+j-2+ii*(lda-1)]+b[i+ii];
                    }
                }
                double vl = 0.0;
                for (int ii = 0; ii < k-i; ii++) {
                    vl += Math.abs(b[i+ii]);
                }
                // Keeps whichever sign choice, wp from +ek or wm from -ek, gives the larger total,
                // and updates the trailing entries to match that choice.
                if (sl+vl < su) {
                    double t = wm-wp;
                    wp = wm;
                    if (j > 1) {
                        for (int ii = 0; ii < k-i; ii++) {
                            b[i+ii] = t*af[i*lda+j-2+ii*(lda-1)]+b[i+ii];
                        }
                    }
                }
            }
            b[i-1] = wp;
        }

        // b is normalized to a 1-norm of 1 between stages so that later growth can be measured
        // against it.
        double s = 0.0;
        for (int i = 0; i < nData; i++) s += Math.abs(b[i]);
        double scale = 1.0/s;
        for (int i = 0; i < nData; i++) b[i] *= scale;

        // Solve with trans(L) from the bottom, undoing the row interchanges recorded in ipvt;
        // rescaling keeps every entry at most 1 in size.
        for (int i = nData; i >= 1; i--) {
            int kb = Math.min(kbndl,nData-i);
            if (i < nData && kb > 0) {
                double sum = 0.0;
                for (int ii = 0; ii < kb; ii++) {
                    sum += af[(i-1)*lda+j+ii]*b[i+ii];
                }
                b[i-1] += sum;
            }
            if (Math.abs(b[i-1]) > 1.0) {
                double t = 1.0/Math.abs(b[i-1]);
                for (int ii = 0; ii < nData; ii++) {
                    b[ii] *= t;
                }
            }
            int p = ipvt[i-1];
            double t = b[p-1];
            b[p-1] = b[i-1];
            b[i-1] = t;
        }

        s = 0.0;
        for (int i = 0; i < nData; i++) s += Math.abs(b[i]);
        scale = 1.0/s;
        for (int i = 0; i < nData; i++) b[i] *= scale;

        // Solve with L from the top, applying the pivots; ynorm collects every scale factor
        // applied to b from here on.
        double ynorm = 1.0;
        for (int i = 1; i <= nData; i++) {
            int p = ipvt[i-1];
            double t = b[p-1];
            b[p-1] = b[i-1];
            b[i-1] = t;
            int kb = Math.min(kbndl,nData-i);
            if (i < nData && kb > 0) {
                for (int ii = 0; ii < kb; ii++) {
                    b[i+ii] = t*af[(i-1)*lda+j+ii]+b[i+ii];
                }
            }
            if (Math.abs(b[i-1]) > 1.0) {
                double u = 1.0/Math.abs(b[i-1]);
                for (int ii = 0; ii < nData; ii++) {
                    b[ii] *= u;
                }
                ynorm *= u;
            }
        }

        s = 0.0;
        for (int i = 0; i < nData; i++) s += Math.abs(b[i]);
        scale = 1.0/s;
        for (int i = 0; i < nData; i++) b[i] = scale*b[i];
        ynorm *= scale;

        // Solve with U from the bottom, dividing by each pivot; a pivot at or below xmin gives an
        // entry of 1 instead.
        for (int i = nData; i >= 1; i--) {
            if (Math.abs(b[i-1]) > Math.abs(af[(i-1)*lda+j-1])) {
                double t = Math.abs(af[(i-1)*lda+j-1])/Math.abs(b[i-1]);
                for (int ii = 0; ii < nData; ii++) {
                    b[ii] *= t;
                }
                ynorm *= t;
            }
            if (Math.abs(af[(i-1)*lda+j-1]) > xmin) {
                b[i-1] /= af[(i-1)*lda+j-1];
            } else {
                b[i-1] = 1.0;
            }
            int kb = Math.min(i,j)-1;
            int la = j-kb;
            int lb = i-kb;
            double t = -b[i-1];
            for (int ii = 0; ii < kb; ii++) {
                b[lb-1+ii] = t*af[(i-1)*lda+la-1+ii]+b[lb-1+ii];
            }
        }

        s = 0.0;
        for (int i = 0; i < nData; i++) s += Math.abs(b[i]);
        scale = 1.0/s;
        for (int i = 0; i < nData; i++) b[i] *= scale;
        ynorm *= scale;

        // rcond = ynorm/anorm; a value at or below the double machine epsilon only prints a
        // warning, and construction continues.
        if (anorm[0] > xmin) {
            rcond[0] = ynorm/anorm[0];
        }
        if (rcond[0] <= 2.2204460492503e-16) {
            Object[] exceptionArgs = { new Double(rcond[0]) };
            Warning.print(this,"com.telvovio.math", "BSpline.IllConditioned", exceptionArgs);
        }
    }

  /**
   * Computes the one norm of a real n by n banded matrix
   *
   * @param      nData - order of the matrix.  (input)
   * @param      a    - matrix in band storage.  (input)
   * @param      rentry   - leading dimension of a.  (input)
   * @param      kbndl   - number of subdiagonals of a.  (input)
   * @param      kbndu   - number of superdiagonals of a.  (input)
   * @param      a_norm  - resulting norm.  (output)
   */
  private void nr1rb(int nData, double[] a, int rentry, int kbndl, int kbndu, double[] a_norm) {

    if (nData <= 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.MatrixOrderTooSmall",new Object[] { new Integer(nData) });
    }
    int m = kbndl+kbndu+1;
    if (m > rentry) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInA",new Object[] { new Integer(m), new Integer(rentry) });
    }
    if (kbndl < 0 || kbndl >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCA",new Object[] { new Integer(kbndl), new Integer(nData) });
    }
    if (kbndu < 0 || kbndu >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCA",new Object[] { new Integer(kbndu), new Integer(nData) });
    }

    //
    //  Find norm1(a), the max. column sum of abs(a(i,j)).
    //  Since a is stored in band storage mode,
    //   account for the non-referenced elements.
    //

    a_norm[0] = 0.0;

    // j counts the stored entries of the current column and k is the band row of its first entry.
    // Column 1 starts at the diagonal row kbndu+1 with kbndl+1 entries; later columns start higher
    // and hold more, and the last kbndl columns lose subdiagonal entries. With nData=5 and
    // kbndl=kbndu=1 the counts are 2,3,3,3,2.
    int j = kbndl+1;
    int k = kbndu+1;
    for (int i = 1; i <= nData; i++) {
      double saved = 0.0;
      for (int h = 0; h < j; h++) {
        saved += Math.abs(a[(i-1)*rentry+(k-1)+h]);
      }
      a_norm[0] = Math.max(a_norm[0],saved);
      if (k > 1) {
        k--;
      }
      if (i <= kbndu) {
        j++;
      }
      if (i >= nData-kbndl) {
        j--;
      }
    }
  }

  /**
   * Computes the LU factorization of a real band matrix using
   * scaled partial pivoting.
   *
   * @param     nData   - order of the matrix.  (input)
   * @param     a    - matrix in band storage.  (input)
   * @param     rentry   - leading dimension of a.  (input)
   * @param     kbndl   - number of subdiagonals of a.  (input)
   * @param     kbndu   - number of superdiagonals of a.  (input)
   * @param     af   - (2*kbndl+kbndu+1)*nData array containing the
   *                   factorization. (output)
   * @param     lda  - leading dimension of af.  (input)
   * @param     ipvt - pivot vector of size nData. (output)
   * @param     w    - row scaling workspace of size nData.
   */
  private void l2trb(int nData, double[] a, int rentry, int kbndl, int kbndu, double[] af, int lda, int[] ipvt, double[] w) {

    int m = kbndl+kbndu+1;
    int ld = 2*kbndl+kbndu+1;
    if (nData <= 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.MatrixOrderTooSmall",new Object[] { new Integer(nData) });
    } else if (kbndl < 0 || kbndl >= nData) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCA",new Object[] { new Integer(kbndl), new Integer(nData) });
    } else if (kbndu < 0 || kbndu >= nData) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCA",new Object[] { new Integer(kbndu), new Integer(nData) });
    } else if (m > rentry) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInA",new Object[] { new Integer(m), new Integer(rentry) });
    } else if (ld > lda) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInFac",new Object[] { new Integer(ld), new Integer(lda) });
    }

    // info records the last column whose pivot is at or below xmin; a nonzero value throws
    // SingularMatrix only after elimination has finished.
    int info = 0;

    // Copies the band into af with the same bandwidths; the loop below then moves all m rows down
    // by kbndl, freeing the top kbndl rows for fill-in and leaving the diagonal at 1-based row m.
    crbrb(nData,a,rentry,kbndl,kbndu,af,lda,kbndl,kbndu);

    //
    //  Shift the band down by kbndl rows to make room for fill-in
    //

    if (kbndl > 0) {
      // Rows are moved starting from the bottom so that no row is overwritten before it has been
      // copied.
      for (int h = m; h >= 1; h--) {
        for (int i = 0; i < nData; i++) {
          af[kbndl+h-1+i*lda] = af[h-1+i*lda];
        }
        for (int i = 0; i < nData; i++) {
          af[h-1+i*lda] = 0.0;
        }
      }
    }

    // xmin ends up as 1/Double.MAX_VALUE, exactly as in l2crb.
    double xmin = Double.MIN_VALUE;
    double xmax = Double.MAX_VALUE;
    if (xmin*xmax < 1.e0) {
      xmin = 1.e0/xmax;
    }

    // Save the largest absolute value of each row in w[i-1], 1 <= i <= nData.

    int stride = lda-1;
    // For row i, (row, col) locates its leftmost stored entry; stepping by lda-1 moves one column
    // right and one band row up along the same matrix row, visiting count entries. With
    // kbndl=kbndu=1 and nData of 3 or more, row 2 has count 3 and spans columns 1 to 3.
    for (int i = 1; i <= nData; i++) {
      int row = Math.min(kbndu+i,m)+kbndl;
      int col = Math.max(1,i-kbndl);
      int count = Math.min(i-1,kbndl)+Math.min(nData-i,kbndu)+1;
      int imax = 1;
      int inc = stride;
      int n = count;
      double xabs = Math.abs(af[(col-1)*lda+row-1]);
      int last = n*inc;
      int l = 1;
      for (int h = 1; h <= last; h += inc) {
        double cur = Math.abs(af[(col-1)*lda+row-1+(h-1)]);
        if (cur > xabs) {
          imax = l;
          xabs = cur;
        }
        l++;
      }
      int pos = imax;
      // w[i-1] keeps the largest magnitude in row i; it scales the pivot candidates below, and
      // rows whose w is at or below xmin are compared unscaled.
      w[i-1] = Math.abs(af[(col+pos-2)*lda+row-pos]);
    }

    // Gaussian elimination with scaled partial pivoting

    int jStart = kbndu+2;
    int jEnd = Math.min(nData,m)-1;
    for (int j = jStart; j <= jEnd; j++) {
      int kaud = m+1-j;
      for (int i = 0; i < kbndl-kaud+1; i++) {
        af[(j-1)*lda+kaud-1+i] = 0.0;
      }
    }
    // jz is the next column that elimination step i can first reach with fill-in; its top kbndl
    // rows are cleared just before that step uses them.
    int jz = jEnd;
    int ju = 0;
    for (int i = 1; i <= nData-1; i++) {
      if (++jz <= nData) {
        for (int j = 0; j < kbndl; j++) {
          af[(jz-1)*lda+j] = 0.0;
        }
      }
      // km is the number of entries below the pivot in column i, and kros becomes the candidate
      // with the largest magnitude relative to its row's w. Entries 2 and 3 with row maxima 8 and
      // 3 give ratios 0.25 and 1, so the second one wins.
      int km = Math.min(kbndl,nData-i);
      int kros = m;
      int icol = i;
      double r = 0.0;
      for (int kb = m; kb <= m+km; kb++) {
        double xr;
        if (w[icol-1] > xmin) {
          xr = Math.abs(af[(i-1)*lda+kb-1])/w[icol-1];
        } else {
          xr = Math.abs(af[(i-1)*lda+kb-1]);
        }
        icol++;
        if (xr > r) {
          r = xr;
          kros = kb;
        }
      }
      // ipvt is 1-based, and ipvt[i-1] equals i when no interchange is needed.
      ipvt[i-1] = kros+i-m;
      if (Math.abs(af[(i-1)*lda+kros-1]) > xmin) {
        if (kros != m) {
          double t = af[(i-1)*lda+kros-1];
          af[(i-1)*lda+kros-1] = af[(i-1)*lda+m-1];
          af[(i-1)*lda+m-1] = t;
        }
        // Multipliers are stored negated, as -entry/pivot below the diagonal, which lets lfsrb add
        // them rather than subtract.
        double t = -1.0/af[(i-1)*lda+m-1];
        if (km != 0) {
          for (int j = 0; j < km; j++) {
            af[(i-1)*lda+m+j] = t*af[(i-1)*lda+m+j];
          }
        }
        // ju is the rightmost column touched so far, widened by the pivot row's reach kbndu+ipvt
        // and capped at nData; the row swap and the update below cover columns i+1 through ju.
        ju = Math.min(Math.max(ju,kbndu+ipvt[i-1]),nData);
        if ((m > 1 || i < ju) && (m > 1 || i < ju)) {
          int incx = lda-1;
          int incy = lda-1;
          int ix = incx < 0 ? (ju-i-1)*incx : 0;
          int iy = incy < 0 ? (ju-i-1)*incy : 0;
          // Swaps the pivot row and row i across columns i+1..ju; stepping by lda-1 moves one
          // column right while staying on the same matrix row.
          for (int j = 0; j < ju-i; j++) {
            double swap = af[i*lda+m-2+ix];
            af[i*lda+m-2+ix] = af[i*lda+kros-2+iy];
            af[i*lda+kros-2+iy] = swap;
            ix += incx;
            iy += incy;
          }
        }
        // Rank-one update: each affected column adds its pivot-row entry times the stored negated
        // multipliers to its km entries below the diagonal row, eliminating column i.
        if (km != 0 || i < ju) {
          int incx = 1;
          int incy = lda-1;
          int ldc = lda-1;
          int rows = km;
          int cols = ju-i;
          double alpha = 1.0;
          int jy = 1;
          if (incy < 0) {
            jy = (-cols+1)*incy+1;
          }
          int jc = 1;
          for (int j = 1; j <= cols; j++) {
            for (int l = 0; l < rows; l++) {
              af[i*lda+(m-1)+jc-1+l] += alpha*af[i*lda+(m-2)+jy-1]
                  *af[(i-1)*lda+m+l*incx];
            }
            jy += incy;
            jc += ldc;
          }
        }
      } else {
        info = i;
      }
    }
    // The last column has no elimination step, so its pivot index is itself and only its diagonal
    // is checked.
    ipvt[nData-1] = nData;
    if (Math.abs(af[(nData-1)*lda+m-1]) <= xmin) {
      info = nData;
    }
    if (info != 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.SingularMatrix",null);
    }
  }

  /**
   * Copies a band matrix a into a band matrix b with possibly more
   * subdiagonals and superdiagonals, zeroing the extra bands.
   *
   * @param     nData   - order of the matrices.  (input)
   * @param     a    - matrix in band storage. (input)
   * @param     rentry - leading dimension of a.  (input)
   * @param     kbndl   - number of subdiagonals of a.  (input)
   * @param     kbndu   - number of superdiagonals of a.  (input)
   * @param     b    - matrix in band storage. (output)
   * @param     ldaf - leading dimension of b.  (input)
   * @param     nlb   - number of subdiagonals of b.  (input)
   * @param     nub   - number of superdiagonals of b.  (input)
   */
  private void crbrb(int nData, double[] a, int rentry, int kbndl, int kbndu, double[] b, int ldaf, int nlb, int nub) {

    // rband is the number of stored rows in a; the checks require b to have at least as many sub-
    // and superdiagonals as a, but fewer than nData.
    int rband = kbndu+kbndl+1;

    // Check parameters
    if (nData < 1) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.MatrixOrderTooSmall",new Object[] { new Integer(nData) });
        return;
    }
    if (rentry < rband) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.LDATooSmall",new Object[] { new Integer(rentry) });
        return;
    }
    if (kbndl < 0 || kbndl >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCA",new Object[] { new Integer(kbndl), new Integer(nData) });
      return;
    }
    if (kbndu < 0 || kbndu >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCA",new Object[] { new Integer(kbndu), new Integer(nData) });
      return;
    }
    if (ldaf < nlb+nub+1) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadLDB",new Object[] { new Integer(ldaf), new Integer(nlb), new Integer(nub), new Integer(nlb+nub+1) });
      return;
    }
    if (nlb < kbndl || nlb >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCB",new Object[] { new Integer(nlb), new Integer(kbndl), new Integer(nData) });
      return;
    }
    if (nub < kbndu || nub >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCB",new Object[] { new Integer(nub), new Integer(kbndu), new Integer(nData) });
      return;
    }

    // Column i has jb superdiagonal and i1 subdiagonal entries, fewer near the edges of the
    // matrix, so jb+i1+1 values are copied from band row kbndu-jb+1 and the unused slots above and
    // below are zeroed. With kbndu=kbndl=1, column 1 has jb=0 and i1=1: two values are copied and
    // band row 1 is zeroed.
    if (rentry > ldaf) {
      for (int i = 1; i <= nData; i++) {
        int jb = Math.min(i-1,kbndu);
        int i1 = Math.min(nData-i,kbndl);
        int i0_col = kbndu-jb+1;
        for (int ieff = 0; ieff < jb+i1+1; ieff++) {
          b[(i-1)*ldaf+(i0_col-1)+ieff] = a[(i-1)*rentry+(i0_col-1)+ieff];
        }
        if (kbndu-jb != 0) {
          for (int l = 0; l < kbndu-jb; l++) b[(i-1)*ldaf+l] = 0.0;
        }
        if (kbndl-i1 != 0) {
          for (int l = 0; l < kbndl-i1; l++) b[(i-1)*ldaf+(kbndu+i1+1)+l] = 0.0;
        }
      }
    }
    else {
      // This branch copies the same entries, working from the last column back and, within each
      // column, from the bottom entry up.
      for (int i = nData; i >= 1; i--) {
        int jb = Math.min(i-1,kbndu);
        int i1 = Math.min(nData-i,kbndl);
        int i0_col = kbndu-jb+1;
        int ia = 0;
        int ib = 0;
        int incx = -1;
        int incy = -1;
        int len = jb+i1+1;
        if (incx < 0) ia = (-len+1)*incx;
        if (incy < 0) ib = (-len+1)*incy;

        for (int j = 0; j < len; j++) {
          b[(i-1)*ldaf+(i0_col-1)+ib] = a[(i-1)*rentry+(i0_col-1)+ia];
          ia += incx;
          ib += incy;
        }
        if (kbndu-jb != 0) {
          for (int k = 0; k < kbndu-jb; k++) b[(i-1)*ldaf+k] = 0.0;
        }
        if (kbndl-i1 != 0) {
          for (int k = 0; k < kbndl-i1; k++) b[(i-1)*ldaf+(kbndu+i1+1)+k] = 0.0;
        }
      }
    }
    // When b has extra superdiagonals, the band moves down by nub-kbndu rows, and the freed top
    // rows and the extra bottom rows are zeroed. l2trb passes nlb=kbndl and nub=kbndu, so these
    // three loops do nothing in that call.
    if (nub > kbndu) {
      for (int i = rband; i >= 1; i--) {
        for (int j = 0; j < nData; j++) {
          b[(nub-kbndu+i-1)+j*ldaf] = b[(i-1)+j*ldaf];
        }
      }
    }
    for (int i = 1; i <= nub-kbndu; i++) {
      for (int j = 0; j < nData; j++) {
        b[(i-1)+j*ldaf] = 0.0;
      }
    }
    for (int i = 1; i <= nlb-kbndl; i++) {
      for (int j = 0; j < nData; j++)  {
        b[(nub-kbndu+rband+i-1)+j*ldaf] = 0.0;
      }
    }
  }

  /**
   * Solves a band system using the LU factorization from l2trb.
   * path 1 solves A*x = b, path 2 solves trans(A)*x = b.
   */
  private void lfsrb(int nData, double[] af, int lda, int kbndl, int kbndu, int[] ipvt, double[] b, int path, double[] x) {

    // af must have the layout from l2trb: band height lda2, the diagonal of U at band row m, and
    // the negated multipliers below it.
    int lda2 = 2*kbndl+kbndu+1;

    // Check parameters
    if (nData <= 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.MatrixOrderTooSmall",new Object[] { new Integer(nData) });
    } else if (kbndl < 0 || kbndl >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNLCA",new Object[] { new Integer(kbndl), new Integer(nData) });
    } else if (kbndu < 0 || kbndu >= nData) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadNUCA",new Object[] { new Integer(kbndu), new Integer(nData) });
    } else if (lda2 > lda) {
      Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.TooManyRowsInFac",new Object[] { new Integer(lda2), new Integer(lda) });
    }

    // b is copied into x and only x changes, so the right-hand side survives the solve.
    for (int i = 0; i < nData; i++) {
      x[i] = b[i];
    }

    int m = kbndu+kbndl+1;
    double xmin = Double.MIN_VALUE;
    double xmax = Double.MAX_VALUE;
    if (xmin*xmax < 1.e0) {
      xmin = 1.e0/xmax;
    }

    // Path 1 applies each interchange and adds the negated multipliers to the following rows,
    // solving L*y = P*b; then U, with kbndu+kbndl superdiagonals to take in fill-in, is
    // back-solved by stbsv.
    if (path == 1) {
      if (kbndl != 0) {
        for (int i = 1; i <= nData-1; i++) {
          int kb = Math.min(kbndl,nData-i);
          int i2 = ipvt[i-1];
          double temp = x[i2-1];
          if (i2 != i) {
            x[i2-1] = x[i-1];
            x[i-1] = temp;
          }
          for (int j = 0; j < kb; j++) {
            x[i+j] = temp*af[(i-1)*lda+m+j]+x[i+j];
          }
        }
      }
      // A pivot at or below xmin throws before the triangular solve starts.
      for (int i = nData; i >= 1; i--) {
        if (Math.abs(af[(i-1)*lda+m-1]) <= xmin) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.SingularMatrix",null);
            return;
        }
      }
      stbsv("U","N","N",nData,kbndu+kbndl,af,lda,x,1);
    }
    else if (path == 2) {
      // Path 2 runs in reverse: it solves with trans(U), then walks the columns backward, adding
      // dot products with the multipliers and undoing the interchanges.
      for (int i = 1; i <= nData; i++) {
        if (Math.abs(af[(i-1)*lda+m-1]) <= xmin) {
            Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.SingularMatrix",null);
            return;
        }
      }
      stbsv("U","T","N",nData,kbndu+kbndl,af,lda,x,1);
      if (kbndl != 0) {
        for (int n2 = nData-1; n2 >= 1; n2--) {
          int kb = Math.min(kbndl,nData-n2);
          double sum = 0.0;
          for (int j = 0; j < kb; j++) {
            sum += af[(n2-1)*lda+m+j]*x[n2+j];
          }
          x[n2-1] += sum;
          int i2 = ipvt[n2-1];
          if (i2 != n2) {
            double temp = x[i2-1];
            x[i2-1] = x[n2-1];
            x[n2-1] = temp;
          }
        }
      }
    }
    else {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadIPATH",new Object[] { new Integer(path) });
    }
  }

  /**
   * Solves a triangular band system, x := inverse(A)*x or
   * x := inverse(trans(A))*x.
   */
  private void stbsv(String uplo, String trans, String diag, int n, int k, double[] a, int lda, double[] x, int incx) {

    // Each option string must equal a single letter, ignoring case; "C" is handled the same as "T"
    // since the data are real. Within this class only "U" with incx 1 is ever passed.
    boolean upper = false;
    boolean lower = false;
    boolean nounit = false;
    boolean unit = false;
    boolean notrans = false;
    boolean trn = false;
    boolean conjg = false;
    if (uplo.compareToIgnoreCase("U") == 0) upper = true;
    if (uplo.compareToIgnoreCase("L") == 0) lower = true;
    if (diag.compareToIgnoreCase("U") == 0) unit = true;
    if (diag.compareToIgnoreCase("N") == 0) nounit = true;
    if (trans.compareToIgnoreCase("N") == 0) notrans = true;
    if (trans.compareToIgnoreCase("T") == 0) trn = true;
    if (trans.compareToIgnoreCase("C") == 0) conjg = true;

    if (n < 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","Negative",new Object[] { "n", new Integer(n) });
        return;
    } else if (k < 0 && n > 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","Negative",new Object[] { "ncoda", new Integer(n) });
        return;
    } else if (lda < k+1) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.LdaGTNCoda",new Object[] {
                  new Integer(lda), new Integer(k)
                  });
        return;
    } else if (incx == 0) {
        Messages.throwIllegalArgumentException("com.telvovio.math","CannotBe",new Object[] { "incx", new Integer(0) });
        return;
    } else if (!(notrans||trn||conjg)) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadTrans",new Object[] { new String(trans)
        });
        return;
    } else if (!(upper||lower)) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadUplo",new Object[] { new String(uplo)
        });
        return;
    } else if (!(unit||nounit)) {
        Messages.throwIllegalArgumentException("com.telvovio.math","BSpline.BadDiag",new Object[] { new String(diag)
        });
        return;
    }

    //
    //     quick return if possible
    //
    if (n == 0)
        return;

    // kx is the 1-based position of the first element of x: 1 for a positive incx, or 1-(n-1)*incx
    // for a negative one, so x is walked from its far end. With n=4 and incx=-1, kx is 4.
    int kx = 1;
    if (incx <= 0)
        kx = 1-(n-1)*incx;

    if (notrans) {
        //  Computing  x := inverse(A)*x
        if (upper) {
            // Upper, no transpose: back substitution from the last column. Column j keeps its
            // diagonal at band row k and the entries above it in rows l..k-1, where l = max(k+1-j,
            // 0) skips rows above the matrix; each solved x[j] is divided by the diagonal, then
            // its multiple is subtracted from the earlier entries.
            int ix = kx+(n-1)*incx;
            int jx = ix;
            for (int j = n; j >= 1; j--) {
                ix -= incx;
                if (x[jx-1] != 0.0) {
                    if (nounit) {
                        x[jx-1] /= a[(j-1)*lda+k];
                    }
                    int l = Math.max(k+1-j,0);
                    int iy = ix+(k-l-1)*Math.min(-incx,0);
                    for (int m = 0; m < k-l; m++) {
                        x[iy-1+(-(k-l)+1)*-incx+m*-incx] += -x[jx-1]
                                *a[(j-1)*lda+l+(-(k-l)+1)*-1+m*-1];
                    }
                }
                jx -= incx;
            }
        } else {
            // Lower, no transpose: forward substitution with the diagonal at band row 0 and up to
            // min(k, n-j) entries below it.
            int jx = kx;
            for (int j = 1; j <= n; j++) {
                kx += incx;
                if (x[jx-1] != 0.0) {
                    if (nounit) {
                        x[jx-1] /= a[(j-1)*lda];
                    }
                    int len = Math.min(k,n-j);
                    int iy = kx+(len-1)*Math.min(incx,0);
                    for (int m = 0; m < len; m++) {
                        x[iy-1+m*incx] += -x[jx-1]*a[(j-1)*lda+1+m];
                    }
                }
                jx += incx;
            }
        }
    } else if (upper) {
        //  Computing  x := inverse(A')*x  where  A is upper triangular
        int jx = kx;
        // Upper, transposed: for increasing j, subtract the dot product of column j's
        // above-diagonal entries with the already solved values, then divide by the diagonal; kx
        // advances once j passes k so the window of x follows the band.
        for (int j = 1; j <= n; j++) {
            int l = Math.max(k+1-j,0);
            int iy = kx+(k-l-1)*Math.min(incx,0);
            double temp = 0.0;
            for (int m = 0; m < k-l; m++) {
                temp += a[(j-1)*lda+l+m]*x[iy-1+m*incx];
            }
            x[jx-1] -= temp;
            if (nounit) {
                x[jx-1] /= a[(j-1)*lda+k];
            }
            jx += incx;
            if (j > k) {
                kx += incx;
            }
        }
    } else {
        //  Computing  x := inverse(A')*x  where  A is lower triangular
        int ix = kx+(n-1)*incx;
        // Lower, transposed: the same scheme from the last index down, using the entries below the
        // diagonal and moving ix back once n-j reaches k.
        int jx = ix;
        for (int j = n; j >= 1; j--) {
            int len = Math.min(k,n-j);
            int iy = ix+(len-1)*Math.min(-incx,0);
            double temp = 0.0;
            for (int m = 0; m < len; m++) {
                temp += a[(j-1)*lda+1+(-len+1)*-1+m*-1]
                        *x[iy-1+(-len+1)*-incx+m*-incx];
            }
            x[jx-1] -= temp;
            if (nounit) {
                x[jx-1] /= a[(j-1)*lda];
            }
            jx -= incx;
            if (n-j >= k) {
                ix -= incx;
            }
        }
    }
  }

}
