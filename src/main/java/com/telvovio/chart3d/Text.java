package com.telvovio.chart3d;

import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Places 3D text, such as axis labels, titles and point labels, in a chart. The text faces the
 * viewer as the view stands when the chart is rendered.
 */
class Text {
    /** Cube units per font unit, so a 12 point font is 0.06 of the chart cube high. */
    private static final double SCALE = 0.005;

    private Text() {
    }

    /**
     * Adds a string in the node's text colour and font.
     *
     * @param group   the group the text is added to
     * @param node    the node whose TextColor, FontName, FontStyle and FontSize are used
     * @param s       the text; nothing is added when it is null
     * @param xAnchor where the point lies along the text: 0 at its start, 1 at its centre, 2 at
     *                its end
     * @param yAnchor where the point lies across the text: 0 at its bottom, 1 at its centre, 2
     *                at its top
     * @param cubeXYZ the point, in chart cube coordinates
     */
    static void text(Group group, ChartNode3D node, String s, int xAnchor, int yAnchor, double[] cubeXYZ) {
        if (s == null) {
            return;
        }
        Font font = new Font(node.getFontName(), node.getFontStyle(), node.getFontSize());
        Text3D text = new Text3D(new Font3D(font, new FontExtrusion()), s);
        // Moves the text so the anchor point is at the origin, the point the text turns about.
        BoundingBox box = new BoundingBox();
        text.getBoundingBox(box);
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        box.getLower(lower);
        box.getUpper(upper);
        text.setPosition(new Point3f((float) -(lower.x + 0.5 * xAnchor * (upper.x - lower.x)),
                (float) -(lower.y + 0.5 * yAnchor * (upper.y - lower.y)), 0f));

        Appearance appearance = new Appearance();
        appearance.setColoringAttributes(new ColoringAttributes(new Color3f(node.getTextColor()),
                ColoringAttributes.SHADE_FLAT));
        // Turned like the view when the scene is built, so the text faces the viewer.
        ChartNode3D root = node;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Transform3D t3d = new Transform3D();
        ((Chart3D) root).getViewPlatformTransformation(t3d);
        t3d.setScale(SCALE);
        t3d.setTranslation(new Vector3d(cubeXYZ));
        TransformGroup tg = new TransformGroup(t3d);
        tg.addChild(new Shape3D(text, appearance));
        group.addChild(tg);
    }
}
