/*
 * Covers an order from the main screen to its end against TaxiServerStub, which records each
 * request by method and lets a test move an order through its states. One test picks a listed crew
 * and follows the order until the finish screen, one lets the server pick a crew and then cancels,
 * and one makes an order outside the UI and checks that a relaunch brings back the matching
 * screen. The assertions read the recorded request bodies, so they show what the app sent, not
 * only what it displayed.
 */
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
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderDialog;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;

public class CrewOrderTest extends AppTestBase {

    @Test
    public void chosenCrewIsFollowedToTheFinish() {
        Activity crew = findCrew();

        View list = crew.findViewById(R.id.select_crew_available_crews_recycler_view);
        // The crew row is looked up inside the crew list only, since the same plate could appear
        // elsewhere on screen.
        click(waitFor(() -> find(list, "white Renault Logan (T110TT78)")));
        long id = waitFor(TaxiServerStub::lastOrderId);
        // Choosing that row must send create_order with the chosen crew's id, 110.
        assertEquals(110, TaxiServerStub.requests("create_order").get(0).getAsJsonObject("body").get("crew_id").getAsInt());
        waitFor(() -> find(crew.getWindow().getDecorView(), "Order accepted"));

        // Once the order is moved on in the stub, the screen is expected to show the car's plate
        // and an arrival time.
        TaxiServerStub.advanceOrder(id);
        waitFor(() -> find(crew.getWindow().getDecorView(), "T110TT78"));
        notNull(find(crew.getWindow().getDecorView(), "Arrives in"));
        crew.findViewById(R.id.select_crew_activity_call_driver_button).performClick();
        // The call button must start a dial intent, not a direct call; its scheme-specific part is
        // the number without the tel: scheme, compared with the driver phone the stub holds for
        // this order.
        Intent dial = Shadows.shadowOf(crew).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(TaxiServerStub.order(id).getAsJsonObject("crew_info").get("driver_phone").getAsString(),
                dial.getData().getSchemeSpecificPart());

        // The completed state must take the app to the finish screen without any user action.
        TaxiServerStub.setOrderState(id, "calc_completed");
        next("FinishOrderActivity");
    }

    @Test
    public void autoSearchIsCancelledBackToTheMainScreen() {
        AppCompatActivity crew = (AppCompatActivity) findCrew();
        click(waitFor(() -> find(crew.getWindow().getDecorView(), "Find automatically")));
        long id = waitFor(TaxiServerStub::lastOrderId);
        // Automatic search sends crew_id 0, unlike the 110 sent when a crew is chosen.
        assertEquals(0, TaxiServerStub.requests("create_order").get(0).getAsJsonObject("body").get("crew_id").getAsInt());
        // Counted before the cancel so the final wait can tell a new sync from the earlier ones.
        int syncs = TaxiServerStub.requestCount("get_my_orders");
        // the user waits for the search, that is until the app holds the order the server made
        waitFor(OrderManager.getInstance()::hasOrder);
        tap(crew, "Cancel the order");
        CancelOrderDialog dialog = dialog(crew, CancelOrderDialog.class);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(crew::isFinishing);
        waitFor(() -> "aborted".equals(TaxiServerStub.orderState(id)));
        // Exactly one cancel request: the confirm button must not cancel the order twice.
        assertEquals(1, TaxiServerStub.requestCount("cancel_order"));
        // the main screen beneath gets the startup sync again
        waitFor(() -> TaxiServerStub.requestCount("get_my_orders") > syncs);
    }

    @Test
    public void activeOrderIsRestoredAtStart() throws Exception {
        // The order is created through the API client rather than the UI, so the app learns of it
        // only from what it loads at startup.
        signIn(openMain());
        long id = placeOrder();
        TaxiServerStub.advanceOrder(id);
        relaunch();
        next("MainActivity");
        // An order the stub has moved on reopens the crew screen, which must show the car number
        // held for that order.
        Activity crew = next("SelectCrewActivity");
        String car = TaxiServerStub.order(id).getAsJsonObject("crew_info").get("car_number").getAsString();
        waitFor(() -> find(crew.getWindow().getDecorView(), car));

        // With the payment type set, the same relaunch must lead to the finish screen instead.
        TaxiServerStub.setOrderState(id, "pay_type_defined");
        relaunch();
        next("MainActivity");
        next("FinishOrderActivity");
    }

    /** Builds an order from the departure alone on the main screen and asks for a car. */
    private Activity findCrew() {
        // Signing in comes first because the order is made for the signed-in client.
        Activity main = signIn(openMain());
        findCarFromHermitage(main);
        return next("SelectCrewActivity");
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
        // The token from AuthStorage ties the order to the client signed in through the UI, so
        // this must run after signIn; the id returned is the stub's most recent order.
        TaxophoneApiClient.getInstance().createOrder(AuthStorage.getAuthToken(), body);
        return TaxiServerStub.lastOrderId();
    }
}
