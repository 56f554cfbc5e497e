/*
 * Joins a then b; a null a throws, null b appends "null".
 */
package com.solmetro.gd.storage;

public final class StringConcat {
	public static String concat(String a, String b) {
		StringBuilder builder = new StringBuilder(a);
		builder.append(b);
		return builder.toString();
	}
}
