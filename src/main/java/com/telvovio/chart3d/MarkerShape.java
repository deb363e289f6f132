package com.telvovio.chart3d;

import com.telvovio.Messages;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

/**
 * The marker shapes of {@link Data}: a cube, a tetrahedron and a plus, each centred at the origin
 * and reaching to 1 along the axes, like the unit sphere marker. A glossy marker shows a white
 * highlight; a plain one is matte. A colour alpha below 1 makes the marker translucent.
 */
class MarkerShape {
    private static final int check = Messages.check(1);

    /** Half the thickness of the bars of a plus. */
    private static final float BAR = 0.25f;

    private MarkerShape() {
    }

    /** A cube with corners at (&plusmn;1, &plusmn;1, &plusmn;1). */
    static class Cube extends Shape3D {
        Cube(Color4f color, boolean hasGloss) {
            super(box(1, 1, 1), appearance(color, hasGloss));
        }
    }

    /** A regular tetrahedron with corners at four corners of the cube (&plusmn;1, &plusmn;1, &plusmn;1). */
    static class Tetrahedron extends Shape3D {
        /** The corners, and for each face its corners counter-clockwise seen from outside. */
        private static final float[][] CORNER = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};
        private static final int[][] FACE = {{1, 3, 2}, {0, 2, 3}, {0, 3, 1}, {0, 1, 2}};

        Tetrahedron(Color4f color, boolean hasGloss) {
            super(new TriangleArray(12, GeometryArray.COORDINATES | GeometryArray.NORMALS),
                    appearance(color, hasGloss));
            GeometryArray g = (GeometryArray) getGeometry();
            float r = (float) (1 / Math.sqrt(3));
            for (int i = 0; i < 4; i++) {
                // Face i lies opposite corner i, so its outward normal points away from it.
                float[] c = CORNER[i];
                for (int j = 0; j < 3; j++) {
                    g.setCoordinate(3 * i + j, CORNER[FACE[i][j]]);
                    g.setNormal(3 * i + j, new float[] {-r * c[0], -r * c[1], -r * c[2]});
                }
            }
        }
    }

    /** Three crossed bars along the x, y and z axes. */
    static class Plus extends Shape3D {
        Plus(Color4f color, boolean hasGloss) {
            super(box(1, BAR, BAR), appearance(color, hasGloss));
            addGeometry(box(BAR, 1, BAR));
            addGeometry(box(BAR, BAR, 1));
        }
    }

    /** A box centred at the origin with the given half sizes along x, y and z. */
    private static QuadArray box(float... half) {
        final float[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        QuadArray quads = new QuadArray(24, GeometryArray.COORDINATES | GeometryArray.NORMALS);
        int n = 0;
        for (int k = 0; k < 3; k++) {
            for (int s = -1; s <= 1; s += 2) {
                // The face normal to axis k on side s; its corners run counter-clockwise seen
                // from outside.
                float[] normal = new float[3];
                normal[k] = s;
                for (int c = 0; c < 4; c++) {
                    float[] uv = corner[s > 0 ? c : 3 - c];
                    float[] p = new float[3];
                    p[k] = s * half[k];
                    p[(k + 1) % 3] = uv[0] * half[(k + 1) % 3];
                    p[(k + 2) % 3] = uv[1] * half[(k + 2) % 3];
                    quads.setCoordinate(n, p);
                    quads.setNormal(n++, normal);
                }
            }
        }
        return quads;
    }

    private static Appearance appearance(Color4f color, boolean hasGloss) {
        Color3f c = new Color3f(color.x, color.y, color.z);
        Color3f specular = hasGloss ? new Color3f(1, 1, 1) : new Color3f();
        Appearance appearance = new Appearance();
        appearance.setMaterial(new Material(c, new Color3f(), c, specular, hasGloss ? 64 : 1));
        if (color.w < 1) {
            appearance.setTransparencyAttributes(
                    new TransparencyAttributes(TransparencyAttributes.NICEST, 1 - color.w));
        }
        return appearance;
    }
}
