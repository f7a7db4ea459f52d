/*
 * Reads sign-in settings by fixed key from InfoRepository, such as the phone mask and whether
 * call-based verification is disabled; loginWithCall sends that last flag to the server.
 */
package ru.zenrenix.taxophone.provider.auth.prefs;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class AuthConfig {

    public static String getPhoneMask() {
        return InfoRepository.getInstance().getString("phone_mask");
    }

    public static boolean isForcedRegistration() {
        return InfoRepository.getInstance().getBoolean("forced_registration");
    }

    public static boolean isFastAuthVerifyDisabled() {
        return InfoRepository.getInstance().getBoolean("fast_auth_verify_disabled");
    }

    public static boolean isUseCallForAuthCode() {
        return InfoRepository.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static int getPrivacyPolicyVersion() {
        return InfoRepository.getInstance().getInt("privacy_policy_version");
    }
}
