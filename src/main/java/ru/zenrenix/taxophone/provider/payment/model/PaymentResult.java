/*
 * Holds one payment as read by PaymentDeserializer. Every value, including the amount and the
 * timestamps, is kept as a string. The status checks compare against "pending", "failed",
 * "waiting_confirm" and "success". Only isSuccess accepts a null status, returning false; the
 * other three need a non-null status. Most fields can only be set, and just the id, commission and
 * confirmation fields have getters.
 */
package ru.zenrenix.taxophone.provider.payment.model;

public class PaymentResult {
    private String id;
    private String amount;
    private String cardId;
    private String commission;
    private String currency;
    private String description;
    private String orderId;
    private String status;
    private String failedReason;
    private String created;
    private String finished;
    private String confirmation;
    private String confirmationPath;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommission() {
        return this.commission;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getConfirmation() {
        return this.confirmation;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getConfirmationPath() {
        return this.confirmationPath;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Calls equals on status, so it needs a non-null status. PaymentDeserializer leaves status
     * null when the JSON value is null.
     */
    public boolean isWaitingConfirm() {
        return status.equals("waiting_confirm");
    }

    /**
     * The null check makes a payment with no status count as not successful instead of failing.
     */
    public boolean isSuccess() {
        return status != null && status.equals("success");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * PaymentRequests.awaitPayment calls this first on every parsed result, so a null status
     * reaches it before any other check.
     */
    public boolean isPending() {
        return status.equals("pending");
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFailed() {
        return status.equals("failed");
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }

}
