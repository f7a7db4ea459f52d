package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

/**
 * Base activity which provides redirect on each Activity
 */

@SuppressLint("Registered")
public class SimpleBaseActivity extends AuthRedirectActivity {
}
