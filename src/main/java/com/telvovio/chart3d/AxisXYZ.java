package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.vecmath.Point3d;

/**
 * The AxisXYZ is the chart "node" that contains the three axes and
 * the axes box.
 */
public class AxisXYZ extends ChartNode3D implements Serializable
{
   private final static int check = Messages.check(1);

   private static final long serialVersionUID = 7665399420374511278L;

   /**
    * AxisXYZ Constructor
    * Instantiates this AxisXYZ object with default (X,Y,Z) Axis3D objects
    * and a default AxisBox.
    * 
    * @param chartThis The Chart3d parent for this AxisXYZ object.
    */
   public AxisXYZ(Chart3D chartThis) {

      // The type codes 1, 2 and 3 are the x, y and z cases tested in the getType switches of the
      // child nodes.
      super(chartThis);

      // Create the default x-axis
      Axis3D axis = new Axis3D(this, 1);
      axis.setName("Axis3D (X)");
      axis.setTitle("X");
      setAttribute("AxisX", axis);

      // Create the default y-axis 
      axis = new Axis3D(this, 2);
      axis.setName("Axis3D (Y)");
      axis.setTitle("Y");
      setAttribute("AxisY", axis);

      // Create the default z-axis 
      axis = new Axis3D(this, 3);
      axis.setName("Axis3D (Z)");
      axis.setTitle("Z");
      setAttribute("AxisZ", axis);

      // Create the default axis box
      AxisBox box = new AxisBox(this);
      setAttribute("AxisBox", box);
   }

   // Re-evaluate the coordinate mapping functions for all three axes. This
   // is done prior to adding the axes to the chart.  
   private void setupMapping() {

      // Set up the mapping for each of the three axes 
      getAxisX().setupMapping();
      getAxisY().setupMapping();
      getAxisZ().setupMapping();
   }

   /**
    * Transform user coordinates (x, y, z) to cube coordinates.
    * <p>
    * Cube coordinates represent the normalized version of the (x, y, z) user
    * coordinates.
    * @param x user coordinates along the x axis.
    * @param y user coordinates along the y axis.
    * @param z user coordinates along the z axis.
    * @param cubeCoords  the <tt>double[3]</tt> array of cube coordinates to
    * be filled in.
    */
   public void mapUserToCube(double x, double y, double z, 
                             double[] cubeCoords)
   {
      Axis3D axisX = getAxisX();
      Axis3D axisY = getAxisY();
      Axis3D axisZ = getAxisZ();
      
      // Each component is mapped by its own axis alone.
      cubeCoords[0] = axisX.mapUserToCube(x);
      cubeCoords[1] = axisY.mapUserToCube(y);
      cubeCoords[2] = axisZ.mapUserToCube(z);
   }

   /**
    * Transform cube coordinates to user coordinates.
    * <p>
    * Cube coordinates represent the normalized version of the x, y, and z
    * user coordinates.
    *
    * @param xCube  The x cube coordinate.
    * @param yCube  The y cube coordinate.
    * @param zCube  The z cube coordinate.
    * @param userCoords  The <tt>double[3]</tt> array of user coordinates to 
    *                     be filled in.
    */ 
   public void mapCubeToUser(double xCube, double yCube, double zCube, 
                             double[] userCoords)
   {
      Axis3D axisX = getAxisX();
      Axis3D axisY = getAxisY();
      Axis3D axisZ = getAxisZ();
      
      userCoords[0] = axisX.mapCubeToUser(xCube);
      userCoords[1] = axisY.mapCubeToUser(yCube);
      userCoords[2] = axisZ.mapCubeToUser(zCube);
   }

   /*
    * Add the AxisXYZ object to the scene graph.
    * Note that this is an internal method and is not part of the user
    * interface.
    * @param branch       the group on which to add the nodes.
    */
   @Override
public void addToSceneGraph(Group branch)
   {
      // This runs before the paint check, so the mappings are current even when nothing is drawn.
      // Children call mapUserToCube while adding themselves, so it must come before them.
      setupMapping();
      
      if (getPaint() == false) {
         return;
      } 

      // A fixed sphere of radius 100 around the origin.
      BoundingSphere bounds = new BoundingSphere (new Point3d (0,0,0), 100.0);
      setBoundingSphere(bounds);
      
      // All children are added under one new BranchGroup attached to branch.
      final BranchGroup group = new BranchGroup();
      branch.addChild(group);
      
      ChartNode3D[] children = getChildren();
      for (int i=0; i<children.length; i++) {
         if (children[i] instanceof Data) {
            // Each data item gets a group of its own, which Data.update refills while live.
            Data data = (Data) children[i];
            data.group = new BranchGroup();
            data.group.setCapability(Group.ALLOW_CHILDREN_WRITE);
            data.group.setCapability(Group.ALLOW_CHILDREN_EXTEND);
            group.addChild(data.group);
            data.update();
         } else {
            children[i].addToSceneGraph(group);
         }
      }
   }

   /**
     * Get the x-axis
     */
   public Axis3D getAxisX() {
      // This throws ClassCastException if the attribute holds something other than an Axis3D.
      return (Axis3D) getAttribute("AxisX");
   }

   /**
     * Get the y-axis
     */
   public Axis3D getAxisY() {
      return (Axis3D) getAttribute("AxisY");
   }

   /**
     * Get the z-axis
     */
   public Axis3D getAxisZ() {
      return (Axis3D) getAttribute("AxisZ");
   }

   /**
     * Get the axis box
     */
   public AxisBox getAxisBox() {
      return (AxisBox) getAttribute("AxisBox");
   }
}
