package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * The plot area of a Treemap and the part of it not yet covered by tiles.
 */
class Area {
    private static final int check = Messages.check(1);

    double width;
    double height;
    double xRemain;
    double yRemain;

    Area(double width, double height) {
        this.width = width;
        this.height = height;
        this.xRemain = width;
        this.yRemain = height;
    }
}
