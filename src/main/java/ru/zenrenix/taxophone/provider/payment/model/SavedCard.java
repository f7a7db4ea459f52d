/*
 * A saved bank card as read with Gson, where the JSON "id" maps to cardId. Every string field
 * starts out empty rather than null, so the brand checks work on a new object unless a setter or
 * the JSON stores null. cardHolder has no SerializedName, so Gson uses the field name itself.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

public class SavedCard implements PaymentModel {

    @SerializedName("id")
    private String cardId = "";

    @SerializedName("number")
    private String number = "";

    @SerializedName("brand")
    private String brand = "";

    @SerializedName("payment_system")
    private String paymentSystem = "";

    @SerializedName("authorized")
    private boolean authorized;

    private String cardHolder = "";

    public String getCardId() {
        return this.cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * The comparison is case-sensitive, so only the lowercase "visa" matches.
     */
    public boolean isVisa() {
        return brand.equals("visa");
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public boolean isMastercard() {
        // Both spellings of the brand are accepted, each in lowercase only.
        return brand.equals("mastercard") || brand.equals("master_card");
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

}
