/*
 * Tests the quality-control charts by building each one from fixed data, painting it into an image
 * with ChartPaintTest.paint, and checking two things: the computed center lines and limits against
 * hand-worked textbook factors, and whether the limit lines appear in the expected colour on the
 * expected pixel row. onRow maps a user y value through a chart's own axis to a device row, so it
 * gives meaningful counts only after the chart has been painted with that axis. Later tests cover
 * the CuSum status arrays and printed table, Pareto pooling and the cumulative line, the exact
 * texts of rejected-input messages, and the presence of every ErrorMessages bundle key the qc code
 * uses.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.ChartPaintTest;

/**
 * Expected limits come from the textbook factors for the sample size n: d2(4) = 2.059,
 * c4(4) = 0.9213, so A2 = 3 / (d2 sqrt n), D4 = 1 + 3 d3 / d2, A3 = 3 / (c4 sqrt n),
 * B4 = 1 + 3 sqrt(1 - c4^2) / c4.
 */
class QcChartsTest {

    /** Five samples of four: means 11.5 12 10.5 13 10.75, ranges 3 3 3 2 2. */
    static final double[][] DATA = {{10, 12, 11, 13}, {11, 11, 12, 14}, {9, 10, 12, 11},
        {13, 12, 14, 13}, {10, 11, 10, 12}};

    /** Counts the pixels of a colour on the row of the user value y, across the plot area. */
    static int onRow(BufferedImage image, AxisXY axis, double y, Color color) {
        // Both ends of the x window are mapped at the same user y; only p0's row is read, while p1
        // supplies the right-hand column.
        int[] p0 = new int[2];
        int[] p1 = new int[2];
        double[] w = axis.getAxisX().getWindow();
        axis.mapUserToDevice(w[0], y, p0);
        axis.mapUserToDevice(w[1], y, p1);
        int n = 0;
        // The scan includes both end columns; if p1 lies left of p0 the loop does not run and the
        // count is 0.
        for (int x = p0[0]; x <= p1[0]; x++)
            if (image.getRGB(x, p0[1]) == color.getRGB())
                n++;
        return n;
    }

    /**
     * Reads only the first entry of the limit's value array, which is the whole answer when the
     * limit is the same for every sample.
     */
    static double value(ControlLimit limit) {
        return limit.getValue()[0];
    }

    @Test
    void xbarAndRCharts() {
        Chart chart = new Chart();
        // Index 0 is the mean chart and index 1 the range chart, as the cast and the checks below
        // rely on.
        ShewhartControlChart[] charts = XbarR.createCharts(chart, DATA);
        // Painting comes first, so the axes have their windows when onRow maps values to pixels.
        BufferedImage image = ChartPaintTest.paint(chart);
        XbarR xbar = (XbarR) charts[0];
        AxisXY axis = (AxisXY) xbar.getAxis();

        // grand mean 11.55, R-bar 2.6, A2 = 0.72851, D4 = 2.28202
        assertEquals(11.55, value(xbar.getCenterLine()), 1e-12);
        // A2 = 3 / (2.059 * 2) = 0.72851, so UCL = 11.55 + 1.89413 = 13.444 and LCL = 9.656.
        assertEquals(11.55 + 0.72851 * 2.6, value(xbar.getUpperControlLimit()), 1e-3);
        assertEquals(11.55 - 0.72851 * 2.6, value(xbar.getLowerControlLimit()), 1e-3);
        // R-bar = (3 + 3 + 3 + 2 + 2) / 5 = 2.6; D4(4) = 2.282 puts the range UCL near 5.933.
        assertEquals(2.6, value(charts[1].getCenterLine()), 1e-12);
        assertEquals(2.28202 * 2.6, value(charts[1].getUpperControlLimit()), 1e-3);
        // The thresholds ask only for a substantial run of matching pixels on the row, not a full
        // row.
        assertTrue(onRow(image, axis, 11.55, Color.green) > 200, "center line");
        assertTrue(onRow(image, axis, value(xbar.getUpperControlLimit()), Color.red) > 50, "UCL");
        // the R chart's lower limit, 2.6 (1 - 3 d3 / d2) < 0, is drawn at its minimum 0
        assertTrue(onRow(image, (AxisXY) charts[1].getAxis(), 0, Color.red) > 50, "LCL of R");

        // sigma = R-bar / d2 = 1.26275
        assertEquals(8 / (6 * 1.26275), xbar.capabilityIndexCp(8, 16), 1e-3);
        // Cpk takes the nearer specification limit: 11.55 - 8 = 3.55 beats 16 - 11.55 = 4.45,
        // giving 3.55 / 3.788 = 0.937, while Cp = 8 / 7.5765 = 1.056.
        assertEquals(3.55 / (3 * 1.26275), xbar.capabilityIndexCpk(8, 16), 1e-3);
    }

    @Test
    void xbarAndSCharts() {
        Chart chart = new Chart();
        ShewhartControlChart[] charts = XbarS.createCharts(chart, DATA);
        ChartPaintTest.paint(chart);

        // standard deviations 1.29099 1.41421 1.29099 0.81650 0.95743: S-bar 1.154025
        double sBar = 1.154025;
        assertEquals(sBar, value(charts[1].getCenterLine()), 1e-6);
        // A3(4) = 3 / (0.9213 * 2) = 1.6281, so the mean chart's UCL is 11.55 + 1.879 = 13.429.
        assertEquals(11.55 + 1.6281 * sBar, value(charts[0].getUpperControlLimit()), 1e-3);
        // B4(4) = 1 + 3 * sqrt(1 - 0.8488) / 0.9213 = 2.266, so the S chart's UCL is about 2.615.
        assertEquals(2.2660 * sBar, value(charts[1].getUpperControlLimit()), 1e-3);
        // Here sigma is estimated as S-bar / c4 = 1.2526, not from ranges, so Cp = 8 / 7.516 =
        // 1.064.
        assertEquals(8 / (6 * sBar / 0.9213), ((XbarS) charts[0]).capabilityIndexCp(8, 16), 1e-3);
    }

    @Test
    void rAndSCharts() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // A single sample size of 5 with four ranges gives R-bar = 20 / 4 = 5.
        RChart r = new RChart(axis, 5, new double[] {4, 6, 5, 5});
        // S chart of samples of 4 and 9: a step limit, B4(4) = 2.266, B4(9) = 1.761, B3(9) = 0.239
        SChart s = new SChart(new AxisXY(chart), new int[] {4, 9}, new double[] {1, 2});
        BufferedImage image = ChartPaintTest.paint(chart);

        // R-bar 5, D4(5) = 2.114; the negative lower limit is drawn at 0
        assertEquals(2.114 * 5, value(r.getUpperControlLimit()), 5e-3);
        // The stored value keeps its negative number; only the drawn line is held at 0.
        assertTrue(value(r.getLowerControlLimit()) < 0);
        // The row is looked up on the R chart's own axis.
        assertTrue(onRow(image, axis, 0, Color.red) > 50);
        assertArrayEquals(new double[] {2.266 * 1.5, 1.761 * 1.5}, s.getUpperControlLimit().getValue(), 2e-3);
        // B3(9) is positive, so the second sample keeps a lower limit above 0: 0.239 * 1.5 =
        // 0.3585.
        assertEquals(0.239 * 1.5, s.getLowerControlLimit().getValue()[1], 2e-3);
    }

    @Test
    void sChartsRejectSamplesOfOne() {
        // c4(1) and the standard deviation of one value are undefined
        AxisXY axis = new AxisXY(new Chart());
        // A sample size of one is rejected both when given as a count and when implied by
        // one-value samples.
        assertThrows(IllegalArgumentException.class, () -> new SChart(axis, 1, new double[] {1, 2}));
        assertThrows(IllegalArgumentException.class, () -> new XbarS(axis, new double[][] {{1}, {2}}));
    }

    @Test
    void pAndNpCharts() {
        // 21 defective units out of 6 * 50 = 300 give p-bar = 0.07.
        int[] defective = {2, 5, 3, 1, 4, 6};
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        PChart p = new PChart(axis, 50, defective);
        NpChart np = new NpChart(new AxisXY(chart), 50, defective);
        BufferedImage image = ChartPaintTest.paint(chart);

        // p-bar 0.07, sigma sqrt(0.07 * 0.93 / 50) = 0.036083
        assertEquals(0.07, value(p.getCenterLine()), 1e-12);
        assertEquals(0.07 + 3 * 0.036083, value(p.getUpperControlLimit()), 1e-5);
        // LCL = 0.07 - 0.10825 < 0, so the red line is drawn on the zero row.
        assertTrue(onRow(image, axis, 0, Color.red) > 50, "LCL at 0");
        // n p-bar 3.5, sigma sqrt(3.5 * 0.93) = 1.804162
        assertEquals(3.5 + 3 * 1.804162, value(np.getUpperControlLimit()), 1e-5);

        // The rejected inputs are tried on the axis of a separate chart.
        AxisXY other = new AxisXY(new Chart());
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new PChart(other, 50, new int[] {2, -1}));
        // The element index in the message counts from 0.
        assertEquals("The number of defects must not be negative, but element 1 is -1.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new PChart(other, 50, new double[] {0.5, 1.5}));
        assertEquals("A defect rate must be from 0 to 1, but element 1 is 1.5.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> new NpChart(other, 50, new int[] {-2}));
        assertEquals("The number of defective units must not be negative, but element 0 is -2.",
                e.getMessage());
    }

    @Test
    void cAndUCharts() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // c-bar = 21 / 6 = 3.5, and 3.5 - 3 * 1.871 is negative before the raise.
        CChart c = new CChart(axis, new int[] {2, 5, 3, 1, 4, 6});
        UChart u = new UChart(new AxisXY(chart), new double[] {1, 2, 1, 2}, new int[] {2, 5, 3, 6});
        BufferedImage image = ChartPaintTest.paint(chart);

        // c-bar 3.5; as c-bar <= 10 the lower limit is raised to the Poisson count nearest
        // P = Phi(-3) = 0.00135, which is 0 (P(X = 0) = exp(-3.5) = 0.030), plus 1
        assertEquals(3.5 + 3 * Math.sqrt(3.5), value(c.getUpperControlLimit()), 1e-12);
        // The raised lower bound is carried as the limit's minimum value, and that minimum is
        // drawn.
        assertEquals(1.0, c.getLowerControlLimit().getMinimumValue());
        assertTrue(onRow(image, axis, 1, Color.red) > 50, "LCL at 1");
        // u-bar = 16 defects / 6 units; one limit for each sample size
        double ubar = 16 / 6.0;
        // Samples of size 1 and 2 give UCLs of 2.667 + 4.899 = 7.566 and 2.667 + 3.464 = 6.131;
        // because the sizes repeat 1, 2, 1, 2, only the first two entries are compared.
        assertArrayEquals(new double[] {ubar + 3 * Math.sqrt(ubar), ubar + 3 * Math.sqrt(ubar / 2)},
                java.util.Arrays.copyOf(u.getUpperControlLimit().getValue(), 2), 1e-12);
        assertEquals(ubar, value(u.getCenterLine()), 1e-12);
    }

    @Test
    void customAndWecoLimits() {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // With autoscaling off and both windows fixed to [0, 4], the rows that onRow probes do not
        // depend on the data.
        axis.setAutoscaleInput(ChartNode.AUTOSCALE_OFF);
        axis.getAxisX().setWindow(0, 4);
        axis.getAxisY().setWindow(0, 4);
        ShewhartControlChart chart1 = new ShewhartControlChart(axis);
        chart1.setData(new double[] {1, 3, 2, 4, 2});
        // Each added limit gets its own colour and value; the blue one is a flat line at 3.5.
        ControlLimit custom = chart1.addControlLimit();
        custom.setValue(3.5);
        custom.setLineColor(Color.blue);
        ControlLimit floor = chart1.addControlLimit();
        floor.setValue(0.5);
        // The value 0.5 lies below the minimum of 1, so the line is drawn at 1, as the magenta
        // check confirms.
        floor.setMinimumValue(1);
        floor.setLineColor(Color.magenta);
        XbarR xbar = new XbarR(new AxisXY(chart), DATA);
        // The WECO limits come back ordered -2, -1, +1 and +2 sigma of the mean around the grand
        // mean, and each is drawn in yellow.
        ControlLimit[] weco = xbar.addWecoLimits();
        BufferedImage image = ChartPaintTest.paint(chart);

        assertTrue(onRow(image, axis, 3.5, Color.blue) > 200);
        assertTrue(onRow(image, axis, 1, Color.magenta) > 200, "clamped to its minimum");
        // sigma of the mean = R-bar / (d2 sqrt n) = 2.6 / (2.059 * 2) = 0.63137
        double[] expected = {11.55 - 2 * 0.63137, 11.55 - 0.63137, 11.55 + 0.63137, 11.55 + 2 * 0.63137};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], value(weco[i]), 1e-3);
            assertTrue(onRow(image, (AxisXY) xbar.getAxis(), expected[i], Color.yellow) > 200);
        }
    }

    @Test
    void aSetValueKeepsItsXWhenANewDefaultIsShorter() {
        Chart chart = new Chart();
        ShewhartControlChart control = new ShewhartControlChart(new AxisXY(chart));
        control.setData(new double[] {1, 3, 2, 4, 2});
        ControlLimit limit = control.addControlLimit();
        limit.setValue(new double[] {3, 3, 3.5, 3.5, 3.5});
        // The explicit five-point value must keep x = 0..4 even though the later default has only
        // three entries.
        limit.setDefaultValue(new double[] {1, 2, 3});
        ChartPaintTest.paint(chart);
        assertArrayEquals(new double[] {0, 1, 2, 3, 4}, limit.getX());
    }

    @Test
    void cuSumStatus() {
        // y has mean 2 and standard deviation 1, so H = 3; with target 1.5 and no slack,
        // C+ = 0 0 0.5 2 3.5 and C- = 0.5 1 0.5 0 0
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // Sample standard deviation: squared deviations 1 + 1 + 0 + 1 + 1 = 4, and 4 / 4 = 1, so
        // sigma is 1; the slack is 0.
        CuSumStatus cusum = new CuSumStatus(axis, new double[] {1, 1, 2, 3, 3}, 1.5, 0);
        cusum.addDataMarkers();
        BufferedImage image = ChartPaintTest.paint(chart);

        assertArrayEquals(new double[] {0, 0, 0.5, 2, 3.5}, cusum.getCPlus(), 1e-12);
        assertArrayEquals(new double[] {0.5, 1, 0.5, 0, 0}, cusum.getCMinus(), 1e-12);
        // NPlus counts consecutive periods with C+ above 0: zero for the first two, then 1, 2 and
        // 3.
        assertArrayEquals(new int[] {0, 0, 1, 2, 3}, cusum.getNPlus());
        assertEquals(3.0, value(cusum.getUpperControlLimit()), 1e-12);
        // bars of width 0.5 from each x: C+ at 3 is green, C+ at 4 has reached H and is red,
        // C- at 1 grows down
        assertEquals(Color.green, ChartPaintTest.at(image, axis, 3.25, 1));
        // C+ = 3.5 at x = 4 is at least H = 3, so that bar switches to red.
        assertEquals(Color.red, ChartPaintTest.at(image, axis, 4.25, 3.2));
        assertEquals(Color.green, ChartPaintTest.at(image, axis, 1.25, -0.5));

        // System.out is swapped for a buffer and restored in finally, so a failing print cannot
        // leave output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            cusum.print();
        } finally {
            System.setOut(out);
        }
        // \R splits on any line-break sequence, so the check works on any platform.
        String[] lines = text.toString().split("\\R");
        assertEquals("Tabular CuSum", lines[0]);
        // lines[6] holds the row for period 5, and its columns are compared after splitting on
        // runs of whitespace.
        assertArrayEquals(new String[] {"5", "3.0", "3.5", "3.0", "0.0", "0.0"}, lines[6].trim().split("\\s+"));
    }

    @Test
    void paretoChartWithCumulativeLine() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        // Counts of 5, 30, 50, 10 and 5 with at most 3 categories keep C, B and D in descending
        // order and pool A and E into Other as 5 + 5 = 10.
        ParetoChart pareto = new ParetoChart(axis, new String[] {"A", "B", "C", "D", "E"},
                new int[] {5, 30, 50, 10, 5}, 3, "Other");
        pareto.setFillColor(Color.blue);
        pareto.addCumulativeLine().setLineColor(Color.red);
        BufferedImage image = ChartPaintTest.paint(chart);

        // the three largest counts, then the other two pooled
        assertArrayEquals(new double[] {50, 30, 10, 10}, pareto.getBarData()[0][0]);
        assertArrayEquals(new String[] {"C", "B", "D", "Other"},
                (String[]) axis.getAxisX().getAxisLabel().getAttribute("Labels"));
        // Cumulative fractions of the total of 100: 50, 80, 90 and 100 percent.
        assertArrayEquals(new double[] {0.5, 0.8, 0.9, 1.0}, pareto.getCumulativeLine().getY(), 1e-12);
        // The first bar, height 50, covers (0.25, 45), while (0.75, 20) falls outside every bar
        // and shows the white background.
        assertEquals(Color.blue, ChartPaintTest.at(image, axis, 0.25, 45));
        assertEquals(Color.white, ChartPaintTest.at(image, axis, 0.75, 20));
        // the line from 50% to 80%, on the percent axis, crosses x = 1 at 65%
        int[] p = new int[2];
        // The cumulative line uses a separate axis in fraction units, so 65% is mapped as 0.65 on
        // that axis.
        pareto.getCumulativeAxis().mapUserToDevice(1, 0.65, p);
        int red = 0;
        for (int y = p[1] - 2; y <= p[1] + 2; y++)
            red += image.getRGB(p[0], y) == Color.red.getRGB() ? 1 : 0;
        // Exactly one red pixel in the five-pixel column means the line crosses there and is one
        // pixel thick.
        assertEquals(1, red);
    }

    @Test
    void paretoChartKeepsEachCategoryOfAtLeastTheFraction() throws Exception {
        ParetoChart pareto = new ParetoChart(new AxisXY(new Chart()),
                new String[] {"A", "B", "C", "D", "E"}, new int[] {5, 30, 50, 10, 5}, 0.1, "Other");
        // 10% of 100: C, B and D have at least 10 defects, A and E are pooled
        assertArrayEquals(new double[] {50, 30, 10, 10}, pareto.getBarData()[0][0]);
    }

    @Test
    void errorMessagesResolve() {
        AxisXY axis = new AxisXY(new Chart());
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new XbarR(axis, new double[][] {{1, 2}, {3}}));
        // Sample indices in messages count from 0, so sample 1 is the second, one-value sample.
        assertEquals("Sample 1 has 1 values; each sample must have from 2 to 50 values.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new RChart(axis, new int[] {5, 1}, new double[] {1, 2}));
        assertEquals("Each sample size must be at least 2, but sampleSize[1] is 1.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new UChart(axis, new double[] {1}, new int[] {1, 2}));
        assertEquals("The length of sizeSample, 1, must equal the length of numberDefects, 2.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new ParetoChart(axis, new String[] {"a"}, new int[] {1}, 1.5, "x"));
        assertEquals("The fraction of defects, 1.5, must be from 0 to 1.", e.getMessage());
        // every key the qc code uses
        ResourceBundle bundle = ResourceBundle.getBundle("com.telvovio.chart.qc.ErrorMessages");
        for (String key : new String[] {"ShewartControlChart.UpperControlLimit.Format",
            "ShewartControlChart.CenterLine.Format", "ShewartControlChart.LowerControlLimit.Format",
            "XbarR.Xbar.Title", "XbarR.R.Title", "XbarS.Xbar.Title", "XbarS.S.Title", "Length",
            "CuSumStatus.LengthX", "ShewhartControlChart.SampleSize.MinA",
            "ShewhartControlChart.SampleSize.MaxA", "ShewhartControlChart.SampleSize.MinB",
            "ShewhartControlChart.SampleSize.MaxB", "XbarR.SampleSize", "NegativeDefects",
            "NegativeDefective", "DefectRate", "UChart.SizeSample", "UChart.SizeSamples",
            "ParetoChart.MaximumFractionCategoriesPlotted", "ParetoChart.MaximumCategoriesPlotted"})
            assertFalse(bundle.getString(key).isEmpty(), key);
    }
}
