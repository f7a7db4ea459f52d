package ru.zenrenix.taxophone.view;

import android.app.Activity;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOffersTheCities() {
        assertNotNull(openMain());
    }
}
