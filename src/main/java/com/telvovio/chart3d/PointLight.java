/*
 * Adds a Java 3D point light to the chart's scene. Its color and position are kept as node
 * attributes ("LightColor" and "Position"), and addToSceneGraph reads them each time it runs.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public class PointLight extends ChartNode3D implements Serializable
{
    private static final int check = Messages.check (1);
    private static final long serialVersionUID = -457430219146335719L;

    public PointLight (Chart3D parent)
    {
        super (parent);
    }

    public PointLight (Chart3D parent, double x, double y, double z)
    {
        super (parent);
        setPosition (x,y,z);
    }

    public void addToSceneGraph (Group theGroup)
    {
        if (getPaint () == false) {
            return;
        }

        // When no LightColor attribute is set, the light keeps the default color of the Java 3D
        // PointLight.
        Color color = (Color) getAttribute ("LightColor");

        javax.media.j3d.PointLight pointLight = new javax.media.j3d.PointLight ();
        if (color != null) {
            pointLight.setColor (new Color3f (color));
        }
        pointLight.setPosition (getPosition ());
        // The light only affects geometry inside the node's bounding sphere.
        pointLight.setInfluencingBounds (getBoundingSphere ());
        theGroup.addChild (pointLight);
    }

    public void setPosition (double x, double y, double z)
    {
        // The double coordinates are stored as floats, so they lose precision.
        setPosition (new Point3f ((float)x,(float)y,(float)z));
    }

    public void setPosition (Point3f position)
    {
        setAttribute ("Position", position);
    }

    public Point3f getPosition ()
    {
        Point3f position = (Point3f)getAttribute ("Position");
        // If no position is stored, a new origin point is returned each time, and nothing is saved
        // back to the attributes.
        if (position == null) {
            position = new Point3f (0f,0f,0f);
        }
        return position;
    }

}
