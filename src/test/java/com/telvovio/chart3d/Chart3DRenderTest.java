/*
 * Renders 3D charts off screen into 300 x 300 images and checks what was drawn by counting pixels
 * that pass colour tests. offScreen binds a chart to an off-screen canvas, sizes its screen,
 * builds the scene and attaches a buffer. draw then renders one frame, waits for it and returns
 * the image. Tests change the chart, call canvas.render() to rebuild the scene, and call draw
 * again, except where update() pushes a change straight into the live scene. Most tests end with
 * chart.cleanup(). Besides the pictures, the tests check tick placement, file writing through
 * canvas.write, and the texts of rejected-input messages.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.Messages;
import com.telvovio.Warning;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Screen3D;

import org.junit.jupiter.api.Test;

/**
 * Each chart is drawn off screen, 300 x 300 pixels, from the default view, and the picture is
 * checked by its colours. Surfaces drawn without lighting show their fill colour exactly.
 */
class Chart3DRenderTest {

    /**
     * Side length, in pixels, of both the screen and the off-screen buffer.
     */
    static final int SIZE = 300;

    /** Binds the chart to an off-screen canvas and renders its scene. */
    static Canvas3DChart offScreen(Chart3D chart) {
        Canvas3DChart canvas = new Canvas3DChart(chart, true);
        Screen3D screen = canvas.getScreen3D();
        screen.setSize(SIZE, SIZE);
        // 0.0254 metres per inch divided by 90 gives 90 pixels per inch, so 300 pixels span
        // 0.08467 m.
        screen.setPhysicalScreenWidth(0.0254 / 90 * SIZE);
        screen.setPhysicalScreenHeight(0.0254 / 90 * SIZE);
        canvas.render();
        // Each frame is written into this ARGB buffer, whose image draw returns.
        canvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGBA,
                new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB)));
        return canvas;
    }

    /** Draws one frame and returns it. */
    static BufferedImage draw(Canvas3DChart canvas) {
        // Java3D's waitForOffScreenRendering blocks until the frame is finished, so the returned
        // image is complete.
        canvas.renderOffScreenBuffer();
        canvas.waitForOffScreenRendering();
        return canvas.getOffScreenBuffer().getImage();
    }

    /**
     * new Color(int) ignores the alpha byte, so only RGB decides each test.
     */
    static int count(BufferedImage image, Predicate<Color> test) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (test.test(new Color(image.getRGB(x, y))))
                    n++;
        return n;
    }

    static boolean reddish(Color c) {
        // Red must beat both green and blue by more than 60, so shaded reds count while white,
        // grey and black do not.
        return c.getRed() > c.getGreen() + 60 && c.getRed() > c.getBlue() + 60;
    }

    static boolean greenish(Color c) {
        return c.getGreen() > c.getRed() + 60 && c.getGreen() > c.getBlue() + 60;
    }

    /**
     * Polls up to 100 times with 50 ms pauses, about 5 seconds, and returns null if the file never
     * becomes readable.
     */
    static BufferedImage awaitFile(File file) throws Exception {
        // write() saves the frame on the render thread after the frame is done
        for (int i = 0; i < 100; i++) {
            try {
                // An empty file is skipped, and ImageIO.read returns null when no reader
                // recognises the content; both cases fall through to another poll.
                BufferedImage image = file.length() > 0 ? ImageIO.read(file) : null;
                if (image != null)
                    return image;
            } catch (IOException e) {
                // still being written
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void surfaceFromAFunctionAGridAndScatteredPointsDrawsTheSamePlane() {
        // the plane z = x + y over the unit square, given in each of the three forms
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        // The function form samples z = x + y over x and y in [0, 1].
        Surface function = new Surface(axis, (x, y) -> x + y, 0, 1, 0, 1);
        // z is indexed [x][y]: for x = 0.5 and y = 0, 1 it holds 0.5 and 1.5.
        Surface grid = new Surface(axis, new double[] {0, 0.5, 1}, new double[] {0, 1},
                new double[][] {{0, 1}, {0.5, 1.5}, {1, 2}});
        // The four corners of the square plus four interior points, so the scattered form covers
        // the same area.
        double[] x = {0, 1, 1, 0, 0.3, 0.7, 0.5, 0.2};
        double[] y = {0, 0, 1, 1, 0.6, 0.2, 0.5, 0.1};
        double[] z = new double[x.length];
        for (int i = 0; i < z.length; i++)
            z[i] = x[i] + y[i];
        Surface scattered = new Surface(axis, x, y, z);
        Surface[] forms = {function, grid, scattered};
        for (Surface s : forms) {
            s.setFillColor(Color.red);
            // Without lighting every surface pixel is exactly red, which lets the counts use
            // equality with Color.red.
            s.setLightingEnabled(false);
        }
        Canvas3DChart canvas = offScreen(chart);
        int[] red = new int[3];
        BufferedImage first = null;
        int differ = 0;
        for (int k = 0; k < 3; k++) {
            for (Surface s : forms)
                s.setPaint(s == forms[k]);
            canvas.render();
            BufferedImage image = draw(canvas);
            red[k] = count(image, c -> c.equals(Color.red));
            if (k == 0)
                first = image;
            else
                for (int i = 0; i < SIZE; i++)
                    for (int j = 0; j < SIZE; j++)
                        if ((first.getRGB(i, j) == Color.red.getRGB()) != (image.getRGB(i, j) == Color.red.getRGB()))
                            differ++;
        }
        // the function was evaluated: z runs from 0 to 2
        assertArrayEquals(new double[] {0, 2}, axis.getAxisZ().getWindow(), 1e-12);
        // The plane must cover at least 5% of the image, 4500 pixels.
        assertTrue(red[0] > SIZE * SIZE / 20, "the plane covers " + red[0] + " pixels");
        // The three forms may differ in fewer than 2% of the first form's red pixels.
        assertTrue(differ < red[0] / 50, differ + " pixels differ between the three forms");
        chart.cleanup();
    }

    @Test
    void markersOfEachTypeLinesAndTubesTakeTheColorFunction() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        axis.setAutoscaleInput(ChartNode3D.AUTOSCALE_OFF); // windows [0, 1]
        axis.getAxisBox().setPaint(false);
        Data data = new Data(axis, new double[] {0.5}, new double[] {0.5}, new double[] {0.5});
        data.setMarkerColor(Color.blue);
        data.setMarkerSize(10);
        // The colour function returns red at z = 0.5 and overrides the blue marker colour, hence
        // the no-blue check.
        data.setColorFunction((x, y, z) -> z > 0.4 ? Color.red : Color.blue);
        Canvas3DChart canvas = offScreen(chart);
        int[] types = {ChartNode3D.MARKER_TYPE_CUBE, ChartNode3D.MARKER_TYPE_SIMPLE_CUBE,
            ChartNode3D.MARKER_TYPE_SPHERE, ChartNode3D.MARKER_TYPE_TETRAHEDRON,
            ChartNode3D.MARKER_TYPE_SIMPLE_TETRAHEDRON, ChartNode3D.MARKER_TYPE_PLUS,
            ChartNode3D.MARKER_TYPE_SIMPLE_PLUS};
        int[] area = new int[types.length];
        for (int k = 0; k < types.length; k++) {
            data.setMarkerType(types[k]);
            canvas.render();
            BufferedImage image = draw(canvas);
            // area is the count of pixels that are neither white nor black.
            area[k] = count(image, c -> !c.equals(Color.white) && !c.equals(Color.black));
            assertTrue(count(image, Chart3DRenderTest::reddish) > area[k] / 3, "type " + types[k] + " is red");
            assertEquals(0, count(image, c -> c.getBlue() > c.getRed() + 60), "no blue in type " + types[k]);
        }
        // every marker lies inside the cube (-1..1)^3, the glossy and the simple cube alike
        assertTrue(Math.abs(area[0] - area[1]) < area[0] / 20);
        for (int k = 2; k < types.length; k++)
            assertTrue(area[k] > 0 && area[k] < area[0], "type " + types[k] + " inside the cube");

        // a line and a tube through the same points, both colored green by the color function
        data.setX(new double[] {0, 1});
        data.setY(new double[] {0, 1});
        data.setZ(new double[] {0.5, 0.5});
        data.setColorFunction((x, y, z) -> Color.green);
        // Switching to a line reuses the same Data node with two points; canvas.render() rebuilds
        // it.
        data.setDataType(ChartNode3D.DATA_TYPE_LINE);
        canvas.render();
        int line = count(draw(canvas), Chart3DRenderTest::greenish);
        data.setDataType(ChartNode3D.DATA_TYPE_TUBE);
        data.setLineWidth(2);
        canvas.render();
        int tube = count(draw(canvas), Chart3DRenderTest::greenish);
        assertTrue(line > 50, "line " + line);
        // A tube of width 2 must show more than five times as many green pixels as the thin line.
        assertTrue(tube > 5 * line, "tube " + tube + " against line " + line);
        chart.cleanup();
    }

    @Test
    void anUnlitSphereTakesTheMarkerColor() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        axis.setAutoscaleInput(ChartNode3D.AUTOSCALE_OFF);
        Data data = new Data(axis, new double[] {0.5}, new double[] {0.5}, new double[] {0.5});
        data.setMarkerType(ChartNode3D.MARKER_TYPE_SPHERE);
        data.setMarkerColor(Color.red);
        data.setMarkerSize(10);
        // Lighting is off, so the sphere's pixels show the marker colour undimmed by shading.
        data.setLightingEnabled(false);
        int red = count(draw(offScreen(chart)), Chart3DRenderTest::reddish);
        assertTrue(red > 500, "the sphere covers " + red + " red pixels");
        chart.cleanup();
    }

    @Test
    void axesTicksLabelsAndTitlesWithADateAxis() {
        // The default zone is saved and restored in finally, so the switch to UTC for the date
        // format and tick checks does not leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2024-03-04 10:00 to 2024-03-13 10:00 UTC: two-day ticks from Mar 3 to Mar 15
            long day = 86400000L;
            double t0 = 1709546400000.0;
            Chart3D chart = new Chart3D();
            // Labels and titles are red, so each step below that hides some of them must lower the
            // red count.
            chart.setTextColor(Color.red);
            AxisXYZ axis = new AxisXYZ(chart);
            new Data(axis, new double[] {t0, t0 + 9 * day}, new double[] {0, 1}, new double[] {0, 1});
            Axis3D axisX = axis.getAxisX();
            axisX.getAxisLabel().setTextFormat(new SimpleDateFormat("MMM d"));
            axisX.setTitle("Date");
            axisX.setAxisTitlePosition(ChartNode3D.AXIS_TITLE_PARALLEL);
            Canvas3DChart canvas = offScreen(chart);
            int all = count(draw(canvas), Chart3DRenderTest::reddish);

            double[] ticks = axisX.getTicks();
            assertEquals(7, ticks.length);
            for (int i = 0; i < 7; i++)
                assertEquals(1709424000000.0 + 2 * i * day, ticks[i], "tick " + i); // Mar 3 + 2i
            // The x window runs exactly from the first tick to the last.
            assertArrayEquals(new double[] {ticks[0], ticks[6]}, axisX.getWindow());
            // the number axes: 0 to 1 in five steps
            assertArrayEquals(new double[] {0, 0.2, 0.4, 0.6, 0.8, 1}, axis.getAxisY().getTicks(), 1e-12);

            axisX.getAxisLabel().setPaint(false);
            canvas.render();
            int noDates = count(draw(canvas), Chart3DRenderTest::reddish);
            for (Axis3D a : new Axis3D[] {axisX, axis.getAxisY(), axis.getAxisZ()})
                a.getAxisTitle().setPaint(false);
            canvas.render();
            int noTitles = count(draw(canvas), Chart3DRenderTest::reddish);
            axis.getAxisY().getAxisLabel().setPaint(false);
            axis.getAxisZ().getAxisLabel().setPaint(false);
            canvas.render();
            int none = count(draw(canvas), Chart3DRenderTest::reddish);
            assertTrue(all > noDates && noDates > noTitles && noTitles > none,
                    all + " > " + noDates + " > " + noTitles + " > " + none);
            // Once every label and title is hidden, no red pixel is left, so all the red came from
            // text.
            assertEquals(0, none);
            chart.cleanup();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void anAxisTitleWithALowercaseUInTheDefaultFontIsDrawn() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisX().setTitle("Hours");
        axis.getAxisX().getAxisTitle().setTextColor(Color.red);
        BufferedImage image = draw(offScreen(chart));
        // Pixels of the title are counted across the whole image with the same reddish test.
        int red = 0;
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < SIZE; y++)
                if (reddish(new Color(image.getRGB(x, y))))
                    red++;
        assertTrue(red > 20, "the title covers " + red + " pixels");
        chart.cleanup();
    }

    @Test
    void aChartRendersAgainAfterARenderItsChecksRejected() {
        Chart3D chart = new Chart3D();
        Data data = new Data(new AxisXYZ(chart), new double[] {0, 1}, new double[] {0, 1}, new double[] {0, 1});
        Canvas3DChart canvas = offScreen(chart);
        // x now has three values against two for y.
        data.setX(new double[] {0.1, 0.5, 0.9});
        try {
            // The length check runs during render and throws before a new scene replaces the last
            // one.
            canvas.render();
            fail("x is longer than y");
        } catch (IllegalArgumentException e) {
            // the chart keeps its last scene
        }
        // With the lengths equal again, render must succeed on the same canvas.
        data.setX(new double[] {0.5, 0.5});
        canvas.render();
        chart.cleanup();
    }

    @Test
    void aBoxWithNoVisibleFaceIsLeftOut() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        // With no face of the box visible, the test requires only that drawing completes without
        // an exception.
        axis.getAxisBox().setVisibleFaces(0);
        new Data(axis, new double[] {0, 1}, new double[] {0, 1}, new double[] {0, 1});
        draw(offScreen(chart));
        chart.cleanup();
    }

    @Test
    void lightsAndBackgroundColor() {
        Chart3D chart = new Chart3D();
        chart.getBackground().setFillColor(new Color(10, 200, 30));
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisBox().setPaint(false);
        // a white horizontal square, lit only by a light shining straight down
        new Surface(axis, new double[] {0, 1}, new double[] {0, 1}, new double[][] {{0, 0}, {0, 0}})
                .setFillColor(Color.white);
        ((ChartLights) chart.getAttribute("ChartLights")).setPaint(false);
        // The direction (0, 0, -1) points down the z axis, straight onto the horizontal square.
        DirectionalLight light = new DirectionalLight(chart, 0, 0, -1);
        Canvas3DChart canvas = offScreen(chart);
        BufferedImage image = draw(canvas);
        // Pixel (2, 2), near the corner, lies outside the square and shows the background.
        assertEquals(new Color(10, 200, 30), new Color(image.getRGB(2, 2)));
        // the middle of the square faces the light: the diffuse term is the light color,
        // Java3D's default white when none is set
        Color middle = new Color(image.getRGB(SIZE / 2, 2 * SIZE / 3));
        assertTrue(middle.getRed() > 240 && middle.getGreen() > 240 && middle.getBlue() > 240, middle.toString());

        light.setLightColor(new Color(0, 128, 0));
        new AmbientLight(chart).setLightColor(new Color(255, 0, 0));
        canvas.render();
        middle = new Color(draw(canvas).getRGB(SIZE / 2, 2 * SIZE / 3));
        // ambient 0.2 (the material's) times red 1, plus diffuse 128/255 green
        assertEquals(51, middle.getRed(), 3);
        assertEquals(128, middle.getGreen(), 3);
        assertEquals(0, middle.getBlue(), 3);
        chart.cleanup();
    }

    @Test
    void writeSavesTheFrameInTheGivenFormat() throws Exception {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        new Data(axis, new double[] {0, 1}, new double[] {0, 1}, new double[] {0, 1}).setMarkerSize(8);
        Canvas3DChart canvas = offScreen(chart);
        File png = File.createTempFile("chart3d", ".png");
        File jpg = File.createTempFile("chart3d", ".jpg");
        png.deleteOnExit();
        jpg.deleteOnExit();
        // write does not save anything immediately; the file appears only after the next frame is
        // drawn, which awaitFile waits for.
        canvas.write(png.getPath(), "PNG");
        BufferedImage frame = draw(canvas);
        BufferedImage written = awaitFile(png);
        assertNotNull(written);
        for (int x = 0; x < SIZE; x += 7)
            for (int y = 0; y < SIZE; y += 7)
                assertEquals(frame.getRGB(x, y) & 0xffffff, written.getRGB(x, y) & 0xffffff);

        canvas.write(jpg.getPath(), "JPEG");
        draw(canvas);
        assertNotNull(awaitFile(jpg));
        try (ImageInputStream in = ImageIO.createImageInputStream(jpg)) {
            // The reader's format name proves the file holds JPEG data, not merely that it has a
            // .jpg name.
            assertEquals("jpeg", ImageIO.getImageReaders(in).next().getFormatName().toLowerCase());
        }

        // a file that cannot be opened gives a warning, and the next frames go on
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Warnings go to a buffer that autoflushes and are sent back to System.err in finally.
        Warning.setOut(new PrintStream(out, true));
        try {
            canvas.write("/nonexistent/dir/chart.png", "PNG");
            draw(canvas);
            // Waits up to about 5 seconds for the warning, which arrives after the frame has been
            // drawn.
            for (int i = 0; i < 100 && out.size() == 0; i++)
                Thread.sleep(50);
        } finally {
            Warning.setOut(System.err);
        }
        assertTrue(out.toString().contains("The image could not be written to /nonexistent/dir/chart.png"), out.toString());
        chart.cleanup();
    }

    @Test
    void updateRedrawsAChangedDataItemInTheLiveScene() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        Data data = new Data(axis, new double[] {0, 1}, new double[] {0, 1}, new double[] {0, 1});
        data.setMarkerSize(8);
        data.setMarkerColor(Color.red);
        Canvas3DChart canvas = offScreen(chart);
        int red = count(draw(canvas), Chart3DRenderTest::reddish);
        assertTrue(red > 100);

        data.setMarkerColor(Color.green);
        // update() pushes the new colour into the live scene, so the next draw shows it without a
        // call to canvas.render().
        data.update();
        BufferedImage image = draw(canvas);
        assertEquals(0, count(image, Chart3DRenderTest::reddish));
        // The green count must match the earlier red count to within 5%.
        assertEquals(red, count(image, Chart3DRenderTest::greenish), red / 20.0);
        chart.cleanup();
    }

    @Test
    void wrongInputIsReportedWithTheChart3dMessages() {
        Chart3D chart = new Chart3D();
        // cleanup before any render must not throw.
        chart.cleanup(); // before any render: nothing to clean up
        AxisXYZ axis = new AxisXYZ(chart);
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new Data(axis, new double[2], new double[3], new double[2]));
        assertEquals("The length of x, 2, must equal the length of y, 3.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new Surface(axis, new double[2], new double[3], new double[][] {{0, 0}, {0, 0}}));
        assertEquals("z must be 2 by 3, but it is 2 by 2.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> new Surface(axis, (x, y) -> 0, 0, 1, 0, 1).setNumberGridPointsY(0));
        assertEquals("The value of ny, 0, must be positive.", e.getMessage());
        // init on a chart that has no canvas is rejected with an IllegalArgumentException.
        e = assertThrows(IllegalArgumentException.class, chart::init);
        assertTrue(e.getMessage().startsWith("The chart has no canvas"));
        // The unsupported-hardware key must resolve to non-empty text in the chart3d messages.
        assertFalse(Messages.formatMessage("com.telvovio.chart3d", "Canvas3D.UnsupportedHardware").isEmpty());
    }
}
