/*
 * Coordinates the startup sync for a chosen company. startSync runs four cache checks and an
 * initial-data load together and zips their completion signals into readySubject. Each step
 * returns its own BehaviorSubject, which gets a value at once when the cache is current, or else
 * after a background load. Orders and cars loaded state is kept both as booleans and as subjects,
 * the active order is published through profileSubject, and server time reachability goes to
 * connectionSubject. Background subscriptions share one CompositeSubscription, and stopSync and
 * refresh clear the dependent managers.
 */
package ru.zenrenix.taxophone.provider.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.about.AboutManager;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.info.InfoRepository;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.sources.Validatable.ValidationState;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.provider.sync.appid.AppIdProvider;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class DataSyncManager {
	private static DataSyncManager instance = null;
	/**
	 * Receives one value per startSync call once all five steps have signalled, or an error if the
	 * zip fails. It has no initial value, so subscribers wait for that signal.
	 */
	private BehaviorSubject<Void> readySubject;
	private BehaviorSubject<OrderModel> profileSubject;
	private BehaviorSubject<Boolean> carsLoadedSubject;
	/**
	 * Kept beside carsLoadedSubject so isCarsLoaded can answer synchronously. setCarsLoaded
	 * updates both.
	 */
	private boolean carsLoaded;
	private BehaviorSubject<Boolean> ordersLoadedSubject;
	private boolean ordersLoaded;
	private BehaviorSubject<Boolean> connectionSubject;
	private CompositeSubscription subscriptions = new CompositeSubscription();

	public DataSyncManager() {
		this.readySubject = BehaviorSubject.create();
		this.profileSubject = BehaviorSubject.create();

		// The loaded subjects start at false, so a new subscriber immediately sees the not-loaded
		// state.
		this.carsLoadedSubject = BehaviorSubject.create(false);
		this.carsLoaded = false;

		this.ordersLoadedSubject = BehaviorSubject.create(false);
		this.ordersLoaded = false;
		this.connectionSubject = BehaviorSubject.create();
	}

	public static DataSyncManager getInstance() {
		if (instance == null) {
			instance = new DataSyncManager();
		}
		return instance;
	}

	private void setCarsLoaded(boolean carsLoaded) {
		this.carsLoaded = carsLoaded;
		carsLoadedSubject.onNext(this.carsLoaded);
	}

	/**
	 * Returns true when the installed version code is at least the minimum from InfoRepository,
	 * e.g. code 41 against minimum 40. An equal code also counts as compatible.
	 */
	public static boolean isVersionCompatible(Context context) {
		InfoRepository infoRepository = InfoRepository.getInstance();
		final int minVersion = infoRepository.getMinAndroidVersion();
		int appVersion;
		try {
			appVersion = AppPreferences.getVersionCode(context);
		} catch (PackageManager.NameNotFoundException e) {
			// An unreadable app version counts as compatible
			e.printStackTrace();
			appVersion = minVersion;
		}
		return appVersion >= minVersion;
	}

	private Observable<Void> syncCustomization(final Company company) {
		// A BehaviorSubject keeps the signal even when it is sent before the zip in startSync
		// subscribes, as it is in the cached branch.
		BehaviorSubject<Void> subject = BehaviorSubject.create();
		final InfoRepository infoRepository = InfoRepository.getInstance();
		JsonRecord cachedInfo = infoRepository.getInfo();
		if (InfoRepository.isDifferentFrom(cachedInfo, company)) {
			AppLogger.getInstance().logMessage(
					DataSyncManager.class,
					"shouldUpdateCustomization == true"
			);
			Observable<?> observable =
				infoRepository.loadInfo();

			// Signals once per item the load emits. A load error is only logged and the subject
			// never emits, so the zip in startSync and readySubject also get nothing.
			subscriptions.add(observable
				.subscribeOn(Schedulers.io())
				.subscribe(
					(ignored) -> subject.onNext(null),
					(e) -> AppLogger.getInstance().logError(e)
				));
		} else {
			// Reached when the cached record matches the company. It is marked as cache-checked
			// and written back before signalling.
			cachedInfo.setState(ValidationState.CACHE_CHECKED);
			infoRepository.setInfo(cachedInfo);
			subject.onNext(null);
		}
		return subject;
	}

	private void setOrdersLoaded(boolean ordersLoaded) {
		this.ordersLoaded = ordersLoaded;
		ordersLoadedSubject.onNext(this.ordersLoaded);
	}

	/**
	 * Same cache-or-load pattern as syncCustomization, applied to the current crew info from
	 * CrewManager.
	 */
	private Observable<Void> syncListRequirements(final Company company) {
		BehaviorSubject<Void> subject = BehaviorSubject.create();
		CrewManager crewManager = CrewManager.getInstance();
		CrewInfo crewInfo = crewManager.getCurrentCrew();
		if (CrewManager.isStale(crewInfo, company)) {
			AppLogger.getInstance().logMessage(
					DataSyncManager.class,
					"shouldUpdateListRequirements == true"
			);
			Observable<?> observable =
				crewManager.loadCrew();

			subscriptions.add(observable
				.subscribeOn(Schedulers.io())
				.subscribe(
					(ignored) -> subject.onNext(null),
					(e) -> AppLogger.getInstance().logError(e)
				));
		} else {
			crewInfo.setState(ValidationState.CACHE_CHECKED);
			crewManager.updateCrew(crewInfo);
			subject.onNext(null);
		}
		return subject;
	}

	/**
	 * Same cache-or-load pattern, applied to the crew groups from CrewGroupManager.
	 */
	private Observable<Void> syncCrewTypes(final Company company) {
		BehaviorSubject<Void> subject = BehaviorSubject.create();
		CrewGroupManager crewGroupManager =
			CrewGroupManager.getInstance();
		CrewGroups cachedGroups =
			crewGroupManager.getGroups();
		if (CrewGroupManager.isStale(cachedGroups, company)) {
			AppLogger.getInstance().logMessage(
					DataSyncManager.class,
					"shouldUpdateListCrewTypes == true"
			);
			Observable<CrewGroups> observable =
				crewGroupManager.loadGroups();

			subscriptions.add(observable
				.subscribeOn(Schedulers.io())
				.subscribe(
					(ignored) -> subject.onNext(null),
					(e) -> AppLogger.getInstance().logError(e)
				));
		} else {
			cachedGroups.setState(ValidationState.CACHE_CHECKED);
			crewGroupManager.saveGroups(cachedGroups);
			subject.onNext(null);
		}
		return subject;
	}

	private Observable<Void> syncTaxiCompany(final Company company) {
		BehaviorSubject<Void> subject = BehaviorSubject.create();
		AboutManager aboutManager = AboutManager.getInstance();
		TimedRecord cachedCompany = aboutManager.getAboutFor(company);
		if (AboutManager.isStale(cachedCompany, company)) {
			// This log entry is tagged with TaxiCompanyActivity rather than this class.
			AppLogger.getInstance().logMessage(
					TaxiCompanyActivity.class,
					"shouldUpdateTaxiCompany == true"
			);
			// The about data is fetched by the company's TmKey.
			Observable<?> observable =
				aboutManager.loadAbout(company.getTmKey());

			subscriptions.add(observable
				.subscribeOn(Schedulers.io())
				.subscribe(
					(ignored) -> subject.onNext(null),
					(e) -> AppLogger.getInstance().logError(e)
				));
		} else {
			cachedCompany.setState(ValidationState.CACHE_CHECKED);
			aboutManager.saveAbout(cachedCompany);
			subject.onNext(null);
		}
		return subject;
	}

	/**
	 * Shared teardown for stopSync and refresh. It clears notifications, crew data, payment, crew
	 * cache and the current order.
	 */
	private void clearCaches() {
		PushProvider.getInstance().clearNotifications();
		CrewGroupManager.getInstance().clearInstance();
		CrewManager.getInstance().reset();
		PaymentManager.getInstance().release();
		CrewCache.getInstance().clearInstance();
		ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().clearOrder();
	}

	/**
	 * Without a stored device id, both loaded flags are set and the step signals at once. With
	 * one, checkSession runs on io. A false result signals and is filtered out, so nothing more
	 * loads, while a true result starts three parallel loads whose completions are zipped into
	 * this step's signal.
	 */
	private Observable<Void> loadInitialData() {
		BehaviorSubject<Void> subject = BehaviorSubject.create();
		if (AuthManager.getInstance().hasDeviceId()) {
			Observable<Boolean> observable =
				AuthManager.getInstance().checkSession();

			// If checkSession errors, the outer onErrorReturn swallows it and this step's subject
			// never emits.
			subscriptions.add(observable
				.subscribeOn(Schedulers.io())
				.filter((loggedIn) -> {
					if (!loggedIn) {
						subject.onNext(null);
					}
					return loggedIn;
				})
				.doOnNext((loggedIn) -> {
					Observable<?> settingsObservable =
						SettingsLoader.getInstance().loadSettings();
					Observable<?> carsObservable =
						PaymentManager
						.getInstance().loadOrderStates();
					// Each active order is pushed to profileSubject. Because onErrorReturn sits
					// below doOnNext, the null it produces on failure never reaches
					// profileSubject.
					Observable<OrderModel> profileObservable =
						ru.zenrenix.taxophone.provider.order.OrderManager
						.getInstance().loadActiveOrder();

					// One subject per load, each signalled from finallyDo. A load therefore counts
					// as finished whether it succeeded or failed, and the zip fires once all three
					// are done.
					BehaviorSubject<Void> settingsReady =
						BehaviorSubject.create();
					BehaviorSubject<Void> carsReady =
						BehaviorSubject.create();
					BehaviorSubject<Void> profileReady =
						BehaviorSubject.create();

					Observable
						.zip(
							settingsReady,
							carsReady,
							profileReady,
							(v1, v2, v3) -> null
						)
						.subscribe(
							(v) -> subject.onNext(null),
							(e) -> AppLogger.getInstance().logError(e)
						);

					// PaymentManager.resetAll runs for each settings item. Completion of the
					// settings load is what sets the orders-loaded flag.
					subscriptions.add(settingsObservable
						.subscribeOn(Schedulers.io())
						.doOnNext(
							(settings) ->
								PaymentManager.getInstance().resetAll()
						)
						.finallyDo(() -> {
							// Runs after completion or error, because onErrorReturn sits below
							// finallyDo.
							setOrdersLoaded(true);
							settingsReady.onNext(null);
						})
						.onErrorReturn((e) -> null)
						.subscribe());

					// onErrorReturn turns a failure into one null and completion, so subscribe()
					// with no error handler does not throw.
					subscriptions.add(carsObservable
						.subscribeOn(Schedulers.io())
						.finallyDo(() -> {
							setCarsLoaded(true);
							carsReady.onNext(null);
						})
						.onErrorReturn((e) -> null)
						.subscribe());

					// Like the other two, this stream falls back on error, and finallyDo still
					// marks the profile step as done on failure.
					subscriptions.add(profileObservable
						.subscribeOn(Schedulers.io())
						.finallyDo(() -> profileReady.onNext(null))
						.doOnNext((v) -> profileSubject.onNext(v))
						.onErrorReturn((e) -> null)
						.subscribe());
				})
				.onErrorReturn((e) -> null)
				.subscribe());
		} else {
			// No fetch is made, yet both flags become true so that anything waiting on them can
			// proceed.
			setOrdersLoaded(true);
			setCarsLoaded(true);
			subject.onNext(null);
		}
		return subject;
	}

	public void startSync(final Company company) {
		GeoObject city = ServicesManager.getInstance().getActiveCity();
		// The city and company title are stored for analytics only when an active city is known.
		if (city != null) {
			AnalyticsManager.getInstance().storeValue(
					city.getName(),
					company.getTitle()
			);
		}

		// Each sync call starts its work immediately, before the zip subscribes. Since each
		// returns a BehaviorSubject, an earlier signal is still replayed to the zip.
		Observable<Void> observable =
			Observable.zip(
				syncCrewTypes(company),
				syncListRequirements(company),
				syncCustomization(company),
				syncTaxiCompany(company),
				loadInitialData(),
				(r1, r2, r3, r4, r5) -> null);
		observable
			.cast(Void.class)
			.subscribe(
				(v) -> readySubject.onNext(v),
				(e) -> readySubject.onError(e)
			);

		// Emits true on the main thread when server time is fetched, and false on any error.
		subscriptions.add(TimeSync.getInstance().fetchServerTime()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(it) -> connectionSubject.onNext(true),
				(e) -> connectionSubject.onNext(false)
			));

		// News is loaded in the background with errors swallowed. Its result is not used here.
		subscriptions.add(NewsRepository.getInstance().loadItems()
			.subscribeOn(Schedulers.io())
			.onErrorReturn((it) -> null)
			.subscribe());
	}

	/**
	 * The active order id is cleared before it is saved. Payment and referral data are then reset,
	 * followed by the shared caches.
	 */
	public void stopSync() {
		ru.zenrenix.taxophone.provider.order.OrderManager
			.getInstance().clearActiveOrderId();
		ru.zenrenix.taxophone.provider.order.OrderManager
			.getInstance().saveActiveOrderId();
		PaymentManager
			.getInstance().resetAll();
		ReferralProvider.getInstance().clearAllReferral();
		clearCaches();
	}

	/**
	 * Unlike stopSync, this leaves the active order id and referrals alone. It requests a settings
	 * reload and clears the info and payment caches.
	 */
	public void refresh() {
		SettingsLoader.getInstance().requestReload();
		InfoRepository.getInstance().clear();
		PaymentManager.getInstance().clearCache();
		clearCaches();
	}

	public Observable<Void> getReadyObservable() {
		return readySubject;
	}

	public String	getAppVersion() {
		Context context =
			TaxophoneApplication.getAppContext();
		try {
			// Reads this app's own versionName. A lookup failure becomes a RuntimeException,
			// whereas isVersionCompatible falls back instead.
			return context.getPackageManager().getPackageInfo(
				context.getPackageName(),
				0
			).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
				"Could not get package name: " + e
			);
		}
	}

	public String getAppId() {
		return AppIdProvider.getAppId();
	}

	public BehaviorSubject<OrderModel> getProfileSubject() {
		return profileSubject;
	}

	public BehaviorSubject<Boolean> getCarsLoadedSubject() {
		return carsLoadedSubject;
	}

	public boolean isCarsLoaded() {
		return carsLoaded;
	}

	public BehaviorSubject<Boolean> getOrdersLoadedSubject() {
		return ordersLoadedSubject;
	}

	/**
	 * Emits once, when the client's orders (the profile) have first been loaded.
	 */
	public Observable<Boolean> observeInitialProfileLoading() {
		// The filter drops the initial false from the subject, and take(1) completes after the
		// first true.
		return ordersLoadedSubject.filter(loaded -> loaded).take(1);
	}

	public boolean isOrdersLoaded() {
		return ordersLoaded;
	}

	public BehaviorSubject<Boolean> getConnectionSubject() {
		return connectionSubject;
	}
}
