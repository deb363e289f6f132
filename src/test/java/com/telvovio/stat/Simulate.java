package com.telvovio.stat;

/**
 * Simulates the series of the time-series tests.
 */
final class Simulate {

    private Simulate() {
    }

    /**
     * Returns n values of z_t = c + sum phi_i z_{t-i} + a_t - sum theta_j a_{t-j}, a_t standard
     * normal from java.util.Random(seed), after 200 values that are dropped.
     */
    static double[] arma(double c, double[] phi, double[] theta, int n, long seed) {
        java.util.Random random = new java.util.Random(seed);
        int m = n + 200;
        double[] z = new double[m];
        double[] a = new double[m];
        for (int t = 0; t < m; t++) {
            a[t] = random.nextGaussian();
            z[t] = c + a[t];
            for (int i = 0; i < phi.length && i < t; i++) {
                z[t] += phi[i] * z[t - 1 - i];
            }
            for (int j = 0; j < theta.length && j < t; j++) {
                z[t] -= theta[j] * a[t - 1 - j];
            }
        }
        return java.util.Arrays.copyOfRange(z, 200, m);
    }
}
