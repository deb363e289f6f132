package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Infers a Normal distribution from a data array.
 *
 * <p> The <code>NormalDistribution</code> class estimates the parameters
 * of the distribution from a given data array and returns the pdf values for
 * given double data or Object array.

 * <p> Normal distribution:
 *  <font size="3" face="math"><i>f</i><font size="2">3</font>(<i>x</i>; <i>m,s</i>)
 *   = 1/(<i>s</i>&#61656;<font size="2" face="symbol">2p</font>)
 *     exp[-(<i>x</i>-<i>m</i>)<font size="2">2</font>
 *    /(2<i>s</i><font size="2">2</font>)]<br>
 * <font size="3" face="Times New Roman" >for</font>
 * -<font size="2" face="symbol">&#165;</font><
 *  <i>x</i> < <font size="2" face="symbol">&#165;</font></font>
 *
 * <p> <b> Reference </b> <br>
 * Gibbons, R.D. (1985), <i>Statistical Methods for Groundwater Monitoring</i>, p 91, John Wiley & Sons, Inc.
 */

public class NormalDistribution implements ProbabilityDistribution, Serializable {
	
	private static final int check = Messages.check(1);
	private static final long serialVersionUID = 3612154147484926139L;
	private double mean, stdDev;
	
	/**
	 * Estimates the mean and standard deviation for data array <code>x</code> and 
	 * computes the probability density functions (pdf) values.
	 * 
	 * @param x Input data contained in double precision array.
	 * @return The double precision array of the pdf values corresponding to input data.
	 */
	public double[] eval(double[] x) {
		
		// The fitted mean and sample standard deviation are kept in fields. getMean,
		// getStandardDeviation and getParameters report the last fit made here. The eval overloads
		// that take args never change these fields.
		this.mean = Summary.mean(x);
		this.stdDev = Summary.sampleStandardDeviation(x);

		double[] fx = new double[x.length];

		// Pdf.normal receives the standard deviation before the mean. Keep this argument order in
		// every overload.
		for (int i = 0; i < x.length; i++)
			fx[i] = Pdf.normal(x[i], this.stdDev, this.mean);
		
		return fx;
	}
	
   /**
	* Computes the probability density function (pdf) values using
	* the input arguments, <code>x</code>, <code>mean</code> and <code>stdDev</code>.
	* The argument <code>stdDev</code> is the standard deviation of the 
	* normal distribution. 
	*
	* @param x Input value contained in double precision array.
	* @param args  <code>Object</code> arrays of size 2. <code>args(0)</code> is the 
	* mean of the distribution, <code>args(1)</code> is the standard deviation.
	* The standard deviation, <code>stdDev</code>, is not equal to zero.
	* 
	* @return  The double precision array of the pdf value corresponding
	* to input argument <code>x</code>, <code>mean</code> and <code>stdDev</code>.
	*/
	public double[] eval(double[] x, Object[] args) {
		
		// args[0] and args[1] must be Double, or a ClassCastException is thrown. An array shorter
		// than 2 throws ArrayIndexOutOfBoundsException. These locals shadow the fields, so the
		// fitted parameters stay as they were.
		double mean = ((Double)args[0]).doubleValue();
		double stdDev = ((Double)args[1]).doubleValue();

		double[] fx = new double[x.length];
		for (int i = 0; i < x.length; i++)
			fx[i] = Pdf.normal(x[i], stdDev, mean);
								  
		return fx;
	}
	
	  /**
	   * Computes the probability density function (pdf)
	   * value using the input arguments <code>x</code>, <code>mean</code> and
	   * <code>stdDev</code>. The argument <code>stdDev</code> is the standard
	   * deviation of the normal distribution.
	   *
	   * @param x Input value.
	   * @param args  <code>Object</code> arrays of size 2. <code>args(0)</code> is the 
	   * mean of the distribution, <code>args(1)</code> is the standard deviation.
	   * The standard deviation,  <code>stdDev</code>, is not equal to zero.
	   * @return The value of probability density function value
	   * corresponding to input argument <code>x</code>, <code>mean</code> and
	   * <code>stdDev</code>.
	   */
	  public double eval(double x, Object[] args) {
	    // The same argument rules apply as in the array overload, and nothing is stored.
	    double mean = ((Double) args[0]).doubleValue();
	    double stdDev = ((Double) args[1]).doubleValue();
	    return Pdf.normal(x, stdDev, mean);
	  }
	

	/**
	 * Returns Object arrays of size 2. <code>args(0)</code> is the mean of the distribution,
 	 * <code>args(1)</code> is the standard deviation.
	 * 
	 * @return the parameters of the pdf distribution
	 */
	public Object[] getParameters() {
		// A new array is built on each call, so changing its elements does not alter the fitted
		// mean or standard deviation.
		Double[] args = new Double[2];
		args[0] = new Double(this.mean);
		args[1] = new Double(this.stdDev);
		
		return args;
	}

	
	/**
	 * Returns the mean of the distribution
	 * that fits the data.
	 * 
	 *  @return the mean of the distribution
	 */
	public double getMean() {
	      return this.mean;
	}

	/**
	 * Returns the standard deviation of the distribution
	 * that fits the data.
	 * 
	 * @return the standard deviation of the distribution
	 */
	public double getStandardDeviation() {
	      return this.stdDev;
	}
}
