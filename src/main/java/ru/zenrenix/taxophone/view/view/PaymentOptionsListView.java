/*
 * Builds the list of payment options for the main and finish-order screens: fixed rows for bonus,
 * cashless and cash, an optional add-card row, then one row per saved card. Every selection goes
 * through the tracking controller and is applied. It then either confirms payment or rebinds the
 * rows, and after that the listener is told the options changed. Adding or deleting a card is
 * started through PaymentManager; while it runs, a single updating row replaces the card rows and
 * a subscription waits for the result before reloading the cards. setViewState and setListener
 * must be called before the view is attached or an option is picked, and all subscriptions are
 * cleared on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardDeleteDialog;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.ScreenType;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PaymentOptionsListView extends ViewContainer implements CardDeleteDialog.CardDeleteListener {

    private LinearLayout cardsContainer;
    private PaymentOptionItemView bonusOption;
    private PaymentOptionItemView cashlessOption;
    private PaymentOptionItemView cashOption;
    private PaymentOptionItemView updatingOption;
    /**
     * Holds only the card rows, in the same order as cards, so bindCardOptions can pair them by
     * index; the fixed rows and the updating row are not in it.
     */
    private List<PaymentOptionItemView> optionViews = new ArrayList<>();

    /**
     * Selects the screen-specific behaviour of the bonus row and of selection; it is dereferenced
     * with equals during attach, so it must be set before then.
     */
    private ScreenType viewState;
    private List<SavedCard> cards = new ArrayList<>();
    /**
     * Card id captured at construction and compared with the current one on detach to decide
     * whether analytics tracking stays enabled.
     */
    private String initialAccount;
    private PaymentOptionsListener listener;

    /**
     * Set for the duration of reloadCards, so a nested call made while it rebuilds the rows
     * returns at once.
     */
    private boolean loadingCards;
    /**
     * The card chosen by long press, held until the delete dialog calls onDelete.
     */
    private SavedCard cardToDelete;
    /**
     * Collects the add, delete and bonus-amount subscriptions so onDetachedFromWindow can cancel
     * them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public PaymentOptionsListView(Context context) {
        super(context);
        initViews();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Appends a row for one saved card; its icons and check state are set later by bindCardOption,
     * not here.
     */
    private void addCardOption(final SavedCard card) {
        PaymentOptionItemView optionView = new PaymentOptionItemView(getContext());
        optionView.setClickListener((view) -> {
            // Selecting the card records its id and then runs the shared selection flow.
            PaymentManager.getInstance().getTrackingController().selectCard(card.getCardId());
            onOptionSelected();
        });
        // A long press asks for deletion; returning true consumes the press so no click fires
        // after it. The cast requires the view to live in a FragmentActivity.
        optionView.setLongClickListener((view) -> {
            cardToDelete = card;
            CardDeleteDialog dialog = new CardDeleteDialog();
            dialog.setListener(this);
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
            return true;
        });
        optionView.setTitle(card.getNumber());
        optionView.setComment(getContext().getString(R.string.select_payment_options_card_commission, PaymentManager.getInstance().getOrderHint()));
        // Added to optionViews as well as to the container, so removeOptionViews can take it out
        // again.
        optionViews.add(optionView);
        cardsContainer.addView(optionView);
    }

    private void bindCardOption(final SavedCard card, final PaymentOptionItemView optionView) {
        // The card brand picks the icon family (Visa, Mastercard or generic), and the selection
        // state picks active or inactive within it; active drawables come from DrawableLoader and
        // inactive ones from ContextCompat.
        boolean isActive = PaymentManager.getInstance().getTrackingController().isSelectedCard(card.getCardId());
        Drawable iconDrawable;
        if (card.isVisa()) {
            if (!isActive) {
                iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_visa_inactive);
            } else {
                iconDrawable = DrawableLoader.getDrawable(R.drawable.icon_bank_card_visa_active);
            }
        } else if (card.isMastercard()) {
            if (!isActive) {
                iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_mc_inactive);
            } else {
                iconDrawable = DrawableLoader.getDrawable(R.drawable.icon_bank_card_mc_active);
            }
        } else {
            if (!isActive) {
                iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_inactive);
            } else {
                iconDrawable = DrawableLoader.getDrawable(R.drawable.icon_bank_card_active);
            }
        }
        optionView.setIcon(iconDrawable);
        optionView.setActiveTitle(isActive);

        Drawable checkIconDrawable;
        if (isActive) {
            checkIconDrawable = DrawableLoader.getDrawable(R.drawable.icon_radio_button_active);
        } else {
            checkIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive);
        }
        optionView.setCheckIcon(checkIconDrawable);
    }

    /**
     * Cards are reloaded whether adding succeeded or not; only success shows a toast.
     */
    private void onAddCardResult(boolean success) {
        reloadCards();
        if (success) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);
        cardsContainer = (LinearLayout) rootView.findViewById(R.id.payment_options_list_layout);
        // Captured once here, so it reflects the card selected when the view was created, not when
        // it was attached.
        initialAccount = PaymentManager.getInstance().getTrackingController().getCardId();
        AnalyticsManager.getInstance().trackCallDriver();
    }

    private void onAddCardError(Throwable error) {
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        AppLogger.getInstance().logError(error);
    }

    private void addBonusOption() {
        bonusOption = new PaymentOptionItemView(getContext());
        bonusOption.setTitle(R.string.select_payment_options_bonus);
        // Only the main screen lets the bonus row be toggled; on other screens it only displays
        // state.
        if (viewState.equals(ScreenType.MAIN_SCREEN)) {
            bonusOption.setClickListener((view) -> {
                PaymentManager.getInstance().getTrackingController().toggleSavePreference();
                bindBonusOption();
            });
        }
        cardsContainer.addView(bonusOption);
    }

    private void onDeleteCardError(Throwable error) {
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        AppLogger.getInstance().logError(error);
    }

    private void addCashlessOption() {
        cashlessOption = new PaymentOptionItemView(getContext());
        cashlessOption.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        cashlessOption.setClickListener((view) -> {
            PaymentManager.getInstance().getTrackingController().selectCashless();
            onOptionSelected();
        });
        cardsContainer.addView(cashlessOption);
    }

    private void addCashOption() {
        cashOption = new PaymentOptionItemView(getContext());
        cashOption.setTitle(R.string.select_payment_options_cash);
        cashOption.setClickListener((view) -> {
            PaymentManager.getInstance().getTrackingController().selectCash();
            onOptionSelected();
        });
        cardsContainer.addView(cashOption);
    }

    /**
     * Waits on the card-adding subject on the main thread, and reloads the cards on either its
     * result or its error.
     */
    private void getAddingCardUpdates() {
        Subscription subscription = PaymentManager.getInstance().getCrewsSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddCardResult, this::onAddCardError);
        subscriptions.add(subscription);
    }

    /**
     * Any value from the delete subject counts as a successful delete; its payload is ignored.
     */
    private void getDeletingCardUpdates() {
        Subscription subscription = PaymentManager.getInstance().getSendSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> onCardDeleted(), this::onDeleteCardError);
        subscriptions.add(subscription);
    }

    private void addAddCardOption() {
        // Without a payment system there is no add-card entry at all.
        if (!PaymentManager.getInstance().isOrderInfoVisible()) return;
        PaymentOptionItemView addCardOption = new PaymentOptionItemView(getContext());
        addCardOption.setIcon(DrawableLoader.getDrawable(R.drawable.icon_bank_card_active));
        addCardOption.setTitle(R.string.select_payment_options_add_card);
        addCardOption.setActiveTitle(true);
        addCardOption.setCheckIcon(DrawableLoader.getDrawable(R.drawable.icon_plus_button_active));
        // Example: with a limit of 3 and 3 saved cards, the toast is shown and no add flow starts;
        // with 2 cards it proceeds.
        addCardOption.setClickListener((view) -> {
            int orderLimit = PaymentManager.getInstance().getOrderCount();
            // A limit of 0 means no limit on the number of cards
            if (orderLimit != 0 && PaymentManager.getInstance().getCrewCount() >= orderLimit) {
                Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            startAddCard();
        });
        // This row is not stored in optionViews, so it survives removeOptionViews and stays above
        // the card rows.
        cardsContainer.addView(addCardOption);
    }

    private void startAddCard() {
        // Without a device id the user only sees a toast, and the listener is not called.
        if (!AuthManager.getInstance().hasDeviceId()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
        } else {
            // When isDriverAllowed is true, the agreement dialog must be accepted before
            // onAddCardRequested runs; otherwise it runs immediately. In both cases listener must
            // already be set.
            if (PaymentManager.getInstance().isDriverAllowed()) {
                CardAgreementDialog dialog = new CardAgreementDialog();
                dialog.setListener(() -> listener.onAddCardRequested());
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
            } else {
                listener.onAddCardRequested();
            }
        }
    }

    private void updateCardsState() {
        // Order matters: an in-progress add is checked before an in-progress delete, and cards are
        // reloaded directly only when neither is running.
        if (!PaymentManager.getInstance().isOrderInfoVisible()) return;
        if (PaymentManager.getInstance().isLoadingCrews()) {
            showUpdatingCards();
            getAddingCardUpdates();
        } else if (PaymentManager.getInstance().isSending()) {
            showUpdatingCards();
            getDeletingCardUpdates();
        } else {
            reloadCards();
        }
    }

    private void showUpdatingCards() {
        // Card rows and any previous updating row are removed first, so the container holds at
        // most one updating row.
        removeOptionViews();
        updatingOption = new PaymentOptionItemView(getContext());
        updatingOption.setIcon(R.drawable.icon_bank_card_inactive);
        updatingOption.setTitle(R.string.select_payment_options_updating_cards);
        updatingOption.setActiveTitle(false);
        updatingOption.setCardProgress(true);
        cardsContainer.addView(updatingOption);
    }

    private void removeOptionViews() {
        cardsContainer.removeView(updatingOption);
        for (View optionView : optionViews) {
            cardsContainer.removeView(optionView);
        }
        // Clearing keeps optionViews index-aligned with the next cards list.
        optionViews.clear();
    }

    private void reloadCards() {
        if (loadingCards) return;
        loadingCards = true;
        // The list is taken as PaymentManager returns it, and rows are built and bound in that
        // order.
        cards = PaymentManager.getInstance().getCrewList();
        removeOptionViews();
        for (SavedCard card : cards) {
            addCardOption(card);
        }
        bindCardOptions();
        loadingCards = false;
    }

    /**
     * Rebinds the three fixed rows only; card rows are bound separately by bindCardOptions.
     */
    private void refreshOptions() {
        bindBonusOption();
        bindCashlessOption();
        bindCashOption();
    }

    private void bindBonusOption() {
        // When canRequestOrder is false, the row is hidden on every screen.
        boolean available = PaymentManager.getInstance().canRequestOrder();
        bonusOption.setVisibility(available ? VISIBLE : GONE);
        if (available) {
            if (viewState.equals(ScreenType.MAIN_SCREEN)) {
                boolean active = PaymentManager.getInstance().getTrackingController().isSavePreference();
                Drawable iconDrawable;
                Drawable checkIconDrawable;
                if (active) {
                    iconDrawable = DrawableLoader.getDrawable(R.drawable.icon_bonus_active);
                    checkIconDrawable = DrawableLoader.getDrawable(R.drawable.icon_chek_active);
                } else {
                    iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_bonus_inactive);
                    checkIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive);
                }
                bonusOption.setIcon(iconDrawable);
                bonusOption.setCheckIcon(checkIconDrawable);
                bonusOption.setActiveTitle(active);
                bonusOption.setActiveAmount(active);
            } else if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN)) {
                if (PaymentManager.getInstance().getTrackingController().isSavePreference()) {
                    bonusOption.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_bonus_inactive));
                    bonusOption.setCheckIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive));
                    bonusOption.setActiveTitle(false);
                    bonusOption.setActiveAmount(false);
                } else {
                    bonusOption.setVisibility(GONE);
                }
            }
        }
    }

    private void bindCashlessOption() {
        boolean inProgress = PaymentManager.getInstance().isOrderInProgress();
        boolean inOrderMode = PaymentManager.getInstance().getTrackingController().isCashless();
        // Cashless counts as active when either cashless mode or an account is selected.
        boolean activeCashless = inOrderMode || PaymentManager.getInstance().getTrackingController().isAccountSelected();
        // The cashless row is visible only while an order is in progress.
        cashlessOption.setVisibility(inProgress ? VISIBLE : GONE);
        cashlessOption.setIcon(activeCashless ? DrawableLoader.getDrawable(R.drawable.icon_beznal_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_beznal_inactive));
        cashlessOption.setActiveTitle(activeCashless);
        cashlessOption.setCheckIcon(activeCashless ?
                DrawableLoader.getDrawable(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
        );
    }

    private void bindCashOption() {
        boolean activeCash = PaymentManager.getInstance().getTrackingController().isCashSelected();
        cashOption.setIcon(activeCash ? DrawableLoader.getDrawable(R.drawable.icon_cash_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_cash_inactive));
        cashOption.setActiveTitle(activeCash);
        cashOption.setCheckIcon(activeCash ?
                DrawableLoader.getDrawable(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive)
        );
    }

    private void bindCardOptions() {
        // Returns early while the updating row is shown, since optionViews is empty then.
        if (cards.size() == 0) return;
        if (optionViews.size() == 0) return;
        // Relies on optionViews having at least as many rows as cards, which reloadCards ensures
        // by building exactly one row per card.
        for (int i = 0; i < cards.size(); i++) {
            final SavedCard card = cards.get(i);
            final PaymentOptionItemView optionView = optionViews.get(i);
            bindCardOption(card, optionView);
        }
    }

    private void onCardDeleted() {
        reloadCards();
        // After a delete, the selection falls back to cash and then the shared selection flow
        // runs.
        PaymentManager.getInstance().getTrackingController().selectCash();
        onOptionSelected();
        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    private void subscribeBonusAmount() {
        bonusOption.setBonusProgress(true);
        Subscription subscription = SettingsLoader.getInstance().loadSettings()
                .debounce(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        settings -> {
                            bonusOption.setBonusProgress(false);
                            // The currency symbol is passed only once the settings are ready.
                            String currency = SettingsLoader.getInstance().isReady() ? PaymentManager.getInstance().getCurrencySymbol() : "";
                            bonusOption.setAmount(currency);
                        },
                        error -> AppLogger.getInstance().logError(error)
                );
        subscriptions.add(subscription);
    }

    private void onOptionSelected() {
        // applySelection runs first, so the checks below and the rebind see the new selection.
        PaymentManager.getInstance().getTrackingController().applySelection();
        // On the finish screen with a crew available, the listener confirms payment instead of the
        // rows being rebound.
        if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN) && PaymentManager.getInstance().isCrewAvailable()) {
            listener.onPaymentConfirmed();
        } else {
            refreshOptions();
            bindCardOptions();
        }
        // Runs in both branches.
        listener.onOptionsChanged();
    }

    @Override
    public void onDelete() {
        // Uses the card stored by the long-press handler.
        PaymentManager.getInstance().sendCardConfirmation(cardToDelete);
        showUpdatingCards();
        getDeletingCardUpdates();
    }

    /**
     * Starts loading the card list and waits on it in the same way as for an add found in progress
     * at attach.
     */
    public void addCard() {
        PaymentManager.getInstance().loadCrews();
        showUpdatingCards();
        getAddingCardUpdates();
    }

    @Override
    protected void onWindowAttached() {
        // Clears the container first so a repeated attach does not duplicate rows; rows are added
        // in display order, with card rows appended after the add-card row.
        cardsContainer.removeAllViews();
        addBonusOption();
        addCashlessOption();
        addCashOption();
        addAddCardOption();
        updateCardsState();
        // Fixed rows are bound after they are created, since the add methods set only titles and
        // click handlers.
        refreshOptions();
        subscribeBonusAmount();
    }

    @Override
    protected void onDetachedFromWindow() {
        String account = PaymentManager.getInstance().getTrackingController().getCardId();
        // Tracking stays enabled only if the selected card id equals the one captured at
        // construction.
        AnalyticsManager.getInstance().setTrackingEnabled(account.equals(initialAccount));
        // clear unsubscribes everything but keeps the composite usable for the next attach.
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setViewState(ScreenType viewState) {
        this.viewState = viewState;
    }

    /**
     * Callbacks to the host: a card-adding request, any change of selection, and payment
     * confirmation on the finish screen.
     */
    public interface PaymentOptionsListener {
        void onAddCardRequested();
        void onOptionsChanged();
        void onPaymentConfirmed();
    }
}
