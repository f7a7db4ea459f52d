package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import org.junit.Test;

import retrofit2.Response;
import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TaxophoneApiClientTest extends AppTestBase {

    private static final String PHONE = "+79123456789";

    /** The app's own client, as the program builds it, over HTTPS: server time, the group and a sign-in code. */
    @Test
    public void serverTimeGroupAndSignInCodeRoundTrip() {
        TaxophoneApiClient client = TaxophoneApiClient.getInstance();
        Response<JsonObject> time = client.getServerTime();
        assertTrue(time.raw().request().url().isHttps());
        assertTrue(data(time).get("server_time").getAsString().matches("\\d{14}"));

        String groupKey = TaxophoneApplication.getInstance().getString(R.string.virtual_services_list_key);
        assertEquals(2, data(client.getVtmGroup(groupKey)).getAsJsonObject("group").getAsJsonArray("tm_keys").size());

        assertEquals(0, client.startAuth("Anna", PHONE).body().get("code").getAsInt());
        Response<JsonObject> wrong = client.finishAuth("app-id", PHONE, "wrong");
        assertEquals(101, wrong.body().get("code").getAsInt());
        JsonObject signedIn = data(client.finishAuth("app-id", PHONE, TaxiServerStub.authCode(PHONE)));
        assertEquals(TaxiServerStub.tokenOf(PHONE), signedIn.get("auth_token").getAsString());
    }

    private static JsonObject data(Response<JsonObject> response) {
        assertEquals(0, response.body().get("code").getAsInt());
        return response.body().getAsJsonObject("data");
    }
}
