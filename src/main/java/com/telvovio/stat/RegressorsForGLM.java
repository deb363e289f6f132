package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Computes the design matrix and model summary information.
 * The data matrix and classification variables are specified to
 * RegressorsForGLM and getRegressors generates the design matrix.
 * Based on the types of variables the number of effects, the number of
 * regressors, and the number of missing rows are available.
 * <p>
 * The {@link #getRegressors getRegressors} method returns the design matrix
 * for the current model specification.  The {@link #getNumberOfRegressors
 * getNumberOfRegressors} method gets the number of columns in the
 * design matrix.  Alternatively, the {@link #getEffectsColumns
 * getEffectsColumns} method gets the columns of the design matrix
 * that correspond to each effect.  The methods {@link #getEffects getEffects}
 * and {@link #getDummyMethod getDummyMethod} return the effects for
 * the model and the type of dummy variables used.
 */
public class RegressorsForGLM implements Serializable {
    private static final long serialVersionUID = 351364096931914156L;
    private static final int check = Messages.check(1);

    /**
     * Use all levels of a class variable to present main effects.
     */
    public static final int ALL = 1;
    /**
     * Use all levels of a class variable but last level to represent
     * main effects.
     */
    public static final int LEAVE_OUT_LAST = 2;
    /**
     * Use a "sum to zero" method to represent main effects; that is,
     * no main effects intercept term in the model
     */
    public static final int SUM_TO_ZERO = 3;

    // The design matrix is computed using the given method
    private int dummyMethod = ALL;

    // The data matrix
    private double[][] x;

    // The dimension of data matrix
    private int nVariables;

    // The number of class variables in the data matrix
    private int nClassVariables;

    // The number of continuous variables in the data matrix
    private int nContinuousVariables;

    // The class columns in the data matrix
    private int[] classColumns;

    // The classification methods for class variables
    private Map<Double, Integer>[] classValues;

    // The effects for model
    private int[][] effects;

    // The number of missing rows in data matrix
    private int numberOfMissingRows = 0;

    /**
     * Construct a RegressorsForGLM object from the data matrix.
     * The first nClass columns of the data matrix are treated as class
     * variables, and the classification levels are sorted based on the
     * given data.
     *
     * @param x the data matrix
     * @param nClass the number of class variables
     */
    public RegressorsForGLM(double[][] x, int nClass) {
        checkDataMatrix(x);
        // Zero class variables and all columns as class variables are both accepted.
        if (nClass < 0 || nClass > nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "RegressorsForGLM.ClassVariables",
                new Object[]{nClass, nVariables});
        }
        classColumns = new int[nClass];
        for (int i = 0; i < nClass; i++) {
            classColumns[i] = i;
        }
        initialize();
    }

    /**
     * Construct a RegressorsForGLM object from the data matrix.
     * Used to specify explicitly the columns in x that correspond to class
     * variables.
     *
     * @param x the data matrix
     * @param classColumns the class columns in the given data
     * @exception CloneNotSupportedException exception from clone() method.
     */
    public RegressorsForGLM(double[][] x, int[] classColumns)
        throws CloneNotSupportedException {

        checkDataMatrix(x);
        for (int i = 0; i < classColumns.length; i ++) {
            if (classColumns[i] < 0 || classColumns[i] >= nVariables) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "RegressorsForGLM.ClassColumns",
                    new Object[]{i, classColumns[i], nVariables});
            }
        }
        // The copy keeps later changes to the caller's array from altering the class columns.
        this.classColumns = (int[]) classColumns.clone();
        initialize();
    }

    /**
     * Check the data matrix to make sure it is not empty and every
     * observation has the same number of columns/variables
     */
    private void checkDataMatrix(double[][] x) {
        // This is checked before x[0] is read.
        if (x.length == 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "RegressorsForGLM.NoObservations", null);
        }
        Matrix.checkMatrix(x);
        nVariables = x[0].length;
        // The array is stored by reference.
        this.x = x;
    }

    /**
     * Initialize the classification for dummy variables and check
     * inputs
     */
    @SuppressWarnings("unchecked")
    private void initialize() {

        // Levels are fixed here from the data at construction. x is kept, not copied, so
        // class-column values must not gain new values afterwards.
        nClassVariables = classColumns.length;
        nVariables = x[0].length;
        nContinuousVariables = nVariables - nClassVariables;
        classValues = new Map[nClassVariables];
        Set[] sets = new Set[nClassVariables];
        for (int i = 0; i < nClassVariables; i++) {
            sets[i] = new HashSet();
        }
        // NaN is never a level, so a NaN in a class column is treated as missing. As Double keys,
        // -0.0 and 0.0 form separate levels.
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < nClassVariables; j++) {
                int k = classColumns[j];
                if (!Double.isNaN(x[i][k])) {
                    sets[j].add(x[i][k]);
                }
            }
        }
        for (int i = 0; i < nClassVariables; i++) {
            classValues[i] = new HashMap();
            // The TreeSet gives levels in ascending value order. For example, values 5, 2 and 9
            // become levels 1, 0 and 2.
            TreeSet treeSet = new TreeSet(sets[i]);
            int level = 0;
            Iterator it = treeSet.iterator();
            while (it.hasNext()) {
                Double d = (Double) it.next();
                classValues[i].put(d, level++);
            }
        }
        // set default all main effects model
        setModelOrder(1);
        return;
    }

    /**
     * Set the method used to construct dummy variables.<p>
     * @param dummyMethod the dummy method <br>
     *        <p>
     *        ALL: The design matrix includes terms for all levels of the
     *        class variables for all main effects. <br>
     *        LEAVE_OUT_LAST: The design matrix includes all levels of the
     *        class variables but the last for main effects.<br>
     *        SUM_TO_ZERO: The design matrix uses a "sum to zero" strategy
     *        for main terms
     */ 
    public void setDummyMethod(int dummyMethod) {
      if (dummyMethod != ALL && dummyMethod != LEAVE_OUT_LAST &&
          dummyMethod != SUM_TO_ZERO) {
          Messages.throwIllegalArgumentException("com.telvovio.stat",
              "RegressorsForGLM.DummyMethod",
              new Object[]{dummyMethod, ALL, LEAVE_OUT_LAST, SUM_TO_ZERO});
      }
      // Only the counts and coding of later calls change. The stored effects stay as they are.
      this.dummyMethod = dummyMethod;
    }

    /**
     * Get the dummy method for the construction of dummy variables.
     *
     * @return the dummy method
     */
    public int getDummyMethod() {
       return dummyMethod; 
    }

    // Set the classification list for a dummy variable
    @SuppressWarnings("unchecked")
    private void setClassification(int dummyVar, double[] c) {

        for (int i=0; i<nClassVariables; i++) {
            if (classColumns[i] == dummyVar) {
                classValues[i].clear();
                for (int j=0; j<c.length; j++) {
                    classValues[i].put(c[j], j);
                }
                return;
            }
        }
        Messages.throwIllegalArgumentException("com.telvovio.stat",
            "RegressorsForGLM.SetClassification", new Object[]{dummyVar});
    }

    // Get the classification map for a dummy variable
    @SuppressWarnings("unchecked")
    private double[] getClassificationMapping(int dummyVar) {

        // Inverts the value-to-level map into an array indexed by level. It returns null when
        // dummyVar is not a class column.
        for (int i=0; i<nClassVariables; i++) {
            if (classColumns[i] == dummyVar) {
                Set s = classValues[i].keySet();
                double[] c = new double[classValues[i].size()];
                Iterator it = s.iterator();
                while (it.hasNext()) {
                    Double key = (Double) it.next();
                    Integer L = (Integer) classValues[i].get(key);
                    if (L!=null) c[L.intValue()] = key;
                }
                return c;
            }
        }
        return null;
    }

    /**
     * Get the number of observations with missing
     * values in any variable specified in the model.
     *
     * @return the number of observations with missing
     *         values in any variable specified in the model
     */
    public int getNumberOfMissingRows() {
        return numberOfMissingRows;
    }

    /**
     * Set the order for the default model.
     * <ul>
     * <li>1:  all main effects</li>
     * <li>2:  all main effects, plus all
     *         two-factor crossed effects</li>
     * </ul>
     *
     * @param order the model order
     */
    public void setModelOrder(int order) {
        // This replaces any effects given to setEffects.
        switch (order) {
            case 1:
                // all main effects
                effects = new int[nVariables][1];
                for (int i = 0; i < nVariables; i++) {
                    effects[i][0] = i;
                }
                break;
            case 2:
                // all main effects, plus all
                // two-factor crossed effects
                int n = nClassVariables + (2 * nContinuousVariables)
                    + (nVariables * (nVariables - 1) / 2);
                // The number of effects is nVariables main effects, plus nContinuousVariables
                // squares, plus nVariables(nVariables-1)/2 pairs. With 3 variables, 1 of them
                // class, that is 3+2+3 = 8.
                effects = new int[n][];
                int idx = 0;
                for (int i = 0; i < nVariables; i++) {
                    effects[idx++] = new int[]{i};
                }
                // set power effects for continuous columns
                for (int i = 0; i < nVariables; i++) {
                    int j;
                    // Class variables get no squared term.
                    for (j = 0; j < nClassVariables; j++) {
                        if (classColumns[j] == i) break;
                    }
                    if (j < nClassVariables) continue;
                    effects[idx++] = new int[]{i, i};
                }
                // Each unordered pair appears once, with the lower index first.
                for (int i = 0; i < nVariables; i++) {
                    for (int j = 0; j < i; j++) {
                        effects[idx++] = new int[]{j, i};
                    }
                }
                break;
            default:
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "RegressorsForGLM.ModelOrder", new Object[]{order});
        }
    }

    /**
     * Set the effects for model.
     * Each effect is specified based on the variables in the data
     * matrix. Variables are numbered from 0 to n - 1.
     * Examples:
     * <ul>
     * <li>effects={{0}}    for the main effect of variable 0  </li>
     * <li>effects={{0},{1}}      for the main effects of variables 0, 1</li>
     * <li>effects={{0},{0,0}}    for the quadratic effect of variable 0</li>
     * <li>effects={{0},{2,2}}    for the quadratic effect of variable 2</li>
     * <li>effects={{0},{2},{0,2}}    for the main effects of variables 0 and
     *     2 and the 2-factor crossed effect involving variables 0 and 2</li>
     * </ul>
     *
     * @param effects a matrix where each row is an effect
     * @exception CloneNotSupportedException exception from clone() method.
     */
    public void setEffects(int[][] effects)
        throws CloneNotSupportedException {

        for (int i=0; i<effects.length; i++) {
            for (int j=0; j<effects[i].length; j++) {
                int e = effects[i][j];
                if (e < 0 || e >= nVariables) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "RegressorsForGLM.Effects",
                        new Object[]{nVariables, i, j, e});
                }
            }
        }
        // Copying both levels keeps the caller's array and its rows separate from the model.
        this.effects = (int[][]) effects.clone();
        for (int i = 0; i < effects.length; i++) {
            this.effects[i] = (int[]) effects[i].clone();
        }
        return;
    }

    /**
     * Get the effects for model.
     * Each effect is specified based on the variables in the data
     * matrix. Variables are numbered from 0 to n - 1.
     * Examples:
     * <ul>
     * <li>effects={{0},{1}}		for the main effects of variables 0 and 1</li>
     * <li>effects={{0},{0,0}}		for the quadratic effect of variable 0</li>
     * <li>effects={{0},{2,2}}		for the quadratic effect of variable 2</li>
     * <li>effects={{0},{2},{0,2}}	for the main effects of variables 0 and 2
     *                          and the 2-factor crossed effect involving
     *                          variables 0 and 2</li>
     * </ul>
     *
     * @return a matrix where each row is an effect
     * @exception CloneNotSupportedException exception from clone() method.
     */
    public int[][] getEffects() throws CloneNotSupportedException {

        // Each row is copied so the caller cannot change the model's effects.
        int[][] effects = new int[this.effects.length][];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = (int[]) this.effects[i].clone();
        }
        return effects;
    }

    /**
     * Get the columns in the design matrix that correspond to each
     * effect in the model
     *
     * @return a matrix where each row contains the columns in the design matrix
     */
    public int[][] getEffectsColumns() {
        int n = effects.length;
        int[][] cols = new int[n][];
        int colIdx = 0;
        // Columns are numbered consecutively in effect order, the same order getRegressors fills
        // them. An effect with no class variables gets one column.
        for (int i = 0; i < n; i++) {
            int nEffectCols = 1;
            for (int k = 0; k < effects[i].length; k++) {
                int var = effects[i][k];
                // determine if the variable is a class variable
                for (int j = 0; j < classColumns.length; j++) {
                    if (var == classColumns[j]) {
                        int d = classValues[j].size();
                        // LEAVE_OUT_LAST and SUM_TO_ZERO drop one column per class variable in the
                        // effect.
                        if (dummyMethod != ALL) d--;
                        nEffectCols *= d;
                    }
                }
            }
            cols[i] = new int[nEffectCols];
            for (int j = 0; j < nEffectCols; j++) {
                cols[i][j] = colIdx++;
            }
        }
        return cols;
    }

    /**
     * Get the number of regressors in the design matrix
     *
     * @return the number of regressors for the model specification
     */
    public int getNumberOfRegressors() {
        int nReg = 0;
        int minus = (dummyMethod == ALL) ? 0 : 1;
        for (int i = 0; i < effects.length; i++) {
            int nEffectCols = 1;
            // compute nEffectCols from the class variables in the effect
            for (int j = 0; j < effects[i].length; j++) {
            	int idx = effects[i][j];
            	int k;
                for (k = 0; k < nClassVariables; k++) {
                    if (classColumns[k] == idx) break;
                }
                if (k < nClassVariables) {
                    // Interaction widths multiply. For example, class variables with 3 and 4
                    // levels under LEAVE_OUT_LAST give 2*3 = 6 columns.
                    nEffectCols *= classValues[k].size()-minus;
                }
            }
            nReg += nEffectCols;
        }
        return nReg;
    }

    /**
     * Generate the design matrix.
     * <ul>
     * <li>ALL:
     *      The design matrix includes all dummy variables for this term.</li>
     * <li>LEAVE_OUT_LAST:
     *      The design matrix does not include the last dummy variable. </li>
     * <li>SUM_TO_ZERO:
     *      The design matrix uses a "sum to zero" strategy for main
     *      effects of class variables; that is, no main effects 
     *      intercept term will be used.</li>
     * </ul>
     * The interaction effects using the dummy variables as above.
     */
    public double[][] getRegressors() {

        double missing = Double.NaN;
        int nRows = x.length;
        int nEffects = effects.length;
        int nEffectRegs, missingRow = 0;
        boolean missingData;
        int nClassTerms;
        int headOffset;
        int lastLevelNum;
        double factor;
        int minus = (dummyMethod == ALL) ? 0 : 1;
        // The width must agree with getNumberOfRegressors, because col is advanced independently
        // inside the loop.
        int nColumns = getNumberOfRegressors();
        double[][] regressors = new double[x.length][nColumns];
        // The missing-row count is only updated here, so it reflects the latest call.
        numberOfMissingRows = 0;

        // processing row by row
        for (int i = 0; i < nRows; i++) {
            int col = 0;
            nEffectRegs = 0;
            missingData = false;
            missingRow = 0;
            // processing effect by effect
            for (int ii = 0; ii < nEffects; ii++) {
                factor = 1.0;
                headOffset = 0;
                nEffectRegs = 1;
                nClassTerms = 0;
                lastLevelNum = 0;
                // processing the sub-terms for each effect
                for (int jj = effects[ii].length; jj >= 1; jj--) {
                    int idx = effects[ii][jj - 1];
                    double xij = x[i][idx];
                    if (Double.isNaN(xij)) {
                        missingData = true;
                    }
                    int j;
                    for (j = 1; j <= nClassVariables; j++) {
                        if (classColumns[j - 1] == idx) break;
                    }
                    if (j > nClassVariables) {
                        // regular variable
                        if (!missingData) {
                            // Once a last level has been coded under SUM_TO_ZERO, the block
                            // already holds its values, so a continuous value scales them in
                            // place. Otherwise it is folded into factor, which is written when the
                            // effect ends.
                            if ((lastLevelNum != 0) && dummyMethod == SUM_TO_ZERO) {
                                for (int k = 0; k < nEffectRegs; k++) {
                                    regressors[i][col + k] *= xij;
                                }
                            } else {
                                factor *= xij;
                            }
                        }
                    } else {
                        // dummy variable
                        int size = classValues[j-1].size();
                        int catLevel;
                        if (missingData) {
                            // The width still grows for a missing value so the block keeps the
                            // size getNumberOfRegressors counted and col stays aligned for later
                            // effects.
                            nEffectRegs *= size - minus;
                            continue;
                        } else {
                            // nClassTerms counts the non-missing class sub-terms coded so far in this
                            // effect; 1 means this is the first one.
                            ++nClassTerms;
                            // accumulate number of levels of the preceding
                            // class variables
                            int nBigVars = 0;
                            for (int k = 0; k < j-1; k++) {
                                nBigVars += classValues[k].size();
                            }
                            // obtain coded parameter index
                            catLevel = ((Integer) 
                                classValues[j-1].get(xij)).intValue()+1;
                            // check that the level is within range
                            if (catLevel <= size) {
                                if ((size == 1) && 
                                    (dummyMethod != ALL)) {
                                    missingData = false;
                                    nEffectRegs *= size - minus;
                                    ++lastLevelNum;
                                    continue;
                                }
                                // lastLevelNum counts how many class sub-terms of this effect sit
                                // at their last level.
                                if (catLevel == size) {
                                    ++lastLevelNum;
                                }
                                if ((lastLevelNum != 0) && dummyMethod != ALL) {
                                    // use either LEAVE_OUT_LAST or SUM_TO_ZERO
                                    if ((catLevel == size) &&
                                         dummyMethod == SUM_TO_ZERO) {
                                       // need to insert negative ones for last
                                       // level rows in SUM_TO_ZERO method; 
                                       // the actual values inserted depend on
                                       // whether this is the first class term
                                       // and whether the last level has
                                       // occurred before
                                       if (nClassTerms == 1) {
                                           // For the first class term nEffectRegs is still 1, so
                                           // its size-1 columns all get -factor. For example, 3
                                           // levels and factor 2.5 give -2.5, -2.5.
                                           for (int k = 0; k < size-1; k++) {
                                               regressors[i][col+k] = -factor;
                                           }
                                       } else {
                                           // Earlier class terms were at non-last levels and only
                                           // moved headOffset, so nothing is written yet. Place
                                           // -factor there.
                                           if (lastLevelNum == 1) {
                                               // first time last level occurred
                                               for (int k = 0; k < nEffectRegs; k++) {
                                                   regressors[i][col+k] = 0.0;
                                               }
                                               regressors[i][col+headOffset] = -factor;
                                           } else {
                                               // An earlier last level already wrote the block, so
                                               // flipping its sign gives the product of the two -1
                                               // codings.
                                               for (int k = 0; k < nEffectRegs; k++) {
                                                   regressors[i][col+k] *= -1.0;
                                               }
                                           }
                                           // copy the first block across the
                                           // remaining (size-2) levels
                                           int jCol = col + nEffectRegs;
                                           // A last level codes -1 on every column of this
                                           // variable, so the block is repeated once for each of
                                           // the size-1 levels.
                                           for (int k = 2; k <= size-1; k++) {
                                               for (int kk = 0; kk < nEffectRegs; kk++) {
                                                   regressors[i][jCol+kk] =
                                                       regressors[i][col+kk];
                                               }
                                               jCol += nEffectRegs;
                                           }
                                       }
                                    } else if (dummyMethod == SUM_TO_ZERO) {
                                        // for SUM_TO_ZERO put "one" in correct
                                        // location
                                        int dummyBase = (catLevel-1)*nEffectRegs;
                                        // Moves the block to the slot for this level and zeroes
                                        // the rest. For example, with size 4, nEffectRegs 2 and
                                        // catLevel 2, the block goes to offsets 2-3. Offsets 0-1
                                        // are zeroed, and diff = 2*(4-1-2) = 2 trailing zeros go
                                        // at 4-5, which fills all 6 columns.
                                        int jCol = col + dummyBase;
                                        for (int k = 0; k < nEffectRegs; k++) {
                                            regressors[i][jCol+k] = regressors[i][col+k];
                                        }
                                        for (int k = 0; k < dummyBase; k++) {
                                            regressors[i][col+k] = 0.0;
                                        }
                                        // zero out trailing parameters
                                        int diff = nEffectRegs*(size-1-catLevel);
                                        jCol += nEffectRegs;
                                        for (int k = 0; k < diff; k++) {
                                            regressors[i][jCol+k] = 0.0;
                                        }
                                    }
                                } else {
                                    // put "one" in correct location for ALL
                                    // method and LEAVE_OUT_LAST method
                                    headOffset += nEffectRegs*(catLevel-1);
                                }
                                // nEffectRegs becomes the width of the sub-terms coded so far,
                                // which is the step for the next, earlier-listed variable. For
                                // example, under ALL with effect {a,b}, a at level 3 of 3 and b at
                                // level 2 of 2: b sets the offset to 1 and the width to 2, then a
                                // adds 2*2, giving offset 5 of 6.
                                nEffectRegs *= size - minus;
                            } else {
                                missingData = true;
                                nEffectRegs *= size - minus;
                            }
                        }
                    }
                } // end of the sub-terms of one effect
                int jCol = col;
                // col advances by the full width even for a missing effect, matching the column
                // layout of getEffectsColumns.
                col += nEffectRegs;
                if (missingData) {
                    // A row counts once however many of its effects are missing.
                    missingRow = 1;
                    for (int k = 0; k < nEffectRegs; k++) {
                        regressors[i][jCol+k] = missing;
                    }
                } else if (dummyMethod == ALL || lastLevelNum == 0) {
                    // put "one" in correct location here for ALL and
                    // also for LEAVE_OUT_LAST method if the last category 
                    // hasn't been declared yet in the data
                    for (int k = 0; k < nEffectRegs; k++) {
                        regressors[i][jCol+k] = 0.0;
                    }
                    // With no class terms, nEffectRegs is 1 and the column holds the product of
                    // the continuous values. An empty effect gives a column of 1.0.
                    regressors[i][jCol+headOffset] = factor;
                } else if (dummyMethod == LEAVE_OUT_LAST){
                    // Under LEAVE_OUT_LAST, a last level in any class term of the effect leaves
                    // the whole block zero.
                    for (int k = 0; k < nEffectRegs; k++) {
                        regressors[i][jCol+k] = 0.0;
                    }
                }
                missingData = false;
            } // end of one effect
            numberOfMissingRows += missingRow;
        } // end of one row
        return regressors;
    }
}
