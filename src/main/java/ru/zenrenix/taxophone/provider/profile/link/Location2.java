/*
 * Lazily created holder for a profile link's partner id and internal code, filled by its setters.
 * Unlike Position it has no clear, so values stay until they are overwritten.
 */
package ru.zenrenix.taxophone.provider.profile.link;

import android.text.TextUtils;

/**
 * Partner data of a profile deep link ("t=p"): the partner id ("pid") and the partner's internal
 * code ("pic"), sent with the next order.
 */
public class Location2 {

    private static Location2 instance;

    private String profileId;
    private String picture;

    public static Location2 getInstance() {
        if (instance == null) {
            instance = new Location2();
        }
        return instance;
    }

    /**
     * True when a profile link with a partner id has been opened.
     */
    public static boolean isActive() {
        // Static, so asking does not create the instance; a null or empty id counts as inactive.
        return instance != null && !TextUtils.isEmpty(instance.profileId);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPartnerId() {
        return profileId;
    }

    public String getPartnerInternalCode() {
        return picture;
    }
}
