package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * table has 12 rows with one column per age group, and the getters transpose it. Rows: 0 start
 * age, 1 fraction of the interval lived by those dying, 2 number entering, 3 deaths, 4 force of
 * mortality, 5 probability of dying and 6 its standard error, 7 survival and 8 its standard error,
 * 9 expected remaining life and 10 its standard error, 11 person-years lived.
 */
public /**
		* Constructs a life table and calculates a measure of
		* longevity and reliability.
		*/
class LifeTables implements Serializable, Cloneable {

    private static final long serialVersionUID = 2998502234266666654L;
    private static final int check = Messages.check(1);
    /**
     * Only the population table starts from this count.
     */
    private int npop = 10000; // Population size
    private int n;
    private int[] ipop;
    private int[] idth;
    private double[][] table;
    private double[] age;
    private double[] deathProbs;

    /**
     * Creates a life table and calculates a measure of longevity and
     * reliability.
     * 
     * @param nCohort
     *            The initial cohort population at age
     *            <code>age<sub>0</sub></code>.
     * @param age
     *            The vector of starting ages for groups. If the first element
     *            is negative, groups of equal width <code>-age[0]</code>
     *            starting at 0 are used.
     * @param deathProbs
     *            The fraction of each age interval lived by the individuals
     *            dying in it. If the first element is negative, individuals
     *            are assumed to die in the middle of each age group.
     */
    public LifeTables(int[] nCohort, double[] age, double[] deathProbs) {
        // Assigned before the check so the error message can report it.
        this.n = nCohort.length;

        if (nCohort.length < 2) {
            Messages
                    .throwIllegalArgumentException("com.telvovio.stat",
                            "GreaterThanEqual", new Object[] {
                                    "nCohort.length", new Integer(this.n),
                                    new Integer(2) });
        }
        // age[n] closes the last interval and is read only for population tables with non-negative
        // ages.
        if (age.length != nCohort.length + 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LifeTables.BadNumberOfAges", new Object[] {
                            new Integer(age.length), new Integer(this.n) });
        }
        if (deathProbs.length != nCohort.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LifeTables.BadNumberOfDeathGroups", new Object[] {
                            new Integer(deathProbs.length), new Integer(this.n) });
        }

        this.ipop = new int[nCohort.length];
        this.age = new double[age.length];
        this.deathProbs = new double[deathProbs.length];

        // Copies, so later changes to the caller's arrays do not alter the table.
        System.arraycopy(nCohort, 0, this.ipop, 0, nCohort.length);
        System.arraycopy(age, 0, this.age, 0, age.length);
        System.arraycopy(deathProbs, 0, this.deathProbs, 0, deathProbs.length);

        table = new double[12][nCohort.length];

    }

    /**
     * Returns the constructed life table.
     */
    public double[][] getLifeTable() {
        // The table is rebuilt on every call, overwriting the previous contents.
        l_actble(true);
        return Matrix.transpose(table);

    }

    /**
     * Returns the constructed population table.
     * 
     * @param idth
     *            The vector of length
     *            {@link #LifeTables(int[], double[], double[]) n}
     *            containing the number of individuals dying in
     *            the n-th age group.
     */
    public double[][] getPopulationTable(int[] idth) {
        // idth is read at indices 0..n-1, so it needs at least n entries.
        this.idth = new int[idth.length];
        System.arraycopy(idth, 0, this.idth, 0, idth.length);
        l_actble(false);
        return Matrix.transpose(table);
    }

    private void l_actble(boolean flalif) {
        double dfagi;
        double amach4 = BLAS.amach4;
        double t1;
        double t2;
        double t3;
        double t4;
        int nlr;
        // When flalif is true a life table is built, otherwise a
        // population table.

        if (!flalif) {
            // Population table
            nlr = this.npop;
        } else {
            // A life table follows the actual cohort, starting from nCohort[0].
            nlr = this.ipop[0];
            if (nlr < 1)
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "LifeTables.nCohort", new Object[] { "nCohort[0]",
                                new Integer(this.n) });
        }
        if (this.age[0] < 0) {
            table[0][0] = 0.0;
            // Negative age[0] gives equal widths: age[0] = -5 yields 0, 5, 10, ...
            for (int i = 2; i <= n; ++i)
                table[0][i - 1] = table[0][i - 2] - this.age[0];
        } else
            System.arraycopy(this.age, 0, table[0], 0, n);

        // Distribute deaths across n dimensions
        if (deathProbs[0] < 0) {
            // Deaths are placed at the midpoint of each group.
            BLAS.set(this.n, 0.5, table[1], 0);
        } else {
            // check bounds
            for (int i = 1; i <= this.n; ++i) {
                // Each fraction must lie in (0, 1].
                if ((deathProbs[i - 1] <= 0.0) || (deathProbs[i - 1] > 1.0)) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                            "LifeTables.aError", new Object[] {
                                    new Integer(i - 1),
                                    new Double(deathProbs[i - 1]) });
                }
            }
            System.arraycopy(deathProbs, 0, table[1], 0, n);
        }
        // fill the force of mortality column with NaNs
        BLAS.set(n, Double.NaN, table[4], 0);

        // Covers groups 0..n-2. The last group has no successor and is finished after the loop.
        for (int i = 2; i <= this.n; ++i) {
            dfagi = table[0][i - 1] - table[0][i - 2];
            // Start ages must not decrease.
            if (dfagi < 0.)
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "LifeTables.ageError", new Object[] { new Integer(i - 1),
                                new Double(table[0][i - 1]), new Integer(i - 2),
                                new Double(table[0][i - 2]) });

            if (this.ipop[i - 2] <= 0) {
                String s = "nCohort[" + (i - 2) + "]";
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "GreaterThan", new Object[] { s,
                                new Double(this.ipop[i - 2]), new Double(0) });
            }

            if (!flalif) {
                // Population table--Age groups not the same size
                // A fatal occurs when entire population die in a particular age
                // group.
                if (idth[i - 2] <= 0
                        || deathProbs[i - 2] * idth[i - 2] > this.ipop[i - 2]) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                            "LifeTables.deathGreaterZero", new Object[] {
                                    new Integer(i - 2),
                                    new Double(idth[i - 2]),
                                    new Double(this.ipop[i - 2]) });
                }
                // Calculate the force of mortality.
                table[4][i - 2] = idth[i - 2] / (this.ipop[i - 2] * dfagi);
                // Calculate the probability of dying.
                t2 = idth[i - 2];
                // q = d / (N + d(1 - a)). For N = 1000, d = 50 and a = 0.5, q = 50/1025, about
                // 0.0488.
                t1 = this.ipop[i - 2] + t2 * (1.0 - table[1][i - 2]);
                table[5][i - 2] = t2 / t1;
                table[6][i - 2] = table[5][i - 2] * (1.0 - table[5][i - 2])
                        / t1;
                table[2][i - 2] = nlr;
                t2 = nlr * table[5][i - 2];
                // Deaths in the synthetic population are rounded to whole individuals.
                table[3][i - 2] = Math.rint(t2);

            } else {
                // Life table--Same age groups
                table[3][i - 2] = this.ipop[i - 2] - this.ipop[i - 1];
                if (table[3][i - 2] <= 0.0) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                            "LifeTables.diffGreaterZero", new Object[] {
                                    new Integer(i - 2), new Integer(i - 1),
                                    new Double(this.ipop[i - 2]
                                            - this.ipop[i - 1]) });
                }

                t2 = this.ipop[i - 2];
                // Calculate the probability of dying.
                table[5][i - 2] = table[3][i - 2] / t2;
                table[6][i - 2] = table[5][i - 2] * (1.0 - table[5][i - 2]) / t2;
                table[2][i - 2] = nlr;
                t2 = nlr * table[5][i - 2];
            }

            // Reduce the number entering the next group by the deaths
            // in the group.
            nlr -= table[3][i - 2];

        }
        // Everyone entering the last group dies in it.
        table[5][n - 1] = 1d;
        if (!flalif) {
            // Population table
            if (age[0] >= 0) {
                if (age[n] <= age[n - 1])
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                            "LifeTables.ageError", new Object[] { new Integer(n),
                                    new Double(age[n]), new Integer(n - 1),
                                    new Double(age[n - 1]) });
                dfagi = age[n] - age[n - 1];
            } else
                dfagi = -age[0];

            table[4][n - 1] = idth[n - 1] / (ipop[n - 1] * dfagi);

        }
        // All who remain enter the last group and die there.
        table[2][n - 1] = nlr;
        table[3][n - 1] = nlr;

        if (!flalif) {
            t2 = table[2][n - 1] / table[4][n - 1];
        } else {
            // For a life table, the last group's width is taken from the previous interval.
            t2 = this.ipop[n - 1] * table[1][n - 1]
                    * (table[0][n - 1] - table[0][n - 2]);
        }

        // Replacing a near-zero entry count avoids dividing by zero. This also changes the
        // reported entry count.
        if (table[2][n - 1] <= amach4) {
            table[2][n - 1] = 1.0;

        }

        table[9][n - 1] = t2 / table[2][n - 1];
        t3 = 0.0;
        t4 = t2;
        table[11][n - 1] = t2;

        // Runs from the last group back to the first so that t4 and t3 accumulate over the groups
        // that follow.
        for (int i = n - 1; i >= 1; i--) {
            dfagi = table[0][i] - table[0][i - 1];
            t1 = table[2][i - 1] * table[2][i - 1];
            // Calculate the total person years lived in each group.
            table[11][i - 1] = dfagi * (table[2][i - 1] + table[3][i - 1]
                    * (table[1][i - 1] - 1.0));
            t4 += table[11][i - 1];

            table[9][i - 1] = t4 / table[2][i - 1];
            t3 += t1 * table[6][i - 1]
                    * Math.pow(table[9][i] + dfagi * (1.0 - table[1][i - 1]), 2.0);
            table[10][i - 1] = t3 / t1;

        }
        t2 = 0.0;
        t1 = 1.0 / table[2][0];
        // t2 is added after use, so each group's survival error uses only earlier groups, and the
        // first group's error is 0.
        for (int i = 1; i <= n - 1; i++) {
            // Calculate the survival probability and confidence limits.
            table[7][i - 1] = table[2][i - 1] * t1;
            table[8][i - 1] = Math.sqrt(table[7][i - 1] * table[7][i - 1] * t2);
            t2 += table[6][i - 1] / ((1.0 - table[5][i - 1])
                    * (1.0 - table[5][i - 1]));

            // Rows 6 and 10 become standard errors only after their variances have been used
            // above.
            table[6][i - 1] = Math.sqrt(table[6][i - 1]);

            table[10][i - 1] = Math.sqrt(table[10][i - 1]);

        }
        // The last group's probability is fixed at 1, so these errors are set to zero.
        table[6][n - 1] = 0.0;
        table[10][n - 1] = 0.0;
        table[7][n - 1] = table[2][n - 1] * t1;
        table[8][n - 1] = Math.sqrt(table[7][n - 1] * table[7][n - 1] * t2);

        return;
    }

    /**
     * Sets the initial population size used for the population table. The
     * default is 10,000.
     * 
     * @param initialPopulation
     *            The initial population size. Must be at least 1.
     */
    public void setPopulationSize(int initialPopulation) {
        if (initialPopulation < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterThanEqual", new Object[] { "initialPopulation",
                            new Integer(initialPopulation), new Integer(1) });
        }
        this.npop = initialPopulation;
    }

}
