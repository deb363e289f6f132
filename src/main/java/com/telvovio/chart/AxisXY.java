package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Rectangle;

/**
 * A pair of X and Y axes over a rectangular plot area. Data nodes are added as its children.
 */
public class AxisXY extends Axis {
    private static final long serialVersionUID = 2542373150734561923L;
    private static final int check = Messages.check(1);

    /**
     * Creates the axes, with the plot area in the middle of the chart.
     * @param chart the chart
     */
    public AxisXY(Chart chart) {
        super(chart);
        setViewport(0.2, 0.8, 0.2, 0.8);
        setAttribute("AxisX", new Axis1D(this, AXIS_X));
        setAttribute("AxisY", new Axis1D(this, AXIS_Y));
    }

    /** Returns the X axis. */
    public Axis1D getAxisX() {
        return (Axis1D) getAttribute("AxisX");
    }

    /** Returns the Y axis. */
    public Axis1D getAxisY() {
        return (Axis1D) getAttribute("AxisY");
    }

    /**
     * Maps a user point from the axis windows, through each axis's Transform, to the plot area on
     * the screen.
     */
    public void mapUserToDevice(double x, double y, int[] device) {
        mapUnitToDevice(getAxisX().mapUserToUnit(x), getAxisY().mapUserToUnit(y), device);
    }

    /**
     * Autoscales the axes from the range of the Data children, as each axis's AutoscaleInput and
     * AutoscaleOutput ask.
     */
    public void setupMapping() {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        ChartNode[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Data) {
                ((Data) children[i]).dataRange(range);
            }
        }
        getAxisX().autoscale(range[0], range[1]);
        getAxisY().autoscale(range[2], range[3]);
    }

    /**
     * Autoscales, paints the axes, then paints the other children clipped to the plot area.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        setupMapping();
        Axis1D axisX = getAxisX();
        Axis1D axisY = getAxisY();
        axisX.paint(draw);
        axisY.paint(draw);
        if (getClipData()) {
            int[] vp = getScreenViewport();
            draw.setClip(new Rectangle(vp[0], vp[2], vp[1] - vp[0] + 1, vp[3] - vp[2] + 1));
        }
        ChartNode[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] != axisX && children[i] != axisY)
                children[i].paint(draw);
        }
        draw.setClip(null);
    }
}
