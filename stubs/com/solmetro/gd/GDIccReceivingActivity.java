// Stand-in for the GD SDK's activity that receives inter-container calls, which can't be had. The launcher only names the class, to tell its screens
// from the app's own activities, so nothing is written in it.
package com.solmetro.gd;

public class GDIccReceivingActivity extends android.app.Activity {
}
