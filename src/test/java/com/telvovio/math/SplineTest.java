/*
 * Checks three cubic splines. A periodic spline runs through 13 samples of the sine on [0, 2 pi]
 * given out of order, and a shape-preserving spline is fitted to convex, linear and up-and-down
 * data. The periodic spline prints a warning when its first and last values differ, and prints
 * nothing once the warning object is set to null.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.Warning;
import com.telvovio.WarningObject;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class SplineTest {

    private static double[] nodes(int n) {
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            // Gives n equally spaced nodes from 0 to 2 pi inclusive, so n must be at least 2.
            x[i] = 2 * Math.PI * i / (n - 1);
        }
        return x;
    }

    @Test
    void periodicSplineOfTheSine() {
        double[] x = nodes(13);
        double[] y = new double[13];
        for (int i = 0; i < 13; i++) {
            y[i] = Math.sin(x[i]);
        }
        // Given out of order, the data are sorted.
        double t = x[3];
        x[3] = x[7];
        x[7] = t;
        t = y[3];
        y[3] = y[7];
        y[7] = t;
        Spline s = new CsPeriodic(x, y);
        // x[7] now holds the node that started at index 3, so this checks the value at a node
        // after the swap.
        assertEquals(Math.sin(x[7]), s.value(x[7]), 1e-15);
        // The error bound of cubic spline interpolation, (5/384) h^4 max|f''''|, is 1e-3 here.
        for (double u = 0; u <= 2 * Math.PI; u += 0.05) {
            assertEquals(Math.sin(u), s.value(u), 1e-3);
        }
    }

    @Test
    void shapePreservingSplineOfConvexData() throws Exception {
        double[] x = {0, 1, 2, 4, 5, 7};
        double[] y = new double[6];
        for (int i = 0; i < 6; i++) {
            y[i] = Math.exp(x[i] / 2);
        }
        Spline s = new CsShape(x, y);
        for (int i = 0; i < 5; i++) {
            assertEquals(y[i], s.value(x[i]), 1e-12);
            // Convex: the midpoint lies below the chord.
            assertTrue(s.value((x[i] + x[i + 1]) / 2) < (y[i] + y[i + 1]) / 2);
        }
        assertEquals(y[5], s.value(7), 1e-12);
        // Data on a line give the line.
        Spline line = new CsShape(new double[] {0, 1, 3, 4}, new double[] {1, 3, 7, 9});
        // Through (0, 1), (1, 3), (3, 7) and (4, 9) the line is 1 + 2x, which gives 6 at 2.5.
        assertEquals(6.0, line.value(2.5), 1e-14);
        // Four of the six intervals split in two, giving more pieces than 3n/2.
        double[] xs = {0, 1, 5, 8, 12, 15, 17};
        double[] ys = {0, 1, 3, 4, 4, 3, -3};
        Spline split = new CsShape(xs, ys);
        for (int i = 0; i < 7; i++) {
            assertEquals(ys[i], split.value(xs[i]), 1e-12);
        }
    }

    @Test
    void notPeriodicDataWarnUnlessWarningsAreOff() {
        double[] x = nodes(5);
        double[] y = {0, 1, 0, -1, 0.5};
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // In finally the warning object is put back and the output returned to System.err, so a
        // failure here cannot leave later tests printing into this buffer or with warnings off.
        WarningObject saved = Warning.getWarning();
        Warning.setOut(new PrintStream(text, true));
        try {
            new CsPeriodic(x, y);
            assertTrue(text.toString().startsWith(
                "Warning (com.telvovio.math.CsPeriodic): The data are not periodic: the value at 0 is 0"));
            text.reset();
            // A null warning object turns warnings off, so the second construction prints nothing.
            Warning.setWarning(null);
            new CsPeriodic(x, y);
            assertEquals("", text.toString());
        } finally {
            Warning.setWarning(saved);
            Warning.setOut(System.err);
        }
    }
}
