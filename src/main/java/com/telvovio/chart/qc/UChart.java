package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

import java.util.Iterator;
import java.util.List;

/**
 * A chart of mean defect counts for quality control.
 * This chart is for counts of defects or defectives.
 * Grouped samples are examined.
 * The sample means are shown as data points and connected with lines. By default,
 * a center line is added. By default, the lower control limit is set to zero.
 *
 */
public class UChart extends ShewhartControlChart {

	// Static class initialization to check library
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = -3188381276916825773L;

	/**
	 * Create a U chart with a common sample size.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the <code>UChart</code> is added.
	 * @param sizeSample
	 *            The size of each sample.
	 * @param numberDefects
	 *            Count of defects or defectives per sample.
	 */
	public UChart(AxisXY axis, double sizeSample, int[] numberDefects) {
		super(axis);
		// The size must be positive because each count is divided by it.
		if (sizeSample <= 0) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"UChart.SizeSample", new Object[] { new Double(sizeSample) });
		}
		createChart(new double[] { sizeSample }, numberDefects);
	}

	/**
	 * Create a U chart with a sample size for each sample.
	 * 
	 * @param axis
	 *            <code>AxisXY</code> to which the <code>UChart</code> is added.
	 * @param sizeSample
	 *            The sample sizes for each defect.
	 * @param numberDefects
	 *            Count of defects or defectives per sample. Note: The length of
	 *            numberDefects must match that of sizeSample.
	 */
	public UChart(AxisXY axis, double[] sizeSample, int[] numberDefects) {
		super(axis);
		// Check arguments
		if (sizeSample.length != numberDefects.length) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length",
					new Object[] { "sizeSample", new Integer(sizeSample.length),
							"numberDefects", new Integer(numberDefects.length) });
		}
		// Each size must be positive because its count is divided by it.
		for (int i = 0; i < sizeSample.length; i++) {
			if (sizeSample[i] <= 0) {
				Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
						"UChart.SizeSamples",
						new Object[] { new Integer(i), new Double(sizeSample[i]) });
			}
		}
		createChart(sizeSample, numberDefects);
	}

	// ---- Chart creation code
	private void createChart(double[] sizeSample, int[] numberDefects) {
		// Check more arguments - defects must be non-negative
		for (int i = 0; i < numberDefects.length; i++) {
			// Counts must be zero or more.
			if (numberDefects[i] < 0) {
				Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
						"NegativeDefects", new Object[] { new Integer(i),
								new Integer(numberDefects[i]) });
			}
		}

		// Everything is OK, continue...
		int n = numberDefects.length;
		double[] y = new double[n];
		int ss = sizeSample.length;
		// A single size is shared by all samples; otherwise sizes pair with counts by index.
		if (ss == 1) {
			for (int i = 0; i < n; i++) {
				y[i] = numberDefects[i] / sizeSample[0];
			}
		} else {
			for (int i = 0; i < n; i++) {
				y[i] = numberDefects[i] / sizeSample[i];
			}
		}
		setData(y);

		double average = mean(numberDefects);
		// The center is the mean count over the mean size, not the mean of the per-sample rates.
		// Example: counts {3, 3} with sizes {1, 3} give rates 3 and 1 (mean 2), but center = 3 / 2
		// = 1.5.
		double center = average / Summary.mean(sizeSample);
		setCenter(center);

		// The sizes are kept under "SizeSample" rather than through setSampleSize, which takes
		// ints. prePaint reads them back from there.
		setAttribute("SizeSample", sizeSample);

		addUpperControlLimit();
		addCenterLine();
		// The lower limit has a minimum of zero, since a defect rate is never negative.
		addLowerControlLimit().setMinimumValue(0);

		prePaint();

	}

	// ---- Pre-paint code
	/**
	 * Prepare for drawing
	 */
	@Override
	public void prePaint() {

		// Get center & sampleSize
		double c = getCenter();
		double[] sampleSize = (double[]) getAttribute("SizeSample");

		// Create limits
		List limits = getControlLimits();
		int n_limits = limits.size();

		int n = sampleSize.length;
		if (n == 1) { // Default value
			// Sigma is sqrt(c / size). Example: c = 2 with size 8 gives sigma 0.5, so the 3-sigma
			// limits are 3.5 and 0.5.
			double sigma = Math.sqrt(c / sampleSize[0]);
			for (Iterator iter = limits.iterator(); iter.hasNext();) {
				ControlLimit cl = (ControlLimit) iter.next();
				cl.setDefaultValue(c + cl.getControlLimit() * sigma);
			}
		} else { // Variable value

			// With several sizes, each limit gets one value per sample. This mirrors
			// setupControlLimits but works from double sizes.
			ControlLimit[] cl = (ControlLimit[]) limits
					.toArray(new ControlLimit[n_limits]);

			// Create array to use for variable control limits
			double[][] limit = new double[n_limits][n];

			// Initialize array of factors
			double[] factor = new double[n_limits];
			for (int i = 0; i < n_limits; i++) {
				factor[i] = cl[i].getControlLimit();
			}

			// Compute variable control limits for each limit and for each
			// measurement
			for (int i = 0; i < n; i++) {
				double sigma = Math.sqrt(c / sampleSize[i]);
				for (int j = 0; j < n_limits; j++) {
					limit[j][i] = c + factor[j] * sigma;
				}
			}

			// Set default limit from variable limits
			for (int i = 0; i < n_limits; i++) {
				cl[i].setDefaultValue(limit[i]);
			}
		}

		ControlLimit centerLine = getCenterLine();
		centerLine.setDefaultValue(c);
	}
}
