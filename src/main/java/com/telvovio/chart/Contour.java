package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A contour chart of values on a rectangular grid. Its ContourLevel children fill the bands
 * between the levels and draw the contour lines.
 */
public class Contour extends Data {
    private static final long serialVersionUID = 3051496431208637415L;
    private static final int check = Messages.check(1);

    /**
     * Creates the contour chart.
     * @param axis the axis
     * @param x the grid x values, increasing
     * @param y the grid y values, increasing
     * @param z the values, z[i][j] at (x[i], y[j])
     * @param levels the contour levels, increasing
     */
    public Contour(AxisXY axis, double[] x, double[] y, double[][] z, double[] levels) {
        super(axis, x, y);
        new ContourGridded(this, x, y, z, levels);
    }

    /**
     * Paints the fills of all levels, then their lines, so no fill covers a line.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        ChartNode[] levels = getChildren();
        for (int i = 0; i < levels.length; i++)
            ((ContourLevel) levels[i]).paint(draw, DATA_TYPE_FILL);
        for (int i = 0; i < levels.length; i++)
            ((ContourLevel) levels[i]).paint(draw, DATA_TYPE_LINE);
    }
}
