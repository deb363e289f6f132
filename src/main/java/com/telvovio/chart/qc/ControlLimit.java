package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Data;
import com.telvovio.chart.Draw;
import com.telvovio.chart.Text;

import java.awt.Rectangle;
import java.text.MessageFormat;

/**
The ControlLimit object represents the characteristics of a specification limit for statistical
process control charts.
*/
public class ControlLimit extends Data{
	private static final long serialVersionUID = -5439816812022257690L;
	private static final int check = Messages.check(1);


/**
The ControlLimit object constructor.
Default X values have to be set because the control
limit y values are evaluated at the positions defined by
the chart's X position data.

@param parent the Chart object in which this ControlLimit will
be painted.
@see #setDefaultValue(double)
@see #setDefaultValue(double[])
@see #setValue(double)
@see #setValue(double[])
*/
public ControlLimit(ShewhartControlChart parent) {
    super(parent);
    setDataType(DATA_TYPE_LINE);
}


/**
The ControlLimit object constructor.
Data set X values will be copied from parent.
*/
public ControlLimit(ShewhartControlChart parent, double[] value){
    super(parent, value);
    setDataType(DATA_TYPE_LINE);
}


/**
Set the default y values for the control limit.
If either:
<ol><li> "Value" is set and "X" was not set or has a different length than "Value", or
<li> "Value" is not set and "X" was not set or has a different length than <code>value</code>
</ol>
then the X values are set to the indices 0, 1, 2, ...

@param    value   An array of y values. Each value is the default value used in
determining the default control limit.
@see #setValue(double)
@see #setValue(double[])
*/
public void setDefaultValue(double[] value){
    setAttribute("#DefaultValue", value);
    // val is the explicit Value if one was set, otherwise the default just stored. X is therefore
    // sized to whichever array getValue returns. For example, three default values and no X give X
    // = {0, 1, 2}, while an X of matching length is kept.
    double[] val=getValue(), x=getX();
    int n= -1;
    if (val != null && (x == null || x.length != val.length))n = val.length;
    else if (getAttribute("Value") == null && (x == null || x.length != value.length))n = value.length;
    if(n > -1){
        double[] x2 = new double[n];
        for (int i = 0; i < n; i++)x2[i]=i;
        setX(x2);
    }
}


/**
Set the default y-value for the control limit.
Stores the value as a one element array.
*/
public void setDefaultValue(double value){
    // A one-element value leaves X alone, and paint draws it as a single line across the whole x
    // window.
    setAttribute("#DefaultValue", new double[] {value});
}


/**
Returns the default value of control limits or null if value was not set.
@see    #setDefaultValue(double[])
*/
public double[] getDefaultValue() {
    return(double[])getAttribute("#DefaultValue");
}


/**
Set the constant value or values that defines the control limit for a Shewhart control chart.
The (x,y) data points representing the control limit are connected by straight lines
with step as in a histogram if more than one value is given.

@param    value   A one element array, or an array of y-axis
                    values of length matching the X values representing the control limit.
@see #setDefaultValue(double)
@see #setDefaultValue(double[])

@see    #getValue()
*/
public void setValue(double[] value) {
	setAttribute("Value", value);
    double[] x = getX();
    // An existing X of the same length is kept. Otherwise X becomes the indices 0..n-1, since
    // paint needs one X per value.
    if (x == null || x.length != value.length) {
        int n = value.length;
        double[] x2 = new double[n];
        for (int i = 0; i < n; i++)x2[i]=i;
        setX(x2);
    }
}
/**
Stores the value as a one element array.
*/
public void setValue(double value){
    // Like setDefaultValue(double), this does not touch X.
    setAttribute("Value", new double[] {value});
}


/**
Returns the control limit values. Returns the
default value if no value was set explicitly or values
have not been evaluated yet.
@see    #setValue(double[])
@see    #setValue(double)
*/
public double[] getValue(){
    double[] value = (double[])getAttribute("Value");
    // An explicit Value always takes precedence over the default.
    if (value == null)value = getDefaultValue();
    return(value);
}

/**
        Sets the control limit, expressed as a multiple of sigma
        relative to the center line.
@see getControlLimit
*/
public void setControlLimit(double controlLimit){
    setAttribute("ControlLimit", new Double(controlLimit));
}
/**
@see setControlLimit(double)
*/
public double getControlLimit(){
    // Returns 0 when unset, which places the limit on the center line.
    return getDoubleAttribute("ControlLimit", 0);
}
/**
The minimumValue of the limit is used to make sure that the
resulting limit is within the required range.
The valid range for a minimumValue is [-infinity, maximumValue].
@see setMinimumValue(double)
*/
public double getMinimumValue(){
    // Unbounded below when unset, so clamping then has no effect.
    return getDoubleAttribute("MinimumValue", Double.NEGATIVE_INFINITY);
}

/**
The minimumValue of the limit is used to make sure that the
resulting limit is within the required range.
The valid range for a minimumValue is [-infinity, maximumValue].
@see getMinimumValue
*/
public  void setMinimumValue(double minimumValue){
    setAttribute("MinimumValue", new Double(minimumValue));
}
/**
The maximumValue of the limit is used to make sure that the
resulting limit is within the required range.
The valid range for a maximumValue is [minimumValue, infinity ].
@see setMaximumValue(double)
@see getMaximumValue
*/
public double getMaximumValue(){
    // Unbounded above when unset.
    return getDoubleAttribute("MaximumValue", Double.POSITIVE_INFINITY);
}


/**
@see #getMaximumValue()
*/
public void setMaximumValue(double maximumValue){
    setAttribute("MaximumValue", new Double(maximumValue));
}


/**
Paints a ControlLimit object.
@param    draw    the draw object used to paint the control limit.
*/
public void paint(Draw draw){
    if(!getPaint()) return;
    AxisXY axis = (AxisXY)getAxis();
    double[] window = axis.getAxisX().getWindow();

    // control limit is constrained to the above minimumValue and maximumValue.
    double[] value = getValue();
    double minimumValue = getMinimumValue();
    double maximumValue = getMaximumValue();

    double[] ux = getX();
    int[][] u;
    // draw as step plot - create step plot data
    if(value.length > 1){
        // Several values are drawn as steps. Each is clamped to [minimumValue, maximumValue] and
        // mapped at its own X, so X needs at least as many entries as there are values.
        int nu = value.length;
        u = new int[nu][2];
        for(int i = 0; i < nu; i++) {
            double minVal = Math.min(maximumValue, Math.max(minimumValue, value[i]));
            axis.mapUserToDevice(ux[i], minVal, u[i]);
        }
        int numsteps = nu-1;
        // One start point, one end point and two points per change between neighbours. For
        // example, 3 values give 2 steps and 6 points.
        int npts = 2+2*(numsteps);
        int[][] v = new int[npts][2];
        int nv = 0;
        v[nv][0]=u[0][0];
        v[nv][1]=u[0][1];
        nv++;
        for(int i = 0; i<numsteps; i++){
            // Each step sits at the integer device midpoint between two X positions. It is a
            // horizontal run at the old level, then a vertical jump to the new one.
            v[nv][0] = (u[i][0]+u[i+1][0])/2;
            v[nv][1]=u[i][1];
            v[nv+1][0] = v[nv][0];
            v[nv+1][1]=u[i+1][1];
            nv+=2;
        }
        v[nv][0]=u[nu-1][0];
        v[nv][1]=u[nu-1][1];
        u = v;

    } else{ // draw as line across full X range of window.
        u = new int[2][2];
        // A single value spans the x-axis window, not the data X range.
        double minVal = Math.min(maximumValue, Math.max(minimumValue, value[0]));
        axis.mapUserToDevice(window[0], minVal, u[0]);
        axis.mapUserToDevice(window[1], minVal, u[1]);
    }

    // Draw the pieces of the line or step plot.
    draw.setNode(this);
    draw.startLine();
    for(int i = 0; i < u.length-1; i++)
        draw.drawLine(u[i][0], u[i][1], u[i+1][0], u[i+1][1]);
    draw.endLine();


    // TODO deal with text labeling of more than one control limit level

    // Draw text label if drawing as a single line.
    Text title = getTitle();
    if(title != null && value.length == 1){
        // Clipping is lifted while the label is drawn so it can extend past the plot area, then
        // restored.
        Rectangle clipBounds = draw.getClipBounds();
	    if (clipBounds != null)
	    	draw.setClip(null);

        // The title is a MessageFormat pattern. {0} is filled with the clamped limit value, as in
        // "H = {0}".
        MessageFormat mf = new MessageFormat(title.getString());
        double minVal = Math.min(maximumValue, Math.max(minimumValue, value[0]));
        Text text = new Text(mf, minVal);
        draw.startText();
        text.setDefaultOffset(1);
        text.setDefaultAlignment(TEXT_X_RIGHT + TEXT_Y_BOTTOM);
        int end = u.length-1;
        // The label is placed at the point mapped from window[1].
        draw.drawText(text, u[end][0], u[end][1]);
        draw.endText();
        if (clipBounds != null)
		    draw.setClip(clipBounds);
    }

}


/**
Updates the range of data.
@param    range   A double array of length 4 with an initial range.
The range values are: { xmin, xmax, ymin, ymax }.
@see com.telvovio.chart.Data#dataRange(double[])
*/
public void dataRange(double[] range) {
    super.dataRange(range);
    // The y range is widened with the unclamped values, so a limit outside its minimum or maximum
    // still affects autoscaling.
    double[] value = getValue();
    for (int i=0; i<value.length; i++){
        if(value[i]<range[2]) range[2] = value[i];
        if(value[i]>range[3]) range[3] = value[i];
    }
}

} /* End of class ControlLimit */
