package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Operations on complex matrices.
 */
public class ComplexMatrix {

    private static final int check = Messages.check(1);

    private ComplexMatrix() {
    }

    /**
     * Returns the transpose of a matrix.
     *
     * @param a a rectangular Complex matrix
     * @return a new matrix whose element [j][i] is a[i][j]
     */
    public static Complex[][] transpose(Complex[][] a) {
        Complex[][] t = new Complex[a[0].length][a.length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[0].length; j++) {
                t[j][i] = a[i][j];
            }
        }
        return t;
    }
}
