/*
 * Computes a PID output from the error between a current and a target value, keeping the running
 * integral and the previous error between update calls.
 */
package se.pridatra.util;

public class PidController
{
    private final double kp;
    private final double ki;
    private final double kd;
    private double lastError;

    protected double integral;

    public PidController(double p, double i, double d)
    {
        this.kp = p;
        this.ki = i;
        this.kd = d;
    }

    public void reset()
    {
        // Clears the accumulated state so the next update has no integral and no derivative kick
        // from an old error.
        this.integral = lastError = 0.0;
    }

    public double update(double dt, double from, double to)
    {
        final double e = to - from;
        integral += dt * e;
        // With dt of zero or less the output is 0 instead of dividing by dt, but the error is
        // still stored; example kp=1, ki=kd=0, from 10, to 15 gives 5.
        final double output = dt > 0.0 ? (kp * e) + (ki * integral) + (kd / dt) * (e - lastError) : 0.0;

        lastError = e;
        return  output;
    }
}
