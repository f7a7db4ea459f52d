/*
 * Holds dialogs passed to enqueueDialog and shows them, oldest first, on the next onResume. A
 * dialog is never shown at enqueue time, so one requested at any moment appears only once the
 * activity is in the foreground.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Базовый класс активити для хранения диалоговых окон
 */

@SuppressLint("Registered")
public class DialogQueueActivity extends OrderCheckActivity {
    private ArrayList<DialogFragment> pendingDialogs = new ArrayList<>();

    public void enqueueDialog(DialogFragment dialog) {
        pendingDialogs.add(dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingDialogs != null) {
            while (!pendingDialogs.isEmpty()) {
                // Each dialog is taken off the front of the list before showing, so the queue is
                // empty when the loop ends.
                DialogFragment dialog = pendingDialogs.remove(0);
                dialog.show(getSupportFragmentManager(), null);
            }
        }
    }
}
