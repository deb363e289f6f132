/*
 * Fills an area by repeating an image. ImagePaint draws its icon once into an ARGB image and wraps
 * that in a TexturePaint, to which both Paint methods hand off; the texture is built on first use
 * and kept.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * Paints used for filled areas when the fill type is FILL_TYPE_PAINT.
 */
public class FillPaint {
    private static final int check = Messages.check(1);

    /**
     * Tiles the area with an image.
     */
    public static class ImagePaint implements Paint, Serializable {
        private static final long serialVersionUID = -6012655472470193158L;

        private final ImageIcon icon;
        /**
         * Transient, so only the icon is serialized; a deserialized paint rebuilds this on first
         * use.
         */
        private transient TexturePaint texture;

        /**
         * Creates a paint that tiles an image.
         * @param icon the image
         */
        public ImagePaint(ImageIcon icon) {
            this.icon = icon;
        }

        private TexturePaint getTexture() {
            if (texture == null) {
                Image image = icon.getImage();
                // The ARGB copy keeps the icon's transparency. BufferedImage rejects a width or
                // height of zero, so an icon with no size cannot be painted.
                BufferedImage tile = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                tile.createGraphics().drawImage(image, 0, 0, null);
                // An anchor at (0, 0) the size of the tile repeats the image every width and
                // height from the user-space origin.
                texture = new TexturePaint(tile, new Rectangle(tile.getWidth(), tile.getHeight()));
            }
            return texture;
        }

        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            return getTexture().createContext(cm, deviceBounds, userBounds, xform, hints);
        }

        public int getTransparency() {
            return getTexture().getTransparency();
        }
    }
}
