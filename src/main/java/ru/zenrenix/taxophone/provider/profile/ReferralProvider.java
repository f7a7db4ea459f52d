/*
 * A single process-wide facade over referral handling. It owns one code verifier, one link handler
 * and one usage policy, and passes most calls either to them or straight to the static
 * ReferralPrefs, ReferralState and ReferralConfig stores. Deep links enter through handleIntent,
 * and isReferralAllowed feeds the current order's id into the policy. clearAllReferral wipes route
 * link data, stored referral prefs and the order's arrival in one step.
 */
package ru.zenrenix.taxophone.provider.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.profile.referral.ReferralLinkHandler;
import ru.zenrenix.taxophone.provider.profile.referral.ReferralPolicy;
import ru.zenrenix.taxophone.provider.profile.referral.ReferralRequest;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralConfig;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralPrefs;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralState;
import ru.zenrenix.taxophone.provider.profile.link.Location2;
import ru.zenrenix.taxophone.provider.profile.link.Position;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

import rx.Observable;

public class ReferralProvider {

    private static ReferralProvider instance;

    private ReferralRequest verifier;
    private ReferralLinkHandler linkHandler;
    private ReferralPolicy policy;

    private ReferralProvider() {
        verifier = new ReferralRequest();
        linkHandler = new ReferralLinkHandler();
        policy = new ReferralPolicy();
    }

    /**
     * Double-checked locking builds the instance on the first call. Later calls return the same
     * object without taking the lock.
     */
    public static ReferralProvider getInstance() {
        if (instance == null) {
            synchronized (ReferralProvider.class) {
                if (instance == null) {
                    instance = new ReferralProvider();
                }
            }
        }

        return instance;
    }

    public String getWrongVtmMessage(Context context) {
        return linkHandler.getWrongVtmMessage(context);
    }

    public Observable<Pair<String, Boolean>> verifyReferral(String code) {
        return verifier.verifyAsync(code);
    }

    public void setCheckTime(long timestamp) {
        ReferralPrefs.setCheckTime(timestamp);
    }

    /**
     * The link-opened flag is cleared before any check, so a null intent or a non-VIEW action
     * leaves it false. Only a link that the handler treats as a referral link sets it back to
     * true.
     */
    public void handleIntent(Intent intent) {
        ReferralPrefs.setLinkOpened(false);

        if (intent == null) return;

        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)) {
            return;
        }

        linkHandler.handleIntent(intent);
    }

    public void setReferralOpened(boolean opened) {
        ReferralPrefs.setReferralOpened(opened);
    }

    public void saveReferralCode(String code) {
        ReferralPrefs.setPendingCode(code);
    }

    /**
     * With no current order the empty string is passed as the id. The policy's repeat check
     * therefore sees every order-less call after the first as the same order. An order with id 42
     * is passed as "42".
     */
    public boolean isReferralAllowed() {
        OrderModel orderModel = OrderManager.getInstance().getOrder();
        String orderId = (orderModel != null) ? String.valueOf(orderModel.getId()) : "";
        return policy.checkAndCount(orderId);
    }

    /**
     * Despite the name, nothing is cleared here: the pending target is copied into the stored
     * code, but only when it is non-empty and not yet rewarded.
     */
    public void resetReferral() {
        linkHandler.applyPendingReferral();
    }

    public String getReferralStatus() {
        return linkHandler.getReferralStatus();
    }

    public String getStoredCode() {
        return ReferralPrefs.getStoredCode();
    }

    public boolean isReferralPending() {
        return ReferralPrefs.isPendingReferral();
    }

    public boolean isReferralRewarded() {
        return ReferralState.isReferralRewarded();
    }

    /**
     * Overwrites the stored code with the used code that ReferralState supplies.
     */
    public void markReferralUsed() {
        ReferralPrefs.setStoredCode(ReferralState.getUsedCode());
    }

    public String getPendingCode() {
        return ReferralPrefs.getPendingCode();
    }

    public boolean isReferralOpened() {
        return ReferralPrefs.isReferralOpened();
    }

    public boolean isReferralActive() {
        return ReferralState.isReferralActive();
    }

    /**
     * Clears the pending slot by writing the value ReferralState returns as its empty code, not
     * null.
     */
    public void clearPendingCode() {
        ReferralPrefs.setPendingCode(ReferralState.getEmptyCode());
    }

    public String getStoredMessage() {
        return ReferralConfig.getTitle();
    }

    public String getStoredTarget() {
        return ReferralConfig.getDescription();
    }

    public boolean isStoredFlagSet() {
        return ReferralConfig.isStoredFlagSet();
    }

    /**
     * A null pending code yields the empty string. Otherwise the text is built from the pending
     * code and the selected program key.
     */
    public String buildReferralText() {
        String code = getPendingCode();
        String program = ServicesManager.getInstance().getSelectedProgramKey();
        if (code != null) {
            return ReferralConfig.buildText(code, program);
        }
        return "";
    }

    public boolean isLinkOpened() {
        return ReferralPrefs.isLinkOpened();
    }

    public void resetLinkState() {
        ReferralPrefs.resetLinkState();
    }

    public Location2 getReferralBonus() {
        return Location2.getInstance();
    }

    public boolean isBonusActive() {
        return Location2.isActive();
    }

    public Position getRouteInfo() {
        return Position.getInstance();
    }

    public boolean isRouteActive() {
        return Position.isActive();
    }

    public String getLinkCode() {
        return ReferralPrefs.getLinkCode();
    }

    /**
     * Clears the route link singleton, the referral prefs and the order's arrival address
     * together, so no half-reset route survives.
     */
    public void clearAllReferral() {
        Position.clear();
        ReferralPrefs.clearAllReferral();
        OrderManager.getInstance().setArrival(null);
    }
}
