/*
 * Shows a caller-supplied title, message and single button text, and reports two events: a click
 * on that button to buttonListener and any dismissal to dismissListener. The setters must be
 * called before the dialog is built, since onCreateDialog reads the fields once.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class InfoDialog extends SafeDialogFragment {

    private String title;
    private String message;
    private String buttonText;

    private ButtonListener buttonListener;
    private DismissListener dismissListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    // AlertDialog closes itself after a button click, so when buttonListener is
                    // set, one click triggers this callback and then the dismiss callback.
                    if (buttonListener != null)
                        buttonListener.onButtonClick();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base onDismiss runs first, before the listener is told. This path also runs for back
        // presses and outside taps, not only for the button.
        super.onDismiss(dialog);

        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    public interface ButtonListener {
        void onButtonClick();
    }

    public interface DismissListener {
        void onDismissed();
    }
}
