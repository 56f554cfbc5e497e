package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

/**
 * CMAC over the named block cipher in CBC mode with no padding. The tag is one cipher block long,
 * so 8 or 16 bytes.
 */
public class CmacSpi extends MacSpi {
	private static final byte[] zeroBlock31 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] zeroBlock16 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] zeroBlock8 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * MAC buffer
	 */
	private byte[] buffer;
	/**
	 * Current fill level for MAC buffer
	 */
	private int bufferLength;

	/**
	 * MAC key
	 */
	private Key macKey;

	/**
	 * subkey1 is L doubled once and subkey2 is L doubled twice, where L is the zero block
	 * encrypted under the MAC key.
	 */
	private byte[] subkey1;
	private byte[] subkey2;

	/**
	 * Zero IV of blockSize bytes. It is reused on every reset so that each message starts a fresh
	 * CBC chain.
	 */
	private AlgorithmParameterSpec ivSpec;

	/**
	 * length of processed input
	 */
	private int processedLength;
	/**
	 * Cipher for algorithm
	 */
	private Cipher cipher;
	/**
	 * The blocksize of the underlying cipher (which equals MAC and thus
	 * calculation block length).
	 */
	private int blockSize;

	/**
	 * The length of the Mac
	 */
	private int macLength;

	/**
	 * Tries the two named providers in turn, then any installed provider. If all three fail, the
	 * error is an unchecked SecurityException.
	 */
	CmacSpi(final String algorithm) {
		final String cipherName = algorithm + "/CBC/NoPadding";

		try {
			this.cipher = Cipher.getInstance(cipherName, "Entrust");
		} catch (GeneralSecurityException e) {
			try {
				this.cipher = Cipher.getInstance(cipherName, "IAIK");// try
																		// IAIK
																		// JCE
																		// provider
			} catch (GeneralSecurityException f) {
				try {
					this.cipher = Cipher.getInstance(cipherName);
				} catch (GeneralSecurityException g) {
					throw new SecurityException(
							"This DAC algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"
									+ cipherName + "' cipher algorithm",
							g);
				}
			}
		}

		// Any block size is accepted here, but engineInit rejects everything except 8 and 16.
		this.blockSize = this.cipher.getBlockSize();
		this.macLength = this.blockSize;

		this.buffer = new byte[this.blockSize];
	}

	/**
	 * xor two byte arrays, that have to have equal length.
	 *
	 * @param one
	 *            one byte array
	 * @param two
	 *            the other byte array
	 * @return xor(one, two)
	 */
	private byte[] xorBlocks(final byte[] one, final byte[] two) {
		// Reads only the first blockSize bytes of each array, so both must be at least that long.
		final byte[] result = new byte[this.blockSize];
		for (int i = 0; i < this.blockSize; i++) {
			result[i] = (byte) (one[i] ^ two[i]);
		}
		return result;
	}

	/**
	 * double a byte array. That is a shift to the left by one bit to achieve
	 * linear algebraic multiplication by 2. if the most significant bit was one
	 * before the multiplication, the irreducible factor rb will be xored onto
	 * the blank bit.
	 *
	 * @param input
	 *            the one input to double
	 * @param rb
	 *            the factor rb, depends on field size
	 * @return the result of the multiplication
	 */
	private byte[] doubleBlock(final byte[] input, final byte rb) {
		// Multiplies by two by shifting the whole block left one bit, big-endian. Example with 16
		// bytes: 0x80 followed by fifteen zero bytes becomes fifteen zero bytes and a last byte of
		// 0x87.
		final byte[] returnValue = new byte[this.blockSize];
		int inputBit;
		// The bit that falls off the top decides whether rb is folded into the last byte.
		final int lastBitShiftedOut = input[0] & 0x80;
		for (int i = 0; i < this.blockSize - 1; i++) {
			// Carries the top bit of the next byte into the low bit of this byte.
			inputBit = (input[i + 1] & 0xff) >>> 7; // only the most
													// significant bit
			returnValue[i] = (byte) ((input[i] << 1) | inputBit);
		}
		// The last byte has no lower neighbour, so its low bit is zero before rb is applied.
		returnValue[this.blockSize - 1] = (byte) (input[this.blockSize - 1] << 1);
		returnValue[this.blockSize - 1] = (byte) (returnValue[this.blockSize - 1]
				^ ((lastBitShiftedOut == 0) ? 0 : rb));
		return returnValue;
	}

	/**
	 * Complete the MAC generation and return the result.<br>
	 * After calling this method the MAC is automatically resetted for future
	 * usage.
	 *
	 * @return byte[] containing the resulting Mac
	 */
	@Override
	protected final byte[] engineDoFinal() {

		int offsetReminder;
		byte[] returnValue = null;
		try {
			// Zero means the message is a whole number of blocks. Example with 16-byte blocks: 20
			// bytes leave 16 processed and 4 buffered, giving a remainder of 4.
			offsetReminder = (this.processedLength + this.bufferLength) % this.blockSize;
			// an empty message is padded to one full block
			if ((this.processedLength == 0) && (offsetReminder == 0) && (this.bufferLength == 0)) {
				if (this.blockSize == 16) {
					this.buffer = zeroBlock16.clone();
				} else {
					this.buffer = zeroBlock8.clone();
				}
				// A nonzero value forces the padded path, so the empty message becomes 0x80
				// followed by zeros, XORed with subkey2.
				offsetReminder = this.buffer.length;
			}
			// Partial last block: 0x80 goes right after the data and the rest is zeroed. Example:
			// 4 buffered bytes of 16 put 0x80 at index 4 and zeros at 5 to 15.
			if (offsetReminder != 0) {
				this.buffer[this.bufferLength] = (byte) 0x80;
				for (int i = this.bufferLength + 1; i < this.buffer.length; i++) {
					this.buffer[i] = 0x00;
				}
				this.buffer = xorBlocks(this.buffer, this.subkey2);
				// Earlier blocks already went through update, so doFinal returns the last CBC
				// block, which is the tag.
				returnValue = this.cipher.doFinal(this.buffer);
			} else {
				this.buffer = xorBlocks(this.buffer, this.subkey1);
				returnValue = this.cipher.doFinal(this.buffer);
			}
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException("Internal padding routine must ensure a proper block size", e);
		} catch (BadPaddingException e) {
			throw new RuntimeException("padding error can only occur on decryption, MACing must only use encryption",
					e);
		}

		int retLen = returnValue.length;

		if (retLen == 0) {
			returnValue = this.buffer;
			retLen = returnValue.length;
		}

		// Reset the MAC object for re-use
		engineReset();

		if (retLen == this.macLength) { // everything in our favor
			return returnValue;
		}
		// cut off the left most bytes
		byte[] macResult = new byte[this.macLength];
		// Keeps the last block of the output, which is the final CBC block.
		System.arraycopy(returnValue, retLen - this.blockSize, macResult, 0, this.macLength);
		return macResult;

	}

	/**
	 * Gets the length (in bytes) of this MAC.
	 *
	 * @return the length (in bytes) of this MAC
	 */
	@Override
	protected final int engineGetMacLength() {
		return this.macLength;
	}

	/**
	 * Initialisation of the mac routine. Derives the subkeys and initialises
	 * the cipher with a zero IV.
	 *
	 * @param key
	 *            Key for MAC generation
	 * @param params
	 *            optional parameters, handed to initParams
	 * @exception InvalidAlgorithmParameterException
	 *                is thrown if the cipher rejects the IV
	 * @exception InvalidKeyException
	 *                indicates a problem with the key: type, length, internal
	 *                format
	 */
	@Override
	protected final void engineInit(final Key key, final AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (key == null) {
			throw new IllegalArgumentException("'key' cannot be null");
		}

		// Only 8- and 16-byte blocks have an rb constant and a zero block here.
		if ((this.blockSize != 16) && (this.blockSize != 8)) {
			throw new IllegalArgumentException("BlockSize must be either 8 or 16 bytes");
		}

		this.processedLength = 0;
		this.bufferLength = 0;
		this.macKey = key;

		byte[] ivBytes = null;
		byte rb = (byte) -121; // rb (0x87) for a 128 bit block size
		try {
			if (this.blockSize == 16) {
				ivBytes = zeroBlock16;
				// Encrypting one zero block under a zero IV gives L, the base for both subkeys.
				// doFinal also ends this chain.
				this.cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes)); // nonce,
																							// when
																							// using
																							// persistent
																							// key
																							// =>
																							// zeros!
				ivBytes = this.cipher.doFinal(ivBytes);
			} else {
				ivBytes = zeroBlock8;
				this.cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes)); // nonce,
																							// when
																							// using
																							// persistent
																							// key
																							// =>
																							// zeros!
				ivBytes = this.cipher.doFinal(ivBytes);
				// Reduction constant for 64-bit blocks.
				rb = 0x1b;
			}
		} catch (BadPaddingException e) {
			// can not happen since we use NoPadding
		} catch (IllegalBlockSizeException e) {
			// can not happen since we check that blocksize is ok according to
			// spec
		}

		this.subkey1 = doubleBlock(ivBytes, rb);
		this.subkey2 = doubleBlock(this.subkey1, rb);

		// Only the first blockSize bytes of this zero array are used. Re-initialising after subkey
		// derivation makes message processing start from a fresh chain.
		ivBytes = zeroBlock31;
		this.ivSpec = new IvParameterSpec(ivBytes, 0, this.blockSize); // nonce,
																		// persistent
																		// key
																		// =>
																		// zeros
																		// of
																		// blocksize!
		this.cipher.init(Cipher.ENCRYPT_MODE, key, this.ivSpec);

		// Parameters are never read, so macLength always equals blockSize.
		if (params == null) {
			this.macLength = this.blockSize;
		} else {
			initParams(params);
		}
	}

	void initParams(AlgorithmParameterSpec params) {
		// parameters are ignored
	}

	/**
	 * Reset the buffer for the next usage of the MAC generation method.
	 */
	@Override
	protected final void engineReset() {
		// engineInit must have run first, since macKey and ivSpec are set there.
		this.processedLength = 0;
		this.bufferLength = 0;
		for (int i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = 0x00;
		}
		// re-init cipher for next usage
		try {
			// Re-init drops any CBC state left from the previous message.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.macKey, this.ivSpec);
		} catch (InvalidKeyException e) {
			// this should never happen since we
			// already checked the key in engineInit()
			throw new RuntimeException("Key should have already been checked for validity in a previous "
					+ "initialize operation", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Algorithm parameters should have already been checked for validity in a "
					+ "previous initialize operation", e);
		}
	}

	/**
	 * Update the internal state with one byte.
	 *
	 * @param input
	 *            the input byte
	 */
	@Override
	protected final void engineUpdate(final byte input) {
		engineUpdate(new byte[] { input }, 0, 1);
	}

	/**
	 * Update the internal state with input bytes.
	 *
	 * @param input
	 *            the input byte array
	 * @param inOffset
	 *            the offset in the input array
	 * @param inLen
	 *            the length of the input
	 */
	@Override
	protected final void engineUpdate(final byte[] input, int inOffset, int inLen) {
		int restBuf; // free space left in the buffer
		int numberOfBlocks;
		int restOfData;

		// Fills the pending partial block first. Input that fits, even exactly, stays buffered,
		// because a full block may be the last one and needs subkey1 at doFinal.
		if (this.bufferLength != 0) {
			restBuf = this.blockSize - this.bufferLength;
			if (restBuf >= inLen) {
				System.arraycopy(input, inOffset, this.buffer, this.bufferLength, inLen);
				this.bufferLength = this.bufferLength + inLen;
				return;
			}
			// More input follows, so the buffered block cannot be the last one and is encrypted
			// now.
			System.arraycopy(input, inOffset, this.buffer, this.bufferLength, restBuf);
			this.cipher.update(this.buffer, 0, this.blockSize);
			inOffset = inOffset + restBuf;
			inLen = inLen - restBuf;
			this.processedLength = this.processedLength + this.blockSize;
			this.bufferLength = 0;
		}

		// now we have the full buffer space left available:
		numberOfBlocks = inLen / this.blockSize;
		restOfData = inLen % this.blockSize;
		// When the input is an exact multiple of the block size, the last block is held back.
		// Example: 32 bytes with 16-byte blocks encrypt one block and buffer 16 bytes.
		if ((numberOfBlocks > 0) && (restOfData <= 0)) {
			numberOfBlocks = numberOfBlocks - 1;
			restOfData = this.blockSize;
		}
		while (--numberOfBlocks >= 0) {
			// process all but the rest blocks
			this.cipher.update(input, inOffset, this.blockSize);
			inOffset = inOffset + this.blockSize;
			// processedLength counts only bytes given to the cipher, never buffered ones.
			this.processedLength = this.processedLength + this.blockSize;
		}
		System.arraycopy(input, inOffset, this.buffer, 0, restOfData);
		this.bufferLength = restOfData;
	}
}
