/*
 * Keeps the single application object in a static field from onCreate onward, so static code can
 * reach a Context, then runs the preference migration at startup.
 */
package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

/**
 * The application: keeps the process-wide instance that the providers reach their context through.
 */
public class TaxophoneApplication extends Application {

    private static TaxophoneApplication instance;

    public static TaxophoneApplication getInstance() {
        return instance;
    }

    // The application context.
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // The application itself (callers cast it to Application).
    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before migrate so that code reached from it through getInstance or getContext
        // already finds the instance; before onCreate runs, getContext throws
        // NullPointerException.
        instance = this;
        AppPreferences.migrate();
    }
}
