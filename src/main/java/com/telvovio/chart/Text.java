package com.telvovio.chart;

import com.telvovio.Messages;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A string drawn by {@link Draw#drawText}, with its alignment and offset. Lines are separated by
 * "\n".
 */
public class Text implements Serializable {
    private static final long serialVersionUID = 2715931826384057623L;
    private static final int check = Messages.check(1);

    private String string;
    private int alignment;
    private double offset = 1.0;

    /**
     * Creates a text holding a string.
     * @param string the string
     */
    public Text(String string) {
        this.string = string;
    }

    /**
     * Creates a text from a pattern whose argument {0} is a value, as in "UCL = {0}".
     * @param format the pattern
     * @param value the value put in place of {0}
     */
    public Text(MessageFormat format, double value) {
        this(format.format(new Object[] {new Double(value)}));
    }

    /** Returns the string. */
    public String getString() {
        return string;
    }

    /** Sets the string. */
    public void setString(String string) {
        this.string = string;
    }

    /**
     * Returns the alignment, a sum of one ChartNode.TEXT_X_* and one TEXT_Y_* bit. Zero puts the
     * start of the baseline at the point.
     */
    public int getAlignment() {
        return alignment;
    }

    /** Sets the alignment the text is drawn with. */
    public void setDefaultAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** Returns the distance of the text from its point, in units of 0.007 of the screen width. */
    public double getOffset() {
        return offset;
    }

    /** Sets the distance of the text from its point. */
    public void setDefaultOffset(double offset) {
        this.offset = offset;
    }
}
