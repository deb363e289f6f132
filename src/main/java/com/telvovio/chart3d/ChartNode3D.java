package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.chart.AbstractChartNode;

import java.io.Serializable;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3d;

/**
 * An abstract base class for describing a chart node.  In general, every
 * ChartNode3D has a collection of attributes as well as some number
 * of child ChartNode3D(s) that also contain attributes.  In structure, the
 * hierachy of ChartNode3D objects is similar to a tree.
 *
 * ChartNode3D objects implement type java.io.Serializable, so all of these
 * nodes can be serialized.
 */
public abstract class ChartNode3D extends AbstractChartNode implements Serializable {
    /**
     * @serial Initialization */
    private static final int check = Messages.check(1);

    /**
     * @serial Preserve binary compatibility */
    private static final long serialVersionUID = 1213789157721066960L;

    /**
     * @serial Default BoundingSphere for scene graph */
    private static final BoundingSphere DEFAULT_BOUNDS = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), Double.POSITIVE_INFINITY);

    /**
     * The AxisTitle parameter representing the axis title at the end of the axis
     */
    public static final int AXIS_TITLE_AT_END = 0;

    /**
     * The AxisTitle parameter representing the axis title parallel to the axis
     */
    public static final int AXIS_TITLE_PARALLEL = 1;

    /**
     * Represents a line graph style
     */
    public static final int DATA_TYPE_LINE = 1;

    /**
     * Represents a marker graph style
     */
    public static final int DATA_TYPE_MARKER = 2;

    /**
     * Represents a picture graph style
     */
    public static final int DATA_TYPE_PICTURE = 32;

    /**
     * Represents a tubular graph style
     */
    public static final int DATA_TYPE_TUBE = 64;

    /**
     *   Represents a cube
     *   Use displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_CUBE = 0;

    /**
     *   Represents a cube
     *   Ignore displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_SIMPLE_CUBE = 1;

    /**
     *   Represents a sphere
     *   Use displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_SPHERE = 2;

    /**
     *   Represents a custom marker
     *   Use displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_CUSTOM = 3;

    /**
     *   Represents a tetrahedron
     *   Use displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_TETRAHEDRON = 4;

    /**
     *   Represents a tetrahedron
     *   Ignore displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_SIMPLE_TETRAHEDRON = 5;

    /**
     *   Represents a plus
    *   Use displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_PLUS = 6;

    /**
     *   Represents a plus
    *   Ignore displayMarker, markerSize, markerPulsingMinimumScale, markerPulsingMaximumScale & markerPulsingCycleOffset
     */
    public static final int MARKER_TYPE_SIMPLE_PLUS = 7;

    /** The standard Java3D Material responsible for shading */
    private static final Material DEFAULT_MATERIAL = new Material();

    /**
     * Creates a default {@link com.telvovio.chart3d.ChartNode3D}
     *
     * @param parent The parent node
     */
    public ChartNode3D(ChartNode3D parent) {
        // A null parent makes the node a root, as Chart3D does.
        super(parent);
    }

    /**
     * Adds the ChartNode3D to the Group
     *
     * @param objRoot The Group
     */
    public abstract void addToSceneGraph(Group objRoot);

    /**
     * Sets a bounding sphere object over which zooming can occur.
     *
     * <br>
     *
     * A zoom behavior operates only within the bounds specified by the
     * scheduling sphere; for best results, make this sphere comparable to the
     * data being observed.
     *
     * <br>
     *
     * The default bounding sphere is centered at BoundingSphere (0, 0, 0)
     * with radius positive infinity
     *
     * @param bounds The BoundingSphere
     *
     * @see #getBoundingSphere
     */
    public void setBoundingSphere(BoundingSphere bounds) {
        // Stored at this node; nodes below that do not set their own read this value.
        setAttribute("BoundingSphere", bounds);
    }

    /**
     * Gets the bounding sphere
     *
     * @return The BoundingSphere that defines the Region of Interest.
     *
     * @see #setBoundingSphere
     */
    public BoundingSphere getBoundingSphere() {
        BoundingSphere bounds = (BoundingSphere) getAttribute("BoundingSphere");
        // Unset returns the infinite sphere, so behaviors and lights using it are active at any
        // distance. That one instance is shared by every node, so it must not be changed.
        return (bounds == null) ? DEFAULT_BOUNDS : bounds;
    }

    /**
     * Sets the AxisTitlePosition Description
     *
     * <br>
     *
     * The title position specifies the position of the title.
     *
     * @param a The title position specifies the position of the
     * title for a 3d scene graph.
     *
     * @see #getAxisTitlePosition
     * @see #AXIS_TITLE_PARALLEL
     * @see #AXIS_TITLE_AT_END
     */
    public void setAxisTitlePosition(int a) {
        setAttribute("AxisTitlePosition", new Integer(a));
    }

    /**
     * Gets the AxisTitlePosition Description
     *
     * @return The axis title position flag
     *
     * @see #setAxisTitlePosition
     * @see #AXIS_TITLE_PARALLEL
     * @see #AXIS_TITLE_AT_END
     */
    public int getAxisTitlePosition() {
        return getIntegerAttribute("AxisTitlePosition", ChartNode3D.AXIS_TITLE_AT_END);
    }

    /**
     * Gets the children of the ChartNode3D as an array of type
     * ChartNode3D[].  <code>null</code> is never returned.
     *
     * @return the ChartNode3D[] array of children. This array can be
     *         modified without impacting the state of this ChartNode3D.
     */
    public final ChartNode3D[] getChildren() {
        List list = getChildList();
        // A missing child list yields an empty array; otherwise the array is freshly made each
        // call, so callers may change it without affecting the node.
        return (list == null) ? new ChartNode3D[0] : (ChartNode3D[]) list.toArray(new ChartNode3D[list.size()]);
    }

    /**
     * Sets a color function.  Used for creating a ColorChart.
     *
     * @param f The ColorFunction
     *
     * @see #getColorFunction
     */
    public void setColorFunction(ColorFunction f) {
        setAttribute("ColorFunction", f);
    }

    /**
     * Gets a color function.  Used for creating a ColorChart.  The
     * default value is null.
     *
     * @return The ColorFunction
     *
     * @see #setColorFunction
     */
    public ColorFunction getColorFunction() {
        return (ColorFunction) getAttribute("ColorFunction");
    }

    /**
     * Sets a Data graph style.
     *
     * @param type The graph style
     *
     * @see #getDataType
     * @see #DATA_TYPE_LINE
     * @see #DATA_TYPE_MARKER
     * @see #DATA_TYPE_PICTURE
     * @see #DATA_TYPE_TUBE
     */
    public void setDataType(int type) {
        setAttribute("DataType", new Integer(type));
    }

    /**
     * Gets a Data graph style.
     *
     * @return The DataType
     *
     * @see #setDataType
     * @see #DATA_TYPE_LINE
     * @see #DATA_TYPE_MARKER
     * @see #DATA_TYPE_PICTURE
     * @see #DATA_TYPE_TUBE
     */
    public int getDataType() {
        // Markers are the style used when no node sets one.
        return getIntegerAttribute("DataType", ChartNode3D.DATA_TYPE_MARKER);
    }

    /**
     * Enables/disables the light effects.
     *
     * @param on If true, the light effects are on/enabled.
     *
     * @see #getLightingEnabled
     */
    public void setLightingEnabled(boolean on) {
        setAttribute("LightingEnabled", on);
    }

    /**
     * Checks if the light effects are on/enabled.
     *
     * @return If true, the light effects are on/enabled.
     *
     * @see #setLightingEnabled
     */
    public boolean getLightingEnabled() {
        return getBooleanAttribute("LightingEnabled", true);
    }

    /**
     * Sets how often a marker is logically pulsing from the
     * markerPulsingMinimumScale to the markerPulsingMaximumScale and back.
     *
     * @param num The number of seconds with sign. A positive number
     * of seconds indicates to pulse immediately and then repeatedly at the
     * specified interval. A negative number of seconds indicates to pulse
     * repeatedly at the specified intervals starting now. Specify 0 for no
     * markerPulsing markers.
     *
     * @see #getMarkerPulsingCycle
     * @see #setMarkerPulsingCycleOffset
     * @see #setMarkerPulsingMinimumScale
     * @see #setMarkerPulsingMaximumScale
     */
    public void setMarkerPulsingCycle(double num) {
        setAttribute("MarkerPulsingCycle", new Double(num));
    }

    /**
     * Gets how often a marker is logically pulsing from the
     * markerPulsingMinimumScale to the markerPulsingMaximumScale and back.
     *
     * @return The markerPulsingCycle
     *
     * @see #setMarkerPulsingCycle
     */
    public double getMarkerPulsingCycle() {
        // Zero, the default, means markers do not pulse.
        return getDoubleAttribute("MarkerPulsingCycle", 0.0);
    }

    /**
     * Sets the minimum scale that markers pulse down to.
     *
     * @param num The minimum scale that markers pulse down to.
     *
     * @see #getMarkerPulsingMinimumScale
     * @see #setMarkerPulsingMaximumScale
     * @see #setMarkerPulsingCycle
     * @see #setMarkerPulsingCycleOffset
     */
    public void setMarkerPulsingMinimumScale(double num) {
        setAttribute("MarkerPulsingMinimumScale", new Double(num));
    }

    /**
     * Gets the minimum scale that markers pulse down to.
     *
     * @return The markerPulsingMinimumScale
     *
     * @see #setMarkerPulsingMinimumScale
     */
    public double getMarkerPulsingMinimumScale() {
        return getDoubleAttribute("MarkerPulsingMinimumScale", 0.00);
    }

    /**
     * Sets the maximum scale that markers pulse up to.
     *
     * @param num The maximum scale that markers pulse up to.
     *
     * @see #getMarkerPulsingMaximumScale
     * @see #setMarkerPulsingMinimumScale
     * @see #setMarkerPulsingCycle
     * @see #setMarkerPulsingCycleOffset
     */
    public void setMarkerPulsingMaximumScale(double num) {
        setAttribute("MarkerPulsingMaximumScale", new Double(num));
    }

    /**
     * Gets the maximum scale that markers pulse up to.
     *
     * @return the markerPulsingMaximumScale
     *
     * @see #setMarkerPulsingMaximumScale
     */
    public double getMarkerPulsingMaximumScale() {
        // With both defaults, a pulse runs from scale 0 to scale 2.
        return getDoubleAttribute("MarkerPulsingMaximumScale", 2.000);
    }

    /**
     * Sets the amount that the cycle of the first marker is offset from the
     * ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker pulsing.
     *
     * @param num The amount that the cycle of the first marker is offset from
     * the ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker pulsing.
     *
     * @see #getMarkerPulsingCycleOffset
     * @see #setMarkerPulsingMinimumScale
     * @see #setMarkerPulsingMaximumScale
     * @see #setMarkerPulsingCycle
     */
    public void setMarkerPulsingCycleOffset(double num) {
        setAttribute("MarkerPulsingCycleOffset", new Double(num));
    }

    /**
     * Gets the amount that the cycle of the first marker is offset from the
     * ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker pulsing.
     *
     * @return The markerPulsingCycleOffset
     *
     * @see #setMarkerPulsingCycleOffset
     */
    public double getMarkerPulsingCycleOffset() {
        return getDoubleAttribute("MarkerPulsingCycleOffset", 0.00);
    }

    /**
     * Sets how often a marker is logically rotating about the
     * markerRotatingAxis.
     *
     * @param num A positive number for going counter-clockwise seconds; a
     * negative number for going clockwise seconds; and 0 for no rotating
     * markers.
     *
     * @see #getMarkerRotatingCycle
     * @see #setMarkerRotatingCycleOffset
     * @see #setMarkerRotatingAxis
     */
    public void setMarkerRotatingCycle(double num) {
        setAttribute("MarkerRotatingCycle", new Double(num));
    }

    /**
     * Gets how often a marker is logically rotating about the
     * markerRotatingAxis.
     *
     * @return The markerRotatingCycle
     *
     * @see #setMarkerRotatingCycle
     */
    public double getMarkerRotatingCycle() {
        // Zero, the default, means markers do not rotate.
        return getDoubleAttribute("MarkerRotatingCycle", 0.00);
    }

    /**
     * Sets the amount that the cycle of the first marker is offset from the
     * ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker rotating.
     *
     * @param num The amount that the cycle of the first marker is offset from
     * the ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker rotating.
     *
     * @see #getMarkerRotatingCycleOffset
     * @see #setMarkerRotatingAxis
     * @see #setMarkerRotatingCycle
     */
    public void setMarkerRotatingCycleOffset(double num) {
        setAttribute("MarkerRotatingCycleOffset", new Double(num));
    }

    /**
     * Gets the amount that the cycle of the first marker is offset from the
     * ideal cycle of the first marker in order to stagger in the first
     * occurrence of each marker rotating.
     *
     * @return The markerRotatingCycleOffset
     *
     * @see #setMarkerRotatingCycleOffset
     */
    public double getMarkerRotatingCycleOffset() {
        return getDoubleAttribute("MarkerRotatingCycleOffset", 0.00);
    }

    /**
     * Sets the markerRotatingAxis specifies the axis about which markers will
     * logically rotate.
     *
     * @param x The X component.
     * @param y The Y component.
     * @param z The Z component.
     *
     * @see #getMarkerRotatingAxis
     * @see #setMarkerRotatingCycleOffset
     * @see #setMarkerRotatingCycle
     */
    public void setMarkerRotatingAxis(double x, double y, double z) {
        // A new array is stored on each call, so arrays returned earlier by getMarkerRotatingAxis
        // are not changed by it.
        setAttribute("MarkerRotatingAxis", new double[]{x, y, z});
    }

    /**
     * Gets the marker rotating axis
     *
     * @return The markerRotatingAxis
     *
     * @see #setMarkerRotatingAxis
     */
    public double[] getMarkerRotatingAxis() {
        double[] rotatingAxis = (double[]) getAttribute("MarkerRotatingAxis");
        // Unset gives a fresh z axis (0, 0, 1); a set axis is returned as stored, so editing it
        // changes the attribute.
        return (rotatingAxis == null) ? new double[]{0, 0, 1} : rotatingAxis;
    }

    /**
     * Sets the marker type.
     *
     * @param type The marker type.
     *
     * @see #getMarkerType
     * @see #MARKER_TYPE_CUBE
     * @see #MARKER_TYPE_SIMPLE_CUBE
     * @see #MARKER_TYPE_SPHERE
     * @see #MARKER_TYPE_CUSTOM
     * @see #MARKER_TYPE_TETRAHEDRON
     * @see #MARKER_TYPE_SIMPLE_TETRAHEDRON
     * @see #MARKER_TYPE_PLUS
     * @see #MARKER_TYPE_SIMPLE_PLUS
     */
    public void setMarkerType(int type) {
        setAttribute("MarkerType", new Integer(type));
    }

    /**
     * Gets the marker type.
     *
     * @return The marker type.
     *
     * @see #setMarkerType
     * @see #MARKER_TYPE_CUBE
     * @see #MARKER_TYPE_SIMPLE_CUBE
     * @see #MARKER_TYPE_SPHERE
     * @see #MARKER_TYPE_CUSTOM
     */
    public int getMarkerType() {
        // 0 is MARKER_TYPE_CUBE.
        return getIntegerAttribute("MarkerType", 0);
    }

    /**
     * Sets the material property of the scene node.
     *
     * @param m The java3d Material
     *
     * @see #getMaterial
     */
    public void setMaterial(Material m) {
        setAttribute("Material", m);
    }

    /**
     * Gets the material property of the scene node.
     *
     * @return The material
     *
     * @see #setMaterial
     */
    public Material getMaterial() {
        Material m = (Material) getAttribute("Material");
        // Unset returns one Material shared by all nodes; changing it changes the default shading
        // of every chart.
        return m == null ? ChartNode3D.DEFAULT_MATERIAL : m;
    }

    /**
     * Gets the parent of the ChartNode3D.  If a ChartNode3D has no parent,
     * the getParent method returns <code>null</code>.
     *
     * @return  the parent ChartNode3D or <code>null</code>
     *
     * @see #getChildren
     */
    public ChartNode3D getParent() {
        // The cast holds because the constructor only accepts a ChartNode3D parent.
        return (ChartNode3D) super.getAbstractParent();
    }

    /**
     * Sets the axis title
     *
     * @param description The axis title.
     *
     * @see #getTitle
     */
    public void setTitle(String description) {
        setAttribute("Title", description);
    }

    /**
     * Gets the axis title.
     *
     * @return The axis title.
     *
     * @see #setTitle
     */
    public String getTitle() {
        return (String) getAttribute("Title");
    }

    /**
     * Sets the viewport.
     *
     * @param v The viewport.
     * The 0 index value is the left object space x-coordinate and the 1
     * index value is the right object space x-coordinate.
     * The 2 index value is the bottom object space y-coordinate and the 3
     * index value is the top object space y-coordinate.
     * The 4 index value is the back object space z-coordinate and
     * the 5 index value is the front object space z-coordinate.
     *
     * <br>
     * The default viewport is [0.0, 1.0, 0.0, 1.0, 0.0, 1.0].
     *
     * @see #getViewport
     * @see #setViewport(double, double, double, double, double, double)
     */
    public void setViewport(double[] v) {
        // The array is used as given. It must hold six values, since getConcatenatedViewport reads
        // indices 0 to 5.
        setAttribute("Viewport", v);
    }

    /**
     * Sets the viewport.  Calls setViewport(double[]).
     *
     * @param left The left side of the viewport
     * @param right The right side of the viewport
     * @param bottom The bottom side of the viewport
     * @param top The top side of the viewport
     * @param blackBack The back side of the viewport
     * @param front The front side of the viewport
     *
     * @see #setViewport(double[])
     * @see #getViewport
     */
    public void setViewport(double left, double right, double bottom, double top, double blackBack, double front) {
        // Packs the six bounds in the index order setViewport(double[]) expects.
        double v[] = new double[6];
        v[0] = left;
        v[1] = right;
        v[2] = bottom;
        v[3] = top;
        v[4] = blackBack;
        v[5] = front;
        setViewport(v);
    }

    /**
     * Gets the viewport.  If no viewport is set at this node, a new array
     * holding the default viewport is returned.
     *
     * @return The viewport
     *
     * @see #setViewport(double[])
     */
    public double[] getViewport() throws CloneNotSupportedException {
        // Only this node is checked, not its parents. A set viewport is returned as stored, so
        // editing it changes the node; the default is a new array each call.
        return isAttributeSetAtThisNode("Viewport") ? (double[]) getAttribute("Viewport") : new double[]{0, 1, 0, 1, 0, 1};
    }

    /**
     * Gets the concatenated viewport for the node.  A new double[] is returned,
     * so the client can modify array values and leave the attributes of the
     * node unaffected.
     *
     * @return The concatenated viewport.
     *
     * @see #setViewport(double[])
     */
    public double[] getConcatenatedViewport() {
        // Starts from the unit cube, the default viewport on every axis.
        double[] v = new double[6];
        v[0] = 0.0;
        v[1] = 1.0;
        v[2] = 0.0;
        v[3] = 1.0;
        v[4] = 0.0;
        v[5] = 1.0;

        // Walks from this node up to the root; each node maps the box found so far into its own
        // viewport. Example on x: child [0.5, 1] inside parent [0, 0.5] gives 0 + 0.5*0.5 = 0.25
        // and 0 + 0.5*1 = 0.5, so [0.25, 0.5].
        ChartNode3D currentNode = this;
        while (currentNode != null) {
            // Only viewports set at the node itself are applied; reading inherited values would
            // apply a parent's viewport twice.
            if (currentNode.isAttributeSetAtThisNode("Viewport")) {
                double[] vp = (double[]) currentNode.getAttribute("Viewport");
                // A null stored viewport leaves the box unchanged.
                if (vp != null) {
                    double xWidth = vp[1] - vp[0];
                    double yWidth = vp[3] - vp[2];
                    double zWidth = vp[5] - vp[4];
                    // Each bound is updated from its own earlier value only, so updating v in
                    // place gives the same result as working on a copy.
                    v[0] = vp[0] + (xWidth * v[0]);
                    v[1] = vp[0] + (xWidth * v[1]);
                    v[2] = vp[2] + (yWidth * v[2]);
                    v[3] = vp[2] + (yWidth * v[3]);
                    v[4] = vp[4] + (zWidth * v[4]);
                    v[5] = vp[4] + (zWidth * v[5]);
                }
            }
            currentNode = currentNode.getParent();
        }

        return v;
    }

    /**
     * Gets the VirtualUniverse object
     *
     * @return The VirtualUniverse object
     *
     * @see #setAttribute
     * @see #isAttributeSetAtThisNode
     */
    public VirtualUniverse getVirtualUniverse() {
        // Chart3D.init stores the universe on the root; before the first init this is null.
        return (VirtualUniverse) getAttribute("VirtualUniverse");
    }

    /**
     * Stores the 3D component values of an individual point
     *
     * @param z The 3D value
     *
     * @see #getZ
     */
    public void setZ(Object z) {
        // Accepts a Double for one value or a double[] for several; getZ ignores any other type.
        setAttribute("Z", z);
    }

    /**
     * Returns the z values as a double[].  The stored value may be
     * - a Double (1 value)
     * - a double[] (n values)
     *
     * @return The z values as a double[]
     *
     * @see #setZ
     */
    public double[] getZ() {
        // Unset gives null; any other stored type also gives null.
        Object z = getAttribute("Z");
        if (z == null) {
            return null;
        }
        if (z instanceof Double) {
            // A single Double becomes a one-element array, new on each call.
            double[] v = new double[1];
            v[0] = ((Double) z).doubleValue();
            return v;
        }
        if (z instanceof double[]) {
            // The stored array itself is returned, so editing it changes the node's values.
            return (double[]) z;
        }
        return null;
    }
}
