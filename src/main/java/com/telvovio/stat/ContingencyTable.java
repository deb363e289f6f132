/*
 * Validates a table of non-negative counts with at least two rows and two columns, copies it into
 * a flat row-major array and then computes all results in one pass started by the constructor. The
 * results are Pearson's chi-squared and the likelihood-ratio statistic with their P values, the
 * expected values, each cell's chi-squared contribution, and a 23-by-5 array of association
 * measures. computeStatistics transposes the shared table array to column-major order and hands it
 * to computeMeasures. Afterwards it transposes the table, expected values, contributions and
 * measures back to row-major and copies the scalar results into fields. computeMeasures uses
 * updateWeightedSums for running weighted means and sums of squared deviations, and Cdf for P
 * values. Conditions such as sparse expected counts are reported through Warning.print, and some
 * results that cannot be formed are left as NaN.
 */
package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Performs extensive contingency table analysis.
 * <P>
 * The data are given as an <I>r</I> by <I>c</I> table of non-negative
 * frequencies, where <I>r</I> is the number of rows in the table and
 * <I>c</I> is the number of columns.
 */
public class ContingencyTable implements Serializable, Cloneable {

    private static final int checkStatus = Messages.check(0);

    static final long serialVersionUID = 5681667858818141882L;

    /**
     * Dimensions as given; once the constructor returns, both are at least 2.
     */
    private int rows;
    private int cols;
    /**
     * (rows − 1)·(cols − 1), narrowed from slot 2 of the summary data.
     */
    private int degreesOfFreedom;
    private double chiSquared;
    private double gSquared;
    private double gSquaredP;
    private double p;
    /**
     * The counts as one flat array of rows·cols values. computeStatistics makes it column-major in
     * place for computeMeasures and then restores the row-major order.
     */
    private double [] table;
    /**
     * Five values in the order exact mean, exact standard deviation, phi, contingency coefficient
     * and Cramer's V, read by index by the matching getters.
     */
    private double [] summaryStats;
/**
 * Flat row-major (rows + 1)·(cols + 1) array: the extra column holds row totals, the extra row
 * holds column totals, and the last slot holds the grand total.
 */
private double [] expectedValues;
/**
 * Flat row-major 23·5 array with one row per measure; what each of the five columns means varies
 * by row, as set in computeMeasures.
 */
private double [] statistics;
/**
 * Same layout as expectedValues, holding each cell's (observed − expected)²/expected plus row
 * sums, column sums and their total.
 */
private double [] contributions;
    /**
     * Constructs a ContingencyTable instance to analyze the frequencies in a
     * rectangular contingency table.
     *<BR><B>Usage:</B><br>
     *<blockquote><code><pre>
     * ContingencyTable ct = new ContingencyTable(frequencies);
     *
     * double pValue = ct.getP();      // P value of the chi-squared test
     * double gSqr = ct.getGSquared(); // likelihood-ratio statistic
     *
     * double[][] expected = ct.getExpectedValues();
     * double[][] stats = ct.getStatistics();
     *
     * </pre></code></blockquote>
     *
     * @param counts  the array containing the entries for the r by c
     * contingency table.
     */
    public ContingencyTable(double[][] counts)  {

        // counts goes to Matrix.checkMatrix before any length or value is read here.
        Matrix.checkMatrix(counts);

        // check array size
        rows = counts.length;
        // Fewer than two rows is rejected; the message reports the actual length against the bound
        // 1.
        if (rows < 2)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                new Object[]{"table.length", new Integer(counts.length), new Integer(1)});
        // The column count is taken from the first row, and the copy below reads that many entries
        // from every row.
        cols =  counts[0].length;
        if (cols < 2)
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
                new Object[]{"table[0].length", new Integer(counts[0].length), new Integer(1)});

        // check for negative value
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // A negative entry is rejected with its indices. Zero counts are accepted and
                // handled later, for example by being skipped in the likelihood-ratio sum.
                if (counts[i][j] < 0)
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
                        new Object[]{"table["+i+"]["+j+"]", new Double(counts[i][j])});
            }
        }
        // Row-major flattening: entry (i, j) goes to i·cols + j, so in a 2×3 table element [1][2]
        // lands at index 5.
        this.table = new double[rows*cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(counts[i], 0, this.table, i*cols, cols);
        }
        // compute
        computeStatistics();
    }

    /**
     * Allocates the work arrays, runs computeMeasures on column-major data, and moves the results
     * into the row-major fields read by the getters. It relies on table already being filled.
     */
    private void computeStatistics() {
        int nRows = rows;
        int nCols = cols;
        double[] tableData = table;
        // All four "supplied" indicators stay 0, so each branch below allocates a fresh array.
        int isExpt = 0; // expected values supplied indicator
        int isCont = 0; // contributions supplied indicator
        int isSumr = 0; // summary values supplied indicator
        int isMeas = 0; // measures supplied indicator
        double[] expectedData = null;
        // Receives the ten test slots: 0 chi-squared, 1 its P value, 2 degrees of freedom, 3 G², 4
        // G² P value, 5 exact mean, 6 exact standard deviation, 7 phi, 8 contingency coefficient,
        // 9 Cramer's V.
        double[] summaryData = new double[10];
        double[] measuresData = null;
        double[] contribution = null;
        double[] summary = null;
        // Leading dimension of the measures array: column k of measure m sits at k·23 + m, so 5·23
        // = 115 slots are needed.
        int nStats = 23; // number of statistics to return
        // Expected values and contributions are column-major with one extra row and one extra
        // column for totals. Their leading dimension is therefore nRows + 1; a 2×3 table needs 3·4
        // = 12 slots each.
        int locexp = nRows + 1; // leading dimension of expectedData
        int ldcont = nRows + 1; // leading dimension of contribution
        // After the transpose, cell (i, j) of the table sits at j·nRows + i.
        int loctab = nRows; // leading dimension of the transposed table
        int flag = 0;
        int extra = 0;

        if (isMeas != 1) {
            measuresData = new double[115];
        }

        if (isExpt != 1) {
            expectedData = new double[(nCols + 1) * (nRows + 1)];
        }

        if (isCont != 1) {
            contribution = new double[(nCols + 1) * (nRows + 1)];
        }

        if (isSumr == 0) {
            summary = new double[5];
        }

        // computeMeasures() expects the table stored column by column
        this.transpose(nRows, nCols, tableData, tableData);
        this.computeMeasures(nRows, nCols, tableData, loctab, flag, extra,
                expectedData, locexp, contribution, ldcont,
                summaryData, measuresData, nStats);
        // Swapping the dimensions undoes the first transpose, so the table is row-major again.
        this.transpose(nCols, nRows, tableData, tableData);
        // The column-major (nRows+1)×(nCols+1) result, read as nCols + 1 rows of nRows + 1,
        // becomes row-major, which is the layout getExpectedValues slices in rows of cols + 1.
        this.transpose(nCols + 1, nRows + 1, expectedData, expectedData);
        this.transpose(nCols + 1, nRows + 1, contribution, contribution);
        // The measures were written as 5 columns of 23; after this they form 23 rows of 5, the
        // layout getStatistics copies.
        this.transpose(5, 23, measuresData, measuresData);

        // copy master results to class instance
        expectedValues = expectedData;
        statistics = measuresData;
        contributions = contribution;
        // (r − 1)(c − 1) is a whole number, so the cast loses nothing.
        degreesOfFreedom = (int)summaryData[2];
        chiSquared = summaryData[0];
        gSquared = summaryData[3];
        gSquaredP = summaryData[4];
        // Slots 5 to 9 move down by five into summaryStats, so the getters index them from 0.
        summary[0] = summaryData[5];
        summary[1] = summaryData[6];
        summary[2] = summaryData[7];
        summary[3] = summaryData[8];
        summary[4] = summaryData[9];
        summaryStats = summary;
        p = summaryData[1];
    }


    /**
     * Core computation over column-major arrays: expected values with totals, contributions, the
     * ten test slots, and pcts, where column k of measure m is at k·pctsLd + m. Loops count rows
     * and columns from 1, hence the −1 offsets. Later sections reuse moments, pair counts and
     * partly normalized pcts entries from earlier ones, so their order matters.
     */
    private void computeMeasures(int rows, int cols, double[] table, int tableLd, int flag, int extra,
            double[] expected, int expectedLd, double[] contribIn, int contribLd, double[] tests,
            double[] pcts, int pctsLd) {
        // single element accumulators for updateWeightedSums
        double[] rankMean = {0.0};
        double[] colCum = {0.0};
        double[] colScoreMean = {0.0};
        double[] colRankVar = {0.0};
        double[] colTauVar = {0.0};
        double[] colScoreVar = {0.0};
        double[] tauMean = {0.0};
        double[] rhoMean = {0.0};
        double[] lambdaMean = {0.0};
        double[] lambdaSymMean = {0.0};
        double[] lambdaRowMean = {0.0};
        double[] lambdaColMean = {0.0};
        double[] rowCum = {0.0};
        double[] rowScoreMean = {0.0};
        double[] rowRankVar = {0.0};
        double[] rowScoreVar = {0.0};
        double[] condVar = {0.0};
        double[] value = {0.0};
        double[] value2 = {0.0};
        double[] weightSum = {0.0};
        double[] weightSum2 = {0.0};
        double[] weightSum3 = {0.0};
        double[] weightSum4 = {0.0};
        // Reused as scratch for whichever row or column total the current loop needs.
        double marginal = 0.0;
        double rowEntropy = 0.0;
        double colEntropy = 0.0;
        double rowPairs = 0.0;
        double colPairs = 0.0;
        int bestRow = 0;
        int bestCol = 0;

        // All test slots start as NaN, and with flag 0 all measure slots do too, so any entry that
        // no branch assigns reads as NaN.
        BLAS.set(10, Double.NaN, tests, 0, 1);

        // With flag 1 the measures are left untouched; computeStatistics passes 0, so all 115
        // slots are reset.
        if (flag != 1) {
            for (int k = 1; k <= 5; k++) {
                BLAS.set(23, Double.NaN, pcts, (k - 1) * pctsLd, 1);
            }
        }

        // row totals are stored in column "cols", column totals in row "rows"
        for (int row = 1; row <= rows; row++) {
            // Stride tableLd walks across one row of the column-major table; for [[10,20],[30,40]]
            // this gives row totals 30 and 70.
            expected[cols * expectedLd + (row - 1)] = BLAS.sum(cols, table, row - 1, tableLd);
        }

        for (int col = 1; col <= cols; col++) {
            // Stride 1 walks down one column, giving column totals 40 and 60 for the same example.
            expected[(col - 1) * expectedLd + rows] = BLAS.sum(rows, table, (col - 1) * tableLd, 1);
        }

        // The grand total is taken as the sum of the row totals, 100 in the example.
        expected[cols * expectedLd + rows] = BLAS.sum(rows, expected, cols * expectedLd, 1);

        // ismin returns a 1-based position, hence the −1 in the lookups.
        int rowMin = BLAS.ismin(rows, expected, cols * expectedLd, 1);
        int colMin = BLAS.ismin(cols, expected, rows, expectedLd);
        // A row or column total at or below 0.001 is rejected. Because each dimension has at least
        // two categories, this keeps later divisions by a marginal total, by n minus a largest
        // total, and by r or c minus a best score away from zero.
        if (Math.min(expected[cols * expectedLd + (rowMin - 1)],
                expected[(colMin - 1) * expectedLd + rows]) <= 0.001) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "ContingencyTable.MargTotalNearZero",
                null);
        }

        // lessThanFive counts cells, while lessThanTwo and lessThanOne are only 0/1 flags.
        int lessThanOne = 0;
        int lessThanTwo = 0;
        int lessThanFive = 0;
        double total = expected[cols * expectedLd + rows];

        // Both slots were just set to NaN, so they are zeroed before accumulating.
        tests[0] = 0.0;
        tests[3] = 0.0;

        for (int row = 1; row <= rows; row++) {
            for (int col = 1; col <= cols; col++) {
                // Expected count = column total × row total / grand total; for cell (1,1) of the
                // example, 40 × 30 / 100 = 12.
                expected[(col - 1) * expectedLd + (row - 1)] = expected[(col - 1) * expectedLd + rows]
                        * expected[cols * expectedLd + (row - 1)] / total;

                // The thresholds nest: a cell under 1 also counts as under 2 and under 5.
                if (expected[(col - 1) * expectedLd + (row - 1)] < 5.0) {
                    lessThanFive++;

                    if (expected[(col - 1) * expectedLd + (row - 1)] < 2.0) {
                        lessThanTwo = 1;
                        if (expected[(col - 1) * expectedLd + (row - 1)] < 1.0) {
                            lessThanOne = 1;
                        }
                    }
                }

                // contribution of the cell to Pearson's chi-squared
                contribIn[(col - 1) * contribLd + (row - 1)] = Math.pow(table[(col - 1) * tableLd + (row - 1)]
                        - expected[(col - 1) * expectedLd + (row - 1)], 2.0)
                        / expected[(col - 1) * expectedLd + (row - 1)];

                // The running sum is Pearson's chi-squared; cell (1,1) of the example adds (10 −
                // 12)²/12 ≈ 0.333.
                tests[0] += contribIn[(col - 1) * contribLd + (row - 1)];

                // only positive counts contribute to the likelihood-ratio statistic
                if (table[(col - 1) * tableLd + (row - 1)] > 0.0) {
                    // A zero count would add 0·log 0, taken as 0; skipping the cell gives that
                    // value without evaluating log 0.
                    tests[3] += table[(col - 1) * tableLd + (row - 1)]
                            * Math.log(table[(col - 1) * tableLd + (row - 1)]
                            / expected[(col - 1) * expectedLd + (row - 1)]);
                }
            }
        }

        // G² = 2·Σ O·ln(O/E); the factor 2 is applied once after the loop.
        tests[3] *= 2.0;

        double rowInvSum = 0.0;
        double colInvSum = 0.0;
        for (int row = 1; row <= rows; row++) {
            // The stride is expectedLd, which equals contribLd because both arrays are passed with
            // leading dimension nRows + 1.
            contribIn[cols * contribLd + (row - 1)] = BLAS.sum(cols, contribIn, row - 1, expectedLd);
            // The sums of reciprocal row and column totals feed the exact variance below.
            rowInvSum += 1.0 / expected[cols * expectedLd + (row - 1)];
        }

        for (int col = 1; col <= cols; col++) {
            contribIn[(col - 1) * contribLd + rows] = BLAS.sum(rows, contribIn, (col - 1) * contribLd, 1);
            colInvSum += 1.0 / expected[(col - 1) * expectedLd + rows];
        }

        // The corner of the contributions holds their grand sum, which is the chi-squared
        // statistic itself.
        contribIn[cols * contribLd + rows] = tests[0];
        double nRows = rows;
        double nCols = cols;
        // Degrees of freedom (r − 1)(c − 1): 1 for a 2×2 table, 6 for a 3×4 table.
        tests[2] = (nRows - 1.0) * (nCols - 1.0);

        // A warning fires only when more than 20% of cells have expected values under 5; for a 3×4
        // table that is at least 3 of 12 cells, since 12·0.2 = 2.4. One warning is chosen: df
        // above 30 first, then values under 1, then under 2, else the generic one.
        if (nRows * nCols * 0.2 < lessThanFive) {
            if (tests[2] > 30.0) {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.DFGT30", null);
            } else if (lessThanTwo > 0) {
                if (lessThanOne > 0) {
                    Warning.print(this, "com.telvovio.stat", "ContingencyTable.ExpValuesTooSmall",
                        new Object[] {new Integer(1)});
                } else {
                    Warning.print(this, "com.telvovio.stat", "ContingencyTable.ExpValuesTooSmall",
                        new Object[] {new Integer(2)});
                }
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.PercentExpLT5", null);
            }
        }

        double cells = nRows * nCols;
        double n = expected[cols * expectedLd + rows];
        // The exact moments need n > 3 because of the n − 3 and n − 2 denominators; a total of 3
        // or less takes the warning branch and leaves NaN.
        if (n > 3.0) {
            // exact mean and standard deviation of the chi-squared statistic
            tests[5] = tests[2] * n / (n - 1.0);
            double ratio = n / (n - 3.0);
            // tests[6] temporarily holds one part of the variance before it is replaced by the
            // standard deviation.
            tests[6] = (((2.0 * tests[2] * n + (cells * cells + 2.0 * (nRows + nCols - 2.0))) * n
                    + -2.0 * (cells * tests[2] + (nRows + nCols) * (nRows + nCols - 2.0))) * n
                    - cells * (nRows - 2.0) * (nCols - 2.0))
                    / ((n - 1.0) * (n - 1.0) * (n - 2.0));
            double term = -((nRows + 1.0) * (nRows + 1.0) - 3.0) * colInvSum
                    - ((nCols + 1.0) * (nCols + 1.0) - 3.0 - colInvSum) * rowInvSum;
            marginal = nRows * (nRows - 2.0) * colInvSum + nCols * (nCols - 2.0) * rowInvSum;
            double variance = tests[6] + ((rowInvSum * colInvSum * n + term) * n + marginal) * n
                    / ((n - 1.0) * (n - 2.0));
            // The combined variance may come out negative; clamping to 0 keeps the square root
            // real.
            if (variance < 0.0) {
                variance = 0.0;
            }
            // The n/(n − 3) factor is applied inside the square root.
            tests[6] = Math.sqrt(ratio * variance);
        } else {
            Warning.print(this, "com.telvovio.stat", "ContingencyTable.CountsLT3", null);
            tests[5] = Double.NaN;
            tests[6] = Double.NaN;
        }

        // P values are upper tails: 1 minus the chi-squared CDF at the statistic, with (r − 1)(c −
        // 1) degrees of freedom.
        tests[1] = 1.0 - Cdf.chi(tests[0], tests[2]);
        tests[4] = 1.0 - Cdf.chi(tests[3], tests[2]);

        // Flag 1 would skip both the measures and everything after them; with the 0 passed by
        // computeStatistics, every section runs.
        int skipMeasures = 0;
        int skipRest;
        if (flag == 1) {
            skipRest = 1;
            skipMeasures = 1;
        } else {
            skipRest = 0;
        }

        if (skipMeasures == 0) {
            // phi = √(χ²/n), contingency coefficient = √(χ²/(n + χ²)), Cramer's V =
            // √(χ²/(n·(min(r,c) − 1))); min(r,c) ≥ 2 keeps the last denominator positive.
            tests[7] = Math.sqrt(tests[0] / n);
            tests[8] = Math.sqrt(tests[0] / (n + tests[0]));
            double minDim = Math.min(nRows, nCols);
            tests[9] = Math.sqrt(tests[0] / (n * (minDim - 1.0)));

            // concordant and discordant pairs
            double concordant = 0.0;
            double discordant = 0.0;
            // Totals of the rows above and below the current row.
            double rowsBefore = 0.0;
            double rowsAfter = n;
            for (int row = 1; row <= rows; row++) {
                rowsAfter -= expected[cols * expectedLd + (row - 1)];
                // Moving left to right, the pools start as all cells above and all cells below.
                // Removing the current column's share leaves above-right cells (discordant) and
                // below-right cells (concordant). Afterwards the column's above cells join the
                // concordant pool and its below cells the discordant pool, because for later
                // columns they lie above-left and below-left.
                double discordantPool = rowsBefore;
                double concordantPool = rowsAfter;
                for (int col = 1; col <= cols; col++) {
                    double aboveSum = BLAS.asum(row - 1, table, (col - 1) * tableLd, 1);
                    double belowSum;
                    if (rows != row) {
                        belowSum = BLAS.asum(rows - row, table, (col - 1) * tableLd + row, 1);
                    } else {
                        belowSum = 0.0;
                    }
                    double discordantCount = discordantPool - aboveSum;
                    double concordantCount = concordantPool - belowSum;
                    // Each cell is paired with the cells on both sides of it, so every pair is
                    // counted twice: [[10,20],[30,40]] yields 800 concordant and 1200 discordant,
                    // twice the 400 and 600 actual pairs.
                    discordant += table[(col - 1) * tableLd + (row - 1)] * discordantCount;
                    concordant += table[(col - 1) * tableLd + (row - 1)] * concordantCount;
                    concordantPool = concordantCount + aboveSum;
                    discordantPool = discordantCount + belowSum;
                }
                rowsBefore += expected[cols * expectedLd + (row - 1)];
            }

            double pairDiff = concordant - discordant;
            double pairSum = concordant + discordant;
            // Gamma = (C − D)/(C + D); the double counting cancels, giving −400/2000 = −0.2 for
            // the example.
            pcts[0] = pairDiff / pairSum;
            // n² − Σ row totals² counts the ordered pairs not tied on rows, so it is doubled just
            // like C and D; for the example, 100² − (30² + 70²) = 4200, and colPairs is 4800.
            rowPairs = n * n - BLAS.dot(rows, expected, cols * expectedLd, 1, expected, cols * expectedLd, 1);
            colPairs = n * n - BLAS.dot(cols, expected, rows, expectedLd, expected, rows, expectedLd);
            double tauDenom = Math.sqrt(colPairs * rowPairs);
            // tau-b divides by the geometric mean of the two untied counts (−400/√(4200·4800) ≈
            // −0.089). pcts[2] scales by min/(n²(min − 1)), and pcts[3] and pcts[4] each divide by
            // one untied count.
            pcts[1] = pairDiff / tauDenom;
            pcts[2] = pairDiff * minDim / (n * n * (minDim - 1.0));
            pcts[3] = pairDiff / rowPairs;
            pcts[4] = pairDiff / colPairs;

            // asymptotic standard errors of gamma, tau-b, Stuart and Somers
            double prevRows = 0.0;
            double nextRows = n;
            // These error accumulators were NaN and are zeroed here. Column 1 of measure 1 is
            // instead reset by the first updateWeightedSums call, made while weightSum is 0.
            weightSum[0] = 0.0;
            pcts[1 * pctsLd] = 0.0;
            pcts[2 * pctsLd] = 0.0;
            pcts[1 * pctsLd + 3] = 0.0;
            pcts[1 * pctsLd + 4] = 0.0;
            for (int row = 1; row <= rows; row++) {
                // Same pools as in the pair count, recomputed because the errors need each cell's
                // own counts together with the finished totals C and D.
                nextRows -= expected[cols * expectedLd + (row - 1)];
                double discordantPool = prevRows;
                double concordantPool = nextRows;
                marginal = expected[cols * expectedLd + (row - 1)];
                for (int col = 1; col <= cols; col++) {
                    double aboveSum = BLAS.asum(row - 1, table, (col - 1) * tableLd, 1);
                    double belowSum;
                    if (rows != row) {
                        belowSum = BLAS.asum(rows - row, table, (col - 1) * tableLd + row, 1);
                    } else {
                        belowSum = 0.0;
                    }
                    double discordantCount = discordantPool - aboveSum;
                    double concordantCount = concordantPool - belowSum;
                    double countDiff = concordantCount - discordantCount;
                    double cell = table[(col - 1) * tableLd + (row - 1)];
                    double colTotal = expected[(col - 1) * expectedLd + rows];
                    // Column 1 of gamma sums cell·(D·Cᵢⱼ − C·Dᵢⱼ)². Column 2 sums cell·(Cᵢⱼ −
                    // Dᵢⱼ)², which several other measures reuse.
                    pcts[1 * pctsLd] += cell * Math.pow(discordant * concordantCount - concordant * discordantCount, 2.0);
                    pcts[2 * pctsLd] += cell * countDiff * countDiff;
                    // tau-b's per-cell value; updateWeightedSums folds it, weighted by the cell
                    // count, into a weighted sum of squared deviations in column 1 of measure 1.
                    value[0] = (2.0 * tauDenom * countDiff + pcts[1] * (marginal * colPairs + colTotal * rowPairs))
                            / (tauDenom * tauDenom);
                    updateWeightedSums(1, value, 1, cell, weightSum, tauMean, 1, pcts, 1 * pctsLd + 1, 1);
                    pcts[1 * pctsLd + 4] += cell * Math.pow(colPairs * countDiff - (n - colTotal) * pairDiff, 2.0);
                    pcts[1 * pctsLd + 3] += cell * Math.pow(rowPairs * countDiff - (n - marginal) * pairDiff, 2.0);
                    concordantPool = concordantCount + aboveSum;
                    discordantPool = discordantCount + belowSum;
                }
                prevRows += expected[cols * expectedLd + (row - 1)];
            }

            nCols = cols;
            // The raw sum of cell·(Cᵢⱼ − Dᵢⱼ)² is saved because the next line overwrites its slot,
            // and the tau-b, Stuart and Somers errors still need it.
            double diagSum = pcts[2 * pctsLd];
            // Column 1 becomes 4√Σ/(C + D)²; column 2 subtracts (C − D)²/n before taking the root.
            pcts[1 * pctsLd] = 4.0 * Math.sqrt(pcts[1 * pctsLd]) / Math.pow(pairSum, 2.0);
            pcts[2 * pctsLd] = Math.sqrt(4.0 * (diagSum - Math.pow(pairDiff, 2.0) / n)) / pairSum;
            // Column 3 is the value divided by the column-2 error, and column 4 is the two-sided P
            // value 2 − 2Φ(|z|). A zero error prints a warning and sets columns 3 and 4 to NaN;
            // stride pctsLd steps from one column to the next.
            if (pcts[2 * pctsLd] != 0.0) {
                pcts[3 * pctsLd] = pcts[0] / pcts[2 * pctsLd];
                pcts[4 * pctsLd] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.ZeroCountsInDiag",
                    new Object[] {"table", "Gamma"});
                BLAS.set(2, Double.NaN, pcts, 3 * pctsLd, pctsLd);
            }

            // The same column pattern repeats for tau-b, Stuart's measure and both Somers
            // measures, each with its own denominator.
            pcts[1 * pctsLd + 1] = Math.sqrt(pcts[1 * pctsLd + 1]);
            pcts[2 * pctsLd + 1] = 2.0 * Math.sqrt(diagSum - Math.pow(pairDiff, 2.0) / n) / tauDenom;
            if (pcts[2 * pctsLd + 1] != 0.0) {
                pcts[3 * pctsLd + 1] = pcts[1] / pcts[2 * pctsLd + 1];
                pcts[4 * pctsLd + 1] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 1]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.ZeroCountsInDiag",
                    new Object[] {"table", "Kendall"});
                BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 1, pctsLd);
            }

            pcts[1 * pctsLd + 2] = Math.sqrt(diagSum - Math.pow(pairDiff, 2.0) / n)
                    * (minDim / (minDim - 1.0) * 2.0) / Math.pow(n, 2.0);
            if (pcts[1 * pctsLd + 2] != 0.0) {
                pcts[3 * pctsLd + 2] = pcts[2] / pcts[1 * pctsLd + 2];
                pcts[4 * pctsLd + 2] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 2]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.ZeroCountsInDiag",
                    new Object[] {"table", "Stuart"});
                BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 2, pctsLd);
            }

            // The row-based Somers measure uses rowPairs for both error columns; the column-based
            // one below uses colPairs.
            pcts[1 * pctsLd + 3] = 2.0 * Math.sqrt(pcts[1 * pctsLd + 3]) / Math.pow(rowPairs, 2.0);
            pcts[2 * pctsLd + 3] = Math.sqrt(4.0 * (diagSum - Math.pow(pairDiff, 2.0) / n)) / rowPairs;
            if (pcts[2 * pctsLd + 3] != 0.0) {
                pcts[3 * pctsLd + 3] = pcts[3] / pcts[2 * pctsLd + 3];
                pcts[4 * pctsLd + 3] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 3]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.ZeroCountsInDiag",
                    new Object[] {"table", "Somer(row)"});
                BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 3, pctsLd);
            }

            pcts[1 * pctsLd + 4] = 2.0 * Math.sqrt(pcts[1 * pctsLd + 4]) / Math.pow(colPairs, 2.0);
            pcts[2 * pctsLd + 4] = Math.sqrt(4.0 * (diagSum - Math.pow(pairDiff, 2.0) / n)) / colPairs;
            if (pcts[2 * pctsLd + 4] != 0.0) {
                pcts[3 * pctsLd + 4] = pcts[4] / pcts[2 * pctsLd + 4];
                pcts[4 * pctsLd + 4] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 4]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.ZeroCountsInDiag",
                    new Object[] {"table", "Somer(col)"});
                BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 4, pctsLd);
            }

            // column midrank and score moments, column entropy
            weightSum2[0] = 0.0;
            weightSum[0] = 0.0;
            // Starting the running total at −n/2 makes cumulative + total/2 a midrank centered on
            // the mean rank; column totals 40 and 60 give −30 and 20.
            colCum[0] = -n / 2.0;
            colEntropy = 0.0;
            // Starts n·Σⱼ Σᵢ cellᵢⱼ²/colTotalⱼ − Σ row totals², which is later divided by
            // rowPairs.
            pcts[8] = -BLAS.dot(rows, expected, cols * expectedLd, 1, expected, cols * expectedLd, 1);
            for (int col = 1; col <= cols; col++) {
                double colTotal = expected[(col - 1) * expectedLd + rows];
                pcts[8] += n * BLAS.dot(rows, table, (col - 1) * tableLd, 1, table, (col - 1) * tableLd, 1) / colTotal;
                value[0] = colCum[0] + colTotal / 2.0;
                // Weighted by the column total, this leaves the weighted sum of squared deviations
                // of the centered midranks in colRankVar, and of the scores 1..c in colScoreVar.
                // rankMean is shared with the row loop, which works because each loop first resets
                // weightSum.
                updateWeightedSums(1, value, 1, colTotal, weightSum, rankMean, 1, colRankVar, 0, 1);
                value[0] = col;
                updateWeightedSums(1, value, 1, colTotal, weightSum2, colScoreMean, 1, colScoreVar, 0, 1);
                if (colTotal > 0.0) {
                    // Accumulates Σ p·ln p over the column proportions, the negative of the
                    // entropy; the sign cancels in the ratios that use it.
                    colEntropy += colTotal * Math.log(colTotal / n) / n;
                }
                colCum[0] += colTotal;
            }

            // row midrank and score moments, row entropy
            weightSum2[0] = 0.0;
            weightSum[0] = 0.0;
            rowCum[0] = -n / 2.0;
            rowEntropy = 0.0;
            // The same construction for rows; this numerator is later divided by colPairs.
            pcts[7] = -BLAS.dot(cols, expected, rows, expectedLd, expected, rows, expectedLd);
            for (int row = 1; row <= rows; row++) {
                double rowTotal = expected[cols * expectedLd + (row - 1)];
                pcts[7] += n * BLAS.dot(cols, table, row - 1, tableLd, table, row - 1, tableLd) / rowTotal;
                value[0] = rowCum[0] + rowTotal / 2.0;
                updateWeightedSums(1, value, 1, rowTotal, weightSum, rankMean, 1, rowRankVar, 0, 1);
                value[0] = row;
                updateWeightedSums(1, value, 1, rowTotal, weightSum2, rowScoreMean, 1, rowScoreVar, 0, 1);
                if (rowTotal > 0.0) {
                    rowEntropy += rowTotal * Math.log(rowTotal / n) / n;
                }
                rowCum[0] += rowTotal;
            }
        }

        // Only flag 1 stops here, leaving the remaining measures as NaN.
        if (skipRest == 1) {
            return;
        }

        // product moment and Spearman sums, joint entropy and McNemar test
        rowCum[0] = -n / 2.0;
        double jointEntropy = 0.0;
        pcts[5] = 0.0;
        pcts[6] = 0.0;
        // Measures 21 and 22 are prepared only for square tables; otherwise they stay NaN.
        if (rows == cols) {
            pcts[21] = 0.0;
            pcts[22] = 0.0;
            pcts[1 * pctsLd + 22] = 0.0;
        }
        for (int row = 1; row <= rows; row++) {
            colCum[0] = -n / 2.0;
            double rowTotal = expected[cols * expectedLd + (row - 1)];
            for (int col = 1; col <= cols; col++) {
                double cell = table[(col - 1) * tableLd + (row - 1)];
                marginal = expected[(col - 1) * expectedLd + rows];
                // Raw weighted cross products of score deviations and of centered midranks; both
                // are normalized after the loop.
                pcts[5] += cell * (row - rowScoreMean[0]) * (col - colScoreMean[0]);
                pcts[6] += cell * (rowCum[0] + rowTotal / 2.0) * (colCum[0] + marginal / 2.0);
                if (cell > 0.0) {
                    jointEntropy += cell * Math.log(cell / n) / n;
                }
                // In square tables each off-diagonal pair is visited once, with row < col; mirror
                // is the cell at row col, column row.
                if (rows == cols && row < col) {
                    double mirror = table[(row - 1) * tableLd + (col - 1)];
                    // A pair with both cells zero would give 0/0, so all five columns of measure
                    // 21 become NaN. Later additions keep it NaN, which the isNaN check below
                    // detects.
                    if (cell + mirror != 0.0) {
                        pcts[21] += Math.pow(cell - mirror, 2.0) / (cell + mirror);
                    } else {
                        Warning.print(this, "com.telvovio.stat", "ContingencyTable.NoMcNemarTest", null);
                        BLAS.set(5, Double.NaN, pcts, 21, pctsLd);
                    }
                    // pcts[22] sums the cells above the diagonal, and column 1 of measure 22 sums
                    // all off-diagonal cells.
                    pcts[22] += cell;
                    pcts[1 * pctsLd + 22] += cell + mirror;
                }
                colCum[0] += marginal;
            }
            rowCum[0] += rowTotal;
        }

        // The raw Spearman cross product is kept for the error loop, because the next lines
        // normalize pcts[6] in place.
        double rankCov = pcts[6];
        double rankDenom = Math.sqrt(rowRankVar[0] * colRankVar[0]);
        // Column 2 of measure 5 starts as −(raw cross product)²/n, so it must be set before
        // pcts[5] is divided.
        pcts[2 * pctsLd + 5] = -Math.pow(pcts[5], 2.0) / n;
        pcts[5] /= Math.sqrt(colScoreVar[0] * rowScoreVar[0]);
        pcts[6] /= Math.sqrt(colRankVar[0] * rowRankVar[0]);
        // Divides the two numerators built in the column and row loops by the matching untied-pair
        // counts.
        pcts[7] /= colPairs;
        pcts[8] /= rowPairs;
        // Using negated entropies also negates (H_c + H_r − H_joint), so each ratio keeps its
        // sign: the symmetric form, then relative to columns, then relative to rows.
        pcts[9] = (colEntropy + rowEntropy - jointEntropy) * 2.0 / (rowEntropy + colEntropy);
        pcts[10] = (colEntropy + rowEntropy - jointEntropy) / colEntropy;
        pcts[11] = (colEntropy + rowEntropy - jointEntropy) / rowEntropy;

        if (rows == cols) {
            if (!Double.isNaN(pcts[21])) {
                // The symmetry test has r(r − 1)/2 degrees of freedom, for example 3 for a 3×3
                // table, stored in column 1.
                pcts[1 * pctsLd + 21] = rows * (rows - 1.0) / 2.0;
                pcts[4 * pctsLd + 21] = 1.0 - Cdf.chi(pcts[21], pcts[1 * pctsLd + 21]);
            }
            // The off-diagonal total is rounded to an int; only a positive total leads to the
            // binomial probability of the upper-diagonal count with p = 0.5.
            if ((pcts[1 * pctsLd + 22] < 0.0 ? (int) (pcts[1 * pctsLd + 22] - 0.5)
                    : (int) (pcts[1 * pctsLd + 22] + 0.5)) > 0) {
                pcts[3 * pctsLd + 22] = Cdf.binomial(pcts[22] < 0.0 ? (int) (pcts[22] - 0.5) : (int) (pcts[22] + 0.5),
                        pcts[1 * pctsLd + 22] < 0.0 ? (int) (pcts[1 * pctsLd + 22] - 0.5)
                        : (int) (pcts[1 * pctsLd + 22] + 0.5), 0.5);
                // The CDF value F is made two-sided, 2(1 − F) above 0.5 and 2F otherwise, and
                // stored in column 3; an empty off-diagonal gives 0.
                if (pcts[3 * pctsLd + 22] > 0.5) {
                    pcts[3 * pctsLd + 22] = 2.0 * (1.0 - pcts[3 * pctsLd + 22]);
                } else {
                    pcts[3 * pctsLd + 22] *= 2.0;
                }
            } else {
                pcts[3 * pctsLd + 22] = 0.0;
            }
            // 2·(upper − total/2) equals upper minus lower. For example, upper 15 and lower 5 give
            // 10, and then 10²/20 = 5 with 1 degree of freedom in column 1.
            pcts[22] = 2.0 * (pcts[22] - pcts[1 * pctsLd + 22] / 2.0);
            if (pcts[1 * pctsLd + 22] != 0.0) {
                pcts[22] = Math.pow(pcts[22], 2.0) / pcts[1 * pctsLd + 22];
                pcts[1 * pctsLd + 22] = 1.0;
                pcts[4 * pctsLd + 22] = 1.0 - Cdf.chi(pcts[22], 1.0);
            } else {
                // With no off-diagonal counts, the whole row of measure 22 becomes NaN, including
                // the column-3 value just written.
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.NoOneDFMcNemarTest", null);
                BLAS.set(5, Double.NaN, pcts, 22, pctsLd);
            }
        }

        // standard errors of Spearman rho
        weightSum[0] = 0.0;
        weightSum2[0] = 0.0;
        // Running totals restart at −n/2 to give centered midrank offsets again.
        rowCum[0] = -n / 2.0;
        for (int row = 1; row <= rows; row++) {
            marginal = expected[cols * expectedLd + (row - 1)];
            colCum[0] = -n / 2.0;
            for (int col = 1; col <= cols; col++) {
                double cell = table[(col - 1) * tableLd + (row - 1)];
                double colTotal = expected[(col - 1) * expectedLd + rows];
                // Weights the squared row and column totals by the opposite marginal rank sums of
                // squares, scaled by −n/(8·rankDenom).
                double varTerm = -n * (rowRankVar[0] * colTotal * colTotal + colRankVar[0] * marginal * marginal)
                        / (8.0 * rankDenom);
                // score starts with the cell's own midrank product. For each column k, it adds k's
                // centered midrank times half the same-row cell plus the cells below in column k.
                // For each row k, it adds k's centered midrank times half the same-column cell
                // plus the cells to the right in row k.
                double score = (rowCum[0] + marginal / 2.0) * (colCum[0] + colTotal / 2.0);
                double colOffset = -n / 2.0;
                for (int k = 1; k <= cols; k++) {
                    double otherColTotal = expected[(k - 1) * expectedLd + rows];
                    if (row != rows) {
                        score += (colOffset + otherColTotal / 2.0) * (table[(k - 1) * tableLd + (row - 1)] / 2.0
                                + BLAS.asum(rows - row, table, (k - 1) * tableLd + row, 1));
                    } else {
                        score += (colOffset + otherColTotal / 2.0) * (table[(k - 1) * tableLd + (row - 1)] / 2.0);
                    }
                    colOffset += otherColTotal;
                }
                double rowOffset = -n / 2.0;
                for (int k = 1; k <= rows; k++) {
                    double otherRowTotal = expected[cols * expectedLd + (k - 1)];
                    if (col != cols) {
                        score += (rowOffset + otherRowTotal / 2.0) * (table[(col - 1) * tableLd + (k - 1)] / 2.0
                                + BLAS.asum(cols - col, table, col * tableLd + (k - 1), tableLd));
                    } else {
                        score += (rowOffset + otherRowTotal / 2.0) * (table[(col - 1) * tableLd + (k - 1)] / 2.0);
                    }
                    rowOffset += otherRowTotal;
                }
                colCum[0] += colTotal;
                double scaledScore = score * n;
                // Two per-cell values, weighted by the cell count, accumulate into columns 1 and 2
                // of measure 6; tauMean and rhoMean serve only as scratch means, restarted by the
                // zeroed weight sums.
                value[0] = (rankDenom * scaledScore - rankCov * varTerm) / (rankDenom * rankDenom);
                updateWeightedSums(1, value, 1, cell, weightSum, tauMean, 1, pcts, 1 * pctsLd + 6, 1);
                value2[0] = scaledScore / rankDenom;
                updateWeightedSums(1, value2, 1, cell, weightSum2, rhoMean, 1, pcts, 2 * pctsLd + 6, 1);
            }
            rowCum[0] += marginal;
        }

        pcts[1 * pctsLd + 6] = Math.sqrt(pcts[1 * pctsLd + 6]) / n;
        pcts[2 * pctsLd + 6] = Math.sqrt(pcts[2 * pctsLd + 6]) / n;
        // A zero column-2 error prints a warning and leaves the Spearman z and P values as NaN.
        if (pcts[2 * pctsLd + 6] != 0.0) {
            pcts[3 * pctsLd + 6] = pcts[6] / pcts[2 * pctsLd + 6];
            pcts[4 * pctsLd + 6] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 6]));
        } else {
            Warning.print(this, "com.telvovio.stat", "ContingencyTable.NoSpearmansValues", null);
            BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 6, pctsLd);
        }

        // standard errors of the product moment correlation and uncertainty coefficients
        double rowLogSum = 0.0;
        double colLogSum = 0.0;
        double cellLogSum = 0.0;
        // The root of the product of the score sums of squares, the same denominator that
        // normalized pcts[5].
        double scoreDenom = Math.sqrt(colScoreVar[0] * rowScoreVar[0]);
        pcts[1 * pctsLd + 5] = 0.0;
        pcts[1 * pctsLd + 9] = 0.0;
        pcts[1 * pctsLd + 10] = 0.0;
        pcts[1 * pctsLd + 11] = 0.0;
        for (int row = 1; row <= rows; row++) {
            for (int col = 1; col <= cols; col++) {
                double cell = table[(col - 1) * tableLd + (row - 1)];
                double rowDev = row - rowScoreMean[0];
                double colDev = col - colScoreMean[0];
                double rowTotal = expected[cols * expectedLd + (row - 1)];
                double colTotal = expected[(col - 1) * expectedLd + rows];
                // Uses the already normalized pcts[5]. In the uncertainty sums, expected/n is
                // rowTotal·colTotal/n², the product of the two marginal proportions.
                pcts[1 * pctsLd + 5] += cell * Math.pow(scoreDenom * rowDev * colDev
                        - pcts[5] * (rowDev * rowDev * colScoreVar[0] + colDev * colDev * rowScoreVar[0]) / 2.0, 2.0);
                pcts[2 * pctsLd + 5] += cell * rowDev * rowDev * colDev * colDev;
                // Zero cells are skipped in the logarithmic sums to avoid log 0.
                if (cell > 0.0) {
                    pcts[1 * pctsLd + 9] += cell * Math.pow((rowEntropy + colEntropy) * Math.log(cell / n)
                            - jointEntropy * Math.log(expected[(col - 1) * expectedLd + (row - 1)] / n), 2.0);
                }
                marginal = expected[cols * expectedLd + (row - 1)];
                double colMarginal = expected[(col - 1) * expectedLd + rows];
                if (cell > 0.0) {
                    pcts[1 * pctsLd + 10] += cell * Math.pow(colEntropy * Math.log(cell / marginal)
                            + (rowEntropy - jointEntropy) * Math.log(colMarginal / n), 2.0);
                    pcts[1 * pctsLd + 11] += cell * Math.pow(rowEntropy * Math.log(cell / colMarginal)
                            + (colEntropy - jointEntropy) * Math.log(marginal / n), 2.0);
                    rowLogSum += cell * Math.log(expected[cols * expectedLd + (row - 1)] / n);
                    colLogSum += cell * Math.log(expected[(col - 1) * expectedLd + rows] / n);
                    cellLogSum += cell * Math.log(cell / n);
                }
            }
        }

        pcts[1 * pctsLd + 5] = Math.sqrt(pcts[1 * pctsLd + 5]) / (colScoreVar[0] * rowScoreVar[0]);
        pcts[2 * pctsLd + 5] = Math.sqrt(pcts[2 * pctsLd + 5]) / scoreDenom;
        if (pcts[2 * pctsLd + 5] != 0.0) {
            pcts[3 * pctsLd + 5] = pcts[5] / pcts[2 * pctsLd + 5];
            pcts[4 * pctsLd + 5] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 5]));
        } else {
            Warning.print(this, "com.telvovio.stat", "ContingencyTable.NoProdMCorrValues", null);
            BLAS.set(2, Double.NaN, pcts, 3 * pctsLd + 5, pctsLd);
        }

        // Column 1 for the three uncertainty measures, each divided by n times the squared negated
        // entropy of its denominator.
        pcts[1 * pctsLd + 9] = Math.sqrt(pcts[1 * pctsLd + 9]) * 2.0 / (n * Math.pow(rowEntropy + colEntropy, 2.0));
        pcts[1 * pctsLd + 10] = Math.sqrt(pcts[1 * pctsLd + 10]) / (n * Math.pow(colEntropy, 2.0));
        pcts[1 * pctsLd + 11] = Math.sqrt(pcts[1 * pctsLd + 11]) / (n * Math.pow(rowEntropy, 2.0));

        // standard errors of the Goodman-Kruskal tau
        pcts[1 * pctsLd + 7] = 0.0;
        // Within each row the weights are cell/rowTotal, which sum to 1, so condVar ends as that
        // row's weighted variance; resetting weightSum per row restarts it.
        for (int row = 1; row <= rows; row++) {
            marginal = expected[cols * expectedLd + (row - 1)];
            weightSum[0] = 0.0;
            for (int col = 1; col <= cols; col++) {
                double cell = table[(col - 1) * tableLd + (row - 1)];
                // Reads pcts[7] after its division by colPairs, so this loop must stay below that
                // division.
                value[0] = n * cell + (pcts[7] - 1.0) * expected[(col - 1) * expectedLd + rows] * marginal;
                // rowCum only serves as the scratch mean here; its role as a running total has
                // ended.
                updateWeightedSums(1, value, 1, cell / marginal, weightSum, rowCum, 1, condVar, 0, 1);
            }
            pcts[1 * pctsLd + 7] += condVar[0] / marginal;
        }
        // The per-row variances, each divided by its row total, are summed, rooted, doubled and
        // divided by colPairs; the column pass below mirrors this with rowPairs.
        pcts[1 * pctsLd + 7] = Math.sqrt(pcts[1 * pctsLd + 7]) * 2.0 / colPairs;

        pcts[1 * pctsLd + 8] = 0.0;
        for (int col = 1; col <= cols; col++) {
            marginal = expected[(col - 1) * expectedLd + rows];
            weightSum[0] = 0.0;
            for (int row = 1; row <= rows; row++) {
                double cell = table[(col - 1) * tableLd + (row - 1)];
                value[0] = n * cell + (pcts[8] - 1.0) * expected[cols * expectedLd + (row - 1)] * marginal;
                updateWeightedSums(1, value, 1, cell / marginal, weightSum, colCum, 1, colTauVar, 0, 1);
            }
            pcts[1 * pctsLd + 8] += colTauVar[0] / marginal;
        }
        pcts[1 * pctsLd + 8] = Math.sqrt(pcts[1 * pctsLd + 8]) * 2.0 / rowPairs;

        // lambda measures
        int maxRowTotal = BLAS.ismax(rows, expected, cols * expectedLd, 1);
        int maxColTotal = BLAS.ismax(cols, expected, rows, expectedLd);
        double rowMaxSum = 0.0;
        double colMaxSum = 0.0;
        double rowMaxRatioSum = 0.0;
        double colMaxRatioSum = 0.0;
        double bestRowScore = 0.0;
        double bestColScore = 0.0;
        for (int row = 1; row <= rows; row++) {
            // For each row: its largest cell, that cell as a share of the row, and the row's score
            // Σ cell/columnTotal. Every row total is positive, so every score is positive, and the
            // strict comparison keeps the earliest row among ties as bestRow.
            int maxCol = BLAS.ismax(cols, table, row - 1, tableLd);
            rowMaxSum += table[(maxCol - 1) * tableLd + (row - 1)];
            rowMaxRatioSum += table[(maxCol - 1) * tableLd + (row - 1)] / expected[cols * expectedLd + (row - 1)];
            double score = 0.0;
            for (int col = 1; col <= cols; col++) {
                score += table[(col - 1) * tableLd + (row - 1)] / expected[(col - 1) * expectedLd + rows];
            }
            if (score > bestRowScore) {
                bestRow = row;
                bestRowScore = score;
            }
        }
        for (int col = 1; col <= cols; col++) {
            int maxRow = BLAS.ismax(rows, table, (col - 1) * tableLd, 1);
            colMaxSum += table[(col - 1) * tableLd + (maxRow - 1)];
            colMaxRatioSum += table[(col - 1) * tableLd + (maxRow - 1)] / expected[(col - 1) * expectedLd + rows];
            double score = 0.0;
            for (int row = 1; row <= rows; row++) {
                score += table[(col - 1) * tableLd + (row - 1)] / expected[cols * expectedLd + (row - 1)];
            }
            if (score > bestColScore) {
                bestCol = col;
                bestColScore = score;
            }
        }

        // pcts[12] is the symmetric lambda; pcts[13] compares row maxima with the largest column
        // total, pcts[14] column maxima with the largest row total. For [[10,20],[30,40]],
        // pcts[13] = (20 + 40 − 60)/(100 − 60) = 0. n minus a largest total stays positive because
        // the other totals exceed 0.001.
        pcts[12] = (rowMaxSum + colMaxSum - expected[cols * expectedLd + (maxRowTotal - 1)]
                - expected[(maxColTotal - 1) * expectedLd + rows])
                / (2.0 * n - expected[cols * expectedLd + (maxRowTotal - 1)]
                - expected[(maxColTotal - 1) * expectedLd + rows]);
        pcts[13] = (rowMaxSum - expected[(maxColTotal - 1) * expectedLd + rows])
                / (n - expected[(maxColTotal - 1) * expectedLd + rows]);
        pcts[14] = (colMaxSum - expected[cols * expectedLd + (maxRowTotal - 1)])
                / (n - expected[cols * expectedLd + (maxRowTotal - 1)]);
        // The same idea on within-row and within-column proportions: the row proportions sum to r
        // and the column proportions to c, so these denominators play the role of n.
        pcts[15] = (rowMaxRatioSum - bestColScore) / (nRows - bestColScore);
        pcts[16] = (colMaxRatioSum - bestRowScore) / (nCols - bestRowScore);

        pcts[1 * pctsLd + 15] = 0.0;
        pcts[1 * pctsLd + 16] = 0.0;
        weightSum2[0] = 0.0;
        weightSum3[0] = 0.0;
        weightSum4[0] = 0.0;
        // Per cell, 0/1 indicators mark whether it is its row's maximum or its column's maximum,
        // whether it lies in the largest-total column or row, and whether it lies in the
        // best-scoring column. Linear combinations of them give each lambda's per-cell value.
        for (int row = 1; row <= rows; row++) {
            int maxCol = BLAS.ismax(cols, table, row - 1, tableLd);
            weightSum[0] = 0.0;
            for (int col = 1; col <= cols; col++) {
                int maxRow = BLAS.ismax(rows, table, (col - 1) * tableLd, 1);
                double isRowMax;
                if (maxCol == col) {
                    isRowMax = 1.0;
                } else {
                    isRowMax = 0.0;
                }
                double isMaxColTotal;
                if (col == maxColTotal) {
                    isMaxColTotal = 1.0;
                } else {
                    isMaxColTotal = 0.0;
                }
                double isBestCol;
                if (col == bestCol) {
                    isBestCol = 1.0;
                } else {
                    isBestCol = 0.0;
                }
                double isColMax;
                if (row == maxRow) {
                    isColMax = 1.0;
                } else {
                    isColMax = 0.0;
                }
                double isMaxRowTotal;
                if (row == maxRowTotal) {
                    isMaxRowTotal = 1.0;
                } else {
                    isMaxRowTotal = 0.0;
                }
                double cell = table[(col - 1) * tableLd + (row - 1)];
                value[0] = isRowMax + isColMax + (pcts[12] - 1.0) * (isMaxColTotal + isMaxRowTotal);
                // Measures 12 to 14 accumulate over the whole table with their own weight sums,
                // zeroed once before the loop.
                updateWeightedSums(1, value, 1, cell, weightSum2, lambdaSymMean, 1, pcts, 1 * pctsLd + 12, 1);
                value[0] = isRowMax + (pcts[13] - 1.0) * isMaxColTotal;
                updateWeightedSums(1, value, 1, cell, weightSum3, lambdaRowMean, 1, pcts, 1 * pctsLd + 13, 1);
                value[0] = isColMax + (pcts[14] - 1.0) * isMaxRowTotal;
                updateWeightedSums(1, value, 1, cell, weightSum4, lambdaColMean, 1, pcts, 1 * pctsLd + 14, 1);
                marginal = expected[cols * expectedLd + (row - 1)];
                value[0] = isRowMax + (pcts[15] - 1.0) * isBestCol;
                // Measure 15 uses row-conditional weights cell/rowTotal, reset per row, and adds
                // condVar/rowTotal once per row; marginal still holds this row's total after the
                // inner loop.
                updateWeightedSums(1, value, 1, cell / marginal, weightSum, lambdaMean, 1, condVar, 0, 1);
            }
            pcts[1 * pctsLd + 15] += condVar[0] / marginal;
        }

        for (int col = 1; col <= cols; col++) {
            int maxRow = BLAS.ismax(rows, table, (col - 1) * tableLd, 1);
            weightSum[0] = 0.0;
            for (int row = 1; row <= rows; row++) {
                double isColMax;
                if (row == maxRow) {
                    isColMax = 1.0;
                } else {
                    isColMax = 0.0;
                }
                double isBestRow;
                if (row == bestRow) {
                    isBestRow = 1.0;
                } else {
                    isBestRow = 0.0;
                }
                double cell = table[(col - 1) * tableLd + (row - 1)];
                marginal = expected[(col - 1) * expectedLd + rows];
                value[0] = isColMax + (pcts[16] - 1.0) * isBestRow;
                updateWeightedSums(1, value, 1, cell / marginal, weightSum, lambdaMean, 1, condVar, 0, 1);
            }
            pcts[1 * pctsLd + 16] += condVar[0] / marginal;
        }

        // The lambda errors are roots of the accumulated sums over the same denominators as the
        // lambda values.
        pcts[1 * pctsLd + 12] = Math.sqrt(pcts[1 * pctsLd + 12])
                / (n + n - expected[cols * expectedLd + (maxRowTotal - 1)]
                - expected[(maxColTotal - 1) * expectedLd + rows]);
        pcts[1 * pctsLd + 13] = Math.sqrt(pcts[1 * pctsLd + 13])
                / (n - expected[(maxColTotal - 1) * expectedLd + rows]);
        pcts[1 * pctsLd + 14] = Math.sqrt(pcts[1 * pctsLd + 14])
                / (n - expected[cols * expectedLd + (maxRowTotal - 1)]);
        pcts[1 * pctsLd + 15] = Math.sqrt(pcts[1 * pctsLd + 15]) / (nRows - bestColScore);
        pcts[1 * pctsLd + 16] = Math.sqrt(pcts[1 * pctsLd + 16]) / (nCols - bestRowScore);

        // kappa for square tables
        if (rows == cols) {
            double diagCount = 0.0;
            double diagExpected = 0.0;
            for (int k = 1; k <= rows; k++) {
                diagCount += table[(k - 1) * tableLd + (k - 1)];
                diagExpected += expected[(k - 1) * expectedLd + (k - 1)];
            }
            // Kappa = (po − pe)/(1 − pe); for [[10,20],[30,40]], po = 0.5, pe = (12 + 42)/100 =
            // 0.54, and kappa ≈ −0.087. With at least two categories of positive total, pe stays
            // below 1.
            double observedAgreement = diagCount / n;
            double chanceAgreement = diagExpected / n;
            pcts[20] = (observedAgreement - chanceAgreement) / (1.0 - chanceAgreement);
            // Column 1 is an error built from po, column 2 one built from pe alone; the test in
            // columns 3 and 4 uses column 2.
            pcts[1 * pctsLd + 20] = Math.sqrt(observedAgreement * (1.0 - observedAgreement)
                    / (n * Math.pow(1.0 - chanceAgreement, 2.0)));
            pcts[2 * pctsLd + 20] = Math.sqrt(chanceAgreement / (n * (1.0 - chanceAgreement)));
            if (pcts[2 * pctsLd + 20] != 0.0) {
                pcts[3 * pctsLd + 20] = pcts[20] / pcts[2 * pctsLd + 20];
                pcts[4 * pctsLd + 20] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 20]));
            } else {
                Warning.print(this, "com.telvovio.stat", "ContingencyTable.NoKappaPValue", null);
                pcts[3 * pctsLd + 20] = Double.NaN;
                pcts[4 * pctsLd + 20] = Double.NaN;
            }
        }

        // test for linear trend when one dimension has two categories
        if (rows == 2) {
            // Column 4 of measure 17 first holds Σ total·(score − mean)² and is overwritten with
            // the P value at the end.
            pcts[17] = 0.0;
            pcts[4 * pctsLd + 17] = 0.0;
            double firstRowTotal = expected[cols * expectedLd];
            for (int col = 1; col <= cols; col++) {
                double cell = table[(col - 1) * tableLd];
                double colTotal = expected[(col - 1) * expectedLd + rows];
                // Slope of the first-row proportion on column scores 1..c, weighted by the column
                // totals.
                pcts[17] += colTotal * (cell / colTotal - firstRowTotal / n) * (col - colScoreMean[0]);
                pcts[4 * pctsLd + 17] += colTotal * Math.pow(col - colScoreMean[0], 2.0);
            }
            pcts[17] /= pcts[4 * pctsLd + 17];
            // Column 1 equals √(p(1 − p)/Σ), with p the first row's share of n; column 2 stays
            // NaN.
            pcts[1 * pctsLd + 17] = Math.sqrt(firstRowTotal * (n - firstRowTotal) / pcts[4 * pctsLd + 17]) / n;
            pcts[3 * pctsLd + 17] = pcts[17] / pcts[1 * pctsLd + 17];
            pcts[4 * pctsLd + 17] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 17]));
        } else if (cols == 2) {
            pcts[17] = 0.0;
            pcts[4 * pctsLd + 17] = 0.0;
            double firstColTotal = expected[rows];
            for (int row = 1; row <= rows; row++) {
                double cell = table[row - 1];
                double rowTotal = expected[cols * expectedLd + (row - 1)];
                pcts[17] += rowTotal * (cell / rowTotal - firstColTotal / n) * (row - rowScoreMean[0]);
                pcts[4 * pctsLd + 17] += rowTotal * Math.pow(row - rowScoreMean[0], 2.0);
            }
            pcts[17] /= pcts[4 * pctsLd + 17];
            pcts[1 * pctsLd + 17] = Math.sqrt(firstColTotal * (n - firstColTotal) / pcts[4 * pctsLd + 17]) / n;
            pcts[3 * pctsLd + 17] = pcts[17] / pcts[1 * pctsLd + 17];
            pcts[4 * pctsLd + 17] = 2.0 - 2.0 * Cdf.normal(Math.abs(pcts[3 * pctsLd + 17]));
        }

        // Kruskal-Wallis statistic with rows as groups, ranked by columns
        double grandTotal = expected[cols * expectedLd + rows];
        double colCumulative = 0.0;
        double colRankSumSq = 0.0;
        for (int col = 1; col <= cols; col++) {
            // Tied observations in a column share the midrank cumulative + (total + 1)/2; column
            // totals 40 and 60 give 20.5 and 70.5.
            double midrank = colCumulative + (expected[(col - 1) * expectedLd + rows] + 1.0) / 2.0;
            colRankSumSq += expected[(col - 1) * expectedLd + rows] * Math.pow(midrank - (grandTotal + 1.0) / 2.0, 2.0);
            colCumulative += expected[(col - 1) * expectedLd + rows];
        }
        // Dividing by N − 1 gives the tie-corrected rank variance.
        double colRankSpread = colRankSumSq / (grandTotal - 1.0);
        double colStatSum = 0.0;
        for (int row = 1; row <= rows; row++) {
            double rankSum = 0.0;
            double runningTotal = 0.0;
            for (int col = 1; col <= cols; col++) {
                double midrank = runningTotal + (expected[(col - 1) * expectedLd + rows] + 1.0) / 2.0;
                rankSum += table[(col - 1) * tableLd + (row - 1)] * midrank;
                runningTotal += expected[(col - 1) * expectedLd + rows];
            }
            // Adds each row's squared rank sum divided by the row's size.
            colStatSum += Math.pow(rankSum, 2.0) / expected[cols * expectedLd + (row - 1)];
        }
        // H = (Σ R²/nᵢ − N((N + 1)/2)²)/variance, with r − 1 degrees of freedom in column 1 and
        // the upper-tail P value in column 4.
        pcts[18] = (colStatSum - grandTotal * Math.pow((grandTotal + 1.0) / 2.0, 2.0)) / colRankSpread;
        pcts[1 * pctsLd + 18] = rows - 1;
        pcts[4 * pctsLd + 18] = 1.0 - Cdf.chi(pcts[18], pcts[1 * pctsLd + 18]);

        // Kruskal-Wallis statistic with columns as groups, ranked by rows
        double rowCumulative = 0.0;
        double rowRankSumSq = 0.0;
        for (int row = 1; row <= rows; row++) {
            double midrank = rowCumulative + (expected[cols * expectedLd + (row - 1)] + 1.0) / 2.0;
            rowRankSumSq += expected[cols * expectedLd + (row - 1)] * Math.pow(midrank - (grandTotal + 1.0) / 2.0, 2.0);
            rowCumulative += expected[cols * expectedLd + (row - 1)];
        }
        double rowRankSpread = rowRankSumSq / (grandTotal - 1.0);
        double rowStatSum = 0.0;
        for (int col = 1; col <= cols; col++) {
            double rankSum = 0.0;
            double runningTotal = 0.0;
            for (int row = 1; row <= rows; row++) {
                double midrank = runningTotal + (expected[cols * expectedLd + (row - 1)] + 1.0) / 2.0;
                rankSum += table[(col - 1) * tableLd + (row - 1)] * midrank;
                runningTotal += expected[cols * expectedLd + (row - 1)];
            }
            rowStatSum += Math.pow(rankSum, 2.0) / expected[(col - 1) * expectedLd + rows];
        }
        pcts[19] = (rowStatSum - grandTotal * Math.pow((grandTotal + 1.0) / 2.0, 2.0)) / rowRankSpread;
        pcts[1 * pctsLd + 19] = cols - 1;
        pcts[4 * pctsLd + 19] = 1.0 - Cdf.chi(pcts[19], pcts[1 * pctsLd + 19]);
    }
    
    /**
     * Folds count values with one common weight into running weighted means and weighted sums of
     * squared deviations. While weightSum is 0 the call reinitializes: out is zeroed, mean takes
     * the values, and weightSum takes the weight, so after a zero-weight call the next call
     * reinitializes again. Otherwise, with k = w/W, mean moves by k·f and out grows by w(1 −
     * k)·f². For example, values 2 and 4 with weight 1 each give mean 3 and out 2.
     */
    private void updateWeightedSums(int count, double[] values, int valuesInc,
        double weight, double[] weightSum, double[] mean, int meanInc, double[] out,
                int outOff, int outInc) {
         // A negative running weight sum is rejected.
         if (weightSum[0] < 0.0) {
             Messages.throwIllegalArgumentException("com.telvovio.stat", "ContingencyTable.NeedSwtEq0",
                 null);
         }
         if (weightSum[0] == 0) {
             BLAS.set(count, 0.0, out, outOff, outInc);
             BLAS.copy(count, values, 0, valuesInc, mean, 0, meanInc);
             weightSum[0] = weight;
         } else {
             if (weight != 0.0 && count > 0) {
                 weightSum[0] += weight;
                 if (weightSum[0] > 0.0) {
                     // W already includes the new weight, so for the second of two equal weights k
                     // = 0.5 and g = 0.5.
                     double k = weight / weightSum[0];
                     double g = weight * (1.0 - k);

                     int aIndex = 1;
                     // Negative increments start from the far end of the vector: for count 3 and
                     // increment −1, the first index is 1 + (−2)(−1) = 3.
                     if (valuesInc < 0) {
                         aIndex = 1 + (1 - count) * valuesInc;
                     }
                     int bIndex = 1;
                     if (meanInc < 0) {
                         bIndex = 1 + (1 - count) * meanInc;
                     }
                     int cIndex = 1;
                     if (outInc < 0) {
                         cIndex = 1 + (1 - count) * outInc;
                     }

                     // update the weighted means and the weighted sums of squared deviations
                     for (int i = 1; i <= count; i++) {
                         double f = values[aIndex - 1] - mean[bIndex - 1];
                         mean[bIndex - 1] += k * f;
                         // out is addressed from outOff, while values and mean are addressed from
                         // 0.
                         out[outOff + cIndex - 1] += g * f * f;
                         aIndex += valuesInc;
                         bIndex += meanInc;
                         cIndex += outInc;
                     }
                 } else {
                     // A weight sum that is not positive after the addition zeroes the means and
                     // sums; a negative sum is clamped to 0.
                     if (weightSum[0] < 0.0) {
                         weightSum[0] = 0.0;
                     }
                     BLAS.set(count, 0.0, mean, 0, meanInc);
                     BLAS.set(count, 0.0, out, outOff, outInc);
                 }
             }
         }
    }

    // transposes a rows by cols matrix stored row by row; src and dest may be the same array
    private void transpose(int rows, int cols, double[] src, double[] dest) {
        // Square matrices are transposed in place by swapping across the diagonal; all other
        // shapes go through a buffer.
        boolean not_square = false;
        int last = rows * cols - 1;

        if (rows != cols) {
            not_square = true;
        }

        if (!not_square) {
            if (dest != src) {
                BLAS.copy(rows * cols, src, dest);
            }

            int loc1 = 2; // the first element below the diagonal, 1-based
            int jump = rows + 1;
            int loc2 = (rows - 1);
            // Positions are 1-based. Each pass ends at a row's last element, with loc1 just right
            // of the diagonal and loc3 its mirror, stepping by rows; in a 3×3 matrix the swaps are
            // 2↔4, 3↔7, then 6↔8.
            for (int k = rows; k <= last; k += rows) {
                int loc3 = loc1 + loc2;
                for (int i = loc1; i <= k; i += 1) {
                    double temp = dest[i - 1];
                    dest[i - 1] = dest[loc3 - 1];
                    dest[loc3 - 1] = temp;
                    loc3 += rows;
                }
                loc1 += jump;
            }

        } else {
            double[] temp;
            // When source and target are the same array, a copy is needed because writing directly
            // would overwrite elements not yet read.
            if (src == dest) {
                temp = new double[cols * rows];
            } else {
                temp = dest;
            }

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Element (i, j) of the row-major input goes to i + rows·j, which is position
                    // (j, i) of the row-major cols×rows result.
                    temp[i + rows * j] = src[j + cols * i];
                }
            }
            if (src == dest) {
                BLAS.copy(rows * cols, temp, dest);
            }
        }
    }
    /**
     * Returns the exact mean.
     * @return the exact mean.
     */
    public double getExactMean() {
        // Slot 0 of summaryStats; NaN when the total count is 3 or less.
        return summaryStats[0];
    }

    /**
     * Returns the exact standard deviation.
     * @return the exact standard deviation.
     */
    public double getExactStdev() {
        // NaN under the same condition as getExactMean.
        return summaryStats[1];
    }

    /**
     * Returns the &#966; statistic.
     * @return the &#966; statistic.
     */
    public double getPhi() {
        return summaryStats[2];
    }

    /**
     * Returns the contingency coefficient.
     * @return the contingency coefficient.
     */
    public double getContingencyCoef() {
        // √(χ²/(n + χ²)).
        return summaryStats[3];
    }

    /**
     * Returns Cramer's V statistic.
     * @return Cramer's V statistic.
     */
    public double getCramersV() {
        // √(χ²/(n·(min(r,c) − 1))).
        return summaryStats[4];
    }

    /**
     * Returns the P value of the chi-squared test performed on the contingency table.
     * @return the P value of the chi-squared test performed on the contingency table.
     */
    public double getP() {
        // Upper-tail chi-squared probability of Pearson's statistic at the stored degrees of
        // freedom.
        return p;
    }

    /**
     * Returns the P value of the likelihood-ratio test performed on the contingency table.
     * @return the P value of the likelihood-ratio test performed on the contingency table.
     */
    public double getGSquaredP() {
        return gSquaredP;
    }

    /**
     * Returns the likelihood-ratio statistic.
     * @return the likelihood-ratio statistic.
     */
    public double getGSquared() {
        return gSquared;
    }

    /**
     * Returns the chi-squared statistic.
     * @return the chi-squared statistic.
     */
    public double getChiSquared() {
        return chiSquared;
    }

    /**
     * Returns the degrees of freedom.
     * @return the degrees of freedom.
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }


    /**
     * Returns the expected values.
     * <p>
     * The returned array has <I>r</I> + 1 rows and <I>c</I> + 1 columns; the
     * last column holds the row totals, the last row the column totals and
     * the last element the total count.
     *
     * @return a double two-dimensional array containing the calculated
     * expected values for the rectangular contingency table.
     */
    public double[][] getExpectedValues() {
        // Slices rows of cols + 1 values from the flat row-major array into a new array, so
        // changes to the result do not reach the stored values.
        double[][] expected = new double[rows + 1][cols + 1];
        for (int i = 0; i < rows + 1; i++) {
            System.arraycopy(this.expectedValues, i * (cols + 1), expected[i],
                0, cols + 1);
        }
        return expected;
    }

    /**
     * Returns the measures of association.
     * <p>
     * The returned array has 23 rows, one for each statistic, and 5 columns.
     *
     * @return a double two-dimensional array containing the values of various statistics computed for the rectangular contingency table.
     */
    public double[][] getStatistics() {
        // Measure i occupies flat positions 5i to 5i + 4. Columns hold the value, standard errors
        // or degrees of freedom, a z value and a P value, with NaN where a measure has none.
        double[][] stats = new double[23][5];
        for (int i = 0; i < 23; i++) {
            System.arraycopy(this.statistics, i * 5, stats[i], 0, 5);
        }
        return stats;
    }

    /**
     * Returns the chi-squared contributions for the rectangular contingency table.
     * <p>
     * The returned array has <I>r</I> + 1 rows and <I>c</I> + 1 columns; the
     * last column holds the row sums, the last row the column sums and the
     * last element the chi-squared statistic.
     *
     * @return a double two-dimensional array containing the calculated chi-squared contributions for the rectangular contingency table.
     */
    public double[][] getContributions() {
        // Same slicing as getExpectedValues, with the grand sum of the contributions in the
        // bottom-right slot.
        double[][] contrib = new double[rows + 1][cols + 1];
        for (int i = 0; i < rows + 1; i++) {
            System.arraycopy(contributions, i * (cols + 1), contrib[i],
                0, cols + 1);
        }
        return contrib;
    }
}
