package se.pridatra.support;

/**
 * Floating-point maths helpers, all routed through one installable service.
 */
public interface MathUtil {
   double sine(double value);

   float scaleFloat(float value, int amount);

   int roundToInt(float value);

   int compareFloats(float first, float second);

   double cosine(double value);

   float absFloat(float value);

   double tangent(double value);

   float negateFloat(float value);

   double naturalLog(double value);

   float floorFloat(float value);

   float ceilFloat(float value);

   float fractionPart(float value);
}
