package ru.zenrenix.taxophone.auth;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;

public class AuthTest extends AppTestBase {

    @Test
    public void signInFromTheDrawerStoresTheToken() {
        signIn(openMain());
        assertEquals(TaxiServerStub.tokenOf(USER_PHONE), AuthStorage.getAuthToken());
        assertEquals(USER_NAME, AuthStorage.getUserName());
    }
}
