/*
 * Immutable holder for one payload entry: URL, status code, token, key and value, fixed by the
 * package-private constructor and read back through getters.
 */
package com.solrator.identityGuard.mobilesc.sdk.payload;

class PayloadRecord {
    private final String url;
    private final int status;
    private final String token, key, value;

    /**
     * Stores the arguments as given, with no null checks.
     */
    PayloadRecord(final String url, final int status, final String token, final String type, final String key,
            final String value) {

        this.url = url;
        this.status = status;
        this.token = token;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }
}
