/*
 * Paints charts built from AxisXY, Data, Bar, Treemap, Contour, Annotation and Legend nodes and
 * checks pixel colours at device points worked out by hand. Some tests also check the windows,
 * ticks and ranges the nodes report, and a few only call methods and paint nothing. paint sets the
 * screen size and draws through a Draw on a fresh image. at and count read the pixels back, either
 * by device coordinates or by user coordinates through an axis's own mapping.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import org.junit.jupiter.api.Test;

/**
 * Each chart is painted on a 500 x 500 image. The plot area of an AxisXY is then x 100..400 and
 * y 400 (bottom) .. 100 (top), so the device point of a user value is known by hand.
 */
public class ChartPaintTest {

    /**
     * The screen size is set before painting so layout uses the same 500 x 500 area as the image.
     * A new TYPE_INT_RGB image starts black, so the expected white at empty points comes from the
     * chart's own painting.
     */
    public static BufferedImage paint(Chart chart) {
        Dimension size = new Dimension(500, 500);
        chart.setScreenSize(size);
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        chart.paint(new Draw(g, size));
        g.dispose();
        return image;
    }

    /**
     * new Color(int) ignores the top byte and gives an opaque colour, so it equals constants such
     * as Color.red exactly when the red, green and blue values match.
     */
    static Color at(BufferedImage image, int x, int y) {
        return new Color(image.getRGB(x, y));
    }

    /** Returns the colour painted at the user point (x, y) of an axis. */
    public static Color at(BufferedImage image, AxisXY axis, double x, double y) {
        int[] p = new int[2];
        axis.mapUserToDevice(x, y, p);
        return at(image, p[0], p[1]);
    }

    /**
     * Scans the half-open rectangle [x0, x1) by [y0, y1). Both getRGB values carry alpha 0xFF
     * here, so packed ints can be compared directly.
     */
    static int count(BufferedImage image, Color color, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (image.getRGB(x, y) == color.getRGB())
                    n++;
        return n;
    }

    @Test
    void xyChartDrawsLinesMarkersAxesAndTitles() {
        Chart chart = new Chart();
        chart.getChartTitle().setTitle("Heights");
        AxisXY axis = new AxisXY(chart);
        axis.getAxisY().getAxisTitle().setTitle("height");
        Data data = new Data(axis, new double[] {0, 1, 3, 4}, new double[] {0, 2, 2, 4});
        data.setDataType(ChartNode.DATA_TYPE_LINE + ChartNode.DATA_TYPE_MARKER);
        data.setLineColor(Color.red);
        data.setMarkerType(ChartNode.MARKER_TYPE_FILLED_CIRCLE);
        data.setMarkerColor(Color.blue);
        BufferedImage image = paint(chart);

        // autoscaled to [0, 4] on both axes: (x, y) lands on (100 + 75x, 400 - 75y)
        assertArrayEquals(new double[] {0, 4}, axis.getAxisX().getWindow());
        // Under that mapping (1, 2) is at (175, 250) and (3, 2) is at (325, 250), so column 250
        // lies midway along the flat segment.
        assertEquals(Color.red, at(image, 250, 250));   // the line from (1, 2) to (3, 2)
        assertEquals(Color.blue, at(image, 175, 250));  // the marker at (1, 2)
        assertEquals(Color.black, at(image, 100, 250)); // the Y axis line
        // Device (250, 300) is user (2, 1.33), below the flat segment and away from the two sloped
        // ones, so nothing but the background is there.
        assertEquals(Color.white, at(image, 250, 300));
        // Rows 0..30 lie above the plot top at 100, where only the chart title is drawn.
        assertTrue(count(image, Color.black, 150, 350, 0, 30) > 0, "chart title");
        // the axis title lies beyond the labels, whose extent the label node records
        int labels = axis.getAxisY().getAxisLabel().getSize().width;
        // Only columns left of the Y labels are searched, within rows 200..300 around the vertical
        // middle of the plot.
        assertTrue(count(image, Color.black, 0, 100 - labels, 200, 300) > 0, "Y axis title");
    }

    @Test
    void markerTypesPastTheTableWrapAround() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // With autoscaling off the test relies on both windows keeping 0..1, so (0.5, 0.5) maps to
        // 100 + 0.5 * 300 = 250 on both axes.
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        Data data = new Data(axis, new double[] {0.5}, new double[] {0.5});
        data.setDataType(ChartNode.DATA_TYPE_MARKER);
        data.setMarkerType(23); // 23 - 19 = 4, the filled square
        data.setMarkerColor(Color.blue);
        assertEquals(Color.blue, at(paint(chart), 250, 250));
    }

    @Test
    void barChartStacksTheSeriesOfEachItem() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        axis.getAxisX().setWindow(0, 2);
        axis.getAxisY().setWindow(0, 4);
        // The first index picks the stacked series, the second the group, the third the item.
        // Series 0 holds 3 and 1 and series 1 holds 1 and 2, so item 0 stacks to 4 and item 1 to
        // 3.
        Bar bar = new Bar(axis, new double[] {0, 1}, new double[][][] {{{3, 1}}, {{1, 2}}});
        bar.getBarSet(0, 0).setFillColor(Color.blue);
        bar.getBarSet(1, 0).setFillColor(Color.cyan);
        bar.setLabels(new String[] {"A", "B"});
        BufferedImage image = paint(chart);

        // bars [0, 0.5] and [1, 1.5]: x device 100..175 and 250..325, y device 400 - 75y
        assertEquals(Color.blue, at(image, 137, 300));  // item 0, 0..3
        // Device y 140 is user (400 - 140) / 75 = 3.47, inside item 0's second segment from 3 to
        // 4.
        assertEquals(Color.cyan, at(image, 137, 140));  // item 0, 3..4
        // y 360 is user 0.53 and y 250 is user 2, inside item 1's segments 0..1 and 1..3.
        assertEquals(Color.blue, at(image, 287, 360));  // item 1, 0..1
        assertEquals(Color.cyan, at(image, 287, 250));  // item 1, 1..3
        // x 212 is user 112 / 150 = 0.75, between the end of bar 0 at 0.5 and the start of bar 1
        // at 1.
        assertEquals(Color.white, at(image, 212, 300)); // between the bars
        // The range starts inverted so that the first data values replace every entry; dataRange
        // only widens it. The order is xmin, xmax, ymin, ymax, and x ends at 1.5 because the last
        // bar reaches 1 + 0.5.
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        bar.dataRange(range);
        assertArrayEquals(new double[] {0, 1.5, 0, 4}, range);
        // a label below the middle of each bar
        assertArrayEquals(new double[] {0.25, 1.25}, axis.getAxisX().getTicks());
        // Column 137.5 is the middle of bar 0, and rows 405..440 lie just below the plot bottom at
        // 400, where label A is drawn.
        assertTrue(count(image, Color.black, 125, 150, 405, 440) > 0);
    }

    @Test
    void horizontalBarsLieAlongXWithTheGapBetweenTheBarsOfAnItem() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // One series, two groups, one item: group 0 has value 3 and group 1 has value 1.
        Bar bar = new Bar(axis, new double[] {0}, new double[][][] {{{3}, {1}}});
        bar.setBarType(ChartNode.BAR_TYPE_HORIZONTAL);
        bar.setBarGap(1);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        axis.getAxisX().setWindow(0, 4);
        axis.getAxisY().setWindow(0, 2);
        bar.getBarSet(0, 0).setFillColor(Color.blue);
        bar.getBarSet(0, 1).setFillColor(Color.red);
        BufferedImage image = paint(chart);

        // group 0: x 0..3, y 0..0.5; a gap of one bar width; group 1: x 0..1, y 1..1.5
        assertEquals(Color.blue, at(image, axis, 2, 0.25));
        // User y 0.75 lies in the gap from 0.5 to 1 that the bar gap of 1 leaves between the two
        // groups.
        assertEquals(Color.white, at(image, axis, 0.5, 0.75));
        assertEquals(Color.red, at(image, axis, 0.5, 1.25));
        // The red bar ends at x = 1, so x = 2 in its row shows the background.
        assertEquals(Color.white, at(image, axis, 2, 1.25));
    }

    @Test
    void aNegativeHorizontalBarWidensTheXRange() {
        // This constructor takes one value per item. The horizontal type lays values along x, so
        // the x range must reach down to -2.
        Bar bar = new Bar(new AxisXY(new Chart()), new double[] {3, -2});
        bar.setBarType(ChartNode.BAR_TYPE_HORIZONTAL);
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        bar.dataRange(range);
        assertArrayEquals(new double[] {-2, 3}, new double[] {range[0], range[1]});
    }

    @Test
    void dataLabelsShowEachPointsPercentOfTheTotal() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        // The y values sum to 1, so the percent labels are expected to read 25% and 75%; the
        // format's zero decimals keep them whole.
        Data data = new Data(axis, new double[] {0.25, 0.5}, new double[] {0.25, 0.75});
        data.setLabelType(ChartNode.LABEL_TYPE_PERCENT);
        data.setTextFormat(new DecimalFormat("0"));
        data.setTextColor(Color.red);
        BufferedImage image = paint(chart);

        // the same red pixels as texts annotated at the points
        Chart texts = new Chart();
        AxisXY axis2 = new AxisXY(texts);
        axis2.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        new Annotation(axis2, "25%", 0.25, 0.25).setTextColor(Color.red);
        new Annotation(axis2, "75%", 0.5, 0.75).setTextColor(Color.red);
        BufferedImage expected = paint(texts);
        // Makes sure the reference image has red at all, so the pixel comparison below cannot pass
        // with no text in either image.
        assertTrue(count(expected, Color.red, 0, 500, 0, 500) > 0);
        // Only whether each pixel is red is compared, so every other colour may differ without
        // failing the test.
        for (int x = 0; x < 500; x++)
            for (int y = 0; y < 500; y++)
                assertEquals(expected.getRGB(x, y) == Color.red.getRGB(),
                        image.getRGB(x, y) == Color.red.getRGB(), x + " " + y);
    }

    @Test
    void picturesAreDrawnCentredOnEachPoint() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // The points map to device (175, 250) and (250, 175).
        Data data = new Data(axis, new double[] {0.25, 0.5}, new double[] {0.5, 0.75});
        data.setDataType(ChartNode.DATA_TYPE_PICTURE);
        BufferedImage icon = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // i % 10 is the column and i / 10 the row, so all 100 pixels turn green.
        for (int i = 0; i < 100; i++)
            icon.setRGB(i % 10, i / 10, Color.green.getRGB());
        data.setImage(icon);
        // Set after the data is attached; the test relies on the window being fixed when the chart
        // is painted.
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        BufferedImage image = paint(chart);

        assertEquals(Color.green, at(image, 175, 250)); // centred on (175, 250), x 170..179
        // (170, 245) is the top left corner of the 10 x 10 icon centred on (175, 250).
        assertEquals(Color.green, at(image, 170, 245));
        // Column 181 is past the icon's last column, 179.
        assertEquals(Color.white, at(image, 181, 250));
        // The second point, (0.5, 0.75).
        assertEquals(Color.green, at(image, 250, 175));
    }

    @Test
    void treemapTilesTheAreaAndItsLegendShowsTheColormap() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        Treemap treemap = new Treemap(axis, new double[] {3, 1}, new Color[] {Color.red, Color.blue});
        treemap.getTreemapLegend().setPaint(true);
        BufferedImage image = paint(chart);

        // one row: 3/4 of the width red, 1/4 blue
        assertEquals(Color.red, at(image, 200, 250));
        // The values 3 and 1 sum to 4, so the red tile spans 100..325 (100 + 0.75 * 300) and the
        // blue one 325..400.
        assertEquals(Color.blue, at(image, 360, 250));
        // the colour bar in the legend (x 415..490): dark blue for 1 above light blue for 0
        int top = -1, bottom = -1;
        // top keeps the first row showing the colormap's colour for 1, and bottom keeps the last
        // row showing its colour for 0.
        for (int y = 50; y < 300; y++) {
            if (image.getRGB(425, y) == Colormap.BLUE.color(1).getRGB() && top < 0)
                top = y;
            if (image.getRGB(425, y) == Colormap.BLUE.color(0).getRGB())
                bottom = y;
        }
        // top > 0 shows the high colour was found; bottom > top shows the low colour lies below
        // it.
        assertTrue(top > 0 && bottom > top, top + " " + bottom);
    }

    @Test
    void treemapOfEqualShadesTakesTheColormapsLowColour() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // Both shades are 0.3, so they span no range, and the test expects the tile colour at
        // scale 0 rather than at 0.3.
        Treemap treemap = new Treemap(axis, new double[] {3, 1}, new double[] {0.3, 0.3},
                Colormap.BLUE);
        treemap.getTreemapLegend().setPaint(true);
        BufferedImage image = paint(chart);

        assertEquals(Colormap.BLUE.color(0), at(image, 200, 250));
    }

    @Test
    void contourFillsTheBandsBetweenLevels() {
        // z = x on the unit square, one level at 0.5: the band below is the left half
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        // z[i][j] belongs to x[i] and y[j], so rows of z follow x and z equals x here.
        new Contour(axis, new double[] {0, 1}, new double[] {0, 1}, new double[][] {{0, 0}, {1, 1}},
                new double[] {0.5});
        BufferedImage image = paint(chart);

        // gray 51 and 102 at alpha 128 over white: 51 * 128/255 + 255 * 127/255 = 152.6, and 178.2
        assertEquals(153, at(image, 175, 250).getRed(), 1);
        assertEquals(178, at(image, 325, 250).getRed(), 1);
        assertEquals(new Color(51, 51, 51), at(image, 250, 250)); // the contour line at x = 0.5
    }

    @Test
    void contourSaddleCellFillsEachCornerWithItsOwnBand() {
        // z = 1 at the bottom-left and top-right corners and 0 at the others: 0.5 crosses all edges
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        // z[0][0] = 1 sits at (0, 0) and z[1][1] = 1 at (1, 1), while the other two corners hold
        // 0.
        new Contour(axis, new double[] {0, 1}, new double[] {0, 1}, new double[][] {{1, 0}, {0, 1}},
                new double[] {0.5});
        BufferedImage image = paint(chart);

        // Each pixel lies 20 device units, or 1/15 in user units, from a corner, so it falls
        // inside that corner's band whichever way the saddle is split.
        assertEquals(153, at(image, 120, 120).getRed(), 1); // top left, below the level
        assertEquals(153, at(image, 380, 380).getRed(), 1); // bottom right, below
        assertEquals(178, at(image, 120, 380).getRed(), 1); // bottom left, above
        assertEquals(178, at(image, 380, 120).getRed(), 1); // top right, above
    }

    @Test
    void annotationPlacesTextAndImageAtAUserPoint() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        BufferedImage icon = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.green);
        g.fillRect(0, 0, 10, 10);
        // The 10 x 10 icon is placed at user (0.5, 0.5), which maps to device (250, 250).
        new Annotation(axis, icon, 0.5, 0.5);
        Annotation text = new Annotation(axis, "Note", 0.25, 0.75);
        text.setTextColor(Color.red);
        BufferedImage image = paint(chart);

        assertEquals(Color.green, at(image, 250, 250)); // centred on (250, 250)
        // A centred 10 x 10 icon covers columns 245..254, so 256 lies outside it.
        assertEquals(Color.white, at(image, 256, 250));
        // the text starts at (175, 175), its baseline there
        assertTrue(count(image, Color.red, 175, 215, 160, 177) > 0);
        // Columns 140..174 lie left of the text's anchor at x 175, where none of its pixels should
        // appear.
        assertEquals(0, count(image, Color.red, 140, 175, 100, 250));
    }

    @Test
    void legendListsTheTitledDataOnly() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        Data a = new Data(axis, new double[] {1, 2});
        a.setLineColor(Color.red);
        // Only a gets a title, and b stays untitled.
        a.setTitle("A");
        Data b = new Data(axis, new double[] {2, 1});
        b.setLineColor(Color.green);
        // The legend is painted only once setPaint(true) is called.
        chart.getLegend().setPaint(true);
        BufferedImage image = paint(chart);

        // The legend's children are its items, one per titled data node.
        ChartNode[] items = chart.getLegend().getChildren();
        assertEquals(1, items.length);
        assertSame(a, ((LegendItem) items[0]).getNode());
        // the legend (x 415..490) shows the red line and not the green one
        assertTrue(count(image, Color.red, 415, 490, 100, 130) > 0);
        // Columns 415..500 exclude the plot, where b's green line is drawn, so any green here
        // would be a legend entry for b.
        assertEquals(0, count(image, Color.green, 415, 500, 0, 500));
    }

    @Test
    void colourNamesComeFromTheColourBundle() {
        assertEquals(new Color(255, 0, 0), ChartNode.parseColor("red"));
        // Surrounding spaces and capital letters in a colour name are accepted.
        assertEquals(new Color(255, 0, 255), ChartNode.parseColor(" Magenta "));
        // A comma-separated red, green, blue triple is read as those components.
        assertEquals(new Color(60, 100, 60), ChartNode.parseColor("60,100,60"));
        Data data = new Data(new Chart());
        data.setLineColor("lightgray");
        assertEquals(Color.lightGray, data.getLineColor());
        // An unknown name throws, and the message names the rejected text in quotes.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> data.setLineColor("chartreuse"));
        assertTrue(e.getMessage().startsWith("Unknown color \"chartreuse\""), e.getMessage());
    }

    @Test
    void autoscaleGivesNiceWindowsAndTicks() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        new Data(axis, new double[] {0, 4.8}, new double[] {0.13, 9.7});
        // Applies autoscaling without painting.
        axis.setupMapping();
        // steps of 1 and 2: the fewest 1-2-5 steps near six that cover the data
        assertArrayEquals(new double[] {0, 5}, axis.getAxisX().getWindow());
        assertArrayEquals(new double[] {0, 2, 4, 6, 8, 10}, axis.getAxisY().getTicks(), 1e-12);

        // AUTOSCALE_WINDOW rounds the window out; AUTOSCALE_OFF keeps it
        axis.getAxisX().setAutoscaleInput(ChartNode.AUTOSCALE_WINDOW);
        // The window is set to the bare data extent, which AUTOSCALE_WINDOW rounds out to 0..10.
        axis.getAxisX().setWindow(0.13, 9.7);
        axis.getAxisY().setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        // This window is kept even though the data reach 9.7.
        axis.getAxisY().setWindow(-1, 1);
        axis.setupMapping();
        assertArrayEquals(new double[] {0, 10}, axis.getAxisX().getWindow());
        assertArrayEquals(new double[] {-1, 1}, axis.getAxisY().getWindow());
    }

    @Test
    void logAndCustomTransformsPlaceThePoints() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        axis.getAxisY().setTransform(ChartNode.TRANSFORM_LOG);
        axis.getAxisY().getAxisTitle().setTitle("y");
        axis.getAxisX().setTransform(ChartNode.TRANSFORM_CUSTOM);
        // x * x / 4 maps the data's x range 0..2 onto the unit interval, and 2 * sqrt(t) inverts
        // it.
        axis.getAxisX().setCustomTransform(new Transform() {
            public double mapUserToUnit(double x) {
                return x * x / 4;
            }

            public double mapUnitToUser(double t) {
                return 2 * Math.sqrt(t);
            }
        });
        Data data = new Data(axis, new double[] {0, 1, 2}, new double[] {1, 10, 100});
        data.setDataType(ChartNode.DATA_TYPE_MARKER);
        data.setMarkerType(ChartNode.MARKER_TYPE_FILLED_CIRCLE);
        data.setMarkerColor(Color.blue);
        BufferedImage image = paint(chart);

        // ticks at the powers of ten; y = 1, 10, 100 on rows 400, 250, 100; x = 1 at 100 + 300/4
        assertArrayEquals(new double[] {1, 10, 100}, axis.getAxisY().getTicks(), 1e-12);
        // (0, 1): x maps to unit 0 and log10(1) is the bottom of the log window 1..100, giving
        // device (100, 400).
        assertEquals(Color.blue, at(image, 100, 400));
        // (1, 10): x maps to 1 / 4, device 175, and log10(10) is halfway up, device 250.
        assertEquals(Color.blue, at(image, 175, 250));
        assertEquals(Color.blue, at(image, 400, 100));
        int labels = axis.getAxisY().getAxisLabel().getSize().width;
        // Rows 230..270 surround device row 250, the middle of the plot.
        assertTrue(count(image, Color.black, 0, 100 - labels, 230, 270) > 0, "Y title in the middle");
    }
}
