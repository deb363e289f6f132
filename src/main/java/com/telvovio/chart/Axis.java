package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A node that maps user coordinates to the device. Every node below it finds it with getAxis.
 */
public abstract class Axis extends ChartNode {
    private static final long serialVersionUID = -1785224510823469610L;
    private static final int check = Messages.check(1);

    /**
     * Creates an axis.
     * @param parent the parent node
     */
    public Axis(ChartNode parent) {
        super(parent);
        setAttribute("Axis", this);
    }

    /**
     * Maps a user point to device coordinates.
     * @param x the user x
     * @param y the user y
     * @param device receives the device x and y
     */
    public abstract void mapUserToDevice(double x, double y, int[] device);

    /**
     * Maps fractions of this node's viewport, (0, 0) at its lower left and (1, 1) at its upper
     * right, to device coordinates.
     */
    void mapUnitToDevice(double u, double v, int[] device) {
        int[] vp = getScreenViewport();
        device[0] = (int) Math.round(vp[0] + u * (vp[1] - vp[0]));
        device[1] = (int) Math.round(vp[3] - v * (vp[3] - vp[2]));
    }
}
