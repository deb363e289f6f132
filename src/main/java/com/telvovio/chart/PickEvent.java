package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A mouse press on a chart node. The source is the mouse event.
 */
public class PickEvent extends EventObject {
    private static final long serialVersionUID = -3911843268146733905L;
    private static final int check = Messages.check(1);

    private ChartNode node;

    /**
     * Creates a pick event.
     * @param event the mouse event that caused it
     */
    public PickEvent(MouseEvent event) {
        super(event);
    }

    /** Sets the node that was picked. */
    public void setNode(ChartNode node) {
        this.node = node;
    }

    /** Returns the node that was picked. */
    public ChartNode getNode() {
        return node;
    }
}
