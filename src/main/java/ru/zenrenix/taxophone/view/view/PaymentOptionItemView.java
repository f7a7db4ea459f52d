/*
 * Row for one payment option: an inflated item layout with an icon, title, optional comment,
 * amount, check mark and two progress spinners, each changed by its own setter. Clicks go to an
 * inner clickable area rather than to this layout. The active flags switch the text between
 * primary and secondary colours.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

public class PaymentOptionItemView extends RelativeLayout {

    private View clickableView;
    private ImageView iconView;
    private ImageView checkView;
    private TextView titleView;
    private TextView commentView;
    private TextView amountView;
    private ProgressBar cardsProgress;
    private ProgressBar bonusProgress;

    public PaymentOptionItemView (@NonNull Context context) {
        super(context);
        initViews();
    }

    private void initViews () {
        // Inflated with attachToRoot false so layout params are built for this parent, then added
        // as the single child; all later lookups run on that child.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_payment_options, this, false);
        addView(root);

        clickableView = root.findViewById(R.id.item_payment_options_view);
        iconView = (ImageView) root.findViewById(R.id.item_payment_options_icon);
        titleView = (TextView) root.findViewById(R.id.item_payment_options_title);
        commentView = (TextView) root.findViewById(R.id.item_payment_options_comment);
        amountView = (TextView) root.findViewById(R.id.item_payment_options_amount);
        checkView = (ImageView) root.findViewById(R.id.item_payment_options_check);

        cardsProgress = (ProgressBar) root.findViewById(R.id.item_payment_options_cards_progress);
        bonusProgress = (ProgressBar) root.findViewById(R.id.item_payment_options_bonus_progress);
    }

    public void setActiveAmount (boolean active) {
        if (active) {
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setActiveTitle (boolean active) {
        if (active) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setAmount (String amount) {
        amountView.setText(amount);
    }

    public void setBonusProgress (boolean progress) {
        // Each spinner is VISIBLE while its flag is true and GONE otherwise, so a hidden spinner
        // takes no space.
        bonusProgress.setVisibility(progress ? VISIBLE : GONE);
    }

    public void setCardProgress (boolean progress) {
        cardsProgress.setVisibility(progress ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkView.setImageDrawable(drawable);
    }

    public void setClickListener (@Nullable OnClickListener listener) {
        // Both listener setters act on the inner clickable view, not on this outer layout.
        clickableView.setOnClickListener(listener);
    }

    public void setComment (String comment) {
        commentView.setText(comment);
        // Setting any comment also makes the comment view visible, and no setter here hides it
        // again.
        commentView.setVisibility(VISIBLE);
    }

    public void setIcon (@DrawableRes int id) {
        iconView.setImageResource(id);
    }

    public void setIcon (Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setLongClickListener (@Nullable OnLongClickListener listener) {
        clickableView.setOnLongClickListener(listener);
    }

    public void setTitle (@StringRes int id) {
        titleView.setText(id);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
