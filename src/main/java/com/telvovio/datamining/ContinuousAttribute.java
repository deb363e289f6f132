package com.telvovio.datamining;

import com.telvovio.Messages;
import com.telvovio.stat.ProbabilityDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for handling continuous attributes of various probability
 * distributions.
 */
public class ContinuousAttribute implements Serializable {
    static private final int check = Messages.check(1);
    private static final long serialVersionUID = -4595969488676493497L;
    private int nClasses;
    private ArrayList<ContinuousDistribution> inputDistributions;
    private int[] nMissing;
    private double[][] continuousPdf;

    /**
     * Create a new continuous attribute object with the selected number of 
     * classes and distribution type
     * 
     * @param nClasses     Number of classes in the data set
     * @param distribution Distribution to fit to all classes
     */
    public ContinuousAttribute(int nClasses, ProbabilityDistribution distribution) {
        this.nClasses = nClasses;
        nMissing = new int[nClasses];
        inputDistributions = new ArrayList<ContinuousDistribution>();

        for (int i = 0; i < nClasses; i++) {
            // All classes wrap the same distribution object; each wrapper keeps the parameters it
            // read right after its own training.
            createInputAttribute(new ContinuousDistribution(distribution));
        }
    }

    /**
     * Constructor used to set different distributions for each class
     * 
     * @param nClasses      Number of classes in the data set
     * @param distributions Distributions to fit to each class, must be of length nClasses
     */
    public ContinuousAttribute(int nClasses, ProbabilityDistribution[] distributions) {
        this.nClasses = nClasses;
        nMissing = new int[nClasses];
        inputDistributions = new ArrayList<ContinuousDistribution>();

        for (int i = 0; i < nClasses; i++)
            createInputAttribute(new ContinuousDistribution(distributions[i]));

    }

    /**
     * Adds a new 'child' continuous distribution to the attribute
     * 
     * @param dist
     *            a child of this attribute
     */
    private void createInputAttribute(ContinuousDistribution dist) {
        inputDistributions.add(dist);
    }

    /*
     * Trains the class with a series of input values and their class values
     * each child object adds input values to their own pdf for use in training
     * the probability distribution functions.
     * 
     * @param input : double[] input values for each sample @param labels
     *              int[] class label of each sample
     */
    public void train(double[] input, int[] labels) {

        int[] classes = classCounts(labels);
        nMissing = new int[nClasses];

        continuousPdf = new double[nClasses][];
        for (int i = 0; i < nClasses; i++) {
            int k = 0;
            // Sized by classCounts and trimmed to k below; labels outside 0..nClasses-1 go into
            // no class's sample.
            double[] temp = new double[classes[i]];
            for (int j = 0; j < input.length; j++) {
                // Each sample labelled i with a NaN input adds to nMissing[i] and is left out of
                // the fit.
                if (labels[j] == i) {
                    if (Double.isNaN(input[j]))
                        nMissing[i]++;
                    else
                        temp[k++] = input[j];
                }
            }
            if (k < temp.length)
                temp = Arrays.copyOf(temp, k);

            // The training values and the fitted parameters of class i are fixed here; classify
            // uses those parameters afterwards.
            continuousPdf[i] = inputDistributions.get(i).train(temp);
        }
    }

    public int[] getNumberOfMissing() {
        // Returns the stored array itself, so changes by the caller show up here.
        return nMissing;
    }

    public int getNumberOfMissing(int classIndex) {
        // An out-of-range index prints a message and then still throws on the array access below.
        if (classIndex < 0 || classIndex >= nClasses)
            System.out.println("incorrect classIndex provided.");
        return nMissing[classIndex];
    }

    public double[][] getContinuousPdf() {
        // Deep copy so callers cannot change the stored values; throws NullPointerException if
        // train has not run.
        double[][] temp = new double[continuousPdf.length][];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = new double[continuousPdf[i].length];
            System.arraycopy(continuousPdf[i], 0, temp[i], 0, continuousPdf[i].length);
        }
        return temp;
    }

    /**
     * 
     * Classifies a single input value with the distribution of each class.
     * 
     * @param input
     *            input value for the single sample provided
     */
    public double[] classify(double input) {
        // result[i] is the density of input under class i's fitted distribution.
        double[] result = new double[nClasses];

        double[] tempInputArray = new double[1];
        for (int i = 0; i < nClasses; i++) {
            tempInputArray[0] = input;
            result[i] = inputDistributions.get(i).evaluate(tempInputArray)[0];
        }
        return result;
    }

    /**
     * Classifies the double valued attribute using the supplied probability 
     * density functions.
     * 
     * @param classIndex
     *            int indicating which pdf to use to evaluate the input.
     * @param input
     *            input value for the single sample provided
     */
    public double classify(int classIndex, double input) {
        double[] tempInputArray = new double[1];

        tempInputArray[0] = input;
        return inputDistributions.get(classIndex).evaluate(tempInputArray)[0];
    }

    /**
     * Finds number of samples of each class within labels
     * 
     * @param labels   data set of labels
     * @return classes number of samples of type within data set
     */
    private int[] classCounts(int[] labels) {
        // Counts per class, e.g. labels {0,2,2} with nClasses 3 give {1,0,2}; other label values
        // are ignored.
        int[] classes = new int[nClasses];
        for (int i = 0; i < nClasses; i++) {
            for (int j = 0; j < labels.length; j++) {
                if (i == labels[j]) {
                    classes[i]++;
                }
            }
        }

        return classes;
    }

    private void printPdf(double[] pdf) {
        System.out.println("=============== PDF =============");
        for (int i = 0; i < pdf.length; i++) {
            System.out.print(pdf[i] + ", ");
            // Five values per line.
            if ((i + 1) % 5 == 0)
                System.out.println("");
        }
        System.out.println("====================");
    }
}
