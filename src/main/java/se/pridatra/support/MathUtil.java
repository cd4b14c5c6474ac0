package se.pridatra.support;

/**
 * Floating-point maths helpers, all routed through one installable service.
 */
public interface MathUtil {
   double acos(double value);

   float sqrt(float value, int amount);

   int roundToInt(float value);

   int compareFloats(float first, float second);

   double atan(double value);

   float absFloat(float value);

   double tangent(double value);

   float negateFloat(float value);

   double exp(double value);

   float floorFloat(float value);

   float ceilFloat(float value);

   float fractionPart(float value);
}
