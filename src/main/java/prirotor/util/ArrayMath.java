package prirotor.util;

/**
 * Per-dimension arithmetic on coordinate vectors.
 */
public final class ArrayMath {

    private ArrayMath() {
    }

    /**
     * Returns a - b, element by element.
     */
    public static int[] subtract(int[] a, int[] b) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] - b[i];
        }
        return result;
    }

    /**
     * Returns every element of a multiplied by factor.
     */
    public static int[] scale(int[] a, int factor) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] * factor;
        }
        return result;
    }
}
