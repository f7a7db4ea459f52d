/*
 * Drives the main screen's order form: addresses picked from search suggestions, an entrance, a
 * car class with its estimated cost, a comment, and the checks made on pressing Find a car.
 * Results are confirmed by reading the last request the stub server got, not only the screen. The
 * test overrides click so every click also moves the main looper on by one frame, and settle keeps
 * moving it until a request method goes quiet.
 */
package ru.zenrenix.taxophone.view.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.view.dialogs.WrongTimeZoneDialog;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Building an order on the main screen: addresses, car class, comment, cost, the checks before the crew choice. */
public class OrderTest extends AppTestBase {

    @Test
    public void ordersWithTwoAddressesCarClassAndCommentAtTheEstimatedCost() {
        Activity main = hermitageToPulkovo();
        click(shown(main, "Economy"));
        // the class list's top bar asks the Economy estimate again: the user reads it before choosing,
        // as a late Economy answer would replace the Comfort one
        shown(main, "446 ₽");
        // Waits for the Economy estimate requests to stop before choosing Comfort.
        settle("calc_order_cost");
        click(shown(main, "Comfort"));
        // the stand-in's Comfort fare for the 15.8 km route: 149 + 30 per km
        shown(main, "622 ₽");
        tap(main, "Next");
        field(main, R.id.menu_comment).setText("Call me");
        tap(main, "Find a car");

        // The bonus hint appears before the crew screen; its negative button dismisses it and the
        // order continues.
        BonusHintDialog bonus = dialog((FragmentActivity) main, BonusHintDialog.class);
        ((AlertDialog) bonus.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(waitFor(() -> nextStarted("SelectCrewActivity")));
        // The last request is read because the stub may be asked several times while the form
        // changes; its body is the order as sent, and the Comfort choice is expected as crew_group
        // 2.
        List<JsonObject> asked = TaxiServerStub.requests("get_optimal_crews");
        JsonObject order = asked.get(asked.size() - 1).getAsJsonObject("body");
        assertEquals("Call me", order.get("comment").getAsString());
        assertEquals(2, order.get("crew_group").getAsInt());
        assertEquals(2, order.getAsJsonArray("addresses").size());
    }

    @Test
    public void searchWithNoMatchSaysNothingFound() {
        // No sign-in here: address search on the main screen works without it.
        Activity main = openMain();
        click(shown(main, "Where from?"));
        field(main, R.id.address_title_edit_text).setText("Xyzzy");
        shown(main, "Nothing found");
    }

    @Test
    public void preOrderWarnsOfAClockBehindAndAnotherTimeZone() {
        Activity main = hermitageToPulkovo();
        tap(main, "Next");
        click(shown(main, "As soon as possible"));
        // the order is for now: a service clock two hours ahead puts it in the past
        TaxiServerStub.setClockOffsetMillis(2 * 3600_000L);
        tap(main, "Find a car");
        // A time in the past is stopped with a toast alone; neither dialog is shown.
        waitFor(() -> "The order time is in the past".equals(ShadowToast.getTextOfLatestToast()));
        // two hours behind: another time zone, asked after the bonus
        TaxiServerStub.setClockOffsetMillis(-2 * 3600_000L);
        tap(main, "Find a car");
        // The bonus hint comes first, and only after it the time zone question, whose positive
        // button lets the order go on.
        BonusHintDialog bonus = dialog((FragmentActivity) main, BonusHintDialog.class);
        ((AlertDialog) bonus.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WrongTimeZoneDialog zone = dialog((FragmentActivity) main, WrongTimeZoneDialog.class);
        ((AlertDialog) zone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitFor(() -> nextStarted("SelectCrewActivity")));
    }

    /** Signs in and takes the Hermitage (entrance 3) to Pulkovo as the route. */
    private Activity hermitageToPulkovo() {
        Activity main = signIn(openMain());
        pick(main, "Where from?", "Hermitage", "Hermitage Museum");
        // the company asks for the entrance before the departure is taken
        TextView entrance = field(main, R.id.entrance_edit_text);
        entrance.setText("3");
        // Sends the keyboard's Done action, which confirms the entrance just as the user's key
        // would.
        entrance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pick(main, "Where to?", "Pulkovo", "Pulkovo Airport");
        return main;
    }

    /** Types into the address field opened from that row and picks the suggestion. */
    private void pick(Activity main, String row, String typed, String suggestion) {
        click(shown(main, row));
        field(main, R.id.address_title_edit_text).setText(typed);
        // The suggestion is looked for before the tap so the tap does not run ahead of the list
        // that shows it.
        shown(main, suggestion);
        tap(main, suggestion);
    }

    /** Lets the screen run until the stand-in has had no new request of that method for a second. */
    private void settle(String method) {
        // Starting at -1, which no request count equals, makes the first round always record the
        // current count and start the quiet period.
        int[] count = {-1};
        long[] since = {0};
        waitFor(() -> {
            frame();
            // Any change in the count restarts the quiet period, e.g. 3 requests, then a 4th after
            // 700 ms, pushes the end to one second after the 4th.
            if (TaxiServerStub.requestCount(method) != count[0]) {
                count[0] = TaxiServerStub.requestCount(method);
                since[0] = System.currentTimeMillis();
            }
            // The second is measured in real time, while each round also moves the looper on by 50
            // ms so delayed requests can fire.
            return System.currentTimeMillis() - since[0] >= 1000;
        });
    }

    private TextView field(Activity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return (TextView) shown(activity, id);
    }

    @Override
    protected void click(View view) {
        super.click(view);
        // Lets work that the click posted run before the test's next step.
        frame();
    }

    private static void frame() {
        // Runs the tasks due on the main looper within the next 50 ms of its clock.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
