/*
 * Renders small charts off screen and checks the rules that autoscaling and surface triangulation
 * keep. Each test builds a Chart3D with an AxisXYZ and one data node and sets axis or fill
 * options. It renders through Chart3DRenderTest.offScreen, then reads back ticks, windows or
 * pixels, and ends with chart.cleanup().
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.chart.Transform;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class Chart3DRulesTest {

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aDateAxisHeldToOneTickGetsTicksSpanningTheData() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        new Data(axis, new double[] {0, 1000}, new double[] {0, 1}, new double[] {0, 1});
        Axis3D axisX = axis.getAxisX();
        // The date format makes the x values read as milliseconds, so the data 0 to 1000 spans one
        // second.
        axisX.getAxisLabel().setTextFormat(new SimpleDateFormat("ss.SSS"));
        axisX.setAutoscaleOutput(ChartNode3D.AUTOSCALE_WINDOW); // the tick count is kept
        axisX.setNumber(1);
        // Ticks and windows are asserted only after this render, which is where the autoscale
        // runs.
        Chart3DRenderTest.offScreen(chart);
        // one tick cannot reach from the first time to the last; two one second apart do
        assertArrayEquals(new double[] {0, 1000}, axisX.getTicks());
        chart.cleanup();
    }

    @Test
    void autoscaledCustomAndLogDateAxesKeepWindowAndTicksInUserValues() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        new Data(axis, new double[] {0, 100}, new double[] {1, 1000}, new double[] {0, 1});
        Axis3D axisX = axis.getAxisX();
        axisX.setTransform(ChartNode3D.TRANSFORM_CUSTOM);
        // This transform maps the data range 0 to 100 linearly onto the unit interval, so user
        // value 100 becomes 1.
        axisX.setCustomTransform(new Transform() {
            public double mapUserToUnit(double x) { return x / 100; }
            public double mapUnitToUser(double t) { return 100 * t; }
        });
        Axis3D axisY = axis.getAxisY();
        axisY.setTransform(ChartNode3D.TRANSFORM_LOG);
        axisY.getAxisLabel().setTextFormat(new SimpleDateFormat("ss.SSS"));
        Chart3DRenderTest.offScreen(chart);
        // The window must come back in user values, [0, 100], not in the transform's unit values
        // [0, 1].
        assertArrayEquals(new double[] {0, 100}, axisX.getWindow());
        // The last tick, at index getNumber() - 1, must land on the top of the data.
        assertEquals(100, axisX.getTicks()[axisX.getNumber() - 1], 1e-12);
        double[] ticks = axisY.getTicks();
        // On the log date axis the first and last ticks must equal the two ends of the window.
        assertArrayEquals(axisY.getWindow(), new double[] {ticks[0], ticks[ticks.length - 1]});
        chart.cleanup();
    }

    @Test
    void aSurfaceFromPointsOnOneCircleCoversTheirHullOnce() {
        // a translucent surface is darker where its triangles overlap
        Chart3D chart = new Chart3D();
        // The five points (0,1/3), (0,2/3), (1/3,0), (1/3,1) and (1,1/3) all lie at squared
        // distance 10/36 from (1/2,1/2), a degenerate case for triangulation; z is 0 everywhere.
        Surface surface = new Surface(new AxisXYZ(chart), new double[] {0, 0, 1 / 3.0, 1 / 3.0, 1},
                new double[] {1 / 3.0, 2 / 3.0, 0, 1, 1 / 3.0}, new double[5]);
        surface.setFillColor(new Color(255, 0, 0, 128));
        // With lighting off, overlap is the only thing that changes the fill shade.
        surface.setLightingEnabled(false);
        BufferedImage image = Chart3DRenderTest.draw(Chart3DRenderTest.offScreen(chart));
        int once = 0;
        int more = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                Color c = new Color(image.getRGB(x, y));
                // Each layer of alpha 128 roughly halves the green and blue under it, so blue
                // below 100 means two or more layers, and a middle band of blue and green means
                // exactly one.
                if (c.getRed() > 200 && c.getBlue() < 100) {
                    more++;
                } else if (c.getRed() > 200 && c.getBlue() < 160 && c.getGreen() < 160) {
                    once++;
                }
            }
        }
        assertTrue(once > 2000, once + " pixels covered once");
        assertEquals(0, more, "pixels covered more than once");
        chart.cleanup();
    }
}
