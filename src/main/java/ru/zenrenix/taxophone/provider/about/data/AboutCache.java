/*
 * Holds a BehaviorSubject seeded at construction with the current taxi info from CacheManager, so
 * a new subscriber receives that value at once. updateAbout replaces the in-memory record and
 * emits it. Persistence goes through saveToDatabase, which is a separate step.
 */
package ru.zenrenix.taxophone.provider.about.data;

import ru.zenrenix.taxophone.provider.cache.CacheManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class AboutCache {
    private BehaviorSubject<TimedRecord> subject;
    private TimedRecord current;

    public AboutCache() {
        subject = BehaviorSubject.create();
        current = CacheManager.getInstance().getCurrentTaxiInfo();

        subject.onNext(current);
    }

    public static void saveToDatabase(TimedRecord timedRecord, String tmKey) {
        // Emits one placeholder item and does the write in its subscriber on the io scheduler, so
        // the caller returns without waiting; failures are logged, not rethrown.
        Observable.just(null)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(o -> {
                    CacheManager.getInstance().putTaxiInfo(timedRecord, tmKey);
                }, e -> AppLogger.getInstance().logError(e));
    }

    public TimedRecord getAboutFor(Company company) {
        // Looks up the record by the company's tm key in CacheManager, not from current or the
        // subject.
        return CacheManager.getInstance().getTaxiInfo(company.getTmKey());
    }

    public BehaviorSubject<TimedRecord> getSubject() {
        return subject;
    }

    public void updateAbout(TimedRecord about) {
        current = about;
        subject.onNext(about);
    }
}
