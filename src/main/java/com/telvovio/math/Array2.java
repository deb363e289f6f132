/*
 * Views a flat double array, stored without copying, as a row-major grid where (i, j) maps to
 * index i*dim+j, so writes reach the caller's array.
 */
package com.telvovio.math;

import com.telvovio.Messages;

public final class Array2 {
    private static final int check = Messages.check(1);
    private double[] a;
    private int dim;

    public Array2(double[] a, int dim) {
        this.a = a;
        this.dim = dim;
    }

    public final double get(int i, int j) {
        // With dim 3, (1, 2) reads index 5; j is not checked against dim, only the backing array's
        // length bounds the index.
        return a[i * dim + j];
    }

    public final void set(int i, int j, double value) {
        a[i * dim + j] = value;
    }

    public final void plusEqual(int i, int j, double value) {
        a[i * dim + j] += value;
    }

    public final void overEqual(int i, int j, double value) {
        a[i * dim + j] /= value;
    }
}
