/*
 * Tracks a three-minute cooldown after an SMS code request, based on the request time saved in
 * AuthStorage; saveRequestTime starts it, and isWaiting and getRemainingTime read it.
 */
package ru.zenrenix.taxophone.provider.auth;

import java.util.Date;
import java.util.Locale;

import rx.Observable;

import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;

public class ResendTimer {

    private final int MAX_TIMER_IN_MINUTES = 3;

    /**
     * Whole seconds since the saved request, or null when none was saved.
     */
    private Long getElapsedSeconds() {
        Date previousRequestSmsTime = AuthStorage.getLastSmsRequestTime();
        if (previousRequestSmsTime == null) return null;

        Date currentDate = new Date();

        long diff = currentDate.getTime() - previousRequestSmsTime.getTime();

        return diff / 1000;
    }

    public Observable<Boolean> isWaiting() {
        Long secondsDiff = getElapsedSeconds();

        // A negative difference, from a saved time in the future, counts as not waiting.
        Boolean isEnabled = secondsDiff != null &&
                secondsDiff >= 0 &&
                getElapsedSeconds() < 60 * MAX_TIMER_IN_MINUTES;

        return Observable.just(isEnabled);
    }

    public String getRemainingTime() {
        Long secondsDiff = getElapsedSeconds();

        if (secondsDiff == null) return "";

        // E.g. 100 seconds elapsed leaves 80, formatted as "01:20"; with no saved time the result
        // is an empty string.
        long min = (60 * MAX_TIMER_IN_MINUTES - secondsDiff) / 60;
        long sec = (60 * MAX_TIMER_IN_MINUTES - secondsDiff) % 60;

        return String.format(Locale.US, "%1$02d:%2$02d", min, sec);
    }

    public void saveRequestTime() {
        AuthStorage.setLastSmsRequestTime(new Date());
    }

    public static class RateLimitException extends RuntimeException {
    }

    public static class AuthException extends RuntimeException {
    }
}
