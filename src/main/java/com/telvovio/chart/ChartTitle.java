package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * Draws the title set on this node, centred at the top of the chart.
 */
public class ChartTitle extends ChartNode {
    private static final long serialVersionUID = 3357140271236089512L;
    private static final int check = Messages.check(1);

    /**
     * Creates the title node of a chart.
     * @param chart the chart
     */
    public ChartTitle(Chart chart) {
        super(chart);
    }

    public void paint(Draw draw) {
        // A title inherited from an ancestor is not the chart title.
        if (!getPaint() || !isAttributeSetAtThisNode("Title"))
            return;
        Text title = getTitle();
        title.setDefaultAlignment(TEXT_X_CENTER + TEXT_Y_TOP);
        draw.setNode(this);
        draw.startText();
        draw.drawText(title, getScreenSize().width / 2, 0);
        draw.endText();
    }
}
