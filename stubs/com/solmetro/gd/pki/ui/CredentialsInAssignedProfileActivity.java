// Stand-in for the GD SDK's screen that lists the credentials of an assigned profile, which can't be had. The launcher only names the class, to tell its screens
// from the app's own activities, so nothing is written in it.
package com.solmetro.gd.pki.ui;

public class CredentialsInAssignedProfileActivity extends android.app.Activity {
}
