/*
 * Static helpers that keep two order ids in AppPreferences: one for an order whose completion
 * still has to be shown, and one for an untracked order.
 */
package ru.zenrenix.taxophone.provider.order.settings;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

/**
 * Stores order ids in the application preferences.
 */
public class OrderTracker
{
    public static long getCompletionOrderId() {
        return AppPreferences.getLongOrMinusOne("need_to_show_completion_order_id");
    }

    public static void setCompletionOrderId(long id) {
        AppPreferences.setLongValue("need_to_show_completion_order_id", id);
    }

    public static void clearCompletionOrderId() {
        // Writes -1 instead of removing the key, so the getter then returns -1.
        AppPreferences.setLongValue("need_to_show_completion_order_id", -1L);
    }

    public static void setUntrackedOrderId(long orderId)
    {
        AppPreferences.setLongValue("untracked_order_id", orderId);
    }

    public static long getUntrackedOrderId()
    {
        return AppPreferences.getLongOrMinusOne("untracked_order_id");
    }
}
