package com.solrator.identityGuard.mobilesc.sdk.util;

/**
 * Hex dump utils.
 */
public class Hex {

  /** hex digits */
  private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private Hex() {}

  /**
   * Converts an array of bytes into string
   * 
   * @param raw the raw bytes to convert. Cannot be null
   * @return result the resulting string. As many hex characters as the double
   * of raw
   */
  public static String bytesToHexString(final byte[] raw) {
    // A null raw throws NullPointerException here; an empty array gives an empty string.
    final char[] result = new char[raw.length * 2];
    int j = 0;
    for (byte b : raw) {
        // The mask drops the sign bits that the shift copies in, so negative bytes still index 0
        // to 15: (byte)0xAB gives "ab".
        result[j++] = DIGITS[(b >> 4) & 0xf];
        result[j++] = DIGITS[b & 0xf];
    }
    return new String(result);
  }
  
  
  /**
   * Converts an integer to a hex string
   * 
   * @param val the value to convert
   * @param fixedLen the minimum number of hexa elements to return. 0 means any number of characters
   * @return result the result
   */
  public static String intToHexString(int val, int fixedLen)
  {
	  int j;
	  char[] result = new char[8];  // an integer is 32 bits i.e. up to 8 hexa characters
	  // Digits are written from the right and at least one is always written, so 0 gives "0". The
	  // loop goes on adding zeros until fixedLen is met, so fixedLen must be 8 or less. For
	  // example, (0x1A, 4) gives "001a".
	  for (j = 8 ; ; ){
		 result[--j] = DIGITS[val & 0xf];
		 // The unsigned shift makes negatives end after 8 digits: -1 gives "ffffffff".
		 val >>>= 4;
		 if (val == 0){
			int requiredLen = 8 - j;
			if (requiredLen >= fixedLen)
				break;
		  }
	  }
	  return new String(result, j, (8- j));
  }
}
