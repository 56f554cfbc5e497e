package com.solmetro.gt.icc;

/**
 * Control of the ICC layer that the rest of the app uses.
 */
public interface ICCController {

    /** Which side of an ICC exchange should come to the foreground; sent by ordinal. */
    enum ForegroundOption {
        PreferPeerInForeground,
        PreferMeInForeground,
        NoForegroundPreference;

        public static ForegroundOption createFromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    void addIccManagerStateListener(IccManagerStateListener listener);

    void removeIccManagerStateListener(IccManagerStateListener listener);
}
