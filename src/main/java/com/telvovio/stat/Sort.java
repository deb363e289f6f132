package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import java.util.Arrays;

/**
 * Class for sorting numeric arrays into various orders.
 */
public class Sort  {

    private static final int check = Messages.check(1);

    /**
      * Sort a single array in descending order.
      *
      * @param  a double array containing the data to be sorted.
      * @param ipvt  an int array of the same length as <code>a</code>.  On return it holds
      *     the original (0-based) positions of the sorted elements.
      */
    public static void descending(double[] a, int[] ipvt) {
        // An empty array returns at once. Otherwise ipvt must have a.length entries; its incoming
        // contents are ignored because the sorter clears it before use.
        if (a.length == 0) {
            return;
        }
        else {
            descending1d(a, 1, ipvt);
        }
    }

    /**
      * Sort a single array in ascending order.
      *
      * @param  a double array containing the data to be sorted.
      * @param ipvt  an int array of the same length as <code>a</code>.  On return it holds
      *     the original (0-based) positions of the sorted elements.
      */
    public static void ascending(double[] a, int[] ipvt) {
        if (a.length == 0) {
            return;
        }
        else {
            ascending1d(a, 1, ipvt);
        }
    }

    /**
     * Sorts <code>al</code> in ascending order and applies the same
     * exchanges to <code>ipvt</code>.
     */
    private static void ascendingWithPermutation(double[] al, int[] ipvt) {

        if (al.length == 0) {
            return;
        }
        int nd_end = 11;        //Max size of partition for quick sort;
        int[] ist = new int[21];   //stack of partition beginnings
        int[] ind = new int[21];   //stack of partition endings
        int n = al.length;

        //  Initialize for top level processing.

        ist[0] = 0;
        ind[0] = n - 1;
        // Pivot position as a fraction of the partition. Each new partition at index 0 adds
        // 0.0390625 until f passes 0.5898437, then subtracts 0.21875. From 0.375 it runs
        // 0.4140625, 0.453125, 0.4921875, 0.53125, 0.5703125, 0.609375, then back to 0.390625.
        double f = 0.375;  //fraction  of partition
        int itop = 1;  //pointer to top of stack of partitions

        //  Get the next partition to be processed from the
        //  stack of partitions to do.

        while (itop != -1) {
            // Pops the next pending partition. itop reaching -1 means the stack is empty, and the
            // outer loop ends.
            if (--itop != -1) {
                int ibeg = ist[itop];
                int iend = ind[itop];

                while (true) {
                    // Only a partition that starts at index 0 is split here. Any other popped
                    // partition goes straight to insertion sort, which relies on al[ibeg - 1]
                    // being no larger than any element in that partition; partitioning leaves
                    // exactly that.
                    if (ibeg == 0) {
                        if (ibeg == iend) {
                            break;
                        }

                        //  Partition the current partition.
                        //  Get partitioning element.

                        if (f <= 0.5898437) {
                            f = f + 0.0390625;
                        }
                        else {
                            f = f - 0.21875;
                        }

                        do {
                            int i = ibeg;
                            // Example: ibeg = 0, iend = 100 and f = 0.4140625 give k = 41.
                            int k = (int) (ibeg + (iend - ibeg) * f);
                            double t = al[k];
                            int ipv = ipvt[k];
                            // Median of three on positions ibeg, k and iend. Afterwards al[ibeg]
                            // <= t <= al[iend], so those two ends stop the scans below without
                            // bounds checks. t and ipv are reloaded after each exchange because
                            // position k then holds a different element.
                            if (al[ibeg] > t) {
                                al[k] = al[ibeg];
                                al[ibeg] = t;
                                t = al[k];

                                ipvt[k] = ipvt[ibeg];
                                ipvt[ibeg] = ipv;

                                ipv = ipvt[k];
                            }
                            int j = iend;
                            if (al[iend] < t) {
                                al[k] = al[iend];
                                al[iend] = t;
                                t = al[k];

                                ipvt[k] = ipvt[iend];
                                ipvt[iend] = ipv;

                                ipv = ipvt[k];

                                if (al[ibeg] > t) {
                                    al[k] = al[ibeg];
                                    al[ibeg] = t;
                                    t = al[k];

                                    ipvt[k] = ipvt[ibeg];
                                    ipvt[ibeg] = ipv;
                                }
                            }

                            j--;
                            // j stops at an element <= t, and i stops at an element >= t.
                            while (al[j] > t) {
                                j--;
                            }
                            i++;
                            while (al[i] < t) {
                                i++;
                            }
                            while (i <= j) {
                                // Equal elements are not exchanged, which also keeps their ipvt
                                // entries where they are.
                                if (al[j] != al[i]) {
                                    double temp = al[j];
                                    al[j] = al[i];
                                    al[i] = temp;
                                    int itemp = ipvt[j];
                                    ipvt[j] = ipvt[i];
                                    ipvt[i] = itemp;
                                }
                                j--;
                                while (al[j] > t) {
                                    j--;
                                }
                                i++;
                                while (al[i] < t) {
                                    i++;
                                }
                            }

                            //  Partition completed, decide on which end to process.

                            if (j - ibeg <= iend - i) {
                                ist[itop] = i;
                                ind[itop] = iend;
                                iend = j;
                                itop += 1;
                            }
                            else {
                                ist[itop] = ibeg;
                                ind[itop] = j;
                                ibeg = i;
                                itop += 1;
                            }
                        } while (iend - ibeg >= nd_end);
                        // Leaving the loop means the kept part has fewer than 12 elements. If it
                        // still starts at index 0 it goes back to be partitioned again; otherwise
                        // it falls through to insertion sort.
                        if (ibeg == 0) {
                            continue;
                        }
                    }

                    //  Sort using insertion sort algorithm.

                    ibeg -= 1;
                    // Insertion sort over ibeg..iend. The inner loop on t < al[i] has no lower
                    // bound; al[ibeg - 1] is no larger than any element here and stops it.
                    while (++ibeg != iend) {
                        double t = al[ibeg + 1];
                        int ipv = ipvt[ibeg + 1];
                        if (al[ibeg] > t) {
                            int i = ibeg;
                            al[i + 1] = al[i];
                            ipvt[i + 1] = ipvt[i];
                            i -= 1;
                            while (t < al[i]) {
                                al[i + 1] = al[i];
                                ipvt[i + 1] = ipvt[i];
                                i -= 1;
                            }
                            al[i + 1] = t;
                            ipvt[i + 1] = ipv;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
      * Sort a single int array in ascending order and apply the same
      * exchanges to a companion array.
      *
      * @param  a int array containing the data to be sorted.
      * @param ipvt  an int array that is permuted in the same way as <code>a</code>.
      */
    public static void ascending(int[] a, int[] ipvt) {

        // Same algorithm as ascendingWithPermutation, on int values. ipvt is not reset: each incoming value
        // moves with its element. So ipvt needs at least a.length entries and must start as 0, 1,
        // ..., n - 1 to end as original positions.
        if (a.length == 0) {
            return;
        }

        int nd_end = 11;        //Max size of partition for quick sort;
        int[] ist = new int[21];   //stack of partition beginnings
        int[] ind = new int[21];   //stack of partition endings
        int n = a.length;

        //  Initialize for top level processing.

        ist[0] = 0;
        ind[0] = n - 1;
        double f = 0.375;
        int itop = 1;  //pointer to top of stack of partitions

        //  Get the next partition to be processed from the
        //  stack of partitions to do.

        while (itop != -1) {
            if (--itop != -1) {
                int ibeg = ist[itop];
                int iend = ind[itop];

                while (true) {
                    if (ibeg == 0) {
                        if (ibeg == iend) {
                            break;
                        }

                        if (f <= 0.5898437) {
                            f = f + 0.0390625;
                        }
                        else {
                            f = f - 0.21875;
                        }

                        do {
                            int i = ibeg;
                            int k = (int) (ibeg + (iend - ibeg) * f);
                            int t = a[k];
                            int ipv = ipvt[k];
                            if (a[ibeg] > t) {
                                a[k] = a[ibeg];
                                a[ibeg] = t;
                                t = a[k];

                                ipvt[k] = ipvt[ibeg];
                                ipvt[ibeg] = ipv;

                                ipv = ipvt[k];
                            }
                            int j = iend;
                            if (a[iend] < t) {
                                a[k] = a[iend];
                                a[iend] = t;
                                t = a[k];

                                ipvt[k] = ipvt[iend];
                                ipvt[iend] = ipv;

                                ipv = ipvt[k];

                                if (a[ibeg] > t) {
                                    a[k] = a[ibeg];
                                    a[ibeg] = t;
                                    t = a[k];

                                    ipvt[k] = ipvt[ibeg];
                                    ipvt[ibeg] = ipv;
                                }
                            }

                            j--;
                            while (a[j] > t) {
                                j--;
                            }
                            i++;
                            while (a[i] < t) {
                                i++;
                            }
                            while (i <= j) {
                                if (a[j] != a[i]) {
                                    int temp = a[j];
                                    a[j] = a[i];
                                    a[i] = temp;
                                    int itemp = ipvt[j];
                                    ipvt[j] = ipvt[i];
                                    ipvt[i] = itemp;
                                }
                                j--;
                                while (a[j] > t) {
                                    j--;
                                }
                                i++;
                                while (a[i] < t) {
                                    i++;
                                }
                            }

                            //  Partition completed, decide on which end to process.

                            if (j - ibeg <= iend - i) {
                                ist[itop] = i;
                                ind[itop] = iend;
                                iend = j;
                                itop += 1;
                            }
                            else {
                                ist[itop] = ibeg;
                                ind[itop] = j;
                                ibeg = i;
                                itop += 1;
                            }
                        } while (iend - ibeg >= nd_end);
                        if (ibeg == 0) {
                            continue;
                        }
                    }

                    //  Sort using insertion sort algorithm.

                    ibeg -= 1;
                    while (++ibeg != iend) {
                        int t = a[ibeg + 1];
                        int ipv = ipvt[ibeg + 1];
                        if (a[ibeg] > t) {
                            int i = ibeg;
                            a[i + 1] = a[i];
                            ipvt[i + 1] = ipvt[i];
                            i -= 1;
                            while (t < a[i]) {
                                a[i + 1] = a[i];
                                ipvt[i + 1] = ipvt[i];
                                i -= 1;
                            }
                            a[i + 1] = t;
                            ipvt[i + 1] = ipv;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
      * Sort a single array in descending order.
      * After return, the array is sorted.
      *
      * @param  a double array containing the data to be sorted.
      */
    public static void  descending(double[] a) {
        if (a.length == 0) {
            return;
        }
        else {
            descending1d(a, 1);
        }
    }

    /**
      * Sort a single array in ascending order.
      * After return, the array is sorted.
      *
      * @param  a double array containing the data to be sorted.
      */
    public static void ascending(double[] a) {
        if (a.length == 0) {
            return;
        }
        else {
            ascending1d(a, 1);
        }
    }

    /**
      * Sort a single int array in ascending order.
      * After return, the array is sorted.
      *
      * @param  a int array containing the data to be sorted.
      */
    public static void ascending(int[] a) {

        // Same algorithm as ascendingWithPermutation, without a companion array. l_ds2owr uses it to order the
        // marked column numbers.
        if (a.length == 0) {
            return;
        }

        int nd_end = 11;        //Max size of partition for quick sort;
        int[] ist = new int[21];   //stack of partition beginnings
        int[] ind = new int[21];   //stack of partition endings
        int n = a.length;

        //  Initialize for top level processing.

        ist[0] = 0;
        ind[0] = n - 1;
        double f = 0.375;
        int itop = 1;  //pointer to top of stack of partitions

        //  Get the next partition to be processed from the
        //  stack of partitions to do.

        while (itop != -1) {
            if (--itop != -1) {
                int ibeg = ist[itop];
                int iend = ind[itop];

                while (true) {
                    if (ibeg == 0) {
                        if (ibeg == iend) {
                            break;
                        }

                        if (f <= 0.5898437) {
                            f = f + 0.0390625;
                        }
                        else {
                            f = f - 0.21875;
                        }

                        do {
                            int i = ibeg;
                            int k = (int) (ibeg + (iend - ibeg) * f);
                            int t = a[k];
                            if (a[ibeg] > t) {
                                a[k] = a[ibeg];
                                a[ibeg] = t;
                                t = a[k];
                            }
                            int j = iend;
                            if (a[iend] < t) {
                                a[k] = a[iend];
                                a[iend] = t;
                                t = a[k];

                                if (a[ibeg] > t) {
                                    a[k] = a[ibeg];
                                    a[ibeg] = t;
                                    t = a[k];
                                }
                            }

                            j--;
                            while (a[j] > t) {
                                j--;
                            }
                            i++;
                            while (a[i] < t) {
                                i++;
                            }
                            while (i <= j) {
                                if (a[j] != a[i]) {
                                    int temp = a[j];
                                    a[j] = a[i];
                                    a[i] = temp;
                                }
                                j--;
                                while (a[j] > t) {
                                    j--;
                                }
                                i++;
                                while (a[i] < t) {
                                    i++;
                                }
                            }

                            //  Partition completed, decide on which end to process.

                            if (j - ibeg <= iend - i) {
                                ist[itop] = i;
                                ind[itop] = iend;
                                iend = j;
                                itop += 1;
                            }
                            else {
                                ist[itop] = ibeg;
                                ind[itop] = j;
                                ibeg = i;
                                itop += 1;
                            }
                        } while (iend - ibeg >= nd_end);
                        if (ibeg == 0) {
                            continue;
                        }
                    }

                    //  Sort using insertion sort algorithm.

                    ibeg -= 1;
                    while (++ibeg != iend) {
                        int t = a[ibeg + 1];
                        if (a[ibeg] > t) {
                            int i = ibeg;
                            a[i + 1] = a[i];
                            i -= 1;
                            while (t < a[i]) {
                                a[i + 1] = a[i];
                                i -= 1;
                            }
                            a[i + 1] = t;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
      * Sort a single int array in descending order.
      * After return, the array is sorted.
      *
      * @param  a int array containing the data to be sorted.
      */
    public static void descending(int[] a) {
        ascending(a);
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }


    /**
      * Sort the rows of a 2D array in descending order on the first
      * <code>numKeys</code> columns.
      *
      * @param  data double array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param numKeys  int; sort by the first numKeys columns.
      */
    public static void descending(double[][] data, int numKeys) {
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        descending(data, numKeys, perm);
    }

    /**
      * Sort the rows of a 2D array in descending order on the given key columns.
      *
      * @param  data double array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param keys  int array of (0-based) key columns, most significant first.
      */
    public static void descending(double[][] data, int[] keys) {
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        int numKeys = keys.length;
        descending(data, keys, perm);
    }

    /**
      * Sort the rows of a 2D array in descending order on the first
      * <code>numKeys</code> columns and compute the permutation vector.
      *
      * @param data array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param numKeys  int containing the number of keys to sort by.
      * @param perm  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) row indices of the sorted rows.
      */
    public static void descending(double[][] data, int numKeys, int[] perm) {
        // Uses the leading numKeys columns as keys, column 0 most significant.
        int[] keys = new int[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keys[i] = i;
        }
        descending(data, keys, perm);
    }

    /**
      * Sort the rows of a 2D array in descending order on the given key columns
      * and compute the permutation vector.
      *
      * @param data double array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param keys  int array of (0-based) key columns, most significant first.
      * @param perm  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) row indices of the sorted rows.
      */
    public static void descending(double[][] data, int[] keys, int[] perm) {

        if (data.length == 0) {
            return;
        }

        // mode 1 makes l_ds2owr sort ascending and then reverse the result.
        int mode = 1;
        int icomp = 0;
        // The distinct keys, as the 1-based column numbers l_ds2owr expects; keys is left as it is.
        keys = columnKeys(keys, data[0].length);
        int m = keys.length;
        int ldwv = data.length;
        int ld = data[0].length;
        // An empty data array returns before data[0] is read. Every row needs at
        // least as many entries as row 0.
        if (perm.length != data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpermTooSmall",
                new Object[] {new Integer(perm.length), new Integer(data.length)});
        }

        SortData sd = new SortData();
        // perm's incoming contents are ignored. l_ds2owr fills it with the 0-based original row of
        // each sorted row.
        sd.l_ds2owr(data, ldwv, m, keys, icomp, mode, perm);
    }

    /**
      * Sort the rows of a 2D array in ascending order on the given key columns,
      * compute the permutation vector and count the groups of equal keys.
      *
      * @param data array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param keys  int array of (0-based) key columns, most significant first.
      * @param  perm  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) row indices of the sorted rows.
      *  @param numGroups  int array receiving the number of rows in each group.
      *  @return  the number of groups.
      */
    public static int ascending(double[][] data, int[] keys, int[] perm, int[] numGroups) {

        // Empty data gives 0 groups and leaves perm and numGroups untouched.
        if (data.length == 0) {
            return 0;
        }

        int mode = 0;
        int icomp = 0;
        // The distinct keys, as the 1-based column numbers l_ds2owr expects; keys is left as it is.
        keys = columnKeys(keys, data[0].length);
        int m = keys.length;
        int ldwv = data.length;
        int ld = data[0].length;
        if (perm.length != data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpermTooSmall",
                         new Object[] {new Integer(perm.length), new Integer(data.length)});
        }
        if (data.length == 0) {
            return 0;
        }

        SortData sd = new SortData();
        // numGroups receives, in sorted order, the number of rows in each group of equal keys, so
        // it needs one slot per group. The return value is the group count. Example: sorted keys
        // 1,1,2,3,3 give 2,1,2 and return 3.
        return sd.l_ds2owr(data, ldwv, m, keys, icomp, mode, perm, numGroups);
    }

    /**
      * Sort the rows of a 2D array in ascending order on the first
      * <code>numKeys</code> columns.
      *
      * @param data array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param numKeys  int containing the number of keys to sort by.
      */
    public static void ascending(double[][] data, int numKeys) {
        if (data.length == 0) {
            return;
        }
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        ascending(data, numKeys, perm);
    }

    /**
      * Sort the rows of a 2D array in ascending order on the given key columns.
      *
      * @param data double array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param keys  int array of (0-based) key columns, most significant first.
      */
    public static void ascending(double[][] data, int[] keys) {
        if (data.length == 0) {
            return;
        }
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        ascending(data, keys, perm);
    }

    /**
      * Sort the rows of a 2D array in ascending order on the first
      * <code>numKeys</code> columns and compute the permutation vector.
      *
      * @param data array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param numKeys  int containing the number of keys to sort by.
      * @param  perm  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) row indices of the sorted rows.
      */
    public static void ascending(double[][] data, int numKeys, int[] perm) {
        if (data.length == 0) {
            return;
        }
        int[] keys = new int[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keys[i] = i;
        }
        ascending(data, keys, perm);
    }

    /**
      * Sort the rows of a 2D array in ascending order on the given key columns
      * and compute the permutation vector.
      *
      * @param data double array (2-dimension) containing the data to be sorted.  Each row is one observation.
      * @param keys  int array of (0-based) key columns, most significant first.
      * @param perm  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) row indices of the sorted rows.
      */
    public static void ascending(double[][] data, int[] keys, int[] perm) {

        if (data.length == 0) {
            return;
        }

        int mode = 0;
        int icomp = 0;
        // The distinct keys, as the 1-based column numbers l_ds2owr expects; keys is left as it is.
        keys = columnKeys(keys, data[0].length);
        int m = keys.length;
        int ldwv = data.length;
        int ld = data[0].length;
        if (perm.length != data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpermTooSmall",
                new Object[] {new Integer(perm.length), new Integer(data.length)});
        }
        if (data.length == 0) {
            return;
        }
        // Rows with NaN in a key column are moved after the sorted rows and are not ordered.
        SortData sd = new SortData();
        sd.l_ds2owr(data, ldwv, m, keys, icomp, mode, perm);
    }

    /**
     * Checks that every key is a column of the data and returns the distinct keys, most
     * significant first, as 1-based column numbers. A repeated key adds nothing to the order.
     */
    private static int[] columnKeys(int[] keys, int ncol) {
        int[] distinct = new int[keys.length];
        int nd = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] < 0 || keys[i] >= ncol) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.InvalidIndiceKey",
                    new Object[] {new Integer(i), new Integer(keys[i]), new Integer(ncol)});
            }
            int j = 0;
            while (j < nd && distinct[j] != keys[i] + 1) {
                j++;
            }
            if (j == nd) {
                distinct[nd++] = keys[i] + 1;
            }
        }
        return Arrays.copyOf(distinct, nd);
    }

    /**
      * Sort a one-dimensional array in descending order.
      *
      * @param data array containing the data to be sorted.
      * @param numKeys  int containing the number of keys to sort by.
      */
    private static void descending1d(double[] data, int numKeys) {
        int[] ipvt = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            ipvt[i] = i;
        }
        descending1d(data, numKeys, ipvt);
    }

    /**
      * Sort a one-dimensional array in descending order.
      *
      * @param data array containing the data to be sorted.
      * @param keys  int array containing the order of key elements.
      */
    private static void descending1d(double[] data, int[] keys) {
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        int numKeys = keys.length;
        descending1d(data, keys, perm);
    }

    /**
      * Sort a one-dimensional array in descending order and compute the permutation vector.
      *
      * @param data array containing the data to be sorted.
      * @param numKeys  int containing the number of keys to sort by.
      * @param ipvt  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) positions of the sorted elements.
      */
    private static void descending1d(double[] data, int numKeys, int[] ipvt) {
        int[] keys = new int[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keys[i] = i;
        }
        descending1d(data, keys, ipvt);
    }

    /**
      * Sort a one-dimensional array in descending order and compute the permutation vector.
      *
      * @param data double array to be sorted.
      * @param keys  int array containing the order of key elements.
      * @param ipvt  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) positions of the sorted elements.
      */
    private static void descending1d(double[] data, int[] keys, int[] ipvt) {
        int mode = 1;
        int icomp = 0;
        int m = keys.length;
        int ldwv = data.length;
        int ld = 1;
        if (m > 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.LessThanEqual",
                          new Object[] {new Integer(m), new Integer(1)});
        }
        if (ipvt.length != data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpermTooSmall",
                          new Object[] {new Integer(ipvt.length), new Integer(data.length)});
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == m) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.InvalidIndiceKey",
                    new Object[] {new Integer(i), new Integer(keys[i]), new Integer(m)});
            }
            else {
                keys[i] += 1;
            }

        }

        SortData1d sd = new SortData1d();
        sd.l_ds2owr1d(data, ldwv, m, keys, icomp, mode, ipvt);
    }

    /**
      * Sort a one-dimensional array in ascending order.
      *
      * @param data array (1-dimension) containing the data to be sorted.
      * @param numKeys  int containing the number of keys to be sorted.
      */
    private static void ascending1d(double[] data, int numKeys) {
        if (data.length == 0) {
            return;
        }
        int[] ipvt = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            ipvt[i] = i;
        }
        ascending1d(data, numKeys, ipvt);
    }

    /**
      * Sort a one-dimensional array in ascending order.
      *
      * @param data array containing the data to be sorted.
      * @param keys  int array containing the order of key elements.
      */
    private static void ascending1d(double[] data, int[] keys) {
        if (data.length == 0) {
            return;
        }
        int[] perm = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            perm[i] = i;
        }
        ascending1d(data, keys, perm);
    }

    /**
      * Sort a one-dimensional array in ascending order and compute the permutation vector.
      *
      * @param data array containing the data to be sorted.
      * @param numKeys  int containing the number of keys to sort by.
      * @param ipvt  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) positions of the sorted elements.
      */
    private static void ascending1d(double[] data, int numKeys, int[] ipvt) {
        if (data.length == 0) {
            return;
        }
        int[] keys = new int[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keys[i] = i;
        }
        ascending1d(data, keys, ipvt);
    }

    /**
      * Sort a one-dimensional array in ascending order and compute the permutation vector.
      *
      * @param data  double array for sorting.
      * @param keys  int array containing the order of key elements.
      * @param  ipvt  int array of length <code>data.length</code>.  On return it holds
      *      the original (0-based) positions of the sorted elements.
      */
    private static void ascending1d(double[] data, int[] keys, int[] ipvt) {

        if (data.length == 0) {
            return;
        }
        int mode = 0;
        int icomp = 0;
        int m = keys.length;
        if (m > data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.LessThanEqual",
                             new Object[] {new Integer(m), new Integer(data.length)});
        }
        if (ipvt.length != data.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpermTooSmall",
                         new Object[] {new Integer(ipvt.length), new Integer(data.length)});
        }
        if (data.length == 0) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == m) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.InvalidIndiceKey",
                                                                        new Object[] {new Integer(i), new Integer(keys[i]), new Integer(m)});
            }
            else {
                keys[i] += 1;
            }
        }
        int ldwv = data.length;
        int ld = 1;

        SortData1d sd = new SortData1d();
        sd.l_ds2owr1d(data, ldwv, m, keys, icomp, mode, ipvt);
    }

    /**
     * Holds the results of one sort: the group count, the number of rows set aside for NaN keys
     * and, for the seven-argument l_ds2owr, the group sizes in ni. Sort creates a new instance
     * for every sort.
     */
    static class SortData {

        private int ngroup;
        private int nrmiss;
        private int[]  ni;
        private int iret = 0;
        private final int icomp = 0;

        public SortData() {
            ngroup = 0;
            nrmiss = 0;
        }

        /**
         * Returns a copy of the first ngroup group sizes. ni is filled only by the seven-argument
         * l_ds2owr.
         */
        public int[] getNGroups() {
            int[] groups = new int[ngroup];
            for (int i = 0; i < ngroup; i++) {
                groups[i] = ni[i];
            }
            return groups;
        }

        public int getNRMiss() {
            return nrmiss;
        }

        /**
         * Sorts the rows of la on the 1-based key columns keys[0..nelt-1], ascending for mode 0
         * and descending for mode 1. It writes the 0-based original row of each sorted row into
         * ipvt, which needs la.length entries. Every row needs at least la[0].length entries.
         */
        public void l_ds2owr(double[][] la, int ldwv, int nelt, int[] keys, int icomp, int mode, int[] ipvt) {
            int ione = 1;
            int kfx = ione;
            ni = new int[la.length];
            int n = la.length;
            int m = la[0].length;
            int maxnm = Math.max(n, m);

            int logn = 2 * (int) Math.log(maxnm);

            double[] work = new double[2 * maxnm];
            double[] tempwv_op_s = new double[m];

            int[] ipctmp = new int[m];

            for (int i = 1; i <= m; i++) {
                ipctmp[i - 1] = i;
            }

            // Mark the key columns with negative numbers so that they sort to the front.
            for (int i = 1; i <= nelt; i++) {
                // Keys are 1-based column numbers and must be distinct and within 1..m. A key
                // above m fails here with an array index error. A repeated key keeps only its last
                // mark, so fewer than nelt negatives reach the front and the mapping below indexes
                // keys out of range.
                ipctmp[keys[i - 1] - 1] = -i;
            }

            // Sorting puts -nelt..-1 first, in that order, followed by the untouched non-key
            // column numbers in increasing order. Everything after the leading nelt entries is
            // already in its final place.
            Sort.ascending(ipctmp);

            // Reverse the leading nelt entries so that the first key comes first.
            int ilft = nelt / 2;
            int irgt = (nelt + 1) / 2 + 1;
            int inc = 1;
            int iadder = -1;
            // Index irgt - 1 + (ilft - 1 - i) walks back from the end of the leading block. For
            // nelt = 4, ilft = 2 and irgt = 3, so entries 0 and 3 trade places, then 1 and 2,
            // giving -1, -2, -3, -4.
            for (int i = 0; i < ilft; i++) {
                int k = ipctmp[i];
                ipctmp[i] = ipctmp[irgt - 1 + (ilft - 1 - i)];
                ipctmp[irgt - 1 + (ilft - 1 - i)] = k;
            }

            // Each -i becomes the i-th key. Example with m = 4 and keys {3, 1}: 1,2,3,4 is marked
            // -2,2,-1,4, sorts to -2,-1,2,4, reverses to -1,-2,2,4 and maps to 3,1,2,4. That is
            // the column order used while sorting.
            for (int i = 1; i <= nelt; i++) {
                ipctmp[i - 1] = keys[-ipctmp[i - 1] - 1];
            }

            // Rearranges every row so the key columns sit in columns 0..nelt-1 in key order. The
            // NaN scan and the row comparisons below look only at those leading columns. With
            // order 3,1,2,4 a row (c1, c2, c3, c4) becomes (c3, c1, c2, c4).
            l_p2rma(n, m, la, ipctmp, ione + ione);

            // The negative count tells l_mvnan that the keys are the leading -nelt columns, which
            // holds after the column permutation above. Rows with a NaN key are moved past the
            // first n - nrmiss rows. ipvt records each exchange: 0 for an untouched row, and the
            // partner's 1-based index for a moved one.
            nrmiss = l_mvnan(n, m, -nelt, ipctmp, la, ldwv, ipvt);

            int nsort = n - nrmiss;

            // When every row holds a NaN key there is nothing to sort and no groups, so the method
            // puts the columns back, returns the identity and stops here.
            if (nsort == 0) {
                l_ds6owr(m, ipctmp, tempwv_op_s);
                l_p2rma(n, m, la, ipctmp, ione + ione);
                for (int i = 0; i < ipvt.length; i++) {
                    ipvt[i] = i;
                }
                ngroup = 0;
                return;
            }

            // Turns the exchange record into a 1-based permutation. Untouched slots get their own
            // index, and each exchange is mirrored into its partner slot. The j > i test keeps a
            // mirrored entry from being processed a second time. Example with n = 4 and row 2
            // exchanged with row 4: 0,4,0,0 becomes 1,4,3,2.
            for (int i = 1; i <= n; i++) {
                int j = ipvt[i - 1];
                if (j == 0) {
                    ipvt[i - 1] = i;
                }
                else if (j > i) {
                    ipvt[i - 1] = j;
                    ipvt[j - 1] = i;
                }
            }
            int nstack = (int) (1.4427 * Math.log(Math.max(n, m)) + 1.0);

            // Sorts only the first nsort rows, so the NaN rows stay at the end. ipvt moves with
            // the rows and afterwards carries sign runs that mark groups of equal keys.
            if (icomp == 0) {
                l_ds5owr(nsort, m, la, ldwv, nelt, ipvt);
            }
            else {
                l_ds5owr(nsort, m, la, ldwv, nelt, ipvt);
            }

            // Inverts the column order in ipctmp (3,1,2,4 becomes 2,3,1,4), so the following
            // l_p2rma puts the columns back where the caller had them.
            l_ds6owr(m, ipctmp, tempwv_op_s);

            l_p2rma(n, m, la, ipctmp, ione + ione);
            if (iret <= ione) {
                // Counts the sign runs left in ipvt into ni and makes every ipvt entry positive
                // again. This has to happen before ipvt is reversed or decremented, since both
                // steps expect plain positive row numbers.
                ngroup = l_ds7owr(ipvt, ni, nsort, ngroup);
            }
            if ((iret == 0 || iret == 2) && mode == 1) {
                // Descending order comes from reversing the ascending result: first the sorted
                // rows here, then the group sizes and the permutation below.
                l_ds8owr(nsort, m, la, ldwv);
            }
            if (iret <= ione && mode == 1) {
                ilft = ngroup / 2;
                irgt = (ngroup + 1) / 2 + 1;
                // With nia = 1 and nib = -1, iswap exchanges the first half with the second half
                // read backwards, which reverses ni[0..ngroup-1]. For ngroup = 3, ilft = 1 and the
                // start is 2, so entries 0 and 2 swap and entry 1 stays.
                iswap(ilft, ni, 1, 0, ni, -1, irgt - ione);
            }
            if (iret == 1 || iret == 3) {
                l_ds6owr(n, ipvt, tempwv_op_s);

                l_p2rma(n, m, la, ipvt, ione);
                l_ds6owr(n, ipvt, tempwv_op_s);
            }
            if (mode == 1) {
                // Reverses the nsort sorted entries of ipvt; the NaN rows stay last. For nsort = 5
                // there are 2 pairs and the start is (5 + 1) / 2 = 3, so entries 0 and 4 trade
                // places, then 1 and 3.
                iswap(nsort / 2, ipvt, 1, 0, ipvt, -1, (nsort + 1) / 2 + 1 - ione);
            }

            // Converts the 1-based row numbers used throughout to the 0-based indices the public
            // methods return.
            for (int j = 0; j < ipvt.length; j++) {
                ipvt[j]--;
            }
        }

        /**
         * Same steps as the method above, but the group sizes go into the caller's groups array,
         * and the number of groups is returned.
         */
        public int l_ds2owr(double[][] la, int ldwv, int nelt, int[] keys, int icomp, int mode, int[] ipvt, int[] groups) {
            int ione = 1;
            int kfx = ione;
            int n = la.length;
            int m = la[0].length;
            int maxnm = Math.max(n, m);

            int logn = 2 * (int) Math.log(maxnm);

            double[] work = new double[2 * maxnm];
            double[] tempwv_op_s = new double[m];

            int[] ipctmp = new int[m];

            for (int i = 1; i <= m; i++) {
                ipctmp[i - 1] = i;
            }

            // Mark the key columns with negative numbers so that they sort to the front.
            for (int i = 1; i <= nelt; i++) {
                ipctmp[keys[i - 1] - 1] = -i;
            }

            Sort.ascending(ipctmp);

            // Reverse the leading nelt entries so that the first key comes first.
            int ilft = nelt / 2;
            int irgt = (nelt + 1) / 2 + 1;
            int inc = 1;
            int iadder = -1;
            for (int i = 0; i < ilft; i++) {
                int k = ipctmp[i];
                ipctmp[i] = ipctmp[irgt - 1 + (ilft - 1 - i)];
                ipctmp[irgt - 1 + (ilft - 1 - i)] = k;
            }

            for (int i = 1; i <= nelt; i++) {
                ipctmp[i - 1] = keys[-ipctmp[i - 1] - 1];
            }

            l_p2rma(n, m, la, ipctmp, ione + ione);

            nrmiss = l_mvnan(n, m, -nelt, ipctmp, la, ldwv, ipvt);

            int nsort = n - nrmiss;

            if (nsort == 0) {
                l_ds6owr(m, ipctmp, tempwv_op_s);
                l_p2rma(n, m, la, ipctmp, ione + ione);
                for (int i = 0; i < ipvt.length; i++) {
                    ipvt[i] = i;
                }
                ngroup = 0;
                return ngroup;
            }

            for (int i = 1; i <= n; i++) {
                int j = ipvt[i - 1];
                if (j == 0) {
                    ipvt[i - 1] = i;
                }
                else if (j > i) {
                    ipvt[i - 1] = j;
                    ipvt[j - 1] = i;
                }
            }
            int nstack = (int) (1.4427 * Math.log(Math.max(n, m)) + 1.0);

            if (icomp == 0) {
                l_ds5owr(nsort, m, la, ldwv, nelt, ipvt);
            }
            else {
                l_ds5owr(nsort, m, la, ldwv, nelt, ipvt);
            }

            l_ds6owr(m, ipctmp, tempwv_op_s);

            l_p2rma(n, m, la, ipctmp, ione + ione);
            if (iret <= ione) {
                ngroup = l_ds7owr(ipvt, groups, nsort, ngroup);
            }
            if ((iret == 0 || iret == 2) && mode == 1) {
                l_ds8owr(nsort, m, la, ldwv);
            }
            if (iret <= ione && mode == 1) {
                // Reverses the group sizes for descending order, as ni is reversed in the method
                // above.
                iswap(ngroup / 2, groups, 1, 0, groups, -1, (ngroup + 1) / 2 + 1 - ione);
            }
            if (iret == 1 || iret == 3) {
                l_ds6owr(n, ipvt, tempwv_op_s);

                l_p2rma(n, m, la, ipvt, ione);
                l_ds6owr(n, ipvt, tempwv_op_s);
            }
            if (mode == 1) {
                iswap(nsort / 2, ipvt, 1, 0, ipvt, -1, (nsort + 1) / 2 + 1 - ione);
            }

            for (int j = 0; j < ipvt.length; j++) {
                ipvt[j]--;
            }

            return  ngroup;
        }


        /**
         * Applies the 1-based permutation ip to rwv in place. nra 1 reorders the rows (ip has n
         * entries), nra 2 reorders the columns of every row (ip has m entries), and any other nra
         * is rejected. Afterwards position i holds what was at position ip[i] - 1.
         */
        private void l_p2rma(int n, int m, double[][] rwv, int[] ip, int nra) {
            int ione = 1;
            double temp[] = new double[n];
            double t[] = new double[m];

            if (nra == 1) {
                // permute the rows
                for (int i = 0; i < m; i++) {
                    int itemp = 1;

                    for (int j = 0; j < n; j++) {
                        temp[j] = rwv[j][i];
                    }

                    // l_permu leaves a valid ip as it found it, so the same ip can be reused for
                    // every column.
                    l_permu(n, temp, ip, itemp);

                    for (int j = 0; j < n; j++) {
                        rwv[j][i] = temp[j];
                    }
                }
            }
            else if (nra == 2) {
                // permute the columns
                for (int i = 0; i < n; i++) {
                    System.arraycopy(rwv[i], 0, t, 0, m);
                    l_permu(m, t, ip, 1);
                    System.arraycopy(t, 0, rwv[i], 0, m);
                }
            }
            else {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpathInvalid", new Object[] {"ipath", new Integer(nra), new Integer(1), new Integer(2)});
            }
        }

        /**
         * Moves the rows with a NaN in a key column to the end and returns
         * the number of such rows.  The exchanges are recorded in perm.
         */
        private int l_mvnan(int n, int m, int nelt, int[] indicesKey, double[][] la, int nla, int[] perm) {

            int ione = 1;
            int ikflag = 0;
            int icomp = 0;
            int nmiss = 0;

            // A positive nelt names the key columns through indicesKey, and each must lie within
            // 1..m. l_ds2owr passes a negative nelt, meaning the keys are the leading -nelt
            // columns; indicesKey is then not checked.
            if (nelt > 0) {
                for (int l = 1; l <= nelt; l++) {
                    if (indicesKey[l - 1] < ione || indicesKey[l - 1] > m) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.BadColumnIndex", null);
                    }
                }
            }

            set(n, 0, perm, 0);
            // perm was cleared just above, so its incoming contents never matter. A 0 left in a
            // slot means that row was not exchanged.
            int limit = n;
            for (int l = 1; l <= n; l++) {
                if (nelt < 0) {
                    int nkey = -nelt;
                    int lflag = 0;
                    for (int c = 0; c < nkey; c++) {
                        // Any NaN among the key columns marks the row. NaN compares as neither
                        // less nor greater in l_s12wr, so such a row would look equal to every
                        // other; it is therefore kept out of the sorted range.
                        if (Double.isNaN(la[l - 1][c])) {
                            lflag = 1;
                        }
                    }

                    if (lflag != 0) {

                        nmiss += 1;

                        // Looks for the last row at or below limit that has no NaN key, to trade
                        // places with. NaN rows met on the way are counted and skipped.
                        int i = limit;
                        while (i >= l + ione) {
                            int iflag = 0;
                            for (int c = 0; c < nkey; c++) {
                                if (Double.isNaN(la[i - 1][c])) {
                                    iflag = 1;
                                }
                            }

                            if (iflag != 0) {
                                nmiss += 1;
                                i--;
                                continue;
                            }

                            // Records the 1-based partner row. The whole row is exchanged, not
                            // just its key columns.
                            perm[l - 1] = i;

                            for (int k = 0; k < m; k++) {
                                double temp = la[l - 1][k];
                                la[l - 1][k] = la[i - 1][k];
                                la[i - 1][k] = temp;
                            }

                            break;
                        }
                        // Rows after limit are settled as missing, so the forward scan stops
                        // once it reaches limit. With no partner found (i == l), all are.
                        limit = i - 1;

                        if (l >= limit) {
                            return nmiss;
                        }
                    }
                }

                if (l >= limit) {
                    return nmiss;
                }
            }

            return nmiss;
        }


        /**
         * Exchanges nelt entries of ia and ib, with strides nia and nib. As in BLAS swap, a
         * negative stride starts at the far end of the vector. So ia with stride 1 and ib with
         * stride -1 swaps one stretch against another read backwards.
         */
        private void iswap(int nelt, int[] ia, int nia, int startia, int[] ib, int nib, int startib) {
            int i, ai, bi, itemp;
            if (nelt > 0) {
                if (nia == 1 && nib == 1) {

                    for (i = 1; i <= nelt; i++) {
                        itemp = ia[startia + i - 1];
                        ia[startia + i - 1] = ib[startib + i - 1];
                        ib[startib + i - 1] = itemp;

                    }
                }

                else {

                    ai = 1;
                    bi = 1;
                    if (nia < 0) {
                        // Start offset for a negative stride: with nelt = 3 and nia = -1, ai = 3,
                        // stepping 3, 2, 1.
                        ai = (-nelt + 1) * nia + 1;
                    }

                    if (nib < 0) {
                        bi = (-nelt + 1) * nib + 1;
                    }

                    for (i = 1; i <= nelt; i++) {
                        itemp = ia[ai + startia - 1];
                        ia[ai + startia - 1] = ib[bi + startib - 1];
                        ib[bi + startib - 1] = itemp;
                        ai += nia;
                        bi += nib;
                    }

                }

            }
        }

        /**
         * Replaces the 1-based permutation ip by its inverse. Sorting the old values while
         * carrying the identity leaves, at slot i, the position that held value i + 1. Example:
         * 3,1,2,4 becomes 2,3,1,4. xlocal needs at least n entries.
         */
        private void l_ds6owr(int n, int[] ip, double[] xlocal) {

            for (int i = 0; i < n; i++) {
                xlocal[i] = ip[i];
            }

            for (int i = 0; i < n; i++) {
                ip[i] = i + 1;
            }

            l_svrbp(n, xlocal, ip);
        }

        /**
         * Counts runs of equal sign in ip[0..n-1], stores each run length in kent and returns the
         * number of runs. Every entry is made positive again. Entries must be nonzero, because a 0
         * ends a run without advancing i and the loop would not finish. kent needs one slot per
         * run. Example: +,+,-,+,+ gives kent 2,1,2 and returns 3. The ngroup argument is not read.
         */
        private int l_ds7owr(int[] ip, int[] kent, int n, int ngroup) {

            int j = 0;

            int i = 1;

            while (i <= n) {

                int ngrent = 0;

                if (ip[i - 1] < 0) {

                    while (i <= n && ip[i - 1] < 0) {

                        ip[i - 1] = -ip[i - 1];

                        ngrent += 1;

                        i += 1;
                    }
                }
                else {
                    while (true) {
                        if (i > n) {
                            break;
                        }
                        if (!(ip[i - 1] > 0)) {
                            break;
                        }
                        ngrent += 1;

                        i += 1;
                    }
                }

                j += 1;

                kent[j - 1] = ngrent;

            }

            return j;
        }

        /**
         * Pairs row i - 1 with row n - i from the outside in, so the first n rows end in reverse
         * order. A middle row of an odd count stays, and rows after the first n do not move.
         */
        private void l_ds8owr(int n, int m, double[][] la, int nla) {

            int nsize = n / 2;
            for (int i = 1; i <= nsize; i++) {
                BLAS.swap(m, la[i - 1], 0, la[n - i], 0);
            }
        }


        /**
         * Sorts x ascending while carrying y. A negative x is first made positive and its y
         * negated, so the sign travels with the companion entry instead of affecting the order.
         */
        private void l_svrbp(int n, double[] x, int[] y) {
            for (int i = 0; i < n; i++) {
                if (x[i] < 0.0) {
                    y[i] = -y[i];
                    x[i] = -x[i];
                }
            }

            Sort.ascendingWithPermutation(x, y);
        }

        /**
         * Applies the 1-based permutation ir to x in place, so that x[i] ends as the old x[ir[i] -
         * 1]. Every entry must lie in 1..n or an exception is thrown. A rejected ir is left with
         * its leading entries negated. Entries are negated to mark unvisited slots and turned
         * positive again as each cycle is followed, so a valid ir ends unchanged.
         */
        private void l_permu(int n, double[] x, int[] ir, int msgpr) {
            double tmp;
            int i;

            for (i = 0; i < n; i++) {
                if (ir[i] >= 1 && ir[i] <= n) {
                    ir[i] = -ir[i];
                }
                else {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.InvalidPermutationVector", new Object[] {null});
                }
            }

            if (msgpr == 1) {

                for (i = 0; i < n; i++) {
                    if (ir[i] <= 0) {
                        // Follows one cycle. Each step swaps the current slot with the slot ir
                        // names and marks that slot visited; the cycle closes when ir points back
                        // to a visited slot. Example: ir = 3,1,2,4 on a,b,c,d gives c,b,a,d and
                        // then c,a,b,d.
                        int j = i + 1;
                        ir[j - 1] = -ir[j - 1];
                        int k = ir[j - 1];
                        while (ir[k - 1] <= 0) {
                            tmp = x[j - 1];
                            x[j - 1] = x[k - 1];
                            x[k - 1] = tmp;

                            ir[k - 1] = -ir[k - 1];

                            j = k;
                            k = ir[k - 1];

                        }
                    }
                }
            }
            else {

                for (i = 0; i < n; i++) {
                    if (ir[i] <= 0) {
                        ir[i] = -ir[i];
                        int k = ir[i];

                        while (k != i) {
                            tmp = x[i];
                            x[i] = x[k];
                            x[k] = tmp;

                            ir[k] = -ir[k];

                            k = ir[k];

                        }
                    }
                }
            }

        }

        /**
         * Sorts the first n rows of rwv on the first nelt columns, applying
         * the same exchanges to ipc, and marks groups of equal keys in ipc
         * by sign changes.
         */
        private void l_ds5owr(int n, int m, double[][] rwv, int ldwv, int nelt, int[] ipc) {
            int ierr = 0;
            int bottom = 1;   // adjust the pivot fraction before partitioning
            int part = 1;     // partition the current segment
            int pop = 1;      // take the next segment from the stack
            // 1.4427 is 1 / ln 2, so this is log2(max(n, m)) + 1, truncated: 10 for 1000 rows.
            // Pushing the larger part and continuing with the smaller one keeps the pending
            // segments near log2 of the row count.
            int nstack = (int) (1.4427 * Math.log(Math.max(n, m)) + 1.0);
            int[] ihi = new int[nstack];
            int[] ilow = new int[nstack];
            double[] a = new double[m];        // pivot row
            double[] b = new double[n];
            double[] work_np = new double[m];
            int nhloc = nelt;
            int ibeg = 1;
            int iend = n;
            int kbeg = 1;
            int kend = nelt;
            int kinc = 1;
            if (kend < 0) {
                kbeg = -nelt;
            }
            if (kend < 0) {
                kinc = -1;
            }
            if (kend < 0) {
                kend = 1;
            }
            int minRow = Math.min(ibeg, iend);
            int maxRow = Math.max(ibeg, iend);
            Math.min(kbeg, kend);
            int maxKey = Math.max(kbeg, kend);
            // With the positive nelt passed by l_ds2owr, kbeg and kinc stay 1 and numkey equals
            // nelt, so l_s12wr compares the leading nelt columns.
            int numkey = Math.max((kend - kbeg + kinc) / kinc, 0);
            if (numkey == 1 && kinc < 0) {
                int kfirst = maxKey;
            }
            int topst = 1;
            int first = minRow;
            int last = maxRow;
            int ione = 1;
            int inc = kinc;
            int ld = ldwv;
            int ldinc = kinc * ldwv;
            int iflag = 1;
            // Same pivot-fraction cycle as in ascendingWithPermutation, starting from 0.375.
            double f = 0.375;
            double fmax = 0.5898437;
            double fup = 0.0390625;
            double fdown = 0.21875;
            while (true) {
                if (bottom != 0) {
                    if (first == last) {
                        part = 0;
                    }
                    if (f <= fmax) {
                        f += fup;
                    }
                    else {
                        f -= fdown;
                    }
                }
                if (part != 0) {
                    int i = first;
                    // Example: first = 1, last = 101 and f = 0.4140625 give k = 1 + 41 = 42,
                    // 1-based.
                    int k = (int) (first + (last - first) * f);
                    for (int c = 0; c < m; c++) {
                        a[c] = rwv[k - 1][c];
                    }
                    int ipv = ipc[k - 1];
                    // Median of three. After these exchanges, row first <= pivot row <= row last,
                    // and those two rows stop the scans below without a bounds check. ipc gets the
                    // same exchanges.
                    if (l_s12wr(numkey, rwv[first - 1], a) == 1) {
                        for (int c = 0; c < m; c++) {
                            rwv[k - 1][c] = rwv[first - 1][c];
                            rwv[first - 1][c] = a[c];
                            a[c] = rwv[k - 1][c];
                        }
                        ipc[k - 1] = ipc[first - 1];
                        ipc[first - 1] = ipv;
                        ipv = ipc[k - 1];
                    }
                    int j = last;
                    int cmp = l_s12wr(numkey, rwv[last - 1], a);
                    // This test holds only for cmp = -1, when the last row is smaller than the
                    // pivot. After that exchange, the first row is checked again against the new
                    // pivot.
                    if (cmp != 1 && cmp != 0) {
                        for (int c = 0; c < m; c++) {
                            rwv[k - 1][c] = rwv[last - 1][c];
                            rwv[last - 1][c] = a[c];
                            a[c] = rwv[k - 1][c];
                        }
                        ipc[k - 1] = ipc[last - 1];
                        ipc[last - 1] = ipv;
                        ipv = ipc[k - 1];
                        int cmp1 = l_s12wr(numkey, rwv[first - 1], a);
                        if (cmp1 != -1 && cmp1 != 0) {
                            for (int c = 0; c < m; c++) {
                                rwv[k - 1][c] = rwv[first - 1][c];
                                rwv[first - 1][c] = a[c];
                                a[c] = rwv[k - 1][c];
                            }
                            ipc[k - 1] = ipc[first - 1];
                            ipc[first - 1] = ipv;
                        }
                    }
                    // j moves down past rows greater than the pivot, and i moves up past smaller
                    // ones. The continue on a greater row comes back here to step j again.
                    while (true) {
                        j--;
                        if (l_s12wr(numkey, rwv[j - 1], a) == 1) {
                            continue;
                        }
                        do {
                            i++;
                        } while (l_s12wr(numkey, rwv[i - 1], a) == -1);
                        // The scans have crossed: rows first..j are <= pivot and rows i..last are
                        // >= pivot.
                        if (i > j) {
                            // Push the larger part, continue with the smaller one.
                            if (j - first <= last - i) {
                                ilow[topst - 1] = i;
                                ihi[topst - 1] = last;
                                last = j;
                                topst++;
                            }
                            else {
                                ilow[topst - 1] = first;
                                ihi[topst - 1] = j;
                                first = i;
                                topst++;
                            }
                            pop = 0;
                            break;
                        }
                        // Rows with equal keys are not exchanged, which also leaves their ipc
                        // entries in place.
                        if (l_s12wr(numkey, rwv[j - 1], rwv[i - 1]) == 0) {
                            continue;
                        }
                        for (int c = 0; c < m; c++) {
                            work_np[c] = rwv[j - 1][c];
                            rwv[j - 1][c] = rwv[i - 1][c];
                            rwv[i - 1][c] = work_np[c];
                        }
                        int itemp = ipc[j - 1];
                        ipc[j - 1] = ipc[i - 1];
                        ipc[i - 1] = itemp;
                    }
                }
                part = 1;
                while (true) {
                    if (pop != 0) {
                        // topst - 1 is the number of pending segments, so reaching 0 means every
                        // segment is sorted.
                        if (--topst == 0) {
                            // Mark the groups of equal keys by sign changes in ipc.
                            if (n >= 2) {
                                // Walks from the bottom pair upward. Row r - 1 gets the same sign
                                // as row r when their keys are equal, and the opposite sign
                                // otherwise. Each group of equal keys thus becomes one run of a
                                // single sign, and neighbouring groups alternate. Every ipc entry
                                // must be positive on entry. Example: keys 1,1,2,3,3 give signs
                                // +,+,-,+,+.
                                for (int l = 2; l <= n; l++) {
                                    int r = n - l + 2;
                                    if (l_s12wr(numkey, rwv[r - 2], rwv[r - 1]) == 0) {
                                        if (ipc[r - 1] < 0) {
                                            ipc[r - 2] = -ipc[r - 2];
                                        }
                                    }
                                    else if (ipc[r - 1] > 0) {
                                        ipc[r - 2] = -ipc[r - 2];
                                    }
                                }
                            }
                            return;
                        }
                        first = ilow[topst - 1];
                        last = ihi[topst - 1];
                    }
                    pop = 1;
                    // A segment of 12 or more rows (last - first >= 11) is partitioned again
                    // without moving f.
                    if (last - first >= 11) {
                        bottom = 0;
                        break;
                    }
                    // Insertion sort relies on the row just before the segment being no larger
                    // than any row in it. A short segment at the bottom has no such row, so it is
                    // partitioned again instead, with f adjusted.
                    if (first == minRow) {
                        bottom = 1;
                        break;
                    }

                    //  Insertion sort on the small segment.

                    first--;
                    while (true) {
                        if (++first == last) {
                            pop = 1;
                            break;
                        }
                        for (int c = 0; c < m; c++) {
                            a[c] = rwv[first][c];
                        }
                        int ipv = ipc[first];
                        int cmp = l_s12wr(numkey, rwv[first - 1], a);
                        if (cmp != -1 && cmp != 0) {
                            int r = first;
                            do {
                                for (int c = 0; c < m; c++) {
                                    rwv[r][c] = rwv[r - 1][c];
                                }
                                ipc[r] = ipc[r - 1];
                                r--;
                            } while (l_s12wr(numkey, a, rwv[r - 1]) == -1);
                            for (int c = 0; c < m; c++) {
                                rwv[r][c] = a[c];
                            }
                            ipc[r] = ipv;
                        }
                    }
                }
            }
        }

        /**
         * Lexicographic comparison of the first numkey entries, returning -1, 0 or 1. Any
         * comparison with NaN is false, so a NaN entry counts as equal and the next entry decides.
         */
        private int l_s12wr(int numkey, double[] x, double[] y) {
            for (int i = 0; i < numkey; i++) {
                if (x[i] < y[i]) {
                    return -1;
                }
                if (x[i] > y[i]) {
                    return 1;
                }
            }
            return 0;
        }

        private int l_s11wr(int numkey, double[] x, double[] y) {
            for (int i = 0; i < numkey; i++) {
                if (Math.abs(x[i]) < Math.abs(y[i])) {
                    return -1;
                }
                if (Math.abs(x[i]) > Math.abs(y[i])) {
                    return 1;
                }
            }
            return 0;
        }

        public static void set(int n, int a, int[] b, int nb) {

            if (n > 0) {
                for (int j = 0; j < n; j++) {
                    b[j + nb] = a;
                }
            }
        }
    }
    /**
     * One-column counterpart of SortData: the array itself is the only key, and m is fixed at 1.
     */
    static class SortData1d {

        private int ngroup;
        private int nrmiss;
        private int[]  ni;
        private int iret = 0;
        private final int icomp = 0;

        public SortData1d() {
            ngroup = 0;
            nrmiss = 0;
        }

        public int[] getNGroups() {
            int[] groups = new int[ngroup];
            for (int i = 0; i < ngroup; i++) {
                groups[i] = ni[i];
            }
            return groups;
        }

        public int getNRMiss() {
            return nrmiss;
        }

        /**
         * Sorts la ascending (mode 0) or descending (mode 1) and writes each element's 0-based
         * original position into ipvt. ipvt needs la.length entries, and its incoming contents are
         * ignored.
         */
        public void l_ds2owr1d(double[] la, int ldwv, int nelt, int[] keys, int icomp, int mode, int[] ipvt) {

            int ione = 1;
            int kfx = ione;
            ni = new int[la.length];
            int n = la.length;
            int m = 1;
            int maxnm = Math.max(n, m);

            int logn = 2 * (int) Math.log(maxnm);

            double[] work = new double[2 * maxnm];
            double[] tempwv_op_s = new double[m];

            int[] ipctmp = new int[m];

            for (int i = 1; i <= m; i++) {
                ipctmp[i - 1] = i;
            }

            // Mark the key columns with negative numbers so that they sort to the front.
            for (int i = 1; i <= nelt; i++) {
                ipctmp[keys[i - 1] - 1] = -i;
            }

            Sort.ascending(ipctmp);

            // Reverse the leading nelt entries so that the first key comes first.
            int ilft = nelt / 2;
            int irgt = (nelt + 1) / 2 + 1;
            int inc = 1;
            int iadder = -1;
            for (int i = 0; i < ilft; i++) {
                int ktemp = ipctmp[i];
                ipctmp[i] = ipctmp[irgt - 1 + (ilft - 1 - i)];
                ipctmp[irgt - 1 + (ilft - 1 - i)] = ktemp;
            }

            for (int i = 1; i <= nelt; i++) {
                ipctmp[i - 1] = keys[-ipctmp[i - 1] - 1];
            }

            // With m = 1 and ipctmp = {1}, this permutation leaves la unchanged.
            l_p2rma1d(n, m, la, ipctmp, ione + ione);

            // NaN elements are moved to the end, and ipvt records the exchanges as in the
            // two-dimensional case.
            nrmiss = l_mvnan1d(n, m, -nelt, ipctmp, la, ldwv, ipvt);

            int nsort = n - nrmiss;

            if (nsort == 0) {
                for (int i = 0; i < ipvt.length; i++) {
                    ipvt[i] = i;
                }
                ngroup = 0;
                return;
            }

            for (int i = 1; i <= n; i++) {
                int j = ipvt[i - 1];
                if (j == 0) {
                    ipvt[i - 1] = i;
                }
                else if (j > i) {
                    ipvt[i - 1] = j;
                    ipvt[j - 1] = i;
                }
            }
            int nstack = (int) (1.4427 * Math.log(Math.max(n, m)) + 1.0);

            if (icomp == 0) {
                l_ds5owr1d(nsort, m, la, ldwv, nelt, ipvt);
            }
            else {
                l_ds5owr1d(nsort, m, la, ldwv, nelt, ipvt);
            }

            l_ds6owr1d(m, ipctmp, tempwv_op_s);

            l_p2rma1d(n, m, la, ipctmp, ione + ione);
            if (iret <= ione) {
                ngroup = l_ds7owr1d(ipvt, ni, nsort, ngroup);
            }
            if ((iret == 0 || iret == 2) && mode == 1) {
                l_ds8owr1d(nsort, m, la, ldwv);
            }
            if (iret <= ione && mode == 1) {
                ilft = ngroup / 2;
                irgt = (ngroup + 1) / 2 + 1;
                iswap1d(ilft, ni, 1, 0, ni, -1, irgt - ione);
            }
            if (iret == 1 || iret == 3) {
                l_ds6owr1d(n, ipvt, tempwv_op_s);

                l_p2rma1d(n, m, la, ipvt, ione);
                l_ds6owr1d(n, ipvt, tempwv_op_s);
            }
            if (mode == 1) {
                iswap1d(nsort / 2, ipvt, 1, 0, ipvt, -1, (nsort + 1) / 2 + 1 - ione);
            }

            for (int j = 0; j < ipvt.length; j++) {
                ipvt[j]--;
            }
        }


        private void l_p2rma1d(int n, int m, double[] rwv, int[] ip, int nra) {
            int ione = 1;
            double temp[] = new double[n];
            double t[] = new double[m];

            if (nra == 1) {
                for (int i = 0; i < m; i++) {
                    int itemp = 1;

                    for (int j = 0; j < n; j++) {
                        temp[j] = rwv[j];
                    }

                    l_permu1d(n, temp, ip, itemp);

                    for (int j = 0; j < n; j++) {
                        rwv[j] = temp[j];
                    }
                }
            }
            else if (nra == 2) {
                for (int i = 0; i < n; i++) {
                    t[0] = rwv[i];
                    l_permu1d(m, t, ip, 1);
                    rwv[i] = t[0];
                }
            }
            else {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.IpathInvalid", new Object[] {"ipath", new Integer(nra), new Integer(1), new Integer(2)});
            }
        }

        /**
         * Moves the NaN elements to the end and returns the number of
         * NaN elements found.  The exchanges are recorded in perm.
         */
        private int l_mvnan1d(int n, int m, int nelt, int[] indicesKey, double[] la, int nla, int[] perm) {

            int ione = 1;
            int ikflag = 0;
            int icomp = 0;
            int nmiss = 0;

            if (nelt > 0) {
                for (int l = 1; l <= nelt; l++) {
                    if (indicesKey[l - 1] < ione || indicesKey[l - 1] > m) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.BadColumnIndex", null);
                    }
                }
            }

            set1d(n, 0, perm, 0);
            int limit = n;
            for (int l = 1; l <= n; l++) {
                if (nelt < 0) {
                    int nkey = -nelt;
                    int lflag = 0;
                    if (Double.isNaN(la[l - 1])) {
                        lflag = 1;
                    }

                    if (lflag != 0) {

                        nmiss += 1;

                        int i = limit;
                        while (i >= l + ione) {
                            int iflag = 0;
                            if (Double.isNaN(la[i - 1])) {
                                iflag = 1;
                            }

                            if (iflag != 0) {
                                nmiss += 1;
                                i--;
                                continue;
                            }

                            perm[l - 1] = i;

                            double temp = la[l - 1];
                            la[l - 1] = la[i - 1];
                            la[i - 1] = temp;

                            break;
                        }
                        limit = i - 1;

                        if (l >= limit) {
                            return nmiss;
                        }
                    }
                }

                if (l >= limit) {
                    return nmiss;
                }
            }

            return nmiss;
        }


        private void iswap1d(int nelt, int[] ia, int nia, int startia, int[] ib, int nib, int startib) {
            int i, ai, bi, itemp;
            if (nelt > 0) {
                if (nia == 1 && nib == 1) {

                    for (i = 1; i <= nelt; i++) {
                        itemp = ia[startia + i - 1];
                        ia[startia + i - 1] = ib[startib + i - 1];
                        ib[startib + i - 1] = itemp;

                    }
                }

                else {

                    ai = 1;
                    bi = 1;
                    if (nia < 0) {
                        ai = (-nelt + 1) * nia + 1;
                    }

                    if (nib < 0) {
                        bi = (-nelt + 1) * nib + 1;
                    }

                    for (i = 1; i <= nelt; i++) {
                        itemp = ia[ai + startia - 1];
                        ia[ai + startia - 1] = ib[bi + startib - 1];
                        ib[bi + startib - 1] = itemp;
                        ai += nia;
                        bi += nib;
                    }

                }

            }
        }

        private void l_ds6owr1d(int n, int[] ip, double[] xlocal) {

            for (int i = 0; i < n; i++) {
                xlocal[i] = ip[i];
            }

            for (int i = 0; i < n; i++) {
                ip[i] = i + 1;
            }

            l_svrbp1d(n, xlocal, ip);
        }

        /**
         * Same run counting as l_ds7owr in SortData, with the same rule that entries must be
         * nonzero.
         */
        private int l_ds7owr1d(int[] ip, int[] kent, int n, int ngroup) {

            int j = 0;

            int i = 1;

            while (i <= n) {

                int ngrent = 0;

                if (ip[i - 1] < 0) {

                    while (i <= n && ip[i - 1] < 0) {

                        ip[i - 1] = -ip[i - 1];

                        ngrent += 1;

                        i += 1;
                    }
                }
                else {
                    while (true) {
                        if (i > n) {
                            break;
                        }
                        if (!(ip[i - 1] > 0)) {
                            break;
                        }
                        ngrent += 1;

                        i += 1;
                    }
                }

                j += 1;

                kent[j - 1] = ngrent;

            }

            return j;
        }

        /**
         * Reverses the order of the first n elements of la.
         */
        private void l_ds8owr1d(int n, int m, double[] la, int nla) {

            int nsize = n / 2;
            double temp;
            int bi, ai;
            for (int i = 0; i < nsize; i++) {
                ai = i;
                bi = n - i - 1;

                temp = la[ai];
                la[ai] = la[bi];
                la[bi] = temp;

            }
            return;
        }


        private void l_svrbp1d(int n, double[] x, int[] y) {
            for (int i = 0; i < n; i++) {
                if (x[i] < 0.0) {
                    y[i] = -y[i];
                    x[i] = -x[i];
                }
            }

            Sort.ascendingWithPermutation(x, y);
        }

        /**
         * Same as l_permu in SortData, applied to a single array of n values.
         */
        private void l_permu1d(int n, double[] x, int[] ir, int msgpr) {
            double tmp;
            int i;

            for (i = 0; i < n; i++) {
                if (ir[i] >= 1 && ir[i] <= n) {
                    ir[i] = -ir[i];
                }
                else {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "Sort.InvalidPermutationVector", new Object[] {null});
                }
            }

            if (msgpr == 1) {

                for (i = 0; i < n; i++) {
                    if (ir[i] <= 0) {
                        int j = i + 1;
                        ir[j - 1] = -ir[j - 1];
                        int k = ir[j - 1];
                        while (ir[k - 1] <= 0) {
                            tmp = x[j - 1];
                            x[j - 1] = x[k - 1];
                            x[k - 1] = tmp;

                            ir[k - 1] = -ir[k - 1];

                            j = k;
                            k = ir[k - 1];

                        }
                    }
                }
            }
            else {

                for (i = 0; i < n; i++) {
                    if (ir[i] <= 0) {
                        ir[i] = -ir[i];
                        int k = ir[i];

                        while (k != i) {
                            tmp = x[i];
                            x[i] = x[k];
                            x[k] = tmp;

                            ir[k] = -ir[k];

                            k = ir[k];

                        }
                    }
                }
            }

        }

        /**
         * Sorts the first n elements of rwv, applying the same exchanges to
         * ipc, and marks groups of equal values in ipc by sign changes.
         */
        private void l_ds5owr1d(int n, int m, double[] rwv, int ldwv, int nelt, int[] ipc) {
            int ierr = 0;
            int bottom = 1;   // adjust the pivot fraction before partitioning
            int part = 1;     // partition the current segment
            int pop = 1;      // take the next segment from the stack
            int nstack = (int) (1.4427 * Math.log(Math.max(n, m)) + 1.0);
            int[] ihi = new int[nstack];
            int[] ilow = new int[nstack];
            // Only a[0] is used because m is 1, so every loop over c runs once.
            double[] a = new double[n];        // pivot value
            double[] b = new double[n];
            double[] work_np = new double[n];
            int nhloc = nelt;
            int ibeg = 1;
            int iend = n;
            int kbeg = 1;
            int kend = nelt;
            int kinc = 1;
            if (kend < 0) {
                kbeg = -nelt;
            }
            if (kend < 0) {
                kinc = -1;
            }
            if (kend < 0) {
                kend = 1;
            }
            int minRow = Math.min(ibeg, iend);
            int maxRow = Math.max(ibeg, iend);
            Math.min(kbeg, kend);
            int maxKey = Math.max(kbeg, kend);
            int numkey = Math.max((kend - kbeg + kinc) / kinc, 0);
            if (numkey == 1 && kinc < 0) {
                int kfirst = maxKey;
            }
            int topst = 1;
            int first = minRow;
            int last = maxRow;
            int ione = 1;
            int inc = kinc;
            int ld = ldwv;
            int ldinc = kinc * ldwv;
            int iflag = 1;
            double f = 0.375;
            double fmax = 0.5898437;
            double fup = 0.0390625;
            double fdown = 0.21875;
            while (true) {
                if (bottom != 0) {
                    if (first == last) {
                        part = 0;
                    }
                    if (f <= fmax) {
                        f += fup;
                    }
                    else {
                        f -= fdown;
                    }
                }
                if (part != 0) {
                    int i = first;
                    int k = (int) (first + (last - first) * f);
                    for (int c = 0; c < m; c++) {
                        a[c] = rwv[k - 1];
                    }
                    int ipv = ipc[k - 1];
                    if (l_s12wr1d(numkey, rwv, first - 1, a, 0) == 1) {
                        for (int c = 0; c < m; c++) {
                            rwv[k - 1] = rwv[first - 1];
                            rwv[first - 1] = a[c];
                            a[c] = rwv[k - 1];
                        }
                        ipc[k - 1] = ipc[first - 1];
                        ipc[first - 1] = ipv;
                        ipv = ipc[k - 1];
                    }
                    int j = last;
                    int cmp = l_s12wr1d(numkey, rwv, last - 1, a, 0);
                    if (cmp != 1 && cmp != 0) {
                        for (int c = 0; c < m; c++) {
                            rwv[k - 1] = rwv[last - 1];
                            rwv[last - 1] = a[c];
                            a[c] = rwv[k - 1];
                        }
                        ipc[k - 1] = ipc[last - 1];
                        ipc[last - 1] = ipv;
                        ipv = ipc[k - 1];
                        int cmp1 = l_s12wr1d(numkey, rwv, first - 1, a, 0);
                        if (cmp1 != -1 && cmp1 != 0) {
                            for (int c = 0; c < m; c++) {
                                rwv[k - 1] = rwv[first - 1];
                                rwv[first - 1] = a[c];
                                a[c] = rwv[k - 1];
                            }
                            ipc[k - 1] = ipc[first - 1];
                            ipc[first - 1] = ipv;
                        }
                    }
                    while (true) {
                        j--;
                        if (l_s12wr1d(numkey, rwv, j - 1, a, 0) == 1) {
                            continue;
                        }
                        do {
                            i++;
                        } while (l_s12wr1d(numkey, rwv, i - 1, a, 0) == -1);
                        if (i > j) {
                            // Push the larger part, continue with the smaller one.
                            if (j - first <= last - i) {
                                ilow[topst - 1] = i;
                                ihi[topst - 1] = last;
                                last = j;
                                topst++;
                            }
                            else {
                                ilow[topst - 1] = first;
                                ihi[topst - 1] = j;
                                first = i;
                                topst++;
                            }
                            pop = 0;
                            break;
                        }
                        if (l_s12wr1d(numkey, rwv, j - 1, rwv, i - 1) == 0) {
                            continue;
                        }
                        for (int c = 0; c < m; c++) {
                            work_np[c] = rwv[j - 1];
                            rwv[j - 1] = rwv[i - 1];
                            rwv[i - 1] = work_np[c];
                        }
                        int itemp = ipc[j - 1];
                        ipc[j - 1] = ipc[i - 1];
                        ipc[i - 1] = itemp;
                    }
                }
                part = 1;
                while (true) {
                    if (pop != 0) {
                        if (--topst == 0) {
                            // Mark the groups of equal values by sign changes in ipc.
                            if (n >= 2) {
                                for (int l = 2; l <= n; l++) {
                                    int r = n - l + 2;
                                    if (l_s12wr1d(numkey, rwv, r - 2, rwv, r - 1) == 0) {
                                        if (ipc[r - 1] < 0) {
                                            ipc[r - 2] = -ipc[r - 2];
                                        }
                                    }
                                    else if (ipc[r - 1] > 0) {
                                        ipc[r - 2] = -ipc[r - 2];
                                    }
                                }
                            }
                            return;
                        }
                        first = ilow[topst - 1];
                        last = ihi[topst - 1];
                    }
                    pop = 1;
                    if (last - first >= 11) {
                        bottom = 0;
                        break;
                    }
                    if (first == minRow) {
                        bottom = 1;
                        break;
                    }

                    //  Insertion sort on the small segment.

                    first--;
                    while (true) {
                        if (++first == last) {
                            pop = 1;
                            break;
                        }
                        for (int c = 0; c < m; c++) {
                            a[c] = rwv[first];
                        }
                        int ipv = ipc[first];
                        int cmp = l_s12wr1d(numkey, rwv, first - 1, a, 0);
                        if (cmp != -1 && cmp != 0) {
                            int r = first;
                            do {
                                for (int c = 0; c < m; c++) {
                                    rwv[r] = rwv[r - 1];
                                }
                                ipc[r] = ipc[r - 1];
                                r--;
                            } while (l_s12wr1d(numkey, a, 0, rwv, r - 1) == -1);
                            for (int c = 0; c < m; c++) {
                                rwv[r] = a[c];
                            }
                            ipc[r] = ipv;
                        }
                    }
                }
            }
        }

        /**
         * Compares x[ix] with y[iy]; numkey is not read. A NaN on either side compares as equal.
         */
        private int l_s12wr1d(int numkey, double[] x, int ix, double[] y, int iy) {
            if (x[ix] < y[iy]) {
                return -1;
            }
            if (x[ix] > y[iy]) {
                return 1;
            }
            return 0;
        }

        private int l_s11wr1d(int numkey, double[] x, int ix, double[] y, int iy) {
            if (Math.abs(x[ix]) < Math.abs(y[iy])) {
                return -1;
            }
            if (Math.abs(x[ix]) > Math.abs(y[iy])) {
                return 1;
            }
            return 0;
        }

        public static void set1d(int n, int a, int[] b, int nb) {

            if (n > 0) {
                for (int j = 0; j < n; j++) {
                    b[j + nb] = a;
                }
            }
        }
    }


}
