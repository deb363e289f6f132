package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * Draws the minor tick marks of an Axis1D: Density marks between each pair of major ticks.
 */
public class MinorTick extends ChartNode {
    private static final long serialVersionUID = -3402787195218890361L;
    private static final int check = Messages.check(1);

    /**
     * Creates the minor tick marks of an axis.
     * @param axis the axis
     */
    public MinorTick(Axis1D axis) {
        super(axis);
    }

    public void paint(Draw draw) {
        Axis1D axis = (Axis1D) getParent();
        double[] major = axis.getTicks();
        int density = getDensity();
        if (major.length < 2 || density < 1)
            return;
        double[] minor = new double[(major.length - 1) * density];
        for (int i = 0; i < major.length - 1; i++) {
            for (int k = 0; k < density; k++)
                minor[i * density + k] = major[i] + (k + 1) * (major[i + 1] - major[i]) / (density + 1);
        }
        axis.drawTicks(draw, this, minor, MajorTick.SCALE / 2);
    }
}
