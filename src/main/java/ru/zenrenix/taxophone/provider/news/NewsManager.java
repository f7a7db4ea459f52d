package ru.zenrenix.taxophone.provider.news;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Keeps per-key news in the database and publishes an event on changes after each single-item
 * insert.
 */
public class NewsManager {

    private PublishSubject<Object> changes = PublishSubject.create();
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // Carries the read state of previously stored items over to the new ones and stores them
    private void applyReadFlags(List<NewsItem> oldNews, List<NewsItem> newNews) {
        // Maps item id to read flag. If old items repeat an id, the last one seen wins.
        LongSparseArray<Boolean> readFlags = new LongSparseArray<>();
        for (NewsItem oldNewsItem : oldNews) {
            readFlags.put(oldNewsItem.getId(), oldNewsItem.isRead());
        }
        DatabaseProvider.getInstance().getDatabase().newsDao().applyReadFlags(newNews, readFlags);
    }

    private List<NewsItem> loadNewsByKey(String key) {
        return DatabaseProvider.getInstance().getDatabase().newsDao().getNewsByKey(key);
    }

    private void deleteNewsByKey(String key) {
        DatabaseProvider.getInstance().getDatabase().newsDao().deleteNewsByKey(key);
    }

    private void updateUnreadCount(String key) {
        List<NewsItem> unreadItems = DatabaseProvider.getInstance().getDatabase().newsDao().getNewsByKeyAndReadFlag(key, false);
        NewsPreferences.setUnreadCount(unreadItems.size(), key);
    }

    // Unread news first, then read ones, each sorted by creation time
    public List<NewsItem> getNews(String key) {
        List<NewsItem> unreadItems = DatabaseProvider.getInstance().getDatabase().newsDao().getSortedNewsByKeyAndReadFlag(key, false);
        List<NewsItem> readItems = DatabaseProvider.getInstance().getDatabase().newsDao().getSortedNewsByKeyAndReadFlag(key, true);
        // Unread items come first so they appear at the top. Each group is ordered newest first by
        // the query.
        List<NewsItem> result = new ArrayList<>(readItems.size() + unreadItems.size());
        result.addAll(unreadItems);
        result.addAll(readItems);
        return result;
    }

    public NewsItem getNewsByItemId(Long id, String key) {
        return DatabaseProvider.getInstance().getDatabase().newsDao().getNewsByItemId(id, key);
    }

    public PublishSubject<Object> getChanges() {
        return changes;
    }

    /**
     * Replaces all stored news for the key on the io scheduler, keeping the read flag of items
     * whose id was already stored.
     */
    public void saveNews(final List<NewsItem> newsItems, final String key) {
        Subscription subscription = Observable.just(newsItems)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        processNews((List<NewsItem>) o);
                    }

                    // Old items are loaded before the delete so their read flags survive it. The
                    // unread count is recomputed from the table only after the new items are
                    // inserted.
                    public void processNews(List<NewsItem> newsItems) {
                        List<NewsItem> oldNews = loadNewsByKey(key);
                        deleteNewsByKey(key);
                        applyReadFlags(oldNews, newsItems);
                        updateUnreadCount(key);
                    }
                });
        subscriptions.add(subscription);
    }


    /**
     * An item already stored as read becomes unread again and raises the unread counter by one. A
     * stored unread item is updated without touching the counter. A new item always adds one.
     */
    public synchronized void upsertNews(NewsItem newsItem) {
        Subscription subscription = Observable.just(newsItem)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(
                        (news) -> {
                            // The item's link is used as the storage key, the same value stored in
                            // the VtmKey column.
                            String key = newsItem.getLink();
                            NewsItem existingNews = DatabaseProvider.getInstance().getDatabase().newsDao().getNewsByItemId(newsItem.getId(), key);
                            if (existingNews != null) {
                                if (existingNews.isRead()) {
                                    NewsPreferences.incrementUnreadCount(key);
                                    existingNews.setRead(false);
                                }
                                existingNews.setTitle(newsItem.getTitle());
                                existingNews.setText(newsItem.getText());
                                // insertNews schedules its own io work, so this write lands after
                                // this callback returns, not inside it.
                                insertNews(existingNews);
                            } else {
                                NewsPreferences.incrementUnreadCount(key);
                                insertNews(newsItem);
                            }
                        },
                        (error) -> {
                            AppLogger.getInstance().logError(error);
                        }
                );
        subscriptions.add(subscription);
    }

    /**
     * Writes one item asynchronously and then signals subscribers of getChanges. Errors are
     * dropped silently.
     */
    public void insertNews(NewsItem newsItem) {
        Subscription subscription = Observable.just(newsItem)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        insertItem((NewsItem) o);
                    }

                    public void insertItem(NewsItem newsItem) {
                        DatabaseProvider.getInstance().getDatabase().newsDao().insertNews(newsItem);
                        changes.onNext(new Object());
                    }
                });
        subscriptions.add(subscription);
    }

}
