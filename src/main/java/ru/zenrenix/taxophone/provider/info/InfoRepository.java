/*
 * Process-wide access to the server options record (a JsonRecord). Reads go through an InfoCache,
 * which lazily loads the stored copy, and the typed getters fall back to fixed defaults when no
 * record exists. loadInfo builds a deferred fetch that calls InfoFetcher on each subscription,
 * persists the result in the background and pushes it into the cache. The cache's BehaviorSubject
 * then emits the record to subscribers of getInfoSubject.
 */
package ru.zenrenix.taxophone.provider.info;

import java.io.IOException;
import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.info.store.InfoCache;
import ru.zenrenix.taxophone.provider.info.store.InfoFetcher;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.subjects.BehaviorSubject;

public class InfoRepository {

  private static InfoRepository instance = null;

  private InfoCache store;
  private BehaviorSubject<JsonRecord> infoSubject;

  private InfoRepository() {
    store = new InfoCache();
    infoSubject = store.getSubject();
  }

  /**
   * Creates the instance on first call, checking again inside the class lock so that two first
   * callers do not each build one.
   */
  public static InfoRepository getInstance() {
    if (instance == null) {
      synchronized (InfoRepository.class) {
        if (instance == null) {
          instance = new InfoRepository();
        }
      }
    }
    return instance;
  }

  /**
   * Each typed getter returns a fixed fallback when no record is loaded (null, a new empty list,
   * 0, 0L, 0.0 or false); otherwise the record decides.
   */
  public String getString(String key) {
    return store.getInfo() == null ? null : store.getInfo().getString(key);
  }

  public ArrayList<String> getStringList(String key) {
    return store.getInfo() == null ? new ArrayList<>() : store.getInfo().getStringList(key);
  }

  public int getInt(String key) {
    return store.getInfo() == null ? 0 : store.getInfo().getInt(key);
  }

  public long getLong(String key) {
    return store.getInfo() == null ? 0L : store.getInfo().getLong(key);
  }

  public double getDouble(String key) {
    return store.getInfo() == null ? 0.0 : store.getInfo().getDouble(key);
  }

  public boolean getBoolean(String key) {
    return store.getInfo() == null ? false : store.getInfo().getBoolean(key);
  }

  public JsonRecord getInfo() {
    return store.getInfo();
  }

  public void setInfo(JsonRecord info) {
    store.setInfo(info);
  }

  public BehaviorSubject<JsonRecord> getInfoSubject() {
    return infoSubject;
  }

  public void clear() {
    store.clear();
  }

  public static boolean isDifferentFrom(JsonRecord info, Company company) {
    // True when there is no record, or when its owner id, which InfoDeserializer fills from the
    // stored "timestamp", differs from the company's options timestamp.
    return info == null || info.getOwnerId() != company.getOptionsTimestamp();
  }

  public Observable<JsonRecord> loadInfo() {
    // The log line is written as soon as loadInfo is called, but defer holds back the network
    // fetch until subscription, so each subscriber triggers its own request.
    AppLogger.getInstance().logDetailedMessage(InfoRepository.class, "LOADING", "I started");

    return Observable.defer(() -> Observable.just(InfoFetcher.fetchInfo()))
      .doOnNext(info -> {
        // A failed fetch or a non-zero code yields null, which becomes an IOException error, so
        // nothing is saved or emitted.
        if (info == null) {
          throw OnErrorThrowable.from(new IOException());
        }

        info.setState(Validatable.ValidationState.NETWORK_VALID);
        InfoCache.saveInfo(info);
        store.setInfo(info);
      });
  }

  /**
   * Returns the minimum Android version.
   */
  public int getMinAndroidVersion() {
    return store.getInfo().getInt("min_android_version");
  }
}
