package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * An abstract class defining the core functionality of Chart components.
 * <p>
 * This class defines a set of attributes, using a number of convenience
 * set/get methods. The appropriate get method must be called for an attribute,
 * since each get method provides a default value to use when the attribute is
 * not set.
 * <p>
 * Attributes are named. The name is also used to identify an instance of a
 * ChartNode instance in a graphical user interface. You set the name value
 * using the <code>setName()</code> method.
 * <p>
 * A ChartNode instance automatically has the name of the extended class. You need
 * to set the name attribute when you have multiples of the same class, or if you
 * want to choose a more descriptive label.
 */
public abstract class ChartNode implements Serializable, java.lang.Cloneable
{
    static final long serialVersionUID = -2299994147137654443L;
    static final int checkResult = Messages.check(0);

    /**
     * Constant specifying an X axis.
     */
    public final static int				AXIS_X			= 1;
    /**
     * Constant specifying a Y axis.
     */
    public final static int				AXIS_Y			= 2;
    /**
     * Constant specifying an X axis on the top of a chart.
     */
    public final static int				AXIS_X_TOP		= 3;
    /**
     * Constant specifying a Y axis on the right of a chart.
     */
    public final static int				AXIS_Y_RIGHT	= 4;

    private ChartNode       		parent;
    private Hashtable       		attributes;
    private Vector          		children;
    /**
     * A static field is not serialized in any case. The cache is shared by all nodes and is filled
     * only by parseColor.
     */
    private static transient Hashtable	colorCache		= new Hashtable();

    /**
     * The AUTOSCALE values other than OFF are single bits and are meant to be combined and tested
     * with isBitSet.
     */
    public final static int AUTOSCALE_OFF = 0;
    public final static int AUTOSCALE_DATA = 1;
    public final static int AUTOSCALE_WINDOW = 2;
    public final static int AUTOSCALE_NUMBER = 4;
    public final static int AUTOSCALE_DENSITY = 8;
    public final static int BAR_TYPE_VERTICAL = 16;
    public final static int BAR_TYPE_HORIZONTAL = 32;
    /**
     * The DATA_TYPE values are bits. For example, DATA_TYPE_LINE + DATA_TYPE_MARKER = 3 draws both
     * lines and markers.
     */
    public final static int DATA_TYPE_LINE = 1;
    public final static int DATA_TYPE_MARKER = 2;
    public final static int DATA_TYPE_FILL = 4;
    public final static int DATA_TYPE_PICTURE = 32;
    public final static int FILL_TYPE_NONE = 0;
    public final static int FILL_TYPE_SOLID = 1;
    public final static int FILL_TYPE_GRADIENT = 2;
    public final static int FILL_TYPE_PAINT = 3;
    /**
     * The LABEL_TYPE values are bits and may be combined; LABEL_TYPE_NONE is zero.
     */
    public final static int LABEL_TYPE_NONE = 0;
    public final static int LABEL_TYPE_X = 1;
    public final static int LABEL_TYPE_Y = 2;
    public final static int LABEL_TYPE_TITLE = 4;
    public final static int LABEL_TYPE_PERCENT = 8;
    /**
     * The marker types are consecutive codes, not bits, and must not be combined.
     */
    public final static int MARKER_TYPE_PLUS = 0;
    public final static int MARKER_TYPE_ASTERISK = 1;
    public final static int MARKER_TYPE_X = 2;
    public final static int MARKER_TYPE_HOLLOW_SQUARE = 3;
    public final static int MARKER_TYPE_FILLED_SQUARE = 4;
    public final static int MARKER_TYPE_HOLLOW_TRIANGLE = 5;
    public final static int MARKER_TYPE_FILLED_TRIANGLE = 6;
    public final static int MARKER_TYPE_HOLLOW_DIAMOND = 7;
    public final static int MARKER_TYPE_FILLED_DIAMOND = 8;
    public final static int MARKER_TYPE_DIAMOND_PLUS = 9;
    public final static int MARKER_TYPE_SQUARE_X = 10;
    public final static int MARKER_TYPE_SQUARE_PLUS = 11;
    public final static int MARKER_TYPE_OCTAGON_X = 12;
    public final static int MARKER_TYPE_OCTAGON_PLUS = 13;
    public final static int MARKER_TYPE_HOLLOW_CIRCLE = 14;
    public final static int MARKER_TYPE_FILLED_CIRCLE = 15;
    public final static int MARKER_TYPE_CIRCLE_X = 16;
    public final static int MARKER_TYPE_CIRCLE_PLUS = 17;
    public final static int MARKER_TYPE_CIRCLE_CIRCLE = 18;
    /**
     * The horizontal and vertical alignments use separate bits, so one value of each kind can be
     * added together. For example, TEXT_X_CENTER + TEXT_Y_TOP = 18.
     */
    public final static int TEXT_X_LEFT = 1;
    public final static int TEXT_X_CENTER = 2;
    public final static int TEXT_X_RIGHT = 4;
    public final static int TEXT_Y_BOTTOM = 64;
    public final static int TEXT_Y_CENTER = 32;
    public final static int TEXT_Y_TOP = 16;
    public final static int TRANSFORM_LINEAR = 0;
    public final static int TRANSFORM_LOG = 1;
    public final static int TRANSFORM_CUSTOM = 2;

    /**
     * Constructor for the node.
     * @param parent The parent of this new node.
     */
    public ChartNode(ChartNode parent)
    {
        // The parent is fixed at construction. remove() only detaches this node from the parent's
        // child list, so attribute lookup still follows this parent link afterwards.
        this.parent = parent;
        this.attributes = null;
        if (parent != null)
        {
            if (parent.children == null)
            {
                parent.children = new Vector();
            }
            // Construction registers the node as a child, so the child order is creation order.
            parent.children.addElement(this);
        }
    }

    /**
     * Return a String representation of this component.
     *
     * @return A string representation of this component
     */
    public String toString()
    {
        return this.getName();
    }

    protected Object clone(Hashtable copies)
    {
        Object clone = copies.get(this);
        if (clone != null)
            return clone;
        try
        {
            clone = super.clone();
            // The clone is recorded in the copies table before its parent, attributes and children
            // are cloned, because those links lead back to this node (parent to children to this).
            // A later lookup then returns this same clone instead of recursing without end.
            copies.put(this, clone);
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
        // The parent is cloned too, so cloning any one node copies the whole tree reachable
        // through parent and children links. The fields copied by super.clone still point at the
        // original objects until they are replaced here.
        if (parent != null)
            ((ChartNode) clone).parent = (ChartNode) parent.clone(copies);
        if (attributes != null)
            ((ChartNode) clone).attributes = (Hashtable) clone(attributes, copies);
        if (children != null)
            ((ChartNode) clone).children = (Vector) clone(children, copies);
        return clone;
    }

    /**
     * This returns a deep copy of node references while sharing immutable or leaf values.
     * ChartNodes, arrays, Hashtables and Vectors are copied. Any other object, such as a Color or
     * Font, is returned as the same reference.
     */
    protected Object clone(Object obj, Hashtable copies)
    {
        if (obj != null)
        {
            if (obj instanceof ChartNode)
            {
                obj = ((ChartNode) obj).clone(copies);
            }
            else if (obj instanceof ChartNode[])
            {
                // Each element goes through the copies table, so a node that appears in both this
                // array and the tree maps to one clone.
                ChartNode[] nodes = (ChartNode[]) obj;
                ChartNode[] clonedNodes = (ChartNode[]) nodes.clone();
                for (int i = 0; i < nodes.length; i++)
                    clonedNodes[i] = (ChartNode) nodes[i].clone(copies);
                obj = clonedNodes;
            }
            else if (obj instanceof Hashtable)
            {
                obj = clone((Hashtable) obj, copies);
            }
            else if (obj instanceof Vector)
            {
                obj = clone((Vector) obj, copies);
            }
            else if (obj instanceof String[])
            {
                // Strings are immutable, so a new array holding the same String references is
                // enough.
                String[] strings = (String[]) obj;
                obj = new String[strings.length];
                System.arraycopy(strings, 0, (String[]) obj, 0, strings.length);
            }
            else if (obj.getClass().isArray())
            {
                int n = Array.getLength(obj);
                Class type = obj.getClass().getComponentType();
                // Primitive arrays hold no references and are copied element by element with
                // arraycopy.
                if (type.isPrimitive())
                {
                    Object array = Array.newInstance(type, n);
                    System.arraycopy(obj, 0, array, 0, n);
                    obj = array;
                }
                else
                {
                    // The new array keeps the original component type, so the caller's cast to the
                    // typed array still succeeds. Each element is cloned recursively.
                    Object[] array = (Object[]) Array.newInstance(type, n);
                    for (int i = 0; i < n; i++)
                    {
                        Object el = Array.get(obj, i);
                        array[i] = clone(el, copies);
                    }
                    obj = array;
                }
            }
        }
        return obj;
    }

    final protected Hashtable clone(Hashtable hashtable, Hashtable copies)
    {
        if (hashtable == null)
            return null;
        // Only values are cloned; keys are shared. The initial capacity is at least 5.
        Hashtable clone = new Hashtable(Math.max(hashtable.size(), 5));
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = hashtable.get(key);
            clone.put(key, clone(value, copies));
        }
        return clone;
    }

    final protected Vector clone(Vector vector, Hashtable copies)
    {
        if (vector == null)
            return null;
        // The initial capacity is at least 5 even for an empty vector.
        Vector clone = new Vector(Math.max(vector.size(), 5));
        Enumeration elements = vector.elements();
        while (elements.hasMoreElements())
        {
            Object element = elements.nextElement();
            clone.addElement(clone(element, copies));
        }
        return clone;
    }

    /**
     * Return an array of the children of this node. If there are no children, an
     * empty array is returned.
     *
     * @return An array of the children of this node
     */
    public final ChartNode[] getChildren()
    {
        // A new array is returned on each call. Changing it does not change the child list.
        if (this.children == null)
            return new ChartNode[0];
        int size = this.children.size();
        ChartNode[] array = new ChartNode[size];
        for (int i = 0; i < size; i++)
        {
            array[i] = (ChartNode) this.children.elementAt(i);
        }
        return array;
    }

    /**
     * Remove this ChartNode from its parent
     */
    public final void remove()
    {
        // The parent field is left as it is. The node stops appearing in getChildren but still
        // inherits the parent's attributes.
        if (this.parent != null && this.parent.children != null)
            this.parent.children.removeElement(this);
    }

    /**
     * Abstract method defining the behavior of a class to define how each
     * object of the class gets drawn when an ancestor of this class needs to be
     * drawn.
     */
    public abstract void paint(Draw dr);

    /**
     * Static utility method to determine if a single bit is set in an integer.
     * @param bits Integer of bits to check.
     * @param bitToCheck The bit in the integer to check.
     * @return <code>true</code> is the bit is set, <code>false</code> if it is not.
     */
    public static boolean isBitSet(int bits, int bitToCheck)
    {
        // With a multi-bit mask this is true if any of the bits are set. For example, isBitSet(14,
        // 4) is true and isBitSet(14, 1) is false.
        return (bits & bitToCheck) != 0;
    }

    private static Boolean toBoolean(boolean flag)
    {
        // The shared Boolean constants are reused, so no new wrapper is made for each call.
        return flag ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * General method to set attribute value. A null value removes the attribute.
     *
     * @param name Name of the attribute.
     * @param value value
     */
    public void setAttribute(String name, Object value)
    {
        // The attribute table is created lazily, so a node that never sets an attribute has a null
        // table. Storing null removes the entry, which makes the value from the nearest ancestor
        // visible again.
        if (this.attributes == null)
            this.attributes = new Hashtable();
        if (value == null)
            this.attributes.remove(name);
        else
            this.attributes.put(name, value);
    }


            /**
             * Method to add a PickListener. Defined for every ChartNode in the Chart. The pickPerformed() method of the
             * PickListener is called when the mouse is pressed.
             * <p>
             *
             * @param listener
             */
    public void addPickListener(PickListener listener)
    {
        // getAttribute also finds a vector set on an ancestor. In that case the listener is
        // appended to the ancestor's vector and no vector is created at this node.
        Vector v = (Vector) getAttribute("PickListener");
        if (v == null)
        {
            v = new Vector();
            // The vector is stored at this node and shared by reference, so later addElement calls
            // mutate the stored attribute directly.
            setAttribute("PickListener", v);
        }
        else
        {
            // A listener that is already present (by equals) is not added a second time.
            if (v.indexOf(listener) != -1)
                return;
        }
        v.addElement(listener);
    }

    /**
     * Method to remove a PickListener from this node.
     *
     * @param listener The PickListener to be removed.
     */
    public void removePickListener(PickListener listener)
    {
        // As in addPickListener, this may be an ancestor's vector, and the listener is then
        // removed from the ancestor.
        Vector v = (Vector) getAttribute("PickListener");
        if (v != null)
            v.removeElement(listener);
    }

    /**
     * Method that fires all PickListeners associated with this and its
     * ancestors.
     *
     * @param event MouseEvent that triggered these PickListeners.
     */
    public void firePickListeners(MouseEvent event)
    {
        PickEvent pickEvent = new PickEvent(event);
        pickEvent.setNode(this);

        // Listeners run from this node outward to the root. All of them receive the same
        // PickEvent, whose node is always this node and not the ancestor that owns the listener.
        for (ChartNode node = this; node != null; node = node.parent)
        {
            // getAttribute inherits from ancestors, so without this check a node with no listeners
            // of its own would fire its parent's listeners again. Each listener vector is then
            // fired once, at the node that owns it.
            if (!node.isAttributeSetAtThisNode("PickListener"))
                continue;
            Vector v = (Vector) node.getAttribute("PickListener");
            if (v == null)
                continue;
            Enumeration e = v.elements();
            while (e.hasMoreElements())
            {
                PickListener p = (PickListener) e.nextElement();
                p.pickPerformed(pickEvent);
            }
        }
    }

    /** 
     * Method to determine whether this node is an ancestor of another node.
     * @param node The ChartNode in question.
     * @return <code>true</code> if this node is an ancestor of the node,
     * <code>false</code> if it is not.
     */
    public boolean isAncestorOf(ChartNode node)
    {
        // The search starts at node's parent, so a node is never its own ancestor. node must not
        // be null.
        for (ChartNode ancestor = node.parent; ancestor != null; ancestor = ancestor.parent)
        {
            if (ancestor.equals(this))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * <P>Generic method to get value of attribute. The name is used to find the
     * attribute in this object or in one of its ancestors.</P>
     *
     * <P>The caller branches on class type of the returned object. The caller, not
     * the method, will supply the default value.</P>
     *
     * <P>For example, if an attribute value is numeric, it is allowed to be a           
     * <code>Double</code>, <code>Float</code>, <code>Integer</code> or other           
     * subclass of <code>Number</code>.  To have a numeric attribute value, first call
     * <code>getAttribute(attributeName)</code>.  If null is returned, then you supply
     * the default value.  Otherwise, subject the returned <code>Object</code> to an     
     * <code>instanceof Number</code> test, rather than an <code>instanceof Double</code>
     * test.</P>
     *
     * @param name     String defining attribute to return.
     * @return         Object retrieved.
     */
    public Object getAttribute(String name)
    {
        // Resolution walks up the parent chain until it finds a non-null value. setAttribute never
        // stores null, so an absent entry and an unset one mean the same thing.
        Object value = (this.attributes == null) ? null : this.attributes.get(name);
        if (value == null && this.parent != null)
        {
            return this.parent.getAttribute(name);
        }
        return value;
    }

    /**
     * Generic method to test for assignment of a non-null value to an attribute.
     * @param name Name of the attribute.
     * @return <code>true</code> if the value was assigned, <code>false</code> if
     * it was not.
     */
    public boolean isAttributeSet(String name)
    {
        return (this.getAttribute(name) != null);
    }

    /**
     * Generic method to test for assignment of a non-null value to an attribute at this node.
     * @param name Name of the attribute.
     * @return <code>true</code> if the value was assigned, <code>false</code> if
     * it was not.
     */
    public boolean isAttributeSetAtThisNode(String name)
    {
        return (this.attributes == null) ? false : (this.attributes.get(name) != null);
    }

   /**
     * Clear all attributes for this node.
     */
    void clearAttributes()
    {
        // Dropping the whole table makes every attribute, including Name and any pick listeners,
        // resolve from ancestors again.
        this.attributes = null;
    }

    /**
     * Generic method to return attribute value.
     * @param name Name of the attribute.
     * @param def The value returned if the name is not found anywhere in the class tree.
     * @return Boolean value
     */
    public boolean getBooleanAttribute(String name, boolean def)
    {
        // A value of the wrong type, for example a String under this name, falls back to def just
        // as a missing one does.
        Object obj = this.getAttribute(name);
        if (obj == null)
        {
            return def;
        }
        else if (obj instanceof Boolean)
        {
            return ((Boolean) obj).booleanValue();
        }
        return def;
    }

    /**
     * Generic method to return attribute value.
     * @param name Name of the attribute.
     * @param def The value returned if the name is not found anywhere in the class tree.
     * @return value
     */
    public int getIntegerAttribute(String name, int def)
    {
        Object obj = this.getAttribute(name);
        if (obj == null)
        {
            return def;
        }
        else if (obj instanceof Integer)
        {
            return ((Integer) obj).intValue();
        }
        return def;
    }

    /**
     * Generic method to return attribute value.
     * @param name Name of the attribute.
     * @param def The value returned if the name is not found anywhere in the class tree.
     * @return double value
     */
    public double getDoubleAttribute(String name, double def)
    {
        Object obj = this.getAttribute(name);
        if (obj == null)
        {
            return def;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).doubleValue();
        }
        return def;
    }

    /**
     * Generic method to return attribute value.
     * @param name Name of the attribute.
     * @return String value
     */
    public String getStringAttribute(String name)
    {
        // A non-String value stored under this name throws ClassCastException.
        return (String) this.getAttribute(name);
    }

    /**
     * Generic method to return attribute value.
     * @param name Name of the attribute.
     * @return Color value
     */
    public Color getColorAttribute(String name)
    {
        Object obj = this.getAttribute(name);
        if (obj == null)
        {
            // Black is returned both for a missing value and for a value that is not a Color.
            return Color.black;
        }
        else if (obj instanceof Color)
        {
            return (Color) obj;
        }
        return Color.black;
    }

    /**
     * Returns a <code>Color</code> object from a string representation.
     * The string can be one of the predefined color names from the
     * <code>com.telvovio.chart.Color</code> resource bundle
     * or a user-defined color, in the form "R, G, B", where R=red, 
     * G=green and B=blue each have values between 0 and 255.
     * Predefined colors are cached.
     * @param arg
     * The color name; for example:<pre>ChartNode.parseColor("magenta");</pre>
     * or a user-defined color; for example:<pre>ChartNode.parseColor("60, 100, 60");</pre>
     * @return
     * The <code>Color</code> object corresponding
     * to the color <code>arg</code>.
     */
    public static Color parseColor(String arg)
    {

        // Lookups are case-insensitive and ignore surrounding whitespace. " Magenta " and
        // "magenta" share one cache entry.
        String key = arg.trim().toLowerCase();
        Color color = (Color) colorCache.get(key);
        if (color != null)
            return color;
        String value = null;
        boolean predefined = true;
        try
        {
            value = (String) ResourceBundle.getBundle("com.telvovio.chart.Color").getString(key);
        }
        catch (MissingResourceException e)
        {
            predefined = false;
        }
        // A name that is not in the resource bundle is parsed directly as "R, G, B". Predefined
        // names are parsed from their bundle value in the same way.
        if (!predefined)
        {
            value = key;
        }
        // Only the first three tokens are read and any further tokens are ignored. Too few tokens,
        // a non-numeric token or a component outside 0 to 255 all fail inside this try block.
        StringTokenizer st = new StringTokenizer(value, ",");
        try
        {
            int red = Integer.valueOf(st.nextToken().trim()).intValue();
            int green = Integer.valueOf(st.nextToken().trim()).intValue();
            int blue = Integer.valueOf(st.nextToken().trim()).intValue();
            Color newColor = new Color(red, green, blue);
            // Only predefined names are cached. A literal "R, G, B" string is parsed again on
            // every call.
            if (predefined)
            {
                colorCache.put(key, newColor);
            }
            return newColor;
        }
        catch (Exception e)
        {
            // Every parse failure is reported as an unknown color, carrying the original argument
            // and not the trimmed key.
            Messages.throwIllegalArgumentException("com.telvovio.chart","UnknownColor", new Object[]{arg} );
        }
        // This line is reached only if the call above returns normally.
        return Color.black;
    }

    /**
     * Method indicating when scaling will occur.
     *
     * @param autoscale New integer to set this value to.
     */
    public void setAutoscaleInput(int autoscale)
    {
        setAttribute("AutoscaleInput", new Integer(autoscale));
    }

    /**
     * Method returning the value of when scaling will occur.
     * @return Value of when scaling will occur.
     * @see #setAutoscaleInput
     */
    public int getAutoscaleInput()
    {
        // This casts directly instead of using getIntegerAttribute, so a non-Integer value under
        // this name throws ClassCastException instead of falling back to AUTOSCALE_DATA.
        Integer ai = (Integer) getAttribute("AutoscaleInput");
        return (ai == null) ? AUTOSCALE_DATA : ai.intValue();
    }

    /**
     * Method to indicate how the scaling of gridlines, labels, ticks, and
     * their strings will be spaced.
     *
     * @param autoscale New integer defining this value.
     */
    public void setAutoscaleOutput(int autoscale)
    {
        setAttribute("AutoscaleOutput", new Integer(autoscale));
    }

    /**
     * Method returning the value of how the scaling of gridlines, labels,
     * ticks, and their strings will be spaced.
     * @return Value of how the scaling of gridlines, labels, ticks, and
     * their strings will be spaced.
     * @see #setAutoscaleOutput
     */
    public int getAutoscaleOutput()
    {
        // The flags are distinct bits, so their sum equals their bitwise OR: 2 + 8 + 4 = 14, which
        // is WINDOW, DENSITY and NUMBER all set.
        return getIntegerAttribute(
            "AutoscaleOutput",
            AUTOSCALE_WINDOW + AUTOSCALE_DENSITY + AUTOSCALE_NUMBER);
    }

    /**
     * Method to define the minimum time interval which will be
     * represented on the scale.
     * @param intervalMs
     * The minimum time interval
     * to represent on the scale.
     */
    public void setAutoscaleMinimumTimeInterval(int intervalMs)
    {
        setAttribute("AutoscaleMinimumTimeInterval", new Integer(intervalMs));
    }

    /**
     * Method returning the minimum time interval that will be
     * represented on the scale.
     * @return Minimum time interval that will be represented on the scale.
     * @see #setAutoscaleMinimumTimeInterval
     */
    public int getAutoscaleMinimumTimeInterval()
    {
        return getIntegerAttribute(
            "AutoscaleMinimumTimeInterval",
            14);
    }

    /**
     * Method returning the <code>Axis</code> object used by the data set.
     * @return The <code>Axis</code> object used by the data set.
     */
    public Axis getAxis()
    {
        return (Axis) getAttribute("Axis");
    }

    /**
     * Method to return the <code>Background</code> object that defines the
     * plotting area that contains any axes, gridlines, and data plots.
     * @return The <code>Background</code> object that defines the plotting area
     * that contains any axes, gridlines, and data plots.
     */
    public Background getBackground()
    {
        return (Background) getAttribute("Background");
    }

    /**
     * Method setting the bar type for a vertical or horizontal bar chart.
     * @param bartype New integer to set this value.
     */
    public void setBarType(int bartype)
    {
        setAttribute("BarType", new Integer(bartype));
    }

    /**
     * Method returning the bar type. Can be vertical or horizontal, depending
     * on the type of chart.
     *
     * @return Bar type.
     */
    public int getBarType()
    {
        return getIntegerAttribute("BarType", 0);
    }

    /**
     * Method setting the gap between successive bars in a vertical or horizontal
     * bar chart.
     * @param barGap
     * New double to set the gap value.
     */
    public void setBarGap(double barGap)
    {
        setAttribute("BarGap", new Double(barGap));
    }

    /**
     * Method returning the gap between successive bars in a vertical or horizontal
     * bar chart.
     *
     * @return Gap between successive bars.
     */
    public double getBarGap()
    {
        return getDoubleAttribute("BarGap", 0.);
    }

    /**
     * Method setting the width of bars in a vertical or horizontal bar chart.
     * @param width New double to set this value to.
     */
    public void setBarWidth(double width)
    {
        setAttribute("BarWidth", new Double(width));
    }

    /**
     * Method returning the width of a bar for a vertical or horizontal bar chart.
     * @return Width of a bar.
     */
    public double getBarWidth()
    {
        return getDoubleAttribute("BarWidth", 0.5);
    }

    /**
     * Method To set the <code>ChartTitle</code> object.
     * @param title New ChartTitle object for this chart.
     */
    public void setChartTitle(ChartTitle title)
    {
        setAttribute("ChartTitle", title);
    }

    /**
     * Method returning the <code>ChartTitle</code> object.
     * @return The <code>ChartTitle</code> object.
     */
    public ChartTitle getChartTitle()
    {
        return (ChartTitle) getAttribute("ChartTitle");
    }

    /**
     * Method to set whether or not to clip data to the screen.
     * @param flag if <code>true</code>, data is clipped.
     */
    public void setClipData(boolean flag)
    {
        setAttribute("ClipData", toBoolean(flag));
    }

    /**
     * Method returning whether or not data is clipped to the screen.
     * @return <code>true</code> if data is clipped to the screen,
     * <code>false</code> if it is not.
     */
    public boolean getClipData()
    {
        return getBooleanAttribute("ClipData", true);
    }

    /**
     * Method to return the AWT <code>Component</code> object.
     * @return This is normally a Chart object.
     */
    public Component getComponent()
    {
        return (Component) getAttribute("Component");
    }

    /**
     * Method to return the <code>Chart</code> object.
     * @return The <code>Chart</code> object.
     */
    public Chart getChart()
    {
        return (Chart) getAttribute("Chart");
    }

    /**
     * Method setting the data type - LINE, MARKER, FILL.
     * @param datatype New datatype.
     */
    public void setDataType(int datatype)
    {
        setAttribute("DataType", new Integer(datatype));
    }

    /**
     * Method returning the data type - LINE, MARKER, FILL.
     *
     * @return Datatype.
     */
    public int getDataType()
    {
        return getIntegerAttribute("DataType", DATA_TYPE_LINE);
    }

    /**
     * Stroke dash pattern used for lines.
     *
     *
     * @see com.telvovio.chart.ChartNode#setLineDashPattern
     */
    public final static double[] DASH_PATTERN_SOLID  = null;
    /**
     * Stroke dash pattern used for lines.
     *
     *
     * @see com.telvovio.chart.ChartNode#setLineDashPattern
     */
    public final static double[] DASH_PATTERN_DOT = { 2., 2. };
/**
 * Stroke dash pattern used for lines.
 *
 *
 * @see com.telvovio.chart.ChartNode#setLineDashPattern
 */
    public final static double[] DASH_PATTERN_DASH = { 10., 10. };
    /**
 * Stroke dash pattern used for lines.
 *
 *
 * @see com.telvovio.chart.ChartNode#setLineDashPattern
 */
public final static double[] DASH_PATTERN_DASH_DOT = { 10., 5., 2., 5. };

    /**
     * Method to describe the type of curve drawn for the current data set when
     * the data type is <code>DATA_TYPE_LINE</code>.
     * An array of floating-point numbers
     * that represent the dash pattern for the line used in
     * this component. You can use one of the predefined dash patterns to call this method,
     * and you can extract the dash pattern by using these utility methods:
     * <ul>
     * <li><code>DASH_PATTERN_SOLID</code>
     * <li><code>DASH_PATTERN_DOT</code>
     * <li><code>DASH_PATTERN_DASH</code>
     * <li><code>DASH_PATTERN_DASH_DOT</code>
     * </ul>
     *
     * @param dashPattern
     */
    public void setLineDashPattern(double[] dashPattern)
    {
        // Passing DASH_PATTERN_SOLID (null) removes the attribute, so the nearest ancestor's
        // pattern applies again. The array is stored by reference, so later changes to it show in
        // drawing.
        setAttribute("LineDashPattern", dashPattern);
    }

    /**
     * Method returning the type of curve drawn for the current data set.
     *
     * @return Type of curve.
     */
    public double[] getLineDashPattern()
    {
        // A null result means no pattern is set anywhere in the tree, which is the same as solid.
        return (double[]) getAttribute("LineDashPattern");
    }

    /**
     * Method to describe the type of curve drawn for the current data set when
     * the data type is <code>DATA_TYPE_MARKER</code>.
     * An array of floating-point numbers
     * that represent the dash pattern for the line used in the marker symbol used in
     * this component. You can use one of the predefined dash patterns to call this method,
     * and you can extract the dash pattern by using these utility methods:
     * <ul>
     * <li><code>DASH_PATTERN_SOLID</code>
     * <li><code>DASH_PATTERN_DOT</code>
     * <li><code>DASH_PATTERN_DASH</code>
     * <li><code>DASH_PATTERN_DASH_DOT</code>
     * </ul>
     *
     * @param dashPattern
     */
    public void setMarkerDashPattern(double[] dashPattern)
    {
        setAttribute("MarkerDashPattern", dashPattern);
    }

    /**
     * Method returning the type of curve drawn for the current data set.
     *
     * @return Type of curve.
     */
    public double[] getMarkerDashPattern()
    {
        return (double[]) getAttribute("MarkerDashPattern");
    }

    /**
     * Method setting the value for plotting density.
     *
     * @param density A new density value.
     */
    public void setDensity(int density)
    {
        setAttribute("Density", new Integer(density));
    }

    /**
     * Method returning the density value.
     *
     * @return The density value.
     */
    public int getDensity()
    {
        return getIntegerAttribute("Density", 4);
    }

    /**
     * Method setting whether double buffering is to be used.
     *
     * @param doublebuffering <code>true</code> if double buffering is to be
     * used, <code>false</code> if it should not be used.
     */
    public void setDoubleBuffering(boolean doublebuffering)
    {
        setAttribute("DoubleBuffering", toBoolean(doublebuffering));
    }

    /**
     * Method to get double buffering usage status.
     *
     * @return Whether double buffering will be used.
     */
    public boolean getDoubleBuffering()
    {
        return getBooleanAttribute("DoubleBuffering", false);
    }

    /**
     * Method to set the color used for a filled data set for the new
     * fill color.
     * @param color New fill color.
     */
    public void setFillColor(Color color)
    {
        setAttribute("FillColor", color);
    }

    /**
     * Method to set fill color. An IllegalArgumentException is thrown if the color name is unknown.
     *
     * @param colorName String- name of color.
     * See <code>parseColor()</code> for details on color names.
     */
    public void setFillColor(String colorName)
    {
        setFillColor(ChartNode.parseColor(colorName));
    }

    /**
     * Method returning the color for a filled data set.
     * @return The color used for a filled data set.
     * @see #setFillColor
     */
    public Color getFillColor()
    {
        return getColorAttribute("FillColor");
    }

    /**
 * Method to set the fill paint for a filled data set.
 *
 * @param paint The new fill paint.
 */
    public void setFillPaint(Paint paint)
    {
        setAttribute("FillPaint", paint);
    }

    /**
     * Method to set the fill paint for a filled data set.
     *
     * @param icon The new fill paint.
     */
    public void setFillPaint(ImageIcon icon)
    {
        // An ImageIcon is stored as an image paint, not as the icon itself.
        setFillPaint(new FillPaint.ImagePaint(icon));
    }

    /**
     * Method to set the fill paint for a filled data set.
     *
     * @param url The new fill paint.
     */
    public void setFillPaint(URL url)
    {
        setFillPaint(new ImageIcon(url));
    }

    /**
     * Method to get the paint for a filled data set.
     *
     * @return Paint used for a filled data set.
     * @see com.telvovio.chart.FillPaint
     */
    public Paint getFillPaint()
    {
        Object o = getAttribute("FillPaint");
        // A URL stored directly under "FillPaint" is turned into an image paint the first time it
        // is read. The result is stored at this node even when the URL was inherited, and it is
        // then read back.
        if (o instanceof URL)
        {
            setFillPaint((URL) o);
            o = getAttribute("FillPaint");
            // If the conversion did not produce a Paint, null is returned instead of the URL.
            if (!(o instanceof Paint))
            {
                o = null;
            }
        }
        // Any other non-Paint value stored under this name throws ClassCastException here.
        return (Paint) o;
    }

    /**
     * Sets the fractional distance a specific slice, or wedge, sticks away from the center
     * of a pie.
     *
     * The default explode value is 0.
     * 
     * @param distance The distance of the data point.
     */
    public void setExplode(double distance)
    {
        setAttribute("Explode", new Double(distance));
    }

    /**
     * Method to get pie chart data point explosion distance.
     * @return Pie chart data point explosion distance.
     * @see #setExplode
     */
    public double getExplode()
    {
        return getDoubleAttribute("Explode", 0.);
    }

    /**
     * Method to set the outline color used for a filled data set.
     *
     * @param color New outline color for the filled data set.
     */
    public void setFillOutlineColor(Color color)
    {
        setAttribute("FillOutlineColor", color);
    }

    /**
     * Method to set the outline color used for a filled data set. Name of color. See <code>parseColor</code>
     * for details on color names.
     * @param colorName String
     */
    public void setFillOutlineColor(String colorName)
    {
        setFillOutlineColor(ChartNode.parseColor(colorName));
    }

    /**
     * Method returning the outline color used for a filled data set.
     * @return The outline color used for a filled data set.
     * @see #setFillOutlineColor
     */
    public Color getFillOutlineColor()
    {
        return getColorAttribute("FillOutlineColor");
    }

    /**
     * Method setting the outline style used for a filled data set.
     *
     * @param fillOutlineType New outline style for the filled data set.
     */
    public void setFillOutlineType(int fillOutlineType)
    {
        setAttribute("FillOutlineType", new Integer(fillOutlineType));
    }

    /**
     * Method returning the outline style used for a filled data set.
     * @return Outline style used for a filled data set.
     * @see #setFillOutlineType
     */
    public int getFillOutlineType()
    {
        return getIntegerAttribute("FillOutlineType", FILL_TYPE_SOLID);
    }

    /**
     * Method setting the fill style.
     *
     * @param fillType New fill style.
     */
    public void setFillType(int fillType)
    {
        setAttribute("FillType", new Integer(fillType));
    }

    /**
     * Method getting the fill style.
     *
     * @return Fill style.
     */
    public int getFillType()
    {
        return getIntegerAttribute("FillType", FILL_TYPE_SOLID);
    }

    /**
     * Method to set the colors used when and if filled data set is requested
     * for the new values.
     * @param color1 Top left value color.
     * @param color2 Top right value color.
     * @param color3 Bottom left value color.
     * @param color4 Bottom right value color.
     */
    public void setGradient(Color color1, Color color2, Color color3, Color color4)
    {
        Color[] colors = new Color[4];
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        colors[3] = color4;
        setGradient(colors);
    }

    /**
     * Method to set the colors used when and if a shaded-gradation data set
     * is requested for the new values. An IllegalArgumentException is thrown
     * if one or more of the color names is unknown.
     *
     * @param c1 Name of the top left value color. See <code>parseColor</code> for
     * the detail on color names.
     * @param c2 Name of the top right value color. See <code>parseColor</code> for
     * the detail on color names.
     * @param c3 Name of the bottom left value color. See <code>parseColor</code> for
     * the detail on color names.
     * @param c4 Name of the bottom right value color. See <code>parseColor</code> for
     * the detail on color names.
     */
    public void setGradient(String c1, String c2, String c3, String c4)
    {
        Color[] colors = new Color[4];
        colors[0] = ChartNode.parseColor(c1);
        colors[1] = ChartNode.parseColor(c2);
        colors[2] = ChartNode.parseColor(c3);
        colors[3] = ChartNode.parseColor(c4);
        setGradient(colors);
    }

    /**
     * <br>Sets colors used when and if a gradient fill data set
     * is requested.
     *
     * @param colors
     * The set of colors for the gradient.
     */
    public void setGradient(Color[] colors)
    {
        setAttribute("Gradient", colors);
    }

    /**
     * Method returning the colors used for a gradient-filled data set.
     * @return Color objects defining the gradient.
     * @see #setGradient
     */
    public Color[] getGradient()
    {
        return (Color[]) getAttribute("Gradient");
    }

    /**
     * Method to set the click URL.
     * @param HREF URL or Application name.
     */
    public void setHREF(String HREF)
    {
        setAttribute("HREF", HREF);
    }

    /**
     * Indicates the hyper-text reference URL
     * @return See setHREF
     */
    public String getHREF()
    {
        return (String) getAttribute("HREF");
    }

    /**
     * The alternative text that the browser will show when mouse hovers over the current
     * image part.
     * @param ALT The text to set.
     */
    public void setALT(String ALT)
    {
        setAttribute("ALT", ALT);
    }

    /**
     * The alternative text that the browser will show when mouse hovers over the current
     * image part.
     * @return the image alternative text.
     */
    public String getALT()
    {
        return (String) getAttribute("ALT");
    }

    /**
     * Sets the image to draw.
     */
    public void setImage(Image image)
    {
        new ImageTracker(image, this.getComponent());
        setAttribute("Image", image);
    }

    /**
     * Sets the image to draw.
     *
     * @param icon the image icon.
     */
    public void setImage(ImageIcon icon)
    {
        setAttribute("Image", icon);
    }

    /**
     * Gets the image attribute.
     *
     * @return the image, or the image of the image icon, where available.
     * Otherwise, returns null.
     */
    public Image getImage()
    {
        Object obj = this.getAttribute("Image");
        // An ImageIcon is unwrapped to its Image. Any other type yields null.
        if (obj instanceof Image)
        {
            return (Image) obj;
        } else if (obj instanceof ImageIcon)
        {
            // setImage(ImageIcon) stores the icon itself, so the unwrapping happens on every read.
            return ((ImageIcon) obj).getImage();
        }
        return null;
    }

    /**
     * Method setting the label type (X, Y, Title, Percent).
     * @param labelType New label type.
     */
    public void setLabelType(int labelType)
    {
        setAttribute("LabelType", new Integer(labelType));
    }

    /**
     * Method returning the label type (X, Y, Title, Percent).
     *
     * @return Label type.
     */
    public int getLabelType()
    {
        return getIntegerAttribute("LabelType", LABEL_TYPE_NONE);
    }

    /**
     * Method getting the Legend object.
     * @return The legend to display.
     */
    public Legend getLegend()
    {
        return (Legend) getAttribute("Legend");
    }

    /**
     * Method setting the color for the line for a scaling factor or a
     * line in a line plot or a spline plot.
     *
     * @param lineColor The color to set the line to.
     */
    public void setLineColor(Color lineColor)
    {
        setAttribute("LineColor", lineColor);
    }

    /**
     * Method setting the color for the line for a scaling factor or a
     * line in a line plot or a spline plot.
     *
     * @param lineColor Color for the line
     */
    public void setLineColor(String lineColor)
    {
        setAttribute("LineColor", ChartNode.parseColor(lineColor));
    }

    /**
     * Method returning the color for the line for a scaling factor or a
     * line in a line plot or a spline plot.
     *
     * @return Color of the line.
     */
    public Color getLineColor()
    {
        return getColorAttribute("LineColor");
    }

    /**
     * Method setting the width of the line for a scaling factor or a
     * line in a line plot or a spline plot.
     *
     * @param lineWidth New size of the linewidth.
     */
    public void setLineWidth(double lineWidth)
    {
        setAttribute("LineWidth", new Double(lineWidth));
    }

    /**
     * Method returning the width of the line for a scaling factor or a
     * line in a line plot or a spline plot.
     *
     * @return Size of the line.
     */
    public double getLineWidth()
    {
        return getDoubleAttribute("LineWidth", 1.);
    }

    /**
     * Method setting the locale to control language, currency, and number
     * formatting in a controlled region.
     * @param locale
     * The <code>Locale</code> object. See <code>Locale</code>.
     */

    public void setLocale(Locale locale)
    {
        setAttribute("Locale", locale);
    }

    /**
     * Method getting the locale that controls language, currency, and number
     * formatting in a controlled region.
     * @return Locale
     */
    public Locale getLocale()
    {
        Locale locale = (Locale) getAttribute("Locale");
        // With no locale set anywhere in the tree, the JVM default is read on each call, so
        // changes to the default take effect.
        if (locale == null)
            locale = Locale.getDefault();
        return locale;
    }

    /**
     * Method setting the marker color for the line plot.
     * @param color New marker color.
     */
    public void setMarkerColor(Color color)
    {
        setAttribute("MarkerColor", color);
    }

    /**
     * Method to set the marker color.
     * An IllegalArgumentException is thrown if the color name is unknown.
     * @param markerColor Name of the <code>Color</code>. See <code>parseColor</code>
     * for details on color names.
     */
    public void setMarkerColor(String markerColor)
    {
        setMarkerColor(ChartNode.parseColor(markerColor));
    }

    /**
     * Method returning the marker color for the line plot.
     *
     * @return Marker color.
     */
    public Color getMarkerColor()
    {
        return getColorAttribute("MarkerColor");
    }

    /**
     * Method setting the size of a marker for a data set.
     * @param markerSize New size of the marker.
     */
    public void setMarkerSize(double markerSize)
    {
        setAttribute("MarkerSize", new Double(markerSize));
    }

    /**
     * Method returning the size of a marker for a data set.
     *
     * @return Size of the marker.
     */
    public double getMarkerSize()
    {
        return getDoubleAttribute("MarkerSize", 1.);
    }

    /**
     *  A marker is drawn at each data point in a line or spline chart. The
     *  available markers are:
     *  <ul>
     *  <li><code>MARKER_TYPE_PLUS</code> &nbsp;
     *  <li><code>MARKER_TYPE_ASTERISK</code> &nbsp;
     *  <li><code>MARKER_TYPE_X</code>
     *  <li><code>MARKER_TYPE_HOLLOW_SQUARE</code>
     *  <li><code>MARKER_TYPE_FILLED_SQUARE</code>
     *  <li><code>MARKER_TYPE_HOLLOW_TRIANGLE</code>
     *  <li><code>MARKER_TYPE_FILLED_TRIANGLE</code>
     *  <li><code>MARKER_TYPE_HOLLOW_DIAMOND</code>
     *  <li><code>MARKER_TYPE_FILLED_DIAMOND</code>
     *  <li><code>MARKER_TYPE_DIAMOND_PLUS</code>
     *  <li><code>MARKER_TYPE_SQUARE_X</code>
     *  <li><code>MARKER_TYPE_SQUARE_PLUS</code>
     *  <li><code>MARKER_TYPE_OCTAGON_X</code>
     *  <li><code>MARKER_TYPE_OCTAGON_PLUS</code>
     *  <li><code>MARKER_TYPE_HOLLOW_CIRCLE</code>
     *  <li><code>MARKER_TYPE_FILLED_CIRCLE</code>
     *  <li><code>MARKER_TYPE_CIRCLE_X</code>
     *  <li><code>MARKER_TYPE_CIRCLE_PLUS</code>
     *  <li><code>MARKER_TYPE_CIRCLE_CIRCLE</code>
     *  </ul>
     *
     * @param markerType Shape of a marker.
     */
    public void setMarkerType(int markerType)
    {
        setAttribute("MarkerType", new Integer(markerType));
    }

    /**
     * The shape of a marker for a data set when the type is
     * <code>DATA_TYPE_MARKER</code> or <code>DATA_TYPE_LINE + DATA_TYPE_MARKER</code>.
     *
     * @return Integer marker type value
     * @see #setMarkerType
     */
    public int getMarkerType()
    {
        return getIntegerAttribute("MarkerType", MARKER_TYPE_PLUS);
    }

    /**
     * Method setting the thickness of the marker.
     * @param thickness New thickness of the marker.
     */
    public void setMarkerThickness(double thickness)
    {
        setAttribute("MarkerThickness", new Double(thickness));
    }

    /**
     * Method returning the thickness of the marker.
     *
     * @return The thickness of the marker.
     */
    public double getMarkerThickness()
    {
        return getDoubleAttribute("MarkerThickness", 1.);
    }

    /**
     * Method setting the number of data points or maximum number appended to the buffer.
     * @param number The number of data points.
     */
    public void setNumber(int number)
    {
        setAttribute("Number", new Integer(number));
    }

    /**
     * Method returning the number of data points.
     *
     * @return Number of data points.
     */
    public int getNumber()
    {
        return getIntegerAttribute("Number", 0);
    }

    /**
     * Method to determine whether to paint switch- either <code>true</code> or
     * <code>false</code>.
     * @param flag flag<p>
     * If <code>false</code> the component is not painted.
     */
    public void setPaint(boolean flag)
    {
        setAttribute("Paint", toBoolean(flag));
    }

    /**
     * Method returning switch flag for whether to paint or not.
     *
     * @return paint true to paint, false to not paint.
     */
    public boolean getPaint()
    {
        return getBooleanAttribute("Paint", true);
    }

    /**
     * Gets the parent node of this node.
     *
     * @return the parent node, or null if there is no parent node.
     */
    public ChartNode getParent()
    {
        return this.parent;
    }

    /**
     * Method to set the reference value.
     *
     * @param reference New reference value.
     */
    public void setReference(double reference)
    {
        setAttribute("Reference", new Double(reference));
    }

    /**
     * Method returning the reference value.
     *
     * @return Reference value.
     */
    public double getReference()
    {
        return getDoubleAttribute("Reference", 0.);
    }

    /**
     * Method returning the screen axis (AxisXY) object.
     * @return  The screen axis (AxisXY) object.
     */
    public AxisXY getScreenAxis()
    {
        return (AxisXY) getAttribute("ScreenAxis");
    }

    /**
     * Method setting the screen size.
     * @param size New size of the screen.
     */
    public void setScreenSize(Dimension size)
    {
        setAttribute("ScreenSize", size);
    }

    /**
     * Method returning the size of the screen.
     *
     * @return Size of the screen.
     */
    public Dimension getScreenSize()
    {
        Dimension size = (Dimension) getAttribute("ScreenSize");
        if (size == null)
        {
            // Without a ScreenSize attribute, the component's current size is used, so the result
            // follows resizes.
            Component c = getComponent();
            if (c == null)
                return null;
            else
                size = c.getSize();
        }
        return size;
    }

    /**
     * Method to control whether to skip weekends in date and time scaling.
     * The default is false.
     * @param flag
     * Whether weekends are to be skipped.
     */
    public void setSkipWeekends(boolean flag)
    {
        setAttribute("SkipWeekends", flag ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Method to check whether to skip weekends in date and time scaling.
     *
     * @return Logical flag indicating whether weekends should be
     * skipped.
     */
    public boolean getSkipWeekends()
    {
        return getBooleanAttribute("SkipWeekends", false);
    }

    /**
     * Method setting the size.
     * @param size Size object.
     */
    public void setSize(Dimension size)
    {
        setAttribute("Size", size);
    }

    /**
     * Method returning the size.
     *
     * @return Size.
     */
    public Dimension getSize()
    {
        return (Dimension) getAttribute("Size");
    }

    /**
     * Specifies the angle of rotation
     * of the text.
     * This angle is in degrees on the range -90 to 90 degrees
     * with respect to horizontal.
     *
     * <p>
     * The default is 0.
     *
     * @param angle The degrees of rotation from the horizontal (0 degrees).
     */
    public void setTextAngle(int angle)
    {
        setAttribute("TextAngle", new Integer(angle));
    }

    /**
     * Method to retrieve text rotation setting.
     *
     * @return The current setting.
     */
    public int getTextAngle()
    {
        return getIntegerAttribute("TextAngle", 0);
    }

    /**
 * Method setting the text color.
 *
 * @param textColor Text color.
 */
    public void setTextColor(Color textColor)
    {
        setAttribute("TextColor", textColor);
    }

    /**
     * Method to set text color. Name of the color. See <code>parseColor</code>
     * for details on the color names.
     *
     * @param textColor Color.
     */
    public void setTextColor(String textColor)
    {
        setTextColor(ChartNode.parseColor(textColor));
    }

    /**
     * Method returning the text color.
     * @return The text color.
     * @see #setTextColor
     */
    public Color getTextColor()
    {
        return getColorAttribute("TextColor");
    }

    /**
     * Method to set the font of the text to be drawn.
     * @param font The font of the text to be drawn.
     */
    public void setFont(Font font)
    {
        // A Font is split into three separate attributes, so name, style and size can each be
        // inherited from different ancestors.
        setFontName(font.getName());
        setFontStyle(font.getStyle());
        setFontSize(font.getSize());
    }

    /**
     * Method returning the <code>Font</code> object.
     *
     * @return <code>Font</code> object, composed of Name, Size, and Style.
     */
    public Font getFont()
    {
        // A new Font is built on each call from the three attributes. The defaults are "Sanserif",
        // Font.PLAIN and size 12.
        return new Font(getFontName(), getFontStyle(), getFontSize());
    }

    /**
     * Method to set the font for the text.
     *
     * @param fontName Font name.
     */
    public void setFontName(String fontName)
    {
        setAttribute("FontName", fontName);
    }

    /**
     * Method returning the Font name.
     *
     * @return Font name.
     */
    public String getFontName()
    {
        String name = getStringAttribute("FontName");
        return (name == null) ? "Sanserif" : name;
    }

    /**
 * Method to define an integer value.
 * Complies with the predefined plain, bold, or italic style constants, each
 * defined by a variety of static final int type and represented by the
 * integer value in <code>Font.class</code>
 *
 * @param fontStyle Font style.
 */
    public void setFontStyle(int fontStyle)
    {
        setAttribute("FontStyle", new Integer(fontStyle));
    }

    /**
     * Method returning the Font Style.
     *
     * @return Font style.
     */
    public int getFontStyle()
    {
        // Direct cast: a non-Integer value under this name throws ClassCastException.
        Integer i = (Integer) getAttribute("FontStyle");
        return (i == null) ? Font.PLAIN : i.intValue();
    }

    /**
 * Method to set the text size for the font.
 *
 * @param fontSize Font size.
 */
    public void setFontSize(int fontSize)
    {
        setAttribute("FontSize", new Integer(fontSize));
    }

    /**
     * Method returning the Font size.
     *
     * @return Font size.
     */
    public int getFontSize()
    {
        // Direct cast: a non-Integer value under this name throws ClassCastException.
        Integer i = (Integer) getAttribute("FontSize");
        return (i == null) ? 12 : i.intValue();
    }

    /**
     * Sets the name of this node.  The name may be used when naming the
     * children of this node.  There is no restriction on names of sibling nodes.
     *
     * @param name The name of this node.
     */
    public void setName(String name)
    {
        setAttribute("Name", name);
    }

    /**
     * Gets the name of this node.  The default name is the fully-qualified name
     * of the class of this instance, with any package name stripped.
     *
     * @return The name of this node.
     */
    public String getName()
    {
        String name = null;
        // Only a name set at this node counts. Without this check a child would inherit its
        // parent's name through getAttribute.
        if (isAttributeSetAtThisNode("Name"))
        {
            name = getStringAttribute("Name");
        }
        if (name == null)
        {
            name = this.getClass().getName();
            // Example: "com.telvovio.chart.AxisXY" becomes "AxisXY". A nested class keeps its
            // "Outer$Inner" form, and a class with no package keeps its full name.
            int j = name.lastIndexOf('.');
            if (j > 0)
                name = name.substring(j + 1);
        }
        return name;
    }

    /**
     * Method setting the value for the text format. This affects all text
     * that is drawn with a <code>Text</code> object.
     * For example, for the tick mark labels, the current
     * axis format controls how the value is written.
     * If no format is set, a NumberFormat.getInstance() is returned with 2
     * minimum fraction digits and 2 maximum fraction digits.
     * <p>
     * Javadoc locations:
     * java.text.DateFormat
     * java.text.SimpleDateFormat
     * java.text.Format
     * java.text.DecimalFormat
     * <p>
     * @param format  The string representation of the format. The following
     *     table lists some of the format characters.                                    
     *<pre>
     *             <center> Text Format Codes</center>
     *
     *        Letter         Meaning
     *
     *          y          Year
     *          M          Month
     *          d          Day
     *          G          Era
     *          h          Hour in AM/PM (1-12)
     *          H          Hour in day (0-23)
     *          m          Minute in hour
     *          s          Second in minute
     *          E          Day in week
     *          S          Millisecond
     *          w          Week in year
     *          W          Week in month
     *          k          Hour in day (1-24)
     *          K          Hour in AM/PM (0-11)
     *          z          Time zone
     *          .          Separates output, such as date output:
     *                     java.text.SimpleDateFormat("dd.mm.yy")
     *</pre>
     * For example,
     * <code>
     *       java.text.SimpleDateFormat format =
     * </code>
     * <br><code>
     *      new java.text.SimpleDateFormat('dd.MM.yyyy' 'hh:mm')
     * </code>)
     *
     * Special values:
     *<pre>
     *        Date(SHORT)  becomes DateFormat.getDateInstance(DateFormat.SHORT, locale);                                        
     *        Date(MEDIUM) becomes DateFormat.getDateInstance(DateFormat.MEDIUM, locale);                                        
     *        Date(LONG)   becomes DateFormat.getDateInstance(DateFormat.LONG, locale);                                        
     *
     *        Currency   becomes java.text.NumberFormat.getCurrencyInstance(locale);                                        
     *        Number     becomes java.text.NumberFormat.getNumberInstance(locale);                                        
     *        Percent    becomes java.text.NumberFormat.getPercentInstance(locale);                                        
     *</pre>
     */
    public void setTextFormat(Format format)
    {
        setAttribute("TextFormat", format);
    }

    /**
     * Method to set the format, using a string description of the format.
     * @param format A string description of the format. See <code>setTextFormat(Format format)</code>
     * for formatting options.
     */
    public void setTextFormat(String format)
    {
        setAttribute("TextFormat", format);
    }

    /**
     * Method returning the value of the text format.
     * @return Format object.
     * @see #setTextFormat
     */
    public Format getTextFormat()
    {
        Object obj = getAttribute("TextFormat");
        if (obj == null)
        {
            // With no format set anywhere in the tree, a new locale number format with exactly two
            // fraction digits is built on each call. For example, 3.14159 shows as "3.14".
            NumberFormat format = NumberFormat.getInstance(getLocale());
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            obj = format;
        }
        else if (obj instanceof Format)
        {
            return (Format) obj;
        }
        else if (obj instanceof String)
        {
            Locale locale = getLocale();
            String name = (String) obj;
            // The keywords are matched without regard to case. Each call builds a new Format, so
            // the String form is never cached.
            if (name.equalsIgnoreCase("Date(SHORT)"))
                obj = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            else if (name.equalsIgnoreCase("Date(MEDIUM)"))
                obj = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            else if (name.equalsIgnoreCase("Date(LONG)"))
                obj = DateFormat.getDateInstance(DateFormat.LONG, locale);
            else if (name.equalsIgnoreCase("Currency"))
                obj = NumberFormat.getCurrencyInstance(locale);
            else if (name.equalsIgnoreCase("Number"))
                obj = NumberFormat.getNumberInstance(locale);
            else if (name.equalsIgnoreCase("Percent"))
                obj = NumberFormat.getPercentInstance(locale);
            else
            {
                // a pattern that is not a valid number pattern is taken as a date pattern
                try
                {
                    // Any text that is not a keyword is tried first as a number pattern. Only if
                    // DecimalFormat rejects it is it used as a date pattern, and SimpleDateFormat
                    // may reject it as well.
                    obj = new DecimalFormat(name, new DecimalFormatSymbols(locale));
                }
                catch (IllegalArgumentException e)
                {
                    obj = new SimpleDateFormat(name, locale);
                }
            }
        }
        else
        {
            // A value that is neither a Format nor a String yields null.
            obj = null;
        }
        return (Format) obj;
    }

    /**
     * Method setting the length, as a fraction, of the tick marks.
     * @param length New length of the tick marks.
     */
    public void setTickLength(double length)
    {
        setAttribute("TickLength", new Double(length));
    }

    /**
     * Method returning the length of the tick marks.
     *
     * @return Length of the tick marks.
     */
    public double getTickLength()
    {
        return getDoubleAttribute("TickLength", 1.);
    }

    /**
     * Method to set the title string.
     * @param title The title string.
     */
    public void setTitle(String title)
    {
        setAttribute("Title", new Text(title));
    }

    /**
     * Method to set the title.
     * @param title Title.
     */
    public void setTitle(Text title)
    {
        setAttribute("Title", title);
    }

    /**
     * Method returning the title.
     *
     * @return Title.
     */
    public Text getTitle()
    {
        Object obj = getAttribute("Title");
        if (obj == null)
            return null;
        // A String stored directly under "Title" is wrapped in a new Text on each call;
        // setTitle(String) stores a Text already.
        if (obj instanceof String)
            return new Text((String) obj);
        return (Text) obj;
    }

    /**
     * Sets the tool tip node
     * @param toolTip New tool tip
     * @see #setAttribute
     */
    public void setToolTip(String toolTip)
    {
        setAttribute("ToolTip", toolTip);
    }

    /**
     * Gets the tool tip node
     * @return Current tool tip
     * @see #setAttribute
     */
    public String getToolTip()
    {
        return (String) getAttribute("ToolTip");
    }

    /**
     * Method setting the type of transform performed on numeric data
     * @param transform New transform performed on numeric data
     */
    public void setTransform(int transform)
    {
        setAttribute("Transform", new Integer(transform));
    }

    /**
     * Method returning the type of transform performed on numeric data.
     *
     * @return Transform performed on numeric data.
     */
    public int getTransform()
    {
        return getIntegerAttribute("Transform", TRANSFORM_LINEAR);
    }

    /**
     * Sets a custom transform for this axis. Only used if the transform is set to "custom".
     *
     * @see #setTransform
     * @see #setViewport(double[])
     * @param transform The custom transform.
     */
    public void setCustomTransform(Transform transform)
    {
        setAttribute("CustomTransform", transform);
    }

    /**
     * Gets the custom transform, if any.
     *
     * @return The custom transform, or null.
     */
    public Transform getCustomTransform()
    {
        return (Transform) getAttribute("CustomTransform");
    }

    /**
     * Method setting the viewport used.
     * @param viewport New viewport used.
     */
    public void setViewport(double viewport[])
    {
        setAttribute("Viewport", viewport);
    }

    /**
     * Method setting the X minimum to draw the chart default = 0.
     * Method setting the X maximum in which to draw the chart default = 1. 
     * Method setting the Y minimum in which to draw the chart default = 0. 
     * Method setting the Y maximum in which to draw the chart default = 1. 
     * @param x0 X minimum.
     * @param x1 X maximum.
     * @param y0 Y minimum.
     * @param y1 Y maximum.
     */
    public void setViewport(double x0, double x1, double y0, double y1)
    {
        // The order is x0, x1, y0, y1, matching the indices read by getConcatenatedViewport.
        double viewport[] =
            {
                x0, x1, y0, y1 };
        this.setViewport(viewport);
    }

    /**
     * Method returning the viewport used.
     *
     * @return Viewport used.
     */
    public double[] getViewport() throws java.lang.CloneNotSupportedException
    {
        // Only a viewport set at this node is returned; an inherited one is ignored. A set array
        // is returned as stored, so changes to it write through to the attribute.
        if (isAttributeSetAtThisNode("Viewport"))
        {
            return (double[]) getAttribute("Viewport");
        }
        double viewport[] =
            {
                0., 1., 0., 1.};
        // The default is a fresh array on each call, so a caller that modifies it cannot affect
        // later calls.
        return (double[]) viewport.clone();
    }

    /**
     * Returns an array of length 4 representing the viewport that is concatenated from the
     * individual viewports of this (chart)node, and all of its ancestors. This is in a format
     * that is appropriate for Draw.setViewport().
     *
     * @return An array of four doubles representing the concatenated viewport in "normal" form, that is, the
     * lowest x, highest x, lowest y, and highest y values.
     */
    public double[] getConcatenatedViewport()
    {
        double[] result =
            {
                0.,
                1.,
                0.,
                1.};
        for (ChartNode node = this; node != null; node = node.getParent())
        {
            // This reads the attribute table directly instead of calling getAttribute. An
            // inherited viewport is therefore applied only at the node that owns it and is not
            // applied again for each descendant.
            if (node.attributes == null)
                continue;
            double[] vp = (double[]) node.attributes.get("Viewport");
            if (vp == null)
                continue;
            // Each pass maps the running fraction into the enclosing node's viewport, working from
            // this node up to the root. Example: a child viewport {0.5, 1, 0, 1} gives {0.5, 1, 0,
            // 1}. A parent {0, 0.5, 0, 1} then gives dx = 0.5 and x from 0 + 0.5*0.5 = 0.25 to 0 +
            // 0.5*1 = 0.5.
            double dx = vp[1] - vp[0];
            double dy = vp[3] - vp[2];
            result[0] = vp[0] + dx * result[0];
            result[1] = vp[0] + dx * result[1];
            result[2] = vp[2] + dy * result[2];
            result[3] = vp[2] + dy * result[3];
        }
        return result;
    }

    /**
     * Returns an array of length 4 representing the viewport in actual screen coordinates
     * that is concatenated from the individual viewports of this (chart)node, and all of its
     * ancestors. This is in a format that is appropriate for Draw.setViewport().
     *
     * @return An array of four integers representing the concatenated viewport in "normal" form, that is, the
     * lowest x, highest x, lowest y, and highest y values in screen coordinates.
     */
    public int[] getScreenViewport()
    {
        double[] vp = getConcatenatedViewport();
        Dimension size = getScreenSize();
        // vp is never null here. The result is null only when getScreenSize finds neither a
        // ScreenSize attribute nor a component.
        if (vp != null && size != null)
        {
            int[] result = new int[4];
            // Example: a concatenated viewport {0.25, 0.5, 0, 1} on a 400 x 300 screen gives {100,
            // 200, 0, 300}.
            result[0] = (int) Math.round(vp[0] * size.width);
            result[1] = (int) Math.round(vp[1] * size.width);
            result[2] = (int) Math.round(vp[2] * size.height);
            result[3] = (int) Math.round(vp[3] * size.height);
            return result;
        } else
            return null;
    }

    /**
     * Sets the X (value) data
     */
    public void setX(Object x)
    {
        setAttribute("X", x);
    }

    /**
     * Gets the X (value) data
     */
    public double[] getX()
    {
        Object x = getAttribute("X");
        if (x == null)
            return null;
        else if (x instanceof double[])
            return (double[]) x;
        else if (x instanceof Double)
        {
            return new double[] { ((Double) x).doubleValue() };
        } else
            return null;
    }

    /**
     * Sets the Y (value) data
     */
    public void setY(Object y)
    {
        setAttribute("Y", y);
    }

    /**
     * Gets the Y (value) data
     */
    public double[] getY()
    {
        Object y = getAttribute("Y");
        if (y == null)
            return null;
        else if (y instanceof Double)
        {
            return new double[] { ((Double) y).doubleValue() };
        } else if (y instanceof double[])
            return (double[]) y;
        else
            return null;
    }
}
