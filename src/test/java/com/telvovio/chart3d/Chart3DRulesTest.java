package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class Chart3DRulesTest {

    static final double MINUTE = 60000;
    static final double DAY = 86400000;

    static double utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    @Test
    void niceDateStepsByWholeCalendarUnits() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // a forced count: four ticks cover 0..90 minutes only with a 30 minute step
            assertArrayEquals(new double[] {0, 30 * MINUTE, 60 * MINUTE, 90 * MINUTE},
                    new NiceDate(0, 90 * MINUTE, 4).getTicks());
            // a free count: at most six intervals, the shortest step first
            assertArrayEquals(new double[] {0, 10, 20, 30, 40, 50}, new NiceDate(3, 47).getTicks());
            NiceDate limited = new NiceDate(3, 47);
            limited.setAutoscaleMinimumTimeInterval(20);
            assertArrayEquals(new double[] {0, 20, 40, 60}, limited.getTicks());
            // months start on the first of the month, years on a multiple of the step
            assertArrayEquals(new double[] {utc(2024, 1, 1), utc(2024, 2, 1), utc(2024, 3, 1),
                utc(2024, 4, 1)}, new NiceDate(utc(2024, 1, 20), utc(2024, 3, 10)).getTicks());
            NiceDate years = new NiceDate(utc(2001, 6, 1), utc(2023, 2, 1));
            assertArrayEquals(new double[] {utc(2000, 1, 1), utc(2005, 1, 1), utc(2010, 1, 1),
                utc(2015, 1, 1), utc(2020, 1, 1), utc(2025, 1, 1)}, years.getTicks());
            assertEquals(4, years.getDensity());
            // Monday 2024-03-04 to Sunday 2024-03-10, daily, without the weekend
            NiceDate week = new NiceDate(utc(2024, 3, 4), utc(2024, 3, 10));
            assertEquals(7, week.getTicks().length);
            week.setSkipWeekends(true);
            double[] workdays = week.getTicks();
            assertEquals(5, workdays.length);
            assertEquals(utc(2024, 3, 8), workdays[4]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Twice the signed area of the triangle (a, b, c). */
    static double area2(double[] x, double[] y, int a, int b, int c) {
        return (x[b] - x[a]) * (y[c] - y[a]) - (x[c] - x[a]) * (y[b] - y[a]);
    }

    @Test
    void triangulationIsDelaunayAndCoversTheHull() {
        // the corners of a square and its centre: four triangles meeting at the centre
        double[] x = {0, 2, 2, 0, 1};
        double[] y = {0, 0, 2, 2, 1};
        int[][] t = Triangulation.triangulate(x, y);
        assertEquals(4, t.length);
        for (int[] tri : t) {
            assertEquals(2.0, area2(x, y, tri[0], tri[1], tri[2]), 1e-12); // area 1, counter-clockwise
            assertTrue(tri[0] == 4 || tri[1] == 4 || tri[2] == 4);
        }
        // a repeated point is left out
        assertEquals(4, Triangulation.triangulate(new double[] {0, 2, 2, 0, 1, 1},
                new double[] {0, 0, 2, 2, 1, 1}).length);

        // random points in the unit square with its corners: no point lies inside the
        // circumcircle of a triangle, and the triangles fill the square
        Random random = new Random(7);
        int n = 40;
        x = new double[n];
        y = new double[n];
        for (int i = 4; i < n; i++) {
            x[i] = random.nextDouble();
            y[i] = random.nextDouble();
        }
        x[1] = x[2] = y[2] = y[3] = 1;
        t = Triangulation.triangulate(x, y);
        assertEquals(2 * n - 2 - 4, t.length); // Euler: 2n - 2 - (points on the hull)
        double area = 0;
        for (int[] tri : t) {
            double a2 = area2(x, y, tri[0], tri[1], tri[2]);
            assertTrue(a2 > 0);
            area += a2 / 2;
            for (int p = 0; p < n; p++) {
                double[] d = new double[6];
                for (int j = 0; j < 3; j++) {
                    d[2 * j] = x[tri[j]] - x[p];
                    d[2 * j + 1] = y[tri[j]] - y[p];
                }
                double inCircle = (d[0] * d[0] + d[1] * d[1]) * (d[2] * d[5] - d[4] * d[3])
                        - (d[2] * d[2] + d[3] * d[3]) * (d[0] * d[5] - d[4] * d[1])
                        + (d[4] * d[4] + d[5] * d[5]) * (d[0] * d[3] - d[2] * d[1]);
                assertTrue(inCircle < 1e-12, "point " + p + " inside a circumcircle");
            }
        }
        assertEquals(1.0, area, 1e-12);
    }
}
