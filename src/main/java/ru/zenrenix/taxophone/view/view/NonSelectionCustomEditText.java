/*
 * Edit text that keeps the caret pinned at the end of its text. When the back key is released
 * before the keyboard consumes it, it reports the current text through an ImeBackListener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class NonSelectionCustomEditText extends AppCompatEditText {

    private ImeBackListener imeBackListener;

    public NonSelectionCustomEditText(Context context) {
        super(context);
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Reports the text when the back key closes the keyboard
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key-up half of the back press fires the listener, so one press reports
            // once.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
                imeBackListener.onImeBack(getText().toString());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Keeps the cursor pinned to the end of the text
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // Example: with a text length of 5, a selection of 2..5 fails this check and is
            // replaced by 5..5; that call re-enters this method with 5..5, which passes through to
            // super.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                // The rejected selection never reaches super; only the corrected one reaches it,
                // on re-entry.
                return;
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Passing null stops reporting, since onKeyPreIme checks the listener for null.
     */
    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public interface ImeBackListener {
        void onImeBack(String text);
    }

}
