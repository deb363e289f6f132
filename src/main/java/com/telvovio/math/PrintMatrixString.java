package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Writes matrices and vectors as titled tables into a string.
 */
public class PrintMatrixString {

    private static final int check = Messages.check(1);

    /** Matrix type that writes every element (the default). */
    public static final int FULL = 0;
    /** Matrix type that writes only the upper triangle, for a symmetric matrix. */
    public static final int UPPER_TRIANGULAR = 1;

    private final String title;
    private int matrixType = FULL;
    private final StringBuilder output = new StringBuilder();

    /**
     * @param title the title written above each table
     */
    public PrintMatrixString(String title) {
        this.title = title;
    }

    /**
     * Sets the matrix type, {@link #FULL} or {@link #UPPER_TRIANGULAR}.
     */
    public void setMatrixType(int type) {
        this.matrixType = type;
    }

    /**
     * Writes a matrix.
     */
    public void print(PrintMatrixFormat format, double[][] a) {
        String[][] cells = new String[a.length][];
        for (int i = 0; i < a.length; i++) {
            cells[i] = new String[a[i].length];
            for (int j = 0; j < a[i].length; j++) {
                cells[i][j] = matrixType == UPPER_TRIANGULAR && j < i ? "" : format.format(a[i][j]);
            }
        }
        write(format, cells);
    }

    /**
     * Writes a vector as a column.
     */
    public void print(PrintMatrixFormat format, double[] a) {
        String[][] cells = new String[a.length][];
        for (int i = 0; i < a.length; i++) {
            cells[i] = new String[] {format.format(a[i])};
        }
        write(format, cells);
    }

    /**
     * Writes an int vector as a column.
     */
    public void print(PrintMatrixFormat format, int[] a) {
        String[][] cells = new String[a.length][];
        for (int i = 0; i < a.length; i++) {
            cells[i] = new String[] {Integer.toString(a[i])};
        }
        write(format, cells);
    }

    /**
     * Returns everything written so far.
     */
    public String getOutput() {
        return output.toString();
    }

    /** Writes the title, the column headings and the rows, each column right-aligned. */
    private void write(PrintMatrixFormat format, String[][] cells) {
        int ncol = 0;
        int labelWidth = 0;
        for (int i = 0; i < cells.length; i++) {
            ncol = Math.max(ncol, cells[i].length);
            labelWidth = Math.max(labelWidth, format.rowLabel(i).length());
        }
        int[] width = new int[ncol];
        for (int j = 0; j < ncol; j++) {
            String label = format.columnLabel(j);
            width[j] = label == null ? 0 : label.length();
            for (String[] row : cells) {
                width[j] = Math.max(width[j], j < row.length ? row[j].length() : 0);
            }
        }
        String nl = System.lineSeparator();
        output.append(title).append(nl);
        if (format.columnLabel(0) != null) {
            output.append(" ".repeat(labelWidth));
            for (int j = 0; j < ncol; j++) {
                output.append(pad(format.columnLabel(j), width[j] + 2));
            }
            output.append(nl);
        }
        for (int i = 0; i < cells.length; i++) {
            output.append(pad(format.rowLabel(i), labelWidth));
            for (int j = 0; j < cells[i].length; j++) {
                output.append(pad(cells[i][j], width[j] + 2));
            }
            output.append(nl);
        }
    }

    private static String pad(String s, int width) {
        return " ".repeat(Math.max(0, width - s.length())) + s;
    }
}
