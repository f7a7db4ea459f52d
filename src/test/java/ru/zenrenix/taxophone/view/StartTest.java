/*
 * Drives the app from a fresh launch through its first screens against the stub servers. The first
 * test goes city, company list, company details, then the initial and main screens, and checks
 * that the sync requests carry the chosen company's key. The second takes the city offered for a
 * location. The third stops the servers to reach the network error dialog and tries its close and
 * retry buttons. Each step names the next activity expected, so the screens must open in exactly
 * this order.
 */
package ru.zenrenix.taxophone.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;
import stubs.server.StandInServers;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    /** Moscow has two companies: the list, the chosen one's details, select, then sync and the main screen. */
    @Test
    public void launcherLeadsThroughCityAndCompanyToTheSyncedMainScreen() {
        launch();
        click(next("SelectCityActivity"), "Moscow");
        Activity list = next("SelectVtmActivity");
        // The other company must be listed too, so the test shows a real choice between two.
        notNull(find(list.getWindow().getDecorView(), "City Taxi"));
        click(list, "Comfort Taxi");
        Activity company = next("TaxiCompanyActivity");
        waitFor(() -> find(company.getWindow().getDecorView(), "hello@comfort-taxi.example"));
        tap(company, "Select");
        next("InitialActivity");
        next("MainActivity");
        boolean[] ready = new boolean[1];
        // A one-element array because a lambda may only capture effectively final locals; the flag
        // flips when the sync manager's ready observable emits.
        DataSyncManager.getInstance().getReadyObservable().subscribe(v -> ready[0] = true);
        waitFor(() -> ready[0]);
        // Only the first request of each sync method is checked, and each must carry the chosen
        // company's key in X-TM-Key, showing the sync ran for that company and not the other.
        for (String method : new String[] {"get_crew_groups", "get_requirements", "get_options", "get_taxi_info"}) {
            assertEquals(method, "tm-comfort-taxi", TaxiServerStub.requests(method).get(0)
                    .getAsJsonObject("headers").get("X-TM-Key").getAsString());
        }
    }

    /** The city the location falls in is offered on top; taking the offer goes on as choosing it does. */
    @Test
    public void locationOffersItsCity() throws Exception {
        launch();
        Activity city = next("SelectCityActivity");
        // These coordinates lie in Saint Petersburg, which is why that name is looked for in the
        // location row.
        locate(city, 59.93, 30.33);
        tap(notNull(find(city.findViewById(R.id.select_city_activity_location), "Saint Petersburg")));
        next("InitialActivity");
        next("MainActivity");
    }

    /** With the server down: no city to offer, OK closes; retry loads again once the server is up. */
    @Test
    public void networkErrorDialogClosesOrRetries() {
        // The servers are down before the launch so its first load fails; the finally block
        // restarts them even if an assertion fails, so the following tests still have a server.
        StandInServers.stop();
        AlertDialog alert;
        try {
            FragmentActivity first = (FragmentActivity) launch();
            alert = (AlertDialog) dialog(first, NetworkErrorDialog.class).getDialog();
            // The error dialog must offer no negative button in this state.
            assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            // The neutral button must close the launching activity, not just the dialog.
            assertTrue(first.isFinishing());
            // A second launch while still offline yields a fresh dialog, whose retry is pressed
            // only after the restart below.
            alert = (AlertDialog) dialog((FragmentActivity) launch(), NetworkErrorDialog.class).getDialog();
        } finally {
            StandInServers.start();
        }
        // The servers are up again by now, so the retried load succeeds and city selection opens.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next("SelectCityActivity");
    }
}
