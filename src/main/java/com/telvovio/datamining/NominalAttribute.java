package com.telvovio.datamining;

import com.telvovio.Messages;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Per-class category counts for one nominal column.
 */
public class NominalAttribute implements Serializable {
	private static 	final int check = Messages.check(1);

	private static final long serialVersionUID = 3075145592009897238L;
	public int nClasses;
	public  int nCategories;
	public int[] nMissing;
	public int[] classCounts;
	public int[][] countTable;
	public ArrayList<NominalDistribution> inputDistributions;
	public double lambda;

	/**
	 * Constructor
	 *
	 * 			@param nClasses The numer of classes in the target that the input is related to
		 * 			@param nCategories The number of categories associated with the nominal variable.
	 */
	public NominalAttribute(int nClasses, int nCategories){
		this.nClasses = nClasses;
		this.nCategories = nCategories;
		nMissing = new int[nClasses];
		classCounts = new int[nClasses];
		inputDistributions = new ArrayList<NominalDistribution>();
		// One NominalDistribution per class, indexed by class.
		for(int i = 0; i < nClasses; i++){
			createInputAttribute(new NominalDistribution(nCategories));
		}
	}

	/**
		Computes smoothed per-class category proportions with integer arithmetic;
		* the result is not returned, this method always returns null.
		*/
	public double[][] evaluateConditionalPdf (int alpha){
		double[][] probView = new double[nClasses][nCategories];
		for (int row = 0; row < nClasses; row++){
			int n = classCounts[row];
			for(int col = 0; col < nCategories; col++){
				probView[row][col] = (countTable[row][col] + alpha)/(n+alpha+nCategories);
			}
		}
		return null;
	}

	private void createInputAttribute(NominalDistribution nd){
		inputDistributions.add(nd);
	}

	/**
	 * The train method is used to train the nominal input attribute.
	 *
	 * @param data    The data, an array of size N.  Values from 0 to nCategories-1
	 *	are counted; any other value is ignored.
	 *	@param classDesignator  The corresponding class, an array of size N.  Each
	 * value in class must be an integer from 0 to nClasses-1.
	 *
	 */
	public void train(int[] data, int[] classDesignator){
		// countTable, classCounts and nMissing are replaced on every call.
		classCounts = new int[nClasses];
		nMissing = new int[nClasses];
		countTable = createCountTable(nCategories, data, classDesignator);
	}

	private int[][] createCountTable(int nCategory, int[] data, int[] classDesignator){
		int[][] countTable = new int[nClasses][nCategory];
		for (int i = 0; i < data.length; i++){
			for(int j = 0; j < nClasses; j++){
				// A class outside 0..nClasses-1, such as -1, never matches any j, so the row is
				// not counted.
				if(j == classDesignator[i]) {

					//now verify that data[i] is a valid category and if so get the counts
					if(data[i] >= 0 && data[i] < nCategory){
						countTable[j][data[i]] = countTable[j][data[i]] + 1;
						// classCounts counts only rows with a valid category, so it equals the
						// row sum of countTable.
						classCounts[j] = classCounts[j] + 1;
					} else {
						nMissing[j] = nMissing[j] + 1;
					}
				}
			}
		}
		return countTable;
	}


	/**
	 * This returns the internal array, which is null until train is called.
	 */
	public int[][] getCountTable(){
		return countTable;
	}

	public int[] getClassCounts(){
		return classCounts;
	}

	/** Returns an array of doubles holding, for each class, the value of that class's
	* nominal distribution at the given value.
	*/
	public double[] classify(double value){
		double[] prob = new double[nClasses];
		double[] valueD = new double[1];
		for(int i = 0; i < nClasses; i++){
			valueD[0] = value;
			prob[i] = (inputDistributions.get(i)).evaluate(valueD)[0];
		}
		return prob;
	}

	public double[] classify(int classDesignator, int value){
		return null;
	}

	public int[] getNumberOfMissing(){
		return nMissing;
	}

	/**
	* returns the number of values that were unclassified due to missing or invalid values.
	*/
	public int getNumberOfMissing(int classDesignator){
		if(classDesignator < 0 || classDesignator >= nClasses) System.out.println("incorrect classIndex provided.");
		return nMissing[classDesignator];
	};

	/**
		Returns the smoothed conditional probability of each category given each class.
		*/
	private double[][] calculateConditionalClassProb (double lambda){
		double[][] cCProb = new double[nClasses][nCategories];
		for (int row = 0; row < nClasses; row++){
			for(int col = 0; col < nCategories; col++){
				// With lambda 1, counts {2,0,1} and a class count of 3, the result is {3/6, 1/6,
				// 2/6}.
				cCProb[row][col] = (countTable[row][col] + lambda)/(classCounts[row] + lambda*nCategories);
			}
		}
		return cCProb;
	}

	public void setLambda ( double lambda){
		this.lambda = lambda;
	}
}
