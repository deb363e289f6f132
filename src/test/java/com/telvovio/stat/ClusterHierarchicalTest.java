package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClusterHierarchicalTest {

    @Test
    void averageLinkageMerges() throws Exception {
        // Points 0, 1, 5, 7, 20: {1,2} at 1 becomes cluster 6, {3,4} at 2 cluster 7, {6,7} at the
        // mean of 5, 7, 4, 6 = 5.5 cluster 8, and 5 joins 8 at the mean of 20, 19, 15, 13 = 16.75.
        ClusterHierarchical c = new ClusterHierarchical(new Dissimilarities(
                new double[][] {{0}, {1}, {5}, {7}, {20}}, 0, 0, 1).getDistanceMatrix());
        assertArrayEquals(new double[] {1, 2, 5.5, 16.75}, c.getClusterLevel(), 1e-12);
        assertArrayEquals(new int[] {1, 3, 6, 5}, c.getClusterLeftSons());
        assertArrayEquals(new int[] {2, 4, 7, 8}, c.getClusterRightSons());
    }
}
