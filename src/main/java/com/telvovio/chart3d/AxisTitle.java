package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Font;
import java.io.Serializable;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * AxisTitle is a ChartNode3D that represents a title for an Axis3D object.
 * <p>
 * AxisTitle objects can be customized with these inherited attributes:
 * TextColor, FontName, FontStyle, FontSize.
 * <p>
 * AxisTitle objects can also be visually adjusted with the attribute: "AxisTitlePosition".
 */
public class AxisTitle extends ChartNode3D implements Serializable
{
    private final static int check = Messages.check(1);

    private static final long serialVersionUID = -8769086272711036073L;

    
    /**
     * AxisTitle Constructor
     * Instantiates a default AxisTitle object.
     * 
     * @param axisThis This AxisTitle object's parent.
     */
    public AxisTitle(Axis3D axisThis)
    { 
        super(axisThis); 
    }

    /*
     * Add the title to the scene graph.
     * Note that this method is an internal method and not part of the user interface.
     * @param branch       Add the title to this Group.
     */
    @Override
	public void addToSceneGraph(Group branch)
    {

		if (getPaint() == false)
		    return;

		// Build the title according to the title position.
		switch (getAxisTitlePosition())
		{
		case 0: // at the axis end
		    addToSceneGraphTileAtEnd(branch);
		    break;
		case 1: // parallel to the axis
		    addToSceneGraphTileParallel(branch);
		    break;
		}

    }

    // Position the title next to the end of the axis.
    private void addToSceneGraphTileAtEnd(Group branch)
    {

		// Get the parent (axis) associated with this label.
	    Axis3D axisThis = (Axis3D) getParent();
	    AxisXYZ axisXYZ = (AxisXYZ) axisThis.getParent();
	    Axis3D axisX = axisXYZ.getAxisX();
	    Axis3D axisY = axisXYZ.getAxisY();
	    Axis3D axisZ = axisXYZ.getAxisZ();

		// Calculate the location using the axis window values.
		double[] xWindow = axisX.getWindow();
		double[] yWindow = axisY.getWindow();
		double[] zWindow = axisZ.getWindow();
		double x0 = xWindow[0];
		double y0 = yWindow[0];
		double z0 = zWindow[0];

		// Get the x and y location.
		switch (axisThis.getType())
		{
		case 1: // x-axis
	                // 1.1*max - 0.1*min places the title 10% of the window span past the maximum
	                // end; for example, window [0, 10] gives 11.
	                x0 = 1.1 * xWindow[1] - 0.1 * xWindow[0];
		    break;
		case 2: // y-axis
	                y0 = 1.1 * yWindow[1] - 0.1 * yWindow[0];
		    break;
		case 3: // z-axis
	                // The z title uses the y maximum edge, matching the z axis line.
	                y0 = yWindow[1];
	                z0 = 1.1 * zWindow[1] - 0.1 * zWindow[0];
		}

		// Map the user coordinates to the normalized cube coordinates.
		double vecT[] = new double[3];
		axisXYZ.mapUserToCube(x0, y0, z0, vecT);

		// Add the text.
		Text.text(branch, this, getTitle(),
		    0, 1, vecT);

    }

    // Position the text parallel to the axis with the midpoint
    // aligned to the axis midpoint.
    private void addToSceneGraphTileParallel(Group branch)
    {

		// Get the parent (axis) associated with this label.
	    Axis3D axisThis = (Axis3D) getParent();
	    AxisXYZ axisXYZ = (AxisXYZ) axisThis.getParent();
	    double tickLength = getTickLength();

		// Calculate the location using the axis window values.
	    Axis3D axisX = axisXYZ.getAxisX();
	    Axis3D axisY = axisXYZ.getAxisY();
	    Axis3D axisZ = axisXYZ.getAxisZ();
	    
		double[] xWindow = axisX.getWindow();
		double[] yWindow = axisY.getWindow();
		double[] zWindow = axisZ.getWindow();

		double x0 = xWindow[0];
		double y0 = yWindow[0];
		double z0 = zWindow[0];

		// Reset the axis labels for the stored location.
		switch (axisThis.getType())
		{
		case 1: // x-axis
	                // Window midpoint; for example, window [2, 10] gives 6. The text is centered
	                // on it below.
	                x0 = 0.5 * xWindow[0] + 0.5 * xWindow[1];
		break;
		case 2: // y-axis
	                y0 = 0.5 * yWindow[0] + 0.5 * yWindow[1];
		break;
		case 3: // z-axis
	                y0 = yWindow[1];
	                z0 = 0.5 * zWindow[0] + 0.5 * zWindow[1];
		}

		// Get the position.
		double vecT[] = new double[3];
		axisXYZ.mapUserToCube(x0, y0, z0, vecT);

		// Calculate the labels.
		switch (axisThis.getType())
		{
		case 1: // x-axis
		    // Offset in cube units scaled by tick length, moving the title off the axis line and
		    // its labels.
		    vecT[2] -= 0.08 * tickLength;
		    break;
		case 2: // y-axis
		    vecT[2] -= 0.08 * tickLength;
		    break;
		case 3: // z-axis
		    vecT[1] += 0.08 * tickLength;
		}

		// Make the transformation information.
		Vector3f baseZ;
		Matrix3f rot = null;
		Transform3D t3D = new Transform3D();
		float matElement[] = new float[9];

		// Rotates the text, which lies in its own x-y plane, so it reads along the axis.
		switch (axisThis.getType())
		{
		case 1: // x-axis
		    baseZ = new Vector3f(-1.0f, 0.0f, 0.0f);
		    t3D.rotX(Math.PI / 2.);
		    break;
		case 2: // y-axis
		    baseZ = new Vector3f(0.0f, 1.0f, 0.0f);
		    rot = new Matrix3f();
		    matElement[0] = 0.0f; matElement[1] = 0.0f; matElement[2] = -1.0f;
		    matElement[3] = -1.0f; matElement[4] = 0.0f; matElement[5] = 0.0f;
		    matElement[6] = 0.0f; matElement[7] = 1.0f; matElement[8] = 0.0f;
		    rot.set(matElement);
		    t3D.set(rot);
		    break;
		case 3: // z-axis
		    baseZ = new Vector3f(0.0f, 0.0f, 1.0f);
		    rot = new Matrix3f();
		    matElement[0] = 0.0f; matElement[1] = -1.0f; matElement[2] = 0.0f;
		    matElement[3] = 0.0f; matElement[4] = 0.0f; matElement[5] = 1.0f;
		    matElement[6] = 1.0f; matElement[7] = 0.0f; matElement[8] = 0.0f;
		    rot.set(matElement);
		    matElement[0] = 0.0f; matElement[1] = 0.0f; matElement[2] = -1.0f;
		    matElement[3] = 0.0f; matElement[4] = 1.0f; matElement[5] = 0.0f;
		    matElement[6] = 1.0f; matElement[7] = 0.0f; matElement[8] = 0.0f;
		    rot.set(matElement);
		    t3D.set(rot);
		    break;
		}

		// Create an appearance.
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(getTextColor()));

		Appearance appear = new Appearance();
		appear.setColoringAttributes(ca);

		// Create a TransformGroup.
		TransformGroup textTransformGroup = new TransformGroup();
		textTransformGroup.setTransform(t3D);

		TransformGroup tempTG = new TransformGroup();
		Vector3d newTrans = new Vector3d();
		newTrans.set(vecT);
		Transform3D tempT3D = new Transform3D();
		// The 0.005 scale shrinks font units to cube size, and the translation moves the text to
		// vecT.
		tempT3D.set(.005f, newTrans); // Scale the text and move it to the title position
		tempTG.setTransform(tempT3D);

		// Set the font.
		Font testFont = new Font(getFontName(), getFontStyle(),
		    getFontSize());
		Font3D f3d = new Font3D(testFont, new FontExtrusion());
		Text3D extrudedText = new Text3D(f3d, getTitle());
		// Center alignment puts the middle of the title at the axis midpoint rather than its
		// start.
		extrudedText.setAlignment(Text3D.ALIGN_CENTER);

		// Add the text to the scene graph.
		branch.addChild(tempTG);
		tempTG.addChild(textTransformGroup);
		textTransformGroup.addChild(new Shape3D(extrudedText, appear));

    }
}
