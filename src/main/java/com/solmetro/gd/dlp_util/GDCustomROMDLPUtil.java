package com.solmetro.gd.dlp_util;

import android.os.Build;

/**
 * On a custom ROM the GD runtime can't keep the system clipboard and text selection under its
 * control, so the GD widgets block every DLP action (selection, cut, copy, paste) there.
 */
public final class GDCustomROMDLPUtil {

    public static boolean shouldExplicitlyBlockAllDlpActions() {
        // Release builds of the stock firmware are signed with release-keys; custom ROMs are not.
        return Build.TAGS != null && !Build.TAGS.contains("release-keys");
    }
}
