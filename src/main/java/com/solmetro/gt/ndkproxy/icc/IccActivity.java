package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.os.Bundle;

/**
 * The ICC proxy activity: peers that take ICC messages through an activity (V1, and every
 * response) start it with the message in the intent. It hands the intent to the IccManager and
 * closes at once.
 */
public class IccActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IccManager.getInstance().processIncomingIntent(getIntent(), null, getComponentName());
        finish();
    }
}
