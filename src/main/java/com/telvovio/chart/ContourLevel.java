package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * One level of a Contour: the polygons filling the band below the level and the segments of its
 * contour line, in user coordinates.
 */
public class ContourLevel extends Data {
    private static final long serialVersionUID = -2374426409157723349L;
    private static final int check = Messages.check(1);

    private double[][][] fills = new double[0][][];
    private double[][][] lines = new double[0][][];

    /**
     * Creates a level, drawn filled and with its line, the fill without an outline.
     * @param contour the contour it belongs to
     */
    public ContourLevel(Contour contour) {
        super(contour);
        setDataType(DATA_TYPE_FILL + DATA_TYPE_LINE);
        setFillOutlineType(FILL_TYPE_NONE);
    }

    /**
     * Adds fill polygons.
     * @param polygons polygons[i][k] is the point {x, y} k of polygon i
     */
    public void addContourFill(double[][][] polygons) {
        fills = append(fills, polygons);
    }

    /**
     * Adds contour line segments.
     * @param segments segments[i] is {{x0, y0}, {x1, y1}}
     */
    public void addContourLine(double[][][] segments) {
        lines = append(lines, segments);
    }

    private static double[][][] append(double[][][] a, double[][][] b) {
        double[][][] c = new double[a.length + b.length][][];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Fills the polygons (DATA_TYPE_FILL) and draws the segments (DATA_TYPE_LINE).
     */
    public void paint(Draw draw) {
        paint(draw, DATA_TYPE_FILL);
        paint(draw, DATA_TYPE_LINE);
    }

    /**
     * Paints one part of the level, DATA_TYPE_FILL or DATA_TYPE_LINE, if the DataType has it.
     */
    void paint(Draw draw, int part) {
        if (!getPaint() || !isBitSet(getDataType(), part))
            return;
        draw.setNode(this);
        if (part == DATA_TYPE_FILL) {
            draw.startFill();
            for (int i = 0; i < fills.length; i++) {
                int[][] d = map(fills[i]);
                draw.fillPolygon(d[0], d[1], fills[i].length);
            }
            draw.endFill();
        } else {
            draw.startLine();
            for (int i = 0; i < lines.length; i++) {
                int[][] d = map(lines[i]);
                draw.drawLine(d[0][0], d[1][0], d[0][1], d[1][1]);
            }
            draw.endLine();
        }
    }

    /** Maps points {x, y} to the device, as {device x values, device y values}. */
    private int[][] map(double[][] points) {
        int[][] d = new int[2][points.length];
        int[] p = new int[2];
        for (int k = 0; k < points.length; k++) {
            getAxis().mapUserToDevice(points[k][0], points[k][1], p);
            d[0][k] = p[0];
            d[1][k] = p[1];
        }
        return d;
    }
}
