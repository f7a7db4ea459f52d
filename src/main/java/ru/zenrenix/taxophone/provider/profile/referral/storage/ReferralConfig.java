/*
 * Static read-only view of the referral options in InfoRepository: whether the scheme is on, the
 * prompt timing values and the bonus texts, plus buildText, which assembles the share message.
 * Nothing is cached; each call reads InfoRepository again.
 */
package ru.zenrenix.taxophone.provider.profile.referral.storage;

import android.net.Uri;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.info.InfoRepository;

/**
 * The referral options of the taxi service, read from InfoRepository (get_options).
 */
public class ReferralConfig {

    public static boolean isStoredFlagSet() {
        return InfoRepository.getInstance().getBoolean("use_referral_system");
    }

    /**
     * Days after the first count before the share prompt starts over; 0 turns this off.
     */
    public static long getExpiryDays() {
        return InfoRepository.getInstance().getLong("referral_share_expiry_days");
    }

    /**
     * Days between prompts after the code was last shared; 0 means the order count is used.
     */
    public static long getIntervalDays() {
        return InfoRepository.getInstance().getLong("referral_share_interval_days");
    }

    /**
     * Every how many orders the prompt is offered when no day interval is set.
     */
    public static long getIntervalCount() {
        return InfoRepository.getInstance().getLong("referral_share_interval_orders");
    }

    public static String getTitle() {
        return InfoRepository.getInstance().getString("referral_bonus_title");
    }

    public static String getDescription() {
        return InfoRepository.getInstance().getString("referral_bonus_description");
    }

    /**
     * The text shared with the code: the service's share text, then a link that opens the app
     * with the code for this program (the "t=r" referral link ReferralLinkHandler reads).
     */
    public static String buildText(String code, String tmKey) {
        String text = InfoRepository.getInstance().getString("referral_share_text");
        // Code and program key are percent-encoded with Uri.encode, so characters such as spaces
        // or "&" cannot break the query; the host comes from the link_host string resource.
        String link = "https://" + TaxophoneApplication.getContext().getString(R.string.link_host) + "/?t=r&rc=" + Uri.encode(code) + "&vk=" + Uri.encode(tmKey);
        // Example: code "AB12" with an empty share text gives "AB12", a newline, then the link;
        // with text "Join" it gives "Join AB12", a newline, then the link. Null text is treated
        // like empty.
        return (text == null || text.isEmpty()) ? code + "\n" + link : text + " " + code + "\n" + link;
    }
}
