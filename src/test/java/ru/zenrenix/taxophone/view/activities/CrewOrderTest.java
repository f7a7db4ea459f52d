package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderDialog;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrewOrderTest extends AppTestBase {

    @Test
    public void chosenCrewIsFollowedToTheFinish() {
        Activity main = signIn(openMain());
        // TEMP: the draft is set directly until the main screen's "find crew" lands
        AddressItem a = new AddressItem();
        a.setAddress("Nevsky Prospekt, 28");
        a.setLatitude(59.9357);
        a.setLongitude(30.3259);
        OrderManager.getInstance().setAddress(0, a);
        CrewCache.getInstance().loadOrderCrews().toBlocking().first();
        Activity crew = start(new Intent(main, SelectCrewActivity.class));

        View list = crew.findViewById(R.id.select_crew_available_crews_recycler_view);
        View item = waitFor(() -> find(list, "white Renault Logan (T110TT78)"));
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        long id = waitFor(TaxiServerStub::lastOrderId);
        assertEquals(110, TaxiServerStub.requests("create_order").get(0).getAsJsonObject("body").get("crew_id").getAsInt());
        waitFor(() -> find(crew.getWindow().getDecorView(), "Order accepted"));

        TaxiServerStub.advanceOrder(id);
        waitFor(() -> find(crew.getWindow().getDecorView(), "T110TT78"));
        notNull(find(crew.getWindow().getDecorView(), "Arrives in"));
        crew.findViewById(R.id.select_crew_activity_call_driver_button).performClick();
        Intent dial = Shadows.shadowOf(crew).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(TaxiServerStub.order(id).getAsJsonObject("crew_info").get("driver_phone").getAsString(),
                dial.getData().getSchemeSpecificPart());

        TaxiServerStub.setOrderState(id, "calc_completed");
        next("FinishOrderActivity");
    }

    @Test
    public void cancellingReturnsToTheMainScreen() throws Exception {
        signIn(openMain());
        long id = placeOrder();
        TaxiServerStub.advanceOrder(id);
        restart();
        launch();
        next("MainActivity");
        AppCompatActivity crew = (AppCompatActivity) next("SelectCrewActivity");
        int syncs = TaxiServerStub.requestCount("get_my_orders");
        tap(crew, "Cancel the order");
        CancelOrderDialog dialog = dialog(crew, CancelOrderDialog.class);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next("MainActivity");
        assertEquals("aborted", TaxiServerStub.orderState(id));
        assertTrue(crew.isFinishing());
        // the main screen gets the startup sync again
        waitFor(() -> TaxiServerStub.requestCount("get_my_orders") > syncs);
    }

    @Test
    public void activeOrderIsRestoredAtStart() throws Exception {
        signIn(openMain());
        long id = placeOrder();
        TaxiServerStub.advanceOrder(id);
        restart();
        launch();
        next("MainActivity");
        Activity crew = next("SelectCrewActivity");
        String car = TaxiServerStub.order(id).getAsJsonObject("crew_info").get("car_number").getAsString();
        waitFor(() -> find(crew.getWindow().getDecorView(), car));

        TaxiServerStub.setOrderState(id, "pay_type_defined");
        restart();
        launch();
        next("MainActivity");
        next("FinishOrderActivity");
    }

    /** An order made beforehand (on another device) for the signed-in client. */
    private long placeOrder() {
        JsonObject address = new JsonObject();
        address.addProperty("address", "Nevsky Prospekt, 28");
        address.addProperty("lat", 59.9357);
        address.addProperty("lon", 30.3259);
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        JsonObject body = new JsonObject();
        body.add("addresses", addresses);
        TaxophoneApiClient.getInstance().createOrder(AuthStorage.getAuthToken(), body);
        return TaxiServerStub.lastOrderId();
    }
}
