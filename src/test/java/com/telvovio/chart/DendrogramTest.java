package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.telvovio.stat.ClusterHierarchical;
import com.telvovio.stat.Dissimilarities;

class DendrogramTest {

    @Test
    void dendrogramOfAClusterHierarchical() throws Exception {
        // Points 0, 1, 5, 7, 20: {1,2} merge at 1, {3,4} at 2, those two at 5.5, and 5 joins at 16.75
        ClusterHierarchical c = new ClusterHierarchical(new Dissimilarities(
                new double[][] {{0}, {1}, {5}, {7}, {20}}, 0, 0, 1).getDistanceMatrix());
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        Dendrogram dendrogram = new Dendrogram(axis, c);
        BufferedImage image = ChartPaintTest.paint(chart);

        // the root's left son 5 comes first, then the leaves of {1,2} and {3,4}
        assertArrayEquals(new int[] {4, 0, 1, 2, 3}, java.util.Arrays.copyOf(dendrogram.getOrder(), 5));
        assertArrayEquals(new String[] {"5", "1", "2", "3", "4"},
                (String[]) axis.getAxisX().getAxisLabel().getAttribute("Labels"));
        // a merge line at each level, across the middles of its sons
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 1.5, 1)); // leaves at 1 and 2
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 3.5, 2)); // leaves at 3 and 4
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 2.5, 5.5)); // from 1.5 to 3.5
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 1.25, 16.75)); // from 0 to 2.5
        assertEquals(Color.white, ChartPaintTest.at(image, axis, 1, 3)); // above the leg of leaf 1
    }

    @Test
    void rootWithTheOlderClusterOnTheRight() throws Exception {
        // merges (1,2) -> 6, (3,4) -> 7, (6,5) -> 8, root (8,7): every leaf once, 1 2 5 3 4
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        Dendrogram dendrogram = new Dendrogram(axis, new double[] {1, 2, 3, 4}, new int[] {1, 3, 6, 8},
                new int[] {2, 4, 5, 7});
        BufferedImage image = ChartPaintTest.paint(chart);

        assertArrayEquals(new int[] {0, 1, 4, 2, 3}, java.util.Arrays.copyOf(dendrogram.getOrder(), 5));
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 3.5, 2)); // (3,4) at positions 3 and 4
        assertEquals(Color.black, ChartPaintTest.at(image, axis, 2.25, 4)); // root from 1.25 to 3.5
    }
}
