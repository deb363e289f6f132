package com.telvovio.datamining;

import com.telvovio.stat.ProbabilityDistribution;

import java.io.Serializable;

/**
 * Holds a probability distribution for a nominal variable with a given
 * number of categories, together with the parameters obtained from training.
 * The trained distribution can then be evaluated at other points.
 */
public class NominalDistribution implements Serializable {

    /**
     * Reads and discards a value, only so the library check runs when the class loads.
     */
    private static final int check = com.telvovio.Messages.check(1);
    private static final long serialVersionUID = 7123884210031695679L;
    private ProbabilityDistribution pdf;
    private Object[] params;
    private int nCategories;

    public NominalDistribution(int nCategories) {
        this.nCategories = nCategories;
        this.pdf = new CategoryProportions(nCategories);
    }

    /**
     * The share of the values that fall in each category 0 to nCategories-1, with a value truncated
     * to its category. A value outside the categories is not counted and has probability 0.
     */
    private static class CategoryProportions implements ProbabilityDistribution, Serializable {
        private static final long serialVersionUID = 1L;
        private Object[] proportions;

        CategoryProportions(int nCategories) {
            proportions = new Object[nCategories];
        }

        public double[] eval(double[] x) {
            double[] counts = new double[proportions.length];
            double n = 0;
            for (int i = 0; i < x.length; i++) {
                if (x[i] >= 0 && x[i] < counts.length) {
                    counts[(int) x[i]]++;
                    n++;
                }
            }
            proportions = new Object[counts.length];
            for (int k = 0; k < counts.length; k++) {
                proportions[k] = new Double(counts[k] / n);
            }
            return eval(x, proportions);
        }

        public double[] eval(double[] x, Object[] params) {
            double[] p = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                p[i] = eval(x[i], params);
            }
            return p;
        }

        public double eval(double x, Object[] params) {
            return x >= 0 && x < params.length ? ((Double) params[(int) x]).doubleValue() : 0.0;
        }

        public Object[] getParameters() {
            return proportions;
        }
    }

   /**
    * Evaluates the distribution at the training data and stores the fitted parameters.
    * @param x an array of <i>n</i> length of data.
    * @return the density values at the points of <i>x</i>.
    */
    public double[] train(double[] x) {

        double[] density = pdf.eval(x);

        // Read after eval so the stored parameters are the ones left by evaluating x. Both
        // evaluate methods reuse them, so train must run first.
        params = pdf.getParameters();
        
        return density;
    }


    public double[] evaluate(double[] x) {
        return pdf.eval(x, params);
    }


    public double evaluate(double x) {
        return pdf.eval(x, params);
    }


    public Object[] getParams() {
         // Returns the stored array itself, null until train has run.
         return params;
    }
    
}
