package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Chooses "nice" ticks for a time axis: steps of whole calendar units (1, 2, 5, 10, 20, 50,
 * 100, 200 or 500 milliseconds; 1, 2, 5, 10, 15 or 30 seconds or minutes; 1, 2, 3, 6 or 12
 * hours; 1 or 2 days; a week; 1, 2, 3 or 6 months; 1, 2 or 5 times a power of ten years), with
 * the first tick at or below the lowest time and the last at or above the highest. Times are
 * milliseconds since 1970-01-01T00:00Z, and calendar units follow the default time zone.
 */
public class NiceDate {
    private static final int check = Messages.check(1);

    /** The most intervals chosen when the tick count is free, as in {@link Nice}. */
    private static final int TARGET_INTERVALS = 6;

    /** The steps up to a year, as calendar field, count and density. */
    private static final int[][] STEPS = {
        {Calendar.MILLISECOND, 1, 4}, {Calendar.MILLISECOND, 2, 1}, {Calendar.MILLISECOND, 5, 4},
        {Calendar.MILLISECOND, 10, 4}, {Calendar.MILLISECOND, 20, 1}, {Calendar.MILLISECOND, 50, 4},
        {Calendar.MILLISECOND, 100, 4}, {Calendar.MILLISECOND, 200, 1}, {Calendar.MILLISECOND, 500, 4},
        {Calendar.SECOND, 1, 4}, {Calendar.SECOND, 2, 1}, {Calendar.SECOND, 5, 4},
        {Calendar.SECOND, 10, 1}, {Calendar.SECOND, 15, 2}, {Calendar.SECOND, 30, 5},
        {Calendar.MINUTE, 1, 3}, {Calendar.MINUTE, 2, 1}, {Calendar.MINUTE, 5, 4},
        {Calendar.MINUTE, 10, 1}, {Calendar.MINUTE, 15, 2}, {Calendar.MINUTE, 30, 5},
        {Calendar.HOUR_OF_DAY, 1, 3}, {Calendar.HOUR_OF_DAY, 2, 1}, {Calendar.HOUR_OF_DAY, 3, 2},
        {Calendar.HOUR_OF_DAY, 6, 5}, {Calendar.HOUR_OF_DAY, 12, 3},
        {Calendar.DATE, 1, 3}, {Calendar.DATE, 2, 1}, {Calendar.WEEK_OF_YEAR, 1, 6},
        {Calendar.MONTH, 1, 3}, {Calendar.MONTH, 2, 1}, {Calendar.MONTH, 3, 2}, {Calendar.MONTH, 6, 5}
    };

    /** The calendar fields from coarse to fine, as cleared below a step. */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    /** About the length in milliseconds of one unit of each field, indexed by field. */
    private static final double[] UNIT = new double[Calendar.FIELD_COUNT];

    static {
        UNIT[Calendar.MILLISECOND] = 1;
        UNIT[Calendar.SECOND] = 1e3;
        UNIT[Calendar.MINUTE] = 6e4;
        UNIT[Calendar.HOUR_OF_DAY] = 3.6e6;
        UNIT[Calendar.DATE] = 8.64e7;
        UNIT[Calendar.WEEK_OF_YEAR] = 6.048e8;
        UNIT[Calendar.MONTH] = 2.6298e9;
        UNIT[Calendar.YEAR] = 3.15576e10;
    }

    private final double min;
    private final double max;
    /** The tick count asked for, or 0 to choose it. */
    private final int nTicks;
    private boolean skipWeekends;
    private int minimumInterval;
    private double[] ticks;
    private int density;

    /**
     * Chooses ticks for the times from min to max, at most seven of them.
     *
     * @param min the lowest time, in milliseconds since the epoch
     * @param max the highest time
     */
    public NiceDate(double min, double max) {
        this(min, max, 0);
    }

    /**
     * Chooses nTicks ticks for the times from min to max, with the shortest step that reaches
     * max.
     *
     * @param min    the lowest time, in milliseconds since the epoch
     * @param max    the highest time
     * @param nTicks the number of ticks; one is taken as two, as one tick cannot reach max
     */
    public NiceDate(double min, double max, int nTicks) {
        this.min = min;
        this.max = max;
        this.nTicks = nTicks;
    }

    /**
     * Sets whether ticks that fall on a Saturday or a Sunday are left out. The default is false.
     *
     * @param skipWeekends true to leave out weekend ticks
     */
    public void setSkipWeekends(boolean skipWeekends) {
        this.skipWeekends = skipWeekends;
        ticks = null;
    }

    /**
     * Sets the shortest step allowed.
     *
     * @param intervalMs the shortest step, in milliseconds
     */
    public void setAutoscaleMinimumTimeInterval(int intervalMs) {
        minimumInterval = intervalMs;
        ticks = null;
    }

    /**
     * Returns the ticks, in ascending order.
     *
     * @return the tick times, in milliseconds since the epoch
     */
    public double[] getTicks() {
        if (ticks == null) {
            compute();
        }
        return ticks;
    }

    /**
     * Returns the suggested number of minor ticks between two ticks.
     *
     * @return the density
     */
    public int getDensity() {
        getTicks();
        return density;
    }

    /** Tries the steps from the shortest up and keeps the first whose ticks reach max. */
    private void compute() {
        for (int i = 0; ticks == null; i++) {
            int[] step;
            if (i < STEPS.length) {
                step = STEPS[i];
            } else {
                // Years: 1, 2, 5, 10, 20, 50, ...
                int k = i - STEPS.length;
                int count = new int[] {1, 2, 5}[k % 3] * (int) Math.pow(10, k / 3);
                step = new int[] {Calendar.YEAR, count, count == 1 ? 3 : count % 2 == 0 ? 1 : 4};
            }
            if (step[1] * UNIT[step[0]] >= minimumInterval) {
                ticks = ticks(step[0], step[1]);
                density = step[2];
            }
        }
    }

    /** Returns the ticks of a step, or null if the allowed number of them does not reach max. */
    private double[] ticks(int field, int count) {
        int most = nTicks > 0 ? Math.max(nTicks, 2) : TARGET_INTERVALS + 1;
        Calendar c = floor(field, count);
        List<Double> list = new ArrayList<Double>();
        list.add((double) c.getTimeInMillis());
        while (list.size() < most && (nTicks > 0 || c.getTimeInMillis() < max || list.size() < 2)) {
            c.add(field, count);
            list.add((double) c.getTimeInMillis());
        }
        if (list.get(list.size() - 1) < max) {
            return null;
        }
        if (skipWeekends) {
            for (Iterator<Double> it = list.iterator(); it.hasNext();) {
                c.setTimeInMillis(it.next().longValue());
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    it.remove();
                }
            }
        }
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** Returns min rounded down to a whole step: finer fields cleared, the field a multiple of count. */
    private Calendar floor(int field, int count) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) Math.floor(min));
        int f = field == Calendar.WEEK_OF_YEAR ? Calendar.DATE : field;
        for (int i = FIELDS.length - 1; FIELDS[i] != f; i--) {
            c.set(FIELDS[i], FIELDS[i] == Calendar.DATE ? 1 : 0);
        }
        if (field == Calendar.WEEK_OF_YEAR) {
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        } else {
            int base = field == Calendar.DATE ? 1 : 0;
            int v = c.get(field);
            c.set(field, v - (v - base) % count);
        }
        return c;
    }
}
