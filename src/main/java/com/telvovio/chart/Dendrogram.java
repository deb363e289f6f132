package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.stat.ClusterHierarchical;
import com.telvovio.stat.Sort;

import java.awt.Color;
import java.util.Stack;

/**
 * An object that displays a dendrogram chart.
 * 
 * <p>A Dendrogram is the output of agglomerative clustering analyses
 * (hierarchical clustering).  Hierarchical clustering produces clusterLevels
 * and a hierarchy of clusters based on those levels.  Each of these new
 * clusters in the hierarchy is the result of merging sub-clusters into larger
 * clusters.  The Dendrogram object represents the hierarchy on a linear axis.
 * Each observation or group is placed on a one-dimensional axis and the
 * clustering levels are draw as brackets holding groups together and extending
 * above the axis. The distance from the axis to the bracket represents the
 * distance at which the groups are clustered. The further a bracket is from the
 * axis the more dissimilar the objects in the bracket are.</p>
 */
public class Dendrogram extends Data
{
    private static final long serialVersionUID = -7303088473169399510L;
    private static final int check = Messages.check(1);

// the dendograms default is to grow vertically
    private boolean isVertical = true;

//--------------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------------

/**
 * Construct a new dendrogram object with the given parameters.
 * 
 * @param	parent         The parent object that encloses the new dendogram
 *                         object.
 * @param	clust The {@link ClusterHierarchical} object created from the
 *                   hierarchical clustering procedure.
*/    
public Dendrogram(AxisXY parent, ClusterHierarchical clust)
                                    throws CloneNotSupportedException
{
  super(parent);

  init(clust.getClusterLevel(), clust.getClusterLeftSons(),
       clust.getClusterRightSons(), BAR_TYPE_VERTICAL);
}

    public Dendrogram(AxisXY parent, double clusterLevel[],
                      int clusterLeftSons[], int clusterRightSons[])
                                     throws CloneNotSupportedException
      {
        super(parent);
        init(clusterLevel, clusterLeftSons, clusterRightSons, BAR_TYPE_VERTICAL);
      }
      
/**
 * Construct a new dendrogram object with the given parameters.
 * 
 * @param	parent         The parent object that encloses the new dendogram
 *                         object.
 * @param	clust The {@link ClusterHierarchical} object created from the
 *                   hierarchical clustering procedure.
 * @param	orientation Use VERTICAL for the dendogram a grow from bottom to top
 *                      or HORIZONTAL to grow from left to right.
 * @see com.telvovio.stat.ClusterHierarchical
 */
public Dendrogram(AxisXY parent, ClusterHierarchical clust, int orientation)
                                   throws CloneNotSupportedException
{
  super(parent);
  init(clust.getClusterLevel(), clust.getClusterLeftSons(),
       clust.getClusterRightSons(), orientation);
}

      public Dendrogram(AxisXY parent, double clusterLevel[],
                        int clusterLeftSons[], int clusterRightSons[],
                        int orientation)
                                       throws CloneNotSupportedException
      {
        super(parent);
        init(clusterLevel, clusterLeftSons, clusterRightSons, orientation);
      }  

/**
 * Initialization method for all Dendrogram constructors.
 * 
 *
 * @param	clusterLevel   Array, of length n, where each value is a clusterLevel
 *                         at which the (n+1)th allocation occurs.
 * @param	clusterLeftSons Array, of length n, where each element corresponds to
 *                         the left son a cluster initiated at the
 *                         corresponding element of the <code>clusterLevel</code>
 *                         array. A left son (whether it is simply an
 *                         observation or an aggregation of clusters
 *                         previously initiated) will have an index from the
 *                         left one-dimensional axis between 1 and n inclusive.
 *                         A cluster represents an aggregation of
 *                         <code>clusterLeftSons[i] - 1</code> and
 *                         <code>clusterRightSons[i] - 1</code>.
 * @param	clusterRightSons   A newly initiated cluster will have an index,
 *                             <code>clusterRightSons[i]</code>, which is also
 *                             equal to the row number minus one.  Array, of
 *                             length n, where each element corresponds to the
 *                             right son of a cluster initiated at the
 *                             corresponding value of <code>clusterLevel</code>.
 @param orientation Use VERTICAL for the dendogram a grow from bottom to top
 *                      or HORIZONTAL to grow from left to right.
*/

private void init(double clusterLevel[], int clusterLeftSons[],
                  int clusterRightSons[], int orientation)
                  throws CloneNotSupportedException
{
  // All three arrays must be the same length, one entry per merge; a mismatch throws
  // IllegalArgumentException before any attribute is set.
  if(clusterLeftSons.length != clusterRightSons.length)
  { Object indices[] = {"leftSons", Integer.valueOf(clusterLeftSons.length),
                        "rightSons", Integer.valueOf(clusterRightSons.length)};


    Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", indices);
  }

  else if(clusterLevel.length != clusterLeftSons.length)
  { Object indices[] = {"clusterLevel", Integer.valueOf(clusterLevel.length),
                        "leftSons", Integer.valueOf(clusterLeftSons.length)};


    Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", indices);
  }
      
  // 32 selects the horizontal orientation
  if(orientation == BAR_TYPE_HORIZONTAL)
  { isVertical = false;
  }

  // allocate the data array just one more that nLevels
  double x[] = new double[clusterLevel.length+1];
  // One axis position per observation: n merges join n+1 observations, placed at 0, 1, ..., n.
  for(int i=0; i<x.length; i++)
  { x[i] = i;
  }

  // Order matters here. buildArray reads the levels and sons set here, and buildLabels needs the
  // order that buildArray stores.
  setX(x);
  setLevels(clusterLevel);
  setLeftSons(clusterLeftSons);
  setRightSons(clusterRightSons);
  buildArray();
  buildLabels(clusterLevel.length);
}

//--------------------------------------------------------------------------
// buildArray
//--------------------------------------------------------------------------
/**
 * Build the array to draw the dendrogram.
 */
private void buildArray() throws CloneNotSupportedException
{
  double clusterLevel[] = getLevels();
  int clusterLeftSons[] = getLeftSons();
  int clusterRightSons[] = getRightSons();
  int row;
  int nEntry;
  int index;
  // Son numbers are 1-based. Numbers 1..n are observations and n+1..2n-1 are clusters, cluster
  // n+1+i being the one formed by merge i. Slot k of coords holds item k+1, so there are 2n-1
  // slots.
  int n = clusterLevel.length+1;
  double coords[][] = new double[2][2*n-1];

  // put the observations on the lines closet to the main axis
  for(int i=0; i<n-1; i++)
  { index = i + n;
    // Row 0 holds the height each cluster is formed at; observations keep 0, so their legs start
    // on the axis. Row 1 holds the height at which each item joins its parent.
    coords[0][index] = clusterLevel[i];  // clusterLevel[i] is the clusterLevel for cluster i
    coords[1][clusterLeftSons[i]-1] = clusterLevel[i];
    coords[1][clusterRightSons[i]-1] = clusterLevel[i];
  }

  // make the top bracket a little higher extending above 1.1*clusterLevel
  coords[1][2*n-2] = coords[0][2*n-2] * 1.1 ;

  // use sonLeft, sonRight, clusterLevel, and count to find boustrophedon ordering
  // it is used to place the observations X underneath on a one line axis
  int rowOrder[] = new int[2*n-1];
  // Starts as the identity. The walk overwrites only the first nEntry slots with leaf indices, so
  // cluster slots keep their own index, and paint relies on that to find clusters.
  for(int i=0; i<2*n-1; i++)
  { rowOrder[i] = i;
  }

  nEntry = 0;

  Stack branchStack = new Stack();
  boolean done = false;
  // Depth-first walk from the root. A cluster is pushed and the walk goes to its left son; each
  // observation reached is appended 0-based to rowOrder. Popping resumes at the right son, and an
  // observation reached with an empty stack ends the walk.
  int nextSet = clusterLeftSons[clusterLeftSons.length-1];
  // The root's right son is reached by popping the root's number, or an observation's number + 1.
  branchStack.push(new Integer(clusterRightSons[n-2] > n ? 2*n-1 : clusterRightSons[n-2]+1));
  while (!done)
  { if(nextSet < n+1)
    { rowOrder[nEntry] = nextSet-1;
      nEntry++;
      if(branchStack.empty())
      { done = true;
      }
      else
      { row = ((Integer)branchStack.pop()).intValue();
        if ((row-n-1 < 0) || (branchStack.empty() && (row-n-1 == 0)))
        { nextSet = row-1;
        }
        else
        { nextSet = clusterRightSons[row-n-1];
        }
      }
    }
    else
    { branchStack.push(new Integer(nextSet));
      // Cluster number c is merge c-n-1; with n = 5, cluster 7 is merge 1.
      nextSet = clusterLeftSons[nextSet-n-1];
    }
  }

  setOrder(rowOrder);
  setCoordinates(coords);
}

//--------------------------------------------------------------------------
// buildLabels
//--------------------------------------------------------------------------
/**
 * Build labels with "1", "2", "3", ... as default labels for the bottom axis.
 */
private void buildLabels(int n) throws CloneNotSupportedException
{
  // n is the merge count, so there is one label per observation: 3 merges give "1" to "4".
  String labels[] = new String[n+1];
  for(int i=0; i<labels.length; i++)
  { labels[i]  = new Integer(i+1).toString();
  }

  setLabels(labels);
}

//--------------------------------------------------------------------------
// setLabels
//--------------------------------------------------------------------------
/**
 * Set the labels for this dendrogram.
 *
 * @param	lab Array of labels to appear on the one-dimensional axis in
 * boustrophedon order. The (i,j)th row element of the labels array will
 * appear before the (i, j+1)th row element if and only if it appears before
 * the (i+1, j)th row element.
 * @exception ClassCastException The Axis is not of type AxisXY.
 */
public void setLabels(String lab[]) throws CloneNotSupportedException
{
  // Labels are put in leaf order: the label at axis position i is the one for observation
  // rowOrder[i]. rowOrder must already be stored and hold at least lab.length entries.
  String labels[] = new String[lab.length];
  int rowOrder[] = getOrder();
  for(int i=0; i<labels.length; i++)
  { labels[i] = lab[rowOrder[i]];
  }

  int n = lab.length;

  // get the AxisXY of the parent and extract the axis and ticks
  AxisXY parent = (AxisXY) getParent();
  double ticks[] = (double []) getX().clone();
  Axis1D axis;
  // A vertical tree puts observations on the x axis with labels turned 90 degrees; a horizontal
  // tree puts them on the y axis.
  if(isVertical)
  { axis = parent.getAxisX();
    axis.getAxisLabel().setTextAngle(90);
  }
  else
  { axis = parent.getAxisY();
  }

  axis.getAxisLabel().setLabels(lab);
  axis.getMajorTick().setPaint(false);
  axis.getMinorTick().setPaint(false);
  axis.setAutoscaleInput(AUTOSCALE_OFF);
  // Padded by half a unit so each position 0..n-1 sits mid-slot; 4 labels give -0.5 to 3.5.
  axis.setWindow(-0.5, n-0.5);
  axis.setNumber(n);
  axis.setTicks(ticks);
  axis.setTickInterval(1.0);
  axis.setDensity(1);
  axis.getAxisLabel().setLabels(labels);
}    

//--------------------------------------------------------------------------
// paint
//--------------------------------------------------------------------------
/**
 * Paint the dendrogram onto the draw object.
 *
*/
public void paint(Draw draw)
{
  draw.setNode(this);
  if(getPaint() == false)
  { return;
  }

  double x[] = getX();
  double clusterLevel[] = getLevels();
  int sonLeft[] = getLeftSons();
  int sonRight[] = getRightSons();
  int rowOrder[] = getOrder();
  double coords[][] = getCoordinates();

  if(x == null || clusterLevel == null || rowOrder == null || coords == null)
  { return;
  }
    
  // nBrackets is the observation count; each of the nBrackets-1 merges is drawn as one bracket.
  int nBrackets = clusterLevel.length+1;
  Axis axis = getAxis();

  double mid[] = new double[nBrackets-1]; // half distance
  double son1;        // first son
  double son2;        // second son
  // mid[i] is the axis position of cluster i, the mean of its sons' positions. A cluster son reads
  // an earlier mid entry, so each cluster son must come from an earlier merge. Leaves at 0 and 1
  // give 0.5; merging that with a leaf at 2 gives 1.25.
  for(int i=0; i<nBrackets-1; i++)
  { if(sonLeft[i] < nBrackets+1)
    { son1 = where(rowOrder, sonLeft[i]-1);
    }
     else
    { son1 = mid[sonLeft[i]-1-nBrackets];
    }

    if(sonRight[i] < nBrackets+1)
    { son2 = where(rowOrder, sonRight[i]-1);
    }
    else
    { son2 = mid[sonRight[i]-1-nBrackets]; }

    mid[i] = (son1 + son2) / 2.0;
  }

  // define the bracket around the cluster pairings
  int nBracketEndPoints = 4;

  int drawPos[][] = new int[nBracketEndPoints][2];

  double bracketLinesX[] = new double[nBracketEndPoints];
  double bracketLinesY[] = new double[nBracketEndPoints];

  int son1Position;
  int son2Position;
  Color defaultColor = getLineColor();

  // Four points per bracket: up the first son's leg from its own height (0 for an observation) to
  // the merge level, across, then down the second son's leg. A cluster son is found at its own
  // index because its rowOrder slot stays the identity.
  for(int i=0; i<nBrackets-1; i++)
  { son1Position = where(rowOrder, sonLeft[i]-1);
    son2Position = where(rowOrder, sonRight[i]-1);

    if(son2Position == -1) /* sonRight[i]+1 has already been visited */
    { son2Position = sonRight[i] - 1;
    }
    if(son1Position == -1)  /* sonLeft[i]+1 has already been visited */
    { son1Position = sonLeft[i] - 1;
    }

    double level1 = coords[0][rowOrder[son1Position]];
    double level2 = coords[1][rowOrder[son1Position]];
    double level3 = coords[0][rowOrder[son2Position]];

    if(sonLeft[i] < nBrackets+1)
     { son1 = son1Position;
    }
    else
    { son1 = mid[sonLeft[i]-nBrackets-1];
    }
    if(sonRight[i] < nBrackets+1)
    { son2 = son2Position;
    }
    else
    { son2 = mid[sonRight[i]-nBrackets-1];
    }

    bracketLinesX[0] = son1;
    bracketLinesX[1] = son1;
    bracketLinesX[2] = son2;
    bracketLinesX[3] = son2;
    bracketLinesY[0] = level1;
    bracketLinesY[1] = level2;
    bracketLinesY[2] = level2;
    bracketLinesY[3] = level3;
      
    // Vertical trees map (position, level) as (x, y); horizontal trees swap them.
    if(isVertical)
    { axis.mapUserToDevice(bracketLinesX[0], bracketLinesY[0], drawPos[0]);
    }
    else
    { axis.mapUserToDevice(bracketLinesY[0], bracketLinesX[0], drawPos[0]);
    }
      
    // if there is a color and this point is part of cluster
    if(nColors > 0 && members[i] > -1)
    { setLineColor(colors[members[i]]);
    }

    draw.startLine();
    for(int j=1; j<nBracketEndPoints; j++)
    { if(isVertical)
      { axis.mapUserToDevice(bracketLinesX[j], bracketLinesY[j], drawPos[j]);
        draw.drawLine(drawPos[j-1][0], drawPos[j-1][1], drawPos[j][0],
                      drawPos[j][1]);
      }
      else
      { axis.mapUserToDevice(bracketLinesY[j], bracketLinesX[j], drawPos[j]);
        draw.drawLine(drawPos[j-1][0], drawPos[j-1][1], drawPos[j][0],
                      drawPos[j][1]);
      }
    }
    draw.endLine();

    // The bracket color replaced the line color, so the default is put back after each bracket.
    if(nColors > 0)
    { setLineColor(defaultColor);
    }
  }
}

// Color index for each cluster level
private int members[]; // -1 indicates interior link (not in cluster)
private int nColors = 0;

/**
 * Delegates to the Color[] form, so the same length rules apply.
 */
public void setLineColor(String colorNames[])
{
  Color c[] = new Color[colorNames.length];
  for(int i=0; i<colorNames.length; i++)
  { c[i] = parseColor(colorNames[i]);
  }

  setLineColor(c);
}

// Optional color for each line in the grouping
private Color colors[];
/**
 * Color the lines of the clusters interior to this Dendrogram.
 * 
 * <p>A single color is used for the entire tree. Otherwise the number of
 * colors can be two through the number of cluster levels. The tree is split
 * from the top into as many clusters as there are colors, and each cluster
 * is drawn in its own color.
 * </p>
*/
public void setLineColor(Color c[])
{
  // A single color goes to the whole tree and leaves members unset. More colors than merges throw
  // IllegalArgumentException; an empty array fails at from[0].
  if(c.length == 1)
  { setLineColor(c[0]);
    return;
  }

  double clusterLevel[] = getLevels();

  if(c.length > clusterLevel.length)
  { Object indices[] = {Integer.valueOf(c.length),
                        Integer.valueOf(clusterLevel.length)};

    Messages.throwIllegalArgumentException("com.telvovio.chart", "Dendrogram.LessThanEqual",
                                            indices);
  }

  colors = c;
  nColors = colors.length;

  // x.length is the observation count, so son number s is cluster index s-x.length-1 when that is
  // non-negative.
  double x[] = getX();
  members = new int[clusterLevel.length];
  int i, j;

  double from[];
  boolean done = false;
  int sonLeft[] = getLeftSons();
  int sonRight[] = getRightSons();

  // from holds the son numbers of the subtrees that each get one color, sorted descending so
  // from[0] is the latest-formed. Unfilled slots stay 0 and sort last. Root sons 7 and 9 with
  // three colors give {9, 7, 0}.
  from = new double[nColors];
  from[0] = (double)(sonLeft[clusterLevel.length-1]);
  from[1] = (double)(sonRight[clusterLevel.length-1]);
  Sort.descending(from);
  j = 1;

  if(nColors > 2)
  { while(!done)
    { i = (int)(from[0]);
      from[0] = (double)(sonLeft[(i-x.length)-1]);
      j++;
      from[j] = (double)(sonRight[(i-x.length)-1]);
      Sort.descending(from);
      if(j == nColors-1)
      { done = true;
      }
    }
  }

  // Each colored subtree that is a cluster gets its color index; an observation subtree has no
  // bracket of its own.
  for(i=0; i<nColors; i++)
  { j = ((int)from[i])-x.length-1;
    if(j >= 0)
    { members[j] = i;
    }
  }

  // Top-down from the root merge. Merges above the split get -1 and use the default color. Every
  // other merge passes its color to its cluster sons, which come later in the loop because their
  // indices are lower.
  for(i=clusterLevel.length-1; i>=0; i--)
  { if(i+x.length > from[0] || where(from, sonLeft[i]) != -1)
    { members[i] = -1;
    }
    else
    { if(sonLeft[i]-x.length-1 >= 0)
      { members[sonLeft[i]-x.length-1] = members[i];
      }
      if(sonRight[i]-x.length-1 >= 0)
      { members[sonRight[i]-x.length-1] = members[i];
      }
    }
    }
}

// Returns the position of the key in the array, or -1 if it is not found.
public static int where(int input[], int kl)
{
  int n = input.length;
  for(int i=0; i<n; i++)
  { if(input[i] == kl)
    { return i;
    }
  }

  return -1;
}

// Returns the position of the key in the array, or -1 if it is not found.
public static int where(double input[], int k)
{
  int n = input.length;

  // Entries are truncated to int before comparing, so 2.9 matches key 2.
  for(int i=0; i<n; i++)
  { if((int)input[i] == k)
    { return i;
    }
    }

  return -1;
}

// Extend the range to include the x data and the bracket coordinates.
    public void dataRange(double range[])
{
  // range is {xmin, xmax, ymin, ymax} and is only widened. Vertical trees put positions on x and
  // levels on y; horizontal trees swap them.
  double x[] = getX();
  double coords[][] = getCoordinates();
  if(x == null)
  { return;
  }

  if(isVertical)
  { for(int i=0; i<x.length; i++)
    { if(x[i] < range[0])
      { range[0] = x[i];
      }
      if(x[i] > range[1])
      { range[1] = x[i];
      }
    }

    // The lower bound comes from formation heights, which are 0 for observations. The upper bound
    // comes from join heights, including the top bracket at 1.1 times the root level.
    for(int i=0; i<coords[0].length; i++)
    { if(coords[0][i] < range[2])
      { range[2] = coords[0][i];
      }
      if(coords[1][i] > range[3])
      { range[3] = coords[1][i];
      }
    }
  }
  else
  {
    for(int i=0; i<x.length; i++)
    { if(x[i] < range[2])
      { range[2] = x[i];
      }
      if(x[i] > range[3])
      { range[3] = x[i];
      }
    }

    for(int i=0; i<coords[0].length; i++)
    { if(coords[0][i] < range[0])
      { range[0] = coords[0][i];
      }
      if(coords[1][i] > range[1])
      { range[1] = coords[1][i];
      }
    }
  }
}
    /************************* Attributes ***********************/
    /**
     * Set the level of the brackets.
     */
    public void setLevels(double data[]) throws
         CloneNotSupportedException
     { setAttribute("Levels", data.clone());  }

    /**
     * Get the level of the brackets.
     * @return levels of the brackets
     */
    public double[] getLevels()
     { return (double []) getAttribute("Levels");  }

    /**
     * Set the left sons.
     * @param data Left Sons
     */
    public void setLeftSons(int data[]) throws
         CloneNotSupportedException
     { setAttribute("LeftSons", data.clone());  }

    /**
     * Get the left sons.
     * @return Left sons
     */
    public int[] getLeftSons()
     { return (int []) getAttribute("LeftSons");  }

    /**
     * Set the right sons.
     * @param data Right Sons
     */
    public void setRightSons(int data[]) throws
         CloneNotSupportedException
     { setAttribute("RightSons", data.clone());  }

    /**
     * Get the right sons.
     * @return Right sons
     */
    public int[] getRightSons()
     { return (int []) getAttribute("RightSons");  }

    /**
     * Set the order attribute.  
     * @param data Order
     */
    public void setOrder(int data[]) throws
         CloneNotSupportedException
     { setAttribute("Order", data.clone());  }

    /**
     * Get the order attribute.  
     * @return Order
     */
    public int[] getOrder()
     { return (int []) getAttribute("Order");  }

    /**
     * Set the coordinates attribute.
     * @param data coordinates
     */
    public void setCoordinates(double data[][]) throws
         CloneNotSupportedException
     { setAttribute("Coordinates", data.clone());  }

    /**
     * Get the coordinates attribute.
     * @return coordinates
     */
    public double[][] getCoordinates()
     { return (double [][]) getAttribute("Coordinates");  }    
}
