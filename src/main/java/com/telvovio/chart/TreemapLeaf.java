package com.telvovio.chart;

/**
 * A tile of a Treemap: its fraction of the whole and its place in the plot area.
 */
class TreemapLeaf {
    double perc;
    double x;
    double y;
    double width;
    double height;

    TreemapLeaf(double perc) {
        this.perc = perc;
    }
}
