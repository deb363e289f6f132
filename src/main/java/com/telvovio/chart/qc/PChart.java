package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

/**
The PChart class is a control chart useful in quality control
situations.  The sample proportion, p*, is observed, where

<pre>
p* = X / n,
</pre>

where X has a Binomial distribution with parameters n and p.
Typically, X is modeled by a Binomial distribution, which is close
to the Normal distribution when the sample size n is large.
For large sample sizes, the Shewhart Control Chart and Normal
approximation apply.
The distribution of p* is approximately Normal when both
np &gt; 5 and n(1-p) &gt; 5.

<p>
The order of observations can be important as defects are required
by the model to be independent; an assumption which may not hold
for parts manufactured from high to low in their tolerances.

<p>
The PChart object constructors define the sample size
used during the determination of the proportions selected
for inspection.

<p>
Data points outside the control limits are plotted using the
OutOfControl marker style. Control limits outside the data window
are not plotted.

<p>
Also see the CChart class for defect counts that are not modeled
by the Binomial distribution, and the NpChart class for numbers
of defective units.
*/
public class PChart extends ShewhartControlChart {
	private static final long serialVersionUID = 6016890121883042912L;
	private static final int check = Messages.check(1);


/**
The PChart object constructor used when the sample
size is fixed and does not vary from sample to sample.
@param    parent      parent axisXY object
@param    sampleSize  An integer specifying the sample size.  The sample size
used during the determination of the proportions selected for inspection.
@param    defectRate The set of proportions of defects observed in the samples.
The sample proportion, p*, falls in the interval [0, 1].

@exception IllegalArgumentException if <code>sampleSize</code> is less than 1.
@exception IllegalArgumentException if <code>defectRate</code> contains a value outside [0, 1].
@see #PChart(AxisXY, int, int[])
@see #PChart(AxisXY, int[], int[])
@see #PChart(AxisXY, int[], double[])
*/
public PChart(AxisXY parent, int sampleSize, double[] defectRate){
    super(parent);
    // Rates are checked here. Sample sizes are checked later in createChart.
    for (int i = 0; i < defectRate.length; i++) {
        if ((defectRate[i] < 0) || (defectRate[i] > 1.0))
        	Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "DefectRate",
                new Object[] {new Integer(i), new Double(defectRate[i])});
    }
    // A single size is passed on as a one-element array.
    createChart(new int[] {sampleSize}, defectRate);
}


/**
The PChart object constructor used when the sample size varies from sample to sample.

@param    parent          parent axisXY object
@param    sampleSize      An array that contains sample size data for each sample.
@param    defectRate      An array of proportions of defects observed in the samples.
The sample proportion, p*, falls in the interval [0, 1].

@exception IllegalArgumentException if <code>sampleSize.length</code> and
<code>defectRate.length</code>
are not the same.
@exception IllegalArgumentException if <code>sampleSize</code> contains any element
that is  less than 1.
@exception IllegalArgumentException if any element of <code>defectRate</code> is outside [0, 1].
*/
public PChart(AxisXY parent, int[] sampleSize, double[] defectRate){
    super(parent);
    // Lengths are compared before any rate is checked.
    if(defectRate.length != sampleSize.length)
    	Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "Length",     new Object[] {
    "defectRate", new Integer(defectRate.length),
    "sampleSize"     , new Integer(sampleSize.length)
    });
    for (int i = 0; i < defectRate.length; i++) {
        if ((defectRate[i] < 0) || (defectRate[i] > 1.0))
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "DefectRate",
                new Object[] {new Integer(i), new Double(defectRate[i])});
    }
    createChart(sampleSize, defectRate);
}


/**
The PChart object constructor which is used
when the sample
size is fixed and does not vary from sample to sample.

@param    parent      parent axisXY object
@param    sampleSize  An integer specifying the sample size.  The sample size
used during the determination of the proportions selected for inspection.
@param    defects     The number of defects observed in each sample of size sampleSize.

@exception IllegalArgumentException if <code>sampleSize</code> is less than 1.
@exception IllegalArgumentException if <code>defects</code> contains a negative number.
@see #PChart(AxisXY, int, int[])
@see #PChart(AxisXY, int[], int[])
@see #PChart(AxisXY, int[], double[])
*/
public PChart(AxisXY parent, int sampleSize, int defects[]) {
    super(parent);
    int nVals = defects.length;
    for (int i = 0; i < nVals; i++) {
        if ((defects[i] < 0))
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "NegativeDefects", new Object[] {new Integer(i), new Integer(defects[i])});
    }
	double[] rate = new double[nVals];
	for (int i = 0; i < nVals; i++)
		rate[i] = (double)defects[i] / (double)sampleSize;
    createChart(new int[] {sampleSize}, rate);
}


/**
The PChart object constructor used when the sample size varies from sample to sample.

@param    parent          parent axisXY object
@param    sampleSize      An array that contains sample size data for each sample.
@param    defects         The number of defects of each sample.

@exception IllegalArgumentException if <code>sampleSize.length</code> and
<code>defects.length</code>
are not the same.
@exception IllegalArgumentException if <code>sampleSize</code> contains any element
that is  less than 1.
@exception IllegalArgumentException if <code>defects</code> contains a negative number.
*/
public PChart(AxisXY parent, int[] sampleSize, int defects[]){
    super(parent);
    int nVals = defects.length;
    if(nVals != sampleSize.length)
    	Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "Length",     new Object[] {
    "numberDefects", new Integer(nVals),
    "sampleSize"     , new Integer(sampleSize.length)
    });
    for (int i = 0; i < nVals; i++) {
        if ((defects[i] < 0))
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "NegativeDefects", new Object[] {new Integer(i), new Integer(defects[i])});
    }
	double[] rate = new double[nVals];
	for (int i = 0; i < nVals; i++)
		rate[i] = (double)defects[i] / (double)sampleSize[i];
    createChart(sampleSize, rate);
}



private void createChart(int[] sampleSize, double[] defectRate) {
    checkSampleSize(sampleSize, 1, Integer.MAX_VALUE);
    int[] N = checkForConstantSampleSize(sampleSize);
    // The center is the plain mean of the rates, not weighted by sample size. Rates 0.1 with n =
    // 10 and 0.2 with n = 100 give 0.15.
    double center = Summary.mean(defectRate);
    setCenter(center);
    setSampleSize(N);
    setData(defectRate);
    // A proportion lies in [0, 1], so the limits are clamped to that range.
    addUpperControlLimit().setMaximumValue(1.0);
    addCenterLine();
    addLowerControlLimit().setMinimumValue(0.0);
	prePaint();
}


public void prePaint() {
    setupControlLimits(new ComputeSigma() {
            public double computeSigma(double center, int n) {
                // This is the standard error of a proportion, so larger samples give tighter
                // limits. A center of 0.1 with n = 100 gives sqrt(0.0009) = 0.03.
                return Math.sqrt(center * (1.0-center)/n);
            }
    });
}


} /* End of class PChart */
