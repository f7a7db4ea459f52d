/*
 * Entry point for a tapped push notification. It stores the push payload and its action in
 * PushProvider and, if services are not loaded yet, starts InitialActivity first. It then waits
 * for the data sync to be ready and for the permission requests before routing by the stored push.
 * Network errors open the retry dialog, and this activity handles the dialog's buttons the same
 * way InitialActivity does.
 */
package ru.zenrenix.taxophone.view.activities.load;

import java.util.HashMap;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PushActivity extends SplashActivity implements NetworkErrorDialog.NetworkErrorListener {

    @Override
    public void onCodeEntered() {
        // The intent must carry a String-to-String HashMap under this key. Its "type" entry
        // becomes the action passed to PushProvider.
        HashMap<String, String> pushData = (HashMap<String, String>) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");

        String action = pushData.get("type");

        PushProvider.getInstance().setPushData(pushData);
        PushProvider.getInstance().setAction(action);

        // With services not yet loaded, the full initial flow runs first; this screen stays
        // behind it and routes once onNewsOpened sees the sync ready.
        if (ServicesManager.getInstance().isNotLoaded()) {
            InitialActivity.start(this);
        }
    }

    @Override
    public void onNewsOpened() {
        // Waits for both the data sync and the permission requests before moving on
        Subscription servicesSubscription = DataSyncManager.getInstance().getReadyObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .mergeWith(requestAllPermissions())
                .buffer(2)
                .subscribe(obj -> onCancel(), error -> {
                    // Every error, including a server time error, is logged and opens the retry
                    // dialog.
                    AppLogger.getInstance().logError(error);
                    runOrderChecks(this);
                });

        // Held so SplashActivity.onDestroy unsubscribes it.
        subscriptions9.add(servicesSubscription);
    }

    /**
     * The checks run in order and the first match wins. For example, a push that is both stale and
     * needs a login goes to MainActivity. The splash finishes after any branch.
     */
    public void onCancel() {
        if (PushProvider.getInstance().isStaleOrderState()) {
            MainActivity.start(this);
        } else if (PushProvider.getInstance().isNeedAuthAction()) {
            AuthActivity.start(this);
        } else if (PushProvider.getInstance().handleReferralCode()) {
            ReferralCodeSharingActivity.launch(this);
        } else if (PushProvider.getInstance().handleClientNews()) {
            NewsActivity.openNewsFromPush(this);
        } else {
            onAddressSelected();
        }

        finish();
    }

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

    /**
     * Fallback route by order state. An active order, checked first, opens crew selection. A
     * completed order opens the finish screen. Anything else opens the main screen.
     */
    public void onAddressSelected() {
        if (OrderManager.getInstance().isActiveOrder()) {
            SelectCrewActivity.start(this);
        } else if (OrderManager.getInstance().isCompletedOrder()) {
            FinishOrderActivity.start(this);
        } else {
            MainActivity.start(this);
        }
    }
}
