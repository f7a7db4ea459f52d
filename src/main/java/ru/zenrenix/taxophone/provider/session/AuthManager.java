/*
 * Wraps a PhoneAuth client and a ResendTimer in one shared instance that exposes sign-in steps as
 * deferred RxJava observables, plus getters over AuthStorage and AuthConfig. checkSession sends a
 * code for the stored phone and, when that emits false, falls back to changePassword with the
 * stored values. register and changePassword both re-register the push token in the background
 * after the request. The loading flag is plain state that callers set and read.
 */
package ru.zenrenix.taxophone.provider.session;

import android.text.TextUtils;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.auth.PhoneAuth;
import ru.zenrenix.taxophone.provider.auth.ResendTimer;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthConfig;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.schedulers.Schedulers;

public class AuthManager {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static AuthManager instance;
	private PhoneAuth apiClient;
	private ResendTimer storage;
	private boolean loading;

	private AuthManager() {
		apiClient = new PhoneAuth();
		storage = new ResendTimer();
	}

	/**
	 * Maps a numeric result code to a localized string. 100 gives the network error text, and 101
	 * to 103 each get their own message. Any other code, e.g. 7, keeps the generic auth error
	 * assigned first.
	 */
	private String getErrorMessage(int type) {
		String errorMessage = TaxophoneApplication.getAppContext().getString(
				R.string.activity_end_auth_error
		);
		switch (type) {
			case 101:
				errorMessage = TaxophoneApplication.getAppContext().getString(
					R.string.activity_end_auth_error_101
				);
				break;
			case 102:
				errorMessage = TaxophoneApplication.getAppContext().getString(
					R.string.activity_end_auth_error_102
				);
				break;
			case 103:
				errorMessage = TaxophoneApplication.getAppContext().getString(
					R.string.activity_end_auth_error_103
				);
				break;
			case 100:
				errorMessage = TaxophoneApplication.getAppContext().getString(
					R.string.dialog_network_error_msg
				);
				break;
		}

		return errorMessage;
	}

	/**
	 * The null check is repeated inside the lock so that two first callers still create only one
	 * instance, while later calls skip the lock.
	 */
	public static AuthManager getInstance() {
		if (instance == null) {
			synchronized (AuthManager.class) {
				if (instance == null) {
					instance = new AuthManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Deferred so that the stored phone and value are read when the observable is subscribed, not
	 * when it is built.
	 */
	private Observable<Boolean> autoLogin() {
		return Observable.defer(
			() -> changePassword(getLogin(), getPassword())
		);
	}

	private int getStoredVersion() {
		return AuthConfig.getPrivacyPolicyVersion();
	}

	/**
	 * While the resend timer reports waiting, this errors with AuthException and confirmCode is
	 * never called. A true confirmation stores the request time, and false passes through
	 * unchanged.
	 */
	public Observable<Boolean> login(String code, String phone) {
		return Observable
			.defer(() -> storage.isWaiting())
			.flatMap((isWaiting) -> {
				if (isWaiting) {
					throw new ResendTimer.AuthException();
				} else {
					return apiClient.confirmCode(phone, code);
				}
			})
			.doOnNext((success) -> {
				if (success) {
					storage.saveRequestTime();
				}
			});
	}

	public Observable<Boolean> register(String code, String phone,
										String password) {
		// Read once when register is called, before the login request runs, so the push unregister
		// below uses that earlier value.
		final String phoneId = getDeviceId();

		return Observable
			.defer(() -> apiClient.login(code, phone, password))
			.map((Integer result) -> {
				// Only 0 counts as success. Any other code becomes an IOException error whose text
				// comes from getErrorMessage, e.g. 102 gives activity_end_auth_error_102, so
				// doOnNext runs only on success.
				final boolean success = (result == 0);
				if (!success) {
					throw OnErrorThrowable.from(
						new IOException(getErrorMessage(result))
					);
				}
				return true;
			})
			.doOnNext((ignored) -> PushProvider.getInstance()
				.unregisterDevice(phoneId)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap((v) ->
					PushProvider.getInstance().registerStoredToken()
				)
				.subscribe(
					(v) -> { },
					(e) -> AppLogger.getInstance().logError(e)
				));
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public Observable<Boolean> checkSession() {
		AppLogger.getInstance().logDetailedMessage(
			AuthManager.class, "LOADING",
			"I started");
		// The login is captured when checkSession is called, not when the returned observable is
		// subscribed.
		final String login = getLogin();
		return Observable.defer(() ->
			apiClient.sendAuthCode(login)
			.flatMap((sendSuccess) -> {
				// A false from sendAuthCode makes the result whatever autoLogin emits, while true
				// is passed on directly.
				if (!sendSuccess) {
					return autoLogin();
				}
				return Observable.just(true);
			}));
	}

	/**
	 * Unlike register, a nonzero result becomes false rather than an error, so the push
	 * re-registration in doOnNext runs for both true and false.
	 */
	public Observable<Boolean> changePassword(String phone, String pass) {
		final String phoneId = getDeviceId();

		return Observable
			.defer(() -> apiClient.loginWithCall(phone, pass))
			.map((Integer result) -> result == 0)
			.doOnNext((ignored) ->
				PushProvider.getInstance()
				.unregisterDevice(phoneId)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap((v) ->
					PushProvider.getInstance().registerStoredToken()
				)
				.subscribe(
					(v) -> { },
					(e) -> AppLogger.getInstance().logError(e)
				));
	}

	public String getStoredLogin() {
		return storage.getRemainingTime();
	}

	public String getDeviceId() {
		return AuthStorage.getAuthToken();
	}

	public String getLogin() {
		return AuthStorage.getPhoneNumber();
	}

	public String getPassword() {
		return AuthStorage.getUserName();
	}

	public boolean hasDeviceId() {
		return !TextUtils.isEmpty(getDeviceId());
	}

	public String getAuthKey() {
		return AuthConfig.getPhoneMask();
	}

	/**
	 * True only when no device id is stored and the config forces registration.
	 */
	public boolean needsRegistration() {
		return !hasDeviceId() && AuthConfig.isForcedRegistration();
	}

	public boolean needsLogin() {
		return !AuthConfig.isFastAuthVerifyDisabled();
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isAuthenticated() {
		return AuthConfig.isUseCallForAuthCode();
	}

	public boolean hasCredentialsChanged() {
		// Compares the version saved in AuthStorage with the one in AuthConfig. After
		// storeCurrentVersion copies the config value over, this returns false until the config
		// value changes.
		return AuthStorage.getPrivacyPolicyVersion() != getStoredVersion();
	}

	public void storeCurrentVersion() {
		AuthStorage.setPrivacyPolicyVersion(getStoredVersion());
	}
}
