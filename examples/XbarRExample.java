/*
 * Builds control charts from a fixed table of measurements and prints each chart's center line and
 * limits. It then paints the same Chart node it handed to createCharts into an offscreen image and
 * saves that image as a PNG.
 */
import com.telvovio.chart.Chart;
import com.telvovio.chart.Draw;
import com.telvovio.chart.qc.ControlLimit;
import com.telvovio.chart.qc.ShewhartControlChart;
import com.telvovio.chart.qc.XbarR;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** An X-bar and R chart of five samples of four measurements, written to xbarr.png. */
public class XbarRExample {
    public static void main(String[] args) throws Exception {
        double[][] samples = {{10, 12, 11, 13}, {11, 11, 12, 14}, {9, 10, 12, 11},
            {13, 12, 14, 13}, {10, 11, 10, 12}};
        Chart chart = new Chart();
        // charts[0] is read as the X-bar chart and charts[1] as the range chart, matching the
        // names array below.
        ShewhartControlChart[] charts = XbarR.createCharts(chart, samples);
        String[] names = {"X-bar", "R"};
        for (int i = 0; i < 2; i++) {
            // a limit is drawn no lower than its minimum (0 for a range)
            ControlLimit lcl = charts[i].getLowerControlLimit();
            // Each value is an array, and only its first element is printed.
            System.out.printf("%-5s center %.4f  UCL %.4f  LCL %.4f%n", names[i],
                    charts[i].getCenterLine().getValue()[0], charts[i].getUpperControlLimit().getValue()[0],
                    Math.max(lcl.getValue()[0], lcl.getMinimumValue()));
        }
        Dimension size = new Dimension(500, 500);
        // The size must be set before paint, and it matches the image so the drawing fills it
        // exactly.
        chart.setScreenSize(size);
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        chart.paint(new Draw(g, size));
        // Releases the graphics context once drawing is finished, before the image is encoded.
        g.dispose();
        ImageIO.write(image, "png", new File("xbarr.png"));
        System.out.println("wrote xbarr.png");
    }
}
