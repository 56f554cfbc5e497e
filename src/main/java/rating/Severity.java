package rating;

/**
 * Severity of a security finding, also shown by the launcher's security and certificate badges.
 * The order matters: reports sort by ordinal, highest first, and the launcher shows a badge for
 * every level after NONE.
 */
public enum Severity {
    NONE("none"),
    UNKNOWN("unknown"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    CRITICAL("critical");

    private final String label;

    Severity(String label) {
        this.label = label;
    }

    /**
     * The word used in content descriptions, e.g. "high".
     */
    public String getLabel() {
        return label;
    }
}
