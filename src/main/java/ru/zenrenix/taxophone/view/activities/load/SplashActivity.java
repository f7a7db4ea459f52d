/*
 * Base class for splash screens. It shows the splash layout, then calls onCodeEntered and
 * onNewsOpened in that order during onCreate. Subclasses add their async work to a shared
 * CompositeSubscription, which is cleared on destroy. The class also shows the network error
 * dialog and provides the manual city or program selection started from that dialog's third
 * button.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.annotation.SuppressLint;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

import rx.subscriptions.CompositeSubscription;

@SuppressLint("Registered")
public abstract class SplashActivity extends SimpleBaseActivity {

    /**
     * Subclasses add subscriptions here. clear() in onDestroy unsubscribes them all.
     */
    protected CompositeSubscription subscriptions9 = new CompositeSubscription();

    //============================================================================================
    // Activity life cycle
    //============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        // Synchronous intent handling comes first, then the async wait that decides the next
        // screen.
        onCodeEntered();
        onNewsOpened();
    }

    @Override
    protected void onDestroy() {
        subscriptions9.clear();
        super.onDestroy();
    }

    //============================================================================================
    // Abstract
    //============================================================================================

    public abstract void onCodeEntered();

    public abstract void onNewsOpened();

    //============================================================================================
    // City / program selection and network error dialog
    //============================================================================================

    public void onSubmit() {
        // Cities take precedence over programs. With neither, nothing is started, but the splash
        // still finishes.
        if (ServicesManager.getInstance().hasCities()) {
            SelectCityActivity.launchManual(this);
        } else if (ServicesManager.getInstance().hasPrograms()) {
            SelectVtmActivity.startRestoringCity(this);
        }

        finish();
    }

    public void runOrderChecks(final NetworkErrorDialog.NetworkErrorListener listener) {
        NetworkErrorDialog dialog = new NetworkErrorDialog();
        dialog.setListener(listener);
        // Not cancelable, so the user must press one of its buttons to continue.
        dialog.setCancelable(false);
        // The third button appears only when onSubmit, reached through onCityOffer, has a city or
        // program screen to open.
        dialog.setShowThirdButton(ServicesManager.getInstance().hasCities()
                || ServicesManager.getInstance().hasPrograms());

        dialog.showSafely(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", SplashActivity.this);
    }
}
