/*
 * Holds a Boolean default of false and a second constant that refers to the same value.
 */
package coachmark;

public final class CoachMarkDefaults {

    public static final Boolean DEFAULT = false;
    public static final Boolean DEFAULT_COPY = CoachMarkDefaults.DEFAULT;
}
