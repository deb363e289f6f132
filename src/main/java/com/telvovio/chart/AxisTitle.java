package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
 * Draws the title set on this node at the middle of an Axis1D, beyond its labels.
 */
public class AxisTitle extends ChartNode {
    private static final long serialVersionUID = 8250914623893366217L;
    private static final int check = Messages.check(1);

    /**
     * Creates the title of an axis.
     * @param axis the axis
     */
    public AxisTitle(Axis1D axis) {
        super(axis);
    }

    public void paint(Draw draw) {
        if (!getPaint() || !isAttributeSetAtThisNode("Title"))
            return;
        Axis1D axis = (Axis1D) getParent();
        AxisLabel label = axis.getAxisLabel();
        int distance = axis.getMajorTickLength();
        if (label.getPaint()) {
            Dimension d = label.getSize();
            distance = axis.isX() ? d.height : d.width;
        }
        draw.setNode(this);
        draw.startText();
        axis.drawOutward(draw, getTitle(), axis.mapUnitToUser(0.5), distance);
        draw.endText();
    }
}
