/*
 * Shows a dialog at once when the given queue activity reports itself resumed, and otherwise hands
 * it to that activity's queue for later; with a null activity nothing is shown or queued.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;

public class SafeDialogFragment extends DialogFragment {

    public void showSafely(FragmentManager manager, String tag, DialogQueueActivity activity) {
        if (activity != null) {
            // show dialog immediately if activity on front
            if (activity.getResumed()) {
                super.show(manager, tag);
            } else {
                activity.enqueueDialog(this);
            }
        }
    }
}
