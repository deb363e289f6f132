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
}
