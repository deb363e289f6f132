package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Cdf;

/**
 The CChart class is a control chart useful in quality control
 studies where the number of defects is observed.
 The number of defects is typically observed by inspecting
 some quantity of product and observing the number of defects in
 the group of inspected product.
 This quantity could be a number of items,
 a fixed volume of material, a fixed area of some surface, etc.
 The CChart object will detect data outliers.
 Data points outside the control limits are plotted using the
 OutOfControl marker style. Control limits outside the data window 
 are not plotted.
 */
public class CChart extends ShewhartControlChart {
	private static final long serialVersionUID = 3183019001905573353L;
	private static final int check = Messages.check(1);


/**
The CChart object constructor.

@param    parent        parent axis
@param    defects       An array of defect counts.  Each count
                        represents the number of defects in an independently
						sampled area or volume  of product.
@exception IllegalArgumentException if <code>defects</code> contains a negative number.
*/
public CChart(AxisXY parent, int defects[]) {
    super(parent);
    createChart(defects);
}


/**
 * Every count is checked before any chart state is set. The center must be set before the limits
 * are added, because prePaint reads it.
 */
private void createChart(int[] defects) {
    for (int i = 0; i < defects.length; i++) {
        if (defects[i] < 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "NegativeDefects", new Object[] {new Integer(i), new Integer(defects[i])});
    }
    setData(defects);
    setCenter(mean(defects));
    addUpperControlLimit();
    addCenterLine();
    // Defect counts cannot be negative, so the lower limit is never drawn below 0.
    addLowerControlLimit().setMinimumValue(0);
    //Set the y-axis label format.
    ((AxisXY)getAxis()).getAxisY().getAxisLabel().setTextFormat("0");
    prePaint();
}


public void prePaint() {
    setupControlLimits(new ComputeSigma() {
            public double computeSigma(double center, int n) {
                // Counts are treated as Poisson, whose variance equals its mean. A center of 4
                // gives a sigma of 2.
                return Math.sqrt(center);
            }
        });
    // For small centers, raise limits below the center to a Poisson based estimate.
    double center = getCenter();
    if (center <= 10) {
        ControlLimit[] controlLimits = getControlLimits().toArray(new ControlLimit[0]);
        for (int i = 0; i < controlLimits.length; i++) {
            ControlLimit cl = controlLimits[i];
            double z = cl.getControlLimit();
            if (z < 0) {
                // For z = -3 the normal tail probability is about 0.00135. The Poisson count whose
                // cumulative probability is nearest to that, plus one, becomes the floor. Math.max
                // keeps a higher existing floor, such as the 0 set in createChart.
                int control = computePoissonEstimate(Cdf.normal(z), center)+1;
                double mn = Math.max(control, cl.getMinimumValue());
                cl.setMinimumValue(mn);
            }
        }
    }
}

/**
 * Scans counts upward from 0 and returns the one whose Poisson cumulative probability is nearest
 * p. The cumulative probability only rises with the count, so the distance falls and then rises.
 * The scan stops at the first count that is no closer, and a tie keeps the smaller count. At most
 * 1000 counts are tried.
 */
public static int computePoissonEstimate(double p, double lambda) {
    int k = 1;
    double min = Double.MAX_VALUE;
    for (int i = 0; i < 1000; i++) {
        double t = Math.abs(Cdf.poisson(i, lambda) - p);
        if (t < min){
            min = t;
            k = i;
        } else
            if (min < Double.MAX_VALUE) break;
    }
    return k;
}
} /* End of class CChart */
