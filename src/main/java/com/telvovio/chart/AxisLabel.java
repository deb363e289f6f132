package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.text.Format;

/**
 * Draws the labels of the ticks of an Axis1D: the strings set with setLabels, or else the tick
 * values written with the TextFormat.
 */
public class AxisLabel extends ChartNode {
    private static final long serialVersionUID = -1213806447426620598L;
    private static final int check = Messages.check(1);

    /**
     * Creates the tick labels of an axis.
     * @param axis the axis
     */
    public AxisLabel(Axis1D axis) {
        super(axis);
    }

    /**
     * Sets the labels, one for each tick in order.
     * @param labels the labels
     */
    public void setLabels(String[] labels) {
        setAttribute("Labels", labels);
    }

    /**
     * Draws the labels beyond the major tick marks, and stores as the Size of this node the space
     * they take outward from the axis.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        Axis1D axis = (Axis1D) getParent();
        double[] ticks = axis.getTicks();
        String[] labels = (String[]) getAttribute("Labels");
        Format format = getTextFormat();
        int distance = axis.getMajorTickLength();
        Dimension size = new Dimension();
        draw.setNode(this);
        draw.startText();
        for (int i = 0; i < ticks.length; i++) {
            if (!axis.inWindow(ticks[i]))
                continue;
            String s = (labels == null) ? format.format(new Double(ticks[i]))
                    : (i < labels.length ? labels[i] : "");
            Dimension d = axis.drawOutward(draw, new Text(s), ticks[i], distance);
            size.width = Math.max(size.width, d.width);
            size.height = Math.max(size.height, d.height);
        }
        draw.endText();
        // the text offset lies between the tick and the label
        int offset = (int) Math.round(Draw.MARKER_SCALE * getScreenSize().width);
        setSize(new Dimension(distance + offset + size.width, distance + offset + size.height));
    }
}
