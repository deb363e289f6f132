package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * A multiplicative congruential generator, x = (multiplier * x) mod (2^31 - 1). Its whole state
 * is serializable, so a copy made by serialization replays the same stream.
 */
public class Random implements Serializable {

    private static final long serialVersionUID = 2947062431185712846L;
    private static final int check = Messages.check(1);
    private static final long MODULUS = 2147483647L;

    private long seed;
    private long multiplier = 16807;

    /**
     * Creates a generator seeded from the clock.
     */
    public Random() {
        this(System.nanoTime());
    }

    /**
     * Creates a generator with the given seed. Seeds are taken modulo 2^31 - 2 and shifted into
     * 1 .. 2^31 - 2, so every seed is usable.
     */
    public Random(long seed) {
        this.seed = Math.floorMod(seed, MODULUS - 1) + 1;
    }

    /**
     * Sets the multiplier of the generator, such as 16807 or 397204094 (the default is 16807).
     */
    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * Returns the next uniform deviate between 0 and 1.
     */
    public float nextFloat() {
        return Math.min((float) next(), Math.nextDown(1.0f));
    }

    /**
     * Returns the next deviate of the exponential distribution with mean 1.
     */
    public double nextExponential() {
        return -Math.log(next());
    }

    /** Advances the generator and returns its state scaled into (0, 1). */
    private double next() {
        seed = seed * multiplier % MODULUS;
        return seed / (double) MODULUS;
    }
}
