// Stand-in for the GD launcher library's screen that lists the assigned certificate profiles, which can't be had. The launch pad starts it from its security mark
// (declared in the manifest for that) and names it to tell its screens from the app's own activities; nothing is written in it.
package com.solmetro.launcher.certificates.certificates_screen;

public class LauncherAssignedProfilesActivity extends android.app.Activity {
}
