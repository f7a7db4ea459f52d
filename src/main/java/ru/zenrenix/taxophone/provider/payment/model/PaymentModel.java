/*
 * Empty marker interface, implemented by CardBindingRequest and SavedCard.
 */
package ru.zenrenix.taxophone.provider.payment.model;

public interface PaymentModel {
}
