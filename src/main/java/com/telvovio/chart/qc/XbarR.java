package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.stat.Summary;

/**
 * XbarR provides pair of linked six pack charts.
 * The plots are Xbar charts (graph of sample means) and R charts (graph of sample ranges).
 */
public class XbarR extends ShewhartControlChart {

    private static final long serialVersionUID = 4607080975047811571L;

    /**
     * @serial
     */
    private static final int check = Messages.check(1);

    /**
     * Returns two linked six pack charts based on a two-dimensional array of sample data.
     *
     * @param chart container for two returned charts.
     *
     * @param data A "nSamples" by "sampleSize" two-dimensional array of sample data to be plotted.
     *
     * @return An array containing two charts: an Xbar plot (index 0) and an R plot (index 1).
     */

    public static ShewhartControlChart[] createCharts(Chart chart, double[][] data) {
        // Each plot gets its own AxisXY on the same Chart so the Xbar and R plots can sit in
        // separate viewports of one drawing.
        AxisXY axis1 = new AxisXY(chart);
        ShewhartControlChart xbarPlot = new XbarR(axis1, data);
        AxisXY axis2 = new AxisXY(chart);
        ShewhartControlChart rPlot = new RChart(axis2, data);
        // This replaces any layout set before: both plots span 0.2 to 0.9 horizontally, with the
        // Xbar plot in the band 0.1 to 0.4 and the R plot in 0.5 to 0.8.
        formatCombos(axis1, axis2);
        // The order is part of the contract: index 0 is always the Xbar plot, index 1 the R plot.
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = rPlot;
        return plots;
    }

    /**
     * Returns two linked six pack charts based on a single sample size, sample means, and
     * sample ranges.
     *
     * @param chart container for two returned charts.
     *
     * @param sampleSize  comon sample size.
     *
     * @param means A nSamples array of sample means. They are plotted in the Xbar plot.
     *
     * @param ranges A nSamples array of sample ranges. These rs are plotted in the R
     * plot.
     *
     * @return An array containing two charts: an Xbar plot (index 0) and an R plot (index 1).
     */

    public static ShewhartControlChart[] createCharts(Chart chart, int sampleSize, double[] means, double[] ranges) {
        AxisXY axis1 = new AxisXY(chart);
        ShewhartControlChart xbarPlot = new XbarR(axis1, sampleSize, means, ranges);
        AxisXY axis2 = new AxisXY(chart);
        ShewhartControlChart rPlot = new RChart(axis2, sampleSize, ranges);
        formatCombos(axis1, axis2);
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = rPlot;
        return plots;
    }

    /**
     * Returns two linked six pack charts based on arrays of sample sizes, sample means, and
     * sample ranges. Unlike other XbarR methods, the sample size can vary here from sample
     * to sample.
     *
     * @param chart container for two returned charts.
     *
     * @param sampleSizes A nSamples array of sample sizes for each of the samples plotted.
     *
     * @param means A nSamples array of sample means. They are plotted in the Xbar plot.
     *
     * @param ranges A nSamples array of sample ranges. The sample ranges are plotted in the
     * R plot.
     *
     * @return An array containing two charts: an Xbar plot (index 0) and an R plot (index 1).
     */

    public static ShewhartControlChart[] createCharts(Chart chart, int[] sampleSizes, double[] means, double[] ranges) {
        // This variable-size variant lays the axes out itself instead of calling formatCombos,
        // using the bands 0.1 to 0.45 and 0.55 to 0.9, and sets no x-axis titles or formats.
        AxisXY axis1 = new AxisXY(chart);
        axis1.setViewport(0.2, 0.9, 0.1, 0.45);
        String label = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarR.Xbar.Title");
        axis1.getAxisY().getAxisTitle().setTitle(label);
        ShewhartControlChart xbarPlot = new XbarR(axis1, sampleSizes, means, ranges);
        AxisXY axis2 = new AxisXY(chart);
        axis2.setViewport(0.2, 0.9, 0.55, 0.9);
        String label2 = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarR.R.Title");

        axis2.getAxisY().getAxisTitle().setTitle(label2);
        ShewhartControlChart rPlot = new RChart(axis2, sampleSizes, ranges);
        ShewhartControlChart[] plots = new ShewhartControlChart[2];
        plots[0] = xbarPlot;
        plots[1] = rPlot;
        return plots;
    }

    /**
     * Lays out the two axes of a combined chart.
     * @param axis1 the axis of the Xbar chart.
     * @param axis2 the axis of the R chart.
     */
    private static void formatCombos(AxisXY axis1, AxisXY axis2) {
        axis1.setViewport(0.2, 0.9, 0.1, 0.4);
        axis1.getAxisX().getAxisTitle().setTitle("Sample Number");
        // The "0" pattern prints sample numbers as whole numbers.
        axis1.getAxisX().getAxisLabel().setTextFormat("0");

        String label = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarR.Xbar.Title");
        axis1.getAxisY().getAxisTitle().setTitle(label);

        axis2.setViewport(0.2, 0.9, 0.5, 0.8);
        axis2.getAxisX().getAxisTitle().setTitle("Sample Number");
        axis2.getAxisX().getAxisLabel().setTextFormat("0");

        String label2 = Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarR.R.Title");
        axis2.getAxisY().getAxisTitle().setTitle(label2);
    }

    /**
     * Constructor. Create an Xbar chart using raw data. Sample sizes must be between 2 and 50.
     *
     * @param axisXY axisXY
     * @param data raw data.
     */
    public XbarR(AxisXY axisXY, double[][] data) {
        super(axisXY);
        // Each row of data is one sample, and rows may differ in length.
        final int nSamples = data.length;
        final int[] sampleSizes = new int[nSamples];
        final double[] means = new double[nSamples];
        for (int i = 0; i < nSamples; i++) {
            final int n = data[i].length;
            sampleSizes[i] = n;
            // Checking row by row lets the message name the offending sample index i and its size
            // n.
            if (n < 2 || n > 50) {
                Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "XbarR.SampleSize", new Object[]{
                new Integer(i), new Integer(n)
                });

            }
        }
        checkSampleSize(sampleSizes, 2, 50);
        double rBarSum = 0.0;
        for (int i = 0; i < nSamples; i++) {
            means[i] = Summary.mean(data[i]);
            // After the size check every row has at least two values, so element 0 exists. The
            // range is highest minus lowest, so {3, 7, 5} gives 4.
            double lowest = data[i][0];
            double highest = data[i][0];
            for (int j = 1; j < data[i].length; j++) {
                lowest = Math.min(lowest, data[i][j]);
                highest = Math.max(highest, data[i][j]);
            }
            rBarSum += highest - lowest;
        }
        // R-bar is the mean of the per-sample ranges, so ranges 4 and 6 give 5.
        createChart(sampleSizes, means, rBarSum / (double) nSamples);
    }

    /**
     * Constructor.
     * @param vg     the axis to which the chart is added.
     * @param sampleSize common sample size.
     * @param means mean of samples.
     * @param ranges range of samples.
     */
    public XbarR(AxisXY vg, int sampleSize, double[] means, double[] ranges) {
        super(vg);
        // A length mismatch throws IllegalArgumentException, naming both lengths.
        if (means.length != ranges.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "range", new Integer(
                    ranges.length)});
        }
        // The single sample size becomes a one-element array. Only the mean of the ranges is kept.
        createChart(new int[]{sampleSize}, means, Summary.mean(ranges));
    }

    /**
     * Constructor.
     * @param vg     the axis to which the chart is added.
     * @param sampleSizes sample sizes.
     * @param means mean of samples.
     * @param ranges range of samples.
     */
    public XbarR(AxisXY vg, int[] sampleSizes, double[] means, double[] ranges) {
        super(vg);
        if (means.length != ranges.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "range", new Integer(
                    ranges.length)});
        }
        // Every sample needs its own size. Each size is range-checked later in createChart.
        if (means.length != sampleSizes.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length", new Object[]{"xbar", new Integer(means.length), "sampleSize", new Integer(
                    sampleSizes.length)});
        }
        createChart(sampleSizes, means, Summary.mean(ranges));
    }

    /**
     * Final setup.
     * @param sampleSizes sample sizes.
     * @param means mean of samples.
     * @param rBar R-bar value.
     */
    private void createChart(int[] sampleSizes, double[] means, double rBar) {
        // Sizes are checked again here because the constructors that take means and ranges pass
        // them through unchecked.
        checkSampleSize(sampleSizes, 2, 50);
        final int[] sampleSize = checkForConstantSampleSize(sampleSizes);
        // Data, R-bar, center and size must all be set before the limit lines are added and
        // prePaint runs, since prePaint reads R-bar. The center is the grand mean, so means 10, 12
        // and 14 give 12.
        setData(means);
        setRbar(rBar);
        setCenter(Summary.mean(means));
        setSampleSize(sampleSize);

        addUpperControlLimit();
        addCenterLine();
        addLowerControlLimit();
        prePaint();
    }

    /**
     * Prepaint.
     */
    @Override
    public void prePaint() {
        final double rBar = getRbar();
        // R-bar is captured when prePaint runs, so a later setRbar affects the limits only after
        // prePaint runs again. For example, R-bar 6 with a divisor of 2 and n = 9 gives sigma 6 /
        // (2 * 3) = 1.
        setupControlLimits(new ComputeSigma() {
            public double computeSigma(double columnCenter, int n) {
                double s = rBar / (d2[n] * Math.sqrt(n));
                return s;
            }
        });
    }

    /**
     * Compute Cp. This "capability index" is the width of the specification interval
     * divided by the estimate of the process standard deviation, 6 standard deviations.
     * @param lowerSpecificationLimit lowerSpecificationLimit.
     * @param upperSpecificationLimit upperSpecificationLimit.
     * @return Cp.
     */
    public double capabilityIndexCp(double lowerSpecificationLimit, double upperSpecificationLimit) {
        // Unlike computeSigma, this sigma is not divided by sqrt(n). The mean sample size stands
        // in for varying sizes. With limits 4 and 16 and sigma 2, Cp is 12 / 12 = 1.
        final double sigma = getRbar() / d2(getMeanSampleSize());
        return (upperSpecificationLimit - lowerSpecificationLimit) / (6.0 * sigma);
    }

    /**
     * Compute Cpk.
     * This "capability index" is a modification of Cp.
     * Because it divides by 3 times the estimate of the standard deviation,
     * the value returned is ≤ Cp.
     * It is the minimum of the differences between the process center line and the
     * two specification limits
     * divided by 3 times the estimate of the process standard deviation.
     * @param lowerSpecificationLimit lowerSpecificationLimit.
     * @param upperSpecificationLimit upperSpecificationLimit.
     * @return Cpk.
     */
    public double capabilityIndexCpk(double lowerSpecificationLimit, double upperSpecificationLimit) {
        final double center = getCenter();
        final double columnCenter = getMeanSampleSize();
        final double sigma = getRbar() / d2(columnCenter);
        // Only the nearer limit counts. With center 12, limits 4 and 16 and sigma 2, this gives
        // min(4, 8) / 6 ≈ 0.67. The result is negative when the center lies outside the limits.
        return Math.min(upperSpecificationLimit - center, center - lowerSpecificationLimit) / (3.0 * sigma);
    }

    /**
     * Return R_bar.
     * @return R_bar.
     */
    public double getRbar() {
        // This is 0.0 until setRbar runs, and a zero R-bar makes sigma zero, so the capability
        // indices become infinite.
        return getDoubleAttribute("Rbar", 0.0);
    }

    /**
     * Set R_bar.
     * @param rBar R_bar.
     */
    public void setRbar(double rBar) {
        setAttribute("Rbar", new Double(rBar));
    }

}
