/*
 * Keeps a tree of chart nodes, in which each node holds a parent link, an optional list of
 * children and an optional map of named attributes. The constructor links a new node into its
 * parent's child list. Every typed getter goes through getAttribute, which returns the value from
 * the nearest node on the path from this one toward the root, so a value set on an ancestor
 * applies to every descendant that does not set its own. Setters store boxed values under fixed
 * names, and storing null removes the entry. clone(Map) copies a whole connected tree and uses the
 * map to clone each node once, while parseColor turns names or r,g,b text into colors and caches
 * the named ones in a shared table.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * This class manages the logical (and containment) hierarchy tree
 * for the IMSL Chart nodes. Attributes are searched up the
 * hierarchy by the "get" methods. So if you ask a node for its color
 * but there isn't one set on it, then you get the next color up in
 * the hierarchy (if defined there).
 *
 * The attributes of a node are kept in a Map.
 *
 * The references to the children and the parent create the containment,
 * or hierarchical tree structure.
 * 
 */
public abstract class AbstractChartNode implements Serializable, Cloneable {
    public final static int check = Messages.check(1);


    /**
     * Null only for a root. Set once by the constructor and left in place by remove().
     */
    private AbstractChartNode parent;

    /**
     * Created by the first setAttribute; null means no attributes at this node. Never holds null
     * values, because setAttribute removes the key instead.
     */
    private Map attributes;

    /**
     * Created when the first child registers, so getChildList returns null for a node that never
     * had a child.
     */
    private List children;

    public final static int AXIS_X = 1;
    public final static int AXIS_Y = 2;
    public final static int AXIS_Z = 3;
    // AutoScale constants
    public final static int AUTOSCALE_OFF = 0; // don't mush with the scale
    /**
     * From AUTOSCALE_DATA on, the values are powers of two, meant to be combined with | and tested
     * with isBitSet.
     */
    public final static int AUTOSCALE_DATA = 1; // scale to fit the data
    public final static int AUTOSCALE_WINDOW = 2; // scale to fit viewable window
    public final static int AUTOSCALE_NUMBER = 4;
    public final static int AUTOSCALE_DENSITY = 8;
    /**
     * Static, so it is shared by every node: it maps a trimmed, lowercased color name to its
     * parsed Color. Only names found in the color bundle are added.
     */
    private final static transient Hashtable hashColorname = new Hashtable();
    // Label bits
    public final static int LABEL_TYPE_NONE = 0;
    /**
     * Label bits also combine; TITLE is 4 and Z is 16, so X | Y | TITLE is 7.
     */
    public final static int LABEL_TYPE_X = 1;
    public final static int LABEL_TYPE_Y = 2;
    public final static int LABEL_TYPE_Z = 16;
    public final static int LABEL_TYPE_TITLE = 4;
    // Transform types
    public final static int TRANSFORM_LINEAR = 0;
    public final static int TRANSFORM_LOG = 1;
    public final static int TRANSFORM_CUSTOM = 2;

    /**
     *
     *    Creates an AbstractChartNode with the specified parent; a null parent
     *  can be used for the root node in a tree.
     *
     *  @param parent The parent of this node in the tree.
     *
     */
    public AbstractChartNode(AbstractChartNode parent) {
        this.parent = parent;
        // Registration happens during construction, so a subclass constructor body runs after the
        // node is already in its parent's list.
        if (parent != null) {
            if (parent.children == null) {
                parent.children = new ArrayList();
            }
            parent.children.add(this);
        }
    }

    public String toString() {
        return getName();
    }

    /**
     * Provides access to the childList.
     */
    public final List getChildList() {
        return children;
    }

    /**
     * Removes this node from its parent's children lists.
     * If no parent, nothing is done.
     */
    public void remove() {
        // Only the parent's list changes. this.parent stays set, so the detached node still
        // inherits attributes from its old parent, and clone(Map) still follows that link.
        if (parent != null && parent.children != null) {
            parent.children.remove(this);
        }
    }

    /**
     *
     * This method performs a deep copy of the Chart object.
     * In other words, each chart component is cloned with
     * this method.
     *
     * @param map maps each already cloned node to its clone;
     * passed through to all the clone methods
     *
     */
    public Object clone(Map map) {
    	
		// The map is checked first, and the new clone is put into it before any recursion. Parent
		// and child links point at each other, so without this they would recurse forever; with it
		// they end at the clone already made. Cloning any one node therefore also copies its
		// ancestors and, through their child lists, the whole connected tree.
		AbstractChartNode p = (AbstractChartNode) map.get(this);

		if (p != null) {
			return p;
		}

		AbstractChartNode clone;
		try {
			// Object.clone makes a shallow copy, so the clone shares this node's attribute map and
			// child list until the steps below replace them; fields declared in subclasses stay
			// shared unless a subclass handles them.
			clone = (AbstractChartNode) super.clone();
			map.put(this, clone);
		} catch (CloneNotSupportedException e) {
			return null;
		}

		if (parent != null) {
			clone.parent = (AbstractChartNode) parent.clone(map);
		}

		if (attributes != null) {
			clone.attributes = clone(attributes, map);
		}

		if (children != null) {
			clone.children = clone(children, map);
		}

		return clone;
    }
    
    /**
     * Dispatches on the runtime type. Nodes go through clone(Map), so a node reached twice yields
     * one clone. Node arrays and other object arrays are cloned element by element, while String
     * and primitive arrays are copied flat. Because of the overloads below, a Hashtable comes back
     * as a HashMap and a Vector as an ArrayList. Any other value, such as a Color, Font or Double,
     * is returned as the same instance.
     */
    public Object clone(Object o, Map map) {
    	
		if (o != null) {
			if (o instanceof AbstractChartNode) {
				o = ((AbstractChartNode) o).clone(map);
			} else if (o instanceof AbstractChartNode[]) {
				AbstractChartNode[] node = (AbstractChartNode[]) o;
				AbstractChartNode[] clone = node.clone();
				for (int i = 0; i < node.length; i++) {
					clone[i] = (AbstractChartNode) node[i].clone(map);
				}
				o = clone;
			} else if (o instanceof java.util.Hashtable) {
				o = clone(((Hashtable) o), map);
			} else if (o instanceof java.util.Vector) {
				o = clone(((Vector) o), map);
			} else if (o instanceof String[]) {
				String s[] = (String[]) o;
				o = new String[s.length];
				System.arraycopy(s, 0, o, 0, s.length);
			} else if (o.getClass().isArray()) {
				int size = Array.getLength(o);
				Class c = o.getClass().getComponentType();

				if (c.isPrimitive()) {
					Object x = Array.newInstance(c, size);
					System.arraycopy(o, 0, x, 0, size);
					o = x;

				} else {
					// Array.newInstance keeps the component type, so a Color[] stays a Color[].
					// Each element goes back through clone(Object, Map), so nested arrays are
					// copied at every level.
					Object[] array = (Object[]) Array.newInstance(c, size);
					for (int i = 0; i < size; ++i) {
						array[i] = clone(Array.get(o, i), map);
					}
					o = array;
				}
			}
		}
		return o;
	}

	/**
	 * Keys are shared and only the values are cloned. The result is always a HashMap, whatever map
	 * type came in, with an initial capacity of at least 5.
	 */
	public final Map clone(Map c, Map map) {
		if (c == null) {
			return null;
		}

		Map newattributes = new HashMap(Math.max(c.size(), 5));

		for (Iterator i = c.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			newattributes.put(key, clone(c.get(key), map));
		}
		return newattributes;
	}

	/**
	 * Returns an ArrayList in the same order. For a child list, each element resolves to the clone
	 * already recorded in the map, if there is one.
	 */
	public final List clone(List c, Map map) {
		if (c == null) {
			return null;
		}

		List newchildren = new ArrayList();

		for (Iterator i = c.iterator(); i.hasNext();) {
			newchildren.add(clone(i.next(), map));
		}

		return newchildren;
	}

    
    ////////////////////////////////////////////////////////////////////////////
    // attributes get/set
    ////////////////////////////////////////////////////////////////////////////

    /**
     *    Allows generic setting of an attribute name from a Chart Protocol Attribute Name.
     *  @param name The Chart Protocol Attribute Name
     *  @param value The new value
     *
     */
    public void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        // Because null removes the key, a null from getAttribute means both unset and cleared, and
        // clearing a node's value lets an ancestor's value show through again.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * Allows generic retrieval of an attribute name from a Chart Protocol Attribute Name.
     *
     */
    public Object getAttribute(String name) {
        // Recurses one level per ancestor. A non-null value of any type at this node stops the
        // walk, so a value of the wrong type shadows a matching one higher up, and the typed
        // getters then return their default.
        Object attrib = attributes == null ? null : attributes.get(name);
        if (attrib == null && parent != null) {
            return parent.getAttribute(name);
        }
        return attrib;
    }

    /**
     * Internal convenience method
     */
    public static boolean isBitSet(int integer, int value) {
        // For example, isBitSet(14, AUTOSCALE_NUMBER) is true because 14 & 4 is 4.
        return (integer & value) != 0;
    }

    /**
     * Returns true is the attribute is set at any level up the node tree.
     *
     */
    public boolean isAttributeSet(String name) {
        return getAttribute(name) != null;
    }

    /**
     * Returns true is the attribute is set at this node.
     *
     */
    public boolean isAttributeSetAtThisNode(String name) {
        // Looks only at this node's map; since null values are never stored, containsKey agrees
        // with a non-null get here.
        return attributes == null ? false : attributes.containsKey(name);
    }

    /**
     * Returns true if this node is an ancestor of the given node.
     *
     */
    public boolean isAncestorOf(AbstractChartNode node) {
        // The walk starts at the node's parent, so a node is not its own ancestor; each step
        // compares with equals.
        AbstractChartNode parent = node.parent;
        while (parent != null) {
            if (parent.equals(this)) {
                return true;
            }
            parent = parent.parent;
        }
        return false;
    }

    public void reset() {
        // Drops only this node's own attributes, so every getter falls back to ancestors or
        // defaults; children and their attributes are unchanged.
        attributes = null;
    }


    private static Boolean booleanValue(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * An inherited value counts only if it is a Boolean; any other type gives defaultValue.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        Object o = getAttribute(name);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Only an Integer counts; a Long or Double stored under the name gives defaultValue.
     */
    public int getIntegerAttribute(String name, int defaultValue) {
        Object o = getAttribute(name);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Any Number is accepted and widened, so an Integer 3 gives 3.0.
     */
    public double getDoubleAttribute(String name, double defaultValue) {
        Object o = getAttribute(name);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else {
            return defaultValue;
        }
    }

    public String getStringAttribute(String name) {
        // Casts, so a non-String value under the name throws ClassCastException; an unset name
        // gives null.
        return (String) getAttribute(name);
    }

    public Color getColorAttribute(String name) {
        Object o = getAttribute(name);
        if (o == null) {
            // Black is the fallback both for an unset name and for a value that is not a Color.
            return Color.black;
        } else if (o instanceof Color) {
            return (Color) o;
        } else {
            return Color.black;
        }
    }

    public void setAutoscaleInput(int autoscaleInput) {
        setAttribute("AutoscaleInput", new Integer(autoscaleInput));
    }

    public int getAutoscaleInput() {
        // Unlike getIntegerAttribute this casts, so a non-Integer value throws ClassCastException
        // instead of giving the default.
        Integer i = (Integer) getAttribute("AutoscaleInput");
        if (i == null) {
            return AUTOSCALE_DATA;
        } else {
            return i.intValue();
        }
    }

    public void setAutoscaleOutput(int autoscaleOutput) {
        setAttribute("AutoscaleOutput", new Integer(autoscaleOutput));
    }

    public int getAutoscaleOutput() {
        // The default is 2 | 4 | 8 = 14, which sets the window, number and density bits.
        return getIntegerAttribute("AutoscaleOutput", AUTOSCALE_WINDOW | AUTOSCALE_NUMBER | AUTOSCALE_DENSITY);
    }

    public void setAutoscaleMinimumTimeInterval(int autoscaleMinimumTimeInterval) {
        setAttribute("AutoscaleMinimumTimeInterval", new Integer(autoscaleMinimumTimeInterval));
    }

    public int getAutoscaleMinimumTimeInterval() {
        // Uses the same default bits, 14, as getAutoscaleOutput.
        return getIntegerAttribute("AutoscaleMinimumTimeInterval", AUTOSCALE_WINDOW | AUTOSCALE_NUMBER | AUTOSCALE_DENSITY);
    }

    /**
     * Converts a String into a Color. If the String is a color
     * name from the color resource bundle, the name and Color pair
     * is saved in a hashtable so that subsequent lookups will be faster.
     *
     */
    public static Color parseColor(String s) {
        String original = s;
        // Trimming and lowercasing make lookups ignore case, so " Red " and "red" share one cache
        // entry; a null argument fails here.
        s = s.trim();
        s = s.toLowerCase();

        // already known color name?
        Color color = (Color) hashColorname.get(s);

        if (color != null) {
            return color;
        }

        String intern = null;
        String value;

        try {
            ResourceBundle rb = ResourceBundle.getBundle("com.telvovio.chart.Color");
            // The bundle maps a lowercase name to r,g,b text; when the name is missing, the input
            // itself is parsed as r,g,b.
            value = rb.getString(s);
            // named color - save in hash
            intern = s;
        } catch (MissingResourceException e) {
            value = s;
        }
        // Exactly three comma-separated integers are read and any further tokens are ignored.
        // Tokens are not trimmed, so "255,0,0" gives red while "255, 0, 0" fails to parse.
        StringTokenizer st = new StringTokenizer(value, ",");
        try {
            // assume RGB
            int r = Integer.valueOf(st.nextToken()).intValue();
            int g = Integer.valueOf(st.nextToken()).intValue();
            int b = Integer.valueOf(st.nextToken()).intValue();
            color = new Color(r, g, b);
            if (intern != null) {
                // Only bundle names are cached, and only after they parse; literal r,g,b text is
                // parsed again on every call.
                hashColorname.put(intern, color);
            }
        } catch (Exception e) {
            // Too few tokens, non-integers and components outside 0-255, which the Color
            // constructor rejects, all land here; black is the result only if this reporting call
            // returns normally.
            Messages.throwIllegalArgumentException("com.telvovio.chart", "UnknownColor", new Object[]{original});
            color = Color.black;
        }

        return color;
    }

    public void setDensity(int density) {
        setAttribute("Density", new Integer(density));
    }

    public int getDensity() {
        // The default density is 4.
        return getIntegerAttribute("Density", 4);
    }

    public void setFillColor(Color color) {
        setAttribute("FillColor", color);
    }

    public void setFillColor(String color) {
        setFillColor(parseColor(color));
    }

    public Color getFillColor() {
        return getColorAttribute("FillColor");
    }

    public void setFont(Font font) {
        // Stored as three separate attributes, so a later getFont may combine a name from this
        // node with a style or size inherited from an ancestor.
        setFontName(font.getName());
        setFontStyle(font.getStyle());
        setFontSize(font.getSize());

    }

    public Font getFont() {
        // Each of the three parts falls back to its own getter's default when it is unset along
        // the chain.
        return new Font(getFontName(), getFontStyle(), getFontSize());
    }

    public void setFontName(String fontName) {
        setAttribute("FontName", fontName);
    }

    public String getFontName() {
        String name = getStringAttribute("FontName");
        return name == null ? "Sanserif" : name;
    }

    public void setFontStyle(int fontStyle) {
        setAttribute("FontStyle", new Integer(fontStyle));
    }

    public int getFontStyle() {
        // Casts, so a non-Integer value throws ClassCastException.
        Integer style = (Integer) getAttribute("FontStyle");
        return style == null ? Font.PLAIN : style.intValue();
    }

    public void setFontSize(int fontSize) {
        setAttribute("FontSize", new Integer(fontSize));
    }

    public int getFontSize() {
        Integer size = (Integer) getAttribute("FontSize");
        return size == null ? 12 : size.intValue();
    }

    public void setImage(ImageIcon image) {
        setAttribute("Image", image);
    }

    public Image getImage() {
        // Accepts either an Image or an ImageIcon stored under Image, so a raw Image put with
        // setAttribute also works; any other type gives null.
        Object image = getAttribute("Image");
        if (image instanceof Image) {
            return (Image)image;
        } else if (image instanceof ImageIcon) {
            return ((ImageIcon)image).getImage();
        } else {
            return null;
        }
    }

    public void setLabelType(int labelType) {
        setAttribute("LabelType", new Integer(labelType));
    }

    public int getLabelType() {
        return getIntegerAttribute("LabelType", LABEL_TYPE_NONE);
    }

    public void setLightColor(Color lightColor) {
        setAttribute("LightColor", lightColor);
    }

    public void setLightColor(String color) {
        setLightColor(ChartNode.parseColor(color));
    }

    public Color getLightColor() {
        return getColorAttribute("LightColor");
    }

    public void setLineColor(Color lineColor) {
        setAttribute("LineColor", lineColor);
    }

    public void setLineColor(String color) {
        setAttribute("LineColor", ChartNode.parseColor(color));
    }

    public Color getLineColor() {
        return getColorAttribute("LineColor");
    }

    public void setLineWidth(double lineWidth) {
        setAttribute("LineWidth", new Double(lineWidth));
    }

    public double getLineWidth() {
        return getDoubleAttribute("LineWidth", 1.);
    }

    public void setLocale(Locale locale) {
        setAttribute("Locale", locale);
    }

    public Locale getLocale() {
        // Falls back to the default locale at call time, so an unset chain follows later changes
        // to Locale.getDefault.
        Locale locale = (Locale) getAttribute("Locale");
        return locale == null ? Locale.getDefault() : locale;
    }

    public void setMarkerColor(Color markerColor) {
        setAttribute("MarkerColor", markerColor);
    }

    public void setMarkerColor(String color) {
        setMarkerColor(ChartNode.parseColor(color));
    }

    public Color getMarkerColor() {
        return getColorAttribute("MarkerColor");
    }

    public void setMarkerSize(double markerSize) {
        setAttribute("MarkerSize", new Double(markerSize));
    }

    public double getMarkerSize() {
        return getDoubleAttribute("MarkerSize", 1.);
    }

    public void setName(String name) {
        setAttribute("Name", name);
    }

    public String getName() {
        String name = null;
        // Name is read only when it is set at this node, so names are not inherited; otherwise the
        // class's simple name is used.
        if (isAttributeSetAtThisNode("Name")) {
            name = getStringAttribute("Name");
        }
        if (name == null) {
            name = getClass().getName();
            // strip path
            int pos = name.lastIndexOf('.');
            // pos > 0 leaves a class name without a dot unchanged.
            if (pos > 0) {
                // "com.telvovio.chart.Annotation" becomes "Annotation".
                name = name.substring(pos + 1);
            }
        }
        return name;
    }

    public void setNumber(int number) {
        setAttribute("Number", new Integer(number));
    }

    public int getNumber() {
        return getIntegerAttribute("Number", 0);
    }

    public void setPaint(boolean paint) {
        setAttribute("Paint", booleanValue(paint));
    }

    public boolean getPaint() {
        // Painting is on unless some node up the chain sets Paint to false.
        return getBooleanAttribute("Paint", true);
    }

    /**
     * Returns the parent of this node.
     *    This is connected to the logical pointer; it is null
     *  when it is the Root node.
     *
     */
    public AbstractChartNode getAbstractParent() {
        return parent;
    }

    public void setTextColor(Color textColor) {
        setAttribute("TextColor", textColor);
    }

    public void setTextColor(String color) {
        setTextColor(ChartNode.parseColor(color));
    }

    public Color getTextColor() {
        return getColorAttribute("TextColor");
    }

    public void setTextFormat(Format textFormat) {
        setAttribute("TextFormat", textFormat);
    }

    public void setTextFormat(String textFormat) {
        // The string form is interpreted only when getTextFormat is called, with the locale in
        // effect at that time.
        setAttribute("TextFormat", textFormat);
    }

    public Format getTextFormat() {
        Object o = getAttribute("TextFormat");
        if (o == null) {
            // With no format set, each call makes a new locale number format with exactly two
            // fraction digits, so 3.14159 formats as 3.14.
            NumberFormat format = NumberFormat.getInstance(getLocale());
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            return format;
        } else if (o instanceof Format) {
            return (Format) o;
        } else if (o instanceof String) {
            Locale locale = getLocale();
            String s = (String) o;
            // Keywords are matched ignoring case. Any other string is tried as a DecimalFormat
            // pattern with the locale's symbols; if that throws IllegalArgumentException, it is
            // tried as a SimpleDateFormat pattern, which can itself throw.
            if (s.equalsIgnoreCase("Date(SHORT)")) {
                return DateFormat.getDateInstance(DateFormat.SHORT, locale);
            } else if (s.equalsIgnoreCase("Date(MEDIUM)")) {
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            } else if (s.equalsIgnoreCase("Date(LONG)")) {
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
            } else if (s.equalsIgnoreCase("Currency")) {
                return NumberFormat.getCurrencyInstance(locale);
            } else if (s.equalsIgnoreCase("Number")) {
                return NumberFormat.getNumberInstance(locale);
            } else if (s.equalsIgnoreCase("Percent")) {
                return NumberFormat.getPercentInstance(locale);
            } else {
                try {
                    Format format = new DecimalFormat(s, new DecimalFormatSymbols(locale));
                    return format;
                } catch (IllegalArgumentException e) {
                    return new SimpleDateFormat(s, locale);
                }
            }
        } else {
            // A stored value that is neither a Format nor a String gives null.
            return null;
        }
    }

    public void setTickLength(double tickLength) {
        setAttribute("TickLength", new Double(tickLength));
    }

    public double getTickLength() {
        return getDoubleAttribute("TickLength", 1.);
    }

    public void setTransform(int transform) {
        setAttribute("Transform", new Integer(transform));
    }

    public int getTransform() {
        return getIntegerAttribute("Transform", TRANSFORM_LINEAR);
    }

    public void setCustomTransform(Transform transform) {
        setAttribute("CustomTransform", transform);
    }

    public Transform getCustomTransform() {
        // Casts, so a non-Transform value throws ClassCastException.
        return (Transform) getAttribute("CustomTransform");
    }

    public void setX(Object x) {
        setAttribute("X", x);
    }

    public double[] getX() {
        Object o = getAttribute("X");
        // accepts either a double[] or a single Double value
        if (o == null) {
            return null;
        } else if (o instanceof double[]) {
            // Returns the stored array itself, so changes to it change the attribute.
            return (double[]) o;
        } else if (o instanceof Double) {
            // A single Double becomes a one-element array, so 2.5 becomes {2.5}; any other type,
            // including Integer, gives null.
            double y[] = new double[1];
            y[0] = (Double) o;
            return y;
        } else {
            return null;
        }
    }

    public void setY(Object y) {
        setAttribute("Y", y);
    }

    public double[] getY() {
        // Same rules as getX: a Double becomes a one-element array, and a stored double[] is
        // returned itself.
        Object o = getAttribute("Y");
        if (o == null) {
            return null;
        } else if (o instanceof Double) {
            double x[] = new double[1];
            x[0] = (Double) o;
            return x;
        } else if (o instanceof double[]) {
            return (double[]) o;
        } else {
            return null;
        }
    }

}
