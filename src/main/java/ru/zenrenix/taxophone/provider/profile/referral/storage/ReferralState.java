/*
 * Derives referral status from the BonusInfo that SettingsLoader holds. It keeps no state of its
 * own, and each method reads the current settings, so results change once new client info is
 * loaded. Until then (null settings) every check is false, and the codes fall back to "" or the
 * locally stored invite code.
 */
package ru.zenrenix.taxophone.provider.profile.referral.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.bonus.model.BonusInfo;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;

/**
 * The referral figures of the client info last loaded by SettingsLoader.
 */
public class ReferralState {

    private static BonusInfo info() {
        return SettingsLoader.getInstance().getSettings();
    }

    /**
     * True once the server reports the entered invite code as used.
     */
    public static boolean isReferralRewarded() {
        BonusInfo info = info();
        return info != null && info.isInviteReferralCodeUsed();
    }

    /**
     * The invite code the server knows for this client; while it knows none, the locally entered
     * code is kept.
     */
    public static String getUsedCode() {
        BonusInfo info = info();
        if (info == null || TextUtils.isEmpty(info.getInviteReferralCode())) {
            return ReferralPrefs.getStoredCode();
        }
        return info.getInviteReferralCode();
    }

    /**
     * The client's own referral code, to be shared.
     */
    public static String getEmptyCode() {
        BonusInfo info = info();
        return info == null ? "" : info.getReferralCode();
    }

    /**
     * True when the client has an own referral code.
     */
    public static boolean isReferralActive() {
        // TextUtils.isEmpty treats a null code and "" alike, so neither counts as an own code.
        return !TextUtils.isEmpty(getEmptyCode());
    }
}
