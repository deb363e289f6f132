/*
 * Checks the conjugate-gradient solver on a 20 by 20 tridiagonal system whose right side is built
 * from a known solution. It solves once plain and once with a Jacobi preconditioner taken from the
 * diagonal, and expects the preconditioned run to need no more iterations. A diagonal holding a
 * negative entry must make solve throw.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConjugateGradientTest {

    /** A = tridiag(-1, d_i, -1) with d_i = 2 + i, symmetric positive definite. */
    private static final int N = 20;

    private static double[] product(double[] p) {
        double[] z = new double[N];
        for (int i = 0; i < N; i++) {
            // Applies the matrix without storing it: row i is (2 + i) p[i] minus its two
            // neighbours, and the missing neighbour counts as 0 in the first and last rows.
            z[i] = (2 + i) * p[i] - (i > 0 ? p[i - 1] : 0) - (i < N - 1 ? p[i + 1] : 0);
        }
        return z;
    }

    @Test
    void solvesWithAndWithoutJacobiPreconditioning() throws Exception {
        double[] x = new double[N];
        double[] diagonal = new double[N];
        for (int i = 0; i < N; i++) {
            x[i] = Math.sin(i + 1.0);
            diagonal[i] = 2 + i;
        }
        double[] b = product(x);
        // The solver's callback must fill z in place, so the fresh product is copied into it
        // rather than assigned.
        ConjugateGradient.Function a = (p, z) -> System.arraycopy(product(p), 0, z, 0, N);
        ConjugateGradient plain = new ConjugateGradient(N, a);
        assertArrayEquals(x, plain.solve(b), 1e-7);
        ConjugateGradient jacobi = new ConjugateGradient(N, a);
        jacobi.setJacobi(diagonal);
        assertArrayEquals(x, jacobi.solve(b), 1e-7);
        assertTrue(jacobi.getIterations() <= plain.getIterations());
        assertThrows(ConjugateGradient.NotDefiniteJacobiPreconditionerException.class, () -> {
            ConjugateGradient bad = new ConjugateGradient(N, a);
            double[] mixed = diagonal.clone();
            mixed[3] = -1;
            bad.setJacobi(mixed);
            bad.solve(b);
        });
    }
}
