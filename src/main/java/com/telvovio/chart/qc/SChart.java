package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

/**
 * A chart of sample standard deviations. These pooled estimates of standard
 * deviation are used to monitor the variability of a process. The sample
 * standard deviation is shown as data indexed by the x-axis. By default, a
 * center line is added. By default, the lower control limit is set to zero.
 */
public class SChart extends ShewhartControlChart {

	// Static class initialization to check library
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = 4449449115793035095L;

	/**
	 * Create an S chart from raw data.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param rawData
	 *            Rows of raw data for S charts. Each of rawData[i] contains ni
	 *            measurements from process i.
	 */
	public SChart(AxisXY axis, double[][] rawData) {
		super(axis);
		int n = rawData.length;
		double[] s = new double[n];
		int[] sampleSize = new int[n];
		for (int i = 0; i < n; i++) {
			// Each row's sample standard deviation is one plotted point, and its length is that
			// sample's size.
			s[i] = Summary.sampleStandardDeviation(rawData[i]);
			sampleSize[i] = rawData[i].length;
		}
		createChart(sampleSize, s);
	}

	/**
	 * Create an S chart with a constant sample size.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param sampleSize
	 *            A constant sample size for each sample.
	 * @param s
	 *            Vector of group standard deviations.
	 */
	public SChart(AxisXY axis, int sampleSize, double[] s) {
		super(axis);
		createChart(new int[] { sampleSize }, s);
	}

	/**
	 * Create an S chart.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the chart is added.
	 * @param sampleSize
	 *            The sample size or an array of sample sizes
	 * @param s
	 *            Vector of group standard deviations.
	 */
	public SChart(AxisXY axis, int[] sampleSize, double[] s) {
		super(axis);
		// Check arguments
		if (s.length != sampleSize.length) {
			// Here one deviation is required per sample size; the other constructors pass a single
			// common size.
			Messages
					.throwIllegalArgumentException(
							"com.telvovio.chart.qc",
							"Length",
							new Object[] { "s", new Integer(s.length),
									"sampleSize", new Integer(sampleSize.length) });
		}
		createChart(sampleSize, s);
	}

	// ---- Chart creation code
	private void createChart(int[] sampleSize, double[] s) {
		// Sizes must be at least 2. There is no upper bound because c4 is computed rather than
		// read from a table.
		checkSampleSize(sampleSize, 2, Integer.MAX_VALUE);

		// Check for all the same
		int[] c = super.checkForConstantSampleSize(sampleSize);

		setData(s);

		// The center line is the mean of the given deviations.
		double avg = Summary.mean(s);

		setCenter(avg);
		setSampleSize(c);
		addUpperControlLimit();
		addCenterLine();
		// The lower limit has a minimum of zero, since a standard deviation is never negative.
		addLowerControlLimit().setMinimumValue(0);

		prePaint();
	}

	// ---- Pre-paint code
	/**
	 * Prepare for drawing
	 */
	@Override
	public void prePaint() {
		ComputeSigma compute = new ComputeSigma() {
			public double computeSigma(double sBar, int ss) {
				// The sigma of s is sBar * sqrt(1 - c4^2) / c4. Example: for size 2, c4 ≈ 0.7979
				// and sqrt(1 - 0.6366) ≈ 0.6028, so sigma ≈ 0.7555 * sBar.
				double c = c4(ss);
				return sBar * Math.sqrt(1 - c * c) / c;
			}
		};
		setupControlLimits(compute);
	}
}
