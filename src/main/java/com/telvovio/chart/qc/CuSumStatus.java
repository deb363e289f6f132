package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Bar;
import com.telvovio.chart.Chart;
import com.telvovio.chart.Data;
import com.telvovio.math.PrintMatrix;
import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.stat.Summary;

import java.awt.Color;

/**
 Class CuSumStatus provides a mechanism for displaying Cumulative Summation (CuSum)
 status in a ShewhartControlChart.
 CuSum status is an indicator of shifts in the mean, a more sensitive indicator than the
 Shewhart Control Chart.
 The direction of a shift (increase/decrease) is readily visible in two indicator bar charts:
 C<sup>+</sup> (C-plus) values grow for increases and C<sup>-</sup> (C-minus) values grow for
 decreases.
 A running total of C<sup>+</sup> and C<sup>-</sup> are maintained and incorporate a
 <code>slackValue</code> parameter, evidence of recurrent shift.
 Misalignment in the process is visible as the values of C<sup>+</sup> grow during upward
 shift, and C<sup>-</sup> grows during downward shift.
 Note this is a "one-sided" indicator because downward shift indicator variable C<sup>-</sup>
 does not grow when the mean shifts upward. Likewise, upward shift variable
 C<sup>+</sup> does not grow when the mean shifts downward.

 When the running totals C<sup>+</sup> or C<sup>-</sup> reach the alarm variable
 <code>H</code>, a Shewhart-like alert is reported using a different color and is beyond the
 Upper or Lower Control Limit.
<p>
The following control chart computes the C<sup>+</sup> and C<sup>-</sup> -- determines if
 the <code>H</code> alarm value has been reached and if so, redraws that data point
in a different color.
<pre>
         double[] y = {3.00,   2.00,   3.99,   5.05,   4.99,   5.89,   6.99,   6.55};

// Create a CuSum control chart
// with the expected mean set to 4.0
// and the slack value set to 0.0

         final CuSumStatus cuSumChart = new CuSumStatus( axisXY, y, 4.0, 0.0);
         cuSumChart.setTitle("Tabular CuSum Example 1");

// Create another axis to hold the data markers
         AxisXY axis0 = cuSumChart.createDataAxis();
// Add the data markers.
         cuSumChart.addDataMarkers(axis0);
			
</pre>
@see    ShewhartControlChart
@see    CuSumStatus
*/
public class CuSumStatus extends ShewhartControlChart{
	private static final long serialVersionUID = -1547638060556992433L;
	private static final int check = Messages.check(1);

	/**
	 The CuSumStatus constructor requires the expected mean value expected for the process
	 in <code>expectedMean</code>.
	 To keep the chart from exceeding the alarm <code>H</code>, a slack value <code>slackValue</code>
	 is specified.
	 The alarm <code>H</code> default value is <code>3.0*sigma</code>.

	 @param parent which is the axis for the CuSumStatus object.
	 */
	public CuSumStatus(AxisXY parent, double[] rawY, double expectedMean, double slackValue) {
		super(parent);
		// X defaults to the indices 0..n-1.
		int nVals = rawY.length;
		double[] value = new double[nVals];
		for (int i = 0; i < nVals; i++)
			value[i] = i;
		// Sigma is the sample standard deviation of the raw data, and the absolute alarm h scales
		// with it.
		setAttribute("Sigma", Summary.sampleStandardDeviation(rawY));
		setAttribute("#RawDataX", value);
		setAttribute("#RawDataY", rawY);
		setAttribute("ExpectedMean", expectedMean);
		setAttribute("SlackValue", slackValue);
		// Every attribute above must be stored first, because createChart runs prePaint, which
		// reads them.
		createChart();
	}


	private void createChart() {
		// {0} in these titles is replaced by the painted limit value: h for the upper limit and -h
		// for the lower.
		addUpperControlLimit().setTitle("H = {0}");
		addLowerControlLimit().setTitle("H = {0}");
		prePaint();
	}


	/**
	 Sets the values for the x-axis of raw data.
	 @param x is an array containing the raw data x values.

	 @exception    IllegalArgumentException is thrown if <code>x.length</code>
	 does not match the original raw data x length.
	 */
	public void setX(double[] x) {
		double[] rawDataX = (double[])getAttribute("#RawDataX");
		int nVals = rawDataX.length;
		// The length must stay equal to the raw y data, since bars and markers pair X and y by
		// index.
		if (nVals != x.length)
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"CuSumStatus.LengthX", new Object[] {new Integer(x.length),
					new Integer(nVals)});
		super.setX(x);
		setAttribute("#RawDataX", x);
		// Bar width is half the gap between the first two X values, so spacing is taken as even.
		// For example, X = {0, 2, 4} gives a width of 1.0. With one value the width is left
		// unchanged. The bars receive the new X only at the next prePaint.
		if(x.length>1) {
			double barWidth = 0.5*(x[1]-x[0]);
			getBarPlus().setBarWidth(barWidth);
			getBarMinus().setBarWidth(barWidth);
		}
	}


	/**
	 Determines the Bar values for the C<sup>+</sup> and C<sup>-</sup> and establishes
	 the control limits for this chart.
	 */
	public void prePaint() {
		AxisXY axis = (AxisXY)getAxis();
		double mu = getExpectedMean();
		double k = getSlackValue();
		double h = getAbsoluteH();
		double[] rawDataX = (double[])getAttribute("#RawDataX");
		double[] rawY = (double[])getAttribute("#RawDataY");
		int nVals = rawY.length;

		double[] Cplus = new double[nVals];
		double[] Cminus = new double[nVals];
		int[] Nplus = new int[nVals];
		int[] Nminus = new int[nVals];
		// The initial values give the first sums a head start. Both default to 0.
		double offsetPlus = getInitialCPlus();
		double offsetMinus = getInitialCMinus();
		if (nVals > 0) {
			// Each sum adds the deviation beyond the slack band and is floored at 0. With mean 4,
			// slack 0 and y = 3, 2, 3.99, 5.05, C+ is 0, 0, 0, 1.05 and C- is 1, 3, 3.01, 1.96.
			Cplus[0] = Math.max(0, (rawY[0]-(mu+k)) + offsetPlus);
			Cminus[0] = Math.max(0, (mu-k-rawY[0]) + offsetMinus);
		}
		for (int i = 1; i < nVals; i++) {
			Cplus[i] = Math.max(0, (rawY[i]-(mu+k)) + Cplus[i-1]);
			Cminus[i] = Math.max(0, (mu-k-rawY[i]) + Cminus[i-1]);
		}
		setAttribute("CPlus", Cplus);
		setAttribute("CMinus", Cminus);

		// N counts how many periods in a row a sum has stayed above 0, and restarts at 0 when the
		// sum returns to 0. For the example above, N+ is 0, 0, 0, 1 and N- is 1, 2, 3, 4.
		int nplus = 0;
		int nminus = 0;
		for (int i = 0; i < nVals; i++) {
			if (Cplus[i] == 0) {
				Nplus[i] = 0;
				nplus = 0;
			} else {
				nplus++;
				Nplus[i] = nplus;
			}
			if (Cminus[i] == 0) {
				Nminus[i] = 0;
				nminus = 0;
			} else {
				nminus++;
				Nminus[i] = nminus;
			}
		}
		setAttribute("NPlus", Nplus);
		setAttribute("NMinus", Nminus);

		// Series 0 holds values below h and series 1 holds values at or above h. Each point is set
		// in one series only; the other stays 0.
		double[][][] plusData = new double[2][1][nVals]; // <code>barData[nSeries][0][nData]</code>
		for (int i = 0; i < nVals; i++) {
			// Green barValues are less than H
			// Red barValues are greater than or equal to H
			if (Cplus[i]<h) {
				plusData[0][0][i] = Cplus[i];
			} else {
				plusData[1][0][i] = Cplus[i];
			}
		}
		Bar barPlus = getBarPlus();
		// The bars are built and colored once. Later calls only replace X and data, so colors
		// changed afterwards persist.
		if (barPlus == null) {
			barPlus = new Bar(axis, rawDataX, plusData);
			barPlus.setFillColor(Color.green);
			barPlus.setBarType(BAR_TYPE_VERTICAL);
			barPlus.getBarSet(0, 0).setFillColor(Color.green);
			barPlus.getBarSet(1, 0).setFillColor(Color.red);
			setAttribute("BarPlus", barPlus);
		} else {
			barPlus.setX(rawDataX);
			barPlus.setBarData(plusData);
		}

		double[][][] minusData = new double[2][1][nVals];
		for (int i = 0; i < nVals; i++) {
			if (Cminus[i]<h) {
				// C- is negated so its bars grow downward toward the lower limit at -h.
				minusData[0][0][i] = -Cminus[i];
			} else {
				minusData[1][0][i] = -Cminus[i];
			}
		}
		Bar barMinus = getBarMinus();
		if (barMinus == null) {
			barMinus = new Bar(axis, rawDataX, minusData);
			barMinus.setFillColor(Color.red);
			barMinus.setBarType(BAR_TYPE_VERTICAL);
			barMinus.getBarSet(0, 0).setFillColor(Color.green);
			barMinus.getBarSet(1, 0).setFillColor(Color.red);
			setAttribute("BarMinus", barMinus);
		} else {
			barMinus.setX(rawDataX);
			barMinus.setBarData(minusData);
		}

		// Limits are reset to plus and minus h on every call, so a changed sigma or relative H
		// shows at the next prePaint. The mapping is redone because the bars and limits may have
		// changed the range.
		getUpperControlLimit().setValue(h);
		getLowerControlLimit().setValue(-h);
		axis.setupMapping();
	}

	/**
	 * Builds a separate axis so the raw data can use its own y scale over the same X.
	 */
	public Data addDataMarkers(){
	   AxisXY axis0 = createDataAxis();
	   return addDataMarkers(axis0);
	}
	/**
	@see #addDataMarkers()
	*/
	public Data addDataMarkers(AxisXY axis0){
	   double[] rawDataX = (double[])getAttribute("#RawDataX");
	   double[] rawY = (double[])getAttribute("#RawDataY");
	   Data markers = new Data(axis0, rawDataX, rawY);
	   markers.setDataType(DATA_TYPE_MARKER);
	   markers.setMarkerType(MARKER_TYPE_FILLED_CIRCLE);
	   setAttribute("DataMarkers", markers);
	   setAttribute("DataMarkersAxis", axis0);
	   return markers;
	}

	/**
	Creates an axisXY Object with an invisible x-axis for data markers.
	The x-axis window is copied from this chart's axis and
	autoscaling of the x-axis input is turned off.
	@return The axisXY Object created.
	*/
	public AxisXY createDataAxis(){
	   Chart parent = getChart();
	   AxisXY axis0 = new AxisXY(parent);
	   axis0.getAxisX().setPaint(false);
	   axis0.getAxisY().setType(AXIS_Y_RIGHT);
       AxisXY axis = (AxisXY)getAxis();
	   // Mapping is set up first so the copied window is the current one. Turning off input
	   // autoscaling keeps the marker x-axis aligned with the chart's.
	   axis.setupMapping();
	   axis0.getAxisX().setWindow(axis.getAxisX().getWindow());
	   axis0.getAxisX().setAutoscaleInput(AUTOSCALE_OFF);
	   return axis0;
	}

	/**
	 prints the CuSumStatus calculations.
	 */
	public void print() {
		// Recomputed first so the table matches the current settings.
		prePaint();
		double[] Y = (double[])getAttribute("#RawDataY");
		double[] cplus = getCPlus();
		double[] cminus = getCMinus();
		int[] nplus = getNPlus();
		int[] nminus = getNMinus();
		int nVals = Y.length;
		// Columns are data, C+, N+, C-, N-.
		double b[][] = new double[nVals][5]; // nVals by 5 array for printing
		for (int i = 0; i < nVals; i++){
			b[i][0] = Y[i];
			b[i][1] = cplus[i];
			b[i][2] = nplus[i];
			b[i][3] = cminus[i];
			b[i][4] = nminus[i];
		}
		PrintMatrixFormat format = new PrintMatrixFormat();
		String[] s = new String[] {"Data", "C+", "N+", "C-", "N-"};
		format.setColumnLabels(s);
		PrintMatrix pm = new PrintMatrix("Tabular CuSum");
		pm.print(format, b);
	}


	/**
	 Get the Bar object containing the Cplus values.
	 @see #getBarMinus()
	 @see Bar
	 */
	public Bar getBarPlus() {
		return (Bar)getAttribute("BarPlus");
	}


	/**
	 Get the Bar object containing the Cminus values.
	 @see #getBarPlus()
	 @see Bar
	 */
	public Bar getBarMinus() {
		return (Bar)getAttribute("BarMinus");
	}

	/**
	 Get the AxisXY that displays the data raw markers.
	 @see #addDataMarkers
	 */
	public AxisXY getDataMarkersAxis() {
		return (AxisXY)getAttribute("DataMarkersAxis");
	}


	/**
	 Get the Data object that holds the raw data markers.
	 @see #addDataMarkers
	 */
	public Data getDataMarkers() {
		return (Data)getAttribute("DataMarkers");
	}


	/**
	 Returns the value of the standard deviation.
	 */
	public double getSigma() {
		return getDoubleAttribute("Sigma", 0);
	}


	/**
	 Sets the value of the standard deviation.
	 @param sigma is the value to assign to sigma.
	 */
	public void setSigma(double sigma) {
		// Takes effect at the next prePaint. Unlike setExpectedMean, this does not recompute.
		setAttribute("Sigma", sigma);
	}


	/**
	 Sets the value of the expected mean.
	 @param mean is the value to assign to the expected mean.
	 */
	public void setExpectedMean(double mean) {
		setAttribute("ExpectedMean", new Double(mean));
		prePaint();
	}


	/**
	 Return the expected mean for this CuSum control chart.<br>
	 @return expected mean
	 @see #setExpectedMean
	 */
	public double getExpectedMean() {
		return getDoubleAttribute("ExpectedMean", 0);
	}

	/**
	slackValue is a sensitivity parameter used in the algorithm for
	determining CuSum status . See the class header description.
	*/
	public double getSlackValue() {
		return getDoubleAttribute("SlackValue", 0);
	}


	/**
	 An initial positive value for <code>Cplus</code>. When zero, this has no effect on
	 our calculations.
	 @param initialCplus The initial value of Cplus.
	 */
	public void setInitialCPlus(double initialCplus) {
		// Takes effect only at the next prePaint.
		setAttribute("InitialCPlus", initialCplus);
	}

	/**
	 The initial value of Cminus.
	 */
	//initialCminus : Sets an initial positive value for Cminus. Set to 0 in normal operating mode.
	public void setInitialCMinus(double initialCminus) {
		setAttribute("InitialCMinus", initialCminus);
	}

	/**
	 The initial value of Cplus.
	 */
	public double getInitialCPlus() {
		return getDoubleAttribute("InitialCPlus", 0);
	}

	/**
	 The initial value of Cminus.
	 */
	public double getInitialCMinus() {
		return getDoubleAttribute("InitialCMinus", 0);
	}

	/**
	<code>cuSum.getRelativeH() * cuSum.getSigma()</code>.
	@return The absolute <code>h</code> alert value.
	@see #setAbsoluteH
	*/
	public double getAbsoluteH() {
		// With the default relative H of 3 and a sigma of 1.2, h is 3.6.
		return getRelativeH() * getSigma() ;
	}

	/**
	 The h determines the absolute alert value of the CuSum process. In testing, a
	 time series outcome that exceed this absolute width in the band charts indicate that
	 some error has entered the process.
	 <pre>
	 CuSum.setAbsoluteH(5.6);
	 </pre>
	 */
	public void setAbsoluteH(double absH) {
		// Stored relative to the current sigma, so a later setSigma changes the absolute value.
		// Nothing is recomputed until prePaint.
		setRelativeH(absH / getSigma());
	}
	/**
	The H determines the absolute alert value of the CuSum process. In testing, a
	time series outcome that exceed this absolute width in the band charts indicate that
	some error has entered the process. The relative H value of the CuSum process. The
	absolute <code>h</code> alert value is determined by
	<code>cuSum.getRelativeH() * cuSum.getSigma()</code>.
		h for CuSum can be set between 3 and 4 (relative value) in most applications.
	@see #getRelativeH getRelativeH
	*/
	public void setRelativeH(double relH) {
		setAttribute("RelativeH", relH);
	}

	/**
	The relative H value of the CuSum process. The absolute <code>h</code> alert value
	is determined by <code>cuSum.getRelativeH() * cuSum.getSigma()</code>.  The default
	value is 3.
	@see #setRelativeH
	*/
	public double getRelativeH() {
		return getDoubleAttribute("RelativeH", 3.0);
	}

	/**
	 Returns cuSum CPlus factors.
	 @return The double array of C<sub>plus</sub> factors
	 */
	public double[] getCPlus() {
		return (double[])getAttribute("CPlus");
	}

	/**
	 Returns cuSum CMinus values.
	 @return The double array of C<sub>minus</sub> values
	 */
	public double[] getCMinus() {
		return (double[])getAttribute("CMinus");
	}

	/**
	 Returns cuSum N<sub>plus</sub> values.
	 @return The int array of N<sub>plus</sub> values
	 */
	public int[] getNPlus() {
		return (int[])getAttribute("NPlus");
	}

	/**
	 Returns cuSum N<sub>minus</sub>  values.
	 @return The int array of N<sub>minus</sub> values
	 */
	public int[] getNMinus() {
		return (int[])getAttribute("NMinus");
	}

}
