package ru.zenrenix.taxophone.provider.info.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.info.model.Info;
import ru.zenrenix.taxophone.util.parser.CrewGroupParser;

public class InfoFetcher {

  /**
   * Returns null for a missing body, an unsuccessful response, or a non-zero "code".
   */
  public static Info fetchInfo() throws JsonParseException, IllegalStateException {
    return fetchInfoFromApi();
  }

  private static Info fetchInfoFromApi() throws JsonParseException, IllegalStateException {
    Response<JsonObject> response = TaxophoneApiClient.getInstance().getCustomization();
    if (response != null && response.body() != null && response.isSuccessful()) {
      JsonObject json = response.body();
      // A body with no "code" key throws a NullPointerException here.
      if (json.get("code").getAsInt() == 0) {
        return new CrewGroupParser().parse(json);
      }
    }
    return null;
  }
}
