package com.telvovio.chart3d;

import java.awt.Color;

/**
 * Gives the colour of each point of a surface, line, tube or marker set from the point's
 * coordinates. Set it with {@link ChartNode3D#setColorFunction}.
 */
public interface ColorFunction {
    /**
     * Returns the colour of the point (x, y, z), given in user coordinates.
     *
     * @param x the x value of the point
     * @param y the y value of the point
     * @param z the z value of the point
     * @return the colour of the point; its alpha is kept
     */
    Color color(double x, double y, double z);
}
