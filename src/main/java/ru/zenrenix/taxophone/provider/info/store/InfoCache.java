/*
 * Holds the current options record in memory, backed by CacheManager for storage, and republishes
 * every setInfo through a BehaviorSubject so late subscribers still get the latest value.
 */
package ru.zenrenix.taxophone.provider.info.store;

import ru.zenrenix.taxophone.provider.cache.CacheManager;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class InfoCache {

  private BehaviorSubject<JsonRecord> subject;
  private JsonRecord info;

  public InfoCache() {
    subject = BehaviorSubject.create();
    info = CacheManager.getInstance().getCurrentOptions();
    // Seeds the subject with the stored record at construction, even when that record is null.
    subject.onNext(info);
  }

  /**
   * Writes to CacheManager on the io scheduler and returns at once; failures are only logged.
   */
  public static void saveInfo(final JsonRecord info) {
    Observable.just(null)
      .subscribeOn(Schedulers.immediate())
      .observeOn(Schedulers.io())
      .subscribe(o -> CacheManager.getInstance().saveOptions(info),
        e -> AppLogger.getInstance().logError(e));
  }

  public BehaviorSubject<JsonRecord> getSubject() {
    return subject;
  }

  public JsonRecord getInfo() {
    if (info == null) {
      info = CacheManager.getInstance().getCurrentOptions();
    }
    return info;
  }

  public void setInfo(JsonRecord info) {
    this.info = info;
    subject.onNext(this.info);
  }

  public void clear() {
    // Calls CacheManager.clear() rather than dropping only the options, and emits nothing, so
    // subscribers keep the old value until the next setInfo.
    CacheManager.getInstance().clear();
    info = null;
  }
}
