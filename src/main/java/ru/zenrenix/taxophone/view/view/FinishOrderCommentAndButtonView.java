/*
 * Bottom panel of the order-finishing screen: a comment field that reports every text change to a
 * CommentListener, and a FooterButtonView used as the submit button. Views are found at
 * construction, while the hint, the watcher and the button style are applied on attach, so call
 * setListener before the view is attached and typed into.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

/**
 * "вид" для окончания заказа, комментария, кнопки
 */
public class FinishOrderCommentAndButtonView extends ViewContainer {

    private FooterButtonView footerButton;
    private EditText commentEditText;

    /**
     * внутренний интерфейс, слушатель
     */
    private CommentListener commentListener;

    public interface CommentListener {
        void onCommentChanged(String comment);
    }

    public FinishOrderCommentAndButtonView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_comment_and_button_view, this, true);

        commentEditText = (EditText) rootView.findViewById(R.id.finish_order_comment);
        footerButton = (FooterButtonView) rootView.findViewById(R.id.finish_order_button);
    }

    private void setupCommentWatcher() {
        commentEditText.setHint(R.string.finish_order_comment_hint);

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each keystroke with the whole current text and calls the listener
                // directly, so a listener must already be set.
                commentListener.onCommentChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void styleButton() {
        // setTextColor takes a color resource id, which FooterButtonView resolves.
        footerButton.setTextColor(R.color.accent_button_text_color);
        footerButton.setBackgroundRes(R.drawable.selector_accent_button);
        footerButton.setText(R.string.finish_order_button_text);
    }

    @Override
    protected void onWindowAttached() {
        // The watcher and the style are applied here on attach, not in initViews.
        setupCommentWatcher();
        styleButton();
    }

    public void setButtonClickListener(OnClickListener listener) {
        footerButton.setClickListener(listener);
    }

    public void setButtonText(int stringId) {
        footerButton.setText(stringId);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Disabling locks the comment and swaps the button for its progress bar; enabling reverses
        // both. The container's own enabled state is not changed.
        commentEditText.setEnabled(isEnabled);
        footerButton.setInProgress(!isEnabled);
    }

    public void setListener(CommentListener listener) {
        commentListener = listener;
    }

}
