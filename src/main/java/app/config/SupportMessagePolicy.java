/*
 * Contract for setting the long and short support messages an implementation applies.
 */
package app.config;

public interface SupportMessagePolicy {
        void setLongSupportMessage(String message);
        void setShortSupportMessage(String message);
}
