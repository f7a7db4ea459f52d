/*
 * Shows the requirements window as a ViewPager with tabs fed by RequirementsPagerAdapter. It
 * listens to both the requirements list page and the pre-order page and passes either kind of
 * change on as a single onRequirementsChanged. The tabs and adapter are rebuilt on every window
 * attach. currentTab records the last page. When the order is accepted, the tabs get weights and
 * the tab at currentTab is selected again, with suppressTabSelect keeping the page handler from
 * reacting to that selection.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.adapters.RequirementsPagerAdapter;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

// Представляет вкладки окна требований
public class RequirementsTabsView extends ViewContainer implements RequirementsListView.RequirementsListener, PreOrderView.PreOrderListener {
    public RequirementsTabsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * A null view is ignored. Otherwise the view's params must be LinearLayout.LayoutParams, and
     * setLayoutParams is called again so that the new weight takes effect.
     */
    private void setWeight(View view, int weight) {
        if (view == null) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);
        viewPager = (ViewPager) root.findViewById(R.id.requirements_viewpager);
        tabLayout = (TabLayout) root.findViewById(R.id.requirements_tabs);
    }

    private void setupTabs() {
        pagerAdapter = new RequirementsPagerAdapter(getContext());
        pagerAdapter.setRequirementsListener(this);
        pagerAdapter.setPreOrderListener(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager passes the index of the leftmost visible page here, so currentTab
                // follows the page while it is being swiped.
                currentTab = position;
            }

            @Override
            public void onPageSelected(int position) {
                // The flag is true only during selectCurrentTab, so a programmatic reselect
                // neither refreshes the page nor changes currentTab.
                if (suppressTabSelect) {
                    return;
                }
                // Page 1 is refreshed only while the order draft is active.
                if (position == 1 && OrderManager.getInstance().getOrderState().isActive()) {
                    pagerAdapter.refreshCurrentView();
                }
                currentTab = position;
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        if (OrderManager.getInstance().isOrderAccepted()) {
            // Задаём вкладкам веса 1 и 2
            ViewGroup layout = (ViewGroup) tabLayout.getChildAt(0);
            setWeight(layout.getChildAt(0), 1);
            setWeight(layout.getChildAt(1), 2);
            // currentTab is not reset between attaches, so this restores the page viewed before.
            selectCurrentTab();
        }
    }

    // Выбирает вкладку currentTab, не вызывая обработку выбора страницы
    private void selectCurrentTab() {
        suppressTabSelect = true;
        // getTabAt returns null for an index out of range, and then nothing is selected.
        TabLayout.Tab tab = tabLayout.getTabAt(currentTab);
        if (tab != null) {
            tab.select();
        }
        suppressTabSelect = false;
    }

    // Вызывается при редактировании
    @Override
    public void onRequirementChanged() {
        if (listener != null) {
            listener.onRequirementsChanged();
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) {
            listener.onRequirementsChanged();
        }
    }

    // Возвращает true, если событие передано слушателю
    public boolean handleBack() {
        // Returns true only when a listener is set and the view is attached.
        if (listener != null && isViewAttached()) {
            listener.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onWindowAttached() {
        setupTabs();
    }

    public void setListener(RequirementsTabsListener listener) {
        this.listener = listener;
    }

    public interface RequirementsTabsListener {
        void onRequirementsChanged();
        void onBackPressed();
    }

    private boolean suppressTabSelect;
    private int currentTab;
    private RequirementsTabsListener listener;
    private RequirementsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
}
