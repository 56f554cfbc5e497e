// Stand-in for the GD SDK's internal activity that hosts its own screens (unlock, setup), which can't be had. The launcher only names the class, to tell its screens
// from the app's own activities, so nothing is written in it.
package com.solmetro.gd.ui;

public class GDInternalActivity extends android.app.Activity {
}
