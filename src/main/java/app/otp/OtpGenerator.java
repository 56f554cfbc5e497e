/*
 * Computes an HMAC-based one-time password. The counter becomes an 8-byte big-endian message,
 * CryptoHelper signs it with the seed under the named algorithm, and four hash bytes picked by the
 * last byte's low four bits are reduced to the requested number of zero-padded decimal digits.
 */
package app.otp;

import com.garrobex.emalib.util.CryptoHelper;

import java.security.GeneralSecurityException;

public class OtpGenerator {

	// initialized for upto 8 digit
	private static final int[] DIVISORS =   new int[]
            { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

	 private static byte[] hexToBytes(String hexString) {
	        int len = hexString.length();
	        byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
	                    + Character.digit(hexString.charAt(i+1), 16));
	        }
	        return data;
	    }

	public static String generateOtp(byte[] seed, long counter, int digits,
			String algo) throws GeneralSecurityException {
		String cStr = String.format("%016x", counter);
		StringBuilder sb = new StringBuilder(cStr);
		while (sb.length() < 16) {
			sb.insert(0, "0");
		}
		cStr = sb.toString();
		byte[] msg = hexToBytes(cStr);

		CryptoHelper crypt = new CryptoHelper();

		byte[] hash = crypt.hmac(algo, seed, msg);

		// offset is 0 to 15, so the hash must be at least 19 bytes; masking with 0x7f keeps binary
		// non-negative.
		int offset = hash[hash.length - 1] & 0x0f;

		int binary = ((hash[offset] & 0x7f) << 24)
				| ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

		// digits must be 0 to 8 to index DIVISORS. For example, binary 1234567 with 6 digits gives
		// 234567, while 12345 is padded below to 012345.
		int otp = binary % DIVISORS[digits];


		StringBuilder result = new StringBuilder(Integer.toString(otp));
		while (result.length() < digits) {
			result.insert(0, "0");
		}
		return result.toString();
	}

}
