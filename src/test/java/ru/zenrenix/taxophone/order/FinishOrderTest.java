/*
 * Checks that a completed trip using bonus is settled without user action, and that the rating,
 * comment and favourite choice made on the finish screen reach the taxi server. finishScreen
 * builds the order through the app's own singletons rather than the UI and sets its server state.
 * It then relaunches, so the app restores the order on the finish screen. The order id is kept in
 * a field for the stub queries.
 */
package ru.zenrenix.taxophone.order;

import android.app.Activity;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import rx.schedulers.Schedulers;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FinishOrderTest extends AppTestBase {

    private long orderId;

    /**
     * Signs in, keeps an order with bonus use as the app does, moves it to the state and starts
     * the app again, which restores the order on the finish screen.
     */
    private Activity finishScreen(String state) {
        // The settings must be loaded before the order is built, and the tracking controller's
        // save preference is switched on before createOrder runs.
        signIn(openMain());
        waitFor(() -> SettingsLoader.getInstance().isReady());
        PaymentManager.getInstance().getTrackingController().setSavePreference(true);
        AddressItem address = new AddressItem();
        address.setAddress("Nevsky prospekt, 28");
        address.setLatitude(59.9357);
        address.setLongitude(30.3257);
        OrderManager.getInstance().setAddress(0, address);
        // createOrder returns an Rx observable; running it on the io scheduler and blocking for
        // its first item hands the id to the test synchronously.
        orderId = OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()).toBlocking().first().getOrderId();
        TaxiServerStub.setOrderState(orderId, state);
        // After the relaunch the app passes through MainActivity before restoring the order on
        // FinishOrderActivity, so both screens are awaited in that order.
        launch();
        next("MainActivity");
        return next("FinishOrderActivity");
    }

    @Test
    public void billSplitAndRatingReachTheServer() {
        Activity finish = finishScreen("calc_completed");
        // The bill of 199 (150 bonus, the rest on the company account) is settled as it stands,
        // then the rating screen shows.
        JsonObject details = waitFor(() -> TaxiServerStub.paymentDetails(orderId));
        // 150 bonus + 49 cashless + 0 cash = 199, the cost the screen shows below.
        assertEquals(150, details.get("bonus_sum").getAsDouble(), 0.001);
        assertEquals(49, details.get("cashless_sum").getAsDouble(), 0.001);
        assertEquals(0, details.get("cash_sum").getAsDouble(), 0.001);
        RatingBar rating = waitFor(() -> finish.findViewById(R.id.finish_order_rating));
        assertTrue(((TextView) finish.findViewById(R.id.order_statistics_cost)).getText().toString().contains("199"));
        rating.setRating(5);
        ((TextView) finish.findViewById(R.id.finish_order_comment)).setText("Thanks");
        // Marking the crew as favourite is what the server records as favourite_kind.
        click(finish, finish.getString(R.string.finish_order_add_crew_button_positive_text));
        tap(finish.findViewById(R.id.finish_order_button));
        JsonObject feedback = waitFor(() -> TaxiServerStub.feedback(orderId));
        assertEquals(5, feedback.get("rating").getAsInt());
        assertEquals("Thanks", feedback.get("text").getAsString());
        assertEquals("favourite", feedback.get("favourite_kind").getAsString());
        next("MainActivity");
        // Back on the main screen the profile is loaded again, and the test ends only once its
        // subject holds a value.
        waitFor(() -> DataSyncManager.getInstance().getProfileSubject().hasValue());
    }
}
