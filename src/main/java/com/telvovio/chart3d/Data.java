package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * <code>Data</code> represents 3D curves and associated
 * markers. It is also known as a "series" in some other codes.
 * The representation of data is controlled by the <code>DataType</code>
 * setting, shown in the table below. The default setting is
 * <code>LINES | MARKERS</code>.
 * The appearance of individual components of a <code>Data</code> object
 * can be controlled independently. Each component uses a subset of the
 * parameters that affect the appearance:
 * <br><br>
 * <table border=1>
 * <tr>
 * 	<th align="left">Data type</th><th align="left">Associated parameters</th>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>LINES</code></td> <td><ul>
 * 	   <li><code>LineWidth</code>
 * 	   <li><code>LineColor</code>
 *      <li><code>ColorFunction</code>
 * 	  </ul></td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>MARKERS</code></td> <td>
 * 	   <table border="0" cellspacing="0" cellpadding="0">
 * 	      <tr><td valign="top"><ul>
 * 	          <li>(See "Associated parameters" for <code>LINES</code>).
 * 	          <li><code>MarkerSize</code>
 * 	          <li><code>MarkerType</code>
 * 	          <li><code>CustomMarkerFactory</code>
 * 	          <li><code>MarkerPulsingCycle</code>
 * 	                MarkerSize</ul></td>
 * 	              <td valign="top"><ul>
 * 	                  <li><code>MarkerPulsingCycleOffset</code>
 * 	                  <li><code>MarkerPulsingMinimumScale</code>
 * 	                  <li><code>MarkerPulsingMaximumScale</code>
 * 	                  <li><code>MarkerRotatingAxis</code>
 * 	                  <li><code>MarkerRotatingCycle</code>
 * 	                  <li><code>MarkerRotatingCycleOffset</code>
 * 	                  <li><code>MarkerColor</code></td></ul></td></tr>
 * 	  </table></td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>LINES | MARKERS</code></td> <td>
 * 	   (See "Associated parameters" for <code>LINES</code> and
 * 	    <code>MARKERS</code>).</td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>TUBE</code></td> <td><ul>
 * 	   <li><code>LineWidth</code>
 * 	   <li><code>LineColor</code>
 *      <li><code>ColorFunction</code>
 * 	  </ul></td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>PICTURES</code></td> <td>(None)</td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>AXIS_X | AXIS_Y | AXIS_Z | OFFAXIS_X |
 *			OFFAXIS_Y | OFFAXIS_Z</code></td>
 *		<td><ul>
 * 	   <li><code>TextColor</code><li><code>TextFont</code>
 * 	   <li><code>TextFormat</code>
 * <p>
 * Note that <code>OFFAXIS_*</code> data-label positions are specified with
 * the input arrays (X, Y, Z) themselves, whereas the other data-label
 * positions are specified using a corresponding gap distance.
 * 	  </ul></td>
 * </tr>
 * <tr>
 * 	<td valign="top"><code>AXIS_TITLE</code></td> <td>
 * 		<ul><li><code>TextColor</code><li><code>TextFont</code>
 * 		</ul></td>
 * </tr>
 * </table>
 * <br><br>
 * To create a <code>Data</code> instance, one can specify the data points
 * in the constructor:
 * <br><br><code>
 * <table cellspacing="10"><tr><td><code><font color="#000099">
 * double[] </font> x, y, z;<br><font color="#000099">
 * Data </font> data = <font color="#000099">new </font>
 * 		<font color="#0000ff">Data</font>(xAxis, x, y, z);
 * </code></td></tr></table>
 * <br>
 * or using the set methods:
 * <br><br><code>
 * <table cellspacing="10"><tr><td><code><font color="#000099">
 * Data </font> data = <font color="#000099">new </font>
 * 		<font color="#0000ff">Data</font>(xAxis);<br>
 *		data.setX(x);<br>
 *		data.setY(y);<br>
 * 		data.setZ(z);<br></code></td>
 * </tr></table>
 * <br>
 * An example showing a closed curve that is rendered both with and
 * without markers is shown <a href="#data1">below</a>.
 * An example with markers and lines on the same data as well as with
 * pictures (labels of elements are made visible using flags) is shown
 * <a href="#data2">below</a>.
 * An example of drawing part of a specified object is shown
 * in <a href="#data3">below</a>.
 * <br><br>
 * <table cellpadding="10"><tr><td><img src="doc-files/DataExample1.gif"
 * 		alt="Data Example 1"></td>
 *    <td><img src="doc-files/DataExample2.gif"
 * 		alt="Data Example 2"></td>
 *    <td><img src="doc-files/DataExample3.gif"
 * 		alt="Data Example 3"></td>
 * </tr><tr><td><a name="data1"><a href="DataExample1.java.html">Listing</a></a>
 * 	    </td><td><a name="data2"><a href="DataExample2.java.html">Listing</a></a>
 *      </td><td><a name="data3"><a href="DataExample3.java.html">Listing</a></a>
 * </td></tr></table>
 * <br>
 * @see		Chart3D
 */
public class Data extends ChartNode3D implements Serializable {
private static final int check = Messages.check(1);

private static final long serialVersionUID = -1161198985757090015L;

public transient Group group;

private static final int FLAG_SKIP = 0x80000000;

private transient Map mapColorToMaterial = new HashMap();


/**
 * Construct a <code>Data</code> instance according to the
 * default <code>DataType</code> parameter.
 *
 * @param	xAxis	Reference to the <code>AxisXYZ</code> object for a 3D chart
 *					with which this data item is associated.
 */
public Data(AxisXYZ xAxis) {
	super(xAxis);

}


/**
 * Construct <code>Data</code> given the input (x, y, z) as arrays.
 *
 * @param	xAxis	Reference to the <code>AxisXYZ</code> object for a 3D
 *					chart with which this data item is associated.
 * @param  x   <code>double[]</code> of length N&#42;1 containing
 *					the X-coordinates of the data.
 * @param  y   <code>double[]</code> of length N&#42;1 containing
 *					the Y-coordinates of the data.
 * @param  z   <code>double[]</code> of length N&#42;1 containing
 *					the Z-coordinates of the data.
 */
public Data(
	AxisXYZ xAxis,
	double[] x, 
	double[] y, 
	double[] z)
{
	super(xAxis);
	if (x.length != y.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "y", new Integer(y.length) }); //$NON-NLS-1$
	}
	if (x.length != z.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "z", new Integer(z.length) }); //$NON-NLS-1$
	}

    setX(x);
    setY(y);
    setZ(z);
}


/**
 * Adds a data item to the Java3D scene graph.
 * addToSceneGraph is called during group-level updates, including
 * the periodic rebuilding of the whole scene graph.
 *
 * @param	group The <code>S: Group</code> node to which the
 * graphical specification is to be added.
 */
public void addToSceneGraph(final Group group) {
	// When Paint is off, nothing is added, so update() just empties the group.
	if (!getPaint()) {
		return;
	}
	
	int dataType = getDataType();
	double[] x = (double[])getX(); 
	double[] y = (double[])getY();
	double[] z = (double[])getZ();
	// Checked again here because setX, setY and setZ can be called separately with arrays of
	// different lengths.
	if (x.length != y.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "y", new Integer(y.length) }); //$NON-NLS-1$
	}
	if (x.length != z.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "z", new Integer(z.length) }); //$NON-NLS-1$
	}
		    
    AxisXYZ xAxis = (AxisXYZ)getParent();
    /* DataType.MARKERS */
    if (isBitSet(dataType, DATA_TYPE_MARKER)) {
        addMarkers(group, xAxis, x, y, z);
    }

    /* DataType.LINES */
    if (isBitSet(dataType, DATA_TYPE_LINE)) {
        addLines(group, xAxis, x, y, z);
    }

    /* DataType.TUBE */
    if (isBitSet(dataType, DATA_TYPE_TUBE)) {
        addTube(group, xAxis, x, y, z);
    }

    /* DataType.PICTURES */
    if (isBitSet(dataType, DATA_TYPE_PICTURE)) {
        addPictures(group, xAxis, x, y, z);
    }

    /* DataType.AXIS_X,AXIS_Y,AXIS_Z,AXIS_TITLE,
     *  OFFAXIS_X,OFFAXIS_Y,OFFAXIS_Z */
    int labelType = getLabelType();
    if (labelType != 0) {
        addLabels(group, xAxis, labelType, x, y, z);
    }
	
}


/**
 * Updates the node, if possible. For example, when a DATA node has
 * been modified by calling one of its public methods,
 * <code>getPaint,</code> etc., then this
 * method is invoked to update the node on the screen.
 *
 */
public synchronized void update() {
	// Rebuilds this item's subtree from scratch in the group AxisXYZ gave it. A live group takes
	// and gives up children only as BranchGroups.
	BranchGroup branch = new BranchGroup();
	branch.setCapability(BranchGroup.ALLOW_DETACH);
	addToSceneGraph(branch);
	group.removeAllChildren();
	group.addChild(branch);
}


/* Add markers. */
private void addMarkers(
	Group group,
	AxisXYZ xAxis,
	double[] x,
	double[] y,
	double[] z)
{
	if (x.length != y.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "y", new Integer(y.length) }); //$NON-NLS-1$
	}
	if (x.length != z.length) {
		Messages.throwIllegalArgumentException("com.telvovio.chart3d", //$NON-NLS-1$
				"Length", //$NON-NLS-1$
				new Object[] { "x", new Integer(x.length), //$NON-NLS-1$
							   "z", new Integer(z.length) }); //$NON-NLS-1$
	}
	int nmarkers = x.length;

    // The marker size is a fraction of the chart cube size.
    final double MARKER_SIZE = 0.015;
	// Fraction of the chart cube. For example, MarkerSize 2 gives 0.03.
	float markerScale = (float)(MARKER_SIZE * getMarkerSize());
    
    // Compute markers
    int i;
    Node customMarker = null;
    Vector3d v = new Vector3d();
	int markerType = getMarkerType();
	// Marker type 3 is a custom marker
	CustomMarkerFactory factory =
		(markerType == MARKER_TYPE_CUSTOM) ? getCustomMarkerFactory() : null;
	Color4f[] colors = new Color4f[nmarkers];
	ColorFunction colorFunction = getColorFunction();
	// Template marker, built once and cloned per point when neither a factory nor a color function
	// applies. With type 3 and no factory, this gives a glossy cube.
	Node marker = createMarker(markerType, new Color4f(getMarkerColor()));
	double[] xyz = new double[3];
    for (i = 0; i < nmarkers; i++) {
		xAxis.mapUserToCube(x[i], y[i], z[i], xyz);
        v.set(xyz[0], xyz[1], xyz[2]);
    
	    TransformGroup markerGroup = new TransformGroup();
        // A fresh TransformGroup holds the identity. Setting the scale after the translation keeps
        // the translation.
        Transform3D m = new Transform3D();
        markerGroup.getTransform(m);
        m.setTranslation(v);
        m.setScale(markerScale);
        
		Node customMarkerTree = null;
		if (factory != null) {
			// With a factory, markers ignore MarkerColor and ColorFunction. The factory is called
			// once per point per rebuild.
			customMarkerTree = factory.createCustomMarker();
		}
		else if (colorFunction != null) {
			// A color function builds a new marker for every point. Lit spheres share one Material
			// per distinct color through getColoredMaterial.
			customMarkerTree = createMarker(markerType,
											new Color4f(colorFunction.color(x[i], y[i], z[i])));
		}
		else {
			customMarkerTree = marker.cloneTree();
		}

        // Set the scale again and apply the transform
        m.setScale(markerScale);
        markerGroup.setTransform(m);
        // Make the custom marker as child of the transform group
        markerGroup.addChild(customMarkerTree);
        
        group.addChild(markerGroup);
    }    
}


/**
 * Returns the base material when its ambient color already matches; otherwise it returns a clone
 * with ambient and diffuse set to the color. Alpha is ignored. Entries stay cached for the life of
 * the map.
 */
private Material getColoredMaterial(final Color4f color) {
	if (mapColorToMaterial == null) {
		mapColorToMaterial = new HashMap();
	}
	Material material = (Material)mapColorToMaterial.get(color);
	if (material == null) {
		material = getMaterial();
		Color3f diff = new Color3f();
		material.getAmbientColor(diff);
		if (diff.x != color.x || diff.y != color.y || diff.z != color.z) {
			material = (Material)material.cloneNodeComponent(false);
			material.setAmbientColor(color.x, color.y, color.z);
			material.setDiffuseColor(color.x, color.y, color.z);
		}
		mapColorToMaterial.put(color, material);
	}
	return material;
}


private Node createMarker(final int markerType, final Color4f color) {
	Node node;
	boolean hasGloss = false;
	// Types 1, 5 and 7 are matte; 4, 6 and every other value are glossy. Spheres get a material
	// only when lighting is enabled.
	switch (markerType) {
		case 2:
			Appearance app = new Appearance();
			if (getLightingEnabled()) {
				app.setMaterial(getColoredMaterial(color));
			}
			else {
				app.setColoringAttributes(new ColoringAttributes(
					new Color3f(color.x, color.y, color.z), ColoringAttributes.SHADE_GOURAUD));
			}
			node = new Sphere(1f, app);
			break;
		case 1:
			node = new MarkerShape.Cube(color, hasGloss);
			break;
		case 5:
			node = new MarkerShape.Tetrahedron(color, hasGloss);
			break;
		case 7:
			node = new MarkerShape.Plus(color, hasGloss);
			break;
		case 4:
			hasGloss = true;
			node = new MarkerShape.Tetrahedron(color, hasGloss);
			break;
		case 6:
			hasGloss = true;
			node = new MarkerShape.Plus(color, hasGloss);
			break;
		default:
			hasGloss = true;
			node = new MarkerShape.Cube(color, hasGloss);
	}

	// A cycle of zero or less disables the effect. Rotation wraps outside pulsing, so the pulsing
	// node is what rotates.
	double cycle = getMarkerPulsingCycle();
	if (cycle > 0.0) {
		double offset = getMarkerPulsingCycleOffset();
		double minScale = getMarkerPulsingMinimumScale();
		double maxScale = getMarkerPulsingMaximumScale();
		node = new PulsingMarker(node, cycle, offset, (float)minScale,
			(float)maxScale);
	}
	cycle = getMarkerRotatingCycle();
	if (cycle > 0.0) {
		double offset = getMarkerRotatingCycleOffset();
		double[]	axis = getMarkerRotatingAxis();
		node = new RotatingMarker(node, cycle, offset, axis);
	}
	return node;
}


private void addLines(
	Group group,
	AxisXYZ xAxis,
	double[] x,
	double[] y,
	double[] z)
{
	int nLines = x.length;				// # vertices

	float[] coords = new float[3*nLines];
	Color4f[] colors = new Color4f[nLines];
	ColorFunction colorFunction = getColorFunction();
	Color4f lineColor = new Color4f(getLineColor());
	double[] xyz = new double[3];
    for (int i = 0; i < nLines; i++) {
		xAxis.mapUserToCube(x[i], y[i], z[i], xyz);
		// Set the vertices
		coords[3*i]   = (float)xyz[0];
		coords[3*i+1] = (float)xyz[1];
		coords[3*i+2] = (float)xyz[2];
		// When using color functions, the line elements are colored
		// based on the color function. Otherwise use line color.
		if (colorFunction != null) {
			colors[i] = new Color4f(colorFunction.color(x[i], y[i], z[i]));
		}
		else {
			colors[i] = lineColor;
		}
	}

	// One strip through all points, in input order, with one color per vertex.
	LineStripArray lineArray = new LineStripArray(nLines, GeometryArray.COORDINATES | GeometryArray.COLOR_4, new int[] {nLines});
	lineArray.setCoordinates(0, coords);
	lineArray.setColors(0, colors);
	
	// Create appearance
	float width = (float)getLineWidth();
	// Solid lines without antialiasing.
	LineAttributes lineAttrs = new LineAttributes(width, LineAttributes.PATTERN_SOLID, false);
	Appearance app = new Appearance();
	app.setLineAttributes(lineAttrs);

	group.addChild(new Shape3D(lineArray, app));
}


/**
 * Builds a tube of N-1 cylinders with K-sided rings plus two flat end caps. It needs at least two
 * points, because x[1] is read for the first cap. Each ring vertex takes the color of its own data
 * point.
 */
private void addTube(
	Group group,
	AxisXYZ xAxis,
	double[] x,
	double[] y,
	double[] z)
{
	int N = x.length;     // # input vertices
	int K = 16;           // # vertices in circle
	int nLines = N-1;     // # line segments
	// Each segment emits 2*(K+1) vertices, because ring j=K repeats j=0 to close the side. For
	// example, N=3 gives 2*16*2 + 2*2 = 68.
	int nVertices = 2*K*nLines + 2*nLines;

	Color4f[] colors = new Color4f[N];
	ColorFunction colorFunction = getColorFunction();
	Color4f lineColor = new Color4f(getLineColor());
	for (int i = 0; i < N; ++i) {
		if (colorFunction != null) {
			colors[i] = new Color4f(colorFunction.color(x[i], y[i], z[i]));
		}
		else {
			colors[i] = lineColor;
		}
	}
			
    // Compute circle; assume width is some percentage of the size
    final double TUBE_SIZE = 0.015;
	double width = TUBE_SIZE * getLineWidth();
	double[] p0 = new double[3];
	double[] p1 = new double[3];
	xAxis.mapUserToCube(x[0], y[0], z[0], p0);
	Point3d[][] vertices = new Point3d[nLines+1][K];
	Transform3D transform = new Transform3D();
	Vector3d v0 = new Vector3d();
	Vector3d v1 = new Vector3d();
	Vector3d dir = new Vector3d();
	double phi;
	double theta;
	double[] matrix = new double[16];
	for (int i = 0; i < nLines; ++i) {
		// Set up transformation to align the (0,0,1) axis with the direction
		xAxis.mapUserToCube(x[i+1], y[i+1], z[i+1], p1);
		v0.set(p0);
		v1.set(p1);
		dir.sub(v1, v0);
		double length = dir.length();
		dir.normalize();
		phi = Math.atan2(dir.x, dir.y);
		double cosPhi = Math.cos(phi);
		double sinPhi = Math.sin(phi);
		theta = Math.acos(dir.z);
		double cosTheta = dir.z;
		double sinTheta = Math.sin(theta);
		// Rotation whose third column is dir. phi=atan2(dir.x, dir.y) and
		// sin(theta)=sqrt(dir.x²+dir.y²), so local (0,0,1) maps onto the segment direction. The
		// first two columns are unit vectors perpendicular to it.
		matrix[0] = cosPhi;
		matrix[1] = sinPhi*cosTheta;
		matrix[2] = sinPhi*sinTheta;
		matrix[3] = 0.0;
		matrix[4] = -sinPhi;
		matrix[5] = cosPhi*cosTheta;
		matrix[6] = cosPhi*sinTheta;
		matrix[7] = 0.0;
		matrix[8] = 0.0;
		matrix[9] = -sinTheta;
		matrix[10] = cosTheta;
		matrix[11] = 0.0;
		matrix[12] = 0.0;
		matrix[13] = 0.0;
		matrix[14] = 0.0;
		matrix[15] = 1.0;
		// Scales the whole rotation by the segment length, so local z=1 lands on p1. The
		// translation and the 1 in the corner are then written back unscaled.
		for (int j = 0; j < matrix.length; ++j) {
			matrix[j] *= length;
		}
		matrix[3] = v0.x;
		matrix[7] = v0.y;
		matrix[11] = v0.z;
		matrix[15] = 1.0;
		transform.set(matrix);

		for (int j = 0; j < K; ++j) {
			theta = 2 * Math.PI * j / K;
			double cosAngle = Math.cos(theta);
			double sinAngle = Math.sin(theta);
			// Divides by length to undo the scale above, so the ring radius in cube units is
			// exactly width. For example, LineWidth 2 gives radius 0.03.
			double xval = width * cosAngle / length;
			double yval = width * sinAngle / length;
			vertices[i][j] = new Point3d(xval, yval, 0.0);
			transform.transform(vertices[i][j]);
			// Ring i is perpendicular to segment i. The extra ring at the far end is built only
			// once, on the last segment, at local z=1.
			if (i == nLines-1) {
				vertices[i+1][j] = new Point3d(xval, yval, 1.0);
				transform.transform(vertices[i+1][j]);
			}
		}

		// The next segment starts where this one ended. p0 is reused later as scratch for the cap
		// centers.
		p0[0] = p1[0];
		p0[1] = p1[1];
		p0[2] = p1[2];
	}

	// Generate triangle strip

	Color4f colorTriStrip[] = new Color4f[nVertices];

	float coordTriStrip[] = new float[3*nVertices];

	int icoord = 0;
	int icolor = 0;
	for (int i = 0; i < nLines; ++i) {
		for (int j = 0; j <= K; ++j) {
			// This condition is true for every (i, j), so both rings are emitted at each step.
			// Where segments join, the strip repeats ring i+1's first vertex, and the resulting
			// triangles have zero area.
			if (i > 0 || j > 0 || i+j == 0) {
				coordTriStrip[icoord++] = (float)vertices[i][j%K].x;
				coordTriStrip[icoord++] = (float)vertices[i][j%K].y;
				coordTriStrip[icoord++] = (float)vertices[i][j%K].z;
				colorTriStrip[icolor++] = colors[i];
			}
			coordTriStrip[icoord++] = (float)vertices[i+1][j%K].x;
			coordTriStrip[icoord++] = (float)vertices[i+1][j%K].y;
			coordTriStrip[icoord++] = (float)vertices[i+1][j%K].z;
			colorTriStrip[icolor++] = colors[i+1];
		}
	}
			
	TriangleStripArray triArray = new TriangleStripArray(nVertices, GeometryArray.COORDINATES | GeometryArray.COLOR_4, new int[] {nVertices});
	triArray.setCoordinates(0, coordTriStrip);
	triArray.setColors(0, colorTriStrip);
	GeometryInfo gi = new GeometryInfo(triArray);
	NormalGenerator ng = new NormalGenerator();
	// Normals are generated so the side surface can be lit when a material is set.
	ng.generateNormals(gi);
	Appearance appearanceTriStrip = createAppearance();
	group.addChild(new Shape3D(gi.getGeometryArray(), appearanceTriStrip));

	// Generate triangle fan

	// Set up a cross section at each end;
	// Replicate first and last vertex in each to make a full circle
	int fanSize = K + 2; // Include 2 for first and last vertex
	int nTriFanVertices = 2*fanSize;
	float coordTriFan[] = new float[3*nTriFanVertices];
	float normTriFan[] = new float[3*nTriFanVertices];
	icoord = 0;
	int inorm = 0;
	for (int i = 0; i < 2; ++i) {
		// k is 0 for the first cap and N-1 for the last one, so vertices[k] is that end's ring.
		int k = i*nLines;
		Vector3d dirVec = new Vector3d();

		// Direction from next/prev. pt. to current pt.
		if (i == 0) {
			xAxis.mapUserToCube(x[1], y[1], z[1], p1);
		}
		else {
			xAxis.mapUserToCube(x[k-1], y[k-1], z[k-1], p1);
		}
		xAxis.mapUserToCube(x[k], y[k], z[k], p0);
		dirVec.sub(new Vector3d(p0), new Vector3d(p1));
		dirVec.normalize();
		coordTriFan[icoord++] = (float)p0[0]; // Center
		coordTriFan[icoord++] = (float)p0[1];
		coordTriFan[icoord++] = (float)p0[2];
		// Center plus K+1 rim vertices, with the first one repeated to close the fan. That gives
		// fanSize = 18 per cap.
		for (int j = 0; j < K+1; ++j) {  // Include first and last vertex
			coordTriFan[icoord++] = (float)vertices[k][j%K].x;
			coordTriFan[icoord++] = (float)vertices[k][j%K].y;
			coordTriFan[icoord++] = (float)vertices[k][j%K].z;
		}
		for (int j = 0; j < K+2; ++j) {  //  Include center of circle
			normTriFan[inorm++] = (float)dirVec.x;
			normTriFan[inorm++] = (float)dirVec.y;
			normTriFan[inorm++] = (float)dirVec.z;
		}
	}
			
	TriangleFanArray fanArray = new TriangleFanArray(2*fanSize, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_4, new int[] {fanSize, fanSize});
	fanArray.setCoordinates(0, coordTriFan);
	fanArray.setNormals(0, normTriFan);
	Color4f colorTriFan[] = new Color4f[2*fanSize];
	for (int i = 0; i < fanSize; ++i) {
		colorTriFan[i] = colors[0]; 					// First end cap
		colorTriFan[i+fanSize] = colors[N-1];	// Second end cap
	}
	fanArray.setColors(0, colorTriFan);
	Appearance capAppearance = createAppearance();
	PolygonAttributes capPolygonAttributes = new PolygonAttributes();
	capPolygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
	// Culling is off, so each cap shows from both sides whatever its winding.
	capPolygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
	capAppearance.setPolygonAttributes(capPolygonAttributes);
	group.addChild(new Shape3D(fanArray, capAppearance));
}


private Appearance createAppearance() {
	Appearance app = new Appearance();
	PolygonAttributes poly = new PolygonAttributes();
	poly.setPolygonMode(PolygonAttributes.POLYGON_FILL);
	app.setPolygonAttributes(poly);
	ColoringAttributes ca = new ColoringAttributes();
	ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
	app.setColoringAttributes(ca);
	TransparencyAttributes ta = new TransparencyAttributes();
	ta.setTransparencyMode(TransparencyAttributes.NICEST);
	app.setTransparencyAttributes(ta);
	if (getLightingEnabled()) {
		app.setMaterial(getMaterial());
	}
	return app;
}


private void addPictures(
	Group group,
	AxisXYZ xAxis,
	double[] x,
	double[] y,
	double[] z)
{
	Image image = getImage();
	// getWidth(null) and getHeight(null) are only known once the image is loaded. It is copied
	// into ARGB so the RGBA component receives alpha.
	int width = image.getWidth(null);
    int height = image.getHeight(null);
    
    BufferedImage bufferedImage = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_ARGB);
    Graphics imageGraphics = bufferedImage.getGraphics();
    imageGraphics.drawImage(image, 0, 0, null);
    imageGraphics.finalize();
    
    // One image component is shared by every raster.
    ImageComponent2D imageComponent2D = 
        new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bufferedImage);
    
	double[] xyz = new double[3];
	for (int i = 0; i < x.length; ++i) {
		xAxis.mapUserToCube(x[i], y[i], z[i], xyz);
		Raster raster = new Raster();
		raster.setPosition(new Point3f((float)xyz[0], (float)xyz[1], (float)xyz[2]));
		raster.setImage(imageComponent2D);
		raster.setSize(width, height);
		// Offset by half the image size. For example, a 32×16 image gives (16, 8).
		raster.setDstOffset(width/2, height/2);
		group.addChild(new Shape3D(raster));
	}
}


private void addLabels(
	Group group,
	AxisXYZ xAxis,
	int labelType,
	double[] x,
	double[] y,
	double[] z)
{
	// Set font and attributes for Java3D
	Font font2D = new Font("Serif",
		0, 2);
	Font3D font3D = new Font3D(font2D,
		new FontExtrusion());
	Format format = getTextFormat();
	ColoringAttributes ca = new ColoringAttributes();
	ca.setColor(new Color3f(getTextColor()));
	Appearance appearance = new Appearance();
	appearance.setColoringAttributes(ca);

	double[] xyz = new double[3];
	for(int i = 0; i < x.length; ++i) {
		double value = Double.NaN;
		String s = null;
		
		// Only a single label type matches; combined bits fall to default and add no label. NaN
		// coordinates also produce no label.
		switch (labelType) {

			case 1:		// X value
				value = x[i];
				break;
			case 2:		// Y value
				value = y[i];
				break;
			case 16:	// Z value
				value = z[i];
				break;
			case 4:		// title
				// The same title is placed at every data point.
				s = getTitle();
				break;
			default:
				break;
		}
		if (!Double.isNaN(value)) {
			s = format.format(new Double(value));
		}
		if (s != null) {
			xAxis.mapUserToCube(x[i], y[i], z[i], xyz);
			Text.text(group, this, s, 0, 1, xyz);
		}
	}
}


/**
 * Returns a range that includes the data item.
 *
 * @param	range An array of size 6 that stores <code>xmin, xmax,
 *					ymin, ymax, zmin, zmax</code> in <font face="Courier">
 *					range</font><code>[0], range[1], range[2], range[3],
 *					range[4], </code>and<code>range[5]</code>, respectively.
 */
public void dataRange(final double[] range) {
	// Only widens range, so the caller must seed it. If any coordinate array is null, range is
	// left unchanged.
	double[] x = (double[])getX();
	double[] y = null,z = null;
	boolean valid = true;
	if (x != null) {
		y = (double[])getY();
	}
	else valid = false;
	if (y != null) {
		z = (double[])getZ();
	}
	else valid = false;
	if (z == null) valid = false;
	if (!valid) return;

	// Data range (x, y, z)
	int i;
	// NaN fails both comparisons and never widens range. The arrays are scanned independently, so
	// their lengths are not checked here.
	for (i = 0; i < x.length; ++i) {
		if (x[i] < range[0]) {
			range[0] = x[i];
		}
		if (x[i] > range[1]) {
			range[1] = x[i];
		}
	}
	for (i = 0; i < y.length; ++i) {
		if (y[i] < range[2]) {
			range[2] = y[i];
		}
		if (y[i] > range[3]) {
			range[3] = y[i];
		}
	}
	for (i = 0; i < z.length; ++i) {
		if (z[i] < range[4]) {
			range[4] = z[i];
		}
		if (z[i] > range[5]) {
			range[5] = z[i];
		}
	}

}


/**
 * Integer.MIN_VALUE in the first slot marks an entry that is not plotted.
 */
private static boolean plotPoint(final int[][] xyClipSegments, final int index) {
	return xyClipSegments[index][0] != Integer.MIN_VALUE;
}


/**
 * Specifies a factory to create custom markers. If a
 * custom marker factory is supplied, the marker symbol
 * will be replaced with a copy of the specified shape.
 * The provided shape is replicated at the location of
 * each data point. The following parameters apply when custom
 * data is supplied.
 * <br><br>
 * <table border = 1>
 * 	<tr>
 * 	  <td width="40%">Parameter</td><td width="60%">Description</td>
 *	</tr>
 * 	<tr>
 * 	  <td><code>MarkerSize</code></td>
 * 		<td><code>1.0</code></td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>MarkerType</code></td>
 * 		<td><code>CUSTOM</code></td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>CustomMarkerFactory</code></td>
 * 		<td>No default</td>
 * 	</tr>
 * </table>
 * <br><br>
 * This code fragment assigns MarkerRenderer to create custom markers:
 * <br><br><code>
 * <table cellspacing="10"><tr><td>
 * <code><font color="#000000">Data </font><font color="#6666cc">data</font>
 * <font color="#ff3300">= new </font><font color="#000000">Data</font>
 * (<font color="#ff9933">...</font>);<br>
 * <font color="#009999">data</font>.setCustomMarker((CustomMarkerFactory)new
 *			MarkerRenderer());<br>
 * <font color="#009999">data</font>.setMarkerSize(0.8);<br></code></td></tr>
 * </table>
 * 
 * @see CustomMarkerFactory
 * @param	value The <code>CustomMarkerFactory</code> interface that supplies the
 *				marker node to render. This interface implements a method with no
 *				arguments, just the object yielding the customized node. The factory
 *				object allows a customized marker object to be delivered on demand,
 *				depending on the requirements of the chart drawing code.
 */
public void setCustomMarker(final CustomMarkerFactory value) {
	// Used only when MarkerType is 3.
	setAttribute("CustomMarkerFactory",	value);
}


/**
 * Returns the factory to create custom markers.
 *
 * @return The custom marker factory that was previously specified using the
 *			<code>setCustomMarker</code> method.
 */
public CustomMarkerFactory getCustomMarkerFactory() {
	return (CustomMarkerFactory)getAttribute("CustomMarkerFactory");
}



/**
 * An interface for a factory object that creates custom markers.
 * An application may implement a factory object to return
 * custom marker geometries (as subclasses of
 * <code>javax.media.j3d.Node</code>) to be drawn for each point on
 * a special curve (or curves) to be described as <code>Data</code>.
 *
 * @see Data#setCustomMarker(CustomMarkerFactory)
 */
public interface CustomMarkerFactory {
	/**
	 * Creates the custom marker geometry that will be used in
	 * rendering one or more curves that contains one or more data points.
	 * Each point on the curve will use a transform node to
	 * set the position of the copy of the customer marker.
	 * 
	 * @return The custom marker <code>javax.media.j3d.Node</code>.
	 */
	Node createCustomMarker();

}

}
