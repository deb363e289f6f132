package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.Axis1D;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Bar;
import com.telvovio.chart.Chart;
import com.telvovio.chart.Data;
import com.telvovio.stat.Sort;

/**
 * 
 * A Pareto chart
 * 
 */

public class ParetoChart extends Bar {

	// Static class initialization to check library
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = 8278913985509829048L;

	/**
	 * Create a <code>ParetoChart</code> with one bar for each defect.
	 * 
	 * @param axis
	 *            The <code>AxisXY</code> for which the <code>ParetoChart</code> is to be created. The
	 *            vertical axis must be on the left and the vertical axis labels
	 *            should represent counts rather than percents.
	 * @param labels
	 *            The names of the defects reported in
	 *            <code>numberDefects</code>.
	 * @param numberDefects
	 *            The number of times each defect was observed.
	 * @exception java.lang.CloneNotSupportedException
	 *                Thrown if a <code>Clone</code> operation is needed and is
	 *                unsupported.
	 */
	public ParetoChart(AxisXY axis, String[] labels, int[] numberDefects)
			throws CloneNotSupportedException {
		// Passing numberDefects.length as the maximum keeps every category as its own bar, so no
		// pooled bar is added and otherLabel may be null.
		this(axis, labels, numberDefects, numberDefects.length, null);
	}

	/**
	 * Create a <code>ParetoChart</code> with one bar for each defect.
	 * Optionally, provide a minimal fraction of all defects for which there
	 * should be a corresponding category.
	 * 
	 * @param axis
	 *            The <code>AxisXY</code> for which the <code>ParetoChart</code> is to be created. The
	 *            vertical axis must be on the left and the vertical axis labels
	 *            should represent counts rather than percents.
	 * @param labels
	 *            The names of the defects reported in
	 *            <code>numberDefects</code>.
	 * @param numberDefects
	 *            The number of times each defect was observed.
	 * @param fraction
	 *            The fraction of total defects required for the category to be
	 *            plotted under its own label. Defects with lower frequencies
	 *            are consolidated under the label <code>otherLabel</code>.
	 * @param otherLabel
	 *            The label for the category of all less frequent defects.
	 * @exception java.lang.CloneNotSupportedException
	 *                Thrown if a <code>Clone</code> operation is needed and is
	 *                unsupported.
	 */
	public ParetoChart(AxisXY axis, String[] labels, int[] numberDefects,
			double fraction, String otherLabel)
			throws java.lang.CloneNotSupportedException {
		this(axis, labels, numberDefects, computeMaximumCategoriesPlotted(
				numberDefects, fraction), otherLabel);
	}

	/**
	 * Turns a fraction of the total into a count of leading categories. Counts are sorted
	 * descending and the index of the first count below total * fraction is returned. Example:
	 * counts {50, 30, 15, 5} with fraction 0.2 give a threshold of 20. Since 15 < 20 at index 2,
	 * two categories are plotted alone and the other two are pooled.
	 */
	private static int computeMaximumCategoriesPlotted(int[] numberDefects,
			double fraction) throws CloneNotSupportedException {
		// The fraction must lie in [0, 1]; anything else throws IllegalArgumentException.
		if ((fraction < 0.0) || (fraction > 1.0)) {
			Messages
					.throwIllegalArgumentException(
							"com.telvovio.chart.qc",
							"ParetoChart.MaximumFractionCategoriesPlotted",
							new Object[] { new Double(fraction) });
		}
		// The clone keeps the caller's array in its original order, because Sort.descending sorts
		// in place.
		int[] sortedData = (int[]) numberDefects.clone();
		Sort.descending(sortedData);
		int total = 0;
		for (int i = 0; i < sortedData.length; i++) {
			total += sortedData[i];
		}
		for (int i = 0; i < sortedData.length; i++) {
			// A category is kept when its own count is at least total * fraction. With fraction 0,
			// every category is kept. If all counts are zero, total is 0 and no count is below
			// it, so every category is kept.
			if (sortedData[i] < total * fraction) {
				return i;
			}
		}
		return sortedData.length;
	}

	/**
	 * Create a <code>ParetoChart</code> with one bar for each defect.
	 * Optionally, consolidate less frequent defects.
	 * 
	 * @param axis
	 *            The <code>AxisXY</code> for which the <code>ParetoChart</code> is to be created. The
	 *            vertical axis must be on the left and the vertical axis labels
	 *            should represent counts rather than percents
	 * @param labels
	 *            The names of the defects reported in
	 *            <code>numberDefects</code>.
	 * @param numberDefects
	 *            The number of times each defect was observed.
	 * @param maximumCategoriesPlotted
	 *            The maximum number of categories to be plotted individually.
	 *            More frequent categories are shown as individual bars and
	 *            lower frequency categories are consolidated under the label
	 *            <code>otherLabel</code>.
	 * @param otherLabel
	 *            The label used to draw one bar for all low frequency defects.
	 * @exception java.lang.CloneNotSupportedException
	 *                Thrown if a <code>Clone</code> operation is needed and is
	 *                unsupported.
	 */
	public ParetoChart(AxisXY axis, String[] labels, int[] numberDefects,
			int maximumCategoriesPlotted, String otherLabel)
			throws CloneNotSupportedException {
		// The bar array length is fixed in the super call, before any argument check runs. It
		// holds maximumCategoriesPlotted bars plus one pooled bar, but never more than the number
		// of categories. Clamping at 0 stops a negative maximum from failing as an array size
		// before the explicit check below reports it.
		super(
				axis, // axis
				new double[Math.max(0, Math.min(numberDefects.length,
						maximumCategoriesPlotted + 1))]);
		// y

		int numberCategories = numberDefects.length;
		if (labels.length != numberCategories) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"Length", new Object[] { "labels",
							new Integer(labels.length), "numberDefects",
							new Integer(numberDefects.length) });
		}

		// Check arguments
		if ((maximumCategoriesPlotted < 0)
				|| (maximumCategoriesPlotted > numberCategories)) {
			// The maximum may equal the category count, in which case nothing is pooled, but it
			// may not exceed it.
			Messages
					.throwIllegalArgumentException(
							"com.telvovio.chart.qc",
							"ParetoChart.MaximumCategoriesPlotted",
							new Object[] {
									new Integer(maximumCategoriesPlotted),
									new Integer(numberCategories) });
		}

		int n = labels.length;
		if (n != numberCategories) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"Length", new Object[] { "labels", new Integer(n),
							"numberDefects", new Integer(numberCategories) });
		}

		for (int i = 0; i < numberCategories; i++) {
			// Counts must be zero or more.
			if (numberDefects[i] < 0) {
				Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
						"NegativeDefects",
						new Object[] { new Integer(i),
								new Integer(numberDefects[i]) });
			}
		}

		setBarType(BAR_TYPE_VERTICAL);

		double[] y = new double[numberDefects.length];
		for (int i = 0; i < numberDefects.length; i++) {
			y[i] = numberDefects[i];
		}
		// Sort in descending order
		int[] perm = new int[numberCategories];
		// perm receives the original index of each sorted value, so the labels can be reordered to
		// match their counts.
		Sort.descending(y, perm);

		// Reduce number if necessary
		String[] newLabels;
		// This branch runs only when the maximum is below the category count. The counts after
		// that index are summed into one trailing bar. Example: sorted {50, 30, 15, 5} with
		// maximum 2 give bars {50, 30, 20}, labeled with the two top labels and otherLabel.
		if (numberCategories > maximumCategoriesPlotted) {
			// Sum smallest values
			double last = 0.0;
			for (int i = maximumCategoriesPlotted; i < numberCategories; i++) {
				last += y[i];
			}
			// Augment y with last sum
			double[] newY = new double[maximumCategoriesPlotted + 1];
			System.arraycopy(y, 0, newY, 0, maximumCategoriesPlotted);
			y = newY;
			// The pooled bar is always placed last, even when its sum exceeds some of the
			// individual bars.
			y[maximumCategoriesPlotted] = last;
			// Update number of categories
			int newNumberCategories = maximumCategoriesPlotted + 1;
			// Update labels
			newLabels = new String[newNumberCategories];
			for (int i = 0; i < newNumberCategories - 1; i++) {
				newLabels[i] = labels[perm[i]];
			}
			newLabels[newNumberCategories - 1] = otherLabel;

			// Set labels
			setLabels(newLabels);

		} else { // Sort labels according to permuted Y

			// Update labels
			newLabels = new String[numberCategories];
			for (int i = 0; i < numberCategories; i++) {
				newLabels[i] = labels[perm[i]];
			}

			// Set labels
			setLabels(newLabels);
		}

		// The sorted, possibly pooled counts are kept so that addCumulativeLine uses exactly the
		// values shown as bars.
		setAttribute("#SortedData", y);

		// Set bars
		double[][][] barData = getBarData();
		// barData[0][0] was sized in the super call to the same length as y in both branches.
		for (int i = 0; i < barData[0][0].length; i++) {
			barData[0][0][i] = y[i];
		}

		// Set y formatting
		Axis1D axisY = axis.getAxisY();
		// Counts are whole numbers, so the left axis labels show no decimals.
		axisY.getAxisLabel().setTextFormat("0");
	}

	/**
	 * Add the cumulative line for this <code>ParetoChart</code> to its associated <code>AxisXY</code>.
	 * 
	 * @param axis
	 *            The <code>AxisXY</code> for the cumulative line, for drawing
	 *            percentages.
	 * @return The cumulative line <code>Data</code>.
	 */
	public Data addCumulativeLine(AxisXY axis) {

		// Builds the cumulative fraction of defects at each bar, so the last point reaches 1 up to
		// rounding. Example: bars {50, 30, 20} give 0.5, 0.8 and 1.0. If all counts are zero,
		// total is 0 and every point is NaN.
		double total = 0.0;

		// Get sorted data, x
		double[] x = getX();
		// The line must use the stored sorted data, not the raw input, so that its points line up
		// with the bars and include the pooled bar.
		double[] y = (double[]) getAttribute("#SortedData");

		int n = x.length;
		// Compute points for line
		double[] lineX = new double[n];
		double[] lineY = new double[n];

		for (int i=0; i<n; i++) {
		   total += y[i];
		}
		
		// Each point sits 0.5 past its bar's x value; the first point uses 0.5 directly.
		lineX[0] = 0.5;
		lineY[0] = y[0] / total;

		for (int i = 1; i < n; i++) {
			lineX[i] = x[i] + 0.5;
			lineY[i] = lineY[i - 1] + y[i] / total;
		}

		// Set line data
		Data line = new com.telvovio.chart.Data(axis, // axis
				lineX, lineY);

		// Set look
		line.setDataType(DATA_TYPE_LINE + DATA_TYPE_MARKER); // dataType

		// Set attributes
		setAttribute("CumulativeLine", line);
		// These are stored so that getCumulativeLine and getCumulativeAxis can return them. Both
		// return null until this method has run.
		setAttribute("CumulativeAxis", axis);

		return line;
	}

	/**
	 * Add the cumulative line for this <code>ParetoChart</code> and draw using
	 * an automatically generated <code>AxisXY</code>.
	 * 
	 * @return The cumulative line <code>Data</code>
	 */
	public Data addCumulativeLine() {
		return addCumulativeLine(createCumulativeLineAxis());
	}

	/**
	 * Return the secondary <code>AxisXY</code> used to draw the cumulative line.
	 * Return <code>null</code> if the cumulative line is not available.
	 * 
	 * @return The secondary <code>AxisXY</code> of the cumulative line.
	 */
	public AxisXY getCumulativeAxis() {
		return (AxisXY) getAttribute("CumulativeAxis");
	}

	/**
	 * Return the cumulative line <code>Data</code>.
	 * 
	 * @return The cumulative line <code>Data</code>.
	 */
	public Data getCumulativeLine() {
		return (Data) getAttribute("CumulativeLine");
	}

	/**
	 * Create an <code>AxisXY</code> for the cumulative line.
	 * 
	 * @return The new <code>AxisXY</code>, scaled from 0 to 1 and labeled in percent.
	 */
	public AxisXY createCumulativeLineAxis() {

		// Create secondary axis
		Chart chart = getChart();
		// This is a second AxisXY on the same chart. Only its vertical axis is painted, so the bar
		// chart's horizontal axis is not drawn twice.
		AxisXY axis2 = new AxisXY(chart);
		Axis1D axisRight = axis2.getAxisY();

		// Turn off horizontal axis markings
		axis2.getAxisX().setPaint(false);

		// Setup secondary axis
		axisRight.setType(AXIS_Y_RIGHT);
		// The fixed window of 0 to 1 matches the cumulative fractions, which end at 1. The percent
		// format shows them as 0% to 100%.
		axisRight.getAxisLabel().setTextFormat("percent");
		axisRight.setAutoscaleInput(AUTOSCALE_OFF);
		axisRight.setWindow(0.0, 1.0);

		return axis2;
	}

}
