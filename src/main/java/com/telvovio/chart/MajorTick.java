package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * Draws the major tick marks of an Axis1D at its ticks.
 */
public class MajorTick extends ChartNode {
    private static final long serialVersionUID = 5532907414208839021L;
    private static final int check = Messages.check(1);

    /** The length of a tick of TickLength 1, as a fraction of the screen width. */
    static final double SCALE = 0.01;

    /**
     * Creates the major tick marks of an axis.
     * @param axis the axis
     */
    public MajorTick(Axis1D axis) {
        super(axis);
    }

    public void paint(Draw draw) {
        Axis1D axis = (Axis1D) getParent();
        axis.drawTicks(draw, this, axis.getTicks(), SCALE);
    }
}
