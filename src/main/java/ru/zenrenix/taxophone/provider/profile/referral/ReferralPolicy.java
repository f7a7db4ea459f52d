/*
 * Decides whether a referral may be counted for an order, taking limits from ReferralConfig and
 * per-device counters and timestamps from ReferralPrefs. Outside days mode, every order that
 * passes the gates is counted. In days mode, an order is counted only when the day-based or the
 * interval-based condition holds. Counting sets the counted flag and records the current time as
 * the new day start.
 */
package ru.zenrenix.taxophone.provider.profile.referral;

import java.util.Date;

import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralConfig;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralPrefs;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralState;

public class ReferralPolicy {

    /**
     * Zero expiry days turns this check off, and a zero day start means no period has begun. The
     * period is the expiry days plus one extra day: 3 days gives 4 × 86,400,000 = 345,600,000 ms.
     * On expiry the use count is reset to 1 and both the day start and the check time are zeroed
     * before true is returned.
     */
    private boolean isExpiredByDays() {
        long expiryDays = ReferralConfig.getExpiryDays();
        long dayStart = ReferralPrefs.getDayStart();

        if (expiryDays == 0) {
            return false;
        }

        if (dayStart != 0) {
            long periodMs = expiryDays * 24 * 60 * 60 * 1000 + 24 * 60 * 60 * 1000;
            Date expiry = new Date(dayStart + periodMs);

            if (expiry.before(new Date())) {
                ReferralPrefs.setUseCount(1);
                ReferralPrefs.setDayStart(0L);
                ReferralPrefs.setCheckTime(0L);
                return true;
            }
        }

        return false;
    }

    /**
     * With non-zero interval days, the result is true once the check time plus the interval lies
     * in the past, which a zero check time always does. Otherwise a count of 0 never expires and 1
     * always does. Any other count expires when the use count modulo it equals 1: for a count of
     * 3, use counts 1, 4 and 7 qualify. The use count is not changed here.
     */
    private boolean isExpiredByCount() {
        long intervalDays = ReferralConfig.getIntervalDays();
        long checkTime = ReferralPrefs.getCheckTime();

        if (intervalDays != 0) {
            long periodMs = intervalDays * 24 * 60 * 60 * 1000;
            Date expiry = new Date(checkTime + periodMs);
            return expiry.before(new Date());
        } else {
            long intervalCount = ReferralConfig.getIntervalCount();
            int useCount = ReferralPrefs.getUseCount();

            return (intervalCount != 0 && (intervalCount == 1 || useCount % intervalCount == 1));
        }
    }

    /**
     * Always returns true, so callers can return its result directly.
     */
    private boolean markAsCounted() {
        ReferralPrefs.setCounted(true);
        ReferralPrefs.setDayStart(new Date().getTime());
        return true;
    }

    public boolean checkAndCount(String orderId) {
        boolean isValid = ReferralConfig.isStoredFlagSet() && ReferralState.isReferralActive();
        if (!isValid) {
            return false;
        }

        String checkedCode = ReferralPrefs.getCheckedCode();

        // The same order id is rejected without any state change.
        if (checkedCode.equals(orderId)) {
            return false;
        }

        // The id is recorded before the block check, so a blocked attempt still uses up this
        // order.
        ReferralPrefs.setCheckedCode(orderId);

        if (ReferralPrefs.isCheckBlocked()) {
            ReferralPrefs.setReferralOpened(false);
            return false;
        }

        if (!ReferralPrefs.isDaysMode()) {
            return markAsCounted();
        }

        if (isExpiredByDays()) {
            return markAsCounted();
        }

        if (isExpiredByCount()) {
            return markAsCounted();
        }

        return false;
    }
}
