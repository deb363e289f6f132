package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;

/**
 * AmbientLight is a uniform light that shines evenly on all objects.
 */
public class AmbientLight extends ChartNode3D implements Serializable {

    /**
     * check.
     * @serial
     */
    private static final int check = Messages.check(1);

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 8295008090986796349L;

    /**
     * Creates an instance of an ambient light.
     */
    public AmbientLight(Chart3D chart) {
        super(chart);
    }

    /**
     * Implement superclass abstract method.
     * <P><strong>Specified by:</strong><br>
     * specified in {@link ChartNode3D#addToSceneGraph(Group)}</P>
     */
    @Override
    public void addToSceneGraph(Group parent) {
        // When painting is off, no light node is added to the scene.
        if (!getPaint()) {
            return;
        }
        Color color = (Color) getAttribute("LightColor");

        javax.media.j3d.AmbientLight lite = new javax.media.j3d.AmbientLight();
        // With no light color set, the Java 3D light keeps its own default color.
        if (color != null) {
            lite.setColor(new Color3f(color));
        }
        // Objects outside the chart's bounding sphere get no ambient light.
        lite.setInfluencingBounds(getBoundingSphere());
        parent.addChild(lite);
    }

}
