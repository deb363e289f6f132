/*
 * Picks rounded axis endpoints and an interval count that cover a data range. The constructor puts
 * the ends in order, mirrors an all-negative range to positive, widens a zero-width range and
 * divides both ends by a power of ten. The getters run an exhaustive search only when a setter has
 * marked the result stale, keep the lowest-scoring candidate and multiply it back by that power of
 * ten.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * Finds a nice axis range and number of intervals covering a data range.
 */
public class Nice { 
private static final int check = Messages.check(1);

    private static final double log10 = Math.log(10.0);
    private double a;
    private double b;
    private double scale;
    /**
     * Kept in scaled units; getBestA and getBestB multiply by scale.
     */
    public double bestA;
    public double bestB;
    public int bestN;
    private int minN = 3;
    private int maxN = 10;
    private int targetN = 6;
    private boolean isNegative = false;
    private boolean isDirty;
        
    public Nice(double a, double b) {
        // When both ends are negative, the search runs on the mirrored positive range and compute
        // mirrors the result back, so -350 and -2 are searched as 2 and 350.
        if(a < 0.0 && b < 0.0) {
            a = -a;
            b = -b;
            isNegative = true;
        }
    
        // A zero-width range gets room around it: 4 and 4 become 2 to 6, and 0 becomes 0 to 1.
        if (a == b) {
            if (a == 0.0) {
            this.a = 0.0;
            this.b = 1.0;
        }
        else
        {  this.a = .5 * a;
            this.b = 1.5 * a;
            }
        }
        else if (a < b) {
            this.a = a;
            this.b = b;
        }
        else {
            this.a = b;
            this.b = a;
        }
        
        scale();

        isDirty = true;
    }

    public void setN(int n) {
        maxN = n;
        minN = n;
        bestN = n;
        isDirty = true;
    }

    public double getBestA() {
        if(isDirty) {
            compute();
        }
    
        return bestA * scale;
    }

    public double getBestB() {
        if(isDirty) {
            compute();
        }
    
        return bestB * scale;
    }

    public int getBestN() {
        if(isDirty) {
            compute();
        }
    
        return bestN;
    }

    public void setTargetN(int n) {
        targetN = n;
        isDirty = true;
    }

    public void setMinN(int n) {
        minN = n;
        isDirty = true;
    }

    public void setMaxN(int n) {
        maxN = n;
        isDirty = true;
    }

    private void scale() {
        int ea;
        int eb;
    
        if (a == 0.0) {
            ea = Integer.MIN_VALUE;
        }
        else {
            // The cast truncates the base-ten logarithm, so 350 gives 2 and 2 gives 0; scale is
            // then 100 and the range becomes 0.02 to 3.5. A zero end gets the minimum exponent so
            // the other end decides.
            ea = (int)(Math.log(Math.abs(a)) / log10);
        }
    
        if (b == 0.0) {
            eb = Integer.MIN_VALUE;
                }
        else {
            eb = (int)(Math.log(Math.abs(b)) / log10);
        }
    
        scale = Math.pow(10.0, Math.max(ea, eb));
    
        a /= scale;
        b /= scale;
    }

    private void compute() {
        double tmpA;
            
        double size;
        double tmpB;
        int na;
        int nb;
        int ma;
        int mb;
        double best;
        // Candidate lower ends are tenths at or below a, from -10.0 when a is negative. Candidate
        // upper ends are tenths from b up to 10.0, so for 0.02 to 3.5 the lower end is 0.0 and the
        // upper end runs from 3.5 to 10.0.
        if(a < 0.0) {
            na = -100;
            ma = (int)Math.floor(10.0 * a);
        }
        else {
            ma = (int)Math.floor(10.0 * a);
            na = 0;
        }
    
        mb = (int)Math.ceil(10.0 * b);
        nb = 100;
    
        best = Double.MAX_VALUE;
        for(int n=minN; n<=maxN; n++) {
            for(int i=na; i<=ma; i++) {
                tmpA = .1 * i;
                for(int j=mb; j<=nb; j++) {
                    tmpB = .1 * j;
                    size = score(tmpA, tmpB, n, best);
                    // Strict comparison keeps the first of equal scores, favoring smaller n, then
                    // lower ends.
                    if(size < best) {
                        bestA = tmpA;
                        bestB = tmpB;
                        bestN = n;
                        best = size;
                    }
                }
            }
        }
        
        if(isNegative) {
            double tmp = bestA;
            bestA = -bestB;
            bestB = -tmp;
        }
        
        isDirty = false;
    }

    private double score(double a, double b, int n, double best) {
        double tmp;
    
        double d = (b - a) / n;
        double size = 0.0;
                
        // add size based on the span relative to the data range
        tmp = size + 4.0 * Math.abs((b-a)) / Math.abs((this.b-this.a));
        // Each stage returns once the partial total exceeds the best so far, since later terms
        // only add.
        if(tmp > best) {
            return tmp;
        }
        
        // add size based on difference from target number of intervals
        tmp = size + 4.0 * Math.abs((b-a)) / Math.abs((this.b-this.a));
        size = tmp;
        // Each interval away from targetN costs 0.4, while a span twice the data range costs 8
        // against 4 for an exact fit.
        tmp += .4 * Math.abs((n-targetN));
        if(tmp > best) {
            return tmp;
        }
    
        // add size based on length of axis numbers
        size = tmp;
        // Longer printed endpoints and step cost more, which favors values such as 0.5 over
        // 0.30000000000000004.
        tmp = stringScore(a);
        tmp += size;
        if(tmp > best) {
            return tmp;
        }
        
        size = tmp;
        tmp = stringScore(b);
        tmp += size;
        if(tmp > best) {
            return tmp;
        }
        
        size = tmp;
        tmp = stringScore(d);
        tmp += size;
        if(tmp > best) {
            return tmp;
        }
    
        return size = tmp;
    }

    private double stringScore(double x) {
        String str = Double.toString(x);

        // Returns the index of the last character before any trailing zeros: both "3.5" and "4.0"
        // give 2.
        int i = str.length() - 1;
        while(str.charAt(i) == '0') {
            --i;
        }
        
        return i;
    }

    /**
     * Prints the chosen endpoints and count for the two arguments, and the time taken by the first
     * computation.
     */
    public static void main(String args[]) {
        if(args.length != 2) {
            System.out.println("java main a b");
            System.exit(0);
        }
    
        double a = Double.valueOf(args[0]).doubleValue();
        double b = Double.valueOf(args[1]).doubleValue();
    
        long t = System.currentTimeMillis();
        Nice n = new Nice(a, b);
        n.getBestA();
        long t2 = System.currentTimeMillis();
        System.out.println("bestA=" + n.getBestA() + "   bestB=" + 
                            n.getBestB() + "   bestN=" + n.getBestN() );
        System.out.println("time=" + (t2 - t));
    }
}
