/*
 * Checks that picking Deutsch from the drawer's Language item is sent to the server under the app
 * id and applied to the screens, including after a relaunch. chooseGerman does the picking and
 * returns the restarted main screen; language reads the first locale of a screen's configuration.
 */
package ru.zenrenix.taxophone.view;

import android.app.Activity;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;

public class LanguageTest extends AppTestBase {

    /** A language picked from the drawer is sent with the "options" method and the screens start in it. */
    @Test
    public void chosenLanguageReachesTheServerAndTheScreens() {
        Activity again = chooseGerman();
        // The server records the language per app id, which is read from the sync manager.
        assertEquals("de", waitFor(() -> TaxiServerStub.language(DataSyncManager.getInstance().getAppId())));
        assertEquals("de", language(again));
    }

    /** The chosen language outlives the process: the next start (the Application first) opens in it. */
    @Test
    public void chosenLanguageIsKeptAtTheNextStart() throws Exception {
        chooseGerman();
        // The relaunch starts from the stored choice, so MainActivity must open in German with no
        // further picking.
        relaunch();
        assertEquals("de", language(next("MainActivity")));
    }

    /** Picks Deutsch from the drawer's Language item and returns the main screen the app restarts to. */
    private Activity chooseGerman() {
        Activity main = openMain();
        openDrawerItem(main, "Language");
        click(next("SelectLangActivity"), "Deutsch");
        return next("MainActivity");
    }

    private static String language(Activity screen) {
        return screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
