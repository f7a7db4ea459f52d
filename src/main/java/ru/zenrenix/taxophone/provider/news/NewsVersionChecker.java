package ru.zenrenix.taxophone.provider.news;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;

/**
 * Downloads the news list only when the server reports a version higher than the one stored for
 * this key.
 */
public class NewsVersionChecker {

    /**
     * The stored version is advanced only after the list request succeeds with code 0, so a failed
     * download is retried on the next check.
     */
    private JsonObject fetchNews(int version, String tmKey) throws JsonParseException, IllegalStateException {
        Response<JsonObject> newsResponse = TaxophoneApiClient.getInstance().getNews();
        if (newsResponse == null || !newsResponse.isSuccessful()) {
            return null;
        }
        JsonObject newsJson = newsResponse.body();
        if (newsJson == null) {
            return null;
        }
        // A missing "code" field makes get return null and the call throws NullPointerException,
        // which callers must handle.
        if (newsJson.get("code").getAsInt() != 0) {
            return null;
        }
        NewsPreferences.setNewsVersion(version, tmKey);

        return newsJson;
    }

    private JsonObject fetchIfNewer(String tmKey) throws JsonParseException, IllegalStateException {
        Response<JsonObject> newsVersionResponse = TaxophoneApiClient.getInstance().getNewsVersion();
        if (newsVersionResponse == null || !newsVersionResponse.isSuccessful()) {
            return null;
        }
        JsonObject newsVersionJson = newsVersionResponse.body();
        if (newsVersionJson == null) {
            return null;
        }
        if (newsVersionJson.get("code").getAsInt() != 0) {
            return null;
        }
        int version = newsVersionJson.get("data").getAsJsonObject().get("version").getAsInt();
        // Equal versions count as current. With stored 5 and server 5 nothing is fetched; with
        // server 6 it is.
        if (NewsPreferences.getNewsVersion(tmKey) >= version) {
            return null;
        }
        return fetchNews(version, tmKey);
    }

    public JsonObject checkForUpdate(String tmKey) throws JsonParseException, IllegalStateException {
        return fetchIfNewer(tmKey);
    }
}
