package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A bar chart. The data y[i][j][k] is the height of the bar of series i, in group j, at
 * the item x[k]. The groups of an item stand side by side from x[k], each BarWidth wide and
 * BarGap times BarWidth apart, and the series of a group are stacked from the Reference value.
 * The bars are vertical unless the BarType is BAR_TYPE_HORIZONTAL, when they lie along the X
 * axis with the items on the Y axis.
 */
public class Bar extends Data {
    private static final long serialVersionUID = -7553298040617815270L;
    private static final int check = Messages.check(1);

    /**
     * Creates a bar chart of one series, with the bars at x = 0, 1, 2, ...
     * @param axis the axis
     * @param y the bar heights
     */
    public Bar(AxisXY axis, double[] y) {
        this(axis, indices(y.length), new double[][][] {{y}});
    }

    /**
     * Creates a bar chart of stacked series in groups.
     * @param axis the axis
     * @param x the item positions
     * @param y the bar heights, y[series][group][item]
     */
    public Bar(AxisXY axis, double[] x, double[][][] y) {
        super(axis);
        setAttribute("X", x);
        setDataType(DATA_TYPE_FILL);
        setBarData(y);
        BarSet[][] sets = new BarSet[y.length][y[0].length];
        for (int i = 0; i < y.length; i++) {
            for (int j = 0; j < y[0].length; j++)
                sets[i][j] = new BarSet(this);
        }
        setAttribute("BarSet", sets);
    }

    /**
     * Returns the node holding the attributes of one series of one group.
     * @param series the series index
     * @param group the group index
     */
    public BarSet getBarSet(int series, int group) {
        return ((BarSet[][]) getAttribute("BarSet"))[series][group];
    }

    /**
     * Sets the bar heights, y[series][group][item], of the same numbers of series and groups.
     */
    public void setBarData(double[][][] y) {
        setAttribute("BarData", y);
    }

    /**
     * Returns the bar heights; changes to the array show on the next paint.
     */
    public double[][][] getBarData() {
        return (double[][][]) getAttribute("BarData");
    }

    /**
     * Labels the items on the X axis (the Y axis for horizontal bars), beside the middle of each
     * item's bars, in place of the tick values and tick marks. The positions are taken from the
     * current x values, BarWidth and BarGap.
     * @param labels one label per item
     */
    public void setLabels(String[] labels) {
        AxisXY axisXY = (AxisXY) getParent();
        Axis1D axis = isBitSet(getBarType(), BAR_TYPE_HORIZONTAL) ? axisXY.getAxisY()
                : axisXY.getAxisX();
        double[] x = getX();
        double half = 0.5 * ((getBarData()[0].length - 1) * (1 + getBarGap()) + 1) * getBarWidth();
        double[] ticks = new double[x.length];
        for (int k = 0; k < x.length; k++)
            ticks[k] = x[k] + half;
        axis.setTicks(ticks);
        axis.getAxisLabel().setLabels(labels);
        axis.getMajorTick().setPaint(false);
        axis.getMinorTick().setPaint(false);
    }

    /**
     * Returns every bar as {left, right, bottom, top, series, group}.
     */
    private double[][] getBars() {
        double[] x = getX();
        double[][][] y = getBarData();
        double width = getBarWidth();
        double gap = getBarGap();
        boolean horizontal = isBitSet(getBarType(), BAR_TYPE_HORIZONTAL);
        int nSeries = y.length;
        int nGroups = y[0].length;
        double[][] bars = new double[x.length * nGroups * nSeries][];
        int m = 0;
        for (int k = 0; k < x.length; k++) {
            for (int j = 0; j < nGroups; j++) {
                double left = x[k] + j * width * (1 + gap);
                double base = getReference();
                for (int i = 0; i < nSeries; i++) {
                    double top = base + y[i][j][k];
                    if (horizontal)
                        bars[m++] = new double[] {base, top, left, left + width, i, j};
                    else
                        bars[m++] = new double[] {left, left + width, base, top, i, j};
                    base = top;
                }
            }
        }
        return bars;
    }

    public void dataRange(double[] range) {
        double[][] bars = getBars();
        for (int m = 0; m < bars.length; m++) {
            range[0] = Math.min(range[0], Math.min(bars[m][0], bars[m][1]));
            range[1] = Math.max(range[1], Math.max(bars[m][0], bars[m][1]));
            range[2] = Math.min(range[2], Math.min(bars[m][2], bars[m][3]));
            range[3] = Math.max(range[3], Math.max(bars[m][2], bars[m][3]));
        }
    }

    /**
     * Fills each bar of non-zero height with the attributes of its BarSet.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        Axis axis = getAxis();
        int[] p0 = new int[2];
        int[] p1 = new int[2];
        double[][] bars = getBars();
        for (int m = 0; m < bars.length; m++) {
            double[] b = bars[m];
            if (b[0] == b[1] || b[2] == b[3])
                continue;
            axis.mapUserToDevice(b[0], b[2], p0);
            axis.mapUserToDevice(b[1], b[3], p1);
            draw.setNode(getBarSet((int) b[4], (int) b[5]));
            draw.startFill();
            draw.fillRectangle(Math.min(p0[0], p1[0]), Math.min(p0[1], p1[1]),
                    Math.abs(p1[0] - p0[0]), Math.abs(p1[1] - p0[1]));
            draw.endFill();
        }
    }
}
