package com.caldario.u3d;

import android.app.Activity;

/** Example: does the game's activity's part, checking while it is in front. */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        SecurityCheck.startSecurityPolling(this);
    }

    @Override
    protected void onPause() {
        SecurityCheck.stopSecurityPolling();
        super.onPause();
    }
}
