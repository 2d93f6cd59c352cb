package com.dalnevan.mrules.extensions.monitoring.micrometer;

import io.micrometer.core.instrument.Clock;

import java.util.Arrays;

/**
 * Count, sum, minimum and frequency of the samples recorded over a sliding time window of
 * windowMillis, kept as a ring of bufferLength slices that rotate one by one; the oldest slice is
 * dropped at each rotation. The last sample (its value and age) is kept whatever its age.
 */
public class TimeWindowStats {

    private final Clock clock;
    private final long sliceMillis;
    private final long createdMillis;

    private final long[] counts;
    private final double[] sums;
    private final double[] mins;

    private int current;
    private long currentStartMillis;

    private long lastMillis = -1;
    private double lastValue = Double.NaN;

    public TimeWindowStats(Clock clock, long windowMillis, int bufferLength) {
        this.clock = clock;
        // E.g. ten minutes over six slices: one slice every 100 seconds.
        this.sliceMillis = Math.max(1, windowMillis / bufferLength);
        this.counts = new long[bufferLength];
        this.sums = new double[bufferLength];
        this.mins = new double[bufferLength];
        Arrays.fill(mins, Double.NaN);
        this.createdMillis = clock.wallTime();
        this.currentStartMillis = createdMillis;
    }

    public synchronized void record(double value) {
        long now = rotate();
        counts[current]++;
        sums[current] += value;
        if (Double.isNaN(mins[current]) || value < mins[current]) {
            mins[current] = value;
        }
        lastMillis = now;
        lastValue = value;
    }

    /**
     * @return milliseconds since the last sample, -1 when nothing was recorded
     */
    public synchronized long lastAge() {
        return lastMillis < 0 ? -1 : clock.wallTime() - lastMillis;
    }

    /**
     * @return the last sample, NaN when nothing was recorded
     */
    public synchronized double lastValue() {
        return lastValue;
    }

    /**
     * @return the smallest sample in the window, NaN when the window is empty
     */
    public synchronized double min() {
        rotate();
        double min = Double.NaN;
        for (double m : mins) {
            if (Double.isNaN(min) || m < min) {
                min = m;
            }
        }
        return min;
    }

    /**
     * @return samples per millisecond over the part of the window elapsed so far
     */
    public synchronized double freq() {
        long now = rotate();
        long windowStart = Math.max(createdMillis, currentStartMillis - (counts.length - 1) * sliceMillis);
        return (double) count() / Math.max(1, now - windowStart);
    }

    /**
     * @return the mean of the samples in the window, NaN when the window is empty
     */
    public synchronized double mean() {
        long count = count();
        return count == 0 ? Double.NaN : sum() / count;
    }

    public synchronized double sum() {
        rotate();
        double sum = 0;
        for (double s : sums) {
            sum += s;
        }
        return sum;
    }

    public synchronized long count() {
        rotate();
        long count = 0;
        for (long c : counts) {
            count += c;
        }
        return count;
    }

    /**
     * Clears one slice for each slice length elapsed since the current one started (at most the
     * whole ring) and returns the current time.
     */
    private long rotate() {
        long now = clock.wallTime();
        long elapsedSlices = (now - currentStartMillis) / sliceMillis;
        if (elapsedSlices > 0) {
            for (long i = 0; i < Math.min(elapsedSlices, counts.length); i++) {
                current = (current + 1) % counts.length;
                counts[current] = 0;
                sums[current] = 0;
                mins[current] = Double.NaN;
            }
            currentStartMillis += elapsedSlices * sliceMillis;
        }
        return now;
    }
}
