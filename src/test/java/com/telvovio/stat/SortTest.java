/*
 * Checks sorting of values and of matrix rows: where NaN values go, the permutation that records
 * each output's source index, group counting on equal keys and the error for an out-of-range key
 * column.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SortTest {

    private static final double NAN = Double.NaN;

    @Test
    void nanValuesGoLastAndTheRestIsSorted() {
        double[] a = {3, NAN, 3, 6, 8, NAN, NAN};
        int[] perm = new int[7];
        Sort.ascending(a, perm);
        assertArrayEquals(new double[] {3, 3, 6, 8, NAN, NAN, NAN}, a);
        // Ties and NaNs keep their input order: the 3s come from 0 and 2, the NaNs from 1, 5, 6.
        assertArrayEquals(new int[] {0, 2, 3, 4, 1, 5, 6}, perm);
        double[] d = {5, 1, NAN, 4};
        Sort.descending(d, perm = new int[4]);
        // NaN also goes last in descending order.
        assertArrayEquals(new double[] {5, 4, 1, NAN}, d);
        assertArrayEquals(new int[] {0, 3, 1, 2}, perm);
        double[] all = {NAN, NAN};
        Sort.ascending(all, perm = new int[2]);
        assertArrayEquals(new int[] {0, 1}, perm);
    }

    @Test
    void rowsSortOnAnyKeyColumnsAndKeysAreLeftAlone() {
        double[][] x = {{1, 3, 0}, {2, 1, 9}, {0, 2, 9}};
        int[] keys = {1, 1, 0, 1};
        int[] perm = new int[3];
        Sort.ascending(x, keys, perm);
        // Column 1 holds 3, 1, 2, so rows 1, 2, 0 come out; repeated keys change nothing.
        assertArrayEquals(new int[] {1, 2, 0}, perm);
        assertArrayEquals(new int[] {1, 1, 0, 1}, keys);
        // Equal keys form groups: column 2 holds 0, 9, 9.
        int[] groups = new int[3];
        assertEquals(2, Sort.ascending(new double[][] {{1, 3, 0}, {2, 1, 9}, {0, 2, 9}}, new int[] {2}, perm, groups));
        // The groups array holds each group's size, 1 then 2, then zero; the return value is the
        // group count.
        assertArrayEquals(new int[] {1, 2, 0}, groups);
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> Sort.descending(new double[][] {{1, 2}}, new int[] {2}, new int[1]));
        assertEquals("keys[0] = 2; a key must be a column index from 0 to 2 - 1.", e.getMessage());
    }

    @Test
    void aRowWithANanKeyKeepsItsColumns() {
        double[][] x = {{0, 2, NAN}};
        Sort.ascending(x, new int[] {2}, new int[1]);
        // Sorting on a NaN key leaves the row's other values in place.
        assertArrayEquals(new double[] {0, 2, NAN}, x[0]);
    }
}
