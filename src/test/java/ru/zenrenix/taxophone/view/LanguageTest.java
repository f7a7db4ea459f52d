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
        Activity main = openMain();
        openDrawerItem(main, "Language");
        click(next("SelectLangActivity"), "Deutsch");
        Activity again = next("MainActivity");
        assertEquals("de", waitFor(() -> TaxiServerStub.language(DataSyncManager.getInstance().getAppId())));
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** The chosen language outlives the process: the next start (the Application first) opens in it. */
    @Test
    public void chosenLanguageIsKeptAtTheNextStart() throws Exception {
        Activity main = openMain();
        openDrawerItem(main, "Language");
        click(next("SelectLangActivity"), "Deutsch");
        next("MainActivity");
        relaunch();
        Activity restarted = next("MainActivity");
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
