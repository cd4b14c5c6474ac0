/*
 * Tracks the highest speed and a running sum and count of samples. addSample adds round(value ×
 * 10), so 12.34 adds 123. reset clears the maximum, stamps the start time, and seeds the count
 * with one sample holding the waypoint's own speed when the waypoint is valid.
 */
package se.pridatra.speech;

import se.pridatra.model.Waypoint;
import se.pridatra.support.Services;

public class SpeedAverager {

    public float maxSpeed = 0.0f;
    private double sum = 0.0;
    private int count = 0;
    private long startTime = 0L;

    public void addSample(float value) {
        this.maxSpeed = Math.max(value, this.maxSpeed);
        this.sum += (double)Services.mathUtil.roundToInt(value * 10.0F);
        ++this.count;
    }

    public void reset(Waypoint wp) {
        this.maxSpeed = 0.0F;
        this.startTime = System.currentTimeMillis();
        if (wp.isValid()) {
            this.count = 1;
            this.sum = (double)wp.speed;
        } else {
            this.count = 0;
            this.sum = 0.0;
        }

    }
}
