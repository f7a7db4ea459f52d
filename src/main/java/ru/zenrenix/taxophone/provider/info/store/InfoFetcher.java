/*
 * Synchronously requests the customization document from the API and parses it with
 * CrewGroupParser.parseTariff. A null response, an empty body, an unsuccessful status or any
 * "code" other than 0 yields null instead of a record.
 */
package ru.zenrenix.taxophone.provider.info.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.json.CrewGroupParser;

public class InfoFetcher {

  public static JsonRecord fetchInfo() throws JsonParseException, IllegalStateException {
    return fetchInfoFromApi();
  }

  private static JsonRecord fetchInfoFromApi() throws JsonParseException, IllegalStateException {
    Response<JsonObject> response = TaxophoneApiClient.getInstance().getCustomization();
    if (response != null && response.body() != null && response.isSuccessful()) {
      JsonObject json = response.body();
      // The body carries its own result code, and only 0 counts as success even when the HTTP call
      // succeeded.
      if (json.get("code").getAsInt() == 0) {
        return new CrewGroupParser().parseTariff(json);
      }
    }
    return null;
  }
}
