package com.telvovio.chart3d;

import com.telvovio.Messages;

/**
 * Nice scaling algorithm.  The scaling is done using <em rm="
 *image">low</em> and
 * <em rm="image">high</em> as parameters.  This method
 * returns variables that contain: <em rm="image">a</em>,
 * <em rm="image">b</em>,
 * and <em rm="image">n</em>
 * such that <em rm="image">a</em>, <em rm="image">a</em> +
 * <em rm="image">h</em>,
 * <em rm="image">a</em> +2<em rm="image">h</em>, &hellip;, <em rm="image">a</em> + <em rm="image">nh</em>  (= <em rm="image">b</em>) is a
 * &ldquo;nice&rdquo; covering <em rm="image">low</em> to
 * <em rm="image">high</em> for some value of <em rm="image">
 * h</em>.
 * A procedure for assigning a score to a given <em rm="image">a</em>,
 * <em rm="image">b</em>, and <em rm="image">n</em> was defined previously.  Based
 * on the score
 * function, an exhaustive search is made for a good value of
 * <em rm="image">a</em>,
 * <em rm="image">b</em>, and <em rm="image">n</em>.  The user specifies the minimum
 * and maximum <em rm="image">n</em> to be searched and which <em rm="image">n</em>
 * is  most preferred.  If the user has no specific preference, the recommended
 * minimum and maximum for <em rm="image">n</em> are 3 and 10, respectively,
 * and the recommended most preferred <em rm="image">n</em> is 6.
 */
public class Nice
{
    private static final int check = Messages.check (1);

    private static final double log10 = Math.log (10);

    /* Input */
    private double low;
    private double high;

    /* Output */
    private double scale;
    public double bestA;
    public double bestB;
    public int bestN;

    /* Parameters */
    private int minN = 3;
    private int maxN = 10;
    private int targetN = 6;
    private boolean isNegative = false;

    /* Flag */
    private boolean isDirty;
    
    public Nice (double low, double high)
    {
        // The result is mirrored back after compute when both ends are negative. A range that
        // crosses zero is left as it is.
        if (low < 0 && high < 0) {
            low = -low;
            high = -high;
            isNegative = true;
        }
        
        // A zero-width range is widened: 0 becomes [0,1], and 5 becomes [2.5,7.5]. A reversed pair
        // is swapped.
        if (low == high) {
            if (low == 0) {
                this.low = 0;
                this.high = 1.0;
            }
            else {
                this.low = 0.5 * low;
                this.high = 1.5 * low;
            }
        }
        else if (low < high) {
            this.low = low;
            this.high = high;
        }
        else {
            this.low = high;
            this.high = low;
        }

        scale ();
        isDirty = true;
    }

    /**
     * Fixes n exactly by collapsing minN and maxN to n.
     */
    public void setN (int n)
    {
        this.minN = n;
        this.maxN = n;
        this.bestN = n;
        isDirty = true;
    }

    /**
     * Results are computed lazily. bestA and bestB are stored in scaled units and multiplied by
     * scale on read, so reading the public fields directly gives unscaled values.
     */
    public double getBestA ()
    {
        if (isDirty) {
            compute ();
        }
        return scale * bestA;
    }
    public double getBestB ()
    {
        if (isDirty) {
            compute ();
        }
        return scale * bestB;
    }
    public int getBestN ()
    {
        if (isDirty) {
            compute ();
        }
        return bestN;
    }

    public void setTargetN (int targetN)
    {
        this.targetN = targetN;
        isDirty = true;
    }

    public void setMinN (int n)
    {
        minN = n;
        isDirty = true;
    }

    public void setMaxN (int n)
    {
        maxN = n;
        isDirty = true;
    }

    /**
     * Break down low and high into a mantissa and exponent part.
     */
    private void scale ()
    {
        // Both ends are divided by 10 to the larger integer exponent, truncated toward zero. For
        // example, 120 and 4500 give exponents 2 and 3, so scale is 1000 and the range becomes
        // 0.12 and 4.5. A zero end gets MIN_VALUE so the other end decides. The constructor never
        // leaves both ends at zero.
        int lowexp;
        if (low == 0) {
            lowexp = Integer.MIN_VALUE;
        }
        else {
            lowexp = (int)(Math.log (Math.abs(low))/log10);
        }

        int highexp;
        if (high == 0) {
            highexp = Integer.MIN_VALUE;
        }
        else {
            highexp = (int)(Math.log (Math.abs(high))/log10);
        }

        int exp = Math.max (lowexp,highexp);
        scale = Math.pow (10,exp);
        low = low/scale;
        high = high/scale;
    }
    
    /**
     * Run the algorithm
     */
    private void compute ()
    {
        // a and b are searched on a 0.1 grid. a is at most floor(10*low)/10 and b at least
        // ceil(10*high)/10, so every candidate covers the range. For 0.12 and 4.5, a is 0.0 or 0.1
        // and b runs from 4.5 to 10.0.
        double bestScore = Double.MAX_VALUE;
        int itenths, jtenths;
        
        // Compute the start of the search space.
        if (low < 0) {
            itenths = -100;
            jtenths = (int)Math.floor (10.0*low);
        }
        else {
            jtenths = (int)Math.floor (10.0*low);
            itenths = 0;
        }
        
        // Compute the end of the search space.
        int kmintenths = (int)Math.ceil (10.0*high);
        int kmaxtenths = 100;
        
        // Search for the best a, b, n
        for (int k = minN; k <= maxN; k++) {
            for (int i = itenths; i <= jtenths; i++) {
                for (int j = kmintenths; j <= kmaxtenths; j++) {
                    // bestScore is passed in so scoring can stop early. The strict comparison
                    // keeps the first candidate on ties, so smaller n wins, then smaller a, then
                    // smaller b.
                    double score = score (0.1*i,0.1*j,k,bestScore);
                    if (score < bestScore) {
                        bestA = 0.1*i;
                        bestB = 0.1*j;
                        bestN = k;
                        bestScore = score;
                    }
                }
            }
        }

        // If it is a negative axis, re-negative result
        if (isNegative) {
            double temp = bestA;
            bestA = -bestB;
            bestB = -temp;
        }
        isDirty = false;
    }

    /**
     * Calculate the score of a solution.
     */
    private double score (double a, double b, int n, double bestScore)
    {
        double score = 0.0;
        double h = (b-a)/n;

        // Penalty for going way outside the boundaries.
        score = score + 4.0*Math.abs (b-a)/Math.abs (high-low);
        if (score > bestScore) {
            return score;
        }

        // Proximity to user's preferred value of n.
        score = score + 0.4*Math.abs (n-targetN);
        if (score > bestScore) {
            return score;
        }

        // Aesthetic penalties for values with many significant digits.
        score = score + stringScore (a);
        if (score > bestScore) {
            return score;
        }

        score = score + stringScore (b);
        if (score > bestScore) {
            return score;
        }

        score = score + stringScore (h);
        if (score > bestScore) {
            return score;
        }

        return score;
    }

    /**
     * Create a string from double and score it by the index of its last
     * character that is not a trailing zero.
     */
    private double stringScore (double value)
    {
         String s = Double.toString (value);
		char[] buffer = s.toCharArray ();
		int i = buffer.length;
		while (buffer[i-1] == '0') {
			i--;
		}
        return (double)(i - 1);
    }
}
