package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;

/**
 * The root node of a 2D chart. It holds the Background, the ChartTitle and the Legend, and its
 * attributes are the defaults of every node below it: a white background and black lines and
 * text.
 */
public class Chart extends ChartNode {
    private static final long serialVersionUID = 6140329218337893721L;
    private static final int check = Messages.check(1);

    /**
     * Creates a chart with its background, title and legend. Set its ScreenSize, or a Component,
     * before painting.
     */
    public Chart() {
        super(null);
        setAttribute("Chart", this);
        setAttribute("Background", new Background(this));
        setAttribute("ChartTitle", new ChartTitle(this));
        setAttribute("Legend", new Legend(this));
        setTextColor(Color.black);
        setLineColor(Color.black);
        getBackground().setFillColor(Color.white);
    }

    /**
     * Calls prePaint on every Data node of the chart, then paints the children in the order they
     * were created.
     */
    public void paint(Draw draw) {
        prePaint(this);
        ChartNode[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].paint(draw);
        }
    }

    private static void prePaint(ChartNode node) {
        if (node instanceof Data) {
            ((Data) node).prePaint();
        }
        ChartNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            prePaint(children[i]);
        }
    }
}
