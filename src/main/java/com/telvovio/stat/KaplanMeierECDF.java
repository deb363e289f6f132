package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
  Produces the Kaplan-Meier estimate of the more-or-less traditional survival time cumulative distribution function.
 */
public class KaplanMeierECDF implements Serializable, Cloneable  {
    private static final long serialVersionUID = -1662518781663172491L;
    private static final int check = Messages.check(1); // verify library
    private int [] fr;
    private int [] cn;
    private int ylen = 0;
    private double [] x ;
    private int nx = 0;
    private boolean have_censor = false;
    private boolean have_freq = false;
    private boolean isEvaluated = false;
    private double [] dy;

    /**
      The raw data for which the Kaplan-Meier estimate of the survival time
      cumulative distribution function is sought.
      @param y is a vector, the length of the sample, containing the
             survival times.
    */
    public KaplanMeierECDF(double [] y) {
        // y is copied, so later changes to the caller's array do not affect the estimate.
        ylen = y.length;
        fr = new int[ylen];
        cn = new int[ylen];
        dy = new double[ylen];

        // copy
        for (int i=0; i<ylen; i++) {
            dy[i] = y[i];
        }
    }

    /**
      Positive valued integer array the same length as the array y, which
      provides a frequency domain weighting. It does not have to be sorted
      in any way. This data <i>is not</i> signaling that there have been a
      number of survival time responses, rather it is a frequency weighting
      flag.
      @param freq a length must be sufficient to cover the entire y vector.
  
    */
    public void setFrequency (int [] freq) {
        // Longer arrays are accepted, but only the first y.length entries are used. Every entry,
        // including the extra ones, must be positive.
        if (freq.length < ylen) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "IncorrectLength",
             new Object[]{new String("freq"), new Integer(freq.length), new Integer(ylen)});
        }

        // freq must be positive sign
        for (int i=0; i<freq.length; i++) {
            if (freq[i] <= 0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierECDF.FreqNotPostive",
                 new Object[]{ new Integer(i)});
            }
        }

        // copy
        for (int i=0; i<ylen; i++) {
            fr[i] = freq[i];
        }

        have_freq = true;

    }

    /**
      The array cn is all-integer, the same length as vector y,
      and each i-th instance indicates whether the i-th response
      has been censored.  That is, cn[i] == 0 indicates the response
      has not been censored, while cn[i] equal to anything non-zero
      indicates it has.
      @param censor array
     */
    public void setCensor (int [] censor) {
        if (censor.length < ylen) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "IncorrectLength",
             new Object[]{new String("censor"), new Integer(censor.length), new Integer(ylen)});
        }

        // iimin and iimax return 1-based positions. Both being 1 means the first entry is both the
        // smallest and the largest, so all entries are equal and the array is rejected. The whole
        // censor array is examined, not only its first y.length entries.
        int iimin = BLAS.iimin(censor.length, censor, 0, 1);
        int iimax = BLAS.iimax(censor.length, censor, 0, 1);

        if (iimin == 1 && iimax == 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierECDF.BadCensorData", null);
        }

        // copy
        for (int i=0; i<ylen; i++) {
            cn[i] = censor[i];
        }

        have_censor = true;
    }

    /**
      Returns the times corresponding to one minus survival at a particular time.
      @return the times corresponding to one minus survival at a particular time
    */
    public double[] getTimes() {
        if (!isEvaluated) {
            Messages.throwIllegalStateException("com.telvovio.stat", "KaplanMeierECDF.CDFNotEvaluated",
             new Object[]{"times", "evaluateCDF"});
        }
        return x;
    }

    /**
      Returns the number of times corresponding to return the cumulative density.
      @return the number of times corresponding to return the cumulative density
    */
    public int getNumberOfPoints() {
        if (!isEvaluated) {
            Messages.throwIllegalStateException("com.telvovio.stat", "KaplanMeierECDF.CDFNotEvaluated",
             new Object[]{"number of points", "evaluateCDF"});
        }
        return nx;
    }


    /**
       Returns the values of the Kaplan-Meier cumulative distribution function.
       @return Kaplan-Meier cdf
    */
    public double[] evaluateCDF () {
        double[] pDat = new double[ylen];
        double[] aDat = new double[ylen];

        // The estimate is recomputed on every call, and the returned array and getTimes both hold
        // nx entries.
        imsl_d_ecdf (dy, have_freq, have_censor, pDat, aDat);

        double pData[] = new double[nx];
        x = new double[nx];
        for (int i=0; i<nx; i++) pData[i] = pDat[i];
        for (int i=0; i<nx; i++) x[i] = aDat[i];
        isEvaluated = true;
        return pData;
    }

    /**
      Computes the Kaplan-Meier estimate from the survival times y, using
      the frequencies in fr and the censoring codes in cn when present.
      The CDF values are stored in sdata and the corresponding times in
      xdata; nx receives the number of points.
    */
    private void imsl_d_ecdf (double[] y, boolean have_freq, boolean have_censor, double [] sdata, double [] xdata) {
        int ny = y.length;
        double[] yy = new double[ny];
        int[] isrt = new int[ny];
        int[] freq = new int[ny];
        int[] cens = new int[ny];

        for (int i=0; i<ny; i++) {
            isrt[i] = i;
            yy[i] = y[i];
        }

        // isrt carries the original positions through the sort, so frequencies and censor codes
        // follow their times.
        Sort.ascending(yy, isrt);

        if(have_freq) {
            for(int i = 0; i < ny; i++) freq[i] = fr[isrt[i]];
        }
        else {
            for(int i = 0; i < ny; i++) freq[i] = 1;
        }
        if(have_censor) {
            for(int i = 0; i < ny; i++) cens[i] = cn[isrt[i]] == 0 ? 0 : freq[i];
        }
        else {
            for(int i = 0; i < ny; i++) cens[i] = 0;
        }
      
        nx = 1;
        // remove multiplicities from y
        for(int i = 0; i < ny-1; i++) {
            // NaN marks the vacated tail, so merging stops there.
            if (Double.isNaN(yy[i])) break;
            if(yy[i] == yy[i+1]) {
                // Tied times merge into one entry whose frequencies add, as do the censored
                // frequencies in cens; the failures there number freq - cens.
                freq[i] += freq[i+1];
                cens[i] += cens[i+1];
                for(int k = i+2; k < ny; k++) {
                    yy[k-1] = yy[k];
                    freq[k-1] = freq[k];
                    cens[k-1] = cens[k];
                }
                // the vacated last slot holds no observation
                yy[ny-1] = Double.NaN;
                // Frequency 0 adds nothing to later at-risk sums, and cens 1 keeps this slot from
                // being taken as a failure.
                freq[ny-1] = 0;
                cens[ny-1] = 1;
                // Staying on the same index lets a third equal time merge too.
                i--;
            }
            else nx++;
        }
      
        // Find indices of failures/times
        int ind1 = -1;
        for(int i = 0; i < ny; i++) {
            if(freq[i] > cens[i]) {
                ind1 = i;
                break;
            }
        }
            
        if (ind1 == -1) {
            nx = 0;
            return;
        }

            // nx restarts here and now counts failure times only. Each step takes the at-risk sum
            // R from that failure time onward and multiplies (R - d) / R into the previous value,
            // d the failures at that time. With three uncensored times of frequency 1, survival
            // runs 2/3, 1/3, 0.
            nx = 1;
            sdata[nx-1] = 0;
            for(int i = ind1; i < ny; i++) sdata[nx-1] += (double)freq[i];
            sdata[nx-1] = (sdata[nx-1] - freq[ind1] + cens[ind1])/sdata[nx-1];
            xdata[nx-1] = yy[ind1]; 

            // Each search starts just past the previous failure.
            int addlim = ind1+1;
            while(ind1 != -1 && ind1 < ny) {
                ind1 = -1;
                for(int i = addlim; i < ny; i++) {
                    if(freq[i] > cens[i]) 
                    {
                        ind1 = i;
                        break;
                    }
                }
                if(ind1 == -1) break;
                nx++;
                sdata[nx-1] = 0;
                for(int i = ind1; i < ny; i++) sdata[nx-1] += (double)freq[i];
                sdata[nx-1] = sdata[nx-2]*(sdata[nx-1] - freq[ind1] + cens[ind1])/sdata[nx-1];
                xdata[nx-1] = yy[ind1]; 
                addlim = ind1+1;
            }
        // Survival is turned into the CDF, so the example above gives 1/3, 2/3, 1.
        for(int i = 0; i < nx; i++) sdata[i] = 1.0 - sdata[i];
    }
}
