// Stand-in for decoro (ru.tinkoff.decoro.watchers.FormatWatcher), an input-mask library no registry here serves.
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.Mask;

/**
 * A TextWatcher that rewrites what is typed into a TextView through its mask.
 */
public abstract class FormatWatcher implements TextWatcher {

    private TextView textView;
    private FormattedTextChangeListener callback;
    private boolean formatting;
    private boolean notifying;
    private String beforeText;
    private int deletedAt = -1;

    public abstract Mask getMask();

    public void installOn(TextView textView) {
        if (this.textView != null)
            removeFromTextView();
        this.textView = textView;
        textView.addTextChangedListener(this);
    }

    public void removeFromTextView() {
        if (textView != null)
            textView.removeTextChangedListener(this);
        textView = null;
    }

    public void setCallback(FormattedTextChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting)
            beforeText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting)
            deletedAt = (before == 1 && count == 0) ? start : -1;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;
        String newText = s.toString();
        if (callback != null && callback.beforeFormatting(beforeText, newText))
            return;
        Mask mask = getMask();
        int cursor = Selection.getSelectionEnd(s);
        if (cursor < 0 || cursor > newText.length())
            cursor = newText.length();
        mask.insertFront(newText);
        // Deleting a fixed character alone changes nothing, so the typed character before it goes.
        if (deletedAt >= 0 && beforeText != null && mask.toString().equals(beforeText)) {
            for (int p = Math.min(deletedAt, beforeText.length()) - 1; p >= 0; p--) {
                String t = beforeText.substring(0, p) + beforeText.substring(p + 1);
                mask.insertFront(t);
                if (!mask.toString().equals(beforeText)) {
                    newText = t;
                    cursor = p;
                    break;
                }
            }
        }
        deletedAt = -1;
        int newCursor = mask.insertFront(newText.substring(0, cursor));
        mask.insertFront(newText);
        String result = mask.toString();
        if (!result.equals(s.toString())) {
            formatting = true;
            try {
                s.replace(0, s.length(), result);
            } finally {
                formatting = false;
            }
        }
        Selection.setSelection(s, Math.min(newCursor, s.length()));
        // A text change made by the callback itself is formatted but not reported again.
        if (callback != null && !notifying) {
            notifying = true;
            try {
                callback.onTextFormatted(this, mask.toUnformattedString());
            } finally {
                notifying = false;
            }
        }
    }
}
