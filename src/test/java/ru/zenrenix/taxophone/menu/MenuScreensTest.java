/*
 * Signs in against the taxi server stub, then opens the balance, news and address history screens
 * from the drawer. It checks what each screen shows and what it leaves behind on the main screen.
 * After a screen finishes, backTo replays the main activity's return to the front by hand, so its
 * resume work runs before the asserts. The orders behind the address history are made and
 * cancelled through OrderManager directly, blocking on the io scheduler, instead of through the
 * screens.
 */
package ru.zenrenix.taxophone.menu;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;
import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.view.dialogs.AddressHistoryDialog;
import rx.schedulers.Schedulers;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuScreensTest extends AppTestBase {

    @Test
    public void balanceShowsTheClientFiguresOrTheError() {
        Activity main = signIn(openMain());
        openDrawerItem(main, "Balance");
        Activity balance = next("BalanceActivity");
        waitFor(() -> find(balance.getWindow().getDecorView(), "150.00"));
        assertEquals("500 \u20bd", ((TextView) balance.findViewById(R.id.balance_cashless_value)).getText().toString());

        // Only the next get_client_info answers code 1. The stub removes the forced code on use,
        // so later calls work again.
        TaxiServerStub.failNext("get_client_info", 1);
        openDrawerItem(main, "Balance");
        Activity failed = next("BalanceActivity");
        waitFor(() -> "Could not load the balance".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load, the balance screen is expected to show its toast and close
        // itself.
        assertTrue(failed.isFinishing());
    }

    @Test
    public void newsReadLowersTheUnreadCount() {
        Activity main = signIn(openMain());
        TextView badge = main.findViewById(R.id.unread_new_textview);
        assertEquals("2", badge.getText().toString());
        openDrawerItem(main, "News");
        Activity news = next("NewsActivity");
        click(news, "Night rates");
        waitFor(() -> find(news.getWindow().getDecorView(), "City Taxi: night rates from 23:00 to 06:00."));
        news.finish();
        // Finishing the news screen alone does not resume the main activity here. backTo does, so
        // the badge can drop from 2 to 1 before it is read.
        backTo(main);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /** An item that comes without its text is left out; the others are kept and counted. */
    @Test
    public void newsItemWithoutTextIsLeftOut() {
        // An empty tm_key makes the stub serve this item to every company. Its null body is what
        // the app must drop, so the count stays at two.
        TaxiServerStub.addNews(JsonParser.parseString("{\"id\": 4, \"tm_key\": \"\", \"header\": \"Empty\", "
                + "\"body\": null, \"create_time\": \"20240401120000\"}").getAsJsonObject());
        Activity main = signIn(openMain());
        assertEquals("2", ((TextView) main.findViewById(R.id.unread_new_textview)).getText().toString());
    }

    @Test
    public void addressHistoryKeepsTheOrderedAddresses() {
        Activity main = signIn(openMain());
        OrderManager.getInstance().setAddress(0, address("Nevsky prospekt, 28", 59.9357, 30.3257));
        OrderManager.getInstance().setAddress(1, address("Pulkovo airport", 59.8003, 30.2625));
        // subscribeOn(io) runs the call off the test thread, and toBlocking().first() waits for
        // its first item, so the order exists before it is cancelled.
        OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()).toBlocking().first();
        OrderManager.getInstance().cancelOrder().subscribeOn(Schedulers.io()).toBlocking().first();
        OrderManager.getInstance().clearOrder();

        openDrawerItem(main, "Address history");
        AppCompatActivity history = (AppCompatActivity) next("AddressHistoryActivity");
        click(history, "Pulkovo airport");
        // Tapping an entry opens this dialog. The negative button is expected to close the history
        // and put the tapped address on the main screen as its only address.
        AlertDialog offer = (AlertDialog) dialog(history, AddressHistoryDialog.class).getDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(history.isFinishing());
        backTo(main);
        waitFor(() -> find(main.getWindow().getDecorView(), "Pulkovo airport"));
        assertEquals(1, OrderManager.getInstance().getOrderState().getAddresses().size());

        openDrawerItem(main, "Address history");
        Activity again = next("AddressHistoryActivity");
        RecyclerView list = again.findViewById(R.id.address_history_recycler);
        for (int rows = 2; rows > 0; rows--) {
            // The loop counter changes, so the lambda needs this copy. Each pass waits for the row
            // count to be 2, then 1, before it deletes the top row.
            int shown = rows;
            waitFor(() -> list.getChildCount() == shown);
            list.getChildAt(0).findViewById(R.id.item_address_history_delete).performClick();
            idle();
        }
        waitFor(() -> find(again.getWindow().getDecorView(), "No addresses yet"));
        again.finish();
        backTo(main);
        // Reopening the screen shows that the deletions were kept, not only removed from the list
        // on screen.
        openDrawerItem(main, "Address history");
        Activity emptied = next("AddressHistoryActivity");
        waitFor(() -> find(emptied.getWindow().getDecorView(), "No addresses yet"));
    }

    /** The activity that started another comes back to the front when that one finishes. */
    private static void backTo(Activity activity) {
        // The calls follow the order Android uses when a stopped activity returns: pause, stop,
        // restart, start, resume.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }

    private static AddressItem address(String text, double lat, double lon) {
        // Only the text and coordinates are set. The stub's create_order accepts an address that
        // has either text or a nonzero latitude.
        AddressItem address = new AddressItem();
        address.setAddress(text);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }
}
