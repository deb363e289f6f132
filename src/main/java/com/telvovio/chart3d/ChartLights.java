package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Group;
import javax.vecmath.Color3f;

/**
 * The ChartLights class is a node, of type {@link com.telvovio.chart3d.ChartNode3D},
 * which implements the light sources.
 */
public class ChartLights extends ChartNode3D implements Serializable {
    /**
     * @serial Initialization */
    private static final int check = Messages.check(1);

    /**
     * @serial Preserve binary compatibility */
    private static final long serialVersionUID = 7944680865681349112L;

    /**
     * Creates a ChartLights
     *
     * @param parent The parent node
     */
    public ChartLights(Chart3D parent) {
        super(parent);
    }

    /**
     * Adds the child to the scene graph
     *
     * @param objRoot The Group
     */
    public void addToSceneGraph(Group objRoot) {
        // A node with paint off adds no lights at all, ambient included.
        if (!getPaint()) return;

        // One mid-grey colour serves the ambient light and all directional lights.
        Color3f ambientColor = new Color3f(0.3f, 0.3f, 0.3f);

        // Set up the ambient light
        AmbientLight ambientLight_ = new AmbientLight();
        ambientLight_.setColor(ambientColor);
        ambientLight_.setInfluencingBounds(getBoundingSphere());

        // Every combination of -1, 0 and 1 on each axis gives 27 directions; skipping the centre,
        // which has zero length, leaves 26 directional lights.
        float[] x = new float[]{-1, 0, 1};
        float[] y = new float[]{-1, 0, 1};
        float[] z = new float[]{-1, 0, 1};

        for (int i = 0; i < x.length; ++i) {
            for (int j = 0; j < y.length; ++j) {
                for (int k = 0; k < z.length; ++k) {
                    if ((i == 1) && (j == 1) && (k == 1)) continue;
                    DirectionalLight pointLight_ = new DirectionalLight();
                    pointLight_.setColor(ambientColor);
                    // Each light reaches as far as the node's bounding sphere, infinite by
                    // default.
                    pointLight_.setInfluencingBounds(getBoundingSphere());
                    pointLight_.setDirection(x[i], y[j], z[k]);
                    objRoot.addChild(pointLight_);
                }
            }
        }
        objRoot.addChild(ambientLight_);
    }
}
