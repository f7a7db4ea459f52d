/*
 * Gives subclasses a check that opens InitialActivity and finishes the current screen when
 * ServicesManager reports it is not loaded, and otherwise does nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class AuthRedirectActivity extends DialogQueueActivity {

    protected void redirectToInitialIfLoggedIn() {
        boolean authPerformed = !ServicesManager.getInstance().isNotLoaded();

        if (authPerformed) {
            return;
        }

        InitialActivity.start(this);
        finish();
    }

}
