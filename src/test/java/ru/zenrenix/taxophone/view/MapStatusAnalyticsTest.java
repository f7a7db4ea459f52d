/*
 * Covers behaviour driven by server options and device events. The work_status option set here
 * brings up a call-and-exit dialog, and opening a drawer item reports an event to Metrica. The
 * locate button centres the map and looks up the address at that point, and the map_type option
 * set here switches later starts to the Google map. Options are set on the taxi server stub before
 * openMain so the app reads them on its first load.
 */
package ru.zenrenix.taxophone.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.yandex.metrica.ReportedEvents;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.view.dialogs.CallAndExitDialog;
import ru.zenrenix.taxophone.view.view.map.GoogleMapView;

import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MapStatusAnalyticsTest extends AppTestBase {

    /** A service that is temporarily unavailable says so and offers the company's phone: the call dials it and leaves. */
    @Test
    public void unavailableServiceOffersCallAndExit() {
        TaxiServerStub.setOption("work_status", 1);
        FragmentActivity main = (FragmentActivity) openMain();
        AlertDialog dialog = (AlertDialog) dialog(main, CallAndExitDialog.class).getDialog();
        assertEquals(main.getString(R.string.call_and_exit_dialog_service_semporarily_unavailable_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the call action: it starts the dialer and then closes the main
        // screen to ExitActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // the dialer, then the exit screen the main screen closes to (Robolectric hands back the latest first)
        notNull(nextStarted("ExitActivity"));
        assertTrue(main.isFinishing());
        // The dialer intent was started first, so it is read after ExitActivity; its number is the
        // scheme-specific part of the tel URI.
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+74950000001", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void menuEventReachesMetrica() {
        // Events from earlier tests are cleared so that a match can only come from this drawer
        // click.
        ReportedEvents.clear();
        Activity main = openMain();
        openDrawerItem(main, main.getString(R.string.activity_about_company_title));
        waitFor(() -> ReportedEvents.getEvents().toString().contains("Menu_About_Company_Code_Open"));
    }

    @Test
    public void locateMeCentresTheMapAndTakesTheAddressThere() throws Exception {
        Activity main = openMain();
        View locateMe = waitFor(() -> main.findViewById(R.id.find_current_location_button));
        waitFor(locateMe::isShown);
        locateMe.performClick();
        // locate supplies a device position at these coordinates, after which the map looks up the
        // address there.
        locate(main, 59.944, 30.3475);
        // the stand-in's house at that point
        waitFor(() -> find(main.getWindow().getDecorView(), "Liteyny prospekt, 15"));
    }

    @Test
    public void mapTypeOptionPicksTheGoogleMap() {
        TaxiServerStub.setOption("map_type", 6);
        openMain();
        // The options loaded on this start pick the map from the next start on.
        waitFor(() -> MapManager.getInstance().getMapProviderType() == MapManager.MapProviderType.GOOGLE);
        // A second launch is needed before the chosen provider builds the main screen's map.
        launch();
        FragmentActivity main = (FragmentActivity) next("MainActivity");
        ViewGroup container = main.findViewById(R.id.main_activity_map_view_container);
        assertTrue(container.getChildAt(0) instanceof GoogleMapView);
        // A one-slot array lets the async callback hand the map out of the lambda to the wait
        // below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.current_map_container))
                .getMapAsync(ready -> map[0] = ready);
        // The Google map's camera starts at zoom 15.
        assertEquals(15f, waitFor(() -> map[0]).getCameraPosition().zoom, 0f);
    }
}
