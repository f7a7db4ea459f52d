/*
 * Edits one trip address: a title field with a subtitle, an entrance field shown for departures
 * once the order is finished, and a button for picking the point on the map. A caller first gives
 * either a Place (setAddress) or an order AddressItem (setAddressDetails), plus the point type and
 * the focus flags. onWindowAttached then fills the fields, picks the icon and sets the layout
 * split. Typing and IME DONE are turned into four Rx streams that callers read through the
 * getters. Text set by code is tagged with TAG_NON_USER_EDITING so the watchers can tell it apart
 * from typing. The shared ConstraintSet moves one guideline to resize the title and entrance
 * areas, with an animation when entrance focus changes.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.ChangeBounds;
import android.support.transition.Scene;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.PointType;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Для редактирования адреса - {@link R.layout#layout_editable_address_view}
 */
public class EditAddressView extends ViewContainer implements Transition.TransitionListener {

    /**
     * Tag value put on an EditText only while code sets its text; the text watchers check for it
     * so programmatic changes are skipped or handled apart from typing.
     */
    private static final String TAG_NON_USER_EDITING = "TAG_NON_USER_EDITING";

    private ConstraintLayout addressGroup;

    private ImageView addressIcon;

    private ViewGroup titleContainer;

    private NonSelectionCustomEditText titleEditText;

    private TextView subtitleView;

    private View bottomDivider;

    private NonSelectionCustomEditText entranceEditText;

    private ViewGroup entranceContainer;

    private TextView entranceLabel;

    private View entranceDivider;

    private ImageView clearTitleButton;

    private ImageView clearEntranceButton;

    /**
     * TextView с картинкой карты, используется как кнопка выбора адреса на карте
     */
    private TextView selectOnMapView;

    private View progressBar;

    /**
     * Emits title search queries: typed text (with a DOUBLE_GIS locality cut out), or, for a
     * street set by code, its short address or label.
     */
    private PublishSubject<String> addressTitleSubject = PublishSubject.create();

    /**
     * Emits the Place to use when the user presses DONE in the title field.
     */
    private PublishSubject<Place> addressSubmitSubject = PublishSubject.create();

    /**
     * Emits entrance text only when the user types it.
     */
    private PublishSubject<String> entranceChangeSubject = PublishSubject.create();

    /**
     * Emits the entrance text when the user presses DONE in the entrance field.
     */
    private PublishSubject<String> entranceSubmitSubject = PublishSubject.create();

    /**
     * The chosen place; null when the view shows an AddressItem or nothing, in which case DONE on
     * the title wraps the typed text in a new Place.
     */
    private Place address = null;

    private AddressItem addressDetails;

    private PointType addressType;

    /**
     * Read only in onWindowAttached; if focusEntranceOnStart is also set, the entrance wins.
     */
    private boolean focusTitleOnStart;

    private boolean focusEntranceOnStart;

    /**
     * Cleared by submitEditors while it fires DONE itself, so the editor listeners emit nothing
     * for those calls.
     */
    private boolean acceptEditorAction = true;
    /**
     * One ConstraintSet reused by every layout change: each use clones the current addressGroup
     * constraints, changes only the guideline and applies the result back.
     */
    private ConstraintSet constraintSet;

    public EditAddressView(Context context) {
        super(context);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Set the text to an {@link EditText} and simultaniously mark the text as setted by programm
     * to prevent any reactions on that text changes.
     */
    private static void setTextWithTag(EditText editText, String text,
                                       String nonUserEditingTag) {
        // setText runs the watchers synchronously, so the tag is set for exactly that call and
        // cleared right after; later typing is then treated as user input.
        editText.setTag(nonUserEditingTag);
        editText.setText(text);
        editText.setTag(null);
    }

    /**
     * Check if an {@link EditText} was tagged or not and return the result.
     */
    private static boolean isTagged(EditText editText, String tag) {
        return editText != null && editText.getTag() != null &&
                editText.getTag().equals(tag);
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added, so root is the layout's top view and
        // the lookups below search inside it.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_editable_address_view, this, false);
        addView(root);

        addressGroup = (ConstraintLayout) root.findViewById(R.id.address_view_group);
        constraintSet = new ConstraintSet();

        addressIcon = (ImageView) root.findViewById(R.id.address_icon);

        titleContainer = (ViewGroup) root.findViewById(R.id.address_title_subtitle);

        titleEditText = (NonSelectionCustomEditText) root.findViewById(R.id.address_title_edit_text);

        subtitleView = (TextView) root.findViewById(R.id.address_subtitle);

        bottomDivider = root.findViewById(R.id.address_bottom_divider);

        entranceEditText = (NonSelectionCustomEditText) root.findViewById(R.id.entrance_edit_text);

        entranceContainer = (ViewGroup) root.findViewById(R.id.address_entrance_view_group);
        entranceLabel = (TextView) root.findViewById(R.id.entrance_label);
        entranceDivider = root.findViewById(R.id.entrance_bottom_divider);

        clearTitleButton = (ImageView) root.findViewById(R.id.clear_title_image_view);
        clearEntranceButton = (ImageView) root.findViewById(R.id.clear_entrance_image_view);

        selectOnMapView = (TextView) root.findViewById(R.id.select_address_from_map_view);
        selectOnMapView.setCompoundDrawablesWithIntrinsicBounds(
                null, DrawableLoader.getDrawable(R.drawable.icon_map_active), null, null);

        // Looked up from this container rather than from root; this works because root was already
        // added above.
        progressBar = findViewById(R.id.address_updating_progress_bar);

        // Listeners are wired after every field is found, since they refer to those fields.
        setupTitleListeners();
        setupEntranceListeners();
        setupClearTitle();
        setupClearEntrance();
    }

    private void setupTitleListeners() {
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();

                // User typing. For a DOUBLE_GIS place, text without "(" plus the locality emits
                // nothing; otherwise the locality part is cut out. E.g. with locality Tver,
                // "Lenina 5 (Tver" splits to "Lenina 5 ", which is emitted.
                if (!isTagged(titleEditText, TAG_NON_USER_EDITING)) {
                    if (address != null && address.getSource().equals(Geocoder.ProviderType.DOUBLE_GIS)) {
                        if (!query.contains("(" + address.getLocality())) return;

                        // delete locality of a place
                        query = TextUtils.join(" ", query.split("\\(" + address.getLocality()));
                    }
                } else {
                    // Text set by code goes on to emit only for a street whose short address now
                    // fills the field; any other code-set text returns here.
                    boolean isStreet = (address != null) && address.isStreet();

                    boolean isStreetQueryTooShort = isStreet && query.equals(address.getShortAddress());

                    if (!isStreetQueryTooShort) return;

                    // For DOUBLE_GIS places the place label is emitted instead of the field text.
                    if (address.getSource().equals(Geocoder.ProviderType.DOUBLE_GIS)) {
                        addressTitleSubject.onNext(address.getLabel());
                        return;
                    }
                }

                // Reached by user typing and by a non-DOUBLE_GIS street set by code.
                addressTitleSubject.onNext(query);
            }
        });
        titleEditText.setOnEditorActionListener((view, actionId, event) -> {
            boolean isActionDone = (actionId == EditorInfo.IME_ACTION_DONE);
            if (acceptEditorAction && isActionDone) {

                String query = view.getText().toString();

                // With no chosen place, the typed text becomes a new Place; otherwise the chosen
                // place is sent, whatever the field now holds.
                Place place = (address == null) ? new Place(query) : address;
                addressSubmitSubject.onNext(place);
            }
            // Returning false lets the TextView also run its default DONE handling.
            return false;
        });

        // Tapping anywhere in the title area focuses the field.
        titleContainer.setOnClickListener(view -> focusTitle());
    }

    private void expandTitleArea() {
        constraintSet.clone(addressGroup);
        // A guideline at 100% gives the title the whole row; this is used when the entrance is
        // hidden.
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 1F);
        constraintSet.applyTo(addressGroup);
    }

    private void collapseTitleArea() {
        constraintSet.clone(addressGroup);
        // 67% is the resting split between title and entrance, and hideEntranceEditing restores
        // it.
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67F);
        constraintSet.applyTo(addressGroup);
    }

    private void resetTitleText() {
        // Writes empty text and then the same text back, both tagged, so the watcher sees two
        // programmatic changes; when a street's short address is shown, the second one re-emits
        // the title query.
        String titleQuery = titleEditText.getText().toString();
        setTextWithTag(titleEditText, "", TAG_NON_USER_EDITING);
        setTextWithTag(titleEditText, titleQuery, TAG_NON_USER_EDITING);
    }

    private void setupEntranceListeners() {
        entranceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Only typed entrance text is emitted; text set by code, such as in
                // resetEntranceText, is skipped.
                if (!isTagged(entranceEditText, TAG_NON_USER_EDITING)) {
                    entranceChangeSubject.onNext(query);
                }
            }
        });
        entranceEditText.setOnEditorActionListener((view, actionId, event) -> {
            boolean isActionDone = (actionId == EditorInfo.IME_ACTION_DONE);
            if (acceptEditorAction && isActionDone) {
                String query = view.getText().toString();
                entranceSubmitSubject.onNext(query);
            }
            return false;
        });

        entranceContainer.setOnClickListener(view -> focusEntrance());

        // Focus entering or leaving the entrance field drives the animated resize of the two
        // areas.
        entranceEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showEntranceEditing();
            } else {
                hideEntranceEditing();
            }
        });
    }

    private void showEntranceEditing() {
        constraintSet.clone(addressGroup);
        // 33% widens the entrance area while it is being edited.
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.33F);
        ChangeBounds transition = new ChangeBounds();
        // This view listens to the transition so that its end callback, onTransitionEnd, can
        // refresh both fields.
        transition.addListener((Transition.TransitionListener) this);
        // The transition starts before applyTo so that ChangeBounds animates the constraint change
        // instead of letting it jump.
        TransitionManager.go(new Scene(addressGroup), transition);
        constraintSet.applyTo(addressGroup);
        entranceDivider.setVisibility(View.VISIBLE);
        bottomDivider.setVisibility(View.INVISIBLE);
        // With a fixed price, the label gains the comment text while the entrance is edited;
        // hideEntranceEditing puts back the short label.
        if (OrderManager.getInstance().isFixedPrice()) {
            String label = getContext().getString(R.string.address_editable_entrance) + ", " +
                    getContext().getString(R.string.address_editable_entrance_comment);
            entranceLabel.setText(label);
        }
    }

    private void hideEntranceEditing() {
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67F);
        ChangeBounds transition = new ChangeBounds();
        transition.addListener((Transition.TransitionListener) this);
        TransitionManager.go(new Scene(addressGroup), transition);
        constraintSet.applyTo(addressGroup);
        entranceDivider.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.VISIBLE);
        if (OrderManager.getInstance().isFixedPrice()) {
            String label = getContext().getString(R.string.address_editable_entrance);
            entranceLabel.setText(label);
        }
    }

    private void resetEntranceText() {
        // Same empty-then-restore rewrite as resetTitleText, but the entrance watcher ignores
        // tagged text, so nothing is emitted.
        String entranceQuery = entranceEditText.getText().toString();
        setTextWithTag(entranceEditText, "", TAG_NON_USER_EDITING);
        setTextWithTag(entranceEditText, entranceQuery, TAG_NON_USER_EDITING);
    }

    private void setupClearTitle() {
        // The clear is untagged, so the watcher treats it as typing: an empty query is emitted,
        // unless a DOUBLE_GIS place is set, where the missing locality makes it return early.
        clearTitleButton.setOnClickListener(view -> titleEditText.setText(null));
    }

    private void setupClearEntrance() {
        // The clear is untagged, so the watcher emits an empty entrance string.
        clearEntranceButton.setOnClickListener(view -> entranceEditText.setText(null));
    }

    /**
     * Set the address title to {@link NonSelectionCustomEditText} and mark the text as setted by
     * programm to prevent any reactions on it.
     */
    private void setAddressTitle(String address) {
        setTextWithTag(titleEditText, address, TAG_NON_USER_EDITING);
    }

    private void focusTitle() {
        if (titleEditText == null) return;
        // Posted so focus is requested after pending layout; showSoftInput runs first each time.
        titleEditText.post(() -> {
                    showSoftInput();
                    titleEditText.requestFocus();
                }
        );
    }

    /* ---TransitionListener....------------------------------------------------------------------*/
    @Override
    public void onTransitionEnd(Transition transition) {
        // Runs after every show or hide of entrance editing; both rewrites are tagged, so only the
        // street case in the title watcher reacts.
        resetTitleText();
        resetEntranceText();
    }

    public void setAddress(Place address, PointType addressType) {
        // Only stored; the fields are filled in onWindowAttached, so call this before attaching.
        // addressDetails is kept, but a non-null address takes precedence there.
        this.address = address;
        this.addressType = addressType;
    }

    /**
     * The place chosen in this editor, or null when it only shows an order address.
     */
    public Place getPlace() {
        return address;
    }

    public void setAddressDetails(AddressItem addressDetails, PointType addressType) {
        this.addressDetails = addressDetails;
        this.addressType = addressType;
        // Clearing address makes onWindowAttached use these details and makes getPlace return
        // null.
        this.address = null;
    }

    public void setFocusTitleOnStart(boolean focusTitleOnStart) {
        this.focusTitleOnStart = focusTitleOnStart;
    }

    public void setProgressAndIconVisible(boolean progressVisible, boolean addressIconVisible) {
        // GONE rather than INVISIBLE, so a hidden progress bar or icon takes no space.
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(addressIconVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    public void setFocusEntranceOnStart(boolean focusEntranceOnStart) {
        this.focusEntranceOnStart = focusEntranceOnStart;
    }

    public boolean hasEntranceFocus() {
        return entranceEditText.hasFocus();
    }

    void focusEntrance() {
        if (entranceEditText == null) return;
        entranceEditText.post(() -> {
                    showSoftInput();
                    entranceEditText.requestFocus();
                }
        );
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    /**
     * Each editor gets its own posted runnable, and the flag is cleared and restored inside it, so
     * a DONE pressed by the user between them is still accepted.
     */
    public void submitEditors() {
        // dispatch IME_ACTION_DONE to both editors while submit events are suppressed
        titleEditText.post(() -> {
            acceptEditorAction = false;
            // The listeners see DONE but emit nothing; their false return still lets the default
            // DONE handling run.
            titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            acceptEditorAction = true;
        });

        entranceEditText.post(() -> {
            acceptEditorAction = false;
            entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            acceptEditorAction = true;
        });
    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /*
     Observables
      */

    public Observable<Place> getAddressSubmitObservable() {
        // The getters hand out the subjects themselves; a PublishSubject delivers only items sent
        // after subscription, so subscribe before the user edits.
        return addressSubmitSubject;
    }

    public Observable<String> getAddressTitleObservable() {
        return addressTitleSubject;
    }

    /**
     * Typed as PublishSubject, so callers can also push values into the entrance stream.
     */
    public PublishSubject<String> getEntrnceChangeObservable() {
        return entranceChangeSubject;
    }

    public Observable<String> getEntrnceSubmitObservable() {
        return entranceSubmitSubject;
    }

    @Override
    protected void onWindowAttached() {
        selectOnMapView.setText(R.string.select_address_from_map_label);
        // A Place wins over an AddressItem; with neither, the title and subtitle are blanked.
        if (address != null) {
            setAddressTitle(address.getShortAddress());
            subtitleView.setText(address.getDescription());
        } else if (addressDetails != null) {
            setAddressTitle(addressDetails.getTitle());
            setSubtitle(addressDetails.getArea());
            // Entrance text is set untagged here, so the watcher emits it; the cursor is then
            // moved to its end.
            entranceEditText.setText(addressDetails.getEntrance());
            entranceEditText.setSelection(entranceEditText.getText().length());
        } else {
            setAddressTitle("");
            setSubtitle("");
        }
        entranceLabel.setText(R.string.address_editable_entrance);

        // DEPARTURE hides the map button and shows the entrance only for a finished order; ARRIVAL
        // never shows the entrance and always shows the map button.
        switch (addressType) {
            case DEPARTURE:
                addressIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_32_start_flag_active));

                selectOnMapView.setVisibility(View.GONE);
                if (OrderManager.getInstance().isOrderFinished()) {
                    entranceContainer.setVisibility(View.VISIBLE);
                    // When the entrance will take focus, its focus listener sets the 33% split
                    // instead, so collapsing here is skipped.
                    if (!focusEntranceOnStart) collapseTitleArea();
                } else {
                    entranceContainer.setVisibility(View.GONE);
                    expandTitleArea();
                }
                break;
            case ARRIVAL:
                addressIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_32_finish_flag_active));

                entranceContainer.setVisibility(View.GONE);
                selectOnMapView.setVisibility(View.VISIBLE);

                collapseTitleArea();
                break;
        }

        // Entrance focus has priority over title focus; the dividers mark which field is active.
        if (focusEntranceOnStart) {
            focusEntrance();
            entranceDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.INVISIBLE);
        } else if (focusTitleOnStart) {
            focusTitle();
            entranceDivider.setVisibility(View.INVISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setListenerToSelectOnMapButton(OnClickListener listener) {
        selectOnMapView.setOnClickListener(listener);
    }

    public void setSubtitle(String subtitle) {
        // Ignored until attached; onWindowAttached sets the subtitle once the view is attached.
        if (isViewAttached()) subtitleView.setText(subtitle);
    }
}
