package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color4f;

/*
 * AxisBox is a ChartNode3D representing the six sides of the 
 * box surrounding the plot.
 * <p>
 * The visibility of the faces of the box are controlled by
 * 6 constants that can be OR'ed together and assigned to the
 * attribute "VisibleFaces" of the AxisBox object. The default
 * setting (FACE_ZA | FACE_XB | FACE_YB) sets up a standard
 * scientific visual perspective.
 * <p>
 * The color of the faces is controlled with the property
 * FillColor while the color of the lines is controlled
 * with the property LineColor.
 */

public class AxisBox extends ChartNode3D implements Serializable
{
   private final static int check = Messages.check(1);
   
   private static final long serialVersionUID = 1612789123334035940L;

/**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the XA plane.
    */
   public final static int FACE_XA = 0x0001;

   /**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the XB plane.
    */
   public final static int FACE_XB = 0x0002;

   /**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the YA plane.
    */
   public final static int FACE_YA = 0x0004;

   /**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the YB plane.
    */
   public final static int FACE_YB = 0x0008;

   /**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the ZA plane.
    */
   public final static int FACE_ZA = 0x0010;

   /**
    *  Flag indicating the visibility of the face in the normal direction
    *  from the ZB plane.
    */
   public final static int FACE_ZB = 0x0020;

   /**
    * Four vertices of three coordinates per visible quad. Rebuilt on every addToSceneGraph call
    * and not serialized.
    */
   private transient double[] face;
   private transient double[] line;
   /**
    * Write cursors into face and line. They are reset to 0 before the build pass and again before
    * the offset pass.
    */
   private transient int iFaceVertex;
   private transient int iLineVertex;

    /**
     * AxisBox Constructor.
     * Instantiates a default AxisBox object with no specified visual 
     * properties.
     * By default, the XB, ZA, and YB faces are visible.
     * 
     * @param axisXYZ An AxisXYZ parent for this new AxisBox object instance.
     */
   public AxisBox(AxisXYZ axisXYZ) {
      super(axisXYZ);
      // Light grey with alpha 0.6, so the faces are drawn partly transparent over the plot.
      setFillColor(new Color(0.9f, 0.9f, 0.9f, 0.6f));
   }

   /**
    * Adds this AxisBox object to the Java3d scene graph.
    * This method is an internal method and not
    * part of the user API. 
    * 
    * @param branch The Group to add this AxisBox object's visual elements to.
    */
   @Override
   public void addToSceneGraph(Group branch)
   {

      if (getPaint() == false) {
         return;
      }

      // Get the associated axes 
      AxisXYZ axisXYZ = (AxisXYZ) getParent();
      Axis3D axisX = axisXYZ.getAxisX();
      Axis3D axisY = axisXYZ.getAxisY();
      Axis3D axisZ = axisXYZ.getAxisZ();

      // Get the tick arrays from the three axes 
      double[] xTicks = axisX.getTicks();
      double[] yTicks = axisY.getTicks();
      double[] zTicks = axisZ.getTicks();

      // The axes intersect at the following points 
      double xa = xTicks[0];
      double ya = yTicks[0];
      double za = zTicks[0];
      double xb = xTicks[xTicks.length - 1];
      double yb = yTicks[yTicks.length - 1];
      double zb = zTicks[zTicks.length - 1];

      // Figure out which faces are visible 
      int visibleFaces = getVisibleFaces();

      // Figure out how many quads and lines there are 
      int numQuads = 0;
      int numLines = 0;

      // This counting pass must match the build pass below exactly, or the arrays are too short or
      // too long. Each face adds one quad plus one line per tick on each of its two in-plane axes;
      // for example, 5 y ticks and 4 z ticks give FACE_XA 9 lines.
      if (isBitSet(visibleFaces, FACE_XA)) {
         numQuads++;
         numLines += yTicks.length + zTicks.length;
      }

      if (isBitSet(visibleFaces, FACE_XB)) {
         numQuads++;
         numLines += yTicks.length + zTicks.length;
      }

      if (isBitSet(visibleFaces, FACE_YA)) {
         numQuads++;
         numLines += xTicks.length + zTicks.length;

      }

      if (isBitSet(visibleFaces, FACE_YB)) {
         numQuads++;
         numLines += xTicks.length + zTicks.length;
      }

      if (isBitSet(visibleFaces, FACE_ZA)) {
         numQuads++;
         numLines += xTicks.length + yTicks.length;
      }

      if (isBitSet(visibleFaces, FACE_ZB)) {
         numQuads++;
         numLines += xTicks.length + yTicks.length;
      }

      // Allocate space for the quads and lines 
      if (numQuads == 0) {
         return;
      }
      face = new double[12 * numQuads];
      line = new double[6 * numLines];
      iFaceVertex = 0;
      iLineVertex = 0;

      // Build the visible faces and lines in user coordinates 
      if (isBitSet(visibleFaces, FACE_XA)) {
         lineY(xa, xa, yTicks, za, zb);
         lineZ(xa, xa, ya, yb, zTicks);
         faceX(xa, ya, yb, za, zb);
      }

      if (isBitSet(visibleFaces, FACE_XB)) {
         lineY(xb, xb, yTicks, za, zb);
         lineZ(xb, xb, ya, yb, zTicks);
         faceX(xb, ya, yb, za, zb);
      }

      if (isBitSet(visibleFaces, FACE_YA)) {
         lineX(xTicks, ya, ya, za, zb);
         lineZ(xa, xb, ya, ya, zTicks);
         faceY(xa, xb, ya, za, zb);
      }

      if (isBitSet(visibleFaces, FACE_YB)) {
         lineX(xTicks, yb, yb, za, zb);
         lineZ(xa, xb, yb, yb, zTicks);
         faceY(xa, xb, yb, za, zb);
      }

      if (isBitSet(visibleFaces, FACE_ZA)) {
         lineX(xTicks, ya, yb, za, za);
         lineY(xa, xb, yTicks, za, za);
         faceZ(xa, xb, ya, yb, za);
      }

      if (isBitSet(visibleFaces, FACE_ZB)) {
         lineX(xTicks, ya, yb, zb, zb);
         lineY(xa, xb, yTicks, zb, zb);
         faceZ(xa, xb, ya, yb, zb);
      }

      // Convert all the user coords into normalized cube coords 
      double[] vecT = new double[3];
      // The cursors now equal the number of filled entries, so each step of 3 converts one vertex
      // in place.
      for (int i = 0; i < iFaceVertex; i += 3) {
         axisXYZ.mapUserToCube(face[i], face[i + 1], face[i + 2], vecT);
         face[i] = vecT[0];
         face[i + 1] = vecT[1];
         face[i + 2] = vecT[2];
      }
      for (int i = 0; i < iLineVertex; i += 3) {
         axisXYZ.mapUserToCube(line[i], line[i + 1], line[i + 2], vecT);
         line[i] = vecT[0];
         line[i + 1] = vecT[1];
         line[i + 2] = vecT[2];
      }

      // Offset the planes to prevent Z-Fighting 
      iFaceVertex = 0;
      iLineVertex = 0;
      // In cube units. Each face moves 2*eps and its lines move eps, so lines no longer coincide
      // with their face. A-side planes shift toward negative and B-side planes toward positive
      // along the axis.
      double eps = 0.002;
      if (isBitSet(visibleFaces, FACE_XA)) {
         // The axis index 0, 1 or 2 selects the x, y or z component of each vertex.
         offsetLines(yTicks.length + zTicks.length, 0, -eps);
         offsetFaces(0, -2 * eps);
      }

      if (isBitSet(visibleFaces, FACE_XB)) {
         offsetLines(yTicks.length + zTicks.length, 0, eps);
         offsetFaces(0, 2 * eps);
      }

      if (isBitSet(visibleFaces, FACE_YA)) {
         offsetLines(xTicks.length + zTicks.length, 1, -eps);
         offsetFaces(1, -2 * eps);
      }

      if (isBitSet(visibleFaces, FACE_YB)) {
         offsetLines(xTicks.length + zTicks.length, 1, eps);
         offsetFaces(1, 2 * eps);
      }

      if (isBitSet(visibleFaces, FACE_ZA)) {
         offsetLines(xTicks.length + yTicks.length, 2, -eps);
         offsetFaces(2, -2 * eps);
      }

      if (isBitSet(visibleFaces, FACE_ZB)) {
         offsetLines(xTicks.length + yTicks.length, 2, eps);
         offsetFaces(2, 2 * eps);
      }

      // Create a GeometryArray of quads representing the visible faces 
      QuadArray quadArray = new QuadArray(
         4 * numQuads,
         GeometryArray.COORDINATES | GeometryArray.COLOR_4);
      quadArray.setCoordinates(0, face);
      Color4f fillColor = new Color4f(getFillColor());
      Color4f f1[] = new Color4f[4 * numQuads];
      for (int i = 0; i < 4 * numQuads; i++) {
         f1[i] = fillColor;
      }
      quadArray.setColors(0, f1);
      Appearance appear = new Appearance();

      // Specify simple (flat) polygons 
      PolygonAttributes polyAttrs = new PolygonAttributes();
      polyAttrs.setPolygonMode(PolygonAttributes.POLYGON_FILL);
      // CULL_NONE keeps faces visible from both sides as the view rotates, and the back-face flip
      // lights the back side too.
      polyAttrs.setBackFaceNormalFlip(true);
      polyAttrs.setCullFace(PolygonAttributes.CULL_NONE);
      appear.setPolygonAttributes(polyAttrs);

      // Specify simple transparency 
      TransparencyAttributes ta = new TransparencyAttributes();
      // The alpha in the per-vertex COLOR_4 colors is what makes the faces translucent.
      ta.setTransparencyMode(TransparencyAttributes.FASTEST);
      appear.setTransparencyAttributes(ta);

      // Create the quad data shape 
      Shape3D quadShape = new Shape3D(quadArray, appear);
      branch.addChild(quadShape);

      // Create a GeometryArray of lines 
      LineArray lineArray = new LineArray(
         2 * numLines,
         GeometryArray.COORDINATES | GeometryArray.COLOR_4);
      lineArray.setCoordinates(0, line);
      Color4f lineColor = new Color4f(getLineColor());
      Color4f c1[] = new Color4f[2 * numLines];
      for (int i = 0; i < 2 * numLines; i++) {
         c1[i] = lineColor;
      }
      lineArray.setColors(0, c1);

      // Create the line data shape 
      Shape3D lineShape = new Shape3D(lineArray);
      branch.addChild(lineShape);
   }

   // Store a vertical user coordinate plane
   private void faceX(double x, double ya, double yb, double za, double zb)
   {
      face[iFaceVertex++] = x;
      face[iFaceVertex++] = ya;
      face[iFaceVertex++] = za;

      face[iFaceVertex++] = x;
      face[iFaceVertex++] = ya;
      face[iFaceVertex++] = zb;

      face[iFaceVertex++] = x;
      face[iFaceVertex++] = yb;
      face[iFaceVertex++] = zb;

      face[iFaceVertex++] = x;
      face[iFaceVertex++] = yb;
      face[iFaceVertex++] = za;
   }

   // Store a vertical user coordinate plane
   private void faceY(double xa, double xb, double y, double za, double zb)
   {
      face[iFaceVertex++] = xa;
      face[iFaceVertex++] = y;
      face[iFaceVertex++] = za;

      face[iFaceVertex++] = xb;
      face[iFaceVertex++] = y;
      face[iFaceVertex++] = za;

      face[iFaceVertex++] = xb;
      face[iFaceVertex++] = y;
      face[iFaceVertex++] = zb;

      face[iFaceVertex++] = xa;
      face[iFaceVertex++] = y;
      face[iFaceVertex++] = zb;
   }

   // Store a horizontal user coordinate plane
   private void faceZ(double xa, double xb, double ya, double yb, double z)
   {
      face[iFaceVertex++] = xa;
      face[iFaceVertex++] = ya;
      face[iFaceVertex++] = z;

      face[iFaceVertex++] = xb;
      face[iFaceVertex++] = ya;
      face[iFaceVertex++] = z;

      face[iFaceVertex++] = xb;
      face[iFaceVertex++] = yb;
      face[iFaceVertex++] = z;

      face[iFaceVertex++] = xa;
      face[iFaceVertex++] = yb;
      face[iFaceVertex++] = z;
   }

   // Store a number of lines perpendicular to the x-axis
   private void lineX(double[] xTicks, double ya, double yb, 
                      double za, double zb)
   {
      for (int i = 0; i < xTicks.length; i++) {
         line[iLineVertex++] = xTicks[i];
         line[iLineVertex++] = ya;
         line[iLineVertex++] = za;
         line[iLineVertex++] = xTicks[i];
         line[iLineVertex++] = yb;
         line[iLineVertex++] = zb;
      }
   }

   // Store a number of lines perpendicular to the y-axis
   private void lineY(double xa, double xb, double[] yTicks, 
                      double za, double zb)
   {
      for (int i = 0; i < yTicks.length; i++) {
         line[iLineVertex++] = xa;
         line[iLineVertex++] = yTicks[i];
         line[iLineVertex++] = za;
         line[iLineVertex++] = xb;
         line[iLineVertex++] = yTicks[i];
         line[iLineVertex++] = zb;
      }
   }

   // Store a number of lines perpendicular to the z-axis
   private void lineZ(double xa, double xb, double ya, 
                      double yb, double[] zTicks)
   {
      for (int i = 0; i < zTicks.length; i++) {
         line[iLineVertex++] = xa;
         line[iLineVertex++] = ya;
         line[iLineVertex++] = zTicks[i];
         line[iLineVertex++] = xb;
         line[iLineVertex++] = yb;
         line[iLineVertex++] = zTicks[i];
      }
   }
   
   // Shift a plane by eps along a user coordinate axis
   private void offsetLines(int num, int axis, double eps)
   {
      for (int i = 0; i < num * 2; i++) {
         line[iLineVertex + i*3 + axis] += eps;
      }
      iLineVertex += num * 6;
   }

   // Shift a plane by eps along a user coordinate axis
   private void offsetFaces(int axis, double eps)
   {
      for (int i = 0; i < 4; i++) {
         face[iFaceVertex + i*3 + axis] += eps;
      }
      iFaceVertex += 4 * 3;
   }

   /**
    * Set the face visibility bitmask.
    *
    * @param bitmask     a bit-wise OR'ed collection of FACE_* constants.
    */
   public void setVisibleFaces (int bitmask) {
      setAttribute("VisibleFaces", new Integer(bitmask));
   }

   /**
    * Get the face visibility bitmask.
    *
    * @return            a bit-wise OR'ed collection of FACE_* constants.
    */
   public int getVisibleFaces () {
      // Used when the attribute is unset; it matches the default described for the constructor.
      return getIntegerAttribute("VisibleFaces", FACE_XB | FACE_ZA | FACE_YB);
   }
}
