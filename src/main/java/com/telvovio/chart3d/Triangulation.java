package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.math.BigDecimal;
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
    private static final int check = Messages.check(1);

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
        // A triangle around the unit square holds every point to begin with. The scaled values
        // are whole multiples of q, so three points not on a line span at least q * q / 2 and
        // their circumcircle stays within about 3 / (q * q) of the square: m lies beyond it, and
        // at most 1.6e61 so the in-circle terms stay finite.
        double q = 1;
        for (int i = 0; i < n; i++) {
            q = Math.min(q, Math.min(Math.ulp(px[i] > 0 ? px[i] : 1), Math.ulp(py[i] > 0 ? py[i] : 1)));
        }
        double m = 16 / Math.max(q * q, 1e-60);
        px[n] = -m;
        py[n] = -m;
        px[n + 1] = m;
        py[n + 1] = -m;
        px[n + 2] = 0.5;
        py[n + 2] = m;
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
        for (Iterator<int[]> it = triangles.iterator(); it.hasNext();) {
            int[] t = it.next();
            if (t[0] >= n || t[1] >= n || t[2] >= n) {
                it.remove();
            }
        }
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

    /**
     * Returns true if point p lies inside the circumcircle of the counter-clockwise triangle t.
     * When rounding could change the answer it is computed exactly, so points on one circle are
     * on it for every triangle of the circle.
     */
    private static boolean inCircle(double[] x, double[] y, int[] t, int p) {
        double[] d = new double[6];
        for (int j = 0; j < 3; j++) {
            d[2 * j] = x[t[j]] - x[p];
            d[2 * j + 1] = y[t[j]] - y[p];
        }
        double det = 0;
        double bound = 0;
        for (int j = 0; j < 3; j++) {
            int k = 2 * ((j + 1) % 3);
            int l = 2 * ((j + 2) % 3);
            double lift = d[2 * j] * d[2 * j] + d[2 * j + 1] * d[2 * j + 1];
            det += lift * (d[k] * d[l + 1] - d[l] * d[k + 1]);
            bound += lift * (Math.abs(d[k] * d[l + 1]) + Math.abs(d[l] * d[k + 1]));
        }
        if (Math.abs(det) > 1e-14 * bound) {
            return det > 0;
        }
        BigDecimal[] e = new BigDecimal[6];
        for (int j = 0; j < 3; j++) {
            e[2 * j] = new BigDecimal(x[t[j]]).subtract(new BigDecimal(x[p]));
            e[2 * j + 1] = new BigDecimal(y[t[j]]).subtract(new BigDecimal(y[p]));
        }
        BigDecimal exact = BigDecimal.ZERO;
        for (int j = 0; j < 3; j++) {
            int k = 2 * ((j + 1) % 3);
            int l = 2 * ((j + 2) % 3);
            BigDecimal lift = e[2 * j].multiply(e[2 * j]).add(e[2 * j + 1].multiply(e[2 * j + 1]));
            exact = exact.add(lift.multiply(e[k].multiply(e[l + 1]).subtract(e[l].multiply(e[k + 1]))));
        }
        return exact.signum() > 0;
    }
}
