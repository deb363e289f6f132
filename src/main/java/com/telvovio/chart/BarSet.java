package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * The bars of one series of one group of a Bar chart. Its attributes, such as FillColor or Title,
 * apply to those bars only; the Bar paints them.
 */
public class BarSet extends Data {
    private static final long serialVersionUID = 1927754396432051780L;
    private static final int check = Messages.check(1);

    /**
     * Creates a bar set.
     * @param bar the bar chart it belongs to
     */
    public BarSet(Bar bar) {
        super(bar);
    }
}
