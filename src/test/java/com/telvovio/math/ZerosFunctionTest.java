/*
 * Tests a root finder that searches a function for a requested number of zeros. One test checks
 * the three roots of a cubic and that a second search gets the full evaluation budget again. The
 * other checks that a sign change on a very narrow interval is still found once the tabled start
 * points have all been tried.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ZerosFunctionTest {

    @Test
    void zerosOfACubic() {
        ZerosFunction zeros = new ZerosFunction();
        zeros.setNumberOfRoots(3);
        double[] x = zeros.computeZeros(t -> (t - 1) * (t + 2) * (t - 3.5));
        // Sorted so the comparison does not depend on the order in which the roots are returned.
        Arrays.sort(x);
        assertArrayEquals(new double[] {-2, 1, 3.5}, x, 1e-12);
        assertEquals(3, zeros.getNumberOfRootsFound());
        assertTrue(zeros.allConverged());
        // A new search has the whole budget again, not what the first one left.
        zeros.setMaxEvaluations(40);
        zeros.computeZeros(t -> (t - 1) * (t + 2) * (t - 3.5));
        assertEquals(3, zeros.getNumberOfRootsFound());
    }

    @Test
    void aNarrowDipIsFoundOnceTheTableOfStartPointsIsUsedUp() {
        // Negative only on (0.123356, 0.123556): far more than the 100 tabled points are needed.
        ZerosFunction zeros = new ZerosFunction();
        zeros.setBounds(0, 1);
        zeros.setNumberOfRoots(1);
        zeros.setMaxEvaluations(5000);
        double[] x = zeros.computeZeros(t -> Math.abs(t - 0.123456) < 1e-4 ? -1 : 1);
        // More than 100 evaluations shows that the search went on past the tabled start points.
        assertTrue(zeros.getNumberOfEvaluations() > 100);
        assertEquals(1, zeros.getNumberOfRootsFound());
        // The function is a step, so the reported zero may be either end of the negative interval
        // 0.123456 ± 1e-4.
        assertTrue(Math.abs(x[0] - 0.123356) < 1e-9 || Math.abs(x[0] - 0.123556) < 1e-9, "zero " + x[0]);
    }
}
