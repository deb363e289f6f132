/*
 * Makes a TransformGroup that keeps spinning its model, with one full turn every period seconds.
 * The spin is around the given direction vector.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;

public class RotatingMarker extends TransformGroup {
    private static final int check = Messages.check (1);

    public RotatingMarker (Node model, double period, double start, double[] direction)
    {
        long p = Math.round (1000*period);
        long s = Math.round (1000*start);
        // Starts after start seconds, then repeats forever with an increasing ramp that lasts p
        // ms.
        Alpha alpha = new Alpha (-1, s, 0, p, 0, 0);
        // The direction's length divides the next line, so the direction must not be zero.
        double ndir = Math.sqrt (direction[0]*direction[0] + direction[1]*direction[1] +
                                 direction[2]*direction[2]);
        Transform3D transform = new Transform3D ();
        // Rotates the interpolator's y axis onto the direction: the rotation axis is parallel to
        // y×direction, and the angle comes from the y component. For example, direction (1,0,0)
        // gives axis (0,0,1) and an angle of -π/2.
        transform.set (new AxisAngle4d (-direction[2], 0, direction[0], 
                                        -Math.acos (direction[1]/ndir)));
        RotationInterpolator scaler = new RotationInterpolator (alpha, this);
        scaler.setTransformAxis (transform);
        scaler.setSchedulingBounds (new BoundingSphere ());
        
        this.addChild (scaler);
        this.addChild (model);
        // This capability lets the interpolator change the transform once the group is live.
        setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
    }
}
