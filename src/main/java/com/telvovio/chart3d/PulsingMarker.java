/*
 * Makes a TransformGroup that keeps scaling its model between low and high, forever. The model
 * sits beside a ScaleInterpolator that writes this group's transform.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.ScaleInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;

public class PulsingMarker extends TransformGroup {
    private static final int check = Messages.check (1);

    public PulsingMarker (Node model, double period, double start, float low, float high)
    {
        // Create the alpha object that will drive the interpolator
        long p = Math.round (1000*period);
        long s = Math.round (1000*start);
        Alpha sizeAlpha = new Alpha (-1, Alpha.INCREASING_ENABLE | 
                            Alpha.DECREASING_ENABLE,
                            s, 0, p, 0, 0, p, 0, 0);

        Transform3D transform = new Transform3D ();
        ScaleInterpolator scaler = new ScaleInterpolator (sizeAlpha, this, transform, low, high);
        // The default BoundingSphere is centered at the origin with radius 1; the interpolator
        // only runs while the view's activation region overlaps it.
        scaler.setSchedulingBounds (new BoundingSphere ());

        this.addChild (scaler);
        this.addChild (model);
        // This capability lets the interpolator change the transform once the group is live.
        setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
    }
}
