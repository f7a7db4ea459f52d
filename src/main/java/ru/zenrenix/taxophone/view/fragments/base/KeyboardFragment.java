/*
 * Base fragment with three helpers that show, toggle or hide the soft keyboard through the system
 * InputMethodManager. Each helper does nothing while the fragment has no context, for example
 * before it is attached. Each also does nothing when the service lookup yields null. showKeyboard
 * and hideKeyboard act on a given view, while toggleKeyboard needs none.
 */
package ru.zenrenix.taxophone.view.fragments.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardFragment extends Fragment {

    protected void showKeyboard(View view) {
        if (getContext() == null) return;

        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void toggleKeyboard() {
        if (getContext() == null) return;

        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    protected void hideKeyboard(View view) {
        if (getContext() == null) return;

        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Hiding works through the view's window token, so the view must be attached to the
            // window whose keyboard should close.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
