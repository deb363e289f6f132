package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

public class ColormapImpl {
    /**
     * Forces the initialization done by Messages.check.
     */
    private static final int check = Messages.check(1);

    static class ColormapRGB implements Colormap, Serializable {
        private final static long serialVersionUID = 5244832831983515741L;

        private final Color color[];

        /**
         * Public constructor requires RGB color array in integer format.
         *
         * @param map an array of RGB pixel values
         * in the default sRGB ColorModel.
         * The array represents the colormap from largest to smallest values.
         */
        public ColormapRGB(int[] map) {
            color = new Color[map.length];
            for (int i = 0; i < map.length; i++) {
                // Color(int) reads only the low 24 bits, so every entry is opaque whatever the top
                // byte holds.
                color[i] = new Color(map[i]);
            }
        }

        /**
         * Returns a Color object that corresponds to a pixel value
         * interpolated from the array of RGB values.
         *
         * @param scaleFactor (0.0 to 1.0) to linearly interpolate the color
         * between the smallest color (index is length - 1) and largest color
         * (index 0) in the array.
         *
         * @return a Color object that corresponds to a pixel value.
         * Throws IllegalArgumentException if the scaleFactor is less than zero
         * or greater than one.
         */
        public Color color(double scaleFactor) {
            // check for scaleFactor bounds
            if ((scaleFactor < 0.0) || (scaleFactor > 1.0)) {
                Messages.throwIllegalArgumentException("com.telvovio.chart", "Colormap.OutOfRange", new Object[] {new Double(scaleFactor)});
            }

            // Index 0 holds the color for the largest value, so the factor is flipped before
            // indexing. With 4 colors, 0.3 becomes 0.7, so the index is floor(2.8) = 2, blending
            // color[2] with color[3].
            scaleFactor = 1.0 - scaleFactor;
            int length = color.length;
            int index = (int)Math.floor(length * scaleFactor);

            // A factor of 0 gives index == length, and the last slot has no neighbour to blend
            // with. Both cases return the smallest-value color.
            if (index >= length - 1) {
                return color[length - 1];
            }
            else {
                // interpolate color. Notice that index + 1 points toward smaller values
                // and index points toward larger values of color
                double in = length * scaleFactor - index;
                int red   = (int)(in * (color[index + 1].getRed()) + (1.0 - in) * color[index].getRed());
                int green = (int)(in * (color[index + 1].getGreen()) +  (1.0 - in) * color[index].getGreen());
                int blue  = (int)(in * (color[index + 1].getBlue()) +   (1.0 - in) * color[index].getBlue());

                return new Color(red, green, blue);
            }
        }

    }

    static class Interpolate implements Colormap, Serializable{
        private final static long serialVersionUID = 749303234163457041L;

        private final int minR;
        private final int minG;
        private final int minB;
        private final int maxR;
        private final int maxG;
        private final int maxB;

        public Interpolate(Color min, Color max) {
            minR = min.getRed();
            minG = min.getGreen();
            minB = min.getBlue();
            maxR = max.getRed();
            maxG = max.getGreen();
            maxB = max.getBlue();
        }

        public Color color(double scaleFactor) {
            // check for scaleFactor bounds
            if ((scaleFactor < 0.0) || (scaleFactor > 1.0)) {
                Messages.throwIllegalArgumentException("com.telvovio.chart", "Colormap.OutOfRange", new Object[] {new Double(scaleFactor)});
            }

            // Each channel is a linear blend, truncated toward zero: 0 gives min, 1 gives max, and
            // 0.5 between 0 and 255 gives 127. Results stay between the endpoints, so Color
            // accepts them.
            int R = (int)(minR + scaleFactor * (maxR - minR));
            int G = (int)(minG + scaleFactor * (maxG - minG));
            int B = (int)(minB + scaleFactor * (maxB - minB));
            return new Color(R, G, B);
        }

    }

}
