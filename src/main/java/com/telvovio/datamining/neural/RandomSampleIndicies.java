package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.stat.Random;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class RandomSampleIndicies creates random samples
 *
 */

public class RandomSampleIndicies implements Serializable {
    private static final long serialVersionUID = 4331786098930685333L;
    private static final int check = com.telvovio.Messages.check(1);

    /**
     * rnu supplies the uniform acceptance draws and rne the exponential gaps. Each is given its
     * own multiplier.
     */
    private Random rnu;
    private Random rne;

    public RandomSampleIndicies() {
        rnu = new Random();
        rnu.setMultiplier(16807);

        rne = new Random();
        rne.setMultiplier(397204094);
    }

    public RandomSampleIndicies(Random rnu, Random rne) {
        this.rnu = rnu;
        this.rne = rne;
    }

    /**
     * Copies the generator state by serializing it, so the same sequence can be replayed later.
     * Returns null on IOException.
     */
    private static byte[] saveRandom(Random random) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(300);
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(random);
            oos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null if the state cannot be read back.
     */
    private static Random restoreRandom(byte[] state) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(state);
            ObjectInputStream ois =
                    new ObjectInputStream(bais);
            return (Random) ois.readObject();
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Creates a random sample of indicies from a set of integers 0, 1, 2, ..., nPopulation-1.
     * <p/>
     * Samples larger than half the population are drawn by selection sampling,
     * smaller ones by stepping through the population with exponential gaps.
     *
     * @param nPopulation the size of the population
     * @param nSample the number of indicies to draw
     * @return the selected indicies
     */
    public int[] createSample(int nPopulation, int nSample) {
        // check input
        if (nPopulation <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[]{"nPopulation", new Integer(nPopulation)});
        }

        // nSample equal to nPopulation is allowed. Zero gives an empty array, and a negative size
        // fails at the array allocation.
        if (nSample > nPopulation) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "RandomSampleIndicies.SampleSize", new Object[]{new Integer(nSample), new Integer(nPopulation)});
        }

        // create sample
        int[] addresses = new int[nSample];

        // Above half the population, selection sampling is used. For a population of 100, a sample
        // of 51 takes this path and 50 takes the other.
        if (nSample > nPopulation / 2) {
            createLargeSample(nPopulation, nSample, addresses);
        }
        // generate appropriate size samples
        else {
            createSmallSample(nPopulation, nSample, addresses);
        }

        return addresses;
    }

    private void createLargeSample(int nPopulation, int nSample, int[] ids) {
        int i;
        int i1;

        i1 = 0;
        for (i = 0; i < nPopulation - 1 + 1; i++) {
            // Index i is accepted with probability (still needed)/(still unseen), so indices come
            // out in ascending order.
            if (rnu.nextFloat() <= ((double) (nSample - i1)) / ((double) (nPopulation - i))) {
                ids[i1++] = i;
            }
        }

    }

    private void createSmallSample(int nPopulation, int nSample, int[] ids) {
        byte[] istart = null;
        double u = 0.0;
        int icurn = -1;
        double m = nSample;
        double delta1 = Math.sqrt(m);
        double sqrt2 = Math.sqrt(Math.log(1.0 + m / 6.283185307179586));
        // Scale for the exponential gaps, so that the walk usually covers the population with more
        // than nSample steps.
        double delta = -1.0 / Math.log(1.0 - (m + (sqrt2 + sqrt2 * sqrt2 / (3.0 * delta1)) * delta1) / nPopulation);

        // repeat until the exponential steps across the population give at least nSample points
        while (icurn < nSample) {
            // State saved before each trial so the accepted walk can be replayed exactly.
            istart = saveRandom(rne);
            int icuri = 0;
            icurn = -1;
            while (icuri <= nPopulation) {
                double gap = rne.nextExponential() * delta;
                int step = (int) gap;
                // Gaps round up to an integer, so any positive non-integer gap moves at least one
                // position.
                if (gap == step) {
                    icuri += step;
                } else {
                    icuri += step + 1;
                }
                icurn++;
            }
        }

        // Now counts the candidate points still left in the accepted walk. m counts the points
        // still needed.
        delta1 = icurn + 1.0;
        icurn = 0;
        // replay a copy of the exponential generator from the accepted state; rne stays past the
        // walk, so the next sample does not start on its leftover gaps
        Random replay = restoreRandom(istart);
        for (int lds = 0; lds < nSample; lds++) {
            int icnt = 1;
            // icnt forces at least one step. A candidate is then kept only when u does not exceed
            // m/delta1, thinning the walk to exactly nSample increasing positions.
            for (; delta1 * u > m || icnt != 0; u = rnu.nextFloat()) {
                icnt = 0;
                delta1 -= 1.0;
                double gap = replay.nextExponential() * delta;
                int step = (int) gap;
                if (gap == step) {
                    icurn += step;
                } else {
                    icurn += step + 1;
                }
            }
            // Positions are 1-based, so subtracting 1 gives an index in 0..nPopulation-1.
            ids[lds] = icurn - 1;
            m -= 1.0;
        }

    }

    private static void main(String[] aa) throws Exception {
        // seed the generators
        long sysTime = (long) 123457;

        Random tempRandom = new Random(sysTime);
        tempRandom.setMultiplier(16807);     // uniform multiplier


        tempRandom = new Random(sysTime);
        tempRandom.setMultiplier(397204094); // exponential multiplier

        // initialize
        RandomSampleIndicies subsetSelector = new RandomSampleIndicies();

        for (int ii = 0; ii < 1; ii++) {
            long sysTime2 = System.currentTimeMillis();

            tempRandom = new Random(10000 * ii + 200 + sysTime2);
            tempRandom.setMultiplier(16807);

            tempRandom = new Random(20000 * ii + 333 + sysTime2);
            tempRandom.setMultiplier(397204094);

            int nSize = 100;

            int nSample = nSize + 1;

            int[] ids = subsetSelector.createSample(nSize, nSample);

            for (int i = 0; i < nSample; i++) {
                System.out.print(ids[i] + "  ");
            }

            System.out.println();
        }
    }
}
