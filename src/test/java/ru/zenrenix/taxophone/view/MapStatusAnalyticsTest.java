package ru.zenrenix.taxophone.view;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.yandex.metrica.ReportedEvents;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.CallAndExitDialog;

import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;

public class MapStatusAnalyticsTest extends AppTestBase {

    @Test
    public void closedServiceOffersCallAndExit() {
        TaxiServerStub.setOption("work_status", 2);
        FragmentActivity main = (FragmentActivity) openMain();
        CallAndExitDialog dialog = dialog(main, CallAndExitDialog.class);
        assertEquals(2, dialog.getArguments().getInt("workStatus"));
    }

    @Test
    public void menuEventReachesMetrica() {
        ReportedEvents.clear();
        Activity main = openMain();
        openDrawerItem(main, main.getString(R.string.activity_about_company_title));
        waitFor(() -> ReportedEvents.getEvents().toString().contains("Menu_About_Company_Code_Open"));
    }
}
