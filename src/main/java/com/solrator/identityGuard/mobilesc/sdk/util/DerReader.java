package com.solrator.identityGuard.mobilesc.sdk.util;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Helper class to read a DER encoded bytes stream
 */
public class DerReader {
	
	private final ByteBuffer buffer;

	public byte readByte() {
		// No read here checks the remaining bytes, so running past the end of input throws
		// BufferUnderflowException.
		return buffer.get();
	}

	public DerReader(byte[] input) {
		this.buffer = ByteBuffer.wrap(input);

	}

	

	/**
	 * 
	 * Reads the length octets: a single octet below 128 holds the length
	 * itself, otherwise its low 7 bits give the number of following octets
	 * that hold the length.
	 * 
	 * @return a long
	 * @throws IdentityGuardSCException
	 */
	private long readLength() throws IdentityGuardSCException {

		int sizeValue = readUnsignedByte();

		if (sizeValue < 128) {
			return sizeValue;
		}
		// In the long form, 0x82 0x01 0x00 means two length octets giving 256. 0x80 reads no
		// octets and gives length 0.
		int numberOfBytesForSize = sizeValue & 0x7f;

		byte[] buffer = readBytes(numberOfBytesForSize);

		// Signum 1 reads the octets as an unsigned big-endian number.
		BigInteger bigIntegerValue = new BigInteger(1, buffer);
		if (bigIntegerValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
			throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
		}
		return bigIntegerValue.longValue();

	}

	private BigInteger readInteger() throws IdentityGuardSCException {

		int tag = readTag();

		// 0x02 is the INTEGER tag
		if (tag != 2) {
			throw new IdentityGuardSCException("Invalid RSA Public Key Format received. " + "INTEGER tag is missing");
		}

		long size = readLength();

		if (size > Integer.MAX_VALUE) {
			throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
		}

		byte[] buffer = readBytes((int) size);

		// The value is read as unsigned, so a leading 0x00 pad octet does not change it.
		return new BigInteger(1, buffer);
	}

	private int readTag() throws IdentityGuardSCException {
		// first octet read is the tag identifier
		int tagId = readUnsignedByte();
		// Every tag from 0x31 up is rejected. SEQUENCE 0x30 and INTEGER 0x02 both pass, and
		// callers check the exact value.
		if (tagId >= 0x31) {
			throw new IdentityGuardSCException(
					"Invalid RSA Public Key Format received. Invalid identifier octets");
		}
		return tagId;
	}

	private int readUnsignedByte() {
		int byteValue = readByte() & 0xFF;
		return byteValue;
	}

	private byte[] readBytes(int size) {
		// The size comes straight from the length octets, and a size beyond the remaining input
		// throws BufferUnderflowException.
		byte buffer[] = new byte[size];
		this.buffer.get(buffer);
		return buffer;
	}
	
	/**
	 * Reads an RSA public key as a SEQUENCE of modulus and exponent.
	 * 
	 * @return the modulus and the exponent
	 * @throws IdentityGuardSCException
	 */
	 public BigInteger[] readRsaPublicKey() throws IdentityGuardSCException {

		int tag = readTag();

		// 0x30 is the SEQUENCE tag
		if (tag != 48) {

			throw new IdentityGuardSCException("Invalid RSA Public Key Format received. " + "SEQUENCE tag is missing");
		}

		// The SEQUENCE length is read only to move past it and is not compared with the remaining
		// bytes.
		long sequence = readLength();

		// The modulus is read before the exponent, and the returned array keeps that order.
		BigInteger modulus = readInteger();

		BigInteger exponent = readInteger();

		return new BigInteger[] { modulus, exponent };

	}
}
