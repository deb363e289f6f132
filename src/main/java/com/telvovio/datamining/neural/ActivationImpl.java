/*
 * Supplies the activation functions used at network nodes as nested classes: identity, logistic, a
 * table-driven logistic, hyperbolic tangent and the a/(1+|a|) squash. Each provides g(a) and
 * derivative(a, go), where go is the node output g(a). Most compute the slope from go alone, and
 * Linear returns a constant, so callers must pass the output that matches a. TableLogistic fills a
 * linear-interpolation grid from the exact Logistic.g once per instance and answers both calls
 * from it. It rebuilds that grid after deserialization because the grid is not serialized.
 */
package com.telvovio.datamining.neural;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Class ActivationImpl implements the commonly used
 * activation functions. Classes Linear,
 *      Logistic, Tanh and Squash
 * all create concrete implementations of the activation class.
 * Activation functions are applied at nodes in the neural network
 * and determine the nodes output activation.
 * <p/>
 * In many cases, the derivative can be solved analytically if the
 * output(not the input) is known. We speed things up
 * in trained networks by basing the activation derivative
 * on the output as well as the input.
 */
public class ActivationImpl {
    private static final int check = com.telvovio.Messages.check(1);

    /**
     * Piecewise-linear interpolation on an equally spaced grid. The cell index comes straight from
     * (x - xMin)/h, so no search is needed. The grid needs at least two points and uniform
     * spacing, since h is taken from the first two only.
     */
    static class UniformGridLinearInterpolate {
        private static final long serialVersionUID = 1263584149118830121L;

        private double[] xGrid;
        private double[] yGrid;
        private double xMin;
        private double h;

        public UniformGridLinearInterpolate(double[] xGrid, double[] yGrid) {
            this.xGrid = xGrid;
            this.yGrid = yGrid;
            xMin = xGrid[0];
            h = xGrid[1] - xGrid[0];
        }

        public double value(double x) {
            // With the TableLogistic grid (h = 20/39999), x = 1.0 gives i = 1999 and u ≈ 0.95, so
            // the result is about 0.05*y[1999] + 0.95*y[2000].
            int i = (int) ((x - xMin) / h);
            // keep the last grid point inside the table
            i = Math.min(i, xGrid.length - 2);
            double u = (x - xGrid[i]) / h;
            return (1 - u) * yGrid[i] + u * (yGrid[i + 1]);
        }

        public double derivative(double x) {
            int i = (int) ((x - xMin) / h);
            // Same clamping as value, so the top end uses the last segment. The result is that
            // segment's constant slope, so it jumps at grid points.
            i = Math.min(i, xGrid.length - 2);
            return (yGrid[i + 1] - yGrid[i]) / h;
        }
    }

    /**
     * Logistic sped up by table lookup. The grid covers only [0, xMax], and both g and derivative
     * fold negative inputs onto it by symmetry.
     */
    static class TableLogistic extends Logistic {
        private static final long serialVersionUID = 7212271293486594422L;

        private static final double xMax = 20.0;
        private static final int nPoints = 40000;
        /**
         * Transient, so it is never written out; readObject below builds it again.
         */
        private transient UniformGridLinearInterpolate linearLogistic;

        public TableLogistic() {
            createTable();
        }

        private void createTable() {
            double[] x = new double[nPoints];
            double[] y = new double[nPoints];
            // 40000 points over [0, 20] give a spacing of 20/39999, about 0.0005. Each y comes
            // from the exact Logistic.g through super, not from the table override.
            double h = xMax / (nPoints - 1);
            for (int i = 0; i < nPoints; i++) {
                x[i] = i * h;
                y[i] = super.g(x[i]);
            }
            linearLogistic = new UniformGridLinearInterpolate(x, y);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Recreates the interpolation table on deserialization, since the transient field
            // arrives null and g would otherwise fail.
            createTable();
        }

        public double g(double a) {
            if (a < 0.0) {
                // Uses g(-a) = 1 - g(a), so a = -2 returns 1 minus the table value at 2.
                return 1.0 - g(-a);
            } else if (a > xMax) {
                // Beyond the table, a closed-form rational expression is used instead of
                // interpolation.
                return (a + 1744.89795144362) / (a + 1744.89795333346);
            } else {
                return linearLogistic.value(a);
            }
        }

        /**
         * The second argument is ignored here; the slope comes from the input a, through the table
         * or the formula.
         */
        public double derivative(double a, double to) {
            if (a < 0.0) {
                // The logistic slope is equal at -a and a, so negative inputs are mirrored with no
                // change of sign.
                return derivative(-a, to);
            } else if (a > xMax) {
                double g = a + .86756475400493226e+03;
                return .18898403798434980e-05 / (g * g);
            } else {
                return linearLogistic.derivative(a);
            }
        }
    }

    static class Squash implements Activation {
        private static final long serialVersionUID = 895734903674114129L;

        public Squash() {
        }

        public double g(double a) {
            return a / (1 + (a >= 0.0 ? a : -a));
        }

        /**
         * Since g = a/(1+|a|), 1 - |g| = 1/(1+|a|), so (1 - |go|)^2 is the slope 1/(1+|a|)^2. For
         * example, a = 1 gives go = 0.5 and slope 0.25.
         */
        public double derivative(double a, double go) {
            double aa = 1 - (go >= 0.0 ? go : -go);
            return aa * aa;
        }
    }

    static class Tanh implements Activation {
        private static final long serialVersionUID = 50671328227863539L;

        public Tanh() {
        }

        public double g(double a) {
            double ea = Math.exp(a);
            double ema = 1.0 / ea;
            return (ea - ema) / (ea + ema);
        }

        public double derivative(double a, double go) {
            // The tanh slope 1 - tanh^2 is taken from the output; go = 0.5 gives 0.75.
            return 1 - (go * go);
        }
    }

    static class Logistic implements Activation {
        private static final long serialVersionUID = 1554385081545471592L;

        public Logistic() {
        }

        public double g(double a) {
            return 1.0 / (1.0 + Math.exp(-a));
        }

        public double derivative(double a, double go) {
            // The logistic slope g(1 - g) is taken from the output; go = 0.5 at a = 0 gives the
            // peak 0.25.
            return go - (go * go);
        }
    }

    static class Linear implements Activation {
        private static final long serialVersionUID = -5119573935614154483L;

        public Linear() {
        }

        public double g(double a) {
            return a;
        }

        public double derivative(double a, double go) {
            return 1;
        }
    }
}
