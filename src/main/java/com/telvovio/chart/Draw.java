package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Drawing routines for the marks of a {@link ChartNode}.
 * Lines, markers, fills, text, images and error bars are drawn between
 * matching start and end calls.
 */

public class Draw {

	/** pi / 180.0 */
	protected static final double RADIAN = Math.PI / 180.0;

    private static final Rectangle UNBOUNDED_RECTANGLE = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    private final Rectangle initialClip;
    
    // drawing states
	protected static final int NONE = 0;

	protected static final int LINE = 1;

	protected static final int MARKER = 2;

	protected static final int FILL = 3;

	protected static final int TEXT = 4;

	protected static final int IMAGE = 5;

	protected static final int ERROR_BAR = 6;

	protected Graphics2D graphics;
	protected GeneralPath path;
	protected ChartNode node;
	protected int currentType;

	protected boolean haveLineProperties;
    protected Color lineColor;
    protected float lineWidth;
    protected float[] lineDashPattern;

    private int lastLineY;
	private int lastLineX; // last values of lineTo

	protected boolean haveMarkerProperties;
	protected Color markerColor;
	protected float markerSize;
	protected int markerType;
    protected float markerThickness;
    protected float[] markerDashPattern;

	protected boolean haveFillProperties;
	protected Color fillColor;
	protected Color fillOutlineColor;
	protected int fillType;
	protected int fillOutlineType;
	protected Paint fillPaint; // may be used with fill pattern

	protected boolean haveTextProperties;
	protected Font textFont;
	protected Color textColor;
	protected int textAngle;

    // scale factor for fonts, line widths and marker thickness
    protected float scaleFont = 1.0f;

	protected boolean haveImageProperties;
	protected Component imageObserver;

	protected boolean haveErrorBarProperties;

	// marker codes. Index by ChartNode.getMarkerType()

	// marker types drawn filled, using the outline of the preceding type
	private static final int FILLED_MARKER_MASK = (1 << 4) | (1 << 6) | (1 << 8) | (1 << 15);

	/**
	 * Index of the last entry in outline, which has 19 entries.
	 */
	protected static final int LAST = 18;

	// scale to appr. size factor =0.007

	protected static final float MARKER_SCALE = 0.007F;

	private static final float SIN_PI_OVER_8 = 0.38268343F;
	/**
	 * This equals (1 + SIN_PI_OVER_8) / 2, so the X strokes end at the midpoints of the octagon's
	 * slanted edges, for example (1, 0.383)-(0.383, 1).
	 */
	private static final float OCTAGON_INNER = 0.6913417F;
	private static final float COS_PI_OVER_4 = 0.70710677F;

	/**
	 * Each row is a polyline of x,y pairs on a unit radius that is scaled by the marker size. A
	 * row holding one value is a circle of that radius. A marker may combine several rows, such as
	 * a square followed by the two strokes of an X.
	 */
	protected static final float[][][] outline = {
		{	{ -1, 0, 1, 0 },
			{ 0, -1, 0, 1 } },
        { { -1, 0, 1, 0 },
          { 0, -1, 0, 1 },
          { -COS_PI_OVER_4, -COS_PI_OVER_4, COS_PI_OVER_4,
            COS_PI_OVER_4 },
          { COS_PI_OVER_4, -COS_PI_OVER_4, -COS_PI_OVER_4,
            COS_PI_OVER_4 } },
		{	{ -1, -1, 1, 1 },
			{ 1, -1, -1, 1 } },
		{	{ -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 } },
		null,
		{	{ -1, -1, 1, -1, 0, 1, -1, -1 } },
		null,
		{	{ -1, 0, 0, 1, 1, 0, 0, -1, -1, 0 } },
		null,
		{	{ -1, 0, 0, 1, 1, 0, 0, -1, -1, 0 },
			{ -1, 0, 1, 0 },
			{ 0, -1, 0, 1 } },
        { { -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 },
          { -1, -1, 1, 1 },
          { 1, -1, -1, 1 } },
        { { -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 },
          { -1, 0, 1, 0 },
          { 0, -1, 0, 1 } },
        { { 1, SIN_PI_OVER_8, SIN_PI_OVER_8, 1, -SIN_PI_OVER_8, 1, -1,
            SIN_PI_OVER_8, -1, -SIN_PI_OVER_8, -SIN_PI_OVER_8, -1,
            SIN_PI_OVER_8, -1, 1, -SIN_PI_OVER_8, 1, SIN_PI_OVER_8 },
          { -OCTAGON_INNER, -OCTAGON_INNER, OCTAGON_INNER, OCTAGON_INNER },
          { OCTAGON_INNER, -OCTAGON_INNER, -OCTAGON_INNER, OCTAGON_INNER } },
        { { 1, SIN_PI_OVER_8, SIN_PI_OVER_8, 1, -SIN_PI_OVER_8, 1, -1,
            SIN_PI_OVER_8, -1, -SIN_PI_OVER_8, -SIN_PI_OVER_8, -1,
            SIN_PI_OVER_8, -1, 1, -SIN_PI_OVER_8, 1, SIN_PI_OVER_8 },
          { -1, 0, 1, 0 },
          { 0, -1, 0, 1 } },
		{	{ 1 } },
		null,
		{	{ 1 },
			{ -COS_PI_OVER_4, -COS_PI_OVER_4, COS_PI_OVER_4,
			  COS_PI_OVER_4 },
			{ COS_PI_OVER_4, -COS_PI_OVER_4, -COS_PI_OVER_4,
			  COS_PI_OVER_4 } },
		{	{ 1 },
			{ -1, 0, 1, 0 },
			{ 0, -1, 0, 1 } },
        { { 1 },
          { .5f } }
	};

	/**
	 * Initialize this drawing object for the given graphics and a component.
	 * @param graphics the graphics to use
	 * @param dimension the size of this chart
	 */

	public Draw(Graphics graphics, Dimension dimension) {
        // The graphics must be a Graphics2D; otherwise this cast throws.
        this.graphics = (Graphics2D) graphics;

        // Use the initial clip if available; fall back to the bounds
        // of the chart when the graphics has no clip.
        final Rectangle initialClip = graphics.getClipBounds();
        // Without an existing clip, the chart's own size serves as the outer bound for every later
        // setClip.
        this.initialClip = (initialClip == null) ?
            new Rectangle(dimension.width, dimension.height) : initialClip;

        setNode(null);
    }

	/** Begin drawing process. */

	public void start(Chart chart) {}

	/** End drawing process. */

	public void stop() {}

	/**
	 * Set the scene graph node that contains all of the drawable mark
	 * information.
	 * @param node the node containing mark information
	 */

	public void setNode(ChartNode node) {

		this.node = node;

		// set unknown types

		currentType = NONE;

		// Each node reloads its line, marker, fill and text properties on the next start call. The
		// image and error-bar flags are cleared only by their own end calls.
		haveLineProperties = false;
		haveMarkerProperties = false;
		haveFillProperties = false;
		haveTextProperties = false;

		// RenderingHints

		if (node != null) {
			// setRenderingHints replaces all current hints with the node's map.
			Map map = (Map) node.getAttribute("RenderingHints");
			if (map != null) graphics.setRenderingHints(map);
		}

	}

    /** Sets the scale factor for enlarging or shrinking fonts. */
    public void setScaleFont(double scaleFont){
        // The scale takes effect on the next start call that reloads properties. It multiplies
        // line widths, marker thickness and font sizes.
        this.scaleFont = (float) scaleFont;
    }

    public double getScaleFont(){
        return this.scaleFont;
    }

	/**
     * Set clipping rectangle of graphics.
	 * @param rect the clipping rectangle (may be null)
	 */

	public void setClip(Rectangle rect) {
        if (rect == null)
            graphics.setClip(initialClip);
        else {
            // The clip is never allowed to extend past the clip the graphics had at construction.
            graphics.setClip(rect.intersection(initialClip));
        }
	}

    public Rectangle getClipBounds(){
        return graphics.getClipBounds();
    }

	/**
	 * Implements the translate method from Graphics.
	 * @see java.awt.Graphics#translate
	 */

	public void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/** This method is used to enforce protected order of calls. */
	protected void check(int type) {
		// Start calls require NONE, so drawing kinds cannot be nested. Each draw or end call must
		// follow its own start.
		if (currentType != type) {
			Messages.throwIllegalArgumentException("com.telvovio.chart", "Draw.OutOfOrder",
				new Object[] {new Integer(currentType), new Integer(type)});
		}
	}

	/**
	 * Converts scaled marker size to device units.
	 * (i.e., ChartNode.MARKER_SIZE)
	 */

	// Multiplies the marker size by 0.007 and then by the screen width, giving a float.
    public float getDeviceMarkerSize() {

        // For example, a marker size of 1 on a screen 500 wide gives 0.007 * 1 * 500 = 3.5 device
        // units.
        return (float) (MARKER_SCALE * node.getMarkerSize() *
                node.getScreenSize().width);

    }

	// Line drawing methods

	/** Start line drawing process. Example:
	 *  <pre>
	 *  draw.startLine();
	 *  draw.drawLine(x0, y0, x1, y1);
	 *  draw.endLine();
	 *  </pre>
	 */

	public void startLine() {

		check(NONE);

		// initialize line properties from node

		if (!haveLineProperties) {

			lineColor = node.getLineColor();
            lineWidth = (float) node.getLineWidth();
            // scale the line width
            lineWidth = lineWidth * scaleFont;

			double[] pattern = node.getLineDashPattern();
			if (pattern == null) {
				lineDashPattern = null;
			}
			else {
                lineDashPattern = new float[pattern.length];
				for (int i = 0; i < pattern.length; i++) {
					lineDashPattern[i] = (float) pattern[i];
				}
			}

			haveLineProperties = true;
		}

		if (currentType != LINE) {

			// set the color and style

			graphics.setColor(lineColor);

            // Solid lines use the default caps and joins, while dashed lines use round caps and
            // joins.
            final BasicStroke stroke = lineDashPattern == null ?
                    new BasicStroke(lineWidth) :
                    new BasicStroke(
                            lineWidth,
                            BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND,
                            10.0f, /* miterlimit */
                            lineDashPattern,
                            0.0f /* dash_phase */);

            path = new GeneralPath();
			graphics.setStroke(stroke);

			// clear structures

			currentType = LINE;

            lastLineX = -1;
            lastLineY = -1;

		}

	}

	/**
	 * Draw a line.
	 * @param x0 the x-component of the starting point
	 * @param y0 the y-component of the starting point
	 * @param x1 the x-component of the ending point
	 * @param y1 the y-component of the ending point
	 */

	public void drawLine(int x0, int y0, int x1, int y1) {

		check(LINE);
		graphics.drawLine(x0, y0, x1, y1);

	}

	public void drawArc(int x, int y, int width, int height, int angle, int range) {
		check(LINE);
		graphics.drawArc(x, y, width, height, angle, range);
	}

	/**
	 * End line drawing process. Draws queued segments.
	 * @see #startLine
	 */

	public void endLine() {

		check(LINE);

		// draw final line

		graphics.draw(path);
		haveLineProperties = false;

        // The stroke is reset only after wide or dashed lines, so later drawing does not inherit
        // them.
        if (lineWidth > 1.0f || lineDashPattern != null)
            graphics.setStroke(new BasicStroke(1.0f));

		// no lines remaining

		currentType = NONE;

	}

	// Marker drawing methods

	/** Start marker drawing process. Example:
	 *  <pre>
	 *  draw.startMarker();
	 *  draw.drawMarker(x0,y0);
	 *  draw.drawMarker(x1,y1);
	 *  draw.endMarker();
	 *  </pre>
	 */

	public void startMarker() {

		check(NONE);

		// initialize marker properties from node

		if (!haveMarkerProperties) {

			markerColor = node.getMarkerColor();
			markerType = node.getMarkerType();
			markerSize = getDeviceMarkerSize();

            markerThickness = (float) node.getMarkerThickness();
            // scale the marker thickness
            markerThickness = markerThickness * scaleFont;

            double[] pattern = node.getMarkerDashPattern();

            if (pattern == null) {
                markerDashPattern = null;
            }
            else {
                markerDashPattern = new float[pattern.length];
				for (int i = 0; i < pattern.length; i++) {
                    markerDashPattern[i] = (float) pattern[i];
				}
			}

			haveMarkerProperties = true;

		}

		if (currentType != MARKER) {

			// set the color and style

			graphics.setColor(markerColor);

               // Dashed marker strokes use bevel joins.
               final BasicStroke stroke = markerDashPattern == null ?
                  new BasicStroke(markerThickness) :
                  new BasicStroke(
                          markerThickness,
                          BasicStroke.CAP_ROUND,
                          BasicStroke.JOIN_BEVEL,
                          10.0f,
                          markerDashPattern,
                          0.0f);

            path = new GeneralPath();
			graphics.setStroke(stroke);

			// clear structures

			currentType = MARKER;

		}

	}

	/**
	 * Draw a marker. Does not call startMarker and endMarker.
	 * @param x the x-component of the center
	 * @param y the y-component of the center
	 * @see #startMarker
	 * @see #endMarker
	 */

	public void drawMarker(int x, int y) {

		check(MARKER);

		// Only marker types 4, 6, 8 and 15 are in the mask. They draw the outline of the type
		// before them, filled, which is why their own outline entries are null.
		int type = markerType;
		// Out-of-range types wrap around the table: 19 maps to 0, and -1 maps to 18.
		if (type < 0 || type >= outline.length) {
			type = type % outline.length;
			if (type < 0) type += outline.length;
		}
		boolean isFilledMarker = (FILLED_MARKER_MASK & (1 << type)) != 0;
		if (isFilledMarker) type--;

		drawMarkerShape(x, y, outline[type], isFilledMarker);
	}

	/**
	 * End marker drawing process. Draws queued line segments.
	 * @see #startMarker
	 */

	public void endMarker() {

		check(MARKER);
		graphics.draw(path);
		haveMarkerProperties = false;
		currentType = NONE;

	}

	// Fill point methods

	/**
	 * Start up the fill process.
	 */

	public void startFill() {
		check(NONE);

		if (!haveFillProperties) {

			fillType = node.getFillType();
			fillColor = node.getFillColor();
			fillOutlineType = node.getFillOutlineType();
			fillOutlineColor = node.getFillOutlineColor();
			fillPaint = node.getFillPaint();

			haveFillProperties = true;

		}

		currentType = FILL;

	}

	private void applyFillPaint(Shape shape) {
		Paint fillPaint = fillColor;
		switch (fillType) {
			// Type 2 builds a gradient over the shape's bounds. When a pair of equal colors is
			// found, the gradient runs top to bottom or left to right. When a pair of nulls is
			// found, it runs diagonally. If no case matches, the plain fill color is kept.
			case ChartNode.FILL_TYPE_GRADIENT:
				// gradient
				Rectangle bound = shape.getBounds();
				Color[] gradient = node.getGradient();
				if (gradient[0] != null && gradient[3] != null &&
						gradient[0].equals(gradient[1]) && gradient[3].equals(gradient[2])) {
					fillPaint = new GradientPaint(bound.x, bound.y, gradient[0], bound.x, bound.y + bound.height, gradient[3]);
				}
				else if (gradient[0] != null && gradient[1] != null &&
						gradient[0].equals(gradient[3]) && gradient[1].equals(gradient[2])) {
					fillPaint = new GradientPaint(bound.x, bound.y, gradient[0], bound.x + bound.width, bound.y, gradient[1]);
				}
				else if (gradient[1] == null && gradient[3] == null) {
					fillPaint = new GradientPaint(bound.x, bound.y + bound.height, gradient[0], bound.x + bound.width, bound.y, gradient[2]);
				}
				else if (gradient[0] == null && gradient[2] == null) {
					fillPaint = new GradientPaint(bound.x + bound.width, bound.y + bound.height, gradient[1],
							bound.x, bound.y, gradient[3]);
				}
				break;
			case ChartNode.FILL_TYPE_PAINT:
				// pattern
				if (this.fillPaint != null) fillPaint = this.fillPaint;
				break;
		}
		graphics.setPaint(fillPaint);
	}

	/**
	 * Draw a polygon and fill it with the fill color.
	 * @param X the x-components of the points
	 * @param Y the y-components of the points
	 * @param N the number of points
	 */

	public void fillPolygon(int[] X, int Y[], int N) {
		// The Polygon overload and fillRectangle do no order check of their own.
		check(FILL);
		fillPolygon(new Polygon(X, Y, N));
	}


	/**
	 * Draw a rectangle and fill it with the fill color.
	 * @param x0 the x-component of the upper-left corner
	 * @param y0 the y-component of the upper-left corner
	 * @param width the width of the rectangle (pixels)
	 * @param height the height of the rectangle (pixels)
	 */

	public void fillRectangle(int x0, int y0, int width, int height) {

		// A zero-width or zero-height rectangle would fill nothing, so it is drawn as a line in
		// the fill color instead. No outline is drawn for it.
		if (width == 0 || height == 0) {
			if (fillType != ChartNode.FILL_TYPE_NONE) {
				graphics.setColor(fillColor);
				graphics.drawLine(x0, y0, x0 + width, y0 + height);
			}
		}
		else {
			// fill with the fill paint

			Shape rect = new Rectangle(x0, y0, width, height);
			// Fill type 0 means no fill, and outline type 0 means no outline.
			if (fillType != ChartNode.FILL_TYPE_NONE) {
				applyFillPaint(rect);
				graphics.fill(rect);
			}

			// draw outline

			if (fillOutlineType != ChartNode.FILL_TYPE_NONE) {
				graphics.setColor(fillOutlineColor);
				graphics.draw(rect);
			}
		}

	}

	/**
	 * Draw a polygon and fill it with the fill color.
	 * @param poly the filled polygon to fill
	 */

	public void fillPolygon(Polygon poly) {

		// fill with the fill paint

		if (fillType != ChartNode.FILL_TYPE_NONE) {
			applyFillPaint(poly);
			graphics.fill(poly);
		}

		// draw outline

		if (fillOutlineType != ChartNode.FILL_TYPE_NONE) {
			graphics.setColor(fillOutlineColor);
			graphics.draw(poly);
		}
	}

	public void fillArc(int x, int y, int width, int height, int angle, int range) {
		check(FILL);
		// A full 360-degree arc is drawn OPEN so its outline has no radius line to the center. Any
		// other range is drawn as a pie slice.
		int arcType = (range == 360) ? Arc2D.OPEN : Arc2D.PIE;
		Arc2D arc = new Arc2D.Float(x, y, width, height, angle, range, arcType);

		// fill with the fill paint

		if (fillType != ChartNode.FILL_TYPE_NONE) {
			applyFillPaint(arc);
			graphics.fill(arc);
		}

		// draw outline

		if (fillOutlineType != ChartNode.FILL_TYPE_NONE) {
			graphics.setColor(fillOutlineColor);
			graphics.draw(arc);
		}
	}

	/**
	 * End the fill process.
	 */

	public void endFill() {
		check(FILL);
		haveFillProperties = false;
		currentType = NONE;
	}

	// Text methods

	/** Start the text drawing process. */

	public void startText() {

    check(NONE);

    // initialize text properties

		if (!haveTextProperties) {
			textColor = node.getTextColor();
			textFont = node.getFont();
            // scale the font
            if( scaleFont !=1.0f)
            {
                // For example, a 12-point font with a scale of 1.5 becomes 18 points.
                float newFontSize = scaleFont * textFont.getSize();
                textFont = textFont.deriveFont(newFontSize);
            }
			textAngle = node.getTextAngle();
			haveTextProperties = true;
		}

		if (currentType != TEXT) {
			graphics.setFont(textFont);
			graphics.setColor(textColor);
			currentType = TEXT;
		}

	}

	/**
	 * Draw text at given position.
	 * @param text the text string
	 * @param x0 the x-component
	 * @param y0 the y-component
	 */

	public Dimension drawText(Text text, int x0, int y0) {

		return drawText(text, x0, y0, false);

	}

	protected Dimension getSize(Text text) {
		// check for multi-lines of text

		FontMetrics fm = graphics.getFontMetrics();

		double width = 0.0;
		double height = 0.0;

		StringTokenizer tokens = new StringTokenizer(text.getString(), "\n");
		int nTokens = tokens.countTokens();
		// Each line counts its ascent, and each gap between lines adds a descent. For example,
		// three lines with ascent 10 and descent 3 give 36. StringTokenizer skips empty lines, and
		// an empty string gives zero tokens, so height becomes minus the descent.
		height = nTokens * fm.getAscent() +
				(nTokens - 1) * fm.getDescent();

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			int w = fm.stringWidth(token);
			width = Math.max(width, w);
		}

		return new Dimension((int) Math.round(width), (int) Math.round(height));

	}


	protected Dimension drawText(Text text, int x0, int y0, boolean getSize) {

		Dimension d = getSize(text);
		int width = d.width;
		int height = d.height;

		// make box

		double cosine = Math.cos(RADIAN * textAngle);
		double sine = Math.sin(RADIAN * textAngle);

		// This is the bounding box of the rotated text. For example, 100x20 text at 90 degrees
		// gives xBound 20 and yBound 100.
		int xBound = (int) Math.round(width * Math.abs(cosine) + height * Math.abs(sine));
		int yBound = (int) Math.round(width * Math.abs(sine) + height * Math.abs(cosine));
		Dimension bound = new Dimension(xBound, yBound);
		// With getSize set, only the rotated box is measured and nothing is drawn.
		if (getSize) return bound;

		// basic offset

		double offsetScaled = MARKER_SCALE * node.getScreenSize().width;
        if (ChartNode.isBitSet(node.getDataType(), ChartNode.DATA_TYPE_MARKER)) {
            // When bit 2 of the data type is set, the offset grows with the marker size. For
            // example, with a base of 3.5, an offset of 2 and a marker size of 3, this gives 3.5 *
            // (1 + 1 * 3) = 14. Without the bit it gives 3.5 * 2 = 7.
            offsetScaled *= (1.0 + (text.getOffset() - 1.0) * node.getMarkerSize());
        }
        else {
            offsetScaled *= text.getOffset();
        }
		int offset = (int) Math.round(offsetScaled);

		// horizontal

		int alignment = text.getAlignment();
		// Bit 4 puts the box left of the point, bit 2 centers it, and bit 1 puts it right of the
		// point. Only the first matching bit is used.
		if (ChartNode.isBitSet(alignment, ChartNode.TEXT_X_RIGHT)) {
			x0 = x0 - (xBound + offset);
		}
		else if (ChartNode.isBitSet(alignment, ChartNode.TEXT_X_CENTER)) {
			x0 = x0 - xBound / 2;
		}
		else if (ChartNode.isBitSet(alignment, ChartNode.TEXT_X_LEFT)) {
			x0 = x0 + offset;
		}

		// vertical

		if (ChartNode.isBitSet(alignment, ChartNode.TEXT_Y_TOP)) {
			y0 = y0 + (yBound + offset);
		}
		else if (ChartNode.isBitSet(alignment, ChartNode.TEXT_Y_CENTER)) {
			y0 = y0 + yBound / 2;
		}
		else if (ChartNode.isBitSet(alignment, ChartNode.TEXT_Y_BOTTOM)) {
			y0 = y0 - offset;
		}

		// shift


		if (sine >= 0.0) {
			if (cosine >= 0.0) {
				x0 += (int) (height * sine);
			}
			else {
				x0 += xBound;
				y0 += (int) (height * cosine);
			}
		}
		else {
			if (cosine <= 0.0) {
				x0 += (int) (xBound + height * sine);
				y0 -= yBound;
			}
			else {
				y0 -= (int) (yBound - height * cosine);
			}
		}

		drawRotatedText(text, x0, y0, textAngle);

		return bound;

	}

	protected void drawRotatedText(Text text, int x0, int y0, float angle) {

		graphics.translate(x0, y0);
		// The angle is negated because textAngle turns counterclockwise, while a positive
		// Graphics2D rotation turns clockwise on a y-down screen. The rotation and translation are
		// undone in reverse order to restore the transform.
		graphics.rotate(-RADIAN * angle);

		drawText(graphics, text);

		graphics.rotate(RADIAN * angle);
		graphics.translate(-x0, -y0);

	}

	protected void drawText(Graphics graphics, Text text) {

		// draw text
		FontMetrics fm = graphics.getFontMetrics();

		StringTokenizer tokens = new StringTokenizer(text.getString(), "\n");
		// The first line starts above the origin so the last line sits on baseline 0. For example,
		// three lines with height 15 are drawn at -30, -15 and 0.
		int y = -(tokens.countTokens() - 1) * fm.getHeight();

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			graphics.drawString(token, 0, y);
			y += fm.getHeight();
		}

	}

	/**
	 * End the text drawing process.
	 */

	public void endText() {

		check(TEXT);

		haveTextProperties = false;
		currentType = NONE;
	}

	// Image methods

	public void startImage() {

		check(NONE);

		if (!haveImageProperties) {
			imageObserver = node.getComponent();
			haveImageProperties = true;
		}

		currentType = IMAGE;

	}

	public void drawImage(Image image, int x, int y) {

		check(IMAGE);

		// explicitly clip tiled and background images

        Rectangle clip = getClipBounds();
        if (clip != null) {
            int w = image.getWidth(imageObserver);
            int h = image.getHeight(imageObserver);
            // An image is skipped when its center lies outside the clip. Otherwise it is drawn
            // against the initial clip so tiles at the edge stay whole, and the clip is then
            // restored.
            if (!clip.contains(x + w / 2, y + h / 2)) return;

            // remember the clip and reset to the initial clip
            setClip(null);
        }

        graphics.drawImage(image, x, y, imageObserver);

        if (clip != null) setClip(clip);

	}

	public void endImage() {

		check(IMAGE);
		haveImageProperties = false;
		currentType = NONE;

	}

	// ErrorBar methods

	public void startErrorBar() {
		check(NONE);

		if (!haveErrorBarProperties) {
			// Error bars share the marker color and size fields with marker drawing.
			markerColor = node.getMarkerColor();
			markerSize = getDeviceMarkerSize();
			haveErrorBarProperties = true;
		}

		if (currentType != ERROR_BAR) {
			graphics.setColor(markerColor);
			currentType = ERROR_BAR;
		}

	}

	public void drawErrorBar(int x0, int y0, int x1, int y1, int type) {
		check(ERROR_BAR);
        graphics.drawLine(x0, y0, x1, y1);

		// Bit 1 caps the start point and bit 2 caps the end point. Caps are drawn only on vertical
		// or horizontal bars, perpendicular to the bar and 2s long.
		boolean left = (type & 1) != 0;
		boolean right = (type & 2) != 0;
		if (markerSize > 0 && (left || right)) {
            // Caps are tested against the clip by their end point and then drawn against the
            // initial clip so they are not cut. The clip is restored afterward.
            Rectangle clip = getClipBounds();
            if (clip != null) {
                setClip(null);
            }
			int s = Math.round(markerSize);
			if (x0 == x1 ) {
				if (left && (clip == null || clip.contains(x0, y0))) graphics.drawLine(x0 - s, y0, x1 + s, y0);
				if (right && (clip == null || clip.contains(x0, y1))) graphics.drawLine(x0 - s, y1, x1 + s, y1);
			}
			else if (y0 == y1) {
				if (left && (clip == null || clip.contains(x0, y0))) graphics.drawLine(x0, y0 - s, x0, y1 + s);
				if (right && (clip == null || clip.contains(x1, y0))) graphics.drawLine(x1, y0 - s, x1, y1 + s);
			}
            if (clip != null) setClip(clip);
		}
	}

	public void endErrorBar() {
		check(ERROR_BAR);
		haveErrorBarProperties = false;
		currentType = NONE;
	}

	// unit radius
	private void drawMarkerShape(int x0, int y0, float[][] coords, boolean isFilledMarker) {
        Rectangle clip = getClipBounds();
        if (clip != null) {
            // Markers whose center lies outside the clip are skipped. The others are drawn against
            // the initial clip so they are not cut at the plot edge. The clip is restored at the
            // end.
            if (!clip.contains(x0, y0)) return;
            setClip(null);
        }
        for (int shape = 0; shape < coords.length; shape++) {
			float array[] = coords[shape];
			if (array.length == 1) {
				// The value is a radius, so the diameter is doubled. For example, a marker size of
				// 10 and a value of 0.5 give w = 10.
				int w = 2 * Math.round(array[0] * markerSize);
				int x = x0 - w / 2;
				int y = y0 - w / 2;
				if (isFilledMarker) {
                    graphics.fillOval(x, y, w, w);
				}
				else
				{
                    graphics.drawOval(x, y, w, w);
				}
			}
				else {
				int[] x = new int[array.length / 2];
				int[] y = new int[array.length / 2];
				x[0] = x0 + Math.round(markerSize * array[0]);
				// Y is subtracted because screen y grows downward while the table's y grows
				// upward.
				y[0] = y0 - Math.round(markerSize * array[1]);
				for (int i = 1; i < array.length / 2; i++) {
					x[i] = x0 + Math.round(markerSize * array[2 * i]);
					y[i] = y0 - Math.round(markerSize * array[2 * i + 1]);
				}
				if (isFilledMarker) {
					// The outline is drawn in the same color after the fill so the edge pixels are
					// covered as well.
					graphics.fillPolygon(x, y, x.length);
                    graphics.drawPolygon(x, y, x.length);
				}
                else {
                    // Unfilled rows are joined point to point, so a four-value row gives a single
                    // segment.
                    for (int i = 1; i < x.length; i++) {
                        graphics.drawLine(x[i - 1], y[i - 1], x[i], y[i]);
                    }
                }
			}
		}
        if (clip != null) setClip(clip);
    }

}
