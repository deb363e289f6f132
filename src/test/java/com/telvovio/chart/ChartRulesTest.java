/*
 * Checks chart rules that no painted pixel shows: messages resolved from the error bundle, Draw
 * passing image-loading updates to the component a chart names, Chart.setImage with no component,
 * deep copies made by cloning nodes, and parseColor's reading of component triples. Images made by
 * the Toolkit from PNG bytes load in the background, so two tests wait on other threads with
 * bounded sleeps.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.telvovio.Messages;

class ChartRulesTest {

    @Test
    void errorMessagesResolve() {
        Chart chart = new Chart();
        Draw draw = new Draw(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(),
                new Dimension(10, 10));
        draw.setNode(chart);
        // Nothing has moved the Draw out of state 0, and drawLine needs state 1, so the
        // out-of-order call throws with the bundle's message.
        Exception e = assertThrows(IllegalArgumentException.class, () -> draw.drawLine(0, 0, 1, 1));
        assertEquals("Drawing calls out of order: the current drawing state is 0, but state 1 is required.",
                e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> Colormap.BLUE.color(1.5));
        assertEquals("The colormap scale factor 1.5 must be between 0 and 1.", e.getMessage());
        // Two data values with one colour must throw before any drawing.
        e = assertThrows(IllegalArgumentException.class,
                () -> new Treemap(new AxisXY(chart), new double[] {1, 2}, new Color[] {Color.red}));
        assertEquals("The length of data, 2, must equal the length of color, 1.", e.getMessage());
        // keys used by Dendrogram and chart3d's JFrameChart3D
        String bundle = "com.telvovio.chart.ErrorMessages";
        // The arguments are substituted into the keyed message, so the first argument's 5 must
        // appear in the text.
        assertTrue(Messages.formatMessage(bundle, "Dendrogram.LessThanEqual", new Object[] {5, 3})
                .contains("5"));
        assertTrue(Messages.formatMessage(bundle, "JFrameChart.SaveError", new Object[] {"disk full"})
                .endsWith("disk full"));
        // The overload without arguments must still find a non-empty message.
        assertFalse(Messages.formatMessage(bundle, "JFrameChart.PrintError").isEmpty());
        assertFalse(Messages.formatMessage(bundle, "JFrameChart.SaveAsPNG").isEmpty());
    }

    /**
     * Encodes a 4 x 4 image as PNG bytes and hands them to the Toolkit, which loads the result in
     * the background and reports progress to image observers.
     */
    static Image loadingImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        return Toolkit.getDefaultToolkit().createImage(png.toByteArray());
    }

    @Test
    void drawTellsTheChartComponentWhenAnImageLoads() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        // Counts every imageUpdate call, then lets Canvas handle it as usual.
        Canvas component = new Canvas() {
            public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {
                updates.incrementAndGet();
                return super.imageUpdate(image, flags, x, y, w, h);
            }
        };
        Chart chart = new Chart();
        // The Component attribute names the component the test expects Draw to pass image updates
        // to.
        chart.setAttribute("Component", component);
        Draw draw = new Draw(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(),
                new Dimension(10, 10));
        draw.setNode(chart);
        draw.startImage();
        draw.drawImage(loadingImage(), 0, 0);
        draw.endImage();
        // Waits up to 250 rounds of 20 ms, about five seconds, for the first update.
        for (int i = 0; i < 250 && updates.get() == 0; i++)
            Thread.sleep(20);
        assertTrue(updates.get() > 0);
    }

    @Test
    void setImageWithoutComponentStartsNoFailingThread() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches an exception from any thread that dies uncaught, and the
        // finally block restores the previous handler for other tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure.set(e));
        try {
            new Chart().setImage(loadingImage());
            // Gives any background work started by setImage 300 ms to fail.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(failure.get());
    }

    @Test
    void cloneOfAbstractNodeCopiesNodeArrays() {
        AbstractChartNode node = new AbstractChartNode(null) {
        };
        ChartNode[] chartNodes = {new Chart()};
        // Nodes holds a ChartNode array and Children an AbstractChartNode array; both should be
        // copied by clone.
        node.setAttribute("Nodes", chartNodes);
        AbstractChartNode child = new AbstractChartNode(node) {
        };
        node.setAttribute("Children", new AbstractChartNode[] {child});
        AbstractChartNode copy = (AbstractChartNode) node.clone(new HashMap());
        assertNotSame(chartNodes, copy.getAttribute("Nodes"));
        AbstractChartNode[] children = (AbstractChartNode[]) copy.getAttribute("Children");
        // The child itself must be cloned, not just the array holding it.
        assertNotSame(child, children[0]);
    }

    @Test
    void parseColorReadsComponentsWithSpaces() {
        assertEquals(new Color(60, 100, 60), ChartNode.parseColor("60, 100, 60"));
        // 300 is above the 0..255 range of a colour component.
        assertThrows(IllegalArgumentException.class, () -> ChartNode.parseColor("300,0,0"));
        assertThrows(IllegalArgumentException.class, () -> ChartNode.parseColor("reddish"));
    }
}
