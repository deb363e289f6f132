package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

/**
 * A range chart. The range, R, is the difference between the
 * maximum and minimum values in each group. By default, a center line is
 * added. By default, the lower control limit is set to zero.
 * 
 */
public class RChart extends ShewhartControlChart {

	// Static class initialization to check library
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = 6141415006860474108L;

	/**
	 * Create an R chart.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param rawData
	 *            Rows of raw data for R charts. Each of rawData[i]
	 *            contains ni measurements from process i.
	 */
	public RChart(AxisXY axis, double[][] rawData) {
		// Each row's range is its maximum minus its minimum, and the row length becomes that
		// sample's size.
		super(axis);
		int n = rawData.length;
		double[] r = new double[n];
		int[] sampleSize = new int[n];
		for (int i = 0; i < n; i++) {
			sampleSize[i] = rawData[i].length;
			r[i] = Summary.maximum(rawData[i]) - Summary.minimum(rawData[i]);
		}
		createChart(sampleSize, r);
	}

	/**
	 * Create an R chart.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param sampleSize
	 *            The common sample size.
	 * @param r
	 *            The sample ranges.
	 */
	public RChart(AxisXY axis, int sampleSize, double[] r) {
		super(axis);
		createChart(new int[] { sampleSize }, r);
	}

	/**
	 * Create an R chart.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param sampleSize
	 *            The sample size is a vector of lengths that must all be equal.
	 * @param r
	 *            The sample ranges.
	 */
	public RChart(AxisXY axis, int[] sampleSize, double[] r) {
		super(axis);
		createChart(sampleSize, r);
	}

	// ---- Chart creation code
	private void createChart(int[] sampleSize, double[] r) {
		// Sizes below 2 or above d2.length - 1 (which is 50) are rejected. d2 and d3 hold NaN at
		// indexes 0 and 1 and have no entries past 50.
		checkSampleSize(sampleSize, 2, d2.length - 1);
		// Equal sizes collapse to one value, so a single set of limits is drawn instead of one
		// value per sample.
		super.setSampleSize(super.checkForConstantSampleSize(sampleSize));
		setData(r);
		double c = Summary.mean(r);
		// The center is the mean range. It and the sample size must be set before prePaint reads
		// them.
		setCenter(c);

		addUpperControlLimit();
		addCenterLine();
		// The lower limit gets a minimum of zero, since a range is never negative.
		addLowerControlLimit().setMinimumValue(0);

		prePaint();
	}

	// ---- Pre-paint code
	/**
	 * Prepare ControlLimit(s) for drawing
	 */
	@Override
	public void prePaint() {
		ComputeSigma compute = new ComputeSigma() {
			public double computeSigma(double c, int n) {
				// The sigma of the range is center * d3[n] / d2[n]. Example: n = 5 with center 10
				// gives 10 * 0.86414 / 2.32599 ≈ 3.715, so the upper limit is about 21.15.
				return c * d3[n] / d2[n];
			}
		};
		setupControlLimits(compute);
	}
}
