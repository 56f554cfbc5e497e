// Stand-in for the GD launcher library's screen that lists the assigned certificate profiles, which can't be had. The launcher only names the class, to tell its screens
// from the app's own activities, so nothing is written in it.
package com.solmetro.launcher.certificates.certificates_screen;

public class LauncherAssignedProfilesActivity extends android.app.Activity {
}
