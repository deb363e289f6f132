package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;

/**
The NpChart class is a control chart useful in quality control
studies where the number of failed units is recorded.
The units are inspected in samples of size
n and the number of failures is reported for each sample.

This class assumes that the number of failures in a sample can
be modeled by a Binomial distribution, which is appropriate when
all units can be assumed to be available for possible failure.
*/
public class NpChart extends ShewhartControlChart {
	private static final long serialVersionUID = -7307031636751108526L;
	private static final int check = Messages.check(1);


/**
The NpChart object constructor is used when the sample
size is fixed and does not vary from sample to sample.

@param    parent      parent axisXY object
@param    sampleSize  The sample size used in all samples selected for inspection
@param    numberDefective The number of defective units observed in each sample.
@exception IllegalArgumentException if <code>sampleSize</code> is less than 1.
@exception IllegalArgumentException if <code>numberDefective</code> contains a negative number.
*/
public NpChart(AxisXY parent, int sampleSize, int numberDefective[]){
    super(parent);
    // A single size is passed on as a one-element array.
    createChart(new int[] {sampleSize}, numberDefective);
}


/**
The NpChart object constructor is used when the sample
size varies from sample to sample.

@param    parent          parent axisXY object
@param    sampleSize      An array that contains sample size data for each sample.
@param    numberDefective The number of defective units observed in each sample of size sampleSize.
@exception IllegalArgumentException if <code>sampleSize.length</code> and
<code>numberDefective.length</code>
are not the same.
@exception IllegalArgumentException if <code>sampleSize</code> contains any element
that is  less than 1.
@exception IllegalArgumentException if <code>numberDefective</code> contains a negative number.
*/
public NpChart(AxisXY parent, int[] sampleSize, int numberDefective[]){
    super(parent);
    // Lengths are compared before any value is checked.
    if(numberDefective.length != sampleSize.length)
    	Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "Length",     new Object[] {
    "numberDefective", new Integer(numberDefective.length),
    "sampleSize"     , new Integer(sampleSize.length)
    });
    createChart(sampleSize, numberDefective);
}


/**
 * Counts are checked first, then every sample size must be at least 1. The center, the mean
 * defective count, is set before the limits are added, because prePaint reads it.
 */
private void createChart(int[] sampleSize, int[] numberDefective) {
    for (int i = 0; i < numberDefective.length; i++) {
        if (numberDefective[i] < 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "NegativeDefective", new Object[] {new Integer(i), new Integer(numberDefective[i])});
    }
    checkSampleSize(sampleSize, 1, Integer.MAX_VALUE);
    setData(numberDefective);
    int[] N = checkForConstantSampleSize(sampleSize);
    setCenter(mean(numberDefective));
    setSampleSize(N);
    addUpperControlLimit();
    addCenterLine();
    // A number of defective units cannot be negative, so the lower limit stops at 0.
    addLowerControlLimit().setMinimumValue(0);
    //Set the y-axis label format.
    ((AxisXY)getAxis()).getAxisY().getAxisLabel().setTextFormat("0");
    prePaint();
}


public void prePaint() {
    setupControlLimits(new ComputeSigma() {
            public double computeSigma(double center, int n) {
                // center is the mean count and center/n the mean fraction defective, so this is
                // sqrt(n p (1-p)). A center of 5 with n = 50 gives sqrt(4.5), about 2.12.
                return Math.sqrt(center * (1.0-center/n));
            }
        });
}


} /* End of class NpChart */
