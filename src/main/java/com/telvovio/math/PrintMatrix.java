package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Prints matrices as titled tables to standard output.
 */
public class PrintMatrix {

    private static final int check = Messages.check(1);

    private final String title;

    /**
     * @param title the title printed above each table
     */
    public PrintMatrix(String title) {
        this.title = title;
    }

    /**
     * Prints a matrix in the given format.
     */
    public void print(PrintMatrixFormat format, double[][] a) {
        PrintMatrixString table = new PrintMatrixString(title);
        table.print(format, a);
        System.out.print(table.getOutput());
    }
}
