/*
 * Gives one shared access point for a company's about record. It owns an AboutCache and exposes
 * that cache's BehaviorSubject, so each subscriber receives the latest TimedRecord. loadAbout
 * waits until it is subscribed to fetch the record over the network. It then marks the record
 * NETWORK_VALID, has it written to the database off the calling thread and pushes it to the
 * subject. getAboutFor reads the stored record for a company key instead, and the about-text
 * methods read app-level text that has nothing to do with any company.
 */
package ru.zenrenix.taxophone.provider.about;

import android.text.TextUtils;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.about.data.AboutApp;
import ru.zenrenix.taxophone.provider.about.data.AboutCache;
import ru.zenrenix.taxophone.provider.about.data.AboutLoader;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.subjects.BehaviorSubject;

public class AboutManager {

    private static AboutManager instance;

    private AboutCache cache = new AboutCache();
    /**
     * This is the same subject that the cache emits on, so records passed to saveAbout or loaded
     * by loadAbout reach everyone holding getSubject.
     */
    private BehaviorSubject<TimedRecord> subject = cache.getSubject();

    private AboutManager() {

    }

    public static AboutManager getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (AboutManager.class) {
                if (instance == null) {
                    instance = new AboutManager();
                }
            }
        }
        return instance;
    }

    public static boolean isStale(TimedRecord aboutInfo, Company currentCompany) {
        // A record is stale when it is absent or when its timestamp differs in either direction
        // from the company's taxi info timestamp; for example 100 against 120 is stale and 120
        // against 120 is not.
        return aboutInfo == null || aboutInfo.getTimestamp() != currentCompany.getTaxiInfoTimestamp();
    }


    public TimedRecord getAboutFor(Company company) {
        return cache.getAboutFor(company);
    }

    /**
     * Loads about for specified company, and then returns it.
     *
     * @param tmKey company key
     */
    public Observable<TimedRecord> loadAbout(String tmKey) {
        AppLogger.getInstance().logDetailedMessage(AboutManager.class, "LOADING", "I started");

        // defer puts off the blocking fetch until subscription, so each subscriber triggers its
        // own request; a null result turns into an IOException error and skips the save and
        // publish steps.
        return Observable.defer(() -> Observable.just(AboutLoader.fetchAbout(tmKey)))
                .doOnNext(timedRecord -> {
                    if (timedRecord == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }

                    timedRecord.setState(Validatable.ValidationState.NETWORK_VALID);

                    // The save runs on the io scheduler and does not block, and the record is
                    // emitted to subscribers right after.
                    AboutCache.saveToDatabase(timedRecord, tmKey);
                    cache.updateAbout(timedRecord);
                });
    }

    public void saveAbout(TimedRecord timedAbout) {
        cache.updateAbout(timedAbout);
    }

    public String getAboutText() {
        return AboutApp.getAboutText();
    }

    public boolean hasAboutText() {
        return !TextUtils.isEmpty(AboutApp.getAboutText());
    }

    public BehaviorSubject<TimedRecord> getSubject() {
        return subject;
    }
}
