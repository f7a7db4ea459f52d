package ru.zenrenix.taxophone.provider.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;

/**
 * Builds news items from the JSON list response or from a push payload map.
 */
public class NewsParser {

    /**
     * Items with a missing, null or non-numeric field or a bad date are logged and skipped as null
     * instead of failing the whole list.
     */
    private NewsItem parseNewsItem(JsonObject newsJson, String tmKey) {
        // The time is expected as fourteen digits, for example 20240131235959 for year, month,
        // day, hour, minute, second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            long id = newsJson.get("id").getAsLong();
            String header = newsJson.get("header").getAsString();
            String body = newsJson.get("body").getAsString();
            String createTimeString = newsJson.get("create_time").getAsString();
            Date createTime = dateFormat.parse(createTimeString);

            NewsItem newsItem = new NewsItem(id, header, body, createTime, tmKey);
            return newsItem;
        } catch(JsonParseException | IllegalStateException | ParseException | NullPointerException
                | UnsupportedOperationException | NumberFormatException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    private boolean hasRequiredFields(Map<String,String> fcmPayload) {
        String[] keys = new String[] { "news_id", "header", "body", "create_time", "tm_key" };
        for(String key : keys) {
            if (!fcmPayload.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on a null input or a malformed envelope, and an empty list when the news array
     * is empty.
     */
    public List<NewsItem> parseNewsList(JsonObject newsJson, String tmKey) {
        if (newsJson == null) {
            return null;
        }
        try {
            List<NewsItem> news = new ArrayList<>();
            JsonObject dataJson = newsJson.get("data").getAsJsonObject();
            JsonArray items = dataJson.get("news").getAsJsonArray();
            for (int i = 0; i < items.size(); ++i) {
                JsonObject item = items.get(i).getAsJsonObject();
                NewsItem newsItem = parseNewsItem(item, tmKey);
                if (newsItem != null) {
                    news.add(newsItem);
                }
            }
            return news;
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            AppLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Returns null if any required key is absent or the date does not parse. A non-numeric news_id
     * throws NumberFormatException from Long.valueOf.
     */
    public NewsItem parseNewsFromMap(Map<String, String> fcmPayload) {
        if (!hasRequiredFields(fcmPayload)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        Long id = Long.valueOf(fcmPayload.get("news_id"));
        String header = fcmPayload.get("header");
        String body = fcmPayload.get("body");
        Date createTime;
        try {
            String createTimeString = fcmPayload.get("create_time");
            createTime = dateFormat.parse(createTimeString);
        } catch (ParseException e) {
            return null;
        }
        String tmKey = fcmPayload.get("tm_key");

        NewsItem newsItem = new NewsItem(id, header, body, createTime, tmKey);
        return newsItem;
    }
}
