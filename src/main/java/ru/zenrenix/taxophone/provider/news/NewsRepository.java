/*
 * Process-wide news store that joins a remote update check (NewsVersionChecker), a parser
 * (NewsParser) and local storage (NewsManager). loadItems asks the server for the selected
 * program's news, parses the response, stores it and emits the list. getItem and getItems read
 * stored items for a key, and getUpdates hands out the storage's change stream. The loading flag
 * and the session id/key are plain fields that callers set and read; nothing else here changes
 * them.
 */
package ru.zenrenix.taxophone.provider.news;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

import rx.Observable;
import rx.subjects.PublishSubject;

public class NewsRepository
{
    private static NewsRepository instance;
    private NewsVersionChecker remoteSource;
    private NewsManager itemDao;
    private NewsParser mapper;
    /**
     * Only changed through setLoading; loadItems neither sets nor clears it.
     */
    private boolean loading;
    /**
     * Session id and key stay null until setSession is called.
     */
    private Long sessionId;
    private String sessionKey;

    private NewsRepository()
    {
        remoteSource = new NewsVersionChecker();
        itemDao = new NewsManager();
        mapper = new NewsParser();
    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * threads that both saw null from each creating a repository.
     */
    public static NewsRepository getInstance()
    {
        if (instance == null)
        {
            synchronized (NewsRepository.class)
            {
                if (instance == null)
                {
                    instance = new NewsRepository();
                }
            }
        }

        return instance;
    }

    /**
     * Converts a push-message field map into a NewsItem without storing it; saving takes a
     * separate saveItem call.
     */
    public NewsItem mapItem(Map<String, String> newMessagesInfo)
    {
        return mapper.parseNewsFromMap(newMessagesInfo);
    }

    public Observable<NewsItem> getItem(Long itemId, String key)
    {
        // The lookup is deferred until subscription. A missing item is reported as an IOException
        // error instead of an empty stream.
        return Observable.defer(() ->
        {
            NewsItem item = itemDao.getNewsByItemId(itemId,key);

            if (item != null)
            {
                return Observable.just(item);
            }
            else
            {
                return Observable.error(new IOException());
            }
        });
    }

    public Observable<List<NewsItem>> getItems(String key)
    {
        // The query runs on each subscription, not when this method is called.
        return Observable.defer(() -> Observable.just(itemDao.getNews(key)));
    }

    /**
     * Writes are serialized on this instance; reads are not.
     */
    public synchronized void saveItem(NewsItem item)
    {
        itemDao.upsertNews(item);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public long toTimestamp(String k)
    {
        return NewsPreferences.getUnreadCount(k);
    }

    public Observable<List<NewsItem>> loadItems()
    {
        // The key is read now, at call time; the deferred request below uses that value even if
        // the selection changes before subscription.
        AppLogger.getInstance().logDetailedMessage(NewsRepository.class, "LOADING", "I started");

        String key = ServicesManager.getInstance().getSelectedProgramKey();



        return Observable.defer(() ->
        {

            // checkForUpdate runs on each subscription, synchronously inside just().
            return Observable.just(remoteSource.checkForUpdate(key))
                    .map(response ->
                    {
                        List<NewsItem> items = mapper.parseNewsList(response, key);

                        // Only non-null parse results are stored, but a null is still passed on to
                        // subscribers.
                        if (items != null)
                        {
                            // Saved under the key captured at call time, the same one the update
                            // check and the parse used.
                            itemDao.saveNews(items,key);
                        }

                        return items;
                    });
        });
    }

    public void setSession(Long sessionId, String sessionKey) {
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
    }

    public void removeItem(NewsItem item)
    {
        itemDao.insertNews(item);
    }

    public PublishSubject<Object> getUpdates()
    {
        // A PublishSubject delivers only events that happen after subscription, so a subscriber
        // must subscribe before the change it wants to see.
        return itemDao.getChanges();
    }

    public void clearKey(String k) {
        NewsPreferences.decrementUnreadCount(k);
    }

    public Long getSessionId()
    {
        return sessionId;
    }

    public String getSessionKey()
    {
        return sessionKey;
    }

    public boolean isLoading() {
        return loading;
    }
}
