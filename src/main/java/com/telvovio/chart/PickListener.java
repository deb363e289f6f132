package com.telvovio.chart;

import java.util.EventListener;

/**
 * Listens for mouse presses on a chart node.
 * @see ChartNode#addPickListener
 */
public interface PickListener extends EventListener {
    /**
     * Called when the mouse is pressed on a node.
     * @param event the event, holding the node and the mouse event
     */
    void pickPerformed(PickEvent event);
}
