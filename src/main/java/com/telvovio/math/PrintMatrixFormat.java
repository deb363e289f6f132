package com.telvovio.math;

import com.telvovio.Messages;

import java.text.NumberFormat;

/**
 * The format of the tables written by {@link PrintMatrix} and {@link PrintMatrixString}: the
 * number format and the column headings. By default numbers are written by
 * <code>Double.toString</code>, and rows and columns are numbered from 1.
 */
public class PrintMatrixFormat {

    private static final int check = Messages.check(1);

    private NumberFormat numberFormat;
    private String[] columnLabels;
    private boolean noColumnLabels;
    private int firstNumber = 1;

    /**
     * Sets the format of the numbers.
     */
    public void setNumberFormat(NumberFormat format) {
        this.numberFormat = format;
    }

    /**
     * Sets the headings of the columns, one for each column.
     */
    public void setColumnLabels(String[] labels) {
        this.columnLabels = labels.clone();
        this.noColumnLabels = false;
    }

    /**
     * Leaves out the row of column headings.
     */
    public void setNoColumnLabels() {
        this.noColumnLabels = true;
    }

    /**
     * Numbers the columns, and the rows, starting from the given number; this replaces any
     * column labels.
     */
    public void setFirstColumnNumber(int first) {
        this.firstNumber = first;
        this.columnLabels = null;
        this.noColumnLabels = false;
    }

    /** Returns the heading of column j, or null when headings are left out. */
    String columnLabel(int j) {
        if (noColumnLabels) {
            return null;
        }
        return columnLabels != null && j < columnLabels.length ? columnLabels[j] : String.valueOf(firstNumber + j);
    }

    /** Returns the label of row i. */
    String rowLabel(int i) {
        return String.valueOf(firstNumber + i);
    }

    /** Formats one number. */
    String format(double x) {
        return numberFormat == null ? Double.toString(x) : numberFormat.format(x);
    }
}
