package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.text.Format;
import java.util.ArrayList;

/**
 * ContourGridded.java plots a contour chart for a regular grid.
 * This class has a generic method that fills rectangular areas bounded
 * by isocontour lines.
 */

public class ContourGridded {
    private static final long serialVersionUID = -4577277597260607250L;

     /**
     * Forces the initialization done by Messages.check.
     */
    private static final int check = Messages.check(1);

    private Contour contour;
    private ContourLevel level[];
    private double cLevel[];
    private boolean[][] marked;
    private double[] xGrid;
    private double[] yGrid;
    private double[][] height;

    /**
     * Cell corner offsets (di, dj): A top-left, B top-right, C bottom-left, D bottom-right, with j
     * + 1 as the top row.
     */
    private final static int ptA[] = {0, 1};
    private final static int ptB[] = {1, 1};
    private final static int ptC[] = {0, 0};
    private final static int ptD[] = {1, 0};

    /**
     * Constructor creates ContourGridded with the following parameters:
     *
     * @param contour a Contour object
     * @param x the x-axis grid
     * @param y the y-axis grid
     * @param height the heights at the grid points
     * @param cLevel the contour levels
     *
     */
    public ContourGridded(Contour contour, double[] x, double[] y, double[][] height,
                          double[] cLevel) {
        this.contour = contour;
        xGrid = x;
        yGrid = y;
        this.height = height; // use a reference

        this.cLevel = cLevel;

        int nx = x.length;
        int ny = y.length;

        // determine x and y range
        double[] range = {Math.abs(x[nx - 1] - x[0]), Math.abs(y[ny - 1] - y[0])};

        // fill rectangles for each level
        marked = new boolean[nx][ny];
        // There is one more level than cLevel, for heights above the top value. marked persists
        // across all levels, so a cell claimed by a lower level is skipped later.
        level = new ContourLevel[cLevel.length + 1];

        // add level array as a contour level attribute
        contour.setAttribute("ContourLevel", level);
        for (int i = 0; i < level.length; i++) {
            level[i] = fillRectangles(i);
            // adjust text
            if (i < cLevel.length) {
                Format tFormat = level[i].getTextFormat();
                level[i].setTitle(tFormat.format(new Double(cLevel[i])));
            }

            // determine fill color
            int gray = (255 * i + 255) / (level.length + 3); // never white
            level[i].setFillColor(new Color(gray, gray, gray, 128));
            level[i].setLineColor(new Color(gray, gray, gray));
            level[i].setLineWidth(2.0);
        }
    }

    // fill all nearly constant total area
    private ContourLevel fillRectangles(int level) {
        int nx = xGrid.length;
        int ny = yGrid.length;

        ArrayList contourLineList = new ArrayList();
        ArrayList contourFillList = new ArrayList();

        for (int i = 0; i < nx - 1; i++) {
            for (int j = 0; j < ny - 1; j++) {
                if (marked[i][j]) {
                    continue;
                }
                double x[][] = fillRectangle(level, false, i, j);
                if (x != null) {
                    // fillRectangle may have just marked the cell as a full or borrowed region.
                    // Such cells get neither a line nor a subtraction.
                    if (!marked[i][j]) {
                        // contour line
                        if (level < cLevel.length) {
                            // The first two region points are the crossing with this level. The
                            // extra top level draws no line.
                            double[][] line = {{x[0][0], x[0][1]},
                                               {x[1][0], x[1][1]}};
                            contourLineList.add(line);
                        }

                        // compare with next lower contour level
                        if (level > 0) {
                            // Removing the lower level's region leaves only the band between the
                            // two levels.
                            double[][] last = fillRectangle(level - 1, false, i, j);
                            if (last != null) {
                                x = subtractArea(x, last);
                            }
                        }
                    }
                    contourFillList.add(x);
                }
            }
        }

        // add fill areas and contour lines
        ContourLevel contourLevel = new ContourLevel(contour);
        contourLevel.addContourFill((double[][][])contourFillList.toArray(new double[0][0][0]));
        contourLevel.addContourLine((double[][][])contourLineList.toArray(new double[0][0][0]));

        return contourLevel;
    }

    // area of ith-jth cell
    private double[][] fillRectangle(int level, boolean fromBelow, int i, int j) {
        double[][] region = null;

        // The extra last level has no threshold, so every height below Double.MAX_VALUE counts as
        // below it. It covers everything above the highest cLevel.
        double c0 = level < cLevel.length ? cLevel[level] : Double.MAX_VALUE;

        boolean topLeft = height[i][j + 1] >= c0;
        boolean topRight = height[i + 1][j + 1] >= c0;
        boolean bottomLeft = height[i][j] >= c0;
        boolean bottomRight = height[i + 1][j] >= c0;

        // constant function
        if (topLeft && topRight && bottomLeft && bottomRight) {
            // inactive rectangle
            return null;
        }
        else if (!topLeft && !topRight && !bottomLeft && !bottomRight
                 && (level == 0 || (height[i][j + 1] >= cLevel[level - 1]
                                    && height[i + 1][j + 1] >= cLevel[level - 1]
                                    && height[i][j] >= cLevel[level - 1]
                                    && height[i + 1][j] >= cLevel[level - 1]))) {
            // active constant function
            double[][] x = {{xGrid[i], yGrid[j]},
                            {xGrid[i], yGrid[j + 1]},
                            {xGrid[i + 1], yGrid[j + 1]},
                            {xGrid[i + 1], yGrid[j]},
                            {xGrid[i], yGrid[j]}};

                        // The whole cell lies below this level and at or above the one under it.
                        // It is filled as a full rectangle and marked so no higher level handles
                        // it again.
                        marked[i][j] = true;
                        return x;
        }

        // contour passes through rectangle
        // perform search over all permutations
        boolean topHit = topLeft ^ topRight;
        boolean rightHit = topRight ^ bottomRight;
        boolean bottomHit = bottomLeft ^ bottomRight;
        boolean leftHit = topLeft ^ bottomLeft;

        int nhits = 0;
        if (topHit) { nhits++; }
        if (rightHit) { nhits++; }
        if (bottomHit) { nhits++; }
        if (leftHit) { nhits++; }

        if (nhits == 3) {
            // use the next lower contour level
            return fillRectangle(level - 1, true, i, j);
        }
        else if (nhits == 2 || nhits == 4) {
            double[] ipA = {xGrid[i + ptA[0]], yGrid[j + ptA[1]]};
            double[] ipB = {xGrid[i + ptB[0]], yGrid[j + ptB[1]]};
            double[] ipC = {xGrid[i + ptC[0]], yGrid[j + ptC[1]]};
            double[] ipD = {xGrid[i + ptD[0]], yGrid[j + ptD[1]]};

            double[][] x;
            // A saddle cell with four crossings also passes this first test. Its corners A and D
            // lie on one side, joined across the middle, and B and C on the other.
            if (topHit && rightHit) {
                // contour crosses the top and right edges
                x = intersect(i, j, ptA, ptB, ptB, ptD, c0);
                // a saddle cell's crossings of the bottom and left edges
                double[][] y = nhits == 4 ? intersect(i, j, ptC, ptD, ptA, ptC, c0) : null;

                // Without fromBelow the region is the side below c0. fromBelow takes the opposite
                // side, which is the part at or above a lower level when called for the band above
                // it.
                if (topRight ^ fromBelow) {
                    region = y == null ? fill(x[0], x[1], ipD, ipC, ipA)
                            : new double[][] {x[0], x[1], ipD, y[0], y[1], ipA, x[0]};
                }
                else {
                    // the corner triangles at B and C, joined by an edge drawn there and back
                    region = y == null ? fill(x[1], x[0], ipB)
                            : new double[][] {x[1], x[0], ipB, x[1], y[0], ipC, y[1], y[0], x[1]};
                }
            }
            else if (topHit && bottomHit) {
                // contour crosses the top and bottom edges
                x = intersect(i, j, ptA, ptB, ptC, ptD, c0);

                if (topLeft ^ fromBelow) {
                    region = fill(x[1], x[0], ipB, ipD);
                }
                else {
                    region = fill(x[0], x[1], ipC, ipA);
                }
            }
            else if (topHit && leftHit) {
                // contour crosses the top and left edges
                x = intersect(i, j, ptA, ptB, ptA, ptC, c0);

                if (topLeft ^ fromBelow) {
                    region = fill(x[1], x[0], ipB, ipD, ipC);
                }
                else {
                    region = fill(x[0], x[1], ipA);
                }
            }
            else if (rightHit && bottomHit) {
                // contour crosses the right and bottom edges
                x = intersect(i, j, ptB, ptD, ptC, ptD, c0);

                if (bottomRight ^ fromBelow) {
                    region = fill(x[0], x[1], ipC, ipA, ipB);
                }
                else {
                    region = fill(x[1], x[0], ipD);
                }
            }
            else if (rightHit && leftHit) {
                // contour crosses the right and left edges
                x = intersect(i, j, ptB, ptD, ptA, ptC, c0);

                if (topLeft ^ fromBelow) {
                    region = fill(x[1], x[0], ipD, ipC);
                }
                else {
                    region = fill(x[0], x[1], ipA, ipB);
                }
            }
            else if (bottomHit && leftHit) {
                // contour crosses the bottom and left edges
                x = intersect(i, j, ptC, ptD, ptA, ptC, c0);

                if (bottomLeft ^ fromBelow) {
                    region = fill(x[0], x[1], ipA, ipB, ipD);
                }
                else {
                    region = fill(x[1], x[0], ipC);
                }
            }
        }
        else if (nhits == 0) {
            // whole cell lies between levels; take the next lower level
            if (level > 0) {
                // Every corner is below c0 here and at least one is below the next lower level, so
                // that level's crossing, taken from above, gives this cell's part.
                region = fillRectangle(level - 1, true, i, j);
            }
            // The cell is marked even when no region results, so later levels skip it.
            marked[i][j] = true;
        }

        return region;
    }

    private double[][] fill(double[] x0, double[] x1, double[] p3) {
        double[][] x = new double[4][];
        x[0] = x0;
        x[1] = x1;
        x[2] = p3;
        x[3] = x0;

        return x;
    }

    private double[][] fill(double[] x0, double[] x1, double[] p3, double[] p4) {
        double[][] x = new double[5][];
        x[0] = x0;
        x[1] = x1;
        x[2] = p3;
        x[3] = p4;
        x[4] = x0;

        return x;
    }

    private double[][] fill(double[] x0, double[] x1, double[] p3, double[] p4, double[] p5) {
        double[][] x = new double[6][];
        x[0] = x0;
        x[1] = x1;
        x[2] = p3;
        x[3] = p4;
        x[4] = p5;
        x[5] = x0;

        return x;
    }

    // intersection (ia, ja) vector that is in clockwise order
    // find threshold point
    private double[][] intersect(int i, int j, int[] ia, int[] ja, int[] ib, int[] jb, double threshold) {
        int ia0 = i + ia[0];
        int ja0 = j + ia[1];
        int ia1 = i + ja[0];
        int ja1 = j + ja[1];
        int ib0 = i + ib[0];
        int jb0 = j + ib[1];
        int ib1 = i + jb[0];
        int jb1 = j + jb[1];

        // hit0 is the fraction of the way from point 1 to point 0: heights 0 and 10 with threshold
        // 2.5 give 0.25. Only crossed edges are passed, so the two heights differ. Clamping only
        // absorbs rounding.
        double hit0 = (threshold - height[ia1][ja1]) / (height[ia0][ja0] - height[ia1][ja1]);
        double hit1 = (threshold - height[ib1][jb1]) / (height[ib0][jb0] - height[ib1][jb1]);

        // restrict range of hit0 and hit1 so that |0.0 <= hit.d <= 1.0|
        hit0 = Math.max(Math.min(hit0, 1.0), 0.0);
        hit1 = Math.max(Math.min(hit1, 1.0), 0.0);

        double[][] x = new double[2][2];
        // When an edge is fixed along one axis, that grid value is copied rather than blended,
        // which keeps it exactly equal for the comparisons in subtractArea.
        if(ia0 == ia1) {
            x[0][0] = xGrid[ia0];
        }
        else {
            x[0][0] = hit0 * xGrid[ia0] + (1.0 - hit0) * xGrid[ia1];
        }

        if(ja0 == ja1) {
            x[0][1] = yGrid[ja0];
        }
        else {
            x[0][1] = hit0 * yGrid[ja0] + (1.0 - hit0) * yGrid[ja1];
        }

        if(ib0 == ib1) {
            x[1][0] = xGrid[ib0];
        }
        else {
            x[1][0] = hit1 * xGrid[ib0] + (1.0 - hit1) * xGrid[ib1];
        }

        if(jb0 == jb1) {
            x[1][1] = yGrid[jb0];
        }
        else {
            x[1][1] = hit1 * yGrid[jb0] + (1.0 - hit1) * yGrid[jb1];
        }

        return x;
    }

    // outer and inner have the same signs (e.g., down then up)
    private double[][] subtractArea(double[][] outer, double[][] inner) {
        // Splices the lower level's crossing segment (inner[0], inner[1]) into outer. Outer points
        // are copied up to the edge holding an inner point, skipped up to the edge holding the
        // last inserted point, then copied to the end.
        int nx = outer.length;
        double[][] area = new double[nx + inner.length + 10][2];

        // remove all portions of outer within inner range
        int j = 0;
        int i = 0;

        // The first two outer points are its own crossing segment and are always kept, so the edge
        // scan starts at the third point.
        area[j++] = outer[i++];

        // add starting points
        area[j++] = outer[i++];
        while (i < nx - 1) {
            // Exact equality works because intersect copies the grid value unchanged for an edge's
            // fixed axis. The inner point lying on this edge is inserted first.
            if (outer[i][0] == outer[i - 1][0] && inner[1][0] == outer[i][0]) {
                area[j++] = inner[1];
                area[j++] = inner[0];
                break;
            }
            else if (outer[i][1] == outer[i - 1][1] && inner[1][1] == outer[i][1]) {
                area[j++] = inner[1];
                area[j++] = inner[0];
                break;
            }
            else if (outer[i][0] == outer[i - 1][0] && inner[0][0] == outer[i][0]) {
                area[j++] = inner[0];
                area[j++] = inner[1];
                break;
            }
            else if (outer[i][1] == outer[i - 1][1] && inner[0][1] == outer[i][1]) {
                area[j++] = inner[0];
                area[j++] = inner[1];
                break;
            }
            area[j++] = outer[i++];
        }
        if (i == nx) {
            System.out.println("no intersection n=" + j);
        }

        // find last circumference line inner portion
        while (i < nx - 1) {
            if (outer[i][0] == outer[i - 1][0] && area[j - 1][0] == outer[i][0]) {
                area[j++] = outer[i];
                break;
            }
            else if (outer[i][1] == outer[i - 1][1] && area[j - 1][1] == outer[i][1]) {
                area[j++] = outer[i];
                break;
            }
            i++;
        }

        // add remaining points
        while (i < nx) {
            area[j++] = outer[i++];
        }

        double[][] a = new double[j][2];
        for (i = 0; i < j; i++) {
            a[i][0] = area[i][0];
            a[i][1] = area[i][1];
        }

        return a;
    }
}
