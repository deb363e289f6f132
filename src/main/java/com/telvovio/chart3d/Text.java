package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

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
    private static final int check = Messages.check(1);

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
        Text3D text = new Text3D(new Font3D(new OutlineFont(font), new FontExtrusion()), s);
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

    /**
     * The font with each glyph's outline passed through an Area, which leaves out the empty
     * contours some glyphs hold (DejaVu Sans' plain "u" has one); Java3D cannot triangulate them.
     */
    private static class OutlineFont extends Font {
        OutlineFont(Font font) {
            super(font);
        }

        public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
            final GlyphVector g = super.createGlyphVector(frc, chars);
            return new GlyphVector() {
                public Shape getOutline() { return new Area(g.getOutline()); }
                public Font getFont() { return g.getFont(); }
                public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
                public void performDefaultLayout() { g.performDefaultLayout(); }
                public int getNumGlyphs() { return g.getNumGlyphs(); }
                public int getGlyphCode(int i) { return g.getGlyphCode(i); }
                public int[] getGlyphCodes(int i, int n, int[] codes) { return g.getGlyphCodes(i, n, codes); }
                public Rectangle2D getLogicalBounds() { return g.getLogicalBounds(); }
                public Rectangle2D getVisualBounds() { return g.getVisualBounds(); }
                public Shape getOutline(float x, float y) { return g.getOutline(x, y); }
                public Shape getGlyphOutline(int i) { return g.getGlyphOutline(i); }
                public Point2D getGlyphPosition(int i) { return g.getGlyphPosition(i); }
                public void setGlyphPosition(int i, Point2D p) { g.setGlyphPosition(i, p); }
                public AffineTransform getGlyphTransform(int i) { return g.getGlyphTransform(i); }
                public void setGlyphTransform(int i, AffineTransform t) { g.setGlyphTransform(i, t); }
                public float[] getGlyphPositions(int i, int n, float[] p) { return g.getGlyphPositions(i, n, p); }
                public Shape getGlyphLogicalBounds(int i) { return g.getGlyphLogicalBounds(i); }
                public Shape getGlyphVisualBounds(int i) { return g.getGlyphVisualBounds(i); }
                public GlyphMetrics getGlyphMetrics(int i) { return g.getGlyphMetrics(i); }
                public GlyphJustificationInfo getGlyphJustificationInfo(int i) { return g.getGlyphJustificationInfo(i); }
                public boolean equals(GlyphVector v) { return g.equals(v); }
            };
        }
    }
}
