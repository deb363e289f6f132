package com.telvovio.datamining.neural;

/**
 * Encodes class labels 1, 2, ..., nCategories as 0/1 indicator vectors.
 */
public class UnsupervisedNominalFilter {
    private static final int check = com.telvovio.Messages.check(1);
    private int nCategories;

    /**
     * @param nCategories the number of categories
     */
    public UnsupervisedNominalFilter(int nCategories) {
        this.nCategories = nCategories;
    }

    /**
     * Returns the indicator rows of the labels: label k has its 1 in column k-1.
     *
     * @param y the labels, each in 1..nCategories
     * @return an array y.length by nCategories of 0 and 1
     */
    public int[][] encode(int[] y) {
        int[][] z = new int[y.length][nCategories];
        for (int i = 0; i < y.length; i++) {
            z[i][y[i] - 1] = 1;
        }
        return z;
    }
}
