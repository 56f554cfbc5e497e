/*
 * Maps MIME strings to three content kinds, each holding its MIME text; null or unmatched input
 * yields UNKNOWN.
 */
package apiclient;

public enum ContentType {
    JSON("application/json"),
    IMAGE("image/png"),
    UNKNOWN("unknown");

    private final String mimeType;

    ContentType(final String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Matches by substring, first hit in declaration order wins, so "application/json;
     * charset=utf-8" gives JSON.
     */
    public static ContentType fromMimeType(final String src) {
        if (src == null) {
            return UNKNOWN;
        }

        for (final ContentType contentType : values()) {
            if (src.contains(contentType.mimeType)) {
                return contentType;
            }
        }

        return UNKNOWN;
    }

    public String getMimeType() {
        return mimeType;
    }
}
