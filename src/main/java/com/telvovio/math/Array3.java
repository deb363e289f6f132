/*
 * Views a flat double array, stored without copying, as a three-dimensional block where k varies
 * fastest, then j, then i.
 */
package com.telvovio.math;

import com.telvovio.Messages;

public final class Array3 {
    private static final int check = Messages.check(1);
    private double[] a;
    private int dim1;
    private int dim2;

    public Array3(double[] a, int n1, int n2) {
        this.a = a;
        this.dim1 = n1;
        // dim1 is the stride of j and dim2 = n1*n2 the stride of i; with n1 4 and n2 3, (1, 2, 3)
        // maps to 12+8+3 = 23.
        dim2 = n1 * n2;
    }

    public final double get(int i, int j, int k) {
        return a[i * dim2 + j * dim1 + k];
    }

    public final void set(int i, int j, int k, double value) {
        a[i * dim2 + j * dim1 + k] = value;
    }

    public final void plusEqual(int i, int j, int k, double value) {
        a[i * dim2 + j * dim1 + k] += value;
    }
}
