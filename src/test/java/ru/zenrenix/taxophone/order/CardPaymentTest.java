/*
 * Drives a card-paid trip through the UI against the taxi server and payment gate stubs, then
 * presses the finish screen's Pay button twice. finishWithCard binds a card at the gate, picks it
 * on the main screen, orders a car, dismisses the cashless offer and chooses a crew. It then moves
 * the order to calc_completed and stores its id in the shared field that the test reads. The
 * gate's paid flag switches between the two rounds: left false, the first Pay fails; set true, the
 * second settles the order.
 */
package ru.zenrenix.taxophone.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.CashlessOfferDialog;
import stubs.server.PaymentGateStub;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A trip ordered with a saved card is paid with it on the finish screen (the Pay button lies below 470 dp). */
@Config(qualifiers = "h640dp")
public class CardPaymentTest extends AppTestBase {

    @Test
    public void unpaidCardPaymentFailsAndPaidOneSettlesTheOrder() throws Exception {
        Activity finish = finishWithCard();
        // the trip is not settled before the card has paid
        assertNull(TaxiServerStub.paymentDetails(orderId));
        tap(finish, "Pay");
        waitFor(() -> "Payment failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(TaxiServerStub.paymentDetails(orderId));
        // Index 1 is this Pay attempt, because index 0 is the commission check that finishWithCard
        // waits for; its request body carries the card id, the 199 amount and the order id.
        JsonObject payment = PaymentGateStub.payments().get(1).getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("card-1", payment.get("card_id").getAsString());
        assertEquals("199.0", payment.get("amount").getAsString());
        assertEquals(String.valueOf(orderId), payment.get("order_id").getAsString());

        PaymentGateStub.setPaid(true);
        tap(finish, "Pay");
        // Settlement shows as payment details on the taxi server, and the card share equals the
        // full 199 that was charged.
        JsonObject details = waitFor(() -> TaxiServerStub.paymentDetails(orderId));
        assertEquals(199, details.get("bank_card_sum").getAsDouble(), 0.001);
        // Waiting for the rating view before reading the toast means the toast is checked only
        // after the second payment has finished.
        waitFor(() -> finish.findViewById(R.id.finish_order_rating));
        assertEquals("Payment done", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Set by finishWithCard once the server holds the order; every stub query in the test is keyed
     * by it.
     */
    private long orderId;

    /** A card bound at the gate beforehand is chosen on the main screen; the chosen crew's trip is completed. */
    private Activity finishWithCard() throws Exception {
        // The gate must accept payments while the card is being bound, then it is switched to
        // refuse, so the first Pay on the finish screen fails.
        PaymentGateStub.setPaid(true);
        bindCardAtGate("5555555555554444");
        PaymentGateStub.setPaid(false);
        Activity main = signIn(openMain());
        // The payment tab is clicked once to open the options and again, after the masked card is
        // chosen, to close them.
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        click(shown(main, "5555********4444"));
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        findCarFromHermitage(main);
        // After the search the cashless offer dialog appears and must be dismissed with its
        // negative button before the crew screen opens.
        CashlessOfferDialog account = dialog((FragmentActivity) main, CashlessOfferDialog.class);
        ((AlertDialog) account.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity crew = next("SelectCrewActivity");
        click(waitFor(() -> find(crew.findViewById(R.id.select_crew_available_crews_recycler_view), "white Renault Logan (T110TT78)")));
        orderId = waitFor(TaxiServerStub::lastOrderId);
        // advanceOrder and then the calc_completed state bring the order to the point where the
        // app opens FinishOrderActivity.
        TaxiServerStub.advanceOrder(orderId);
        TaxiServerStub.setOrderState(orderId, "calc_completed");
        Activity finish = next("FinishOrderActivity");
        // the commission check for the card comes first
        waitFor(() -> PaymentGateStub.payments().size() == 1);
        return finish;
    }
}
