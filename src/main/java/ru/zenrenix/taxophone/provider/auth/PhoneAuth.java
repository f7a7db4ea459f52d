/*
 * Drives phone-number sign-in against the Taxophone API: sendAuthCode requests a code, confirmCode
 * checks it, and login or loginWithCall finish sign-in. Each public method normalizes the phone,
 * makes the API call and passes the finished Response to one of two parsers, so the returned
 * Observable only replays an outcome that is already known. parseBooleanResponse reduces a reply
 * to success or failure. handleAuthResponse returns the server's code and, on code 0, writes the
 * token, phone and user name to AuthStorage. A server code of 117 leaves every public method as
 * ResendTimer.RateLimitException instead of a value.
 */
package ru.zenrenix.taxophone.provider.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import rx.Observable;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthConfig;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;

public class PhoneAuth {

    /**
     * Gives true only for an HTTP-successful reply whose body has "code" 0; a failed call, an
     * empty body or unreadable JSON all give false. Code 117 is thrown by checkResultCode before
     * any value is built.
     */
    private Observable<Boolean> parseBooleanResponse(Response<JsonObject> response) throws ResendTimer.RateLimitException {
        if (response == null || !response.isSuccessful()) {
            return Observable.just(false);
        }

        JsonObject jsonObject = response.body();
        try {
            if (jsonObject == null) {
                return Observable.just(false);
            }

            int code = jsonObject.get("code").getAsInt();
            checkResultCode(code);

            return Observable.just(code == 0);
        } catch (JsonParseException | IllegalStateException ex) {
            AppLogger.getInstance().logError(ex);
        }

        return Observable.just(false);
    }

    /**
     * Returns 100 when the call failed, the body is missing or the JSON cannot be read; otherwise
     * it returns the server's code unchanged.
     */
    private Observable<Integer> handleAuthResponse(
            Response<JsonObject> response,
            String phoneNumber,
            String userName,
            boolean clearTokenOnError) throws ResendTimer.RateLimitException {
        if (response == null || !response.isSuccessful()) {
            return Observable.just(100);
        }

        JsonObject jsonObject = response.body();
        try {
            if (jsonObject == null) {
                return Observable.just(100);
            }

            int code = jsonObject.get("code").getAsInt();
            checkResultCode(code);

            // On code 0 the token, phone and user name are written together, so this is the point
            // where a session is saved.
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                String authToken = data.get("auth_token").getAsString();

                AuthStorage.setAuthToken(authToken);
                AuthStorage.setPhoneNumber(phoneNumber);
                AuthStorage.setUserName(userName);
            } else if (clearTokenOnError) {
                AuthStorage.setAuthToken("");
            }

            return Observable.just(code);
        } catch (JsonParseException | IllegalStateException ex) {
            AppLogger.getInstance().logError(ex);
        }

        return Observable.just(100);
    }

    /**
     * RateLimitException is a RuntimeException, so it passes the parsers' catch blocks, which
     * handle only JSON errors, and reaches the caller.
     */
    private void checkResultCode(int code) throws ResendTimer.RateLimitException {
        switch (code) {
            case 117:
                throw new ResendTimer.RateLimitException();
            default:
                break;
        }
    }

    /**
     * Keeps only digits and plus signs, e.g. "+1 (555) 010-2030" becomes "+15550102030".
     */
    private String normalizePhone(String phone) {
        return phone.replaceAll("[^0-9+]", "");
    }

    public Observable<Boolean> sendAuthCode(String phone) {
        String deviceId = AuthManager.getInstance().getDeviceId();
        String appId = DataSyncManager.getInstance().getAppId();
        String phoneNumber = normalizePhone(phone);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().checkAuth(deviceId, appId, phoneNumber);

        return parseBooleanResponse(response);
    }

    public Observable<Boolean> confirmCode(String phone, String code) {
        String phoneNumber = normalizePhone(phone);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().startAuth(code, phoneNumber);

        return parseBooleanResponse(response);
    }

    public Observable<Integer> login(String phone, String userName, String code) {
        String appId = DataSyncManager.getInstance().getAppId();
        String phoneNumber = normalizePhone(phone);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().finishAuth(appId, phoneNumber, code);

        return handleAuthResponse(response, phone, userName, false);
    }

    public Observable<Integer> loginWithCall(String phone, String userName) {
        String appId = DataSyncManager.getInstance().getAppId();
        String phoneNumber = normalizePhone(phone);
        // The remote flag is sent as the string "true" or "false".
        String disabledByRemote = String.valueOf(AuthConfig.isFastAuthVerifyDisabled());

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fastAuth(appId, phoneNumber, userName, disabledByRemote);

        return handleAuthResponse(response, phone, userName, true);
    }
}
