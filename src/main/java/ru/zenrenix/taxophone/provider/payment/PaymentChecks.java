/*
 * Static yes/no checks for the payment screens. Each call reads fresh from shared holders: the
 * current order, the saved preference and status in the payment state, amounts from the loaded
 * settings, flags on the payment tracking controller and remote info values. Nothing is cached, so
 * each result reflects what those holders contain at the moment of the call.
 */
package ru.zenrenix.taxophone.provider.payment;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.state.PaymentAmounts;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSettings;

public class PaymentChecks {

    /**
     * Returns false when there is no current order. Otherwise it is true only for the states
     * "pay_type_defined" and "finished"; equals is called on the literals, so a null state gives
     * false.
     */
    public static boolean isPaymentFinished() {
        OrderModel order = OrderManager.getInstance().getOrder();
        return order != null && ("pay_type_defined".equals(order.getState()) ||
                "finished".equals(order.getState()));
    }


    /**
     * Both the saved preference and sufficient bonus funds must hold. While settings are not
     * loaded, isBonusPaymentSufficient gives false, so this does too.
     */
    public static boolean isCashlessPaymentActive() {
        return PaymentState.getInstance().isSavePreference() && PaymentAmounts.isBonusPaymentSufficient();
    }

    /**
     * Nothing is left to choose or pay on the finish screen while cashless payment is inactive and
     * cash or the company account was chosen.
     */
    public static boolean isCardActionNeeded() {
        return !isCashlessPaymentActive()
                && (PaymentManager.getInstance().getTrackingController().isCashSelected()
                || PaymentManager.getInstance().getTrackingController().isCashless());
    }

    /**
     * Needs the controller to offer bonus payment, no card confirmation requirement, and a
     * non-empty payment status.
     */
    public static boolean isBonusPaymentAllowed() {
        return PaymentManager.getInstance().getTrackingController().isBonusPaymentAvailable()
                && !PaymentSettings.isCardConfirmationRequired()
                && !PaymentState.getInstance().isStatusEmpty();
    }

    /**
     * Shares the first two conditions of isBonusPaymentAllowed. Instead of the status, it needs
     * the bonus-only option enabled and a sufficient bonus balance on the tracking controller.
     */
    public static boolean isBonusOnlyPayment() {
        return PaymentManager.getInstance().getTrackingController().isBonusPaymentAvailable()
                && !PaymentSettings.isCardConfirmationRequired()
                && PaymentManager.getInstance().getTrackingController().isBonusOnlyEnabled()
                && PaymentManager.getInstance().getTrackingController().isBonusBalanceSufficient();
    }

}
