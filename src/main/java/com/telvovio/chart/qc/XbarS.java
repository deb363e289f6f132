package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.stat.Summary;

/**
 * XbarS provides a pair of linked charts.
 * The plots are Xbar charts (graph of sample means) and S charts (graph of sample standard deviations).
 */
public class XbarS extends ShewhartControlChart {
    private static final long serialVersionUID = -1317883473446180319L;
    /**
     * @serial static.
     */
    private static final int check = Messages.check(1);

    /**
     * create Charts.
     * @param chart chart.
     * @param data data.
     * @return ShewhartControlChart array.
     */
    public static ShewhartControlChart[] createCharts(Chart chart, double[][] data) {
        AxisXY axis1 = new AxisXY(chart);
        ShewhartControlChart xbarPlot = new XbarS(axis1, data);
        AxisXY axis2 = new AxisXY(chart);
        // The S plot is built from the same raw data as the Xbar plot, on its own axis.
        ShewhartControlChart sPlot = new SChart(axis2, data);
        formatCombos(axis1, axis2);
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = sPlot;
        return plots;
    }

    /**
     * createCharts.
     * @param chart container for the two returned charts.
     * @param sampleSize int.
     * @param means double[].
     * @param ranges double[].
     * @return a ShewhartControlChart array.
     */
    public static ShewhartControlChart[] createCharts(Chart chart, int sampleSize, double[] means, double[] ranges) {
        AxisXY axis1 = new AxisXY(chart);
        ShewhartControlChart xbarPlot = new XbarS(axis1, sampleSize, means, ranges);
        AxisXY axis2 = new AxisXY(chart);
        ShewhartControlChart sPlot = new SChart(axis2, sampleSize, ranges);
        formatCombos(axis1, axis2);
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = sPlot;
        return plots;
    }

    /**
     * formatCombos.
     * @param axis1 first.
     * @param axis2 2nd.
     */
    private static void formatCombos(AxisXY axis1, AxisXY axis2) {
        // Both plots span 0.2 to 0.9 horizontally, with the Xbar plot in the band 0.1 to 0.4 and
        // the S plot in 0.5 to 0.8.
        axis1.setViewport(0.2, 0.9, 0.1, 0.4);
        axis1.getAxisX().getAxisTitle().setTitle("Sample Number");
        axis1.getAxisX().getAxisLabel().setTextFormat("0");

        String label = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.Xbar.Title");
        axis1.getAxisY().getAxisTitle().setTitle(label);

        axis2.setViewport(0.2, 0.9, 0.5, 0.8);
        axis2.getAxisX().getAxisTitle().setTitle("Sample Number");
        axis2.getAxisX().getAxisLabel().setTextFormat("0");

        String label2 = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.S.Title");
        axis2.getAxisY().getAxisTitle().setTitle(label2);
    }

    /**
     * createCharts.
     * @param chart container for the two returned charts.
     * @param sampleSize int[].
     * @param means double[].
     * @param ranges double[].
     * @return a ShewhartControlChart array.
     */
    public static ShewhartControlChart[] createCharts(Chart chart, int[] sampleSize, double[] means, double[] ranges) {
        // This variant lays the axes out itself, in the bands 0.1 to 0.45 and 0.55 to 0.9, and
        // sets no x-axis titles or formats.
        AxisXY axis1 = new AxisXY(chart);
        axis1.setViewport(0.2, 0.9, 0.1, 0.45);
        String label = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.Xbar.Title");
        axis1.getAxisY().getAxisTitle().setTitle(label);

        ShewhartControlChart xbarPlot = new XbarS(axis1, sampleSize, means, ranges);
        AxisXY axis2 = new AxisXY(chart);
        axis2.setViewport(0.2, 0.9, 0.55, 0.9);
        axis2.getAxisY().getAxisTitle().setTitle("Standard Deviations");
        ShewhartControlChart sPlot = new SChart(axis2, sampleSize, ranges);
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = sPlot;
        return plots;
    }

    /**
     * Constructor.
     * @param axis axis.
     * @param data data.
     */
    public XbarS(AxisXY axis, double[][] data) {
        super(axis);
        final int nSamples = data.length;
        final int[] sampleSizes = new int[nSamples];
        final double[] means = new double[nSamples];
        final double[] s = new double[nSamples];
        // No size check happens here, and createChart accepts any size of at least 2.
        for (int i = 0; i < nSamples; i++) {
            sampleSizes[i] = data[i].length;
            means[i] = Summary.mean(data[i]);
            s[i] = Summary.sampleStandardDeviation(data[i]);
        }

        // W-bar is the mean of the per-sample standard deviations, so 1.5 and 2.5 give 2.0.
        createChart(sampleSizes, means, Summary.mean(s));
    }

    /**
     * Constructor.
     * @param axisXY axis.
     * @param sampleSize sampleSize.
     * @param means a mean of this group.
     * @param ranges a range of this group.
     */
    public XbarS(AxisXY axisXY, int sampleSize, double[] means, double[] ranges) {
        super(axisXY);
        // The values passed as ranges are used as per-sample standard deviations. Only their mean
        // is stored as W-bar.
        if (means.length != ranges.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "w", new Integer(
                    ranges.length)});
        }
        createChart(new int[]{sampleSize}, means, Summary.mean(ranges));
    }

    /**
     * Constructor.
     * @param axis axis.
     * @param sampleSize sampleSize.
     * @param means a mean of this group.
     * @param ranges a range of this group.
     */
    public XbarS(AxisXY axis, int[] sampleSize, double[] means, double[] ranges) {
        super(axis);
        if (means.length != ranges.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "w", new Integer(
                    ranges.length)});
        }
        if (means.length != sampleSize.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "sampleSize", new Integer(
                    sampleSize.length)});
        }

        createChart(sampleSize, means, Summary.mean(ranges));
    }

    /**
     * Creates the chart.
     * @param n sample Sizes.
     * @param means means.
     * @param wBar wbar.
     */
    private void createChart(int[] n, double[] means, double wBar) {
        // This allows any size from 2 upward, with no upper bound, unlike the 2 to 50 range that XbarR enforces.
        checkSampleSize(n, 2, Integer.MAX_VALUE);
        int[] sampleSize = checkForConstantSampleSize(n);

        setData(means);
        setWbar(wBar);
        setCenter(Summary.mean(means));
        setSampleSize(sampleSize);

        addUpperControlLimit();
        addCenterLine();
        addLowerControlLimit();
        prePaint();
    }

    /**
     * prePaint.
     */
    @Override
    public void prePaint() {
        final double wBar = getWbar();
        setupControlLimits(new ComputeSigma() {
            // For example, W-bar 2 with c4 giving 0.8 and n = 4 yields sigma 2 / (0.8 * 2) = 1.25.
            public double computeSigma(double columnCenter, int n) {
                final double c4n = c4(n);
                double s = wBar / (c4n * Math.sqrt(n));
                return s;
            }
        });
    }

    /**
     * capabilityIndexCp.
     * @param lowerSpecificationLimit lowerSpecificationLimit. 
     * @param upperSpecificationLimit upperSpecificationLimit.
     * @return Cp value.
     */
    public double capabilityIndexCp(double lowerSpecificationLimit, double upperSpecificationLimit) {
        final double columnCenter = getMeanSampleSize();
        // c4 receives the mean sample size as a double, so a fractional average size can reach it.
        final double sigma = getWbar() / c4(columnCenter);
        return (upperSpecificationLimit - lowerSpecificationLimit) / (6.0 * sigma);
    }

    /**
     * capabilityIndexCpk.
     * @param lowerSpecificationLimit lowerSpecificationLimit. 
     * @param upperSpecificationLimit upperSpecificationLimit.
     * @return Cpk value.
     */
    public double capabilityIndexCpk(double lowerSpecificationLimit, double upperSpecificationLimit) {
        final double center = getCenter();
        final double columnCenter = getMeanSampleSize();
        final double sigma = getWbar() / c4(columnCenter);
        return Math.min(upperSpecificationLimit - center, center - lowerSpecificationLimit) / (3.0 * sigma);
    }

    /**
     * getWbar.
     * @return wBar.
     */
    public double getWbar() {
        // This is 0.0 until setWbar runs, which makes the capability indices infinite.
        return getDoubleAttribute("Wbar", 0.0);
    }

    /**
     * setWbar.
     * @param wBar wBar.
     */
    public void setWbar(double wBar) {
        setAttribute("Wbar", new Double(wBar));
    }

}
