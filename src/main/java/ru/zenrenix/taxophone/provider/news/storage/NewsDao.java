package ru.zenrenix.taxophone.provider.news.storage;

import android.support.v4.util.LongSparseArray;

import java.util.List;

import ru.zenrenix.taxophone.provider.news.model.NewsItem;

public abstract class NewsDao {

    public abstract List<NewsItem> getNewsByKey(String key);

    public abstract List<NewsItem> getNewsByKeyAndReadFlag(String key, boolean wasRead);

    public abstract NewsItem getNewsByItemId(Long itemId, String key);

    // Restores the stored read flag of each item by its id, then inserts it
    public void applyReadFlags(List<NewsItem> news, LongSparseArray<Boolean> readFlags) {
        for(NewsItem item : news) {
            Boolean readFlag = readFlags.get(item.getId(), null);
            if(readFlag != null) {
                item.setRead(readFlag.booleanValue());
            }
            insertNews(item);
        }
    }

    public abstract void insertNews(NewsItem... news);

    public abstract List<NewsItem> getSortedNewsByKeyAndReadFlag(String key, boolean wasRead);

    public abstract void deleteNewsByKey(String key);
}
