package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Raster;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

/**
 * Canvas3DChart is a Canvas3D subclass implementation that can be used to display
 * charts of type {@link com.telvovio.chart3d.Chart3D}.  Instances of Canvas3DChart
 * can be dynamically changed, thereby updating chart visualizations.
 * Canvas3DChart also allows the picture of a chart to be written to an image file.
 */
public class Canvas3DChart extends Canvas3D {
    /**
     * @serial Initialization */
    private static final int check = Messages.check(1);

    /**
     * @serial Preserve binary compatibility */
    private static final long serialVersionUID = 989828976762510231L;

    /**
     * @serial The chart.  The chart is home to the scenegraph, which is
     * dynamic with respect to its visual attributes. */
    private Chart3D chart;

    /**
     * @serial The write file name.  The write file name is non-null when
     * and only when the drawing area is to be written to a file in the next
     * post swap. */
    private transient String writeFilename = null;

    /**
     * @serial The write format, as passed to the write method. */
    private transient String writeFormat = "PNG";

    /**
     * @serial The list of preswap paint objects.  This list is created to
     * allow the user to draw a 2D GUI over the 3D graph scene graph. */
    private List   listPreSwapPaint;

    /**
     * @serial The list of postswap paint objects.  This list is created to
     * allow the user to draw a 2D GUI over the 3D graph scene graph. */
    private List   listPostSwapPaint;

    /**
     * Creates a Canvas3DChart
     *
     * @see #Canvas3DChart(Chart3D)
     */
    public Canvas3DChart() {
        // The default chart is created here and bound to this canvas by the constructor it
        // delegates to.
        this(new Chart3D());
    }

    /**
     * Creates a Canvas3DChart
     *
     * @param c The {@link com.telvovio.chart3d.Chart3D}
     */
    public Canvas3DChart(Chart3D c) {
        // The configuration may be null when no 3D configuration matches. The chart is bound to
        // this canvas only after super returns, and Chart3D.init needs that binding to find the
        // canvas.
        super(getPreferredConfiguration(), false);
        chart = c;
        chart.setCanvas(this);
    }

    /**
     * Creates an offscreen Canvas3DChart
     *
     * @param c The {@link com.telvovio.chart3d.Chart3D}
     * @param offscreen If <code>true</code>, the Canvas is created offscreen;
     * otherwise, the Canvas is create onscreen
     */
    public Canvas3DChart(Chart3D c, boolean offscreen) {
        // Offscreen canvases use their own template, so the onscreen hardware check and its dialog
        // are never reached.
        super(getOffscreenGraphicsConfig(), offscreen);
        chart = c;
        chart.setCanvas(this);
    }

    /**
     * Returns an appropriate GraphicsConfiguration
     *
     * @return The GraphicsConfiguration
     */
    private static GraphicsConfiguration getPreferredConfiguration() {
        // SimpleUniverse returns null when the default screen offers no configuration that fits
        // its template.
        GraphicsConfiguration gc = SimpleUniverse.getPreferredConfiguration();
        if (gc == null) {
            // The dialog is skipped when headless is "true" or the popup property is not "true";
            // an absent property counts as not headless and popup on.
            boolean isHeadless = "true".equals(System.getProperty("java.awt.headless", "false"));
            boolean popupEnabled = "true".equals(System.getProperty("com.telvovio.license.popup", "true"));
            if (!isHeadless && popupEnabled) {
                String msg = Messages.formatMessage("com.telvovio.chart3d", "Canvas3D.UnsupportedHardware", null);
                // Any choice other than the first option, including closing the dialog, ends the
                // process with status 1. HeadlessException is an UnsupportedOperationException, so
                // a headless run that the property did not flag falls through and returns null.
                try {
                    ResourceBundle res = ResourceBundle.getBundle("com.telvovio.ErrorMessages");
                    String[] options = new String[] {res.getString("license.dialog.continue"), res.getString("license.dialog.exit")};
                    int selection = JOptionPane.showOptionDialog(null, msg, "com.telvovio.chart3d", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
                    if (selection != 0) {
                        System.exit(1);
                    }
                }
                catch (UnsupportedOperationException uoe) {
                    // Intentionally suppress
                }
            }
        }
        return gc;
    }

    /**
     * Gets the Chart component of Canvas3DChart
     *
     * @return The Chart component of Canvas
     */
    public Chart3D getChart3D() {
        return chart;
    }

    /**
     * Renders the {@link com.telvovio.chart3d.Chart3D}, and paints into the
     * Canvas3DChart
     */
   public void render() {
       // Each call rebuilds the chart's scene branch; the depth setting is skipped while the
       // canvas has no view.
       chart.init();
       if (getView() != null) {
           getView().setDepthBufferFreezeTransparent(false);
       }
    }

   /**
    * Gets the GraphicsConfiguration
    *
    * @return The GraphicsConfiguration
    */
   private static GraphicsConfiguration getOffscreenGraphicsConfig() {
       GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
       // Offscreen rendering shows no buffer swap, so double buffering is not required;
       // antialiasing is used only where the device offers it.
       template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
       template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
       GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
       return device.getBestConfiguration(template);
   }

    /**
     * Sets the preswap painting interface
     *
     * @param paint The 2D paint object.
     */
    public synchronized void addPreRenderPaint(Paint paint) {
        // The list is made on first add. Adds, removes and the render callbacks share the canvas
        // lock, so they never change a paint list while another of them iterates it.
        if (listPreSwapPaint == null) {
            listPreSwapPaint = new ArrayList();
        }
        listPreSwapPaint.add(paint);
    }

    /**
     * Sets the postswap painting interface
     *
     * @param paint The paint object.
     */
    public synchronized void addPostRenderPaint(Paint paint) {
        if (listPostSwapPaint == null) {
            listPostSwapPaint = new ArrayList();
        }
        listPostSwapPaint.add(paint);
    }

    /**
     * Removes the preswap painting interface
     *
     * @param paint The 2D paint object.
     */
    public synchronized void removePreRenderPaint(Paint paint) {
        if (listPreSwapPaint != null) {
            listPreSwapPaint.remove(paint);
        }
    }

    /**
     * Removes the postswap painting interface
     *
     * @param paint The 2D paint object.
     */
    public synchronized void removePostRenderPaint(Paint paint) {
        if (listPostSwapPaint != null) {
            listPostSwapPaint.remove(paint);
        }
    }

    /**
     * Renders the objects in the preRenderPaint list
     */
    public synchronized void preRender() {
        // Java3D calls this after clearing the frame and before drawing the scene, so these paints
        // lie under the 3D content.
        if (listPreSwapPaint != null) {
            J3DGraphics2D g = getGraphics2D();
            for (Iterator iterator = listPreSwapPaint.iterator(); iterator.hasNext();) {
                Paint paint = (Paint) iterator.next();
                paint.paint(g);
            }
            // Sends the queued 2D drawing to the frame without waiting for it to complete.
            g.flush(false);
        }
    }

    /**
     * Renders the objects in the postRenderPaint list
     */
    public synchronized void postRender() {
        // Called after the scene is drawn and before the buffer swap, so these paints cover the 3D
        // content.
        if (listPostSwapPaint != null) {
            J3DGraphics2D g = getGraphics2D();
            for (Iterator iterator = listPostSwapPaint.iterator(); iterator.hasNext();) {
                Paint paint = (Paint) iterator.next();
                paint.paint(g);
            }
            g.flush(false);
        }
    }

    /**
     * Asynchronously writes the raster to a file.  The file is written
     * in the next post swap, in the given format.
     *
     * @param filename The path and filename of the target image file
     * For example: "c:/Temp/SampleOne.png"
     * @param format The format type of the target image file.
     */
    public synchronized void write(String filename, String format) {
        // Only records the request; the file is written on the render thread in the next postSwap,
        // and a second call before then replaces the first.
        writeFilename = filename;
        writeFormat   = format;
    }

    /**
     * Writes the drawing area to an image file.
     */
    public synchronized void postSwap() {
        // Java3D calls this after the buffer swap, so the raster read holds the finished frame
        // with both paint lists drawn.
        if (writeFilename != null) {
            try {
                BufferedImage bim = readRaster();
                FileOutputStream stream = new FileOutputStream(writeFilename);
                try {
                    ImageIO.write(bim, writeFormat, stream);
                }
                finally {
                    stream.close();
                }
            }
            catch (IOException ioe) {
                // A failed write is reported as a warning rather than thrown out of the render
                // callback.
                Warning.print(this, "com.telvovio.chart3d", "Canvas3DChart.WriteImage", new Object[] {writeFilename, ioe.getLocalizedMessage()});
            }
            finally {
                // Cleared even on failure, so one request makes at most one attempt instead of a
                // retry on every frame.
                writeFilename = null;
            }
        }
    }

    /**
     * Reads the raster from the graphics pipeline.
     *
     * @return The raster
     */
    public BufferedImage readRaster() {
        final Point3f origin = new Point3f(-1, -1, -1);
        Dimension size       = getSize();
        int transparency     = Transparency.OPAQUE;
        int imageType        = BufferedImage.TYPE_INT_RGB;
        // The image matches the current canvas size; a canvas with zero width or height makes this
        // constructor throw IllegalArgumentException.
        BufferedImage bim    = new BufferedImage(size.width, size.height, imageType);
        ImageComponent2D ic  = new ImageComponent2D(transparency, bim);
        Raster raster        = new Raster(origin, Raster.RASTER_COLOR, 0, 0,
        size.width, size.height, ic, null);
        // Reads the canvas colour buffer into the raster's image.
        getGraphicsContext3D().readRaster(raster);
        return raster.getImage().getImage();
    }

    /**
     * Paints to out of loop painting to the Canvas3D
     *
     * @param g The 2D paint image
     */
    public void paint(Graphics g) {
        super.paint(g);
        // Flushes the window system's pending drawing so the painted frame is shown at once.
        Toolkit.getDefaultToolkit().sync();
    }

    /**
     * The Paint interface is used to paint to the Canvas respecting the
     * rendering loop consistency
     */
    public interface Paint {
        /**
         * Draws using Java2D
         *
         * @param g The 2D Graphics object
         */
        public void paint(Graphics g);
    }
}
