/*
 * Loads bonus information for the device and keeps the latest result as the current settings. A
 * PublishSubject fires after each background refresh. Both loadSettings and loadNow pass the
 * result through applySettings. It stores the result, calls the referral provider's
 * markReferralUsed and clearPendingCode when the result is non-null, and resets payments once if
 * requestReload was called earlier. Callers subscribe to getUpdates to learn when refresh has
 * finished, then read getSettings.
 */
package ru.zenrenix.taxophone.provider.settings;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import ru.zenrenix.taxophone.provider.bonus.fetch.BonusLoader;
import ru.zenrenix.taxophone.provider.bonus.model.BonusInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.session.AuthManager;

public class SettingsLoader {
    private static SettingsLoader instance;
    private PublishSubject<Void> updates;
    private BonusInfo settings;
    private boolean pendingReload;

    public SettingsLoader() {
        this.updates = PublishSubject.create();
    }

    public static SettingsLoader getInstance() {
        if (instance == null) {
            synchronized (SettingsLoader.class) {
                if (instance == null) {
                    instance = new SettingsLoader();
                }
            }
        }

        return instance;
    }

    private BonusInfo applySettings(BonusInfo loaded) {
        settings = loaded;

        if (loaded != null) {
            ReferralProvider.getInstance().markReferralUsed();
            ReferralProvider.getInstance().clearPendingCode();
        }

        // One-shot flag: it is cleared before the reset, so payments are reset only on the first
        // load after requestReload, even when that load returned null.
        if (pendingReload) {
            pendingReload = false;
            PaymentManager.getInstance().resetAll();
        }
        return loaded;
    }

    public Observable<BonusInfo> loadSettings() {
        AppLogger.getInstance().logDetailedMessage(SettingsLoader.class, "LOADING", "I started");

        // Without a device id, emits a single null instead of calling the loader, so applySettings
        // is skipped and the stored settings stay unchanged.
        if (!AuthManager.getInstance().hasDeviceId()) {
            return Observable.just(null);
        }

        String deviceId = AuthManager.getInstance().getDeviceId();

        // defer postpones the blocking BonusLoader.load until subscription, so it runs on the
        // subscriber's chosen scheduler instead of the caller's thread.
        return Observable.defer(() -> Observable.just(BonusLoader.load(deviceId)))
                .map(this::applySettings);

    }

    /**
     * Loads on the io scheduler and pushes a null onto updates after each result, including the
     * null emitted when there is no device id. Errors are only logged, and nothing is pushed for
     * them.
     */
    public void refresh() {
        getInstance().loadSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(info -> updates.onNext(null), error -> AppLogger.getInstance().logError(error));
    }

    public void loadNow() {
        BonusInfo loaded = BonusLoader.load(AuthManager.getInstance().getDeviceId());
        applySettings(loaded);
    }

    public void requestReload() {
        pendingReload = true;
    }

    public PublishSubject<Void> getUpdates() {
        return updates;
    }

    public BonusInfo getSettings() {
        return settings;
    }

    /**
     * True only once a device id exists and some earlier load has stored non-null settings.
     */
    public boolean isReady() {
        return AuthManager.getInstance().hasDeviceId() && settings != null;
    }
}
