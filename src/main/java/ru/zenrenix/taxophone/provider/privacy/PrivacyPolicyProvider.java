/*
 * Lazily created singleton with no state of its own: every getPolicyText call reads AboutManager
 * again, so the result follows whatever text was loaded last.
 */
package ru.zenrenix.taxophone.provider.privacy;

import ru.zenrenix.taxophone.provider.about.AboutManager;

/**
 * Gives the privacy policy HTML. The policy is the company's "about_app" text of get_options, the
 * same text the policy-update screen shows.
 */
public class PrivacyPolicyProvider {

    private static PrivacyPolicyProvider instance;

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized PrivacyPolicyProvider getInstance() {
        if (instance == null) {
            instance = new PrivacyPolicyProvider();
        }
        return instance;
    }

    /**
     * The policy HTML, or "" when none is loaded.
     */
    public String getPolicyText() {
        String text = AboutManager.getInstance().getAboutText();
        return text != null ? text : "";
    }
}
