package com.telvovio.chart;

/**
 * A custom axis transform, used when the transform type is TRANSFORM_CUSTOM. It maps user values
 * onto the unit interval of the axis and back.
 */
public interface Transform {
    /**
     * Maps a user value to its fraction along the axis.
     * @param x the user value
     * @return the fraction, 0 at one end of the axis and 1 at the other
     */
    double mapUserToUnit(double x);

    /**
     * Maps a fraction along the axis back to the user value.
     * @param t the fraction
     * @return the user value
     */
    double mapUnitToUser(double t);
}
