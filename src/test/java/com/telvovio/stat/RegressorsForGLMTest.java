/*
 * Checks how leading class-variable columns are expanded into dummy regressors under the default
 * coding, leave-out-last and sum-to-zero coding.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RegressorsForGLMTest {

    @Test
    void dummyCodingOfAClassVariable() {
        // Column 0 is a class variable with levels 1, 2, 3; column 1 is continuous.
        RegressorsForGLM r = new RegressorsForGLM(new double[][] {{1, 0.5}, {2, 1.5}, {1, 2.5}, {3, 3.5}}, 1);
        // By default each level gets its own column, and continuous columns follow unchanged.
        assertArrayEquals(new double[][] {{1, 0, 0, 0.5}, {0, 1, 0, 1.5}, {1, 0, 0, 2.5}, {0, 0, 1, 3.5}},
                r.getRegressors());
        r.setDummyMethod(RegressorsForGLM.LEAVE_OUT_LAST);
        // Levels 1 and 2 keep a column each, and the continuous column makes the third.
        assertEquals(3, r.getNumberOfRegressors());
        r.setDummyMethod(RegressorsForGLM.SUM_TO_ZERO);
        // Under sum-to-zero coding the left-out last level, 3, is coded -1 in each dummy column.
        assertArrayEquals(new double[] {-1, -1, 3.5}, r.getRegressors()[3]);
    }

    @Test
    void aClassVariableWithOneLevelTakesNoColumn() {
        // Both columns are class variables; column 1 has the one level 7.
        RegressorsForGLM r = new RegressorsForGLM(new double[][] {{1, 7}, {2, 7}, {3, 7}}, 2);
        r.setDummyMethod(RegressorsForGLM.LEAVE_OUT_LAST);
        // Column 0's three levels give two columns under leave-out-last, and column 1's single
        // level gives none.
        assertArrayEquals(new double[][] {{1, 0}, {0, 1}, {0, 0}}, r.getRegressors());
    }
}
