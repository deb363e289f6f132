/*
 * Checks a three-interval cohort life table against hand-worked values, comparing deaths,
 * probability of dying, survival, expectancy and person-years row by row.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LifeTablesTest {

    @Test
    void cohortLifeTable() {
        // 100, 80, 50 alive at ages 0, 10, 20; deaths at mid-interval.
        double[][] t = new LifeTables(new int[] {100, 80, 50}, new double[] {0, 10, 20, 30},
                new double[] {0.5, 0.5, 0.5}).getLifeTable();
        // Columns: 3 deaths, 5 probability of dying, 7 survival, 9 expectancy, 11 person-years.
        // Person-years 10 (100 - 20/2) = 900, 10 (80 - 30/2) = 650, 10 * 50 / 2 = 250.
        double[][] expected = {{20, 0.2, 1.0, 18, 900}, {30, 0.375, 0.8, 11.25, 650}, {50, 1, 0.5, 5, 250}};
        for (int i = 0; i < 3; i++) {
            // Expectancy is remaining person-years over those alive: (900 + 650 + 250) / 100 = 18,
            // (650 + 250) / 80 = 11.25, 250 / 50 = 5.
            assertArrayEquals(expected[i], new double[] {t[i][3], t[i][5], t[i][7], t[i][9], t[i][11]}, 1e-12);
        }
    }
}
