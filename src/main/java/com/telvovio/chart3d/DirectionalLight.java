package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

/**
 * Represents a directional light source. A DirectionalLight affects shapes
 * within its influencing bounds. The closest <code>Light</code> parent
 * of a shape will be the influencing light.  The default direction of the
 * directional light is -Z.
 * <br><br>
 * DirectionalLight parameters include:
 * <br><br>
 * <table border = 1>
 * 	<tr>
 * 	  <td width="40%">Parameter</td><td width="60%">Description</td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>XBounds, YBounds,</code> and<code> ZBounds</code></td>
 * 	  <td>The coordinates of the directional light's influencing bounds.</td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>Direction</code></td>
 * 	  <td>The direction of the directional light.</td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>Paint</code></td>
 * 	  <td>The color properties of the directional light.</td>
 * 	</tr>
 * 	<tr>
 * 	  <td><code>Visible</code></td>
 * 	  <td>The directional light's activation status.</td>
 * 	</tr>
 * </table>
 * <br><br>
 * This code fragment shows how to create a new instance of a directional  light
 * source:
 * <br><br><code>
 * <table cellspacing="0"><tr><td><code><font color="#000000">Chart3D </font>
 * <font color="#6666cc">chart</font><font color="#ff3300">= new </font>
 * <font color="#000000">Chart3D</font>(<font color="#ff9933">...</font>);<br>
 * <font color="#000000">DirectionalLight
 * </font> light <font color="#ff3300">= new </font><font color="#0000ff">
 * DirectionalLight</font>(chart);<br>
 * light.setDirection(0.8, 0.4, 0.9);<br>
 * light.setLightColor(new Color (0.2, 0.0, 0.0);<br></code>
 * </td></tr></table>
 * <br>
 * (Setting <font face="Courier">0xffffff</font> is pure white.) 
 * An example using DirectionalLight to enhance the example of
 * <code>TubeExample</code> is shown below.<br><br>
 * <img src="doc-files/LightingDirectionalExample.gif"
 *		alt="DirectionalLight Example">
 * <br>
 *<br>
 * @see ChartNode3D#setInfluencingAxes(int[])
 * @see ChartNode3D#setLightColor(Color)
 * @see Chart3D
 */
public class DirectionalLight extends ChartNode3D implements Serializable {
private static final int check = Messages.check(1);

private static final long serialVersionUID = 8816664274381861974L;


/**
 * Construct a default <code>DirectionalLight</code> instance.
 * The default direction parameters are <font face="Courier">
 * direction</font><code>.x=</code><font face="Courier">
 * direction</font><code>.y = 0.0</code>, and
 * <font face="Courier">direction</font><code>.z = -1.0</code>.
 *
 * @param	chart Reference to the <code>Chart3D</code> object to which
 *				this directional light source is to be added.
 */
public DirectionalLight(Chart3D chart) {
	super(chart);

}


/**
 * Construct an instance of a directional light source with
 * the specified direction.
 *
 * @param	chart Reference to the <code>Chart3D</code> object to which
 *					this directional light source is to be added.
 * @param	x The X-coordinate of the direction vector of the new light source.
 * @param	y The Y-coordinate of the direction vector of the new light source.
 * @param	z The Z-coordinate of the direction vector of the new light source.
 */
public DirectionalLight(Chart3D chart, double x, double y, double z) {
	super(chart);
	setDirection(x, y, z);
}


/**
 * Adds a data item to the Java 3D scene graph.
 * This method is called during group-level updates, including
 * the periodic rebuilding of the whole scene graph (i.e., a
 * <code>BranchGroup</code> containing nodes such as a <code>group</code>
 * and <code>DirectionalLight</code>).
 *
 * @param	group Reference to the <code>S: Group</code> node to which the
 *					graphical specification is to be added.
 */
public void addToSceneGraph(final Group group) {
	// When Paint is off, no light is added, so the scene is lit only by other lights.
	if (!getPaint()) {
		return;
	}
	Color lightColor = (Color) getAttribute("LightColor");
	Vector3f direction = getDirection();

	javax.media.j3d.DirectionalLight directionalLight = 
		new javax.media.j3d.DirectionalLight();

	// With no LightColor, the Java 3D default light color stays in effect.
	if (lightColor != null)  {
		directionalLight.setColor(new Color3f(lightColor));
	}
	if (direction != null) {
		directionalLight.setDirection(direction);
	}
	// A Java 3D light with no influencing bounds lights nothing, so bounds are always assigned.
	directionalLight.setInfluencingBounds(getBoundingSphere());

	group.addChild(directionalLight);
}



/**
 * Sets the direction of the directional light source.
 * By default, the direction is (0, 0, -1).
 * Note that the length of the direction
 * vector affects the apparent intensity of this light.
 *
 * @param direction The direction in <code>Vector3f</code> format.
 */
public void setDirection(Vector3f direction) {
	// Stored as given, without normalizing, so its length changes the apparent intensity.
	setAttribute("Direction", direction);
}


/**
 * Sets the direction of the directional light source.
 * Note that the length of the direction
 * vector affects the apparent intensity of this light.
 *
 * @param x The <code>double</code> value for the X-coordinate of the
 *			direction vector.
 * @param y The <code>double</code> value for the Y-coordinate of the
 *			direction vector.
 * @param z The <code>double</code> value for the Z-coordinate of the
 *			direction vector.
 *
 * @see ChartNode3D#setInfluencingAxes(int[])
 * @see ChartNode3D#setLightColor(Color)
 */
public void setDirection(double x, double y, double z) {
	// Components are narrowed to float, since Java 3D light directions are single precision.
	Vector3f vec = new Vector3f((float)x, (float)y, (float)z);
	setDirection(vec);
}


/**
 * Returns the direction of the directional light source.
 *
 * @return The direction of the light source within the chart
 *			space, if set; otherwise, the direction "(0, 0, -1)".
 */
public Vector3f getDirection() {
	Vector3f value = (Vector3f)getAttribute("Direction");
	if (value == null) {
		// A new default vector is made on each call, so changing a returned default does not
		// affect later calls.
		value = new Vector3f(0, 0, -1);
	}
	return value;
}


}
