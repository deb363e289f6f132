package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.chart.Transform;

import java.io.Serializable;
import java.text.DateFormat;

import javax.media.j3d.Group;

/**
 * An axis of a three-dimensional chart.
 */
public class Axis3D extends ChartNode3D implements Serializable {

    /**
     * check.
     * @serial
     */
    private static final int check = Messages.check(1);

    private static final long serialVersionUID = 4531798103590467846L;

    /**
     * Multiplying a natural log by this gives log10, so ln(100) times this value is 2.
     */
    private static final double LOG10_RECIP = 1.0 / Math.log(10.0);

    private int type;           // 1 = x axis, 2 = y axis, 3 = z axis

    private double userMin;

    private double userMax;

    private double scale;

    /**
     * This is a copy of the "Window" attribute, and mapUserToCube reads this copy.
     */
    private double[] window;

    private boolean isXAxis;

    private boolean isYAxis;

    private boolean isZAxis;

    /**
     * This is only assigned in doAutoscaleReal for the custom transform, and it is not serialized.
     */
    private transient Transform customTransform;

    /**
     * Constructor.
     * @param axisXYZ axisXYZ.
     * @param type type.
     */
    public Axis3D(AxisXYZ axisXYZ, int type) {
        super(axisXYZ);
        this.type = type;
        // The window starts as [0, 1] with 4 ticks until autoscaling or the caller changes them.
        setWindow(0.0, 1.0);
        setNumber(4);
        scale = 1.0;

        // Any other type value sets none of the flags.
        switch (type) {
            case AXIS_X:
                isXAxis = true;
                break;
            case AXIS_Y:
                isYAxis = true;
                break;
            case AXIS_Z:
                isZAxis = true;
                break;
        }

        // Create "has-a" nodes.        
        setAttribute("AxisLine", new AxisLine(this));
        setAttribute("AxisLabel", new AxisLabel(this));
        setAttribute("AxisTitle", new AxisTitle(this));
        setAttribute("MajorTick", new MajorTick(this));
    }

    /**
     * Adds itself as an appearance to the specified Group object.
     * Implement superclass abstract method.
     * <P><strong>Specified by:</strong><br>
     * specified in {@link ChartNode3D#addToSceneGraph}</P>
     */
    @Override
    public void addToSceneGraph(Group parent) {
        if (!getPaint()) {
            return;
        }

        getAxisLine().addToSceneGraph(parent);
        getMajorTick().addToSceneGraph(parent);
        getAxisLabel().addToSceneGraph(parent);
        getAxisTitle().addToSceneGraph(parent);
    }

    /**
     * The chart data's user coordinate system is translated to the bounding box's
     * virtual universe coordinate system.
     */
    public double mapUserToCube(double value) {
        // With window [10, 20] and viewport width 1, scale is 0.1, so 15 maps to 0.5. Under the
        // log transform, a value of 0 or less yields NaN or -Infinity.
        switch (getTransform()) {
            case TRANSFORM_LINEAR:
                value = value - window[0];
                break;
            case TRANSFORM_LOG:
                value = Math.log(value / window[0]) * LOG10_RECIP;
                break;
            case TRANSFORM_CUSTOM:
                value = customTransform.mapUserToUnit(value);
                break;
            default:
                break;
        }
        return scale * value;
    }

    /**
     * Return the chart data's user coordinate value for the supplied parametric value t in [0-1].
     * For example, if t=0.5, return the user axis value for the center of this axis.
     */
    public double mapCubeToUser(double t) {
        // This interpolates linearly between userMin and userMax whatever the transform. Both are
        // 0 until setupMapping has run.
        return userMin + (t * (userMax - userMin));
    }

    /**
     * Computes the scale used to map user coordinates into the cube.
     */
    public void setupMapping() {
        // Autoscaling runs first so the window read next already holds the autoscaled values.
        doAutoscale();
        double[] w = getWindow();
        double[] vp = getConcatenatedViewport();
        // Without a viewport, scale, userMin and userMax keep their previous values.
        if (vp == null) {
            return;
        }

        if (isXAxis) {
            // The viewport holds a (min, max) pair for each of x, y and z.
            scale = vp[1] - vp[0];
        } else if (isYAxis) {
            scale = vp[3] - vp[2];
        } else if (isZAxis) {
            scale = vp[5] - vp[4];
        }
        userMin = w[0];
        userMax = w[1];

        switch (getTransform()) {
            case TRANSFORM_LINEAR:
                // A width of 1 over window [0, 50] gives scale 0.02. A zero-width window gives an
                // infinite scale.
                scale = scale / (w[1] - w[0]);
                break;
            case TRANSFORM_LOG:
                // A width of 1 over window [1, 1000] spans 3 decades, giving scale 1/3.
                scale = scale / (Math.log(w[1] / w[0]) * LOG10_RECIP);
                break;
            default: // Nothing to do
                break;
        }
    }

    /**
     * Invoke autoscale based upon autoscale input setting.
     */
    private void doAutoscale() {
        int input = getAutoscaleInput();
        switch (input) {
            case AUTOSCALE_DATA:
                doAutoscaleData();
                break;
            case AUTOSCALE_WINDOW:
                doAutoscaleWindow(window);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the given range by "nicened" window values, for instance [0.201, 0.622]
     * becomes [0, 1], as far as the autoscale output setting allows.
     */
    private void doAutoscaleWindow(double[] userWindow) {
        int options = getAutoscaleOutput();
        if (options == AUTOSCALE_OFF) {
            return;
        }
        int transform = getTransform();
        double min = userWindow[0];
        double max = userWindow[1];
        // This sentinel pair is the starting range in doAutoscaleData, so it means no Data child
        // reported a range.
        if (min == Double.MAX_VALUE && max == -Double.MAX_VALUE) {
            return;// No autoscaling is possible
        }

        // Nice works on the exponents here, so both ends must be greater than 0.
        if (transform == TRANSFORM_LOG) { // Use the Nice class with the log10 of the data.
            min = 0.4342944819032518 * Math.log(min); // 0.434... is log10(e).
            max = 0.4342944819032518 * Math.log(max);
        }
        if (getAxisLabel().getTextFormat() instanceof DateFormat) {
            doAutoscaleDate(options, transform, min, max);
        } else {
            doAutoscaleReal(options, transform, min, max);
        }
    }

    /**
     * doAutoscaleDate.
     * @param options options
     * @param transform transform
     * @param min min
     * @param max max
     */
    private void doAutoscaleDate(int options, int transform, double min, double max) {
        try {
            NiceDate nd;
            double[] ticks;
            int nTicks;
            // When isBitSet(options, AUTOSCALE_NUMBER) holds, NiceDate picks the tick count.
            // Otherwise the current number of ticks is kept.
            if (isBitSet(options, AUTOSCALE_NUMBER)) {
                nd = new NiceDate(min, max);
                nd.setSkipWeekends(false);
                nd.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
                if (isBitSet(options, AUTOSCALE_DENSITY)) {
                    setDensity(nd.getDensity());
                }
                ticks = nd.getTicks();
                setNumber(ticks.length);
            } else {
                nTicks = getNumber();
                nd = new NiceDate(min, max, nTicks);
                nd.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
                ticks = nd.getTicks();
            }

            if (transform == TRANSFORM_LOG) { // convert the ticks back to user units
                // The clone keeps NiceDate's own array unchanged.
                ticks = (double[]) ticks.clone();
                for (int i = 0; i < ticks.length; i++) {
                    ticks[i] = Math.pow(10.0, ticks[i]);
                }
            }
            // The window becomes the first and last tick.
            if (isBitSet(options, AUTOSCALE_WINDOW)) {
                double[] w = new double[2];
                w[0] = ticks[0];
                w[1] = ticks[ticks.length - 1];
                setWindow(w);
                setTicks(ticks);
                window = w;
                return;
            }
        } catch (Throwable t) {
            // Checked exceptions, such as the one setTicks declares, pass through here unchecked.
            throw rethrow(t);
        }
    }

    /**
     * doAutoscaleReal.
     * @param options options
     * @param transform transform
     * @param min min
     * @param max max
     */
    private void doAutoscaleReal(int options, int transform, double min, double max) {
        // When both ends are effectively zero, [0, 1] is used so Nice gets a nonzero range.
        if (Math.max(Math.abs(min), Math.abs(max)) < 1.e-300) {
            min = 0.0;
            max = 1.0;
        }
        Nice ns = new Nice(min, max);

        if (isBitSet(options, AUTOSCALE_NUMBER)) {
            // The tick count is the interval count plus one, so 5 intervals give 6 ticks.
            setNumber(ns.getBestN() + 1);
        } else {
            // Otherwise Nice is held to the current tick count minus one interval.
            ns.setN(getNumber() - 1);
        }

        if (isBitSet(options, AUTOSCALE_WINDOW)) {
            double[] w = {ns.getBestA(), ns.getBestB()};
            switch (transform) {
                case TRANSFORM_LOG:
                    // Under the log transform, exponents turn back into user values, so 0 and 3
                    // become 1 and 1000.
                    w[0] = Math.pow(10.0, w[0]);
                    break;
                case TRANSFORM_CUSTOM:
                    customTransform = getCustomTransform();
                    // For the custom transform, the stored window ends stay in user units.
                    break;
                default:
                    break;
            }
            switch (transform) {
                case TRANSFORM_LOG:
                    w[1] = Math.pow(10.0, w[1]);
                    break;
                default:
                    break;
            }
            setWindow(w);
            window = w;
        }
    }

    /**
     * User does not specify window values for this Axis, so we scan all the children for all
     * Data objects and for each one we ask for its data range and then use that data
     * range as input to the Nice class to calculate the "nice" window values for this Axis.
     */
    private void doAutoscaleData() {
        // This scans the sibling nodes under the same parent. At least one Data child is needed.
        ChartNode3D[] children = getParent().getChildren();
        int n = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Data) {
                n++;
            }
        }
        if (n == 0) {
            return;// No autoscaling is possible
        }

        // The range starts inverted as (min, max) pairs for x, y and z, and the same array is
        // passed to every Data child in turn.
        double[] dr = new double[6];
        dr[0] = Double.MAX_VALUE;
        dr[1] = -Double.MAX_VALUE;
        dr[2] = Double.MAX_VALUE;
        dr[3] = -Double.MAX_VALUE;
        dr[4] = Double.MAX_VALUE;
        dr[5] = -Double.MAX_VALUE;
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Data) {
                ((Data) children[i]).dataRange(dr);
            }
        }
        double[] ar = new double[2];
        if (isXAxis) {
            ar[0] = dr[0];
            ar[1] = dr[1];
        } else if (isYAxis) {
            ar[0] = dr[2];
            ar[1] = dr[3];
        } else if (isZAxis) {
            ar[0] = dr[4];
            ar[1] = dr[5];
        }
        doAutoscaleWindow(ar);
    }

    /**
     * Returns an integer that specifies this axis type:
     * 1 for the x axis, 2 for the y axis, 3 for the z axis. */
    public int getType() {
        return type;
    }

    /**
     * Returns a reference to the AxisLabel object for this axis.
     * @return    a reference to the AxisLabel object for this axis. */
    public AxisLabel getAxisLabel() {
        return (AxisLabel) getAttribute("AxisLabel");
    }

    /**
     * Returns a reference to the AxisLine object for this axis.
     * @return    a reference to the AxisLine object for this axis. */
    public AxisLine getAxisLine() {
        return (AxisLine) getAttribute("AxisLine");
    }

    /**
     * Returns a reference to the AxisTitle object for this axis.
     * @return    a reference to the AxisTitle object for this axis. */
    public AxisTitle getAxisTitle() {
        return (AxisTitle) getAttribute("AxisTitle");
    }

    /**
     * Returns a reference to the MajorTick object for this axis.
     * @return    a reference to the MajorTick object for this axis. */
    public MajorTick getMajorTick() {
        return (MajorTick) getAttribute("MajorTick");
    }

    /**
     * Sets the range for this axis. SEE: getWindow().
     * If the scale type is logarithmic, then both a and b must be greater than 0.0.
     * @param a the lower end of the axis range.
     * @param b the upper end of the axis range. */
    public void setWindow(double a, double b) {
        setWindow(new double[]{a, b});
    }

    /**
     * Sets the range for this axis.
     * @param interval - an array of two double values for the axis range
     * or window. */
    public void setWindow(double[] interval) {
        try {
            // The field gets a copy, while the attribute keeps the caller's array.
            window = (double[]) interval.clone();
            setAttribute("Window", interval);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Get the range for this axis.
     * SEE: setWindow().
     * @return  the range for this axis. */
    public double[] getWindow() {
        return (double[]) getAttribute("Window");
    }

    public void setFirstTick(double firstTick) {
        setAttribute("FirstTick", new Double(firstTick));
    }

    public double getFirstTick() {
        Double firstTick = (Double) getAttribute("FirstTick");
        if (firstTick == null) {
            // Without an explicit first tick, ticks start at the window's lower end.
            return getWindow() [0];
        }
        return firstTick.doubleValue();
    }

    public void setTickInterval(double tickInterval) {
        setAttribute("TickInterval", new Double(tickInterval));
    }

    public double getTickInterval() {
        Double tickInterval = (Double) getAttribute("TickInterval");
        if (tickInterval == null) {
            int transform = getTransform();
            int n = getNumber();
            double[] window = getWindow();
            switch (transform) {
                case TRANSFORM_LINEAR:
                    // For example, window [0, 10] with 5 ticks gives an interval of 2.5. A single
                    // tick divides by zero.
                    tickInterval = (window[1] - window[0]) / (n - 1);
                    break;
                case TRANSFORM_LOG:
                    // Here the interval is a ratio, so [1, 1000] with 4 ticks gives 10.
                    tickInterval = Math.pow(window[1] / window[0], 1.0 / (n - 1));
                    break;
                case TRANSFORM_CUSTOM:
                    double min = customTransform.mapUserToUnit(window[0]);
                    double max = customTransform.mapUserToUnit(window[1]);
                    // For the custom transform, the step is measured in the transform's unit
                    // space.
                    tickInterval = (max - min) / (n - 1);
                    break;
                default:
                    return Double.NaN;
            }
        }
        return tickInterval.doubleValue();
    }

    public void setTicks(double[] ticks) throws CloneNotSupportedException {
        // Setting ticks also sets the tick count. A clone is stored so later changes to the
        // caller's array have no effect.
        setNumber(ticks.length);
        setAttribute("Ticks", ticks.clone());
    }

    public double[] getTicks() {
        Object obj = getAttribute("Ticks");
        if (obj != null) {
            // Explicitly set ticks always take precedence over computed ones. The stored array
            // itself is returned.
            return (double[]) obj;
        }
        double[] ticks;
        double[] w = getWindow();
        int n = getNumber();
        int transform = getTransform();
        double first = getFirstTick();
        double interval = getTickInterval();
        ticks = new double[n];
        switch (transform) {
            case TRANSFORM_LINEAR:
                for (int i = 0; i < n; i++) {
                    ticks[i] = first + (i * interval);
                }
                break;
            case TRANSFORM_LOG:
                ticks[0] = first;
                for (int i = 1; i < n; i++) {
                    // Each tick is the previous one times the ratio, giving 1, 10, 100, 1000.
                    ticks[i] = interval * ticks[i - 1];
                }
                break;
            case TRANSFORM_CUSTOM:
                double first1 = customTransform.mapUserToUnit(first);
                for (int i = 0; i < n; i++) {
                    ticks[i] = customTransform.mapUnitToUser(first1 + (i * interval));
                }
                break;
            default:
                break;
        }
        return ticks;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     * @param throwable Throwable.
     * @param <T> parameter.
     * @return RuntimeException.
     * @throws T throws T extends Throwable.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked Throwable escape without a throws clause. Returning
        // RuntimeException lets callers write "throw rethrow(t)".
        throw (T) throwable;
    }

}
