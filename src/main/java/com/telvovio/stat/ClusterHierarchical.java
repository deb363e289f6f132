package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Agglomerative hierarchical clustering by average linkage: each step merges the two nearest
 * clusters, the distance between two clusters being the mean distance between their members.
 *
 * <p>Observations are numbered 1 to n, and the cluster formed at merge i (0-based) is numbered
 * n + 1 + i. The results give, for each of the n - 1 merges, its level and its two sons, the
 * smaller number first. This is the form {@link com.telvovio.chart.Dendrogram} draws.
 */
public class ClusterHierarchical implements Serializable {

    private static final long serialVersionUID = -4517356520381739824L;
    private static final int check = Messages.check(1);

    private final double[] clusterLevel;
    private final int[] leftSons;
    private final int[] rightSons;

    /**
     * Clusters n observations.
     *
     * @param distances an n by n symmetric matrix of the distances between the observations,
     *                  such as {@link Dissimilarities#getDistanceMatrix()}; only the part above
     *                  the diagonal is read
     */
    public ClusterHierarchical(double[][] distances) {
        int n = distances.length;
        double[][] d = new double[n][n];
        int[] number = new int[n];
        int[] size = new int[n];
        for (int i = 0; i < n; i++) {
            number[i] = i + 1;
            size[i] = 1;
            for (int j = i + 1; j < n; j++) {
                d[i][j] = d[j][i] = distances[i][j];
            }
        }
        clusterLevel = new double[Math.max(n - 1, 0)];
        leftSons = new int[clusterLevel.length];
        rightSons = new int[clusterLevel.length];
        for (int m = 0; m < n - 1; m++) {
            // Slot a holds the nearest pair's first cluster, slot b its second; number 0 marks a
            // slot already merged.
            int a = -1;
            int b = -1;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n && number[i] != 0; j++) {
                    if (number[j] != 0 && (a < 0 || d[i][j] < d[a][b])) {
                        a = i;
                        b = j;
                    }
                }
            }
            clusterLevel[m] = d[a][b];
            leftSons[m] = Math.min(number[a], number[b]);
            rightSons[m] = Math.max(number[a], number[b]);
            for (int k = 0; k < n; k++) {
                d[a][k] = d[k][a] = (size[a] * d[a][k] + size[b] * d[b][k]) / (size[a] + size[b]);
            }
            size[a] += size[b];
            number[a] = n + 1 + m;
            number[b] = 0;
        }
    }

    /**
     * Returns the distance at which each merge is made.
     */
    public double[] getClusterLevel() {
        return clusterLevel.clone();
    }

    /**
     * Returns the first son of each merge, the smaller of its two numbers.
     */
    public int[] getClusterLeftSons() {
        return leftSons.clone();
    }

    /**
     * Returns the second son of each merge, the larger of its two numbers.
     */
    public int[] getClusterRightSons() {
        return rightSons.clone();
    }
}
