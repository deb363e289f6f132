package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A tile of a Treemap: its fraction of the whole and its place in the plot area.
 */
class TreemapLeaf {
    private static final int check = Messages.check(1);

    double perc;
    double x;
    double y;
    double width;
    double height;

    TreemapLeaf(double perc) {
        this.perc = perc;
    }
}
