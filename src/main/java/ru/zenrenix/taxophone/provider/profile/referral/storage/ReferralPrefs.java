/*
 * Static wrappers over AppPreferences keys; nothing is held in memory. The invite code and the own
 * code are stored under per-user keys built by userKey, while the link state and the prompt
 * counters use fixed keys shared by every user and program. The link helpers work as a set:
 * setReferralCode, setVkCode, setLinkType and setLinkOpened record an opened link, markProcessed
 * and resetLinkState each undo part of it, and clearAllReferral removes all of it.
 */
package ru.zenrenix.taxophone.provider.profile.referral.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.session.AuthManager;

/**
 * Referral values kept in AppPreferences: the entered (stored) invite code and the user's own
 * (pending) code per phone and program key, the state of an opened deep link, and the counters
 * that decide when the share prompt is offered.
 */
public class ReferralPrefs {

    /**
     * Key prefixes and names; renaming any of them leaves values already saved under the old name
     * unread.
     */
    private static final String STORED_CODE = "InvitePromoCode";
    private static final String PENDING_CODE = "ReferralPromoCode";
    private static final String LINK_REFERRAL_CODE = "ReferralLinkCode";
    private static final String LINK_VTM_CODE = "ReferralLinkVtmCode";
    private static final String LINK_OPENED = "ReferralLinkOpened";
    private static final String LINK_TYPE = "ReferralLinkType";
    private static final String REFERRAL_OPENED = "ReferralOpened";
    private static final String CHECK_TIME = "ReferralCheckTime";
    private static final String DAY_START = "ReferralDayStart";
    private static final String USE_COUNT = "ReferralUseCount";
    private static final String COUNTED = "ReferralCounted";
    private static final String CHECKED_CODE = "ReferralCheckedOrderId";
    private static final String CHECK_BLOCKED = "ReferralCheckBlocked";

    /**
     * Codes are kept per user and program, as AppPreferences.migrate expects for the invite code.
     */
    private static String userKey(String prefix) {
        // Prefix, login and program key are joined without separators: prefix "InvitePromoCode",
        // login "L" and key "K" give "InvitePromoCodeLK". After a login or program change, reads
        // therefore find the new user's own value.
        return prefix + AuthManager.getInstance().getLogin()
                + ServicesManager.getInstance().getSelectedProgramKey();
    }

    public static String getStoredCode() {
        return AppPreferences.getStringValue(userKey(STORED_CODE));
    }

    public static void setStoredCode(String code) {
        AppPreferences.setStringValue(userKey(STORED_CODE), code);
    }

    /**
     * True while an entered invite code is kept and not yet rewarded.
     */
    public static boolean isPendingReferral() {
        // A null and an empty string both count as no code.
        return !TextUtils.isEmpty(getStoredCode());
    }

    public static String getPendingCode() {
        return AppPreferences.getStringValue(userKey(PENDING_CODE));
    }

    public static void setPendingCode(String code) {
        AppPreferences.setStringValue(userKey(PENDING_CODE), code);
    }

    /**
     * The referral code that an opened link carries.
     */
    public static String getPendingTarget() {
        // Global, not per user: the code survives a login change until markProcessed or
        // clearAllReferral removes it.
        return AppPreferences.getStringValue(LINK_REFERRAL_CODE);
    }

    public static void setReferralCode(String code) {
        AppPreferences.setStringValue(LINK_REFERRAL_CODE, code);
    }

    public static void setVkCode(String vtmCode) {
        AppPreferences.setStringValue(LINK_VTM_CODE, vtmCode);
    }

    public static String getVtmCode() {
        return AppPreferences.getStringValue(LINK_VTM_CODE);
    }

    public static boolean isLinkOpened() {
        return AppPreferences.getBooleanValue(LINK_OPENED, false);
    }

    public static void setLinkOpened(boolean opened) {
        AppPreferences.setBooleanValue(LINK_OPENED, opened);
    }

    /**
     * Stores the link's t value, which getLinkCode reads back.
     */
    public static void setLinkType(String linkType) {
        AppPreferences.setStringValue(LINK_TYPE, linkType);
    }

    /**
     * The "t" value of the last route link, which is the partner's link code.
     */
    public static String getLinkCode() {
        return AppPreferences.getStringValue(LINK_TYPE);
    }

    public static boolean isReferralOpened() {
        return AppPreferences.getBooleanValue(REFERRAL_OPENED, false);
    }

    public static void setReferralOpened(boolean opened) {
        AppPreferences.setBooleanValue(REFERRAL_OPENED, opened);
    }

    /**
     * The link's referral has been dealt with: the link no longer counts as opened.
     */
    public static void markProcessed() {
        // Clears only the opened flag and the referral code; the link type and the vk code stay
        // until resetLinkState or clearAllReferral.
        setLinkOpened(false);
        AppPreferences.removeValue(LINK_REFERRAL_CODE);
    }

    public static void resetLinkState() {
        setLinkOpened(false);
        AppPreferences.removeValue(LINK_TYPE);
    }

    /**
     * Covers every link key: markProcessed removes the code, resetLinkState the type, then the vk
     * code is removed and the referral-opened flag cleared.
     */
    public static void clearAllReferral() {
        markProcessed();
        resetLinkState();
        AppPreferences.removeValue(LINK_VTM_CODE);
        setReferralOpened(false);
    }

    public static long getCheckTime() {
        // Counters default to 0 and flags to false when never written, so a fresh install starts
        // with no check time, no day start and no uses.
        return AppPreferences.getLongValue(CHECK_TIME, 0L);
    }

    public static void setCheckTime(long timestamp) {
        AppPreferences.setLongValue(CHECK_TIME, timestamp);
    }

    public static long getDayStart() {
        return AppPreferences.getLongValue(DAY_START, 0L);
    }

    public static void setDayStart(long timestamp) {
        AppPreferences.setLongValue(DAY_START, timestamp);
    }

    public static int getUseCount() {
        return AppPreferences.getIntValue(USE_COUNT, 0);
    }

    public static void setUseCount(int count) {
        AppPreferences.setIntValue(USE_COUNT, count);
    }

    /**
     * Sets the flag that isDaysMode reads.
     */
    public static void setCounted(boolean counted) {
        AppPreferences.setBooleanValue(COUNTED, counted);
    }

    /**
     * Once the share prompt has been counted, later orders go through the day and interval rules.
     */
    public static boolean isDaysMode() {
        return AppPreferences.getBooleanValue(COUNTED, false);
    }

    /**
     * The id of the last order checked; never null.
     */
    public static String getCheckedCode() {
        return AppPreferences.getStringValue(CHECKED_CODE);
    }

    public static void setCheckedCode(String orderId) {
        AppPreferences.setStringValue(CHECKED_CODE, orderId);
    }

    public static boolean isCheckBlocked() {
        return AppPreferences.getBooleanValue(CHECK_BLOCKED, false);
    }
}
