package com.telvovio.chart;

import java.awt.Color;

/**
 * Maps a value between 0 and 1 to a color.
 */
public interface Colormap {
    /** Light blue for 0 to dark blue for 1. */
    Colormap BLUE = new ColormapImpl.Interpolate(new Color(222, 235, 247), new Color(8, 48, 107));

    /**
     * Returns the color for a value.
     * @param scaleFactor a value between 0 and 1
     * @return the color
     */
    Color color(double scaleFactor);
}
