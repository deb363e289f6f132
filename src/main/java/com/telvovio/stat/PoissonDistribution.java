package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Infers a Poisson distribution from a data array.
 *
 * <p> The <code>PoissonDistribution</code> class estimates the parameter
 * of the distribution from a given data array and returns the probability mass function (pmf) values for
 * a given double array.

 * <p> For a discrete probability <code>Object</code> function
 * <img src="doc-files/PoissonDistribution.eps.gif"> , the pmf value <code>eval(x)</code> returns
 * <img src="doc-files/PoissonDistribution2.eps.gif">
 *
 * <p> <b> Reference </b> <br>
 * <li>Cacoullos, T. (1989), <i>Discrete Distributions</i>,
 * in Encyclopedia of Statistical Sciences, Samuel Kotz and N.L. Johnson, Editors,
 * John Wiley & Sons, New York.</li>
 * <li>Johnson, N.L., and Kotz, S. (1969), <i>Discrete Distributions</i>, Houghton Mifflin Co.,
 * Boston, p 126-127.</li>
 */
public class PoissonDistribution implements ProbabilityDistribution, Serializable {
	
	private static final int check = Messages.check(1);
	private static final long serialVersionUID = 7328077668315499996L;
	private double theta;

	/**
	 * Estimates <code>theta</code> from data array <code>data</code> and 
	 * computes the probability density functions (pmf) values.
	 * 
	 * @param data Input data contained in double precision array.
	 * @return The double precision array of the pdf values corresponding to input data.
	 */
	public double[] eval(double[] data) {
		// theta is the sample mean, the maximum-likelihood estimate of the Poisson parameter.
		this.theta = Summary.mean(data);
		
		double[] pmf = new double[data.length];
		
		for (int i = 0; i < data.length; i++) {
			// The int cast truncates each value toward zero, so 2.7 is evaluated as 2 and -0.5 as
			// 0.
			pmf[i] = Cdf.poissonProb((int) data[i], this.theta);
		}
		return pmf;
	}

	/**
	 * Computes the probability mass function (pmf) values using
	 * the input argument, <code>data</code>, and <code>theta</code>.
	 * The argument <code>theta</code> is the mean parameter of the 
	 * Poisson distribution.  
	 *  
	 * @param data Input data contained in double precision array.
	 * @param theta The mean parameter of the Poisson distribution. <code>theta</code>
	 * must be greater than 0.0.
	 *  
	 * @return The double precision array of the pdf values corresponding
	 * to the input argument <code>data</code> and <code>theta</code>.
	 */
	public double[] eval(double[] data, Object[] theta) {
		// This overload stores the given theta, so getTheta and getParameters afterwards return it
		// rather than a fitted mean. theta[0] must be a Double, or a ClassCastException is thrown.
		this.theta = ((Double) theta[0]).doubleValue();
		
		double[] pmf = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			pmf[i] = Cdf.poissonProb((int) data[i], this.theta);
		}
		return pmf;
	}

	  /**
	   * Computes the probability mass function (pmf)
	   * value using the input argument <code>data</code> and <code>theta</code>.
	   * The argument <code>theta</code> is the mean parameter of the
	   * Poisson distribution.
	   *
	   * @param data Input value.
	   * @param theta The mean parameter of the Poisson distribution. <code>theta</code>
	   * must be greater than 0.0.
	   *
	   * @return The value of the pmf value corresponding
	   * to the input argument <code>data</code> and <code>theta</code>.
	   */
	  public double eval(double data, Object[] theta) {
	    // This also overwrites the stored theta, and data is truncated as in the array overloads.
	    this.theta = ((Double) theta[0]).doubleValue();
	    return Cdf.poissonProb((int) data, this.theta);
	  }
	  
	/**
	 * Returns the mean parameter of the Poisson distribution.
	 * 
	 * @return the parameter of the pmf distribution
	 */
	public Object[] getParameters() {
		// A new one-element array is built on each call, so changing it does not alter theta.
		Double[] theta = new Double[1];
		theta[0] = new Double(this.theta);
		
		return theta;
	}


	/**
	 * Return the value of the parameter used in the distribution that fits the data.
	 * 
	 * @return the parameters of the pmf distribution
	 */
	public double getTheta() {
		return this.theta;
	}
}
