package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.Data;
import com.telvovio.chart.Draw;
import com.telvovio.math.CsInterpolate;
import com.telvovio.math.Sfun;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base class for 1-D quality control charts.
 */
public class ShewhartControlChart extends Data {
	// Stationary elements

	// Static class initialization to check library
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = 38937005054236886L;

	/**
	 * d<sub>2</sub> factors used for computing control limits for S and R charts.
	 * d2[n] are the factors.
	 */
	public static final double[] d2 = { Double.NaN, Double.NaN, 1.12839,
			1.69253, 2.05881, 2.32599, 2.53456, 2.70446, 2.8473, 2.97013,
			3.07761, 3.17297, 3.25855, 3.33604, 3.40682, 3.47189, 3.53205,
			3.58797, 3.64016, 3.68908, 3.73504, 3.77843, 3.81945, 3.85839,
			3.89543, 3.93068, 3.96438, 3.99661, 4.02749, 4.05710, 4.08558,
			4.11299, 4.13941, 4.16490, 4.18952, 4.21329, 4.23633, 4.25864,
			4.28027, 4.30127, 4.32168, 4.34149, 4.36076, 4.37952, 4.39776,
			4.41556, 4.43292, 4.44984, 4.46635, 4.48249, 4.49824 };

	/**
	 * d<sub>3</sub> factors used for computing control limits for S and R charts.
	 * d3[n] are the factors.
	 */
	public static final double[] d3 = { Double.NaN, Double.NaN, 0.85251,
			0.88842, 0.87988, 0.86414, 0.84816, 0.83333, 0.81991, 0.80786,
			0.79711, 0.78735, 0.77852, 0.77047, 0.76307, 0.75623, 0.74990,
			0.74402, 0.73857, 0.73348, 0.72866, 0.72414, 0.71987, 0.71584,
			0.71204, 0.70842, 0.70497, 0.70168, 0.69852, 0.69552, 0.69264,
			0.68988, 0.68723, 0.68470, 0.68226, 0.67988, 0.67759, 0.67537,
			0.67325, 0.67118, 0.66918, 0.66724, 0.66536, 0.66354, 0.66178,
			0.66007, 0.65840, 0.65675, 0.65516, 0.65363, 0.65213 };

	/**
	 * These are cubic spline interpolants of d2 and d3 over sample sizes 2 to 50. They back
	 * d2(double) and d3(double), which accept non-integer sizes such as a mean sample size.
	 */
	private static final CsInterpolate interpolate_d2;
	private static final CsInterpolate interpolate_d3;

	static {
		// Entries 0 and 1 are NaN and are skipped, so x runs 2, 3, ..., d2.length - 1. d3 is read
		// with d2's count, so the two tables must have the same length.
		int n = d2.length - 2;
		double[] x = new double[n];
		double[] y2 = new double[n];
		double[] y3 = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = i + 2;
			y2[i] = d2[i + 2];
			y3[i] = d3[i + 2];
		}
		interpolate_d2 = new CsInterpolate(x, y2);
		interpolate_d3 = new CsInterpolate(x, y3);
	}

	/**
	 * d<sub>2</sub> factor used for computing control limits for S and R charts.
	 * d2(n) is the factor.
	 * 
	 * @param n
	 *            a real positive scalar
	 * @return the factor
	 */
	public static double d2(double n) {
		return interpolate_d2.value(n);
	}

	/**
	 * d<sub>3</sub> factor used for computing control limits for S and R charts.
	 * d3(n) is the factor.
	 * 
	 * @param n
	 *            a real positive scalar
	 * @return the factor
	 */
	public static double d3(double n) {
		return interpolate_d3.value(n);
	}

	// Stationary members
	private static final String KEY_CENTER_LINE = "CenterLine";
	/**
	 * These are attribute keys. The three limit keys also fill in the resource key built by
	 * mfControlLimitTitleKey.
	 */
	private static final String KEY_CONTROL_DATA = "ControlData";
	private static final String KEY_CENTER = "Center";
	private static final String KEY_SAMPLE_SIZE = "SampleSize";
	private static final String KEY_MEAN_SAMPLE_SIZE = "MeanSampleSize";
	private static final String KEY_LOWER_CONTROL_LIMIT = "LowerControlLimit";
	private static final String KEY_UPPER_CONTROL_LIMIT = "UpperControlLimit";

	/**
	 * Example: the key "UpperControlLimit" gives "ShewartControlChart.UpperControlLimit.Format",
	 * which is the bundle entry used as that limit's title.
	 */
	private static final MessageFormat mfControlLimitTitleKey = new MessageFormat(
			"ShewartControlChart.{0}.Format");

	// Control Limits
	private List<ControlLimit> controlLimits = new ArrayList<ControlLimit>();

	/**
	 * Create a Shewhart control chart.
	 * 
	 * @param axis
	 *            The <code>AxisXY</code> to which the chart is added
	 */
	public ShewhartControlChart(AxisXY axis) {
		super(axis);
	}

	/**
	 * Draw the children of this <code>ShewhartControlChart</code> into the given <code>Draw</code>.
	 * 
	 * @param draw
	 *            The <code>Draw</code> into which the children are drawn
	 */
	@Override
	public void paint(Draw draw) {
		// Only the children are drawn; this node draws nothing itself. The control data and limits
		// are built with this node as their parent.
		ChartNode[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].paint(draw);
		}
	}

	/**
	 * Return the min and max y values of this chart
	 * 
	 * @param yrange
	 *            Array in which the minimum and maximum result is returned
	 */
	@Override
	public void dataRange(double[] yrange) {
		// Delegate to children
		ChartNode[] children = getChildren();
		// Only Data children contribute, and each is passed the same yrange in turn.
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Data) {
				((Data) children[i]).dataRange(yrange);
			}
		}
	}

	/**
	 * Set the control data to be plotted for this <code>ShewhartControlChart</code>.
	 * 
	 * @param y
	 *            The data to be plotted for this <code>ShewhartControlChart</code>.
	 * @return The <code>Data</code> marked as the control data.
	 */
	public Data setData(int[] y) {
		// Counts are widened to double and handled by the double overload.
		int n = y.length;
		double[] yd = new double[n];
		for (int i = 0; i < n; i++) {
			yd[i] = y[i];
		}
		return setData(yd);
	}

	/**
	 * Set the control data to be plotted for this <code>ShewhartControlChart</code>.
	 * 
	 * @param y
	 *            The data to be plotted for this <code>ShewhartControlChart</code>.
	 * @return The <code>Data</code> marked as the control data.
	 */
	public Data setData(double[] y) {
		// Need to compute a default x value for samples
		int n = y.length;
		Data controlData = getControlData();
		// The first call creates the control data with x = 0, 1, ..., n-1. Later calls only
		// replace y, so x from the first call or from setX stays, even if n changes.
		if (controlData == null) {
			double[] x = new double[n];
			for (int i = 0; i < n; i++) {
				x[i] = i;
			}
			controlData = new com.telvovio.chart.Data(this, x, y);

			// Set look of Data
			controlData.setDataType(DATA_TYPE_LINE + DATA_TYPE_MARKER);
			controlData.setMarkerType(MARKER_TYPE_FILLED_CIRCLE);

			// This is stored as an attribute so that getControlData can find it and later calls
			// update it in place.
			setAttribute(ShewhartControlChart.KEY_CONTROL_DATA, controlData);
		} else {
			controlData.setY(y);
		}
		return controlData;
	}

	/**
	 * Get the control data for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The <code>Data</code> of this <code>ShewhartControlChart</code>.
	 */
	public Data getControlData() {
		return (Data) getAttribute(ShewhartControlChart.KEY_CONTROL_DATA);
	}

	// -----Control Limits

	private String getTitle(String key) {
		// The bundle is looked up on every call. A missing key throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.telvovio.chart.qc.ErrorMessages");
		return bundle.getString(key);
	}

	/**
	 * Add a control limit to this <code>ShewhartControlChart</code>.
	 * 
	 * @param key
	 *            Attribute key under which to save the <code>ControlLimit</code>.
	 * @param limit
	 *            The default value of the control limit.
	 * @return The new control limit.
	 * @see ControlLimit
	 * @see ShewhartControlChart#setupControlLimits
	 */
	private ControlLimit addControlLimit(String key, double limit) {
		// limit is a multiple of sigma, not a y value; the limit is later placed at c + limit *
		// sigma. Going through addControlLimit() puts the limit in controlLimits so it is
		// recomputed. The attribute key makes it reachable through getUpperControlLimit and the
		// related getters.
		ControlLimit controlLimit = addControlLimit();
		controlLimit.setControlLimit(limit);
		controlLimit.setTitle(getTitle(mfControlLimitTitleKey
				.format(new Object[] { key })));
		setAttribute(key, controlLimit);
		return controlLimit;
	}

	/**
	 * Add the upper, 3 sigma control limit for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The upper control limit.
	 */
	public ControlLimit addUpperControlLimit() {
		// The factors 3.0 and -3.0 place the limits three sigma either side of the center, while
		// the center line uses 0.
		ControlLimit c = addControlLimit(KEY_UPPER_CONTROL_LIMIT, 3.0);
		c.setLineDashPattern(ChartNode.DASH_PATTERN_DOT);
		c.setLineColor(Color.red);
		return c;
	}

	/**
	 * Add the center line for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The center line.
	 */
	public ControlLimit addCenterLine() {
		ControlLimit c = addControlLimit(KEY_CENTER_LINE, 0.0);
		c.setLineColor(Color.green);
		return c;
	}

	/**
	 * Add the lower, 3 sigma control limit for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The lower control limit.
	 */
	public ControlLimit addLowerControlLimit() {
		ControlLimit c = addControlLimit(KEY_LOWER_CONTROL_LIMIT, -3.0);
		c.setLineDashPattern(ChartNode.DASH_PATTERN_DOT);
		c.setLineColor(Color.red);
		return c;
	}

	private ControlLimit addControlLimit(String key, double[] limit) {
		ControlLimit controlLimit = new ControlLimit(this, limit);
		controlLimit.setTitle(getTitle(mfControlLimitTitleKey
				.format(new Object[] { key })));
		setAttribute(key, controlLimit);
		return controlLimit;
	}

	/**
	 * Add a customizable control limit for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The new control limit.
	 * @see ControlLimit
	 * @see ShewhartControlChart#setupControlLimits
	 */
	public ControlLimit addControlLimit() {
		// A limit added here has no value until setupControlLimits, or a subclass's prePaint,
		// assigns one.
		ControlLimit controlLimit = new ControlLimit(this);

		// Add control limit to collection
		controlLimits.add(controlLimit);

		return controlLimit;
	}

	/**
	 * Remove a customizable control limit for this
	 * <code>ShewhartControlChart</code>.
	 * 
	 * @see ControlLimit
	 * @see ShewhartControlChart#setupControlLimits
	 */
	public void removeControlLimit(ControlLimit controlLimit) {
		// This removes the limit only from the list; a keyed attribute that holds it still returns
		// it.
		controlLimits.remove(controlLimit);
	}

	/**
	 * Get the control limits for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The list of the customizable <code>ControlLimit</code>s of this <code>ShewhartControlChart</code>.
	 * @see ControlLimit
	 */
	public List<ControlLimit> getControlLimits() {
		// The live list is returned, so changes to it affect which limits get values.
		return controlLimits;
	}

	/**
	 * Return the upper control limit for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The upper control limit for this <code>ShewhartControlChart</code>.
	 */
	public ControlLimit getUpperControlLimit() {
		return (ControlLimit) getAttribute(KEY_UPPER_CONTROL_LIMIT);
	}

	/**
	 * Return the center line for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The center line for this <code>ShewhartControlChart</code>.
	 */
	public ControlLimit getCenterLine() {
		return (ControlLimit) getAttribute(KEY_CENTER_LINE);
	}

	/**
	 * Return the lower control limit for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The lower control limit for this <code>ShewhartControlChart</code>.
	 */
	public ControlLimit getLowerControlLimit() {
		return (ControlLimit) getAttribute(KEY_LOWER_CONTROL_LIMIT);
	}

	/**
	 * Get the mean expected value of the control parameter.
	 * 
	 * @return The expected value of the control parameter.
	 */
	public double getCenter() {
		return getDoubleAttribute(KEY_CENTER, 0);
	}

	/**
	 * Set the mean expected value of the control parameter.
	 * 
	 * @param center
	 *            The expected value of the control parameter.
	 */
	public void setCenter(double center) {
		setAttribute(KEY_CENTER, new Double(center));
	}

	/**
	 * Get the sample size used for this <code>ShewhartControlChart</code>.
	 * 
	 * @return The sample size.
	 */
	public int[] getSampleSize() {
		// Defaults to {1} when no size has been set.
		int[] ss = (int[]) getAttribute(KEY_SAMPLE_SIZE);
		if (ss == null) {
			ss = new int[] { 1 };
		}
		return ss;
	}

	/**
	 * Set the sample size used for this <code>ShewhartControlChart</code>.
	 * 
	 * @param sampleSize
	 *            The sample size.
	 */
	public void setSampleSize(int sampleSize) {
		setSampleSize(new int[] { sampleSize });
	}

	/**
	 * Set a array of sample sizes used for this ShewhartControlChart.
	 * 
	 * @param sampleSize
	 *            The array of sample sizes.
	 */
	public void setSampleSize(int[] sampleSize) {
		setAttribute(KEY_SAMPLE_SIZE, sampleSize);
		// The mean is stored alongside the sizes, so getMeanSampleSize reads it without
		// recomputing.
		double sum = mean(sampleSize);
		setAttribute(KEY_MEAN_SAMPLE_SIZE, new Double(sum));
	}

	/**
	 * Return the mean sample size of this <code>ShewhartControlChart</code>.
	 * 
	 * @return The mean sample size as a double.
	 */
	public double getMeanSampleSize() {
		return getDoubleAttribute(KEY_MEAN_SAMPLE_SIZE, 0);
	}

	/**
	 * Return a factor used in computing control limits for 1-D quality charts.
	 * <code>c4(n)</code> is the factor.
	 * 
	 * @param n
	 *            A real positive scalar.
	 * 
	 * @return The factor.
	 */
	public static double c4(double n) {
		// Taking the difference of log-gamma values keeps Gamma(n/2) from overflowing for large n.
		// Example: for n = 2, sqrt(2) * Gamma(1) / Gamma(0.5) = 1.41421 / 1.77245 ≈ 0.7979.
		double l = Sfun.logGamma(0.5 * n) - Sfun.logGamma(0.5 * n - 0.5);
		return Math.sqrt(2.0 / (n - 1.0)) * Math.exp(l);
	}

	/**
	 * Return the mean of an array of int.
	 * 
	 * @param x
	 *            An array of int.
	 * 
	 * @return The mean of x.
	 */
	public static double mean(int[] x) {
		double sum = 0;
		int n = x.length;
		for (int i = 0; i < n; i++) {
			sum += x[i];
		}
		// An empty array gives 0.0 / 0, which is NaN.
		return sum / n;
	}

	/**
	 * Reduce the sample sizes to a single value if they are all equal.
	 * 
	 * @param sampleSize
	 *            A scalar, an array.
	 * 
	 * @return A one-element array if all sample sizes are equal, otherwise
	 *         <code>sampleSize</code>.
	 */
	public static int[] checkForConstantSampleSize(int[] sampleSize)
			throws IllegalArgumentException {
		boolean constant;
		int[] c = sampleSize;
		int n = c.length;
		// A one-element array is returned as is.
		if (n == 1) {
			return c;
		}
		constant = true;
		for (int i = 0; i < n; i++) {
			if (c[i] != c[0]) {
				constant = false;
				break;
			}
		}

		// Equal sizes collapse to a new one-element array, so {5, 5, 5} becomes {5}. Otherwise the
		// caller's array itself is returned. An empty array reaches sampleSize[0] and throws
		// ArrayIndexOutOfBoundsException.
		if (constant) {
			c = new int[1];
			c[0] = sampleSize[0];
		}

		return c;
	}

	/**
	 * Prepare ControlLimit(s) for drawing. Called internally.
	 */
	public void setupControlLimits(ComputeSigma computeSigma) {

		// Get center & sampleSize
		double c = getCenter();
		int[] sampleSize = getSampleSize();

		// Create limits
		List limits = getControlLimits();
		int n_limits = limits.size();

		int n = sampleSize.length;
		// With one sample size there is one sigma, and each limit gets the scalar c + factor *
		// sigma. Example (R chart, n = 5, c = 10): sigma ≈ 3.715, so the factors 3, 0 and -3 give
		// about 21.15, 10 and -1.15.
		if (n == 1) { // Default value
			double sigma = computeSigma.computeSigma(c, sampleSize[0]);
			for (Iterator iter = limits.iterator(); iter.hasNext();) {
				ControlLimit cl = (ControlLimit) iter.next();
				cl.setDefaultValue(c + cl.getControlLimit() * sigma);
			}
		} else { // Variable value

			// With several sizes, sigma changes with each size, so each limit gets one value per
			// sample. limit holds one row per limit and one column per sample.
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
				double sigma = computeSigma.computeSigma(c, sampleSize[i]);
				for (int j = 0; j < n_limits; j++) {
					limit[j][i] = c + factor[j] * sigma;
				}
			}

			for (int i = 0; i < n_limits; i++) {
				cl[i].setDefaultValue(limit[i]);
			}
		}

		// The center line is set to c last. getCenterLine must return a line here, so
		// addCenterLine has to be called before this runs.
		ControlLimit centerLine = getCenterLine();
		centerLine.setDefaultValue(c);
	}

	/**
	 * Every limit takes the same x. The control data's y length must equal x.length, or
	 * IllegalArgumentException is thrown.
	 */
	public void setX(double[] x) {
		List limits = getControlLimits();
		int n = limits.size();
		for (Iterator iter = limits.iterator(); iter.hasNext();) {
			ControlLimit l = (ControlLimit) iter.next();
			l.setX(x);
		}

		// Set group data if it exists
		com.telvovio.chart.Data data = getControlData();
		if (data != null) {
			double[] yData = data.getY();
			int nData = yData.length;
			if (nData != x.length) {
				Messages
						.throwIllegalArgumentException(
								"com.telvovio.chart.qc",
								"CuSumStatus.LengthX",
								new Object[] { new Integer(x.length),
										new Integer(nData) });
			}
			data.setX(x);
		}
	}

	/**
	 * Add the +/-1 and +/-2 sigma Western Electric (WECO) limits.
	 * 
	 * @return The four added control limits.
	 */
	public ControlLimit[] addWecoLimits() {
		ControlLimit[] controlLimit = new ControlLimit[4];
		int j = 0;
		// This adds the factors -2, -1, 1 and 2 in that order, skipping 0. These limits sit only
		// in controlLimits, not under a key, and get values when setupControlLimits next runs.
		for (int i = -2; i <= 2; i++) {
			if (i == 0) {
			} else { // Not at 0
				controlLimit[j] = addControlLimit();
				controlLimit[j].setControlLimit(i);
				controlLimit[j].setLineColor(Color.yellow);
				j++;
			}
		}
		return controlLimit;
	}

	/**
	 * Supplies the sigma for a chart type from the center value and one sample size. It is called
	 * once per entry in the sample size array.
	 */
	interface ComputeSigma {

		/**
		 * Return the value of sigma
		 * 
		 * @param c
		 *            The value of center line
		 * @param n
		 *            The sample size
		 */
		public double computeSigma(double c, int n);

	}

	/**
	 * Check if the sample size is in bounds; throw an exception if not.
	 * 
	 * @param n
	 *            The sample size.
	 * @param min
	 *            Minimum bound
	 * @param max
	 *            Maximum bound
	 * @throws IllegalArgumentException
	 */
	public void checkSampleSize(int n, int min, int max)
			throws IllegalArgumentException {
		// The bounds are inclusive, so n equal to min or max passes.
		if (n < min) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"ShewhartControlChart.SampleSize.MinA", new Object[] {
							new Integer(min), new Integer(n) });
		} else if (n > max) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"ShewhartControlChart.SampleSize.MaxA", new Object[] {
							new Integer(max), new Integer(n) });
		}
	}

	/**
	 * Check if the sample size is in bounds; throw an exception if not.
	 * 
	 * @param ss
	 *            The sample size.
	 * @param min
	 *            Minimum bound
	 * @param max
	 *            Maximum bound
	 * @throws IllegalArgumentException
	 */
	public void checkSampleSize(int[] ss, int min, int max)
			throws IllegalArgumentException {
		// A single size reports failures with the MinA and MaxA messages. An array reports the
		// failing index with MinB and MaxB. An empty array passes with no checks.
		if (ss.length == 1) {
			checkSampleSize(ss[0], min, max);
		} else {
			for (int i = 0; i < ss.length; i++) {
				if (ss[i] < min) {
					Messages
							.throwIllegalArgumentException(
									"com.telvovio.chart.qc",
									"ShewhartControlChart.SampleSize.MinB",
									new Object[] { new Integer(min),
											new Integer(i), new Integer(ss[i]) });
				} else if (ss[i] > max) {
					Messages
							.throwIllegalArgumentException(
									"com.telvovio.chart.qc",
									"ShewhartControlChart.SampleSize.MaxB",
									new Object[] { new Integer(max),
											new Integer(i), new Integer(ss[i]) });
				}
			}
		}
	}
}
