package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.sun.j3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.Alpha;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Group;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;

/**
 * This is the root node of the 3d chart scene graph.  {@link com.telvovio.chart3d.Chart3D}
 * has the following attributes, which are inherited by all {@link com.telvovio.chart3d.ChartNode3D}.
 *
 * When calling a get routine for any of the following attributes, if the child node
 * has the attribute, the child value is used; otherwise, the parent value is used.
 * In this way, each chart node can inherit the attributes of its parent.
 *
 * - line colors
 * - maker colors
 * - line widths
 * - text color
 * - layers under and over the data
 * - visible
 * - enabled
 *
 */
public class Chart3D extends ChartNode3D implements Serializable {
    /**
     * @serial Initialization */
    private static final int check = Messages.check(1);

    /**
     * @serial Preserve binary compatibility */
    private static final long serialVersionUID = 330486924703056566L;

    /**
     * @serial The simple universe object */
    private SimpleUniverse universe;

    /**
     * @serial The branch group for the scene graph */
    private BranchGroup root;

    /**
     * @serial The firstPass attribute used during the method init */
    private boolean firstPass = true;

    /**
     * Creates a default {@link com.telvovio.chart3d.Chart3D}
     *
     * @see #setMaterial
     * @see #setMarkerType
     * @see #setMarkerColor
     * @see #setLineColor
     * @see #setTextColor
     */
    public Chart3D() {
        // The root has no parent, so the colours set below are the values inherited by every node
        // that does not set its own.
        super(null);
        setAttribute("Background", new Background(this));
        setAttribute("ChartLights", new ChartLights(this));

        setTextColor(Color.black);
        setLineColor(Color.black);
        setMarkerColor(Color.blue);
        getBackground().setFillColor(Color.white);
    }

    /**
     * Initializes the render loop
     */
    public void init() {
        // Kept so a later call can swap the live branch for the new one.
        BranchGroup oldRoot = root;

        // The universe, default view and orbit behavior are built on the first call only; later
        // calls rebuild just the content branch.
        if (firstPass) {
            Canvas3D c = getCanvas();
            // The canvas must be set before the first init; the Canvas3DChart constructors set it.
            if (c == null) {
                Messages.throwIllegalArgumentException("com.telvovio.chart3d", "Chart3d.NoCanvas", null);
            }
            universe = new SimpleUniverse(c);
            // Must follow the universe creation, since it reads the viewing platform from it.
            resetViewPlatformTransformation();

            if (getOrbit()) {
                // The orbit is created only on the first call, so changing the Orbit flag
                // afterwards has no effect.
                OrbitBehavior orbitBehavior=new OrbitBehavior(getCanvas(), OrbitBehavior.REVERSE_ALL|OrbitBehavior.STOP_ZOOM);
                orbitBehavior.setSchedulingBounds(getBoundingSphere());
                universe.getViewingPlatform().setViewPlatformBehavior(orbitBehavior);
            }

            // Stored as an attribute so getVirtualUniverse finds it from any node of the tree.
            setAttribute("VirtualUniverse", universe);
        }

        BranchGroup root=new BranchGroup();
        // Detach capability lets replaceBranchGraph remove this branch on the next call.
        root.setCapability(BranchGroup.ALLOW_DETACH);
        addToSceneGraph(root);

        // Unlike orbit, the keyboard behavior lives in the content branch, so it is rebuilt on
        // every call and follows the current Keyboard flag.
        if (getKeyboard()) {
            TransformGroup vpTransGrp = universe.getViewingPlatform().getViewPlatformTransform();
            KeyNavigatorBehavior keyBehavior = new KeyNavigatorBehavior(vpTransGrp);
            keyBehavior.setSchedulingBounds(getBoundingSphere());
            root.addChild(keyBehavior);
        }

        root.compile();

        if (firstPass) {
            universe.addBranchGraph(root);
        } else {
            // Replaces the branch built by the previous call; firstPass is cleared only after this
            // returns.
            universe.getLocale().replaceBranchGraph(oldRoot, root);
        }
        // Set once attached, so after a render its checks rejected the next replaces the live branch.
        this.root = root;
        firstPass = false;
    }

    /**
     * Resets the ViewPlatform's transformation to the default view
     */
    public void resetViewPlatformTransformation() {
        // A row-major 4 by 4 matrix: rotation in the upper 3 by 3, translation (-1.254, -1.122,
        // 2.1) in the last column and a bottom row of 0 0 0 1. Calls before the first init find
        // universe null.
        double[] matrix = new double[]{0.7174394719962248, 0.4050874807246651, -0.5667316269469356, -1.253950364781831, -0.696210314661739, 0.44487363037275696, -0.5633636931481818, -1.1221034179056275, 0.023912377137801536, 0.7987437548795618, 0.6011959849005235, 2.1, 0.0, 0.0, 0.0, 1.0};
        setViewPlatformTransformation(new Transform3D(matrix));
    }

    /**
     * Sets the viewpoint transformation.
     *
     * @param t3d The {@link javax.media.j3d.Transform3D}
     */
    public void setViewPlatformTransformation(Transform3D t3d) {
        // The transform is applied directly to the live viewing platform.
        TransformGroup vpGroup = universe.getViewingPlatform().getViewPlatformTransform();
        vpGroup.setTransform(t3d);
    }

    /**
     *  Gets the viewpoint transformation
     *
     *  @param t3d The {@link javax.media.j3d.Transform3D}
     */
    public void getViewPlatformTransformation(Transform3D t3d) {
        TransformGroup vpGroup = universe.getViewingPlatform().getViewPlatformTransform();
        // Copies the current view transform into the caller's t3d rather than returning a new one.
        vpGroup.getTransform(t3d);
    }

    /**
     * Clones the Chart3D
     *
     * @return The clone of the Chart3D
     */
    public Object clone() {
        return clone(new HashMap(30));
    }

    /**
     * Clones the Chart3D
     *
     * @param map The Map
     * @return The clone of the Chart3D
     */
    public Object clone(Map map) {
        return super.clone(map);
   }

    /**
     * Cleans up the Virtual Universe resources
     */
    public void cleanup() {
        if (universe != null) universe.cleanup();
    }

    /**
     * Calls the cleanup() routine when this object is finalized
     *
     * @see #cleanup()
     */
    public void finalize() {
        cleanup();
    }

    /**
     * Adds the {@link com.telvovio.chart3d.Chart3D} to the scenegraph
     *
     * @param objRoot The {@link javax.media.j3d.Group}
     */
    public void addToSceneGraph(Group objRoot) {
        // A node whose paint flag is off adds nothing, and neither do its children.
        if (!getPaint()) return;

        ChartNode3D[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].addToSceneGraph(objRoot);
        }
    }

    /**
     * Rotates the object
     *
     * @param objRoot The {@link javax.media.j3d.Group}
     * @return The {@link javax.media.j3d.Group} for the rotating object
     */
    private Group doRotationInterpolator(Group objRoot)  {
        Alpha rotationAlpha = (Alpha) getAttribute("RotationAlpha");
        if (rotationAlpha == null) {
            return objRoot;
        }
        Transform3D axis = (Transform3D) getAttribute("RotationAxis");
        if (axis == null) {
            axis = new Transform3D();
        }
        TransformGroup tg = new TransformGroup();
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objRoot.addChild(tg);

        RotationInterpolator rotator = new RotationInterpolator(rotationAlpha, tg, axis, 0.0f, (float) Math.PI*2.0f);
        rotator.setSchedulingBounds(getBoundingSphere());
        objRoot.addChild(rotator);
        Group returnRoot = new Group();
        tg.addChild(returnRoot);
        return returnRoot;
    }

    /**
     * Gets the Canvas for the Chart3D
     *
     * @return The Canvas
     *
     * @see #setCanvas
     */
    public Canvas3D getCanvas() {
        // Null until setCanvas is called.
        return (Canvas3D) getAttribute("Canvas");
    }

    /**
     * Sets the Canvas for the Chart3D
     *
     * <br>
     *
     * The Canvas defines the visual representation of the Chart3D.  Canvas3D
     * and classes that extend it, like the Canvas3DChart class, are supported.
     *
     * <br>
     *
     * To create the Java3D scenegraph, the Chart3D class uses a SimpleUniverse
     * to wrap the specified Canvas3D.
     *
     * This is required before Chart3D.init is called.
     *
     * @param c The Canvas3D to be used.
     *
     * @see #getCanvas
     * @see com.telvovio.chart3d.Chart3D#init
     * @see com.telvovio.chart3d.Canvas3DChart
     */
    public void setCanvas(Canvas3D c) {
        setAttribute("Canvas", c);
    }

    /**
     * Gets the Background node
     *
     * @return The Background node
     *
     * @see #setAttribute
     * @see #isAttributeSetAtThisNode
     */
    public Background getBackground() {
        return (Background) getAttribute("Background");
    }

    /**
     * Sets the Chart3D object for control with the mouse
     *
     * @param orbit If <code>true</code>, the Chart3D object can be manipulated otherwise,
     * the Chart3D object does not respond to mouse movement.
     *
     * @see com.sun.j3d.utils.behaviors.vp.OrbitBehavior
     */
    public void setOrbit(boolean orbit) {
        setAttribute("Orbit", new Boolean(orbit));
    }

    /**
     * Gets the Orbit flag
     *
     * @return If <code>true</code>, enable mouse control of the Chart3D object; otherwise
     * disable mouse control of the chart
     *
     * @see #setOrbit
     */
    public boolean getOrbit() {
        Boolean orbit = (Boolean) getAttribute("Orbit");
        // Unset means enabled.
        return orbit == null ? true : orbit.booleanValue();
    }

    /**
     * Sets keyboard control of the Chart3D object
     *
     * @param orbit If <code>true</code>, keyboard control of the Chart3D object is
     * enabled; otherwise, use of the keyboard to manipulate the 3D graphics object
     * is disabled
     */
    public void setKeyboard(boolean orbit) {
        setAttribute("Keyboard", new Boolean(orbit));
    }

    /**
     * If <code>true</code>, enables keyboard control for the Chart3D
     *
     * @return If <code>true</code>, enables keyboard control for the Chart3D
     *
     * @see #setKeyboard
     */
    public boolean getKeyboard() {
        Boolean keyboard = (Boolean) getAttribute("Keyboard");
        // Unset means enabled.
        return keyboard == null ? true : keyboard.booleanValue();
    }
}
