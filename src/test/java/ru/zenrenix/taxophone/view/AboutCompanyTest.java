/*
 * Tests the about and company screens opened from the drawer by reading the intents they start
 * from the application's shadow. app returns that shadow, and each getNextStartedActivity call
 * takes one started intent, so the reads follow the clicks one by one. The second test then turns
 * on checkActivities, so an intent with no activity to handle it fails. The screens must then fall
 * back to their no-browser and no-mail toasts.
 */
package ru.zenrenix.taxophone.view;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AboutCompanyTest extends AppTestBase {

    private static ShadowApplication app() {
        return Shadows.shadowOf(TaxophoneApplication.getInstance());
    }

    /** The push switch is kept, the GPS switch opens the app's settings, the request a mail, and the policy shows. */
    @Test
    public void aboutScreenSwitchesMailAndPolicy() {
        Activity main = openMain();
        openDrawerItem(main, main.getString(R.string.activity_about_company_title));
        Activity about = next("AboutCompanyActivity");
        SwitchCompat push = about.findViewById(R.id.push_request_switcher);
        // The push switch starts checked; turning it off is verified at the end on a fresh copy of
        // the screen.
        assertTrue(push.isChecked());
        push.performClick();
        // The GPS switch opens the system's application details screen for the package rather than
        // changing a value itself.
        about.findViewById(R.id.gps_request_switcher).performClick();
        Intent settings = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.zenrenix.taxophone", settings.getDataString());
        click(about, "Personal data request");
        assertEquals("mailto:info@city-taxi.example", app().getNextStartedActivity().getDataString());
        click(about, "Privacy policy");
        TextView policy = next("PrivacyPolicyActivity").findViewById(R.id.privacy_content);
        assertTrue(policy.getText().toString().contains("Taxophone runs here against a stand-in taxi server."));
        // Starting the screen again from its own intent shows the push switch still off, so the
        // choice was stored.
        assertFalse(((SwitchCompat) start(about.getIntent()).findViewById(R.id.push_request_switcher)).isChecked());
    }

    /** The company screen from the drawer dials, opens the website and a mail; with no app for them it says so. */
    @Test
    public void companyContactsOpenTheirAppsOrSayThereIsNone() {
        Activity main = openMain();
        openDrawerItem(main, "City Taxi");
        click(next("SelectVtmActivity"), "City Taxi");
        Activity company = next("TaxiCompanyActivity");
        // The phone view exists before it is shown, so the wait returns it only once isShown is
        // true.
        TextView phone = waitFor(() -> company.findViewById(R.id.taxi_company_phone).isShown()
                ? company.findViewById(R.id.taxi_company_phone) : null);
        ((Spanned) phone.getText()).getSpans(0, phone.length(), ClickableSpan.class)[0].onClick(phone);
        // The phone text holds a ClickableSpan, and clicking its first span dials; the plus sign
        // in the tel URI is percent-encoded.
        assertEquals("tel:%2B74950000001", app().getNextStartedActivity().getDataString());
        click(company, "https://city-taxi.example");
        assertEquals("https://city-taxi.example", app().getNextStartedActivity().getDataString());
        click(company, "info@city-taxi.example");
        // The mail link puts the address in EXTRA_EMAIL rather than in the intent data.
        assertArrayEquals(new String[] {"info@city-taxi.example"},
                app().getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // From here a started intent with no activity to handle it throws, as on a device with no
        // browser or mail app.
        app().checkActivities(true);
        click(company, "https://city-taxi.example");
        assertEquals(company.getString(R.string.activity_taxi_company_no_browser), ShadowToast.getTextOfLatestToast());
        click(company, "info@city-taxi.example");
        assertEquals(company.getString(R.string.activity_taxi_company_no_email_client), ShadowToast.getTextOfLatestToast());
    }
}
