package com.telvovio.chart;

import java.awt.Component;
import java.awt.Image;

/**
 * Defines text and/or an image placed at a given (x, y) location of the chart.
 * The location is mapped to the device by the node's Axis.
 */
public class Annotation extends Data {
	private static final long serialVersionUID = 8663008391042962160L;

private static final int check = com.telvovio.Messages.check(1);
    private double x, y;
    private Text text;

    /**
     *  Creates a <code>Annotation</code> containing a <code>Text</code> object located at
     *  the specified (<code>x</code>, <code>y</code>) location.
     *  @param parent Chart to which the Annotation will be added
     *  @param text Text containing the String to be added
     *  @param x Value of the Annotation in x-coordinate
     *  @param y Value of the Annotation in y-coordinate
     */
    public Annotation(ChartNode parent, Text text, double x, double y) {
        super(parent);
        this.text = text;
        this.x = x;
        this.y = y;
    }

    /**
     *  Creates a <code>Annotation</code> containing a String located at
     *  the specified (<code>x</code>, <code>y</code>) location.
     *  @param parent Chart to which the Annotation will be added
     *  @param text String to be added
     *  @param x Value of the Annotation in x-coordinate
     *  @param y Value of the Annotation in y-coordinate
     */
    public Annotation(ChartNode parent, String text, double x, double y) {
        super(parent);
        this.text = new Text(text);
        this.x = x;
        this.y = y;
    }

    /**
     *  Creates a <code>Annotation</code> containing an Image centered at
     *  the specified (<code>x</code>, <code>y</code>) location.
     *  @param parent Chart to which the Annotation will be added
     *  @param image Image which will be added
     *  @param x Value of the Annotation in x-coordinate
     *  @param y Value of the Annotation in y-coordinate
     */
    public Annotation(ChartNode parent, Image image, double x, double y) {
        super(parent);
		// Stored as an attribute rather than a field, and text stays null, so paint draws only the
		// image. Text annotations can still inherit an image from an ancestor and draw it too.
		this.setAttribute("Image", image);
        this.x = x;
        this.y = y;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    public void setString(String s) {
        // Requires a Text; after the image constructor text is null.
        this.text.setString(s);
    }
    
    public void setLocation(double x, double y) {

        this.x = x;
        this.y = y;
    }

    /**
     * Draws the text at the location and the image centered on it.
     */
    public void paint(Draw draw) {
        int[][] d = new int[1][2];
        double[] x = new double[]{this.x};
        double[] y = new double[]{this.y};
        // Fills d[0] with the device x and y of the user point.
        getAxis().mapUserToDevice(x[0], y[0], d[0]);

		draw.setNode(this);

		if(text != null) {
		    draw.startText();
			draw.drawText(text, d[0][0], d[0][1]);
			draw.endText();
		}
		Image image;
		if((image = getImage()) != null) {
			Component component = getComponent();
			// Width and height are -1 while the image size is unknown.
			int w = image.getWidth(component);
			int h = image.getHeight(component);

            draw.startImage();
            // Centers the image on the point: a 40x20 image at device (100, 50) is drawn from (80,
            // 40).
            draw.drawImage(image, d[0][0]-w/2, d[0][1]-h/2);
            draw.endImage();
		}
         
}

}
