/*
 * Severity levels from lowest to highest; checks compare ordinals, so order matters.
 */
package logging;

public enum LogLevel {
   TRACE,
   DEBUG,
   INFO,
   WARN,
   ERROR,
   OFF
}
