package com.solmetro.gd.text;

public final class TextConcat {
	public static String concat(String a, String b, String c) {
		// A null a throws NullPointerException; a null b or c appends "null".
		StringBuilder builder = new StringBuilder(a);
		builder.append(b);
		builder.append(c);
		return builder.toString();
	}
}
