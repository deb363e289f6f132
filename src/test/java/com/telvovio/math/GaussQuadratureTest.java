package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GaussQuadratureTest {

    @Test
    void legendreRulesIntegratePolynomialsExactly() throws Exception {
        GaussQuadrature gauss = new GaussQuadrature(3);
        gauss.integrate();
        double r = Math.sqrt(0.6);
        assertArrayEquals(new double[] {-r, 0, r}, gauss.getGaussPoints(), 1e-15);
        assertArrayEquals(new double[] {5.0 / 9, 8.0 / 9, 5.0 / 9}, gauss.getGaussWeights(), 1e-15);
        // Exact to degree 5: the integral of x^4 - x^5 + 1 over [-1, 1] is 2/5 + 2.
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double x = gauss.getGaussPoints()[i];
            sum += gauss.getGaussWeights()[i] * (Math.pow(x, 4) - Math.pow(x, 5) + 1);
        }
        assertEquals(2.4, sum, 1e-15);
        // Lobatto: the end points fixed, the others at +-1/sqrt(5), weights 1/6 and 5/6.
        GaussQuadrature lobatto = new GaussQuadrature(4);
        lobatto.setFixedPoint(-1, 1);
        lobatto.integrate();
        double s = 1 / Math.sqrt(5);
        assertArrayEquals(new double[] {-1, -s, s, 1}, lobatto.getGaussPoints(), 1e-15);
        assertArrayEquals(new double[] {1.0 / 6, 5.0 / 6, 5.0 / 6, 1.0 / 6}, lobatto.getGaussWeights(), 1e-15);
    }

    @Test
    void oneNodeJacobiRuleWithExponentsSummingToZero() throws Exception {
        // The one node is the mean of the weight (1-x)^alpha (1+x)^beta, 0 when both are 0.
        GaussQuadrature gauss = new GaussQuadrature(1);
        gauss.setWeights(GaussQuadrature.JACOBI_WEIGHTS);
        gauss.setExponents(0, 0);
        gauss.integrate();
        assertEquals(0.0, gauss.getGaussPoints()[0], 1e-15);
        assertEquals(2.0, gauss.getGaussWeights()[0], 1e-14);
    }

    @Test
    void aLaterEigenvalueThatDoesNotConvergeIsReported() {
        // The first eigenvalue of this Laguerre matrix splits off at once; a NaN fixed point then
        // keeps the next from converging.
        GaussQuadrature gauss = new GaussQuadrature(3);
        gauss.setWeights(GaussQuadrature.LAGUERRE_WEIGHTS);
        gauss.setExponent(1e40);
        gauss.setFixedPoint(Double.NaN);
        GaussQuadrature.NoConvergenceException e = assertThrows(GaussQuadrature.NoConvergenceException.class,
            gauss::integrate);
        assertEquals("The eigenvalue iteration did not converge.", e.getMessage());
    }
}
