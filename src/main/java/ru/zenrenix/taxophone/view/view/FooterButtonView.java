/*
 * Footer button made of a clickable background view, a text label and a progress bar inside one
 * inflated frame. setEnabled shows the background and label and colours the text by state.
 * setInProgress fades between the button and the progress bar. Clicks are taken by the background,
 * so hiding it during progress also stops clicks.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * A footer button.
 * Button can be in three states: ENABLED, DISABLED and INDETERMINATE.
 */
public class FooterButtonView extends FrameLayout {
    private View background;

    private TextView label;

    private ProgressBar progressBar;

    private FrameLayout container;

    public FooterButtonView(Context context) {
        super(context);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.layout_footer_button, this, false);
        addView(root);

        container = root;
        background = root.findViewById(R.id.footer_button_background);
        label = (TextView) root.findViewById(R.id.footer_button_text);
        progressBar = (ProgressBar) root.findViewById(R.id.footer_button_progress);
    }

    @Override
    public void setBackgroundColor(int color) {
    	// Colours the inner background view, not this frame.
    	background.setBackgroundColor(color);
    }

    public void setBackgroundRes(int backgroundRes) {
        background.setBackgroundResource(backgroundRes);
    }

    public void setClickListener(OnClickListener listener) {
    	// The listener goes on the background view, which is GONE during progress, so it gets no
    	// clicks then.
    	background.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Always leaves progress mode, then shows the state through the background's enabled flag
        // and the label colour.
        background.setVisibility(View.VISIBLE);
        background.setEnabled(isEnabled);
        label.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        Context context = getContext();

        if (isEnabled) {
            label.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
        } else {
            label.setTextColor(ContextCompat.getColor(context, R.color.accent_button_disabled_text_color));
        }

        super.setEnabled(isEnabled);
    }

    /**
     * Показывает прогресс бар вместо кнопки
     * @param inProgress
     */
    public void setInProgress(boolean inProgress) {
        // Started before the visibility changes so that they fade.
        TransitionManager.beginDelayedTransition(container, new Fade());
        // Re-enables the background in both branches, so after any setInProgress call a button
        // disabled with setEnabled(false) is enabled again.
        background.setEnabled(true);
        if (inProgress) {
            background.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setText(int labelStringId) {
    	label.setText(labelStringId);
    }

    public void setTextColor(int textColorId) {
    	// Takes a color resource id and resolves it against the context.
    	label.setTextColor(ContextCompat.getColor(getContext(), textColorId));
    }

}
