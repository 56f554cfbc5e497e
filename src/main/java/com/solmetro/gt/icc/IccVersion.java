package com.solmetro.gt.icc;

/**
 * ICC protocol versions in ascending order, so compareTo orders them; NEXT_VERSION stands for a
 * peer newer than any version known here.
 */
public enum IccVersion {
    V1("1.0"),
    V2("2.0"),
    V2_1("2.1"),
    V2_2("2.2"),
    V2_3("2.3"),
    V2_4("2.4"),
    V2_5("2.5"),
    V2_6("2.6"),
    NEXT_VERSION("next");

    private final String mText;

    IccVersion(String text) {
        mText = text;
    }

    /** Returns the version written as text, or null for text that names no version. */
    public static IccVersion fromString(String text) {
        for (IccVersion version : values()) {
            if (version.mText.equals(text)) {
                return version;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mText;
    }
}
