package ru.zenrenix.taxophone.view;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;

public class DebugTest extends AppTestBase {

    @Test
    public void debug() throws Exception {
        try { System.out.println("DBG load " + ru.zenrenix.taxophone.provider.services.ServicesManager.getInstance().loadServices().toBlocking().first()); } catch (Throwable t) { t.printStackTrace(System.out); }
        Activity initial = launch();
        for (int i = 0; i < 100; i++) { idle(); Thread.sleep(50); }
        System.out.println("DBG fragments " + ((FragmentActivity) initial).getSupportFragmentManager().getFragments());
        System.out.println("DBG finishing " + initial.isFinishing());
        System.out.println("DBG next " + org.robolectric.Shadows.shadowOf(initial).getNextStartedActivity());
        System.out.println("DBG next app " + org.robolectric.Shadows.shadowOf(initial.getApplication()).getNextStartedActivity());
    }
}
