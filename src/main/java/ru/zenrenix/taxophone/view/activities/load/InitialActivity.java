/*
 * Startup splash screen. It handles an incoming referral intent, then waits for both the service
 * list load and the permission requests. After that it routes to city selection, program selection
 * or the main screen. As the network error listener, a retry starts the wait again, the neutral
 * button closes the screen, and the city-offer button uses SplashActivity.onSubmit.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InitialActivity extends SplashActivity implements NetworkErrorDialog.NetworkErrorListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCodeEntered() {
        // SplashActivity.onCreate calls this before onNewsOpened, so the referral intent is
        // handled before loading starts.
        ReferralProvider.getInstance().handleIntent(getIntent());
    }

    @Override
    public void onNewsOpened() {
        // Waits for both the services load and the permission requests before moving on
        Subscription servicesSubscription = ServicesManager.getInstance().loadServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .mergeWith(requestAllPermissions())
                .buffer(2)
                .subscribe(obj -> onCancel(), error -> {
                    // buffer(2) collects the two emissions, one from the load and one from the
                    // permission signal, into a single list so onCancel runs once after both. A
                    // server time error ends the wait silently, with no log and no dialog. Any
                    // other error is logged and opens the retry dialog with this activity as its
                    // listener.
                    if (!(error instanceof TimeSync.ServerTimeException)) {
                        AppLogger.getInstance().logError(error);
                        runOrderChecks(this);
                    }
                });

        // Kept in subscriptions9 so SplashActivity.onDestroy unsubscribes it. Each retry adds one
        // more.
        subscriptions9.add(servicesSubscription);
    }

    /**
     * City choice is checked before program choice. Only when neither is needed does it start the
     * data sync for the selected program and open the main screen. The splash finishes in every
     * branch.
     */
    public void onCancel() {
        if (ServicesManager.getInstance().needsCityChoice()) {
            SelectCityActivity.launchManual(this);
        } else if (ServicesManager.getInstance().needsProgramChoice()) {
            SelectVtmActivity.startResetFlag(this);
        } else {
            Company program = ServicesManager.getInstance().getSelectedProgram();

            DataSyncManager.getInstance().startSync(program);
            MainActivity.start(this);
        }

        finish();
    }

    /**
     * A retry starts a fresh load-and-permission wait through the same path as the first attempt.
     */
    @Override
    public void onRetry() {
        onNewsOpened();
    }

    @Override
    public void onNeutral() {
        finish();
    }

    @Override
    public void onCityOffer() {
        super.onSubmit();
    }
}
