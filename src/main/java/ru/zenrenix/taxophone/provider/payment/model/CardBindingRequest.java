/*
 * Card details for a card-binding request, with Gson names on the annotated fields. owner_id,
 * taxi_id and phone are read from app singletons when the object is built, so the app id, selected
 * program and login must be set up first. source, token and returnUrl are set afterwards through
 * setters, and source alone decides isWebForm and isNotWebForm.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.session.AuthManager;

public class CardBindingRequest implements PaymentModel {

    /**
     * Field initializers run before the constructor body, so the app id and the selected program
     * key are captured once, at construction.
     */
    @SerializedName("owner_id")
    private String ownerId = DataSyncManager.getInstance().getAppId();

    @SerializedName("owner_type")
    private String ownerType = "client";

    @SerializedName("taxi_id")
    private String taxiId = ServicesManager.getInstance().getSelectedProgramKey();

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_holder")
    private String cardHolder;

    @SerializedName("card_expiry")
    private String cardExpiry;

    @SerializedName("card_cvv")
    private String cardCvv;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    private String source;

    private String token;

    private String returnUrl;

    public CardBindingRequest(String cardNumber, String cardHolder, String cardExpiry, String cardCvv) {
        // Only dashes are stripped, so "1234-5678" is stored as "12345678". Both cardNumber and
        // the login must be non-null.
        this.cardNumber = cardNumber.replaceAll("-", "");
        this.cardHolder = cardHolder;
        this.cardExpiry = cardExpiry;
        this.cardCvv = cardCvv;
        this.email = "";
        // Every non-digit is removed from the login, so "+1 (23) 4-5" becomes "12345". The email
        // is always sent empty.
        this.phone = AuthManager.getInstance().getLogin().replaceAll("[^0-9]", "");
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isWebForm() {
        return "web_form".equals(this.source);
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * This is the exact negation of isWebForm: a null source counts as not a web form.
     */
    public boolean isNotWebForm() {
        return !"web_form".equals(this.source);
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
