package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
  The class EmpiricalQuantiles computes empirical quantiles given
  the raw data and the proportions for which estimates of quantiles
  are desired.
 */
public class EmpiricalQuantiles implements Serializable, Cloneable {
    private static final int check = Messages.check(1); // verify library
    private static final long serialVersionUID = 7275015374683873211L;
    private int NOBS;
    private int nqprop;
    private double [] Q;
    private double [] XLo;
    private double [] XHi;
    private int nMissing;    // totalMissing
    private double AMACH3;   // machine dependent constant stored as AMACH(3)
    private double AMACH4;   // machine dependent constant stored as AMACH(4)
    private double AMACH8;   // machine dependent constant stored as AMACH(8)

    /**
     * All results are computed here, and the getters only copy them. NaN entries of x count as
     * missing. An empty x or qprop, or a proportion outside the open interval (0, 1), gives an
     * IllegalArgumentException.
     */
    public EmpiricalQuantiles (double [] x, double [] qprop) {
        int [] ntotalMissing = new int[1];
        NOBS = x.length;
        nqprop = qprop.length;
        Q = new double[nqprop];
        XLo = new double[nqprop];
        XHi = new double[nqprop];
        double [] work = new double[NOBS];
        // AMACH4 is the spacing of doubles at 1.0 and AMACH3 is half of it. They absorb rounding
        // in the quantile position and in the gap between neighbours.
        AMACH3 = 1.110223024625157e-16;
        AMACH4 = 2.220446049250313e-16;
        // Negative infinity is the starting previous value in l_c1srt, so the first non-missing
        // value never counts as out of order.
        AMACH8 = Double.NEGATIVE_INFINITY;
        imsls_e2til(NOBS, x, nqprop, qprop, Q, XLo, XHi, ntotalMissing, work);
        this.nMissing = ntotalMissing[0];
    }
    
    /**
       Returns the number of missing values in the data.
    */
    public int getTotalMissing () {
        return this.nMissing;
    }

    /**
       Returns the empirical quantiles.
     */
    public final double[] getQ () {
        if (Q == null) return null;
        // A copy is returned, so changes made by the caller never reach the stored estimates.
        double[] b = new double[Q.length];
        System.arraycopy(Q, 0, b, 0, Q.length);
        return b;
    }

    /**
       Returns x-values to the left of the empirical quantiles.
     */
    public final double[] getXLo () {
        if (XLo == null) return null;
        double[] b = new double[XLo.length];
        System.arraycopy(XLo, 0, b, 0, XLo.length);
        return b;
    }

    /**
       Returns x-values to the right of the empirical quantiles.
     */
    public final double[] getXHi () {
        if (XHi == null) return null;
        double[] b = new double[XHi.length];
        System.arraycopy(XHi, 0, b, 0, XHi.length);
        return b;
    }


/**
 * Fills q, xLo and xHi for each proportion, and sets totalMissing[0] to the NaN count. Data whose
 * non-missing values ascend, with any NaNs only at the end, are read in place. Anything else is
 * copied into work, which must hold nobs entries, and sorted there.
 */
private void imsls_e2til(int nobs, double[] x, int nqprop, double[] qPrp, double[] q, double[] xLo, double[] xHi, int[] totalMissing, double[] work) {

    // local variable declarations
    int sorted;
    int totalMiss;

    // Check arguments
    if (nobs < 1)
    {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
            new Object[] {"x.length", new Integer(x.length)});
    }
    if (nqprop < 1)
    {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive",
            new Object[] {"qProp.length", new Integer(qPrp.length)});
    }
    else
    {
        for (int k = 1; k <= nqprop; ++k)
        {
            // Proportions of exactly 0 or 1 are rejected, which keeps (m + 1) * p strictly between
            // 0 and m + 1.
            if ((qPrp[k - 1] <= 0.0) || (qPrp[k - 1] >= 1.0))
            {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "EmpiricalQuantiles.OutOfRange",
                new Object[] {new Integer(k - 1), new Double(qPrp[k - 1])});
            }
        }
    }

    // Determine if x is sorted
    int[] t_sorted = new int[1];
    int[] t_totalMiss = new int[1];
    // totalMiss comes back negative when a NaN sits before a non-missing value. That sends the
    // data to the copying branch even though its values are in order.
    l_c1srt(nobs,x,t_sorted,t_totalMiss);
    sorted = t_sorted[0];
    totalMiss = t_totalMiss[0];
    // Remove Missing values
    if ((sorted == 1) && (totalMiss >= 0))
    {
        totalMissing[0] = totalMiss;
        int work_int1 = nobs - totalMissing[0];
        // Check that there are non-missing values
        if (work_int1 <= 0)
        {
            // Only this branch can see every value missing, because an all-NaN x passes the order
            // check with a positive count. The copying branch always has at least one non-missing
            // value.
            Warning.print(this, "com.telvovio.stat", "EmpiricalQuantiles.AllMissing", null);
            for (int k = 0; k < nqprop; ++k)
            {
                q[k] = Double.NaN;
                xLo[k] = Double.NaN;
                xHi[k] = Double.NaN;
            }
        }
        else
        {
            for (int k = 1; k <= nqprop; ++k)
            {
                int work_int = nobs - totalMissing[0];
                // This is position (m + 1) * p, 1-based, where m is the count of non-missing
                // values. The relative nudge by AMACH4 before truncation lets a product a hair
                // below a whole number, such as 2.9999999999999996, still give i = 3. s is then a
                // tiny negative, which the next test treats as zero.
                double work_double = (work_int + 1) * qPrp[k - 1];
                // Compute index about which interpolation takes
                // place
                int i = (int) (work_double + work_double * AMACH4);
                int iHi = i + 1;
                double work_double1 = i;
                // With m = 4 and p = 0.5 the position is 2.5, so i = 2, s = 0.5 and q lies midway
                // between the 2nd and 3rd smallest values. With m = 9 it is 5.0 and q is the 5th
                // smallest.
                double s = work_double - work_double1;
                int i2 = nobs - totalMissing[0];
                // Set Q(K) if s is too nearly 0 or too nearly 1
                if (Math.abs(s) < work_double1 * AMACH4)
                {
                    q[k - 1] = x[i - 1];
                    xLo[k - 1] = x[i - 1];
                    xHi[k - 1] = x[i - 1];
                }
                else if (i == 0)
                {
                    // A position below 1, that is p < 1 / (m + 1), takes the smallest value, since
                    // nothing lies to its left.
                    q[k - 1] = x[0];
                    xLo[k - 1] = x[0];
                    xHi[k - 1] = x[0];
                }
                else if (i == i2)
                {
                    // A position of at least m takes the largest value, since there is no
                    // observation at iHi.
                    q[k - 1] = x[i2 - 1];
                    xLo[k - 1] = x[i2 - 1];
                    xHi[k - 1] = x[i2 - 1];
                }
                else
                {
                    // Interpolate between x[i - 1] and x[iHi - 1] since the
                    // I-th percentile may not be a point in X
                    xLo[k - 1] = x[i - 1];
                    xHi[k - 1] = x[iHi - 1];
                    // Neighbours closer than AMACH3 are taken as equal, so q is xLo exactly rather
                    // than a blend carrying rounding. The test is absolute, not relative to their
                    // size.
                    if (Math.abs( xHi[k - 1] - xLo[k - 1]) < AMACH3)
                        q[k - 1] = x[i - 1];
                    else
                        q[k - 1] = (1.0 - s) * xLo[k - 1] + s * xHi[k - 1];
                }
            }
        }
    }
    else
    {
        // X is not sorted.  Work with a copy of X
        for (int jer = 0; jer < nobs; ++jer)
        {
            // The caller's x is left untouched, and all reordering happens in work.
            work[jer] = x[jer];
        }

        // Remove Missing values
        // Move MISSING values to the bottom of X
        l_u1mvv(nobs,work,totalMissing);
        // The non-missing values now fill work[0 .. m-1] in no particular order, with the NaNs
        // after them. Only that prefix is sorted.
        int work_int1 = nobs - totalMissing[0];
        // Sort the copy
        //    Partial sort if all probabilities are <= 0.2
        int idx = BLAS.iamax(nqprop, qPrp, 0, 1);
        double pmax = qPrp[idx - 1];
        idx = BLAS.iamin(nqprop, qPrp, 0, 1);
        double pmin = qPrp[idx - 1];
        if (pmax <= 0.2)
        {
            // Only the k smallest values are needed, with k = floor(pmax * (m + 1)) + 1 capped at m.
            // For example, m = 100 and pmax = 0.15 give k = 16, and the highest position used there
            // is iHi = 16.
            double work_double = (work_int1 + 1) * pmax;
            int k = (int) (work_double + work_double * AMACH4) + 1;
            k = (k < work_int1) ? k : work_int1;
            // A negative k asks l_u1psr for the k smallest values in ascending order. They are
            // written to work[0 .. k-1] of the same array, which works because each step only
            // moves values at or after its own slot.
            l_u1psr(work_int1, work, (-k), work, 0);
        }
        //    Or if all probabilities are >= 0.8
        else if (pmin >= 0.8)
        {
            // This is the mirror case. The k largest values, with k = m + 1 - floor(pmin * (m + 1))
            // capped at m, end up ascending in work[m-k .. m-1].
            double work_double = (work_int1 + 1) * pmin;
            int k = work_int1 + 1 - (int) (work_double + work_double * AMACH4);
            k = (k < work_int1) ? k : work_int1;
            l_u1psr(work_int1, work, k, work, work_int1 - k);
        }
        else
            l_svrgn(work_int1,work,work);

        // Find the necessary percentiles
        for (int k = 1; k <= nqprop; ++k)
        {
            int work_int = nobs - totalMissing[0];
            double work_double = (work_int + 1) * qPrp[k - 1];
            // Compute index about which interpolation takes place
            int i = (int) (work_double + work_double * AMACH4);
            int iHi = i + 1;
            double work_double1 = i;
            double s = work_double - work_double1;
            // Set Q(K) if S is too nearly 0 or too nearly 1
            if (Math.abs(s) <= work_double1 * AMACH4)
            {
                q[k - 1] = work[i - 1];
                xLo[k - 1] = work[i - 1];
                xHi[k - 1] = work[i - 1];
            }
            else if (i == 0)
            {
                q[k - 1] = work[0];
                xLo[k - 1] = work[0];
                xHi[k - 1] = work[0];
            }
            else if (i == work_int1)
            {
                q[k - 1] = work[work_int1 - 1];
                xLo[k - 1] = work[work_int1 - 1];
                xHi[k - 1] = work[work_int1 - 1];
            }
            else
            {
                // Interpolate between work[i - 1] and work[iHi - 1] since the
                // I-th percentile may not be a point in X
                xLo[k - 1] = work[i - 1];
                xHi[k - 1] = work[iHi - 1];
                if (Math.abs( xHi[k - 1] - xLo[k - 1]) < AMACH3)
                    q[k - 1] = work[i - 1];
                else
                    q[k - 1] = (1.0 - s) * xLo[k - 1] + s * xHi[k - 1];
            }
        }
    }
}

/**
 * This is a partial selection sort. For k < 0 it puts the -k smallest values of items into y from
 * offset incy, ascending. For k > 0 it puts the k largest there, also ascending, and k = 0 does
 * nothing. items is reordered, and y may be items itself.
 */
private void l_u1psr(int n, double items[], int k, double y[], int incy) {

    // local variable declarations
    int kk;
    int minVal;
    int maxVal;
    double zLo;
    double zHi;

    // First executable statement
    if (k == 0)
        return;

    // If K is negative, find K smallest in ITEMS. Values are returned
    // in Y starting at offset INCY
    if (k < 0)
    {
        kk = -k;
        for (int i = 1; i <= kk; ++i)
        {
            minVal = i;
            zLo = items[i - 1];
            for (int j = i; j <= n; ++j)
            {
                if (items[j - 1] < zLo)
                {
                    minVal = j;
                    zLo = items[j - 1];
                }
            }
            // The value displaced from the current slot takes the minimum's old place, so the
            // unscanned tail still holds every value not yet chosen.
            items[minVal - 1] = items[i - 1];
            y[incy + i - 1] = zLo;
        }
    }

    // Okay, K is positive: find K largest
    else
    {
        kk = k;
        maxVal = n + 1;
        for (int i = kk; i >= 1; --i)
        {
            --maxVal;
            int iHold = maxVal;
            zHi = items[maxVal - 1];
            for (int j = 1; j <= maxVal; ++j)
            {
                if (items[j - 1] > zHi)
                {
                    iHold = j;
                    zHi = items[j - 1];
                }
            }
            // This is the same swap from the top, so the shrinking prefix keeps every value not
            // yet chosen.
            items[iHold - 1] = items[maxVal - 1];
            y[incy + i - 1] = zHi;
        }
    }

    // Done
    return;
}

/**
 * Moves every NaN to the end and sets totalMissing[0] to their count. Non-missing values are
 * swapped in from the bottom, so their order is not kept.
 */
private void l_u1mvv(int n, double items[], int totalMissing[]) {

    // local variable declarations
    int yyLoc;

    // First executable statement
    totalMissing[0] = 0;
    // Find first instance of Y=NaN
    yyLoc = l_isanan(n,items,1);
    // If there were no missing values, return
    if (yyLoc == 0) return;
    // Otherwise, move the missing values to the bottom, working upward
    int j = n;
    while (true)
    {
        if (Double.isNaN(items[j - 1]))
        {
            // Already a missing value at the bottom
            ++totalMissing[0];
            // No NaN lies above the first one found, so the scan can stop.
            if (--j < yyLoc) return;
            continue;
        }
        // Find first instance of a missing value above position j
        yyLoc = l_isanan(j,items,1);
        // If no more, then return
        if (yyLoc == 0) return;
        // Swap the non-missing value with that missing value in ITEMS
        ++totalMissing[0];
        // The NaN at yyLoc takes the value from slot j, and slot j, now NaN, is final.
        items[yyLoc - 1] = items[j - 1];
        items[j - 1] = Double.NaN;
        --j;
    }
}

/**
 * Sets sorted[0] to 1 when the non-missing values never decrease, skipping NaNs. Otherwise it sets
 * 0 and returns at the first decrease with only a partial count. totalMiss[0] gets the NaN count,
 * negated when some NaN comes before a non-missing value.
 */
private void l_c1srt(int n, double x[], int sorted[], int totalMiss[]) {

    // local variable declarations
    double Lst_Val;
    double Cur_Val;
    int ISgn;

    // Initialize
    totalMiss[0] = 0;
    ISgn = +1;
    sorted[0] = 1;
    Lst_Val = AMACH8;
    // Make sure array is sorted
    for (int i = 1; i <= n; ++i)
    {
        if (!Double.isNaN(x[i - 1]))
        {
            Cur_Val = x[i - 1];
            if (Cur_Val < Lst_Val)
            {
                sorted[0] = 0;
                return;
            }
            else
            {
                Lst_Val = x[i - 1];
                if (totalMiss[0] > 0)
                    ISgn = -1;
            }
        }
        else
            ++totalMiss[0];
    }
    // Set TOTALMISS to negative value if sorted and has Missing values
    totalMiss[0] = ISgn * totalMiss[0];
}

/**
 * Returns the 1-based position of the first NaN among n entries read with stride incx, or 0 if
 * there is none.
 */
private int l_isanan(int n, double x[], int incx) {

    int jx = 1;
    int l_isanan = 0;
    for (int i = 1; i <= n; ++i)
    {
        if (Double.isNaN(x[jx - 1]))
        {
            l_isanan = i;
            break;
        }
        else
            jx += incx;
    }
    return l_isanan;
}

/**
 * Copies x into y and sorts y[0 .. n-1] ascending. x and y may be the same array, and n must be at
 * least 1.
 */
private void l_svrgn(int n, double x[], double y[]) {

    // local variable declarations
    double xl;
    double v;

    // Sorts y into ascending order: quicksort with a stack of postponed
    // subfiles, and insertion sort for short subfiles
    int[] il = new int[21];
    int[] iu = new int[21];

    // First executable statement
    for (int i = 0; i < n; ++i)
        y[i] = x[i];
    boolean b_stacked = false;
    boolean b_partition_again = false;
    int ip = 1;
    int l = 1;
    int m = n;
    // cuts sets where in the subfile the partition element is taken. It steps up by 0.0390625 and
    // drops back by 0.21875, staying between about 0.37 and 0.63, so pivots vary in relative
    // position.
    double cuts = 0.375;

    label_10: while (true)
    {
        boolean b_exit = false;
        // Test for end of subfile
        if (l == m)
        {
            b_stacked = false;
            b_exit = true;
        }
        if (!b_exit)
        {
            // Vary the position of the partitioning element
            if (cuts <= 0.5898437)
                cuts += 0.0390625;
            else
                cuts -= 0.21875;
        }

        while (true)
        {
            // Find the partitioning element
            if (!b_exit)
            {
                int i = l;
                int ij = l + (int) ((m - l) * cuts);
                v = y[ij - 1];
                // This orders y[l], the candidate and y[m] so that y[l] <= v <= y[m]. The two ends
                // then stop the inward scans below without index checks.
                if (y[l - 1] > v)
                {
                    y[ij - 1] = y[l - 1];
                    y[l - 1] = v;
                    v = y[ij - 1];
                }
                int j = m;
                boolean b_reached = false;
                if (y[m - 1] >= v)
                    b_reached = true;
                if (!b_reached)
                {
                    y[ij - 1] = y[m - 1];
                    y[m - 1] = v;
                    v = y[ij - 1];
                    if (!(y[l - 1] <= v))
                    {
                        y[ij - 1] = y[l - 1];
                        y[l - 1] = v;
                        v = y[ij - 1];
                    }
                    b_reached = true;
                }
                // Swap larger and smaller elements
                while (true)
                {
                    // On the first pass the ends were already placed by the ordering step above,
                    // so no swap is made.
                    if (!b_reached && y[j - 1] != y[i - 1])
                    {
                        double xx = y[j - 1];
                        y[j - 1] = y[i - 1];
                        y[i - 1] = xx;
                    }
                    // Find smaller element on the right
                    do
                    {
                        --j;
                    }
                    while (y[j - 1] > v);
                    // Find bigger element on the left
                    do
                    {
                        ++i;
                    }
                    while (y[i - 1] < v);
                    // Check for cross over
                    if (i > j)
                        break;
                    b_reached = false;
                }
                // Stack the larger subfile, continue with the smaller one
                if (j - l <= m - i)
                {
                    // The larger part is stacked and the smaller one is split next, so the stack
                    // depth grows only with the logarithm of n.
                    il[ip - 1] = i;
                    iu[ip - 1] = m;
                    m = j;
                    ip = ip + 1;
                }
                else
                {
                    il[ip - 1] = l;
                    iu[ip - 1] = j;
                    l = i;
                    ip = ip + 1;
                }
                b_stacked = true;
            }

            label_20: while (true)
            {
                if (!b_stacked)
                {
                    // Take the next subfile from the stack, or quit
                    if (--ip == 0)
                        return;
                    l = il[ip - 1];
                    m = iu[ip - 1];
                }
                boolean b_split = false;
                // Subfiles of 12 or more elements are partitioned, and shorter ones get insertion
                // sort.
                if (m - l >= 11)
                {
                    b_exit = false;
                    b_split = true;
                }
                else
                {
                    b_partition_again = false;
                    // The leftmost subfile has no element to its left to stop the inner loop, so
                    // it is partitioned again instead.
                    if (l != 1)
                    {
                        // Insertion sort; the element left of the subfile
                        // stops the inner search
                        --l;
                        while (true)
                        {
                            // Get value for insertion sort loop
                            ++l;
                            if (l == m)
                            {
                                b_stacked = false;
                                b_exit = true;
                                continue label_20;
                            }
                            xl = y[l];
                            // Is this value in correct place
                            if (y[l - 1] <= xl)
                                continue;
                            // Find where this value belongs
                            int j = l;
                            do
                            {
                                y[j] = y[j - 1];
                                --j;
                            }
                            while (xl < y[j - 1]);
                            // Insert this value in correct place
                            y[j] = xl;
                        }
                    }
                    b_partition_again = true;
                }
                if (b_split)
                    break;
                if (b_partition_again)
                    continue label_10;
                return;
            }
        }
    }
}
public static class ScaleFactorZeroException extends IMSLException {
    // static variables
    private static final long serialVersionUID = -4567123316299394964L;

    // constructors
    public ScaleFactorZeroException(int index) {
        super("com.telvovio.stat", "Dissimilarities.ScaleFactorZero", new Object[]{new Integer(index)});
    }
}
}
