/*
 * Adds no members; only links FragmentHostActivity to ResumeTrackingActivity.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class FragmentBaseActivity extends ResumeTrackingActivity {
}
