/*
 * Gson-mapped description of one company from the provider configuration; each annotated field
 * takes the JSON key named beside it. enabled has a setter and is not bound to any annotated key.
 * Equality rests on tm_key alone, and getIconUrl builds the icon location from icons_path.
 */
package ru.zenrenix.taxophone.provider.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Company {

    @SerializedName("company_name")             String company_name;
    @SerializedName("title")                    String title;
    @SerializedName("tm_key")                   String tm_key;
    @SerializedName("icons_path")               String icons_path;
    @SerializedName("options_timestamp")        long options_timestamp;
    @SerializedName("crew_groups_timestamp")    long crew_groups_timestamp;
    @SerializedName("requirements_timestamp")   long requirements_timestamp;
    @SerializedName("taxi_info_timestamp")      long taxi_info_timestamp;
    @SerializedName("geo_objects")              ArrayList<GeoObject> geo_objects;

    boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCompanyName() {
        return company_name;
    }

    public String getTitle() {
        return title;
    }

    public String getTmKey() {
        return tm_key;
    }

    public long getOptionsTimestamp() {
        return options_timestamp;
    }

    public long getCrewGroupsTimestamp() {
        return crew_groups_timestamp;
    }

    public long getRequirementsTimestamp() {
        return requirements_timestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxi_info_timestamp;
    }

    public ArrayList<GeoObject> getGeoObjects() {
        return geo_objects;
    }

    /**
     * Two Company objects are equal when their tm_key strings match, whatever their titles or
     * other fields. Any non-Company argument, null included, falls back to Object.equals and gives
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Company)
            return getTmKey().equals(((Company)obj).getTmKey());

        return super.equals(obj);
    }

    /**
     * Plain concatenation, so icons_path must already end with a separator: "icons/" gives
     * "icons/192x192.png".
     */
    public String getIconUrl() {
        return icons_path + "192x192.png";
    }
}
