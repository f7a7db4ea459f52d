/*
 * Records whether the activity is between onResume and onPause, so getResumed reports whether it
 * is in the foreground. The value is false until the first onResume.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class ResumeTrackingActivity extends LocationActivity {

    private boolean resumed;

    public boolean getResumed() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
    }
}
