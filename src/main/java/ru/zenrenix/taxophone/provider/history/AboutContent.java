/*
 * Plain Gson holder with getters only; each field stays null when its key is absent from the JSON,
 * so every getter can return null.
 */
package ru.zenrenix.taxophone.provider.history;

import com.google.gson.annotations.SerializedName;

/**
 * The company details of get_taxi_info "data": contact phone(s), web site, e-mail, description and
 * logo. Filled by Gson (AboutDeserializer).
 */
public class AboutContent {

    @SerializedName("phone")
    private String phone;

    @SerializedName("website")
    private String website;

    @SerializedName("email")
    private String email;

    @SerializedName("description")
    private String description;

    @SerializedName("logo_url")
    private String logoUrl;

    public String getPhone() {
        return phone;
    }

    /**
     * The phone field, which may hold several numbers (see PhoneUtils.splitPhones).
     */
    public String getPhones() {
        // Returns the same raw field as getPhone, unsplit; splitting it into separate numbers
        // happens elsewhere.
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
