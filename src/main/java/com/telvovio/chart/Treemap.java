package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A treemap is a composite of many rectangles proportionally sized to show
 * relative values. Each rectangle is filled with a color, either given
 * directly or taken from a colormap using a shade value for the rectangle.
 */
public class Treemap extends Data {

    private static final long serialVersionUID = -5467028948638147358L;
    private static final int check = Messages.check(1);

    /**
     * Orientation constant that tells Treemap to pick the orientation.
     */
    public static final int AUTOMATIC = 0;

    /**
     * Orientation constant that tells Treemap to start the layout with a row.
     */
    public static final int ROWFIRST = 1;

    /**
     * Orientation constant that tells Treemap to start the layout with a
     * column.
     */
    public static final int COLUMNFIRST = 2;

    private static final String TREEMAP_LEGEND = "TreemapLegend";
    private static final String TREEMAP_LABELS = "TreemapLabels";
    private static final String COLOR_MAP = "Colormap";
    private static final String TREEMAP = "TreeMap#";
    private static final String TREEMAP_RANGE = "Treemap.Range#";
    private static final String TREEMAP_ORIENTATION = "TreemapOrientation";

    private double[] areas;
    private double[] shades;

    /**
     * Constructor for Treemap. Use this when displaying one value per TreemapLeaf.
     * 
     * @param parent
     *            The parent AxisXY.
     * 
     * @param data
     *            The only data, used to determine the sizes of the rectangles for data displayed.
     * 
     * @param colors
     *            array of colors of each TreemapLeaf in Treemap.
     */
    public Treemap(AxisXY parent, double[] data, Color[] colors) {
        super(parent);

        if (data.length != colors.length)
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[] {
                "data", new Integer(data.length), "color", new Integer(colors.length) });

        this.areas = data;
        int[] rgbs = new int[colors.length];
        this.shades = new double[colors.length];
        for (int i = 0; i < colors.length; i++) {
            rgbs[i] = colors[i].getRGB();
            // The shades are spaced evenly in [0,1). For example, 4 colors give 0, 0.25, 0.5 and
            // 0.75, which fits the 0..1 z range set below.
            shades[i] = (double) i / colors.length;
        }
        // paint draws from these RGB values, not from shades. The Colormap set below only drives
        // the legend until setZRange recomputes the colors, which replaces these explicit colors
        // with colormap colors.
        setAttribute("Treemap.Color#", rgbs);

        // Set the viewport to something reasonable for percents
        setAttribute(TREEMAP_RANGE, new double[] { 0, 100, 0, 100, 0, 1 });

        // Create a Legend
        Legend tl = new Legend((Chart) parent.getParent());
        // The legend keeps a reference back to this treemap so that its paint can read the
        // colormap and the range.
        tl.setAttribute(TREEMAP, this);
        setAttribute(TREEMAP_LEGEND, tl);

        setColormap(Colormap.BLUE);

        // Don't paint the axes
        parent.getAxisX().setPaint(false);
        parent.getAxisY().setPaint(false);
    }

    /**
     * Constructor for Treemap. Use this when displaying two values per TreemapLeaf.
     * 
     * @param parent
     *            The parent AxisXY.
     * 
     * @param data
     *            The array of data, used to determine the sizes of the rectangles for data displayed.
     * 
     * @param shades
     *            shades corresponding to each TreemapLeaf in Treemap.
     * 
     * @param colormap
     *            The colormap to be used.
     */
    public Treemap(AxisXY parent, double[] data, double[] shades, Colormap colormap) {
        super(parent);

        if (data.length != shades.length)
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[] {
                "data", new Integer(data.length), "shades", new Integer(shades.length) });

        this.areas = data;
        this.shades = shades;
        // shades must be non-empty, because shades[0] seeds the min and max search.
        double max = shades[0];
        double min = max;
        for (int i = 1; i < shades.length; i++) {
            max = max > shades[i] ? max : shades[i];
            min = min < shades[i] ? min : shades[i];
        }
        // x and y span 0..100, and z spans the actual shade range. The legend reads z from entries
        // 4 and 5.
        setAttribute(TREEMAP_RANGE, new double[] { 0, 100, 0, 100, min, max });

        setColormap(colormap);
        int[] rgbs = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // This normalizes each shade into [0,1] before the colormap lookup. For example, with
            // shades from 2 to 10, a shade of 6 maps to 0.5.
            rgbs[i] = colormap.color(max > min ? (shades[i] - min) / (max - min) : 0.0).getRGB();
        }
        setAttribute("Treemap.Color#", rgbs);

        // Create a Legend
        Legend tl = new Legend((Chart) parent.getParent());
        tl.setAttribute(TREEMAP, this);
        setAttribute(TREEMAP_LEGEND, tl);

        // Don't paint the axes
        parent.getAxisX().setPaint(false);
        parent.getAxisY().setPaint(false);
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Draw dr) {
        if (!getPaint())
            return;

        // Compute the tiles and draw them
        Axis axis = getAxis();
        // The tiles are laid out again on every paint, so changes to the range or the orientation
        // take effect on the next repaint.
        TreemapLeaf[] layout = computeLayout(areas);
        int[] prev1 = new int[2];
        int[] prev2 = new int[2];

        double[] range = (double[]) getAttribute(TREEMAP_RANGE);
        double devicey1 = range[3];
        int[] rgbs = (int[]) getAttribute("Treemap.Color#");
        if (rgbs.length == 0)
            return;

        dr.setNode(this);
        int n = rgbs.length;
        // This is a temporary child node that carries the fill color of each tile. It is removed
        // after the loop so it does not stay in the chart tree.
        Data node = new Data(this);

        // Don't draw polygon edges
        node.setFillType(FILL_TYPE_SOLID);
        node.setFillOutlineType(FILL_TYPE_NONE);
        dr.setNode(node);
        Text[] labels = getLabels();

        // The loop count comes from the color array. layout, and labels if set, are indexed the
        // same way, so labels needs at least n entries.
        for (int i = 0; i < n; i++) {
            // Map the corners of the leaf to device coordinates
            axis.mapUserToDevice(layout[i].x, devicey1 - layout[i].y, prev1);
            axis.mapUserToDevice(layout[i].x + layout[i].width, devicey1 - layout[i].y
                    + layout[i].height, prev2);

            node.setFillColor(new Color(rgbs[i]));

            dr.startFill();
            // The +1 makes each tile cover both of its edge pixels.
            dr.fillRectangle(prev1[0], prev1[1], prev2[0] - prev1[0] + 1, prev1[1] - prev2[1] + 1);
            dr.endFill();

            if (labels != null) {
                paintLabel(dr, labels[i], prev1[0], prev1[1], prev2[0] - prev1[0] + 1, prev1[1]
                        - prev2[1] + 1);
            }
        }

        // The current node is set back to this treemap before the temporary node is removed.
        dr.setNode(this);
        node.remove();
    }

    private void paintLabel(Draw dr, Text label, int left, int top, int width, int height) {
        Dimension d = dr.getSize(label);
        // A label is drawn only if it fits entirely inside its tile. Otherwise that tile has no
        // label.
        if (d.width > width || d.height > height)
            return; // label is too big
        dr.startText();
        dr.drawText(label, left + width / 2, top + height / 2);
        dr.endText();
    }

    /*
     * Tile rectangles into the rectangular plot region, alternately placing
     * columns and rows so that the rectangles are as close to square as
     * possible.
     * 
     * @param percs The relative size of each rectangle.
     */
    private TreemapLeaf[] computeLayout(double[] percs) {
        final double[] range = (double[]) getAttribute(TREEMAP_RANGE);
        Area plotArea = new Area(range[1] - range[0], range[3] - range[2]);
        boolean roworientation = false;

        int orientation = getIntegerAttribute(TREEMAP_ORIENTATION, AUTOMATIC);
        switch (orientation) {
        case AUTOMATIC:
            // In AUTOMATIC mode, a plot that is taller than wide, or square, starts with a row.
            if (plotArea.height >= plotArea.width) {
                roworientation = true; // place in rows across
            } else {
                roworientation = false; // place in columns down
            }
            break;
        case ROWFIRST:
            roworientation = true;
            break;
        // COLUMNFIRST and any unrecognized value both start with a column.
        default:
            roworientation = false;
        }

        // The places to put the tiles
        int n = percs.length;
        TreemapLeaf[] layout = new TreemapLeaf[percs.length];

        // total of all rectangle sizes
        double tot = 0.0;
        for (int i = 0; i < n; i++)
            tot += percs[i];

        // create list of array of rectangles, storing their relative sizes
        for (int i = 0; i < n; i++)
            layout[i] = new TreemapLeaf(percs[i] / tot); // divide by tot to convert to fraction

        // place each rectangle
        int i = 0;
        // Only the first strip can be a column. After the first pass roworientation stays true, so
        // every later strip is placed with placeRow.
        while (i <= n - 1) {
            if (!roworientation) {
                i = placeColumn(layout, plotArea, i);
            }
            // placeColumn may use up every remaining rectangle. Without this check, placeRow would
            // index past the end of the array.
            if (i > n - 1) {
                break;
            }
            i = placeRow(layout, plotArea, i);
            roworientation = true;
        }

        return layout;
    }

    /**
     * Places rectangles starting at array[i] in a column along the left of the
     * unplaced area. Rectangles are added to the column as long as each
     * addition brings the first rectangle of the column closer to square. The
     * column takes the full remaining height, and each rectangle in it gets a
     * height proportional to its size.
     * 
     * @param array
     *            array of rectangles.
     * @param plotArea
     *            the current width and height of the unpainted area.
     * @param i
     *            the index of the array element to place.
     * @return the index of the array element to place next.
     */
    private static int placeColumn(TreemapLeaf[] array, Area plotArea, int i) {

        int first = i;
        double ut0 = plotArea.yRemain;
        double newwidth, newabsval, oldabsval;
        // A rectangle's area is its fraction of the whole plot, and its width is that area divided
        // by the remaining height. For example, a 100x100 plot with fraction 0.25 and yRemain 100
        // gives a width of 25.
        newwidth = (array[i].perc * plotArea.width * plotArea.height) / ut0; // i is first rectangle in column
        // |1 - width/height| is 0 for a square and grows as the rectangle gets more elongated.
        oldabsval = Math.abs(1 - newwidth / ut0);

        // add first rectangle to new column at upper left corner of remaining area
        array[i].x = plotArea.width - plotArea.xRemain;
        array[i].y = plotArea.height - plotArea.yRemain;
        array[i].width = newwidth;
        array[i].height = ut0;

        do {
            // attempt to add one more rectangle to the column; stop as soon as
            // adding one does not improve the aspect ratio
            i++;
            if (i > array.length - 1)
                break;
            double ut = 0.0;
            for (int j = first; j <= i; j++)
                ut += array[j].perc;

            newwidth = (ut * plotArea.width * plotArea.height) / plotArea.yRemain;
            newabsval = Math.abs(1 - newwidth / ((array[first].perc / ut) * plotArea.yRemain));

            // The loop stops unless the aspect ratio strictly improves. i then points at the first
            // rectangle not in the column, and it may equal array.length.
            if (oldabsval <= newabsval)
                break;
            oldabsval = newabsval;

            // Widening the column changes every member's position, so all members are
            // repositioned. Each height is its share of the column times the remaining height.
            for (int j = first; j <= i; j++) {
                array[j].x = plotArea.width - plotArea.xRemain; // left edge of the unplaced area
                array[j].y = plotArea.height - plotArea.yRemain;
                array[j].width = newwidth;
                array[j].height = ((array[j].perc / ut) * plotArea.yRemain);
                if (j > first) {
                    // Each rectangle sits below the ones placed before it in the column.
                    for (int k = first; k < j; k++)
                        array[j].y += array[k].height;
                }
            }
        } while (true);

        newwidth = array[first].width;
        // The column's width is removed from the unplaced area, so the next strip starts to its
        // right.
        plotArea.xRemain -= newwidth;

        return i;
    }

    /**
     * Places rectangles starting at array[i] in a row at the top of the
     * unplaced area. Rectangles are added to the row as long as each addition
     * brings the first rectangle of the row closer to square. The row takes
     * the full remaining width, and each rectangle in it gets a width
     * proportional to its size.
     * 
     * @param array
     *            array of rectangles.
     * @param plotArea
     *            the current width and height of the unpainted area.
     * @param i
     *            the index of the array element to place.
     * @return the index of the array element to place next.
     */
    private static int placeRow(TreemapLeaf[] array, Area plotArea, int i) {

        int first = i;
        double newheight, newwidth, newabsval, oldabsval;

        double uw = plotArea.xRemain;
        // place one element spanning the remaining width, with height computed from its size
        newheight = (array[i].perc * plotArea.width * plotArea.height) / uw;
        oldabsval = Math.abs(1 - uw / newheight);

        // add first rectangle to new row at upper left corner of remaining area
        array[first].x = plotArea.width - plotArea.xRemain;
        array[first].y = plotArea.height - plotArea.yRemain;
        array[first].width = uw;
        array[first].height = newheight;

        do {
            // attempt to add one more rectangle to the row; stop as soon as
            // adding one does not improve the aspect ratio
            i++;
            if (i > array.length - 1)
                break;
            double ut = 0.0;
            for (int j = first; j <= i; j++)
                ut += array[j].perc;

            // The aspect test uses only the first rectangle of the row, at its new share of the
            // width.
            newwidth = (array[first].perc / ut) * plotArea.xRemain; // width of first rectangle
            newheight = (ut * plotArea.width * plotArea.height) / plotArea.xRemain;
            newabsval = Math.abs(1 - newwidth / newheight);

            if (oldabsval <= newabsval)
                break;
            oldabsval = newabsval;

            for (int j = first; j <= i; j++) {
                array[j].x = plotArea.width - plotArea.xRemain; // left edge of the unplaced area
                array[j].y = plotArea.height - plotArea.yRemain;
                array[j].width = (array[j].perc / ut) * plotArea.xRemain;
                array[j].height = newheight;
                if (j > first) {
                    // Each rectangle sits to the right of the ones placed before it in the row.
                    for (int k = first; k < j; k++)
                        array[j].x += array[k].width;
                }
            }
        } while (true);

        newheight = array[first].height;
        // The row's height is removed from the unplaced area, so the next row starts below it.
        plotArea.yRemain -= newheight;

        return i;
    }

    /**
     * {@inheritDoc}
     */
    public void dataRange(double[] minmax) {
        double[] range = (double[]) getAttribute(TREEMAP_RANGE);
        minmax[0] = Math.min(minmax[0], range[0]);
        minmax[1] = Math.max(minmax[1], range[1]);
        minmax[2] = Math.min(minmax[2], range[2]);
        minmax[3] = Math.max(minmax[3], range[3]);
        // The shade range is merged only when the caller passes a six-element array.
        if (minmax.length == 6) {
            minmax[4] = Math.min(minmax[4], range[4]);
            minmax[5] = Math.max(minmax[5], range[5]);
        }
    }

    public void setAxisRange(double[] minmax) {
        double[] r = (double[]) getAttribute(TREEMAP_RANGE);
        // Only the x and y extents change. The shade range in entries 4 and 5 is kept.
        r[0] = minmax[0];
        r[1] = minmax[1];
        r[2] = minmax[2];
        r[3] = minmax[3];
        setAttribute(TREEMAP_RANGE, r);
    }

    /**
     * Sets the range of the shade values and recomputes the rectangle colors.
     * 
     * @param zmm
     *            the minimum and maximum shade values.
     */
    public void setZRange(double[] zmm) {
        double[] r = (double[]) getAttribute(TREEMAP_RANGE);
        r[4] = zmm[0];
        r[5] = zmm[1];
        setAttribute(TREEMAP_RANGE, r);

        // Recompute the rectangle colors
        double min = zmm[0];
        double max = zmm[1];
        Colormap colormap = getColormap();
        // Every leaf's color is rebuilt from the current colormap and the new range.
        int[] rgbs = new int[areas.length];
        for (int i = 0; i < areas.length; i++) {
            rgbs[i] = colormap.color((shades[i] - min) / (max - min)).getRGB();
        }
        setAttribute("Treemap.Color#", rgbs);
    }

    /**
     * Returns the legend for the Treemap.
     * 
     * @return the Legend containing the Treemap data.
     */
    public Legend getTreemapLegend() {
        return (Legend) getAttribute(TREEMAP_LEGEND);
    }

    /**
     * Sets the colormap for the Treemap.
     * 
     * @param tc
     *            The colormap to use.
     * @see Colormap
     */
    public void setColormap(Colormap tc) {
        setAttribute(COLOR_MAP, tc);
    }

    /**
     * Gets the colormap for the Treemap.
     * 
     * @return the Colormap containing the Treemap data.
     * @see Colormap
     */
    public Colormap getColormap() {
        return (Colormap) getAttribute(COLOR_MAP);
    }

    /**
     * The Treemap's rectangle labels.
     * 
     * @param labels
     *            the String array used to label rectangles.
     */
    public void setLabels(String[] labels) {
        Text[] t = new Text[labels.length];
        for (int i = 0; i < labels.length; i++) {
            t[i] = new Text(labels[i]);
            t[i].setDefaultAlignment(TEXT_X_CENTER + TEXT_Y_CENTER);
        }
        setLabels(t);
    }

    /**
     * The Treemap's rectangle labels.
     * 
     * @param labels
     *            the Text array used to label rectangles.
     * @see Text
     */
    public void setLabels(Text[] labels) {
        setAttribute(TREEMAP_LABELS, labels);
    }

    /**
     * get the rectangles labels.
     * 
     * @return the Text array containing all the rectangle labels.
     * @see Text
     */
    public Text[] getLabels() {
        return (Text[]) getAttribute(TREEMAP_LABELS);
    }

    /**
     * Set the Treemap layout orientation.
     * 
     * @see Treemap#ROWFIRST
     */
    public void setOrientation(int strategy) {
        setAttribute(TREEMAP_ORIENTATION, strategy);
    }

    /**
     * get the Treemap layout orientation.
     * 
     * @return the int indicating the Treemap layout orientation.
     * @see Treemap#ROWFIRST
     */
    public int getOrientation() {
        return getIntegerAttribute(TREEMAP_ORIENTATION, AUTOMATIC);
    }

    private static class Tick {

        public Text label;
        public double value;

        public Tick(String value) {
            label = new Text(value);
            label.setDefaultAlignment(TEXT_X_LEFT + TEXT_Y_TOP);
        }
    }

    /**
     * TreemapLegend is a graphical representation of a Treemap and its shades.
     */
    public class Legend extends AxisXY {

        private static final long serialVersionUID = -7209113964099069492L;

        private Legend(Chart parent) {
            super(parent);
            setFillType(FILL_TYPE_NONE);
            setFillOutlineType(FILL_TYPE_SOLID);
            setFillOutlineColor(Color.lightGray);
            setViewport(0.83, 0.98, 0.10, 0.60);
            // The legend is hidden until the caller turns painting on.
            setPaint(false);
            getAxisX().setPaint(false);
            getAxisY().setPaint(false);
            setAutoscaleInput(AUTOSCALE_OFF);
        }

        /**
         * {@inheritDoc}
         */
        public void paint(Draw dr) {
            if (!getPaint())
                return;

            Treemap tm = (Treemap) getAttribute(TREEMAP);
            Colormap colormap = tm.getColormap();
            Text title = getTitle();
            double min = 0.0;
            double max = 1.0;
            int numTicks = 10;
            double tick1 = 0.0;
            // The default is 10 ticks from 0 to 1, with a step of 1/9.
            double deltaTick = (1.0 - tick1) / (numTicks - 1);

            double[] r = (double[]) tm.getAttribute(TREEMAP_RANGE);
            // Both constructors store a six-element range, so the Nice-based ticks are used.
            if (r.length == 6) {
                min = r[4];
                max = r[5];
                Nice nice = new Nice(min, max);
                nice.setTargetN(10);
                nice.setMinN(6);
                nice.setMaxN(13);
                // Nice gives a number of intervals, so the tick count is one more.
                numTicks = nice.getBestN() + 1;
                tick1 = nice.getBestA();
                deltaTick = (nice.getBestB() - tick1) / (numTicks - 1);

                ArrayList<Double> ticks = new ArrayList<Double>(numTicks);
                for (int i = 0; i < numTicks; i++) {
                    double tick = tick1 + i * deltaTick;
                    // Ticks outside the shade range are dropped, because they would fall off the
                    // color bar.
                    if (tick < min || tick > max)
                        continue;
                    ticks.add(new Double(tick));
                }
                // Equal shades leave a zero range that no computed tick may hit exactly.
                if (ticks.isEmpty())
                    ticks.add(new Double(min));
                Double[] dticks = (Double[]) ticks.toArray(new Double[0]);
                // The kept ticks are contiguous, so tick1 plus i times deltaTick regenerates
                // exactly those ticks.
                tick1 = dticks[0];
                numTicks = dticks.length;
            }

            Tick[] tick = new Tick[numTicks];
            for (int i = 0; i < numTicks; i++) {
                double value = tick1 + i * deltaTick;
                tick[i] = new Tick(getTextFormat().format(new Double(value)));
                tick[i].value = value;
            }

            int textHeight = 0;
            for (int i = 0; i < numTicks; i++) {
                dr.setNode(this);
                dr.startText();
                textHeight = Math.max(textHeight, dr.getSize(tick[i].label).height);
            }
            // One and a half label heights sets the bar width and the vertical margins. For
            // example, labels 12 pixels high give 18.
            int textLeft = (int) (1.5f * textHeight);

            int[] p1 = new int[2];
            int[] p2 = new int[2];
            mapUserToDevice(0.0, 0.0, p1);
            mapUserToDevice(1.0, 1.0, p2);
            int height = p1[1] - p2[1];
            int width = p2[0] - p1[0];
            int orgwidth = width;
            // The bar leaves half of textLeft above and below it. A title takes another full
            // textLeft.
            int barHeight = height - textLeft;
            int barBottom = p2[1] + textLeft / 2;
            if (title != null) {
                barHeight -= textLeft;
                barBottom += textLeft;
            }

            dr.setNode(this);
            if (title != null) {
                dr.startText();
                title.setDefaultAlignment(TEXT_X_CENTER + TEXT_Y_TOP);
                Dimension d = dr.drawText(title, 0, 0, true);
                // The background widens so the title fits, with 2 pixels of padding.
                width = Math.max(d.width + 2, width);
                orgwidth = width;
                dr.endText();
            }
            dr.setNode(this);
            dr.startFill();
            dr.fillRectangle(p1[0], p2[1], width, height);
            dr.endFill();

            int barLeft = p1[0] + 5;
            if (barHeight > 0) {
                // The image has barHeight+1 rows, so positions 0 through barHeight are all filled.
                // Row barHeight-i puts colormap value 0 at the bottom.
                BufferedImage barImage = new BufferedImage(textLeft, barHeight + 1, BufferedImage.TYPE_3BYTE_BGR);
                for (int i = 0; i <= barHeight; i++) {
                    int rgb = colormap.color((double) i / (double) barHeight).getRGB();
                    for (int j = 0; j < textLeft; j++)
                        barImage.setRGB(j, barHeight - i, rgb);
                }
                dr.startImage();
                dr.drawImage(barImage, barLeft, barBottom);
                dr.endImage();
            }

            if (title != null) {
                dr.startText();
                title.setDefaultAlignment(TEXT_X_CENTER + TEXT_Y_TOP);
                dr.drawText(title, p1[0] + orgwidth / 2, p2[1] + 2);
                dr.endText();
            }

            // Construct the tick marks
            int tickLeft = barLeft + textLeft;
            int tickRight = barLeft + (int) (1.25 * textLeft);
            int labelRight = tickRight + (int) (0.4f * textLeft);
            // A LineColor set on the legend itself is used for all ticks. Otherwise each tick
            // takes the colormap color at its position.
            boolean b = isAttributeSetAtThisNode("LineColor");
            Color savedColor = getLineColor();
            for (int i = 0; i < numTicks; i++) {
                dr.setNode(this);
                // This is the tick's fraction of the shade range, which gives its height up the
                // bar.
                double fraction = max > min ? (tick[i].value - min) / (max - min) : 0.0;
                int h = barBottom + barHeight - (int) Math.round(barHeight * fraction);
                dr.startText();
                dr.drawText(tick[i].label, labelRight, h - textLeft / 2);
                dr.endText();
                if (!b) {
                    setLineColor(colormap.color(fraction));
                }

                dr.startLine();
                dr.drawLine(tickLeft, h, tickRight, h);
                dr.endLine();
            }
            // An explicit line color is kept. Otherwise it is cleared to null, so the per-tick
            // colors do not persist.
            setLineColor(b ? savedColor : null);
        }
    }
}
