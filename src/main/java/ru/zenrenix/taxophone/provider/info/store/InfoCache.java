package ru.zenrenix.taxophone.provider.info.store;

import ru.zenrenix.taxophone.provider.cache.CacheManager;
import ru.zenrenix.taxophone.provider.info.model.Info;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * In-memory info backed by CacheManager, with a subject that replays the latest value.
 */
public class InfoCache {

  private BehaviorSubject<Info> subject;
  private Info info;

  public InfoCache() {
    subject = BehaviorSubject.create();
    info = CacheManager.getInstance().getCurrentInfo();
    // Emits even when the cache is empty, so subscribers may receive null first.
    subject.onNext(info);
  }

  public static void saveInfo(final Info info) {
    // The write runs on the io scheduler; errors are only logged.
    Observable.just(null)
      .subscribeOn(Schedulers.immediate())
      .observeOn(Schedulers.io())
      .subscribe(o -> CacheManager.getInstance().putInfo(info),
        e -> AppLogger.getInstance().logError(e));
  }

  public BehaviorSubject<Info> getSubject() {
    return subject;
  }

  public Info getInfo() {
    // A null value is retried against the disk cache on every read.
    if (info == null) {
      info = CacheManager.getInstance().getCurrentInfo();
    }
    return info;
  }

  public void setInfo(Info info) {
    this.info = info;
    subject.onNext(this.info);
  }

  /**
   * Clears the whole CacheManager, not only the info, and does not notify the subject.
   */
  public void clear() {
    CacheManager.getInstance().clear();
    info = null;
  }
}
