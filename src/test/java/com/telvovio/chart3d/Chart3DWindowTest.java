/*
 * Shows charts on screen and reads them back with Robot captures, polling until the window system
 * has painted. await, capture, count, find and showing are shared helpers that the two tests use
 * to wait for pixels, dialogs and written files. One test drives the menus of JFrameChart3D; the
 * other places a Canvas3DChart in a plain JFrame and re-renders it after a change. Modal dialogs
 * are opened with invokeLater and then found by polling, and each test disposes its frames on the
 * event thread before calling chart.cleanup().
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.chart.About;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/**
 * The chart on screen, read back with a Robot. Here Java3D reads an on-screen canvas back as
 * black, so the images of Copy and Save As are checked for their size only.
 */
class Chart3DWindowTest {

    /** Returns the first value the test accepts, trying for up to 10 seconds. */
    static <T> T await(Supplier<T> value, Predicate<T> test) throws Exception {
        // 100 tries with a 100 ms sleep make the 10-second limit; when no try succeeds, null is
        // returned and the caller's assertNotNull reports the failure.
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            // A null value is never passed to the test, so a predicate may dereference its
            // argument.
            if (v != null && test.test(v))
                return v;
            Thread.sleep(100);
        }
        return null;
    }

    static BufferedImage capture(Component c) {
        try {
            // The capture covers the component's on-screen rectangle; any failure, such as a
            // component not yet showing, yields null so that await keeps polling.
            return new Robot().createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
        } catch (Exception e) {
            return null;
        }
    }

    static int count(BufferedImage image, Color color) {
        // Only pixels exactly equal to the colour count, which is why the surfaces are drawn
        // unlit.
        return Chart3DRenderTest.count(image, color::equals);
    }

    static <T> T find(Container c, Class<T> type) {
        // The search is depth first in component order and returns the first match, including the
        // container's own descendants at any depth.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    @Test
    void frameShowsTheChartAndItsMenusCopySaveAndShowAbout() throws Exception {
        Chart3D chart = new Chart3D();
        Surface surface = new Surface(new AxisXYZ(chart), (x, y) -> x * y, -1, 1, -1, 1);
        surface.setFillColor(Color.red);
        surface.setLightingEnabled(false);
        JFrameChart3D frame = new JFrameChart3D(chart);
        // The chart is rendered before the frame is shown so that the first paint already has the
        // scene.
        frame.render();
        EventQueue.invokeAndWait(() -> frame.setVisible(true));
        Canvas3DChart canvas = frame.getCanvas();
        assertNotNull(await(() -> capture(canvas), image -> count(image, Color.red) > 10000),
                "the red surface is shown");

        JMenuBar bar = frame.getJMenuBar();
        // A null entry stands for a separator: JMenu.getItem returns null at that index, and the
        // separator still counts in getItemCount.
        String[][] items = {{"File", "Print...", "Save As...", null, "Exit"}, {"Edit", "Copy"}, {"Help", "About"}};
        for (int m = 0; m < items.length; m++) {
            JMenu menu = bar.getMenu(m);
            assertEquals(items[m][0], menu.getText());
            assertEquals(items[m].length - 1, menu.getItemCount());
            for (int i = 1; i < items[m].length; i++)
                assertEquals(items[m][i], menu.getItem(i - 1) == null ? null : menu.getItem(i - 1).getText());
        }

        // Edit > Copy puts the canvas picture on the clipboard
        EventQueue.invokeAndWait(() -> bar.getMenu(1).getItem(0).doClick());
        BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.imageFlavor);
        // Per the class comment only the image size is checked: 500 by 500.
        assertEquals(500, copied.getWidth());
        assertEquals(500, copied.getHeight());

        // File > Save As writes a PNG to the file chosen
        File file = File.createTempFile("chart3d", ".png");
        file.deleteOnExit();
        // invokeLater is needed because the Save As chooser is modal, and waiting for the click
        // would block until the dialog closed.
        EventQueue.invokeLater(() -> bar.getMenu(0).getItem(1).doClick());
        Window dialog = await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JFileChooser.class) != null)
                    return w;
            return null;
        }, w -> true);
        assertNotNull(dialog, "Save As shows a file chooser");
        JFileChooser chooser = find(dialog, JFileChooser.class);
        assertEquals("PNG image (*.png)", chooser.getFileFilter().getDescription());
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Polling continues until the file can be read; ImageIO.read gives null while the file is
        // empty or not yet a complete image.
        BufferedImage saved = await(() -> {
            try {
                return ImageIO.read(file);
            } catch (Exception e) {
                return null;
            }
        }, image -> true);
        assertEquals(500, saved.getWidth());

        // Help > About opens the modal About dialog
        EventQueue.invokeLater(() -> bar.getMenu(2).getItem(0).doClick());
        About about = await(() -> showing(About.class), a -> true);
        assertNotNull(about, "Help > About shows the About dialog");
        EventQueue.invokeAndWait(about::dispose);

        EventQueue.invokeAndWait(frame::dispose);
        chart.cleanup();
    }

    @Test
    void canvasInAFrameOfOnesOwnShowsTheChartAgainAfterAChange() throws Exception {
        Chart3D chart = new Chart3D();
        Surface surface = new Surface(new AxisXYZ(chart), (x, y) -> x - y, 0, 1, 0, 1);
        surface.setFillColor(Color.red);
        surface.setLightingEnabled(false);
        Canvas3DChart canvas = new Canvas3DChart(chart);
        // The canvas is sized before pack so that the frame fits a 300 by 300 canvas.
        canvas.setSize(300, 300);
        JFrame frame = new JFrame();
        frame.getContentPane().add(canvas);
        frame.pack();
        canvas.render();
        EventQueue.invokeAndWait(() -> frame.setVisible(true));
        assertNotNull(await(() -> capture(canvas), image -> count(image, Color.red) > 5000));

        surface.setFillColor(Color.blue);
        chart.getBackground().setFillColor(Color.yellow);
        // A second render is needed for the changed colours to reach the screen.
        canvas.render();
        BufferedImage image = await(() -> capture(canvas), i -> count(i, Color.blue) > 5000);
        assertNotNull(image, "the new surface color is shown");
        assertEquals(0, count(image, Color.red));
        // The yellow background must fill more than a third of the 90000 canvas pixels.
        assertTrue(count(image, Color.yellow) > 300 * 300 / 3, "the new background is shown");

        EventQueue.invokeAndWait(frame::dispose);
        chart.cleanup();
    }
}
