package com.telvovio.chart3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Delaunay triangulation of scattered points in the plane (Bowyer-Watson), used for surfaces
 * given at unorganized points.
 */
class Triangulation {
    private Triangulation() {
    }

    /**
     * Triangulates the points (x[i], y[i]). Each axis is first scaled to [0, 1], as the chart
     * cube shows it. A point that repeats an earlier one is left out.
     *
     * @param x the x values of the points
     * @param y the y values of the points
     * @return one row per triangle, holding the indices of its three points counter-clockwise
     */
    static int[][] triangulate(double[] x, double[] y) {
        int n = x.length;
        double[] px = unit(x, n);
        double[] py = unit(y, n);
        // A triangle far around the unit square holds every point to begin with.
        px[n] = -100;
        py[n] = -100;
        px[n + 1] = 100;
        py[n + 1] = -100;
        px[n + 2] = 0.5;
        py[n + 2] = 100;
        List<int[]> triangles = new ArrayList<int[]>();
        triangles.add(new int[] {n, n + 1, n + 2});
        for (int p = 0; p < n; p++) {
            // The triangles whose circumcircle holds the point leave a hole; the edges of the
            // hole, those no other removed triangle shares, are joined to the point.
            Set<Long> edges = new HashSet<Long>();
            for (Iterator<int[]> it = triangles.iterator(); it.hasNext();) {
                int[] t = it.next();
                if (inCircle(px, py, t, p)) {
                    it.remove();
                    for (int j = 0; j < 3; j++) {
                        edges.add((long) t[j] << 32 | t[(j + 1) % 3]);
                    }
                }
            }
            for (long e : edges) {
                int a = (int) (e >> 32);
                int b = (int) e;
                if (!edges.contains((long) b << 32 | a)) {
                    triangles.add(new int[] {a, b, p});
                }
            }
        }
        triangles.removeIf(t -> t[0] >= n || t[1] >= n || t[2] >= n);
        return triangles.toArray(new int[triangles.size()][]);
    }

    /** Returns v scaled to [0, 1], with three free places at the end. */
    private static double[] unit(double[] v, int n) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
        }
        double[] u = new double[n + 3];
        for (int i = 0; i < n; i++) {
            u[i] = max > min ? (v[i] - min) / (max - min) : 0;
        }
        return u;
    }

    /** Returns true if point p lies inside the circumcircle of the counter-clockwise triangle t. */
    private static boolean inCircle(double[] x, double[] y, int[] t, int p) {
        double ax = x[t[0]] - x[p];
        double ay = y[t[0]] - y[p];
        double bx = x[t[1]] - x[p];
        double by = y[t[1]] - y[p];
        double cx = x[t[2]] - x[p];
        double cy = y[t[2]] - y[p];
        return (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay) > 0;
    }
}
