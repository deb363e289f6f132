package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Image;
import java.text.Format;

/**
 * A data set drawn on its Axis as lines, markers, pictures and a filled polygon, as its DataType
 * asks, with a label at each point as its LabelType asks.
 */
public class Data extends ChartNode {
    private static final long serialVersionUID = 4906436620823386337L;
    private static final int check = Messages.check(1);

    /**
     * Creates a data node with no data of its own.
     * @param parent the parent node
     */
    public Data(ChartNode parent) {
        super(parent);
    }

    /**
     * Creates a data set from y values. The X values are inherited from the parent, or else are
     * 0, 1, 2, ...
     * @param parent the parent node
     * @param y the y values
     */
    public Data(ChartNode parent, double[] y) {
        super(parent);
        setAttribute("Y", y);
        if (getX() == null)
            setAttribute("X", indices(y.length));
    }

    /**
     * Creates a data set from x and y values.
     * @param parent the parent node
     * @param x the x values
     * @param y the y values
     */
    public Data(ChartNode parent, double[] x, double[] y) {
        super(parent);
        setAttribute("X", x);
        setAttribute("Y", y);
    }

    static double[] indices(int n) {
        double[] x = new double[n];
        for (int i = 0; i < n; i++)
            x[i] = i;
        return x;
    }

    /**
     * Called on every Data node of a chart before the chart is painted. It does nothing here;
     * subclasses recompute what they draw.
     */
    public void prePaint() {
    }

    /**
     * Widens a range to hold the data.
     * @param range {xmin, xmax, ymin, ymax}, updated in place
     */
    public void dataRange(double[] range) {
        double[] x = getX();
        double[] y = getY();
        if (x == null || y == null)
            return;
        for (int i = 0; i < x.length; i++) {
            range[0] = Math.min(range[0], x[i]);
            range[1] = Math.max(range[1], x[i]);
        }
        for (int i = 0; i < y.length; i++) {
            range[2] = Math.min(range[2], y[i]);
            range[3] = Math.max(range[3], y[i]);
        }
    }

    /**
     * Draws the polygon through the points (DATA_TYPE_FILL), the line through them
     * (DATA_TYPE_LINE), a marker at each (DATA_TYPE_MARKER) and the Image centred on each
     * (DATA_TYPE_PICTURE). Each point is then labelled with the parts its LabelType names: x, y,
     * the title and y as a percent of the total of the y values, the numbers in the TextFormat.
     */
    public void paint(Draw draw) {
        double[] x = getX();
        double[] y = getY();
        if (!getPaint() || x == null || y == null)
            return;
        int n = Math.min(x.length, y.length);
        int[] dx = new int[n];
        int[] dy = new int[n];
        int[] p = new int[2];
        Axis axis = getAxis();
        for (int i = 0; i < n; i++) {
            axis.mapUserToDevice(x[i], y[i], p);
            dx[i] = p[0];
            dy[i] = p[1];
        }
        int type = getDataType();
        draw.setNode(this);
        if (isBitSet(type, DATA_TYPE_FILL)) {
            draw.startFill();
            draw.fillPolygon(dx, dy, n);
            draw.endFill();
        }
        if (isBitSet(type, DATA_TYPE_LINE)) {
            draw.startLine();
            for (int i = 1; i < n; i++)
                draw.drawLine(dx[i - 1], dy[i - 1], dx[i], dy[i]);
            draw.endLine();
        }
        if (isBitSet(type, DATA_TYPE_MARKER)) {
            draw.startMarker();
            for (int i = 0; i < n; i++)
                draw.drawMarker(dx[i], dy[i]);
            draw.endMarker();
        }
        if (isBitSet(type, DATA_TYPE_PICTURE)) {
            Image image = getImage();
            Component component = getComponent();
            int w = image.getWidth(component);
            int h = image.getHeight(component);
            draw.startImage();
            for (int i = 0; i < n; i++)
                draw.drawImage(image, dx[i] - w / 2, dy[i] - h / 2);
            draw.endImage();
        }
        int labelType = getLabelType();
        if (labelType != LABEL_TYPE_NONE) {
            Format format = getTextFormat();
            Text title = getTitle();
            double total = 0.0;
            for (int i = 0; i < n; i++)
                total += y[i];
            draw.startText();
            for (int i = 0; i < n; i++) {
                String s = "";
                if (isBitSet(labelType, LABEL_TYPE_X))
                    s += format.format(new Double(x[i])) + " ";
                if (isBitSet(labelType, LABEL_TYPE_Y))
                    s += format.format(new Double(y[i])) + " ";
                if (isBitSet(labelType, LABEL_TYPE_TITLE) && title != null)
                    s += title.getString() + " ";
                if (isBitSet(labelType, LABEL_TYPE_PERCENT))
                    s += format.format(new Double(100.0 * y[i] / total)) + "%";
                draw.drawText(new Text(s.trim()), dx[i], dy[i]);
            }
            draw.endText();
        }
    }
}
