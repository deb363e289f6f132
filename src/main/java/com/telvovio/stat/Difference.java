package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Differences a time series: applies (1 - B^s[i])^d[i] for each period s[i] and order d[i],
 * where B is the backshift operator.
 */
public class Difference implements Serializable {

    private static final long serialVersionUID = -3180467328741203165L;
    private static final int check = Messages.check(1);

    private int[] orders;
    private boolean excludeFirst;
    private int lost;

    /**
     * Sets the order of each difference; by default each is 1.
     */
    public void setOrders(int[] orders) {
        this.orders = orders.clone();
    }

    /**
     * Chooses whether the values lost at the start of the series are left out of the result
     * (true) or kept as NaN (false, the default).
     */
    public void excludeFirst(boolean exclude) {
        this.excludeFirst = exclude;
    }

    /**
     * Returns the differenced series.
     *
     * @param z       the series
     * @param periods the period of each difference
     * @return the differenced series: z.length - getObservationsLost() values when the first are
     *         excluded, otherwise z.length values, the lost ones NaN
     */
    public double[] compute(double[] z, int[] periods) {
        double[] w = z.clone();
        lost = 0;
        for (int i = 0; i < periods.length; i++) {
            for (int k = 0; k < (orders == null ? 1 : orders[i]); k++) {
                lost += periods[i];
                for (int t = w.length - 1; t >= lost; t--) {
                    w[t] -= w[t - periods[i]];
                }
            }
        }
        lost = Math.min(lost, w.length);
        Arrays.fill(w, 0, lost, Double.NaN);
        return excludeFirst ? Arrays.copyOfRange(w, lost, w.length) : w;
    }

    /**
     * Returns the number of values lost at the start by the last compute: the sum of
     * period times order.
     */
    public int getObservationsLost() {
        return lost;
    }
}
