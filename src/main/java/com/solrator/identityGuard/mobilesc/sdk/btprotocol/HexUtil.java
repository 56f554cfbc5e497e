package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

public class HexUtil
{

  /**
   * Convert the the byte array to HEX string.
   */
  public static String toHexString(final byte[] bytes)
  {
    // Null input gives the text "Array is null" rather than an exception. Output is lower case
    // with a trailing space, e.g. {0x0A, (byte)0xFF} gives "0a ff ".
    final StringBuffer hex = new StringBuffer();
    if (bytes == null)
    {
      hex.append("Array is null");
    }
    else
    {
      int num;
      for (int i = 0; i < bytes.length; i++)
      {
        // Because some of the hex numbers are sign-extended we chop it off
        // before adding it to our string. Let me get a byte of interest.
        num = bytes[i] & 0xFF;
        final String str = Integer.toHexString(num);

        // To keep the HEX in the 0X format of HEX numbers I add a zero
        // to a hex string that is only one digit long.
        if (str.length() == 1)
        {
          hex.append(0);
        }
        // Append the value to my hex string.
        hex.append(str);
        // Add a space between each hex.
        hex.append(' ');
      }
    }

    return hex.toString();
  }

  /**
   * Accepts contiguous digits ("0aff"), space-separated values ("0a ff") or colon form
   * ("0x0a:0xff"). Returns null for null input, an odd digit count or any token that does not
   * parse.
   */
  public static byte[] fromHexString(String stringBuffer)
  {
    byte[] returnValue = null;
    byte[] intermediate = null;

    if (stringBuffer == null) return returnValue;

    // A temporary byte is big enough to hold the packed data.
    intermediate = new byte[stringBuffer.length()];

    // Clean up the formatting so that we make what the align with
    // the nibble.
    String clean = stringBuffer;
    // Quotes become spaces. Quotes at the ends are then trimmed away, while an inner quote acts as
    // a separator.
    clean = clean.replace('"', ' ');
    clean = clean.replace('\'', ' ');
    clean = clean.trim();

    // Now lets check if this is a string of space separated numbers?
    // IMPORTANT: Note that a space separated Hex and a coln separated
    // hex are treated differently.
    String[] numbers = null;
    // within counts the bytes written. The buffer is sized to the string length, which the byte
    // count cannot exceed because every byte takes at least one character.
    int within = 0;

    // Check if this is a string of hex values?
    if (clean.indexOf(" ") == -1 && clean.indexOf(":") == -1)
    {
      // How many number of hex values dop we have.
      if (clean.length() % 2 > 0)
      {
        System.out.println("Uneven number of nibbles in field");
        return null;
      }

      // Each pair of characters is one byte, e.g. "0aFF" gives {0x0A, (byte)0xFF}.
      for (int j = 0; j < clean.length() / 2; j++)
      {
        final int i = j * 2;
        final String s = clean.substring(i, i + 2);
        try
        {
          final int n = Integer.parseInt(s, 16);
          final byte by = (byte) (n & 0xFF);
          intermediate[within++] = by;
        }
        catch (final NumberFormatException nfe)
        {
          System.err.println("Could not parse \"" + s + "\" as Integer");
          return null;
        }
      }
    }

    else
    {
      // These hex values are space separated or colon separated. Either way,
      // its easy to do.
      if (clean.indexOf(" ") != -1)
      {
        // Splitting on a single whitespace character leaves empty tokens between repeated spaces.
        // Those tokens are skipped below.
        numbers = clean.split("\\s"); // by space.
      }
      else
      {

        // by colons
        numbers = clean.split(":0x");
        numbers[0] = numbers[0].substring(2);
      }

      for (int z = 0; z < numbers.length; z++)
      {
        if (numbers[z].trim().length() != 0)
        {
          try
          {
            // Now lets parse the string and build the array of bytes.
            final int n = Integer.parseInt(numbers[z].trim(), 16);
            // Only the low 8 bits are kept, so "1ff" gives 0xFF.
            final byte by = (byte) (n & 0xFF);
            intermediate[within++] = by;
          }
          catch (final NumberFormatException nfe)
          {
            System.err.println("Could not parse \"" + numbers[z].trim()
                  + "\" as Integer");
            return null;
          }
        }
      }
    }


    // Now lets create the array that will hold the valid values.
    returnValue = new byte[within];
    // Copies only the bytes actually parsed into an array of exact length.
    for (int i = 0; i < within; i++)
      returnValue[i] = intermediate[i];

    return returnValue;
  }

  /**
   * Returns a copy of up to five leading bytes. Shorter arrays are copied whole.
   */
  public static byte[] firstFiveBytes(final byte[] a)
  {
    // I need the first five bytes in the array.
    final int limit = a.length < 5 ? a.length : 5;
    final byte[] temp = new byte[limit];

    System.arraycopy(a, 0, temp, 0, limit);

    return temp;
  }

  /**
   * The array must hold at least two bytes, or arraycopy throws.
   */
  public static byte[] lastTwoBytes(final byte[] a)
  {
    // I need the last two bytes in the array.
    final byte[] temp = new byte[2];

    System.arraycopy(a, a.length - 2, temp, 0, 2);

    return temp;
  }



}
