/*
 * Models challenge modes as a closed set of four constant instances, built through a private
 * constructor so no others can be created. valueOf maps a name back to its constant by searching
 * the values array, while equals and hashCode compare the wrapped string, so a copy made by Java
 * deserialization still equals its constant.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * The mode of a security challenge.
 */
public class SecurityChallengeMode implements Serializable {
	private final String value;

	private SecurityChallengeMode(String value) {
		this.value = value;
	}

	public static final SecurityChallengeMode AUTHENTICATION= new SecurityChallengeMode("AUTHENTICATION");
	public static final SecurityChallengeMode TRANSACTION = new SecurityChallengeMode("TRANSACTION");
	public static final SecurityChallengeMode SIGNING = new SecurityChallengeMode("SIGNING");
	public static final SecurityChallengeMode ANONOYMOUS = new SecurityChallengeMode("ANONOYMOUS");

	/**
	 * Declared after the constants so that static initialization fills it with the created
	 * instances rather than nulls.
	 */
	private static final SecurityChallengeMode[] values={
		AUTHENTICATION,TRANSACTION,SIGNING,ANONOYMOUS
	};

	public String toString() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive: "SIGNING" returns SIGNING, while "signing" throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public static SecurityChallengeMode valueOf(String arg) {
		if(arg == null) throw new NullPointerException();
		for(int i=0; i<values.length; i++)
			if(values[i].toString().equals(arg)) return (values[i]);
		throw new IllegalArgumentException("No constant found for " + arg);
	}

	public boolean equals(Object arg) {
		if (this == arg) return true;
		if ((arg == null) || (getClass() != arg.getClass())) return false;
		SecurityChallengeMode ref = (SecurityChallengeMode) arg;
		return (value != null) ? 
          value.equals(ref.value):
          ref.value == null;
	}

	public int hashCode() {
		return (value != null) ? value.hashCode() : 0;
	}
}
