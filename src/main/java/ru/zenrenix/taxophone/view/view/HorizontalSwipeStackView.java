/*
 * Horizontally swipeable selector that keeps three copies of one item layout, for the previous,
 * selected and next item, in stacked containers. Touches go to a SwipeGestureHandler built over
 * the three containers, and when they form a tap, the click listener gets the selected item. Item
 * data comes from setItems and is drawn into a container view through the ItemBinder in
 * bindItemView. Call setItemLayoutResource first, since the containers stay empty until then, and
 * setItems before selecting, since the selection methods index into the list.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.animation.SwipeGestureHandler;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.ItemBinder;

/**
 * A view that holds 3 instances of a specified layout (prevItem, selectedItem, nextItem).
 * Supports swiping behavior between "prev" and "next" (left<->right).
 *
 * To customize the layout use
 * {@link #bindItemView(int, View)}
 * {@link #setItemLayoutResource(int)}
 */
public class HorizontalSwipeStackView<Item extends HorizontalSwipeStackView.Identifiable> extends ViewContainer {

    /**
     * Tag set on this view while it has no items and is forced to zero height.
     */
    private static final String ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG =
            "ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG";

    /**
     * setSelectedItem compares items by this id.
     */
    public interface Identifiable {
        int getStableId();
    }

    public interface ItemSelectionListener<Item> {
        void onItemSelected(Item item);
    }

    public interface ItemClickListener<Item> {
        void onItemClick(Item item);
    }

    private ViewGroup selectedContainer;

    private ViewGroup previousContainer;

    private ViewGroup nextContainer;

    private SwipeGestureHandler gestureHandler;

    /*
    Behaviour internal
     */

    private List<Item> items;

    /**
     * выбранный вариант
     */
    private Item selectedItem;

    private ItemBinder<Item> adapter;

    private TouchClickDetector touchDetector;

    /*
    Listeners
     */

    private ItemSelectionListener<Item> selectionListener;

    private ItemClickListener<Item> clickListener;

    /*
    Customization
     */

    private int itemLayoutResource;

    /*
    Logic
     */

    public HorizontalSwipeStackView(Context context) {
        super(context);
        initViews();
    }

    public HorizontalSwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HorizontalSwipeStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);
        previousContainer = (ViewGroup) findViewById(R.id.previous_item_container);
        nextContainer = (ViewGroup) findViewById(R.id.next_item_container);
        selectedContainer = (ViewGroup) findViewById(R.id.selected_item_container);

        // The handler gets this view and all three containers, so it can move them together during
        // a swipe.
        gestureHandler = AnimationUtils.createSwipeController(this, previousContainer, selectedContainer, nextContainer);
        touchDetector = new TouchClickDetector();
    }

    private void refreshContainers() {
        // Clears and reinflates all three containers, so views bound earlier are dropped and must
        // be bound again.
        previousContainer.removeAllViews();
        selectedContainer.removeAllViews();
        nextContainer.removeAllViews();

        LayoutInflater.from(getContext()).inflate(itemLayoutResource, previousContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, selectedContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, nextContainer, true);

        ViewGroup.MarginLayoutParams nextContainerParams = (ViewGroup.MarginLayoutParams) nextContainer.getLayoutParams();
        // The next container starts one screen width to the right, off screen, ready to slide in.
        nextContainerParams.leftMargin = AnimationUtils.getScreenWidth(getContext());
        nextContainer.requestLayout();
    }

    /**
     * @param index - позиция
     */
    public void selectItemAt(int index) {
        // Only updates the field and notifies the listener; unlike setSelectedItem, it does not
        // move the gesture handler.
        selectedItem = items.get(index);

        if (selectionListener != null) selectionListener.onItemSelected(selectedItem);
    }

    /**
     * @param index    - позиция
     * @param itemView - вид
     */
    public void bindItemView(int index, View itemView) {
        // Indexes such as -1 or items.size() leave the view unchanged.
        boolean isNotInRange = index < 0 || index >= items.size();
        if (isNotInRange) return;

        adapter.bind(itemView, items.get(index));
    }

    /**
     * @param items         - предметы
     * @param selectedIndex - позиция выбранного предмета
     */
    public void setItems(List<Item> items, Integer selectedIndex) {
        this.items = items;

        // A null index means 0, and the item at the index, if any, becomes selected.
        if (selectedIndex == null) {
            selectedIndex = 0;
        }

        // Null items or an out-of-range index keep the previous selection, but the handler is
        // still given the index. E.g. three items and index 5: selectedItem is unchanged and the
        // handler gets 5.
        if (items != null && selectedIndex >= 0 && selectedIndex < items.size()) selectedItem = items.get(selectedIndex);

        gestureHandler.updateItemPosition(selectedIndex);

        String viewTag;
        if (items != null && !items.isEmpty()) {
            viewTag = null;

            // With items the view wraps its content; an empty or null list forces the height to 0
            // and sets the zero-height tag.
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            viewTag = ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG;

            getLayoutParams().height = 0;
        }
        setTag(viewTag);
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    /*
    Lifecycle
     */

    @Override
    protected void onWindowAttached() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the gesture handler first, then the tap check.
        gestureHandler.handleTouch(event);

        if (touchDetector.isClick(event) && clickListener != null)
            clickListener.onItemClick(selectedItem);

        // Returning true claims the whole gesture, so MOVE and UP events keep arriving here.
        return true;
    }

    /*
    Public API
     */
    public void setAdapter(ItemBinder<Item> adapter) {
        this.adapter = adapter;
    }

    /**
     * для установки клика
     * @param clickListener - слушатель
     */
    public void setClickListener(ItemClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * установка макета
     * @param resourceId - id
     */
    public void setItemLayoutResource(int resourceId) {
        itemLayoutResource = resourceId;

        refreshContainers();
    }

    public void setSelectedItem(Item selectedItem) {
        if (selectedItem == null) return;
        // The same stable id means no change.
        if (this.selectedItem != null && this.selectedItem.getStableId() == selectedItem.getStableId()) return;

        this.selectedItem = selectedItem;

        // Before attachment only the field changes; indexOf matches with equals, not with the
        // stable id.
        if (isViewAttached()) gestureHandler.selectItem(items.indexOf(selectedItem));
    }

    /**
     * установка слушателя
     * @param selectionListener - слушатель
     */
    public void setSelectionListener(ItemSelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    //-=--------------------------------------------------------------------------------------------

    /**
     * внутренний класс
     */
    private class TouchClickDetector {

        /**
         * Null means no point is recorded yet; all four are cleared after a click, so the next tap
         * starts fresh.
         */
        private Float downX;
        private Float downY;
        private Float upX;
        private Float upY;

        public boolean isClick(MotionEvent event) {
            // Only the DOWN and UP positions are stored and moves in between are not checked, so a
            // drag that ends within 30 pixels of its start counts as a click. E.g. DOWN at
            // (100,50) and UP at (120,60) give differences of 20 and 10, both under 30, so the
            // result is true.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
                upY = event.getY();
            }

            if (upX != null && upY != null && downX != null && downY != null &&
                    (Math.abs(upX - downX) < 30.0f) && Math.abs(upY - downY) < 30.0f) {
                downX = null;
                downY = null;
                upX = null;
                upY = null;

                return true;
            }
            return false;
        }

    }
}
