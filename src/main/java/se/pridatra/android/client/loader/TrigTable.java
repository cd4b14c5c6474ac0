/*
 * Provides the math operations of MathUtil. The degree-based cosLatitude, sinDegrees and
 * cosDegrees read a 360-entry cosine table indexed by whole degrees, and the other methods compute
 * their results directly. Each table lookup truncates the angle to an integer index, so fractional
 * degrees are dropped rather than interpolated.
 */
package se.pridatra.android.client.loader;

import se.pridatra.support.MathUtil;

public class TrigTable implements MathUtil {

    // Cosine for each whole degree, 0..359
    static final float[] cosTable = new float[]{
        1.00000F, 0.99985F, 0.99939F, 0.99863F, 0.99756F, 0.99619F, 0.99452F, 0.99255F, 0.99027F, 0.98769F,
        0.98481F, 0.98163F, 0.97815F, 0.97437F, 0.97030F, 0.96593F, 0.96126F, 0.95630F, 0.95106F, 0.94552F,
        0.93969F, 0.93358F, 0.92718F, 0.92050F, 0.91355F, 0.90631F, 0.89879F, 0.89101F, 0.88295F, 0.87462F,
        0.86603F, 0.85717F, 0.84805F, 0.83867F, 0.82904F, 0.81915F, 0.80902F, 0.79864F, 0.78801F, 0.77715F,
        0.76604F, 0.75471F, 0.74314F, 0.73135F, 0.71934F, 0.70711F, 0.69466F, 0.68200F, 0.66913F, 0.65606F,
        0.64279F, 0.62932F, 0.61566F, 0.60182F, 0.58779F, 0.57358F, 0.55919F, 0.54464F, 0.52992F, 0.51504F,
        0.50000F, 0.48481F, 0.46947F, 0.45399F, 0.43837F, 0.42262F, 0.40674F, 0.39073F, 0.37461F, 0.35837F,
        0.34202F, 0.32557F, 0.30902F, 0.29237F, 0.27564F, 0.25882F, 0.24192F, 0.22495F, 0.20791F, 0.19081F,
        0.17365F, 0.15643F, 0.13917F, 0.12187F, 0.10453F, 0.08716F, 0.06976F, 0.05234F, 0.03490F, 0.01745F,
        0.00000F, -0.01745F, -0.03490F, -0.05234F, -0.06976F, -0.08716F, -0.10453F, -0.12187F, -0.13917F, -0.15643F,
        -0.17365F, -0.19081F, -0.20791F, -0.22495F, -0.24192F, -0.25882F, -0.27564F, -0.29237F, -0.30902F, -0.32557F,
        -0.34202F, -0.35837F, -0.37461F, -0.39073F, -0.40674F, -0.42262F, -0.43837F, -0.45399F, -0.46947F, -0.48481F,
        -0.50000F, -0.51504F, -0.52992F, -0.54464F, -0.55919F, -0.57358F, -0.58779F, -0.60182F, -0.61566F, -0.62932F,
        -0.64279F, -0.65606F, -0.66913F, -0.68200F, -0.69466F, -0.70711F, -0.71934F, -0.73135F, -0.74314F, -0.75471F,
        -0.76604F, -0.77715F, -0.78801F, -0.79864F, -0.80902F, -0.81915F, -0.82904F, -0.83867F, -0.84805F, -0.85717F,
        -0.86603F, -0.87462F, -0.88295F, -0.89101F, -0.89879F, -0.90631F, -0.91355F, -0.92050F, -0.92718F, -0.93358F,
        -0.93969F, -0.94552F, -0.95106F, -0.95630F, -0.96126F, -0.96593F, -0.97030F, -0.97437F, -0.97815F, -0.98163F,
        -0.98481F, -0.98769F, -0.99027F, -0.99255F, -0.99452F, -0.99619F, -0.99756F, -0.99863F, -0.99939F, -0.99985F,
        -1.00000F, -0.99985F, -0.99939F, -0.99863F, -0.99756F, -0.99619F, -0.99452F, -0.99255F, -0.99027F, -0.98769F,
        -0.98481F, -0.98163F, -0.97815F, -0.97437F, -0.97030F, -0.96593F, -0.96126F, -0.95630F, -0.95106F, -0.94552F,
        -0.93969F, -0.93358F, -0.92718F, -0.92050F, -0.91355F, -0.90631F, -0.89879F, -0.89101F, -0.88295F, -0.87462F,
        -0.86603F, -0.85717F, -0.84805F, -0.83867F, -0.82904F, -0.81915F, -0.80902F, -0.79864F, -0.78801F, -0.77715F,
        -0.76604F, -0.75471F, -0.74314F, -0.73135F, -0.71934F, -0.70711F, -0.69466F, -0.68200F, -0.66913F, -0.65606F,
        -0.64279F, -0.62932F, -0.61566F, -0.60182F, -0.58779F, -0.57358F, -0.55919F, -0.54464F, -0.52992F, -0.51504F,
        -0.50000F, -0.48481F, -0.46947F, -0.45399F, -0.43837F, -0.42262F, -0.40674F, -0.39073F, -0.37461F, -0.35837F,
        -0.34202F, -0.32557F, -0.30902F, -0.29237F, -0.27564F, -0.25882F, -0.24192F, -0.22495F, -0.20791F, -0.19081F,
        -0.17365F, -0.15643F, -0.13917F, -0.12187F, -0.10453F, -0.08716F, -0.06976F, -0.05234F, -0.03490F, -0.01745F,
        0.00000F, 0.01745F, 0.03490F, 0.05234F, 0.06976F, 0.08716F, 0.10453F, 0.12187F, 0.13917F, 0.15643F,
        0.17365F, 0.19081F, 0.20791F, 0.22495F, 0.24192F, 0.25882F, 0.27564F, 0.29237F, 0.30902F, 0.32557F,
        0.34202F, 0.35837F, 0.37461F, 0.39073F, 0.40674F, 0.42262F, 0.43837F, 0.45399F, 0.46947F, 0.48481F,
        0.50000F, 0.51504F, 0.52992F, 0.54464F, 0.55919F, 0.57358F, 0.58779F, 0.60182F, 0.61566F, 0.62932F,
        0.64279F, 0.65606F, 0.66913F, 0.68200F, 0.69466F, 0.70711F, 0.71934F, 0.73135F, 0.74314F, 0.75471F,
        0.76604F, 0.77715F, 0.78801F, 0.79864F, 0.80902F, 0.81915F, 0.82904F, 0.83867F, 0.84805F, 0.85717F,
        0.86603F, 0.87462F, 0.88295F, 0.89101F, 0.89879F, 0.90631F, 0.91355F, 0.92050F, 0.92718F, 0.93358F,
        0.93969F, 0.94552F, 0.95106F, 0.95630F, 0.96126F, 0.96593F, 0.97030F, 0.97437F, 0.97815F, 0.98163F,
        0.98481F, 0.98769F, 0.99027F, 0.99255F, 0.99452F, 0.99619F, 0.99756F, 0.99863F, 0.99939F, 0.99985F
    };

    @Override
    public float sqrt(float f, int g) {
        return (float) Math.sqrt(f);
    }

    @Override
    public double acos(double x) {
        return Math.acos(x);
    }

    @Override
    public int atan2Degrees(float p1, float p2) {
        // Converts radians to degrees and truncates toward zero, giving -180..180. For example,
        // atan2(1, 1) is 0.785 rad, which is 45.0 degrees, so it returns 45; a 44.9-degree result
        // would give 44.
        return (int) (Math.atan2(p1, p2) * 180.0 / Math.PI);
    }

    @Override
    public double atan(double x) {
        return Math.atan(x);
    }

    @Override
    public float cosLatitude(float angle) {

        // Cosine is even, so the sign is dropped. The index is the truncated absolute value, so
        // the angle needs |angle| < 360: -45.7 reads entry 45.
        float a = angle < 0 ? 0 - angle : angle;

        return cosTable[(int) a];
    }

    @Override
    public float sinDegrees(float angle) {

        // Sine through the cosine table, shifted by 90 degrees
        if (angle < 0) {
            // Uses sin(x) = cos(x - 90). Negative angles also get 360 added so the value stays in
            // range: 30 becomes -60, which cosDegrees wraps to 300, and -30 becomes 240.
            angle += 270;
        } else {
            angle -= 90;
        }
        return cosDegrees(angle);
    }

    @Override
    public float cosDegrees(float angle) {

        // The cast truncates toward zero, so -10.7 becomes -10 and then wraps to 350.
        int a = (int) angle;

        // Only one wrap is applied, so the integer must satisfy -360 < a < 720: 370 reads entry
        // 10.
        if (a < 0) {
            a += 360;
        } else if (a >= 360) {
            a -= 360;
        }

        return cosTable[a];
    }

    @Override
    public double log(double p1) {
        return Math.log(p1);
    }

    @Override
    public double exp(double p1) {
        return Math.exp(p1);
    }

    @Override
    public float sin(float angle) {
        // Takes radians, unlike sinDegrees, and is computed by Math rather than the table.
        return (float) Math.sin(angle);
    }

    @Override
    public float cos(float angle) {
        return (float) Math.cos(angle);
    }

    @Override
    public int roundToInt(float value) {
        // Rounds halves away from zero because the cast truncates toward zero: 2.5 becomes 3.0 and
        // then 3, -2.5 becomes -3.0 and then -3, and -2.4 becomes -2.9 and then -2.
        return (int) (value + (value < 0 ? -0.5f : 0.5f));
    }
}
