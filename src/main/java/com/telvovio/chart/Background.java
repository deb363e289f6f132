package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
 * Fills the whole screen of a chart with its fill color.
 */
public class Background extends ChartNode {
    private static final long serialVersionUID = -4213985328762044251L;
    private static final int check = Messages.check(1);

    /**
     * Creates the background of a chart, with no outline.
     * @param chart the chart
     */
    public Background(Chart chart) {
        super(chart);
        setFillOutlineType(FILL_TYPE_NONE);
    }

    public void paint(Draw draw) {
        if (!getPaint())
            return;
        Dimension size = getScreenSize();
        draw.setNode(this);
        draw.startFill();
        draw.fillRectangle(0, 0, size.width, size.height);
        draw.endFill();
    }
}
