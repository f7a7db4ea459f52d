/*
 * Shows the crews a rider can choose, as a tabbed vertical list and a horizontal swipe stack, and
 * switches between three modes by orderState: choosing an available crew, showing the crew on an
 * existing order, and auto-search. Crew updates come from a CrewCache observable. Each emission
 * sets dataLoaded and reruns onWindowAttached, which re-reads the cache and rebuilds the screen.
 * The chosen crew lives in the OrderManager singleton and is copied onto the swipe stack. All
 * panel movement is left to the CrewListListener, which receives the child views. The constructor
 * does not inflate, so the owner must call initViews before anything else, and set a listener
 * before any user tap.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.CrewAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewItemBinder;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.CrewSearchState;
import ru.zenrenix.taxophone.view.view.model.CrewSortOrder;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelectCrewListView extends ViewContainer {

    /**
     * The view passes its own child views into these callbacks, so the listener can animate or
     * resize them.
     */
    public interface CrewListListener {
        void onCrewSelected(CrewCar crew);

        void onCrewsUpdated();

        void onDraggableTouch(MotionEvent event, View swipeStackView, View tabLayout, View shadowView, View draggableView, View crewsRecyclerView);

        void showCrewList(View swipeStackView, View tabLayout, View shadowView, View crewsRecyclerView);

        void showCrewPanel(View panelView, View tabLayout, View shadowView, View draggableView, View crewsRecyclerView);

        void hideCrewPanel(View tabLayout, View shadowView, View draggableView);

        void onListExpandedChanged(boolean checked);

        void setButtonsVisibility(int visiblity);

        void onNeutral();
    }

    /**
     * Integer tags put on the tabs and matched with equals in TabSelectedListener. updateTabTitles
     * also uses the first two as tab positions.
     */
    private static final Integer TAB_NEAREST = 0;
    private static final Integer TAB_MOST_RATED = 1;
    private static final Integer TAB_FAVOURITE = 2;

    private RecyclerView crewsRecyclerView;
    private CrewAdapter crewsAdapter;
    private HorizontalSwipeStackView<CrewCar> swipeStackView;
    private SelectedCrewInfoView selectedCrewInfoView;
    private ImageView draggableView;
    private TabLayout tabLayout;
    private View tabShadowView;
    /**
     * Stays false until the crew observable first emits. Until then, selection mode leaves the
     * screen unchanged.
     */
    private boolean dataLoaded;
    /**
     * True only while a list-item tap refreshes the screen. It stops the driver_refused branch in
     * showAvailableCrews from replacing the tapped crew with the first crew.
     */
    private boolean ignoreSelection = false;

    /**
     * Counts ACTION_MOVE events in the current drag gesture. It is reset only when the finger
     * lifts.
     */
    private int swipeCount;

    private CrewSortOrder selectedTab = CrewSortOrder.NEAREST;
    private CrewSearchState orderState = CrewSearchState.SELECTING_AVAILABLE_CREW;
    /**
     * The list shown by the last refresh. The next refresh compares the fresh cache list against
     * it to detect changes.
     */
    private List<CrewCar> currentAvailableCrews;
    private Subscription subscription;
    /**
     * One-shot flag that makes the next refresh rebuild the recycler even when the list is
     * unchanged. It is cleared after that rebuild.
     */
    private boolean forceUpdate = false;
    private CrewListListener listener;


    /**
     * No inflation here: every child-view field stays null until initViews runs.
     */
    public SelectCrewListView(Context context) {
        super(context);
    }

    private void updateCrewsList(List<CrewCar> crews) {
        // The adapter and its click handler are created only while the recycler reports no
        // adapter.
        if (crewsRecyclerView.getAdapter() == null) {
            crewsAdapter = new CrewAdapter(getContext());
            crewsAdapter.setClickListener(position -> {
                // The position indexes currentAvailableCrews, the last shown list, not the crews
                // argument. They match because that field is set to the same list at the end of
                // the refresh.
                OrderManager.getInstance().setCrew(currentAvailableCrews.get(position));
                ignoreSelection = true;
                onWindowAttached();
                ignoreSelection = false;
                // Called without a null check, so a listener must be set before the list can be
                // tapped.
                listener.onNeutral();
                AnalyticsManager.getInstance().trackTripSearch();
            });
        }

        AnimationUtils.swapAdapterAnimated(crewsRecyclerView, crewsAdapter, crews);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDraggableTouch() {
        draggableView.setOnTouchListener((view, event) -> {
            if (listener != null) {


                // Moves are counted per gesture. Example: DOWN, 3 MOVE, UP gives a count of 3, so
                // UP becomes a click on the handle and nothing reaches onDraggableTouch. DOWN, 7
                // MOVE, UP forwards every event, UP included, and then resets the count.
                if (event.getAction() == MotionEvent.ACTION_MOVE) swipeCount++;
                if (event.getAction() == MotionEvent.ACTION_UP && swipeCount < 5) {
                    view.performClick();
                } else {
                    // пока палец не отпущен, счетчик перемещений не сбрасывается
                    if (event.getAction() != MotionEvent.ACTION_UP || swipeCount < 5) {
                        // In this branch, any event other than UP is forwarded and returns before
                        // the reset, so the count keeps growing across the drag.
                        listener.onDraggableTouch(event, swipeStackView, tabLayout, tabShadowView, draggableView, crewsRecyclerView);
                        return true;
                    }
                    // Reached only for UP after five or more moves. The drag is finished, so the
                    // count is reset below.
                    listener.onDraggableTouch(event, swipeStackView, tabLayout, tabShadowView, draggableView, crewsRecyclerView);

                }
                swipeCount = 0;
                return true;
            }
            // The touch is consumed even with no listener, so the handle never passes touches to
            // its parent.
            return true;
        });
    }

    private void setupSwipeStack() {
        swipeStackView.setItemLayoutResource(R.layout.layout_selected_crew_info_view);
        swipeStackView.setAdapter(new CrewItemBinder(getContext()));
        // A swipe to a new card stores that crew in OrderManager and refreshes. A tap on a card
        // does the same, then also calls onNeutral and tracks the search.
        swipeStackView.setSelectionListener(crew -> {
            OrderManager.getInstance().setCrew(crew);
            onWindowAttached();
        });
        swipeStackView.setClickListener(crew -> {
            OrderManager.getInstance().setCrew(crew);
            onWindowAttached();
            listener.onNeutral();
            AnalyticsManager.getInstance().trackTripSearch();
        });
    }

    private void setupRecycler() {
        crewsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabSelectedListener());
        TabLayout.Tab tabNearest = tabLayout.newTab();
        tabNearest.setText(R.string.select_crew_view_tab_nearest);
        tabNearest.setTag(TAB_NEAREST);
        tabLayout.addTab(tabNearest);

        // Tabs are optional, so there can be one to three. The favourites tab sits at position 2
        // when the rating tab exists and at position 1 otherwise.
        if (CrewCache.getInstance().isDriversRatingShown()) {
            TabLayout.Tab tabMostRated = tabLayout.newTab();
            tabMostRated.setText(R.string.select_crew_view_tab_most_rated);
            tabMostRated.setTag(TAB_MOST_RATED);
            tabLayout.addTab(tabMostRated);
        }

        if (CrewCache.getInstance().isAddToFavoritesAllowed()) {
            TabLayout.Tab tabfavorite = tabLayout.newTab();
            tabfavorite.setText(R.string.select_crew_view_tab_favorite);
            tabfavorite.setTag(TAB_FAVOURITE);
            tabLayout.addTab(tabfavorite);
        }

    }

    private void updateVisibilityByState() {
        // A null state, or one not listed here, leaves the screen untouched. Selection mode also
        // waits until the first data arrives.
        if ((orderState != null) && orderState.equals(CrewSearchState.UPDATING_CREATED_ORDER_STATE)) {
            showUpdatingOrderState();
        } else if ((orderState != null) && orderState.equals(CrewSearchState.ORDER_AUTO_SEARCH)) {
            showAutoSearchState();
        } else if ((orderState != null) && orderState.equals(CrewSearchState.SELECTING_AVAILABLE_CREW)) {
            if (!dataLoaded) {
                return;
            }
            showAvailableCrews();
        }
    }

    private void updateTabTitles() {
        // The Integer tags unbox to positions 0 and 1. The rating tab is looked up only under the
        // same flag that added it at position 1.
        TabLayout.Tab tabNearest = tabLayout.getTabAt(TAB_NEAREST);
        if (tabNearest != null) {
            tabNearest.setText(R.string.select_crew_view_tab_nearest);
        }
        if (CrewCache.getInstance().isDriversRatingShown()) {
            TabLayout.Tab tabMostRated = tabLayout.getTabAt(TAB_MOST_RATED);
            if (tabMostRated != null) {
                tabMostRated.setText(R.string.select_crew_view_tab_most_rated);
            }
        }
        if (CrewCache.getInstance().isAddToFavoritesAllowed()) {
            // The favourites tab is found as the last tab because its position depends on whether
            // the rating tab exists.
            TabLayout.Tab tabfavorites = tabLayout.getTabAt(tabLayout.getTabCount() - 1);
            if (tabfavorites != null) {
                tabfavorites.setText(R.string.select_crew_view_tab_favorite);
            }
        }
    }

    /**
     * Обновление интерфейса в режиме выбора доступного экипажа
     */
    private void showAvailableCrews() {
        // Holds the selection as it was before this refresh. Step 2 may clear it in OrderManager,
        // but this local value still lets step 3 restore it.
        CrewCar crewCar = OrderManager.getInstance().getCrew();
        if (listener != null)
            listener.setButtonsVisibility(View.VISIBLE);

        draggableView.setEnabled(true);
        swipeStackView.setVisibility(View.VISIBLE);
        selectedCrewInfoView.setVisibility(View.GONE);

        // Resubscribes when the stream was never started or was stopped by another mode or by
        // detaching.
        if (subscription == null || subscription.isUnsubscribed()) {
            subscribeToCrews();
        }

        // Stays null if selectedTab matches no branch or the cache returns null. The null branches
        // below treat that as no crews at all.
        List<CrewCar> crews = null;
        if (selectedTab.equals(CrewSortOrder.NEAREST)) {
            crews = CrewCache.getInstance().getCrewsByDistance();
        } else if (selectedTab.equals(CrewSortOrder.MOST_RATED)) {
            crews = CrewCache.getInstance().getCrewsByRating();
        } else if (selectedTab.equals(CrewSortOrder.FAVOURITE)) {
            crews = CrewCache.getInstance().getFavouriteCrews();
        }

        if (!ignoreSelection) {
            if ((crews != null) && !crews.isEmpty()) {
                // After a driver refuses, the first crew of the current tab is picked
                // automatically, unless this refresh came from a list tap.
                if (OrderManager.getInstance().getOrderStatus() != null && OrderManager.getInstance().getOrderStatus().equals("driver_refused")) {
                    crewCar = crews.get(0);
                    OrderManager.getInstance().setCrew(crewCar);
                }
            }
        }

        AppLogger.getInstance().logMessage(SelectCrewListView.class, "обновление, состояние табов: " + selectedTab + ", выбранный экипаж:" + AppLogger.getInstance().formatValue(crewCar) + ", список доступных экипажей: " + AppLogger.getInstance().formatListSize(crews));

        // 1) ЕСЛИ В ЗАКАЗЕ УКАЗАН, A ТАКЖЕ В ГОРИЗОНТАЛЬНОМ СПИСКЕ ОТСУТСТВУЕТ ВЫБРАННЫЙ ЭКИПАЖ
        if (currentAvailableCrews != null && (crewCar != null && !CrewCache.getInstance().containsCrew(currentAvailableCrews, crewCar))) {
            if (!currentAvailableCrews.isEmpty()) {
                if (listener != null)
                    listener.onCrewSelected(crewCar);
            } else {
                if (listener != null)
                    listener.onCrewSelected(null);
            }
        }

        if (crews != null) {
            // The recycler is rebuilt only when equalCrews reports a different list, or when
            // forceUpdate is set.
            if (!CrewCache.getInstance().equalCrews(crews, currentAvailableCrews) || forceUpdate) {

                updateCrewsList(crews);
                forceUpdate = false;
            }
        } else {
            if (listener != null)
                listener.onCrewSelected(null);
        }

        // 2) ЕСЛИ ИЗМЕНИЛСЯ СПИСОК ДОСТУПНЫХ ЭКИПАЖЕЙ ИЛИ СПОСОБ ИХ СОРТИРОВКИ
        if (crews != null) {
            // A changed list resets the swipe stack with no selected index and clears the order's
            // crew. Step 3 then reselects the crew if its stable id appears in the new list.
            if (!CrewCache.getInstance().equalCrews(currentAvailableCrews, crews)) {
                // 2.1) ЗАМЕНЯЕМ СПИСОК В ТАБЕ
                swipeStackView.setItems(crews, null);
                // 2.2) УБИРАЕМ ЭКИПАЖ ИЗ ЗАКАЗА
                OrderManager.getInstance().setCrew((CrewCar) null);
            }
        } else {
            // No list for this tab: the baseline, the stack and the listener's selection are all
            // cleared.
            currentAvailableCrews = null;
            swipeStackView.setItems(null, null);
            if (listener != null)
                listener.onCrewSelected(null);
        }

        // 3) ОБНОВЛЯЕМ ИНФОРМАЦИЮ ПО ВЫБРАННОМУ ЭКИПАЖУ НА ЭКРАНЕ
        if (crewCar != null) {
            // 3.1) ЕСЛИ НА ЭКРАНЕ НЕТ ВЫБРАННОГО ЭКИПАЖА
            if (swipeStackView.getSelectedItem() == null) {
                // 3.1.1) ПЫТАЕМСЯ НАЙТИ ЕГО В ДОСТУПНЫХ ЭКИПАЖАХ ПО СТАБИЛЬНОМУ ID
                Integer currentCrewIndex = CrewCache.getInstance().indexOfCrew(crews, crewCar);
                // 3.1.1.1) НАШЛИ, УСТАНАВЛИВАЕМ В КАЧЕСТВЕ АКТИВНОГО
                if (currentCrewIndex != null) {
                    swipeStackView.setItems(crews, currentCrewIndex);
                }
            }
            // 3.2) ЕСЛИ НА ЭКРАНЕ ЕСТЬ ВЫБРАННЫЙ ЭКИПАЖ
            else {
                // 3.2.1) СРАВНИВАЕМ СТАБИЛЬНЫЙ ID ВЫБРАННОГО
                if (swipeStackView.getSelectedItem().getStableId() != crewCar.getStableId()) {
                    // 3.2.1.1) ЕСЛИ ИНДИКАТОРЫ РАЗЛИЧЕН, ПЕРЕЗЕТИМ ЭКИПАЖ ИЗ ЗАКАЗА НА ЭКРАН
                    swipeStackView.setSelectedItem(crewCar);
                }
                if (listener != null)
                    listener.onCrewSelected(crewCar);
            }
        }

        // Saved as the baseline that the next refresh compares against.
        currentAvailableCrews = crews;

        draggableView.setVisibility(View.VISIBLE);
        draggableView.setEnabled(true);
        swipeStackView.setVisibility(View.VISIBLE);
        selectedCrewInfoView.setVisibility(View.GONE);


        // With an empty or null list, the listener is asked to show the list panel instead of the
        // swipe stack.
        if (listener != null && (currentAvailableCrews == null || currentAvailableCrews.size() == 0)) {
            listener.showCrewList(swipeStackView, tabLayout, tabShadowView, crewsRecyclerView);
        }
    }

    /**
     * Показ экипажа, назначенного на заказ
     */
    private void showUpdatingOrderState() {
        if (listener != null)
            listener.setButtonsVisibility(View.VISIBLE);
        OrderModel order = OrderManager.getInstance().getOrder();
        // getCrew yields the crew assigned to the order. If there is none, the crew
        // selected before is shown.
        CrewCar orderCrew = (order == null || order.getCrew() == null) ? null : order.getCrew();
        CrewCar selectedCrew = OrderManager.getInstance().getCrew();


        if (orderCrew != null) {
            currentAvailableCrews = new ArrayList<>();
            currentAvailableCrews.add(orderCrew);
            // Only the order's crew is written back to OrderManager, so the info view below shows
            // it.
            OrderManager.getInstance().setCrew(orderCrew);
        } else if (selectedCrew != null) {
            currentAvailableCrews = new ArrayList<>();
            currentAvailableCrews.add(selectedCrew);
        }

        if ((swipeStackView != null) && (currentAvailableCrews != null) && !currentAvailableCrews.isEmpty())
            swipeStackView.setItems(currentAvailableCrews, 0);

        draggableView.setEnabled(false);
        swipeStackView.setVisibility(View.GONE);
        selectedCrewInfoView.setVisibility(View.VISIBLE);
        selectedCrewInfoView.setAvailableCrew(OrderManager.getInstance().getCrew());

        draggableView.setVisibility(View.GONE);

        // The listener is used without a null check here. The crew stream is stopped because the
        // list is now fixed to one crew. showAvailableCrews resubscribes when selection mode
        // returns.
        if (orderCrew != null || selectedCrew != null) {
            listener.showCrewPanel(selectedCrewInfoView, tabLayout, tabShadowView, draggableView, crewsRecyclerView);


            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }

    /**
     * Auto-search hides every crew control, stops crew updates and hides the footer buttons
     * through the listener.
     */
    private void showAutoSearchState() {

        if (listener != null) {
            listener.setButtonsVisibility(View.GONE);
            listener.hideCrewPanel(tabLayout, tabShadowView, draggableView);
        }


        draggableView.setEnabled(false);
        swipeStackView.setVisibility(View.GONE);
        selectedCrewInfoView.setVisibility(View.GONE);

        if (subscription != null) {
            subscription.unsubscribe();
        }

        draggableView.setVisibility(View.GONE);
    }

    /**
     * The source is chosen once, when subscribing: crews for the order if an order exists,
     * otherwise all available crews. The raw Observable type is why the throwable is cast.
     */
    private void subscribeToCrews() {
        Observable crewsObable = null;
        if (OrderManager.getInstance().getOrder() != null) {
            crewsObable = CrewCache.getInstance().getOrderCrewsObservable();
        } else {
            crewsObable = CrewCache.getInstance().getAvailableCrewsObservable();
        }

        // If the cache returns no observable, subscription keeps its old value, and the next
        // refresh in selection mode tries again.
        if (crewsObable != null)
            subscription = crewsObable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> {
                        dataLoaded = true;
                        onWindowAttached();
                        if (listener != null)
                            listener.onCrewsUpdated();
                    }, throwable -> {
                        AppLogger.getInstance().logError((Throwable) throwable);
                    });
    }


    /**
     * Must be called by the owner after construction. It starts the crew subscription before any
     * order state is set, so the first emission refreshes with the current orderState.
     */
    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_activity_list_view, this, true);

        crewsRecyclerView = (RecyclerView) findViewById(R.id.select_crew_available_crews_recycler_view);
        swipeStackView = (HorizontalSwipeStackView<CrewCar>) findViewById(R.id.select_crew_available_crews_horizontal_swipe_stack_view);
        selectedCrewInfoView = (SelectedCrewInfoView) findViewById(R.id.select_crew_available_crews_info_view);
        draggableView = (ImageView) findViewById(R.id.draggable_element_view);
        tabLayout = (TabLayout) findViewById(R.id.select_crew_tab_layout_view);
        tabShadowView = findViewById(R.id.select_crew_tab_layout_shadow_view);


        setupSwipeStack();
        setupRecycler();
        setupTabs();
        setupDraggableTouch();
        subscribeToCrews();

    }

    /**
     * Shows a down arrow. A tap shows the crew panel when OrderManager has a crew and hides it
     * otherwise, then reports true to onListExpandedChanged.
     */
    public void setDraggableDown() {
        draggableView.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_back_down, android.R.color.darker_gray));
        draggableView.setOnClickListener(v -> {
            if (listener == null)
                return;
            if (OrderManager.getInstance().hasCrew())
                listener.showCrewPanel(swipeStackView, tabLayout, tabShadowView, draggableView, crewsRecyclerView);
            else
                listener.hideCrewPanel(tabLayout, tabShadowView, draggableView);
            listener.onListExpandedChanged(true);
        });
    }

    /**
     * Shows an up arrow. A tap asks for the crew list and reports false to onListExpandedChanged.
     */
    public void setDraggableUp() {
        draggableView.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_back_up, android.R.color.darker_gray));
        draggableView.setOnClickListener(v -> {
            if (listener == null)
                return;
            listener.showCrewList(swipeStackView, tabLayout, tabShadowView, crewsRecyclerView);
            listener.onListExpandedChanged(false);
        });
    }

    public void hideTabs() {
        // The cast requires the tab bar's parent to be a LinearLayout. A zero height collapses the
        // bar, and the shadow's background is made fully transparent rather than hidden.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        param.height = 0;
        tabLayout.setLayoutParams(param);
        tabShadowView.getBackground().setAlpha(0);
    }

    public void showSwipeStack() {
        if (listener != null)
            listener.showCrewPanel(swipeStackView, tabLayout, tabShadowView, draggableView, crewsRecyclerView);
    }

    public void hideDistance() {
        selectedCrewInfoView.setDistanceVisibility(false);
    }

    public List<CrewCar> getCurrentAvailableCrews() {
        // Returns the field itself, not a copy, and null when nothing has been shown.
        return currentAvailableCrews != null ? currentAvailableCrews : null;
    }

    public int getDraggableViewHeight() {
        // This is the layout parameter, not the measured size, so it can be the negative
        // MATCH_PARENT or WRAP_CONTENT constant rather than pixels.
        return draggableView != null ? draggableView.getLayoutParams().height : 0;
    }

    @Override
    public void onWindowAttached() {
        // Shared refresh entry point: it is called by the subscription, by the tap and swipe
        // handlers and by the owner.
        updateVisibilityByState();
        updateTabTitles();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops crew updates on detach. Nothing resubscribes on reattach until a refresh runs in
        // selection mode.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Untagged tabs are ignored. A tab change refreshes the content only, not the tab
            // titles.
            if (tab.getTag() == null)
                return;

            if (tab.getTag().equals(TAB_NEAREST)) {
                selectedTab = CrewSortOrder.NEAREST;

            } else if (tab.getTag().equals(TAB_MOST_RATED)) {
                selectedTab = CrewSortOrder.MOST_RATED;

            } else if (tab.getTag().equals(TAB_FAVOURITE)) {
                selectedTab = CrewSortOrder.FAVOURITE;

            }

            updateVisibilityByState();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    public void setAvailableCrewsHorizontalSwipeStackView(CrewCar crew) {
        // Changes only the stack's selection. OrderManager is left as it is.
        swipeStackView.setSelectedItem(crew);
    }

    public void setCurrentAvailableCrews(List<CrewCar> crews) {
        // Replaces the baseline that the next showAvailableCrews compares the cache list against.
        currentAvailableCrews = crews;
    }

    public void setForceUpdate(boolean value) {
        forceUpdate = value;
    }

    public void setListener(CrewListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(CrewSearchState orderState) {
        // Only stores the mode. It takes effect on the next onWindowAttached.
        this.orderState = orderState;
    }

}
