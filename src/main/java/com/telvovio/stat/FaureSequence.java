package com.telvovio.stat;

import com.telvovio.Messages;

/**
 * The Faure low-discrepancy sequence in the unit cube, with its points taken in Gray-code order.
 * Coordinate j of point n has the base-b digits of the Gray code of n, multiplied by the j-th
 * power of the Pascal matrix modulo b, as the digits after the point.
 */
public class FaureSequence implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    private final int dim;
    private final int base;
    /** The number of the current point. */
    private long index;
    /** The next coordinate of the current point. */
    private int coordinate;

    /**
     * Constructs the sequence.
     *
     * @param dim  the dimension of the points
     * @param base the base, a prime not less than <code>dim</code>
     * @param skip the number of points skipped: the first point is point number skip+1
     */
    public FaureSequence(int dim, int base, int skip) {
        this.dim = dim;
        this.base = base;
        this.index = skip + 1L;
    }

    /**
     * Returns the next coordinate: the coordinates of a point in turn, then those of the next
     * point. In dimension 1 these are the points themselves.
     *
     * @return a number in [0,1)
     */
    public double nextDouble() {
        long[] y = new long[64];
        int nd = 0;
        for (long r = index; r > 0; r /= base) {
            y[nd++] = r % base;
        }
        // Gray code: digit k is (a[k] - a[k+1]) mod base.
        for (int k = 0; k < nd; k++) {
            y[k] = Math.floorMod(y[k] - y[k + 1], base);
        }
        // Multiplying by the coordinate-th power of the Pascal matrix is a Taylor shift by
        // coordinate of the polynomial whose coefficients are the digits.
        for (int i = 0; coordinate > 0 && i < nd; i++) {
            for (int k = nd - 2; k >= i; k--) {
                y[k] = (y[k] + coordinate * y[k + 1]) % base;
            }
        }
        double u = 0.0;
        for (int k = nd - 1; k >= 0; k--) {
            u = (u + y[k]) / base;
        }
        if (++coordinate == dim) {
            coordinate = 0;
            index++;
        }
        return u;
    }
}
