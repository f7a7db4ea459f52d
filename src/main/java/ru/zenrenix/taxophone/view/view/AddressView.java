/*
 * Draws one address row as a departure point, an arrival stop or a suggestion, picked by
 * setDisplayingType. Callers set the type, arrival index, selection flag, suggested address and
 * click listeners. These setters only store values. onWindowAttached then recomputes titles,
 * icons, dividers, entrance views, add and delete icons, and the guideline position. The
 * recomputation uses those fields and the live order state read from the OrderManager singleton.
 * Arrival rows also look up their own stop by arrivalIndex, so the index must match the stop's
 * position in the order.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.PointType;

public class AddressView extends ViewContainer {

    private View addressClickableArea;
    private ConstraintLayout addressGroup;
    private ImageView addAddressIcon;
    private ImageView deleteAddressIcon;
    private View entranceClickableArea;
    private TextView entranceLabel;
    private TextView title;
    private View fullAddressDivider;
    private ImageView icon;
    private ProgressBar progressIcon;
    /**
     * Reused scratch set; each guideline change first clones addressGroup into it.
     */
    private ConstraintSet constraintSet;
    private TextView subtitle;
    private TextView entranceNumber;

    private View entranceDivider, titleDivider;


    /**
     * Decides which branch each update method takes. While it is null they return early, except
     * that updateEntranceViews still hides the entrance views when the order is not finished.
     */
    private PointType displayingType;
    /**
     * Read only for the SUGGESTED type; null shows the departure placeholder text and clears the
     * icon.
     */
    private AddressItem suggestedAddress;

    /**
     * Picks the active or inactive flag drawable for departure and arrival rows; changing it
     * redraws nothing until updateIconAndDividers runs again.
     */
    private boolean selected;

    /**
     * Position of this row among the order's stops, passed to getNextAddress; used only for the
     * ARRIVAL type.
     */
    private int arrivalIndex = 0;

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {

        // Inflated without attaching and then added, so the layout's root becomes a child of this
        // container.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, false);
        addView(view);

        constraintSet = new ConstraintSet();

        addressGroup = view.findViewById(R.id.address_view_group);
        addressClickableArea = view.findViewById(R.id.address_clickable_area);
        entranceClickableArea = view.findViewById(R.id.entrance_clickable_area);
        title = view.findViewById(R.id.address_title);
        subtitle = view.findViewById(R.id.address_subtitle);
        entranceNumber = view.findViewById(R.id.entrance_number);
        icon = view.findViewById(R.id.address_icon);
        fullAddressDivider = view.findViewById(R.id.full_address_divider);
        titleDivider = view.findViewById(R.id.departure_address_title_divider);
        entranceDivider = view.findViewById(R.id.departure_address_entrance_divider);
        entranceLabel = view.findViewById(R.id.entrance_label);
        deleteAddressIcon = view.findViewById(R.id.delete_address);
        progressIcon = view.findViewById(R.id.progress_icon);
        addAddressIcon = view.findViewById(R.id.add_address_icon);

        // The plus icon is tinted gray once here; its visibility is decided later per type.
        addAddressIcon.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_plus_button_active, android.R.color.darker_gray));
    }

    /**
     * Moves the guideline to make room for trailing icons. Example, card order with 3 stops: only
     * the row with arrivalIndex 2 is touched. It narrows to 0.8 when its stop already has an
     * address, the same test that shows the plus icon, and resets to 1.0 otherwise. Rows 0 and 1
     * keep their current guideline.
     */
    private void updateGuideline() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
                // In a finished order departure rows also show the entrance views (see
                // updateEntranceViews), and the guideline narrows to 0.8 for them.
                if (OrderManager.getInstance().isOrderFinished()) shrinkGuideline(); else resetGuideline();
                break;
            case ARRIVAL:
                if (!OrderManager.getInstance().isCardPayment()) {
                    resetGuideline();
                    return;
                }

                final int count = OrderManager.getInstance().getOrderState().getStopCount();
                // With zero stops count - 1 is -1, so no row matches.
                if (arrivalIndex == count - 1) {
                    final boolean hasPlusIcon = OrderManager.getInstance().getOrderState().getNextAddress(arrivalIndex) != null;

                    if (hasPlusIcon) shrinkGuideline(); else resetGuideline();
                }
                break;
            case SUGGESTED:
                resetGuideline();
                break;
        }
    }

    private void resetGuideline() {
        // Cloning copies the group's current constraints first, so applyTo changes only the
        // guideline percent; 1F puts the guideline at the far end of the group.
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.address_guideline, 1F);
        constraintSet.applyTo(addressGroup);
    }

    private void shrinkGuideline() {
        constraintSet.clone(addressGroup);
        // 0.8F moves the guideline to 80% of the group, leaving the remaining 20% on its other
        // side.
        constraintSet.setGuidelinePercent(R.id.address_guideline, 0.8F);
        constraintSet.applyTo(addressGroup);
    }

    /**
     * Fills title and subtitle from the order or the suggestion. A missing address or empty
     * address text shows a placeholder label in the secondary color with the subtitle hidden;
     * otherwise both lines show, with the title in the primary color.
     */
    public void updateTitles() {
        if (displayingType == null) return;

        // Two AddressItem classes meet here: the order's stored address, and the view model built
        // from it to supply the name and address strings.
        ru.zenrenix.taxophone.provider.order.address.AddressItem address;
        AddressItem addressItem;
        switch (displayingType) {
            case SUGGESTED:
                if (suggestedAddress != null) {
                    title.setText(suggestedAddress.getName());
                    subtitle.setText(suggestedAddress.getAddress());
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                } else {
                    title.setText(getContext().getString(R.string.departure_address_label));
                    subtitle.setVisibility(GONE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                }
                // Suggestions may wrap the subtitle over several lines, while departure and
                // arrival rows keep it to one.
                subtitle.setSingleLine(false);
                break;
            case DEPARTURE:
                address = OrderManager.getInstance().getFirstAddress();
                if (address == null || TextUtils.isEmpty(address.getAddressText())) {
                    title.setText(getContext().getString(R.string.departure_address_label));
                    subtitle.setVisibility(GONE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                } else {
                    addressItem = new AddressItem(address);
                    // For an extended item the name is replaced by the only-coordinates label,
                    // while the subtitle still comes from getAddress.
                    if (addressItem.isExtended()) {
                        addressItem.setName(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    title.setText(addressItem.getName());
                    subtitle.setText(addressItem.getAddress());
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                }
                subtitle.setSingleLine(true);
                break;
            case ARRIVAL:
                // Same as the departure case, but reads the stop at arrivalIndex and uses the
                // arrival placeholder label.
                address = OrderManager.getInstance().getOrderState().getNextAddress(arrivalIndex);
                if (address == null || TextUtils.isEmpty(address.getAddressText())) {
                    title.setText(getContext().getString(R.string.arrival_address_label));
                    subtitle.setVisibility(GONE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                } else {
                    addressItem = new AddressItem(address);
                    if (addressItem.isExtended()) {
                        addressItem.setName(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    title.setText(addressItem.getName());
                    subtitle.setText(addressItem.getAddress());
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                    title.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                }
                subtitle.setSingleLine(true);
                break;
        }
    }

    public void updateIconAndDividers() {
        if (displayingType == null) return;

        // The entrance label text is set on every call regardless of type; its visibility is left
        // to updateEntranceViews.
        entranceLabel.setText(R.string.address_editable_entrance);

        switch (displayingType) {
            case DEPARTURE:
                icon.setPadding(0, 0, 0, 0);
                // The active flag comes through DrawableLoader and the inactive one straight from
                // resources.
                icon.setImageDrawable(selected ? DrawableLoader.getDrawable(R.drawable.icon_32_start_flag_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_32_start_flag_inactive));
                // Dividers swap with the order state: while the order runs the full divider shows,
                // and once it is finished the title and entrance dividers show instead.
                fullAddressDivider.setVisibility(OrderManager.getInstance().isOrderFinished() ? GONE : VISIBLE);
                titleDivider.setVisibility(OrderManager.getInstance().isOrderFinished() ? VISIBLE : GONE);
                entranceDivider.setVisibility(OrderManager.getInstance().isOrderFinished() ? VISIBLE : GONE);
                break;
            case ARRIVAL:
                icon.setPadding(0, 0, 0, 0);
                icon.setImageDrawable(selected ? DrawableLoader.getDrawable(R.drawable.icon_32_finish_flag_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_32_finish_flag_inactive));
                fullAddressDivider.setVisibility(VISIBLE);
                titleDivider.setVisibility(GONE);
                entranceDivider.setVisibility(GONE);
                break;
            case SUGGESTED:
                // Scales 8 by the horizontal physical dpi over the 160 baseline: at xdpi 320 the
                // padding is 320 / 160 * 8 = 16 px on every side.
                final int padding = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 8);
                icon.setPadding(padding, padding, padding, padding);

                // A kind other than HOUSE, STREET or POINT leaves whatever image the icon already
                // had; no suggestion or no kind clears it.
                if (suggestedAddress != null && suggestedAddress.getKind() != null) {
                    if (suggestedAddress.getKind().equals(AddressItem.AddressKind.HOUSE)) {
                        icon.setImageResource(R.drawable.icon_house);
                    } else if (suggestedAddress.getKind().equals(AddressItem.AddressKind.STREET)) {
                        icon.setImageResource(R.drawable.icon_street);
                    } else if (suggestedAddress.getKind().equals(AddressItem.AddressKind.POINT)) {
                        icon.setImageResource(R.drawable.icon_point);
                    }
                } else {
                    icon.setImageDrawable(null);
                }

                fullAddressDivider.setVisibility(GONE);
                titleDivider.setVisibility(GONE);
                entranceDivider.setVisibility(GONE);

                break;
        }
    }

    /**
     * Entrance number and label show only on a departure row of a finished order. The finished
     * check runs before the null-type check, so a row with no type still gets them hidden.
     */
    public void updateEntranceViews() {
        if (!OrderManager.getInstance().isOrderFinished()) {
            entranceNumber.setVisibility(GONE);
            entranceLabel.setVisibility(GONE);
            return;
        }

        if (displayingType == null) return;

        switch (displayingType) {
            case SUGGESTED:
            case ARRIVAL:
                entranceNumber.setVisibility(GONE);
                entranceLabel.setVisibility(GONE);
                break;
            case DEPARTURE:
                // The entrance number text is the details string of the order's first address.
                AddressItem addressItem = new AddressItem(OrderManager.getInstance().getFirstAddress());

                entranceLabel.setVisibility(VISIBLE);
                entranceNumber.setText(addressItem.getDetails());
                entranceNumber.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Decides the plus and delete icons. Only ARRIVAL rows of a card order touch the delete icon;
     * other cases change the plus icon alone. Example with 3 stops: rows 0 and 1 show delete, and
     * row 2 hides it and shows plus only when its stop has an address.
     */
    public void updateDeleteAndAddIcons() {
        if (displayingType == null) return;

        switch (displayingType) {
            case SUGGESTED:
            case DEPARTURE:
                addAddressIcon.setVisibility(GONE);
                break;
            case ARRIVAL:
                if (!OrderManager.getInstance().isCardPayment()) {
                    addAddressIcon.setVisibility(GONE);
                    break;
                }

                final int count = OrderManager.getInstance().getOrderState().getStopCount();

                deleteAddressIcon.setVisibility(VISIBLE);

                if (arrivalIndex == count - 1) {
                    final ru.zenrenix.taxophone.provider.order.address.AddressItem address = OrderManager.getInstance().getOrderState().getNextAddress(arrivalIndex);
                    addAddressIcon.setVisibility(address == null ? GONE : VISIBLE);
                    // The last arrival address shows no delete icon
                    deleteAddressIcon.setVisibility(GONE);
                }
                break;
        }
    }

    @Override
    protected void onWindowAttached() {
        if (!isViewAttached()) return;

        updateTitles();
        updateIconAndDividers();
        updateEntranceViews();
        updateDeleteAndAddIcons();
        updateGuideline();
    }

    public void setArrivalAddressIndex(int index) {
        arrivalIndex = index;
    }

    public void setDeleteAddressClickListener(View.OnClickListener onClickListener) {
        deleteAddressIcon.setOnClickListener(onClickListener);
    }

    /**
     * Like the other setters, only stores the value; nothing on screen changes until
     * onWindowAttached runs.
     */
    public void setDisplayingType(PointType pointType) {
        displayingType = pointType;
    }

    /**
     * The progress bar and the icon replace each other; the icon's image is kept.
     */
    public void setLoadingIndicator(boolean isShown) {
        if (isShown) {
            progressIcon.setVisibility(VISIBLE);
            icon.setVisibility(GONE);
        } else {
            progressIcon.setVisibility(GONE);
            icon.setVisibility(VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(View.OnClickListener onClickListener) {
        addAddressIcon.setOnClickListener(onClickListener);
    }

    public void setOnAddressClickListener(View.OnClickListener onClickListener) {
        addressClickableArea.setOnClickListener(onClickListener);
    }

    public void setOnEntranceClickListener(View.OnClickListener onClickListener) {
        entranceClickableArea.setOnClickListener(onClickListener);
    }

    public void setSelectedStatus(boolean isSelected) {
        selected = isSelected;
    }

    public void setSuggestedDisplayingAddress(AddressItem addressItem) {
        suggestedAddress = addressItem;
    }
}
