/*
 * Checks deep links and promo codes. link builds a view intent to the app's link host, addressed
 * explicitly to InitialActivity, so a test can start the app as a tapped link would; the query
 * gives the link type in t plus its parameters. A route link must fill the order's addresses,
 * partner and crew group, and a referral link keeps its code for the code screen. The drawer's
 * code screen refuses an unknown code and accepts a known one, and the sharing screen offers the
 * user's own code through a chooser.
 */
package ru.zenrenix.taxophone.referral;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import rx.schedulers.Schedulers;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tall screen: the drawer shows its last items without scrolling once signed in. */
@Config(qualifiers = "h640dp")
public class ReferralTest extends AppTestBase {

    @Test
    public void routeLinkFillsTheOrder() {
        signIn(openMain());
        // t=route carries from and to labels with coordinates, plus pid and gid; from_str is
        // URL-encoded, so the screen shows it with spaces.
        start(link("t=route&pid=77&from_str=Nevsky%20prospekt%2028&from_coord=59.9358,30.3256"
                + "&to_str=Pulkovo&to_coord=59.8003,30.2625&gid=2"));
        Activity main = next("MainActivity");
        waitFor(() -> find(main.getWindow().getDecorView(), "Nevsky prospekt 28"));
        // The order is created directly, not from the UI, so its body can be read back from the
        // server's first create_order request.
        OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()).toBlocking().first();
        JsonObject order = TaxiServerStub.requests("create_order").get(0).getAsJsonObject("body");
        JsonArray route = order.getAsJsonArray("addresses");
        assertEquals("Nevsky prospekt 28", route.get(0).getAsJsonObject().get("address").getAsString());
        assertEquals("Pulkovo", route.get(1).getAsJsonObject().get("address").getAsString());
        // pid becomes partner_id and gid becomes crew_group in the order body.
        assertEquals("77", order.get("partner_id").getAsString());
        assertEquals(2, order.get("crew_group").getAsInt());
    }

    private static Intent link(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"
                + TaxophoneApplication.getInstance().getString(R.string.link_host) + "/?" + query));
        // An explicit class name delivers the intent to InitialActivity without resolving it
        // through the link's filters.
        link.setClassName(TaxophoneApplication.getInstance(),
                "ru.zenrenix.taxophone.view.activities.load.InitialActivity");
        return link;
    }

    @Test
    public void codeRefusedThenAcceptedAndOwnCodeShared() {
        Activity main = signIn(openMain());
        openDrawerItem(main, "Enter a promo code");
        Activity enter = next("ReferralCodeEnterActivity");
        EditText code = enter.findViewById(R.id.referral_edit);
        code.setText("NOPE1");
        // A refused code is shown in red, and the field stays editable for another try.
        waitFor(() -> code.getCurrentTextColor() == enter.getColor(android.R.color.holo_red_dark));
        assertTrue(code.isEnabled());
        code.setText("WELCOME");
        TextView accepted = waitFor(() -> enter.findViewById(R.id.referral_code_checked_value));
        assertEquals("WELCOME", accepted.getText().toString());

        // Finishing the entry screen brings back the main screen so the drawer can be opened
        // again.
        enter.finish();
        openDrawerItem(main, "My promo code");
        Activity sharing = next("ReferralCodeSharingActivity");
        waitFor(() -> find(sharing.getWindow().getDecorView(), "TX6789"));
        tap(sharing, "Share");
        // The chooser is read from the application's shadow, and the shared text sits inside its
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("TX6789"));
    }

    @Test
    public void referralLinkKeepsTheCode() {
        signIn(openMain());
        // t=r carries the referral code in rc, which the code screen must later show as already
        // checked.
        start(link("t=r&rc=FRIEND2024&vk=tm-city-taxi"));
        Activity main = next("MainActivity");
        openDrawerItem(main, "Enter a promo code");
        Activity enter = next("ReferralCodeEnterActivity");
        TextView kept = waitFor(() -> enter.findViewById(R.id.referral_code_checked_value));
        assertEquals("FRIEND2024", kept.getText().toString());
    }
}
