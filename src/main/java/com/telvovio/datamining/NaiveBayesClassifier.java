package com.telvovio.datamining;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;
import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.stat.NormalDistribution;
import com.telvovio.stat.ProbabilityDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Naive Bayes over continuous and nominal attributes. Attributes are matched to data columns by
 * the order they were created, and the getters that read training results throw until a train
 * method has completed.
 */
public class NaiveBayesClassifier implements Serializable {
	private static 	final int check = Messages.check(1);
	private static final long serialVersionUID = -2908897292221295491L;
	private boolean ignoreMissingValues;
	private int nClasses;
	private int nContinuous;
	private int nNominal;
	private double[][] avg;
	private double[][] stdev;
	private int[] nMissingTarget;
	private boolean trainFirst;
	/**This is the smoothing const that acts as a LaPlace correction
	* used in classifying continuous inputs that may have a pdf that returns a value of 0
	* for a design combination
	*/
	private double clambda;
	private double zeroCorrection;
	private double dlambda;
	// conditionalClassProb is a multi dimensional array which returns
	//the probability of getting to a certain output given any one of
	//the inputs
	private double[][][] conditionalClassProb;
	// this output stores the classification error for each input
	private double[] classError;
	/**array[class] -> array[#]
	*/
	private int[][] classErrorsTable;
	private double[] targetClassProb;
	private double[][] predictedClassProb;
	private int[] predictedClass;
	private ArrayList<ContinuousAttribute> continuousInputs;
	private ArrayList<NominalAttribute> nominalInputs;
	private static final String SOURCE_CLASS_NAME = NaiveBayesClassifier.class.getName();
	private transient ArrayList[] allLogRecords;
	private Logger logger;
	private boolean log = true;
	private String nameClass;
	private String nameMethod;
	private String keyMessage;


	/**
	 *
	 * @param nContinuous the number of continuous attributes
	 * @param nNominal the number of nominal attributes
	 * @param nClasses the number of target classes
	 */
	public NaiveBayesClassifier(int nContinuous, int nNominal, int nClasses) {
		//check input parameters
		if(nClasses < 2){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "NotLargeEnough",
				new Object[] { "nClasses",
				new Integer(nClasses),
				"1"});
		}
		if(nNominal == 0 && nContinuous == 0){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "EitherOrGreaterThan",
				new Object[] {"nContinuous",
				new Integer(nContinuous),
				"nNominal",
				new Integer(nNominal),
				"0"});
		}
		if(nNominal < 0){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "NotLargeEnough",
					new Object[] { "nNominal",
				new Integer(nNominal),
				"1"});
		}
		if(nContinuous < 0){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "NotLargeEnough",
					new Object[] { "nContinuous",
				new Integer(nContinuous),
				"1"});
		}
		// if true, rows with an invalid nominal or a NaN continuous value are excluded from training
		ignoreMissingValues = false;
		this.nContinuous = nContinuous;
		this.nNominal = nNominal;
		this.nClasses = nClasses;
		continuousInputs = new ArrayList<ContinuousAttribute>();
		nominalInputs = new ArrayList<NominalAttribute>();
		nMissingTarget = new int[nClasses];
		targetClassProb = new double[nClasses];
		// keep track that a train[] method has not been called yet
		trainFirst = true;
		// this smoothing const is used in determing the probability of getting a certain output with a nominal input
		dlambda = 1.0;
		clambda = 0;
		/*this factor replaces a continuous pdf value that is not positive
		* (after adding clambda), so that such a value does not have to zero the product.
		*/
		zeroCorrection = 0.0;
		// One row per class plus a final row for totals across all classes. Column 0 counts
		// misclassified rows and column 1 counts classified rows.
		classErrorsTable = new int[nClasses+1][2];
		for(int i = 0; i <= nClasses; i++){
			classErrorsTable[i][0] = 0;
			classErrorsTable[i][1] = 0;
		}
		// now initialize conditionalClassProb
		conditionalClassProb = new double[nNominal][nClasses][];
	}

	private static Logger getLogger() {
		return Trace.getLogger(SOURCE_CLASS_NAME);
	}
	private static Formatter getFormatter(){
		return Trace.getFormatter();
	}



	/**This method is used to create a new continuous input vector
	* to be included in the train and classify methods
	* @param pdf the distribution used for every class
	*/
	public void  createContinuousAttribute ( ProbabilityDistribution pdf){
		ContinuousAttribute continuousAttribute = new ContinuousAttribute(nClasses,
				pdf);
		continuousInputs.add(continuousAttribute);
	}

	/**This method is used to create a new continuous input vector
	* to be included in the train and classify methods
	* @param pdf one distribution per class
	*/
	public void  createContinuousAttribute ( ProbabilityDistribution[] pdf){
		// Fewer distributions than classes is rejected; a longer array is accepted.
		if(pdf.length < nClasses){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "IncorrectLength",
				new Object[] {"pdf.length", new Integer(pdf.length), new Integer(nClasses)});
		}
		ContinuousAttribute continuousAttribute = new ContinuousAttribute(nClasses,
				pdf);
		continuousInputs.add(continuousAttribute);
	}

	/**
	 * Each call adds the next nominal column in order. All nNominal attributes must exist before
	 * train is called, because train does not create defaults for them.
	 */
	public void createNominalAttribute (int nCategories){
		if(nCategories < 2) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "GreaterThanEqual",
				new Object[] {"nCategories", new Integer(nCategories), "2"});
		}
		NominalAttribute nominalAttribute = new NominalAttribute(nClasses, nCategories);
		 nominalInputs.add(nominalAttribute);
	}

	/**trains the Continuous Attributes
	* does not change any of the data in the input continuousData
	*/
	public void train(double[][] continuousData, int[] classificationData){
		train(continuousData, (int[][])null, classificationData);
	}

	public void train(int[][] nominalData, int[] classificationData){
		train((double[][])null, nominalData,classificationData);
	}

	/**Trains using the prepared data inputs
	*/
	public void train(double[][] continuousData, int[][] nominalData, int[] classificationData){
		// At least two training rows are required.
		if(classificationData.length < 2){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "NotLargeEnough",
				new Object[] { "classificationData.length",
				new Integer(classificationData.length), "1"});
		}
		// When nContinuous is 0, continuousData is never read and may be null. This is what the
		// nominal-only overload relies on.
		if(nContinuous > 0){
			if(classificationData.length != continuousData.length){
				Messages.throwIllegalArgumentException("com.telvovio.datamining", "UnequalLengths",
				new Object[] { "continuousData", new Integer(continuousData.length),
				"classificationData", new Integer(classificationData.length)});
			}
		}
		// When nNominal is 0, nominalData may be null. This is what the continuous-only overload
		// relies on.
		if(nNominal > 0)if(classificationData.length != nominalData.length){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "UnequalLengths",
				new Object[] { "nominalData", new Integer(nominalData.length),
				"classificationData", new Integer(classificationData.length)});
		}
		// create local vars
		if(predictedClassProb == null || predictedClassProb.length != classificationData.length)
			predictedClassProb = new double[classificationData.length][nClasses];
		classError = new double[classificationData.length];
		int[] classDesignator = new int[classificationData.length];
		int[][] nominalDataInput;
		double[][] continuousDataInput;
		// Copy so that marking excluded rows with -1 never modifies the caller's
		// classificationData.
		System.arraycopy(classificationData, 0, classDesignator, 0, classificationData.length );
		if(ignoreMissingValues){
			// rows with an invalid nominal value or a NaN continuous value get class -1 and are excluded
			for(int i = 0; i < classDesignator.length; i++){
				// nominalInputs.get(j) needs every nominal attribute to be created already.
				// Otherwise this loop throws before the size check further down.
				for (int j = 0; j< nNominal; j++){
					if( nominalData[i][j] < 0
							|| nominalData[i][j] >= nominalInputs.get(j).nCategories){
						classDesignator[i] = -1;
					}
				}
				for(int j = 0; j< nContinuous; j++){
					if(Double.isNaN(continuousData[i][j])){
						classDesignator[i] = -1;
					}
				}
			}
		}
		// begin training the inputs
		if(nContinuous > 0){
			// if the number of continuous inputs has not been set set the required number of pdfs
			if(continuousInputs.size() < nContinuous){
				// Only the missing trailing attributes get a default NormalDistribution.
				// Attributes created earlier keep their own distributions.
				for (int i = continuousInputs.size(); i < nContinuous; i++) {
					createContinuousAttribute(new NormalDistribution ( ) );
				}
			}
			// every data row must have at least one column per continuous attribute
			if(!checkDataInputAttribute(continuousData, continuousInputs.size())){
				Messages.throwIllegalArgumentException("com.telvovio.datamining","Classifier.IncorrectAttributeDataLength",
					new Object[]{"continuousData", "continuousData[0].length",
					new Integer(continuousData[0].length),"nContinuous", new Integer(nContinuous)});
			}
			ArrayList logRecords = new ArrayList();
			Logger logger = getLogger();
			String sourceMethodName = "train";
			LogRecord logRecord = new LogRecord(Level.FINE, "BEGIN_BLOCK");
			logRecord.setSourceClassName(SOURCE_CLASS_NAME);
			logRecord.setSourceMethodName(sourceMethodName);
			logRecords.add(logRecord);
			double[][][] conditionalPdf = new double [continuousData.length]
			[nContinuous][nClasses];
			continuousDataInput = com.telvovio.math.Matrix.transpose(continuousData);
			//now that all inputs are created -train them on the data
			for(int i = 0; i < nContinuous; i++){
				continuousInputs.get(i).train(continuousDataInput[i],
						classDesignator);
			}
			// This table is built only for FINEST logging. It does not feed the probabilities
			// computed below.
			if(log){
				for(int i = 0; i < continuousData.length; i++){
					for(int j = 0; j < nContinuous; j++){
						for(int k = 0; k < nClasses; k++){
							conditionalPdf[i][j][k] = continuousInputs.get(j).classify(k, continuousData[i][j]);
						}
					}
				}
				for(int i = 0; i < continuousData.length; i++){
					PrintMatrixFormat pmf = new PrintMatrixFormat ( ) ;
					Object[] params = new Object[] { pmf,
							"conditionalPdf" + "[" + i + "]",
							conditionalPdf[i]
					};
					logger.logp(Level.FINEST, SOURCE_CLASS_NAME, "train", "MATRIX", params);
				}
			}
		}
		if(nNominal > 0){
			// Unlike continuous attributes, missing nominal attributes cannot be defaulted because
			// their category count is unknown.
			if(nominalInputs.size() < nNominal){
				Messages.throwIllegalStateException("com.telvovio.datamining","NaiveBayes.IncorrectNumberAttributes",
					new Object[]{"nNominal", new Integer(nNominal), new Integer(nominalInputs.size())});
			}
			if(!checkDataInputAttribute(nominalData,nominalInputs.size())){
				Messages.throwIllegalArgumentException("com.telvovio.datamining","Classifier.IncorrectAttributeDataLength",
					new Object[]{"nominalData", "nominalData[0].length",
					new Integer(nominalData[0].length),"nNominal", new Integer(nNominal)});
			}
			if(predictedClassProb==null || predictedClassProb.length != classDesignator.length){
				predictedClassProb = new double[classDesignator.length][nClasses];
			}
			// now that all inputs are created -train them on the data
			for(int i = 0; i < nNominal; i++){
				/*first transpose the row to column matrix so that each column represents
				a nominal input*/
				nominalDataInput = transpose(nominalData);
				nominalInputs.get(i).train(nominalDataInput[i], classDesignator);
			}
		}
		// The order matters. The conditional tables read the count tables trained above. The
		// predicted probabilities need those tables. Classification needs the probabilities and
		// the classError array allocated earlier, and the error table needs predictedClass.
		calculateConditionalClassProb(classDesignator);
		// This is given the raw data, not classDesignator. Rows excluded from training still get
		// probabilities, and their invalid values are skipped as factors.
		calculatePredictedClassProb(classDesignator.length, nominalData, continuousData);
		determineClassification(classDesignator);
		determineMissClassificationErrors(classDesignator,predictedClass );
		trainFirst = false;
	}

	public double[] getClassificationErrors(){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "getClassificationErrors"});
		}
		double[] errors = new double [classError.length];
		System.arraycopy(classError,0, errors,0, classError.length);
		return errors;
	}

	/**
	 * Statistics come from xData and classification, not from the trained model. Rows whose class
	 * lies outside 0..nClasses-1 are ignored. The result is indexed [column][class].
	 */
	public double[][] getMeans(double[][] xData, int[] classification) {
		/*xData is organized measurementData[obs][#] returned array is in the order of mean[#][class]
		 */
		if(xData.length != classification.length){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "UnequalLengths",
					new Object[] {"xData", new Integer(xData.length),
					"classification", new Integer(classification.length) } );
		}
		// This overwrites the avg and stdev fields that getStandardDeviations also uses.
		computeGaussStatistics( xData, classification);
		double[][] means = new double[avg.length][avg[0].length];
		for(int i = 0; i < avg.length; i++){
			System.arraycopy(avg[i],0, means[i],0, avg[0].length);
		}
		return means;
	}

	public double[][] getStandardDeviations(double[][] xData, int[] classification){
		if(xData.length != classification.length){
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "UnequalLengths",
					new Object[] {"xData", new Integer(xData.length),
					"classification", new Integer(classification.length) } );
		}
		computeGaussStatistics( xData, classification);
		double[][] stdDevs = new double[stdev.length][stdev[0].length];
		for(int i = 0; i < stdev.length; i++){
			System.arraycopy(stdev[i],0, stdDevs[i],0, stdev[0].length);
		}
		return stdDevs;

	}

	/**
	 * With lambda 0, a category never seen with a class gives that class probability 0. A class
	 * with no counted rows then gives 0/0, which is NaN.
	 */
	public void setDiscreteSmoothingValue(double lambda){
		if(lambda < 0) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "Negative", new Object[]{"dlambda", new Double(lambda)} );
		}
		dlambda = lambda;
	}

	/**
	 * clambda is added to every continuous pdf value, not only to zero values.
	 */
	public void setContinuousSmoothingValue(double lambda){
		if(lambda < 0) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining", "Negative", new Object[]{"clambda", new Double(lambda)} );
		}
		clambda = lambda;
	}

	/**
	 * No sign check is made. With the default 0.0, a pdf value that is not positive after adding
	 * clambda zeroes that class's product.
	 */
	public void setZeroCorrection(double lambda){
		zeroCorrection = lambda;
	}

	/**
	 * This affects only which training rows are counted and must be set before train. Prediction
	 * always skips invalid values.
	 */
	public void ignoreMissingValues(boolean flag){
		ignoreMissingValues = flag;
	}

	public int[][] getTrainingErrors(){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "getTrainingErrors"});
		}
		return classErrorsTable;
	}

	public int[] getPredictedClass(){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "getPredictedClass"});
		}
		return predictedClass;
	}

	public int predictClass(double[] xData, int[] nominalData){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "predictClass"});
		}
		return determineClassification(probabilities(xData,nominalData));
	}

	public double[] probabilities(double[] continuousData, int[] nominalData){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "probabilities"});
		}
		return calculatePredictedClassProbabilities(nominalData, continuousData);
	}

	public double[][] getProbabilities(){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "getProbabilities"});
		}
		// This returns the internal array, not a copy.
		return predictedClassProb;
	}

	public double classError(double[] continuousData, int[] nominalData, int classification){
		if(trainFirst){
			Messages.throwIllegalStateException("com.telvovio.datamining", "CallMethodFirst",
				new Object[]{"train", "classError"});
		}
		double[] prob = probabilities(continuousData, nominalData);
		double error = 0;
		// A class index out of range yields NaN instead of throwing.
		if(classification >= 0 && classification < nClasses){
			error = 1 - prob[classification];
		}else{
			error = Double.NaN;
		}
		return error;
	}

	private void computeGaussStatistics(double[][] xData, int [] classification) {
		// xData[obs][columns]

		avg = new double[xData[0].length][nClasses];
		stdev = new double[xData[0].length][nClasses];
		int[] classCount = getClassCounts(classification);
		double[] vals;
		NormalDistribution normalDistribution = new NormalDistribution();
		for (int col = 0; col < xData[0].length; col++){
			for (int c = 0; c< nClasses; c++){
				int j = 0;
				vals = new double[classCount[c]];
				for (int i = 0; i < xData.length; i++){
					if(classification[i] == c) vals[j++] = xData[i][col];
				}
				normalDistribution.eval(vals);
				avg[col][c] = normalDistribution.getMean();
				stdev[col][c] = normalDistribution.getStandardDeviation();
			}
		}
	}

	/**
	 * Extra columns are allowed, and an empty row is rejected. Zero rows passes the check.
	 */
	private boolean checkDataInputAttribute(double[][] continuous, int expectedNumberOfColumns){
		boolean flag = true;
		for(int i = 0; i < continuous.length; i++){
			if(continuous[i].length <= 0) return false;
			else if(continuous[i].length < expectedNumberOfColumns) return false;
		}
		return flag;
	}

	private boolean checkDataInputAttribute(int[][] nominal, int expectedNumberOfColumns){
		boolean flag = true;
		for(int i = 0; i < nominal.length; i++){
			if(nominal[i].length <= 0) return false;
			else if(nominal[i].length < expectedNumberOfColumns) return false;
		}
		return flag;
	}

	/**
	 * Values outside 0..nClasses-1, including the -1 exclusion marker, are not counted. For
	 * example, {0,1,1,-1} with 2 classes gives {1,2}.
	 */
	public int[] getClassCounts(int[] classification){
		int[] classCount = new int[nClasses];
		for(int i = 0; i < nClasses; i++){
			for(int j = 0; j < classification.length; j++){
				if(i == classification[j]) classCount[i] = classCount[i]+1;
			}
		}
		return classCount;
	}



	private void calculateConditionalClassProb(int[] classDesignator){
		int total =0;
		int[] classCounts = getClassCounts(classDesignator);
		for(int i =0; i < classCounts.length; i++){
			// This briefly holds raw counts. total must be summed from them before they are
			// overwritten by smoothed priors below.
			targetClassProb[i] = classCounts[i];
		}
		for(int i = 0; i< nClasses; i++){
			total = total + (int)targetClassProb[i];
		}
		for(int i = 0; i < nNominal; i++){
			int nCategories = nominalInputs.get(i).nCategories;
			int[][] countTable = nominalInputs.get(i).getCountTable();
			int[] classCountsDesignator;
			classCountsDesignator = nominalInputs.get(i).getClassCounts();
			for(int j = 0; j< nClasses; j++){
				conditionalClassProb[i][j] = new double[nCategories];
				for(int k = 0; k < nCategories; k++){
					conditionalClassProb[i][j][k] =
						((double)countTable[j][k]+dlambda)/((double)classCountsDesignator[j]+dlambda*nCategories);
				}
			}
		}
		//now determine the class prop.
		for(int j = 0; j< nClasses; j++){
			// With a class count of 6, total 10, 2 classes and dlambda 1, the prior is 7/12 ≈
			// 0.583. Rows marked -1 are excluded from total.
			targetClassProb[j] = (targetClassProb[j]+dlambda)/
				(total + dlambda*nClasses);
		}
	}

	/** Computes the normalized class probabilities of the first n training rows.
	* Invalid nominal values and NaN continuous values are skipped.
	*/
	private void calculatePredictedClassProb(int n, int[][] nominalData, double[][] continuousData){
		int[] missingContinuousValues = new int[nContinuous];
		int[] errorContinuousCorrections = new int[nContinuous];
		for(int row = 0; row < n; row++){
			double priori = 0;
			for(int catr = 0; catr < nClasses; catr++){
				double nominalProb = 1;
				// find the prob for nominal values
				for(int col = 0; col< nNominal; col++){
					int nCategories = nominalInputs.get(col).nCategories;
					// An invalid category leaves the factor at 1, so that attribute is ignored for
					// this row.
					if(nominalData[row][col] >= 0 && nominalData[row][col] < nCategories){
						nominalProb = nominalProb * conditionalClassProb[col][catr][nominalData[row][col]];
					}
				}
				// multiply the probabilites of the nominal values by the probabilities of the continuous values
				for(int col = 0; col < nContinuous; col++){
					// A NaN value is skipped the same way, contributing factor 1.
					if(!Double.isNaN(continuousData[row][col])){
						double temp = continuousInputs.get(col).classify(catr, continuousData[row][col]);
						if(temp + clambda > 0) {
							nominalProb = nominalProb * (temp + clambda);
						}else{
							nominalProb = nominalProb * zeroCorrection;
							errorContinuousCorrections[col]++;
						}
					}else{
						missingContinuousValues[col]++;
					}
				}
				double prioriTemp = nominalProb * targetClassProb[catr];
				predictedClassProb[row][catr] = prioriTemp;
				priori += prioriTemp;
			}
			//sum over the classes
			for(int catr = 0; catr < nClasses; catr++){
				if(priori>0){
					// For example, products 0.02 and 0.06 normalize to 0.25 and 0.75.
					predictedClassProb[row][catr] = predictedClassProb[row][catr] / priori;
				}else{
					// the priori probs may go to zero possibly given the data
					// in this case just assign them all the same probability
					predictedClassProb[row][catr] = 1 / (double)nClasses;
				}
			}
		}
		for(int i = 0; i < nContinuous; i++){
			missingContinuousValues[i] = missingContinuousValues[i] / nClasses;
		}
	}

	/**
	 * Same computation as calculatePredictedClassProb, for a single row.
	 */
	private double[] calculatePredictedClassProbabilities(int[] nominalData, double[] continuousData){
		double priori = 0;
		int[] missingContinuousValues = new int[nContinuous];
		int[] errorContinuousCorrections = new int[nContinuous];
		double[] pp = new double[nClasses];
			for(int catr = 0; catr < nClasses; catr++){
				double nominalProb = 1;
				// find the prob for nominal values
				for(int col = 0; col< nNominal; col++){
					int nCategories = nominalInputs.get(col).nCategories;
					if(nominalData[col] >= 0 && nominalData[col] < nCategories){
						nominalProb = nominalProb * conditionalClassProb[col][catr][nominalData[col]];
					}
				}
				// multiply the probabilites of the nominal values by the probabilities of the continuous values
				for(int col = 0; col < nContinuous; col++){
					if(!Double.isNaN(continuousData[col])){
						double temp = continuousInputs.get(col).classify(catr, continuousData[col]);
						if(temp + clambda > 0) {
							nominalProb = nominalProb * (temp + clambda);
						}else{
							nominalProb = nominalProb * zeroCorrection;
							errorContinuousCorrections[col]++;
						}
					}else{
						missingContinuousValues[col]++;
					}
				}
				double prioriTemp = nominalProb * targetClassProb[catr];
				pp[catr] = prioriTemp;
				priori += prioriTemp;
			}
			//sum over the classes
			for(int catr = 0; catr < nClasses; catr++){
				if(priori>0){
					pp[catr] = pp[catr] / priori;
				}else{
					// the priori probs may go to zero possibly given the data
					// in this case just assign them all the same probability
					pp[catr] = 1 / (double)nClasses;
				}
			}
		for(int i = 0; i < nContinuous; i++){
			missingContinuousValues[i] = missingContinuousValues[i] / nClasses;
		}
		return pp;
	}

	/** This method finds the max value of the predicted probabilities of each
	* class
	*/
	private void determineClassification(int[] d){
		predictedClass = new int [d.length];
		for (int row = 0; row< d.length; row++){
			int j = 0;
			double temp = predictedClassProb[row][j];
			for(int c = 1; c < nClasses; c++){
				// The comparison is strict, so ties go to the lowest class index.
				if(predictedClassProb[row][c] > temp ) {
					j = c;
					temp = predictedClassProb[row][j];
				}
			}
			predictedClass[row] = j;
			// Rows excluded with -1 get NaN as their error.
			if(d[row] >= 0 && d[row] < nClasses){
				classError[row] = 1 - predictedClassProb[row][d[row]];
			}else{
				classError[row]= Double.NaN;
			}
		}
	}
	/**
	 * The comparison is strict, so ties go to the lowest class index.
	 */
	private int determineClassification(double[] class_prob){
		int j = 0;
		double temp = class_prob[j];
		for(int row = 1; row < nClasses; row++){
			if(class_prob[row] > temp ) {
				j = row;
				temp = class_prob[j];
			}
		}
		return j;
	}

	/**checks the classified with the designated. Any misclassification is put into the
	* misclassification table
	*/
	private void determineMissClassificationErrors(int[] d, int[] classifiedClass){
		//one row per class plus a total row: [0] misclassified count, [1] classified count
		for(int i = 0; i <= nClasses; i++){
			classErrorsTable[i][0] = 0;
			classErrorsTable[i][1] = 0;
		}
		for(int row = 0; row < d.length; row++){
			// Rows with a class outside 0..nClasses-1 are left out of every count, including the
			// totals row.
			if(d[row] >= 0 && d[row] < nClasses){
				classErrorsTable[d[row]][1] = classErrorsTable[d[row]][1] + 1;
				classErrorsTable[nClasses][1] = classErrorsTable[nClasses][1] + 1;
				if(d[row] != classifiedClass[row]) {
					classErrorsTable[d[row]][0] = classErrorsTable[d[row]][0] + 1;
					classErrorsTable[nClasses][0] = classErrorsTable[nClasses][0] + 1;
				}
			}
		}
	}

	/**Takes 2-d array input and returns the 2-d array transpose as output
	 * @param matrix the array to be transposed
	 */
	private int[][] transpose(int[][] matrix) {
		checkMatrix(matrix);
		int nRows = matrix.length;
		int nCols = matrix[0].length;
		int[][] matrixT = new int[nCols][nRows];
		for (int i = 0; i < nCols; ++i) {
			for (int j = 0; j < nRows; ++j) {
				matrixT[i][j] = matrix[j][i];
			}
		}
		return matrixT;
	}

	/**
	 * Every row must have the length of row 0.
	 */
	private void checkMatrix(int[][] matrix) {
		for (int i = 1; i < matrix.length; ++i) {
			if (matrix[i].length != matrix[0].length) {
				Messages.throwIllegalArgumentException("com.telvovio.math",
					"Matrix.Rows", null);
			}
		}
	}
}
