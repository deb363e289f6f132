/*
 * Draws index samples from RandomSampleIndicies and checks their shape and their frequencies.
 * checkUniform makes repeated draws and tallies how often each population index appears. The main
 * test runs it once with a small and once with a large sample fraction, then checks that a full
 * sample yields every index; the last test checks the rejected sizes.
 */
package com.telvovio.datamining.neural;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.stat.Random;
import org.junit.jupiter.api.Test;

class RandomSampleIndiciesTest {

    /** Draws many samples and checks each is increasing and every index is drawn nSample/nPopulation of the time. */
    static void checkUniform(RandomSampleIndicies r, int nPopulation, int nSample) {
        // With 4000 draws and p = 0.3 or 0.7, the standard deviation of a frequency is
        // sqrt(0.21/4000), about 0.0072.
        int nDraws = 4000;
        int[] count = new int[nPopulation];
        for (int k = 0; k < nDraws; k++) {
            int[] s = r.createSample(nPopulation, nSample);
            assertEquals(nSample, s.length);
            for (int i = 0; i < nSample; i++) {
                // Strictly increasing order also rules out a repeated index within one sample.
                assertTrue(i == 0 || s[i] > s[i - 1]);
                count[s[i]]++;
            }
        }
        for (int c : count) {
            // the standard deviation of each frequency is below 0.008
            assertEquals((double) nSample / nPopulation, (double) c / nDraws, 0.035);
        }
    }

    @Test
    void createsUniformSamplesOfIncreasingIndices() {
        // The two generators share a seed but use different multipliers, so they produce different
        // streams.
        Random rnu = new Random(123457);
        rnu.setMultiplier(16807);
        Random rne = new Random(123457);
        rne.setMultiplier(397204094);
        RandomSampleIndicies r = new RandomSampleIndicies(rnu, rne);
        checkUniform(r, 10, 3);  // exponential gaps
        checkUniform(r, 10, 7);  // selection sampling
        // When the sample equals the population, every index 0 to n-1 must appear in order.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, new RandomSampleIndicies().createSample(5, 5));
    }

    @Test
    void rejectsSampleLargerThanPopulation() {
        RandomSampleIndicies r = new RandomSampleIndicies();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> r.createSample(100, 101));
        assertEquals("The sample size 101 must not exceed the population size 100.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> r.createSample(0, 0));
        assertEquals("nPopulation = 0 must be positive.", e.getMessage());
    }
}
