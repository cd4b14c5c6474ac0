/*
 * Implements fixed point arithmetic on long values, where a real x is stored as x·2^24, so 1.0 is
 * 16777216. Text enters through parseFixed, ints through fromInt, and toInt rounds back to an int.
 * sqrt takes a plain integer and returns a fixed point root. divide chooses a shift order by
 * operand size and hands divisors below 1.0 to multiply, which splits both operands into integer
 * and fraction parts so that no intermediate carries a 2^48 scale.
 */
package prirotor;

/**
 * Fixed point arithmetic on longs with 24 fractional bits.
 */
public final class FixedMath
{
  private static long PI;
  static
  {
    PI = parseFixed("3.14159265358979323846");

    parseFixed("-6.9888366207752135");
    parseFixed("0,000000314559995508649281");
    parseFixed("2.84446368839622429");
    parseFixed("0.826399783297673451");
    parseFixed("0.05030176425872175099");
    parseFixed("0.1471039133652469065841349249");
    parseFixed("0.644464067689154755092299698");
  }
  
  /**
   * Parses a decimal number into fixed point. Both '.' and ',' are accepted
   * as the decimal separator.
   * <p>
   * Scanning stops at the first character that is neither a digit nor a
   * separator, after 26 characters, or once further fractional digits no
   * longer add precision.
   * 
   * @return the parsed value, or 0 for a null or empty string
   */
  private static long parseFixed(String number)
  {
    long toReturn = 0;
    if(number == null || number.length() == 0)
      return toReturn;

    long parseLong = 0;
    long parseDecimal = 0;
    boolean isDecimal = false;
    boolean isNegative = false;

    // divisor for the next fractional digit
    int b = 10;
    int i = 0;

    int d = 0;

    if(number.charAt(0) == '-')
    {
      i++;
      isNegative = true;
    }

    boolean hasDigits = i < number.length();

    // b grows tenfold per fractional digit, so the b / 10 bound stops the scan after eight
    // fractional digits; i <= 25 caps it at 26 characters, counting sign and separator.
    while(hasDigits && i <= 25 && b / 10 <= 65536 * 256)
    {
      if(number.charAt(i) == ',' || number.charAt(i) == '.')
      {
        isDecimal = true;
        i++;
        hasDigits = i < number.length();
        continue;
      }

      switch(number.charAt(i))
      {
      case '0':
         d = 0;
         break;
      case '1':
        d = 1;
        break;
      case '2':
        d = 2;
        break;
      case '3':
        d = 3;
        break;
      case '4':
        d = 4;
        break;
      case '5':
        d = 5;
        break;
      case '6':
        d = 6;
        break;
      case '7':
        d = 7;
        break;
      case '8':
        d = 8;
        break;
      case '9':
        d = 9;
        break;
      default:
        // Any other character ends parsing with what has been read so far, e.g. "12x5" gives 12.0.
        toReturn = isNegative ? -((parseLong << 24) + parseDecimal) : (parseLong << 24) + parseDecimal;
        return toReturn;
      }

      if(isDecimal)
      {
        // Each digit's share is truncated on its own: "1.25" adds 3355443 and then 838860, a
        // fraction of 4194303 against the exact 4194304.
        parseDecimal += (long) ((d << 24) / b);
        b *= 10;
      }
      else
        parseLong = parseLong * 10 + d;

      i++;
      hasDigits = i < number.length();
    }

    toReturn = isNegative ? -((parseLong << 24) + parseDecimal) : (parseLong << 24) + parseDecimal;
    return toReturn;
  }

  /**
   * Square root of a non-negative integer, returned in fixed point form.
   *
   * @param value number to take the square root of
   * @return sqrt(value) in fixed point form
   * @throws IllegalArgumentException if value < 0
   */
  public static long sqrt(final long value) throws IllegalArgumentException
  {
    if(value < 0)
      throw new IllegalArgumentException(value + " is invalid for quicksqrt()");

    // find the smallest power of two whose square reaches the value
    long toGuess = 1;
    int bits = 1;
    long sqrt = toGuess * toGuess;
    // toGuess doubles until its square reaches value, and bits ends one above its exponent; e.g.
    // value 10 stops at toGuess 4 with bits 3.
    while(sqrt < value && bits < Integer.SIZE - 1)
    {
      toGuess <<= 1;
      sqrt = toGuess * toGuess;
      bits++;
    }

    if(sqrt == value)
      return toGuess << 24;

    {
      // The integer part lies in [toGuess/2, toGuess), so its top bit is already known and only
      // the lower bits are tried, from bits-3 down; value 10 gives baseValue 2, then 3 since 9 <
      // 10.
      final long baseValue = toGuess >> 1;
      long baseGuess = baseValue;
      // determine the integral part bit by bit, from the highest bit down
      for (int localBits = bits - 3; localBits >= 0; localBits--)
      {
        final long bitGuess = (1 << localBits) | baseGuess;
        final long squared = bitGuess * bitGuess;
        if(squared == value)
          return bitGuess << 24;
        else if(squared < value)
          baseGuess = bitGuess;
      }
      // Integer parts above 2^19 are returned without a fraction; up to that bound baseGuess² <<
      // 24 stays within 2^62.
      if(baseGuess > 256 * 2048)
        return baseGuess << 24;

      final long absoluteBaseGuess = baseGuess * baseGuess << 24;
      final long absoluteValue = value << 24;
      long fractionGuess = 0;
      // determine the fractional part bit by bit, using (base + h)^2 = base^2 + 2 base h + h^2
      for (int localBits = 24 - 1; localBits >= 0; localBits--)
      {
        final long bitGuess = ((1 << localBits) | fractionGuess);
        // Tests (baseGuess + h/2^24)² · 2^24 against value · 2^24; the strict < keeps the result
        // from exceeding the true root.
        if((absoluteBaseGuess + ((bitGuess * bitGuess) >> 24) + (2 * baseGuess * bitGuess)) < absoluteValue)
          fractionGuess = bitGuess;

      }

      return (baseGuess << 24) + fractionGuess;
    }
  }

  /**
   * Divides a fixed point number by another.
   *
   * @param a value to be divided by divisor
   * @param b value to divide by
   * @return a / b
   * @throws ArithmeticException if b == 0
   */
  public static long divide(long a, long b)
    throws ArithmeticException
  {
    if(b == 0)
      throw new ArithmeticException("Divide by zero");
        
    // |a| below 2^39 lets a << 24 fit in a long; e.g. 6.0 / 4.0 gives (6 << 48) / (4 << 24) = 1.5
    // · 2^24.
    if(Math.abs(a) < 0x8000l << 24
     && Math.abs(b) >= 1l << 24)
    {
      return (a << 24) / b;
    }
    // 2^48 / b is 1/b in fixed point: b = 0.5 (2^23) gives 2^25, which is 2.0.
    if(Math.abs(b) < 1l << 24)
      return multiply(a, (1l << 48) / b);
    // a / (b >> 24) keeps a's 2^24 scale and drops only b's fraction.
    if(Math.abs(b) >= 1l << 48)
      return a / (b >> 24);
    
    // For large a, the integer quotient is scaled by 2^24 and the remainder's share is added, the
    // remainder being shifted only when it is below 2^39.
    long _quotient = a / b;
    long _remainder = a - b * _quotient;
    if(Math.abs(_remainder) < 0x8000l << 24)
      return (_quotient << 24) + ((_remainder << 24) / b);
    else
      return (_quotient << 24) + (_remainder / (b >> 24));
  }


  /**
   * Converts an integer to fixed point.
   *
   * @param i integer in standard form
   * @return integer in fixed point form
   */
  public static long fromInt(int i)
  {
    return ((long) i)<<24;
  }

  /**
   * Converts a fixed point number to an integer by removing the fractional
   * part. Rounds to closest neighbor.
   *
   * @param f fixed point number
   * @return integer portion
   */
  public static int toInt(long f)
  {
    // Adding 0.5 before the arithmetic shift rounds halves upward: 2.5 gives 3 and -1.5 gives -1.
    return (int) ((f + (1l << (24 - 1))) >> 24);
  }

  /**
   * Computes product of two fixed point numbers.
   *
   * @param a multiplicand
   * @param b multiplier
   * @return a * b
   */
  private static long multiply(long a, long b)
  {
    // Floor shifts keep each fraction in [0, 2^24), even for negatives: -1.5 splits into -2 and
    // 0.5.
    long aInt = a >> 24;
    long aFrac = a - (aInt << 24);
    long bInt = b >> 24;
    long bFrac = b - (bInt << 24);

    // 1.5 × 2.5 gives 2·2^24 + 2^23 + 2·2^23 + 2^22 = 3.75 · 2^24.
    return (aInt * bInt << 24)
                         + aInt * bFrac
                         + bInt * aFrac
                         + (aFrac * bFrac >> 24);
  }
}
