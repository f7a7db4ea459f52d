/*
 * Post-trip feedback screen. A rating bar, a comment box with an action button, and optional
 * blacklist and favourites toggles collect a rating, a comment and a crew status, which are sent
 * through OrderManager.createOrderRequest. crewStatus holds "usual", "black" or "favourite". It
 * starts from the order crew's current kind and is written back to the crew on submit. The action
 * button closes the screen until the first rating, comment or toggle change, when setupSendButton
 * switches it to sending. Success and failure both end in the listener's onSubmit, so the listener
 * must be set before attach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrderCompletionView extends ViewContainer implements FinishOrderCommentAndButtonView.CommentListener {

    public interface FeedbackListener {
        void onSubmit();
    }

    /**
     * Called after the feedback request succeeds or fails, and by the close-only button.
     */
    private FeedbackListener listener;

    private OrderStatisticsView statisticsView;
    private RatingBar ratingBar;
    private TextView commentView;
    private FinishOrderCommentAndButtonView commentAndButton;
    private TextView blacklistButton;
    private TextView favoritesButton;

    /**
     * Whole stars chosen by the user, 0 until the bar is touched. A rating of 0 never triggers the
     * keep-in-favourites dialog.
     */
    private int rating = 0;
    /**
     * Pending crew status, written to the crew only in submitFeedback. It is "usual" when the
     * order has no crew.
     */
    private String crewStatus;
    private String comment;
    /**
     * Latch that makes setupSendButton switch the button at most once per view.
     */
    private boolean sendButtonSet;
    /**
     * Set only by the rating listener used when a toggle is allowed. Once set, a later attach
     * keeps the feedback text instead of restoring the prompt.
     */
    private boolean ratingChanged;

    public OrderCompletionView(Context context) {
        super(context);
        init();
    }

    /**
     * Disabled while the request is in flight, so the user cannot change the rating or press the
     * button again.
     */
    private void setControlsEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        commentAndButton.setEnabled(enabled);
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingChanged = false;
        statisticsView = (OrderStatisticsView) view.findViewById(R.id.finish_order_statistics);
        ratingBar = (RatingBar) view.findViewById(R.id.finish_order_rating);
        commentView = (TextView) view.findViewById(R.id.finish_order_rating_comment);
        blacklistButton = (TextView) view.findViewById(R.id.finish_order_btn_add_to_blacklist);
        favoritesButton = (TextView) view.findViewById(R.id.finish_order_btn_add_to_favorites);
        commentAndButton = (FinishOrderCommentAndButtonView) view.findViewById(R.id.finish_order_comment_and_button);
        commentAndButton.setListener(this);
        crewStatus = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";
    }

    /**
     * With neither toggle allowed, any rating shows the positive text. Otherwise 5 stars shows the
     * positive text, plus the add-to-favourites line when favourites are allowed and crewStatus is
     * "favourite". 4 stars shows the positive text and below 4 the negative text. The float rating
     * is truncated, so 4.5 counts as 4. Any change arms the send button.
     */
    private void setupRatingBar() {
        if (!ratingChanged) {
            commentView.setText(R.string.finish_order_rating_comment);
        }
        if (!CrewCache.getInstance().isAddToBlacklistAllowed() &&
                !CrewCache.getInstance().isAddToFavoritesAllowed()) {
            ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                OrderCompletionView.this.rating = (int) rating;
                commentView.setText(CrewCache.getInstance().getPositiveFeedbackText());
                setupSendButton();
            });
        } else {
            ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                ratingChanged = true;
                OrderCompletionView.this.rating = (int) rating;
                if (OrderCompletionView.this.rating == 5) {
                    String orderStatus = CrewCache.getInstance().getPositiveFeedbackText();
                    if (CrewCache.getInstance().isAddToFavoritesAllowed() &&
                            crewStatus.equals("favourite")) {
                        orderStatus += "\n" + CrewCache.getInstance().getAddToFavoritesText();
                    }
                    commentView.setText(orderStatus);
                } else if (OrderCompletionView.this.rating == 4) {
                    commentView.setText(CrewCache.getInstance().getPositiveFeedbackText());
                } else if (OrderCompletionView.this.rating < 4) {
                    commentView.setText(CrewCache.getInstance().getNegativeFeedbackText());
                }
                setupSendButton();
            });
        }
    }

    private void setupBlacklistButton() {
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        if (!CrewCache.getInstance().isAddToBlacklistAllowed()) {
            blacklistButton.setVisibility(View.GONE);
            return;
        }
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                DrawableLoader.getDrawable(R.drawable.icon_ban),
                null,
                null
        );
        // Toggles between "black" and "usual". From "favourite" it switches to "black" and greys
        // the favourites button, and any other status is left alone. The send button is armed even
        // when nothing changes. The accent colour marks the active choice.
        blacklistButton.setOnClickListener(v -> {
            setupSendButton();
            if (crewStatus.equals("black")) {
                crewStatus = "usual";
                blacklistButton.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                return;
            } else if (!crewStatus.equals("favourite") && !crewStatus.equals("usual")) {
                return;
            }
            crewStatus = "black";
            blacklistButton.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.accent));
            favoritesButton.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        });
    }

    private void setupFavoritesButton() {
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        if (!CrewCache.getInstance().isAddToFavoritesAllowed()) {
            favoritesButton.setVisibility(View.GONE);
        } else {
            favoritesButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    DrawableLoader.getDrawable(R.drawable.icon_favorite_inactive),
                    null,
                    null
            );
            // Mirror of the blacklist toggle: "favourite" goes back to "usual", and "black" or
            // "usual" become "favourite" and grey the blacklist button.
            favoritesButton.setOnClickListener(v -> {
                setupSendButton();
                if (crewStatus.equals("favourite")) {
                    crewStatus = "usual";
                    favoritesButton.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    return;
                } else if (!crewStatus.equals("black") && !crewStatus.equals("usual")) {
                    return;
                }
                crewStatus = "favourite";
                favoritesButton.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.accent));
                blacklistButton.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.secondary_text_color));
            });
        }
    }

    /**
     * Only the first call changes the button. Later calls return at once.
     */
    private void setupSendButton() {
        if (sendButtonSet) {
            return;
        }
        sendButtonSet = true;
        commentAndButton.setButtonText(R.string.finish_order_send_feedback_button_text);
        commentAndButton.setButtonClickListener(v -> confirmAndSend());
    }

    /**
     * Re-read on every call, so it reflects whatever order OrderManager holds at that moment. It
     * is null when there is no order.
     */
    private CrewCar getAvailableCrew() {
        OrderModel orderModel = OrderManager.getInstance().getOrder();
        if (orderModel != null) {
            return orderModel.getCrew();
        }
        return null;
    }

    /**
     * Asks only when favourites are allowed, the crew is currently marked favourite and the rating
     * is 1 to 4. For example, 3 stars on a favourite crew shows the dialog, while 5 or 0 stars
     * sends straight away. Yes keeps "favourite". No sets "usual" unless the user picked "black".
     */
    private void confirmAndSend() {
        String favouriteKind = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";
        if (CrewCache.getInstance().isAddToFavoritesAllowed() &&
                favouriteKind.equals("favourite") && rating != 0 && rating < 5) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                        OrderCompletionView.this.crewStatus = "favourite";
                        dialog.dismiss();
                        submitFeedback();
                    })
                    .setNegativeButton(R.string.app_no, (dialog, which) -> {
                        if (!"black".equals(OrderCompletionView.this.crewStatus)) {
                            OrderCompletionView.this.crewStatus = "usual";
                        }
                        dialog.dismiss();
                        submitFeedback();
                    })
                    .create()
                    .show();
        } else {
            submitFeedback();
        }
    }

    /**
     * Writes crewStatus to the crew before the request, tracks analytics for "black" or
     * "favourite", reports the rating, then sends the rating and comment on an IO thread. The
     * comment is null if nothing was typed. Both outcomes re-enable the controls, show a toast and
     * call the listener, so the screen is left either way.
     */
    private void submitFeedback() {
        setControlsEnabled(false);
        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavouriteKind(crewStatus);
        }
        if (crewStatus.equals("black")) {
            AnalyticsManager.getInstance().trackDriverArrival();
        }
        if (crewStatus.equals("favourite")) {
            AnalyticsManager.getInstance().trackWaitingStart();
        }
        AnalyticsManager.getInstance().reportState(rating);
        OrderManager.getInstance()
                .createOrderRequest(rating, comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        order -> {
                            setControlsEnabled(true);
                            Toast.makeText(getContext(), R.string.finish_order_send_feedback_success,
                                    Toast.LENGTH_SHORT).show();
                            listener.onSubmit();
                        },
                        throwable -> {
                            setControlsEnabled(true);
                            AppLogger.getInstance().logError(throwable);
                            Toast.makeText(getContext(), R.string.finish_order_send_feedback_error,
                                    Toast.LENGTH_SHORT).show();
                            listener.onSubmit();
                        });
    }

    @Override
    public void onCommentChanged(String text) {
        // Any comment edit, even clearing the text, arms the send button.
        comment = text;
        setupSendButton();
    }

    public void refreshStatistics() {
        // Re-runs the statistics view's attach setup.
        statisticsView.onWindowAttached();
    }

    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWindowAttached() {
        statisticsView.setCurrentType("completion");
        setupRatingBar();
        setupBlacklistButton();
        setupFavoritesButton();
        commentAndButton.onWindowAttached();
        // Until the user interacts, the button only closes the screen. setupSendButton later
        // replaces this with the send handler, which a later attach keeps.
        if (!sendButtonSet) commentAndButton.setButtonClickListener(v -> listener.onSubmit());
    }
}
