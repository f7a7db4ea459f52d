/*
 * Frame layout that adds helpers for showing and hiding the soft keyboard through the system
 * InputMethodManager, for subclasses to call.
 */
package ru.zenrenix.taxophone.view.view.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KeyboardFrameLayout extends FrameLayout {

	public KeyboardFrameLayout(Context context) {
		super(context);
	}

	public KeyboardFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public KeyboardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	protected void showSoftInput() {
		if (getContext() == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// toggleSoftInput flips the keyboard's current state, so calling this while the
			// keyboard is already showing hides it rather than keeping it up.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
		}
	}

	protected void hideSoftInput(View focusedView) {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// The passed view's window token picks the window whose keyboard is hidden; 0 passes
			// no extra hide flags.
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

}
