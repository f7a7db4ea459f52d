/*
 * Reads view-intent URIs and sorts them by their "t" query parameter: "r" is a referral link, "p"
 * a profile link, and any other non-empty value a route link. The values found are saved into
 * ReferralPrefs or into the Location2 and Position singletons. getReferralStatus later runs a
 * fixed chain of checks on an opened referral link and stops at the first one that fails. It marks
 * the referral processed on the wrong-program and already-used outcomes and applies the pending
 * referral on success. getWrongVtmMessage builds a localized notice from the stored vtm code.
 */
package ru.zenrenix.taxophone.provider.profile.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralPrefs;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralState;
import ru.zenrenix.taxophone.provider.profile.link.Location2;
import ru.zenrenix.taxophone.provider.profile.link.Position;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.session.AuthManager;

public class ReferralLinkHandler {

    /**
     * Copies pid and pic into the Location2 singleton. An absent parameter is stored as null.
     */
    private void handleProfileLink(Uri uri) {
        String pid = uri.getQueryParameter("pid");
        Location2.getInstance().setProfileId(pid);
        String pic = uri.getQueryParameter("pic");
        Location2.getInstance().setPicture(pic);
    }

    /**
     * Fills Position with the profile id, picture, departure and arrival, plus an optional group
     * id. Each address keeps its text even when its coordinates are unset. For example,
     * "55.75,37.61" gives latitude 55.75 and longitude 37.61, while "55.75" or "a,b" leaves both
     * unset.
     */
    private void handleRouteLink(Uri uri) {
        String pid = uri.getQueryParameter("pid");
        Position.getInstance().setProfileId(pid);
        String pic = uri.getQueryParameter("pic");
        Position.getInstance().setPicture(pic);

        AddressItem addressFrom = new AddressItem();
        addressFrom.setAddress(uri.getQueryParameter("from_str"));
        String coordFrom = uri.getQueryParameter("from_coord");
        // Coordinates are "lat,lon"; any other part count leaves the address without coordinates,
        // as does a non-numeric part.
        if (coordFrom != null) {
            String[] coordArrayFrom = coordFrom.split(",");
            if (coordArrayFrom.length == 2) {
                try {
                    Double latFrom = Double.valueOf(coordArrayFrom[0]);
                    Double lonFrom = Double.valueOf(coordArrayFrom[1]);
                    addressFrom.setLatitude(latFrom);
                    addressFrom.setLongitude(lonFrom);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Position.getInstance().setDeparture(addressFrom);

        AddressItem addressTo = new AddressItem();
        addressTo.setAddress(uri.getQueryParameter("to_str"));
        String coordTo = uri.getQueryParameter("to_coord");
        // The same "lat,lon" parsing as for the departure is applied here.
        if (coordTo != null) {
            String[] coordArrayTo = coordTo.split(",");
            if (coordArrayTo.length == 2) {
                try {
                    Double latTo = Double.valueOf(coordArrayTo[0]);
                    Double lonTo = Double.valueOf(coordArrayTo[1]);
                    addressTo.setLatitude(latTo);
                    addressTo.setLongitude(lonTo);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Position.getInstance().setArrival(addressTo);

        String gid = uri.getQueryParameter("gid");
        if (gid != null) {
            // A non-integer gid is ignored.
            try {
                Position.getInstance().setGroupId(Integer.valueOf(gid));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Stores rc and vk exactly as given, including null when a parameter is absent.
     */
    private void handleReferralLink(Uri uri) {
        String rc = uri.getQueryParameter("rc");
        ReferralPrefs.setReferralCode(rc);

        String vk = uri.getQueryParameter("vk");
        ReferralPrefs.setVkCode(vk);
    }

    /**
     * Compares the stored vtm code with the currently selected program key, calling equals on the
     * stored code.
     */
    private boolean isOpenedFromOwnVtm() {
        String vtmCode = ReferralPrefs.getVtmCode();
        String selectedProgramKey = ServicesManager.getInstance().getSelectedProgramKey();
        return vtmCode.equals(selectedProgramKey);
    }

    /**
     * Formats the wrong-vtm string with the program name looked up from the stored vtm code. When
     * that code has cities, they are appended, joined by ", " through each GeoObject's toString.
     */
    public String getWrongVtmMessage(Context context) {
        String vtmCode = ReferralPrefs.getVtmCode();
        String vtmName = ServicesManager.getInstance().getProgramName(vtmCode);
        String message = String.format(context.getString(R.string.provider_referral_wrong_vtm), vtmName);

        List<GeoObject> cityList = ServicesManager.getInstance().getCitiesForKey(vtmCode);
        if (cityList != null && !cityList.isEmpty()) {
            String citiesJoined = android.text.TextUtils.join(", ", cityList);
            String appendString = String.format(context.getString(R.string.provider_referral_wrong_vtm_append), citiesJoined);
            message += appendString;
        }

        return message;
    }

    /**
     * Does nothing unless the pending target is non-empty and no reward has been recorded. Only
     * then is the target copied into the stored code and the referral marked processed.
     */
    public void applyPendingReferral() {
        String pendingCode = ReferralPrefs.getPendingTarget();

        if (!TextUtils.isEmpty(pendingCode)) {

            if (!ReferralState.isReferralRewarded()) {
                ReferralPrefs.setStoredCode(pendingCode);
                ReferralPrefs.markProcessed();
            }
        }
    }

    /**
     * Needs a data URI with a non-empty "t". Only "r" sets the link-opened flag. An unknown value
     * such as "x" falls into route handling, and "x" is stored as the link type.
     */
    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return;

        String linkType = uri.getQueryParameter("t");
        if (TextUtils.isEmpty(linkType)) {
            return;
        }

        switch (linkType) {
            case "r":
                handleReferralLink(uri);
                ReferralPrefs.setLinkOpened(true);
                break;
            case "p":
                handleProfileLink(uri);
                break;
            default:
                handleRouteLink(uri);
                ReferralPrefs.setLinkType(linkType);
                break;
        }
    }

    /**
     * The order of checks decides the result: a wrong program is reported even when the device has
     * no id. REF_NOT_OPENED_FROM_LINK and REF_NOT_AUTH change no state, so a later call can still
     * reach REF_OKAY.
     */
    public String getReferralStatus() {
        if (!ReferralPrefs.isLinkOpened()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!isOpenedFromOwnVtm()) {
            ReferralPrefs.markProcessed();
            return "REF_WRONG_VTM";
        }
        if (!AuthManager.getInstance().hasDeviceId()) {
            return "REF_NOT_AUTH";
        }
        if (ReferralState.isReferralRewarded()) {
            ReferralPrefs.markProcessed();
            return "REF_ALREADY_USED";
        }

        // The reward check above has already passed, so this call stores any non-empty pending
        // target.
        applyPendingReferral();

        return "REF_OKAY";
    }
}
