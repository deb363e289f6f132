package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

/**
 * AxisLine is a ChartNode3D that represents an axis line.
 * Axis line objects are defined in user units and as such 
 * have different visual properties on each axis including position.
 * <p>
 * AxisLine objects can be customized with the inherited attribute
 * LineColor.
 */
public class AxisLine extends ChartNode3D implements Serializable 
{
   private final static int check = Messages.check(1);
   
   private static final long serialVersionUID = 8456216138746241743L;

   /**
    * AxisLine Constructor
    * Instantiates a default AxisLine object with no specified visual 
    * properties.
    * 
    * @param axisAny An Axis3D parent for this new AxisLine object instance.
    */
    public AxisLine(Axis3D axisAny) { 
       super(axisAny);
    }

 /**
     * Creates a visual representation of this AxisLine object in the
     * scene graph.
     * @param branch A Group to add the visual representation to.
     */
    @Override
    public void addToSceneGraph(Group branch) {

       if (getPaint() == false) {
          return;
       }
       
       // Line color
       Color4f color0 = new Color4f(getLineColor());
       Color4f color1[] = new Color4f[] {color0, color0};
       
       // Get the parent (axis)
       Axis3D axisThis = (Axis3D) getParent();
       AxisXYZ axisXYZ = (AxisXYZ) axisThis.getParent();
       Axis3D axisX = axisXYZ.getAxisX();
       Axis3D axisY = axisXYZ.getAxisY();
       Axis3D axisZ = axisXYZ.getAxisZ();
       
       // Get the ranges of each axis
       double x[] = axisX.getWindow();
       double y[] = axisY.getWindow();
       double z[] = axisZ.getWindow();
       
       // Both endpoints start at the window minimum, and the switch stretches only the parent
       // axis's coordinate to its maximum.
       double x0 = x[0];
       double x1 = x[0];
       double y0 = y[0];
       double y1 = y[0];
       double z0 = z[0];
       double z1 = z[0];
       
       // Adjust the range, depending on the orientation of the parent axis
       switch (axisThis.getType()) {
       case 1: // x-axis
          x1 = x[1];
          break;
       case 2: // y-axis
          y1 = y[1];
          break;
       // The z axis line is drawn along the y maximum edge, where AxisLabel and AxisTitle also
       // place z text.
       case 3: // z-axis
          y0 = y[1];
          y1 = y[1];
          z1 = z[1];
          break;
       // An unknown axis type leaves both endpoints equal, a zero-length line.
       default:
          break;
       }
       
       // Convert x, y and z from user to cube coordinates
       double vecT1[] = new double[3];
       double vecT2[] = new double[3];
       
       // The endpoints are mapped through all three axes, so each axis's window sets the cube
       // position.
       axisXYZ.mapUserToCube(x0, y0, z0, vecT1);
       axisXYZ.mapUserToCube(x1, y1, z1, vecT2);
       
       // Create the vertex coordinates
       Point3d vertex[] = new Point3d[2];
       vertex[0] = new Point3d(vecT1[0], vecT1[1], vecT1[2]);
       vertex[1] = new Point3d(vecT2[0], vecT2[1], vecT2[2]);
       
       // Create the Line
       LineArray axisLine = new LineArray(2, GeometryArray.COORDINATES | 
			                  GeometryArray.COLOR_4);
       axisLine.setCoordinates(0, vertex);
       axisLine.setColors(0, color1);
       
       // Add the Line to the scene graph
       Shape3D axisShape = new Shape3D(axisLine);
       branch.addChild(axisShape);
  
    } 
}
