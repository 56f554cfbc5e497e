// Stand-in for the GD SDK's screen that shows one credential's details, which can't be had. The launcher only names the class, to tell its screens
// from the app's own activities, so nothing is written in it.
package com.solmetro.gd.pki.ui;

public class CredentialDetailsActivity extends android.app.Activity {
}
