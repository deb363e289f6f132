package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
 * One axis of an AxisXY: its window of user values, its ticks, and the nodes that draw the tick
 * marks, the tick labels and the axis title.
 */
public class Axis1D extends ChartNode {
    private static final long serialVersionUID = -6610153962000187713L;
    private static final int check = Messages.check(1);

    /**
     * For each axis type, the outward direction (dx, dy) from the plot area and the alignment of
     * text placed on that side.
     */
    private static final int[][] OUTWARD = {null, {0, 1, TEXT_X_CENTER + TEXT_Y_TOP},
        {-1, 0, TEXT_X_RIGHT + TEXT_Y_CENTER}, {0, -1, TEXT_X_CENTER + TEXT_Y_BOTTOM},
        {1, 0, TEXT_X_LEFT + TEXT_Y_CENTER}};

    private int type;

    /**
     * Creates an axis with the window [0, 1] and 5 ticks.
     * @param axis the AxisXY this axis belongs to
     * @param type AXIS_X, AXIS_Y, AXIS_X_TOP or AXIS_Y_RIGHT
     */
    public Axis1D(AxisXY axis, int type) {
        super(axis);
        this.type = type;
        setWindow(0.0, 1.0);
        setNumber(5);
        setAttribute("MajorTick", new MajorTick(this));
        setAttribute("MinorTick", new MinorTick(this));
        setAttribute("AxisLabel", new AxisLabel(this));
        setAttribute("AxisTitle", new AxisTitle(this));
        if (!isX())
            getAxisTitle().setTextAngle(90);
    }

    /**
     * Sets the side of the plot area the axis is drawn on.
     * @param type AXIS_X (bottom), AXIS_Y (left), AXIS_X_TOP or AXIS_Y_RIGHT
     */
    public void setType(int type) {
        this.type = type;
    }

    /** Returns the node drawing the tick labels. */
    public AxisLabel getAxisLabel() {
        return (AxisLabel) getAttribute("AxisLabel");
    }

    /** Returns the node drawing the axis title. */
    public AxisTitle getAxisTitle() {
        return (AxisTitle) getAttribute("AxisTitle");
    }

    /** Returns the node drawing the major tick marks. */
    public MajorTick getMajorTick() {
        return (MajorTick) getAttribute("MajorTick");
    }

    /** Returns the node drawing the minor tick marks. */
    public MinorTick getMinorTick() {
        return (MinorTick) getAttribute("MinorTick");
    }

    /**
     * Sets the range of user values the axis shows.
     * @param min the value at the start of the axis
     * @param max the value at the end of the axis
     */
    public void setWindow(double min, double max) {
        setAttribute("Window", new double[] {min, max});
    }

    /**
     * Sets the range of user values the axis shows. The array is copied.
     * @param window {min, max}
     */
    public void setWindow(double[] window) {
        setAttribute("Window", window.clone());
    }

    /** Returns the range of user values the axis shows, {min, max}. */
    public double[] getWindow() {
        return (double[]) getAttribute("Window");
    }

    /**
     * Sets the tick positions, in user values. They replace the ticks spread over the window.
     * @param ticks the tick positions
     */
    public void setTicks(double[] ticks) {
        setAttribute("Ticks", ticks.clone());
    }

    /**
     * Sets the distance between ticks, which start at the window minimum. Without it the Number
     * of ticks spans the window.
     * @param interval the distance between ticks, in user units
     */
    public void setTickInterval(double interval) {
        setAttribute("TickInterval", new Double(interval));
    }

    /**
     * Returns the tick positions: the ones set, or else ticks from the window minimum by the tick
     * interval, or else the Number of ticks spanning the window. On a TRANSFORM_LOG axis the
     * ticks are spaced evenly in log10, a TickInterval of 1 being a factor of ten.
     */
    public double[] getTicks() {
        double[] ticks = (double[]) getAttribute("Ticks");
        if (ticks != null)
            return ticks;
        double[] w = getWindow();
        boolean log = getTransform() == TRANSFORM_LOG;
        if (log)
            w = new double[] {Math.log10(w[0]), Math.log10(w[1])};
        int n = getNumber();
        double step = (w[1] - w[0]) / (n - 1);
        if (isAttributeSet("TickInterval")) {
            step = getDoubleAttribute("TickInterval", step);
            n = 1 + (int) Math.floor((w[1] - w[0]) / step + 1.e-9);
        }
        ticks = new double[n];
        for (int i = 0; i < n; i++)
            ticks[i] = log ? Math.pow(10, w[0] + i * step) : w[0] + i * step;
        return ticks;
    }

    /**
     * Maps a user value to its fraction along the window: linearly, linearly in log10 for
     * TRANSFORM_LOG, or through the custom Transform for TRANSFORM_CUSTOM.
     */
    double mapUserToUnit(double t) {
        double[] w = getWindow();
        if (getTransform() == TRANSFORM_LOG)
            return Math.log(t / w[0]) / Math.log(w[1] / w[0]);
        if (getTransform() == TRANSFORM_CUSTOM)
            return getCustomTransform().mapUserToUnit(t);
        return (t - w[0]) / (w[1] - w[0]);
    }

    /** Maps a fraction along the window back to the user value, the inverse of mapUserToUnit. */
    double mapUnitToUser(double u) {
        double[] w = getWindow();
        if (getTransform() == TRANSFORM_LOG)
            return w[0] * Math.pow(w[1] / w[0], u);
        if (getTransform() == TRANSFORM_CUSTOM)
            return getCustomTransform().mapUnitToUser(u);
        return w[0] + u * (w[1] - w[0]);
    }

    /**
     * Sets the window from a data range, or from the window itself, with Nice, or for
     * TRANSFORM_LOG to the powers of ten around it. AutoscaleInput chooses the source (nothing is
     * done when it is off or the range is empty) and AutoscaleOutput whether the window and the
     * Number of ticks change.
     */
    void autoscale(double min, double max) {
        int input = getAutoscaleInput();
        if (input == AUTOSCALE_WINDOW) {
            min = getWindow()[0];
            max = getWindow()[1];
        } else if (input != AUTOSCALE_DATA || min > max) {
            return;
        }
        int output = getAutoscaleOutput();
        if (getTransform() == TRANSFORM_LOG) {
            // the powers of ten around the range, one tick at each
            double a = Math.floor(Math.log10(min));
            double b = Math.max(Math.ceil(Math.log10(max)), a + 1);
            if (isBitSet(output, AUTOSCALE_NUMBER))
                setNumber((int) (b - a) + 1);
            if (isBitSet(output, AUTOSCALE_WINDOW))
                setWindow(Math.pow(10, a), Math.pow(10, b));
            return;
        }
        Nice nice = new Nice(min, max);
        if (isBitSet(output, AUTOSCALE_NUMBER))
            setNumber(nice.getBestN() + 1);
        else
            nice.setN(getNumber() - 1);
        if (isBitSet(output, AUTOSCALE_WINDOW))
            setWindow(nice.getBestA(), nice.getBestB());
    }

    /**
     * Paints the axis line, then the tick marks, the labels and the title.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        double[] w = getWindow();
        int[] p0 = new int[2];
        int[] p1 = new int[2];
        mapToLine(w[0], p0);
        mapToLine(w[1], p1);
        draw.setNode(this);
        draw.startLine();
        draw.drawLine(p0[0], p0[1], p1[0], p1[1]);
        draw.endLine();
        ChartNode[] children = getChildren();
        for (int i = 0; i < children.length; i++)
            children[i].paint(draw);
    }

    boolean isX() {
        return type == AXIS_X || type == AXIS_X_TOP;
    }

    boolean inWindow(double t) {
        double[] w = getWindow();
        double eps = 1.e-9 * Math.abs(w[1] - w[0]);
        return t >= Math.min(w[0], w[1]) - eps && t <= Math.max(w[0], w[1]) + eps;
    }

    /** Maps a value of this axis to the device point on the axis line. */
    void mapToLine(double t, int[] p) {
        AxisXY axis = (AxisXY) getParent();
        int[] vp = axis.getScreenViewport();
        if (isX()) {
            axis.mapUserToDevice(t, axis.getAxisY().getWindow()[0], p);
            p[1] = (type == AXIS_X) ? vp[3] : vp[2];
        } else {
            axis.mapUserToDevice(axis.getAxisX().getWindow()[0], t, p);
            p[0] = (type == AXIS_Y) ? vp[0] : vp[1];
        }
    }

    /**
     * Draws tick marks at the values inside the window, outward from the axis line, with the
     * attributes of node.
     * @param scale the length of a tick of TickLength 1, as a fraction of the screen width
     */
    void drawTicks(Draw draw, ChartNode node, double[] values, double scale) {
        if (!node.getPaint())
            return;
        int length = (int) Math.round(scale * node.getTickLength() * node.getScreenSize().width);
        int[] o = OUTWARD[type];
        int[] p = new int[2];
        draw.setNode(node);
        draw.startLine();
        for (int i = 0; i < values.length; i++) {
            if (inWindow(values[i])) {
                mapToLine(values[i], p);
                draw.drawLine(p[0], p[1], p[0] + o[0] * length, p[1] + o[1] * length);
            }
        }
        draw.endLine();
    }

    /** Returns the length of the major tick marks in pixels, 0 if they are not painted. */
    int getMajorTickLength() {
        MajorTick tick = getMajorTick();
        return tick.getPaint() ? (int) Math.round(MajorTick.SCALE * tick.getTickLength()
                * getScreenSize().width) : 0;
    }

    /**
     * Draws text beside the axis line at the value t, distance pixels outward, aligned to face
     * away from the plot area. Call between startText and endText.
     * @return the size of the text
     */
    Dimension drawOutward(Draw draw, Text text, double t, int distance) {
        int[] o = OUTWARD[type];
        int[] p = new int[2];
        mapToLine(t, p);
        text.setDefaultAlignment(o[2]);
        return draw.drawText(text, p[0] + o[0] * distance, p[1] + o[1] * distance);
    }
}
