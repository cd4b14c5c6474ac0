/*
 * Math functions supplied through Services.mathUtil, mixing double and float variants with
 * degree-based trigonometry; sqrt takes an extra int argument.
 */
package se.pridatra.support;

public interface MathUtil {
   double acos(double value);

   float sqrt(float value, int amount);

   int roundToInt(float value);

   int atan2Degrees(float first, float second);

   double atan(double value);

   float cosLatitude(float value);

   double log(double value);

   float sinDegrees(float value);

   double exp(double value);

   float cosDegrees(float value);

   float sin(float value);

   float cos(float value);
}
