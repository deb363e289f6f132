/*
 * Draws the major ticks of one Axis3D as short Java 3D line segments, or adds nothing when
 * painting is turned off. The parent axis supplies the tick values and its type, and the axis's
 * own parent AxisXYZ supplies the three windows and the mapping into cube coordinates. For each
 * tick, one two-point LineArray in the line color goes from the tick's mapped position to a point
 * offset by 0.05 times the tick length, and it is added to the group as a Shape3D.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

public class MajorTick extends ChartNode3D implements Serializable 
{
    private static final int check = Messages.check (1);
    private static final long serialVersionUID = -6951211509747812221L;

    public MajorTick (Axis3D parent)
    {
        super (parent);
    }

    public void addToSceneGraph (Group theGroup)
    {
        if (getPaint () == false)
            return;

        // Color the lines
        Color4f color = new Color4f (getLineColor ());
        // Both ends of the segment use the same color, so the line has no color gradient.
        Color4f[] colors = new Color4f[] {color, color};
        
        // Get the reference axis for calculating position
        Axis3D axis = (Axis3D)getParent ();
        AxisXYZ refaxis = (AxisXYZ)axis.getParent ();
        Axis3D xzAxis = refaxis.getAxisX ();
        Axis3D yAxis = refaxis.getAxisY ();
        Axis3D xAxis = refaxis.getAxisZ ();
        final double[] xzBounds = xzAxis.getWindow ();
        final double[] yBounds = yAxis.getWindow ();
        final double[] xBounds = xAxis.getWindow ();

        double[] ticks = axis.getTicks ();
        float length = (float)(getTickLength ());
        double[] coord = new double[3];
        // Positions start at the lower bound of each window; each axis type only overwrites the
        // coordinates it moves, so the others stay fixed from tick to tick.
        double x = xzBounds[0];
        double y = yBounds[0];
        double z = xBounds[0];

        for (int i = 0; i < ticks.length; i++) {
            // Set the value; axis type 1, 2 and 3 place ticks along x, y and z
            switch (axis.getType ()) {
                case 1 : x = ticks[i];
                    break;
                case 2 : y = ticks[i];
                    break;
                // Ticks on a type 3 axis sit at the upper y bound instead of the lower one.
                case 3 : y = yBounds[1];
                    z = ticks[i];
                    break;
                default : break;
            }

            // Turns user values into cube coordinates and writes them into coord, which is reused
            // for each tick.
            refaxis.mapUserToCube (x,y,z,coord);
            double xshift = coord[0];
            double yshift = coord[1];
            double zshift = coord[2];

            switch (axis.getType ()) {
                case 1 : 
                    // Offsets are in cube units; for example, length 1 and coord[1] = 0.2 puts the
                    // far end at y = 0.15. Type 2 and type 3 ticks point along -x instead.
                    yshift = coord[1] - 0.05*length;
                    break;
                case 2 : 
                    xshift = coord[0] - 0.05*length;
                    break;
                case 3 : 
                    xshift = coord[0] - 0.05*length;
                    break;
                default : break;
            }

            // Create and draw the line
            Point3d p1 = new Point3d (coord[0], coord[1], coord[2]);
            Point3d p2 = new Point3d (xshift, yshift, zshift);
            Point3d[] vertices = new Point3d[] {p1, p2};
            LineArray line = new LineArray (2, 
                                            LineArray.COORDINATES |
                                            LineArray.COLOR_4);
            line.setCoordinates (0, vertices);
            line.setColors (0,colors);

            theGroup.addChild (new Shape3D (line));
        }
    }

}
