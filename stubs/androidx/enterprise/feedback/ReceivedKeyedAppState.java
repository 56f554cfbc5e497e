// Stand-in for AndroidX enterprise-feedback's ReceivedKeyedAppState (androidx.enterprise:enterprise-feedback,
// not served by the registries this build reaches): one keyed app state as a managed app reported it.
package androidx.enterprise.feedback;

public final class ReceivedKeyedAppState {

    private final String packageName;
    private final String key;
    private final int severity;
    private final String message;
    private final String data;
    private final long timestamp;

    public ReceivedKeyedAppState(String packageName, String key, int severity, String message, String data,
            long timestamp) {
        this.packageName = packageName;
        this.key = key;
        this.severity = severity;
        this.message = message;
        this.data = data;
        this.timestamp = timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getKey() {
        return key;
    }

    public int getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
