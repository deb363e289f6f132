package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OdeAdamsGearTest {

    @Test
    void oscillatorByAdamsAndByGear() throws Exception {
        // y0' = y1, y1' = -y0 from (1, 0): y = (cos x, -sin x).
        for (int method : new int[] {OdeAdamsGear.METHOD_ADAMS, OdeAdamsGear.METHOD_BDF}) {
            int[] good = new int[1];
            OdeAdamsGear ode = new OdeAdamsGear((x, y) -> new double[] {y[1], -y[0]}) {
                @Override
                protected void examineStep(int state, double t, double[] y) {
                    good[0] += state == 2 ? 1 : 0;
                }
            };
            ode.setIntegrationMethod(method);
            double[] y = {1, 0};
            for (int i = 0; i < 10; i++) {
                ode.solve(0.5 * i, 0.5 * (i + 1), y);
                double x = 0.5 * (i + 1);
                assertEquals(Math.cos(x), y[0], 1e-4, "method " + method);
                assertEquals(-Math.sin(x), y[1], 1e-4, "method " + method);
            }
            assertEquals(ode.getNumberOfSteps(), good[0]);
        }
    }

    @Test
    void gearTakesFewerStepsOnAStiffProblem() throws Exception {
        // y' = -1000 (y - cos x) - sin x with y(0) = 1 has the solution cos x.
        int[] steps = new int[3];
        for (int method : new int[] {OdeAdamsGear.METHOD_ADAMS, OdeAdamsGear.METHOD_BDF}) {
            OdeAdamsGear ode = new OdeAdamsGear((x, y) -> new double[] {-1000 * (y[0] - Math.cos(x)) - Math.sin(x)});
            ode.setIntegrationMethod(method);
            double[] y = {1};
            ode.solve(0, 1, y);
            assertEquals(Math.cos(1), y[0], 1e-6);
            steps[method] = ode.getNumberOfSteps();
        }
        assertTrue(3 * steps[OdeAdamsGear.METHOD_BDF] < steps[OdeAdamsGear.METHOD_ADAMS]);
    }

    @Test
    void diagonalJacobianSolveMethod() throws Exception {
        // y1' = -2 y1 + y2, y2' = y1 - 2 y2 from (1, 0): y = ((e^-x + e^-3x)/2, (e^-x - e^-3x)/2).
        OdeAdamsGear ode = new OdeAdamsGear((x, y) -> new double[] {-2 * y[0] + y[1], y[0] - 2 * y[1]});
        ode.setSolveMethod(OdeAdamsGear.SOLVE_CHORD_COMPUTED_DIAGONAL);
        double[] y = {1, 0};
        ode.solve(0, 1, y);
        assertEquals((Math.exp(-1) + Math.exp(-3)) / 2, y[0], 1e-5);
        assertEquals((Math.exp(-1) - Math.exp(-3)) / 2, y[1], 1e-5);
    }

    @Test
    void userJacobianOnAStiffSystem() throws Exception {
        // y' = J y with J = [[-2, 1], [998, -999]] (eigenvalues -1 and -1000) from (1, 1): y = e^-x (1, 1).
        OdeAdamsGear ode = new OdeAdamsGear(new OdeAdamsGear.Jacobian() {
            public double[] f(double x, double[] y) {
                return new double[] {-2 * y[0] + y[1], 998 * y[0] - 999 * y[1]};
            }

            public double[][] jacobian(double x, double[] y, double[] pdjac) {
                return new double[][] {{-2, 1}, {998, -999}};
            }
        });
        ode.setSolveMethod(OdeAdamsGear.SOLVE_CHORD_USER_JACOBIAN);
        double[] y = {1, 1};
        ode.solve(0, 1, y);
        assertEquals(Math.exp(-1), y[0], 1e-5);
        assertEquals(Math.exp(-1), y[1], 1e-5);
    }

    @Test
    void repeatedErrorTestFailuresThrowInsteadOfStoppingShort() throws Exception {
        // A forcing of 1000 sin(1e9 x), switched on for the third call, fails the error test at every
        // step size the integrator tries.
        boolean[] forced = {false};
        OdeAdamsGear ode = new OdeAdamsGear((x, y) -> new double[] {forced[0] ? 1e3 * Math.sin(1e9 * x) : -y[0]});
        double[] y = {1};
        // The short first interval gives a small first step, and with it a small least step.
        ode.solve(0, 1e-4, y);
        ode.solve(1e-4, 1, y);
        forced[0] = true;
        assertThrows(OdeAdamsGear.ToleranceTooSmallException.class, () -> ode.solve(1, 2, y));
    }
}
