/*
 * A ViewPager adapter with one or two pages. The requirements list is always present, and the
 * pre-order page is added only when OrderManager reports the order accepted at construction time.
 * Each page is a new view created in instantiateItem, given the listener stored beforehand and
 * added to the container. The view also serves as the page's key object.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.view.PreOrderView;
import ru.zenrenix.taxophone.view.view.RequirementsListView;

public class RequirementsPagerAdapter extends PagerAdapter
{
    private Context context;
    private List<Integer> titles = new ArrayList<>();

    /**
     * The page most recently created by instantiateItem, which is not necessarily the one on
     * screen; refreshCurrentView acts on it.
     */
    private ViewGroup currentView;

    private RequirementsListView.RequirementsListener requirementsListener;
    private PreOrderView.PreOrderListener preOrderListener;

    public RequirementsPagerAdapter(Context context)
    {
        this.context = context;

        titles.add(R.string.requirements_views_list_title);

        // Checked only once, here; the page count does not change if the order is accepted later.
        if (OrderManager.getInstance().isOrderAccepted())
            titles.add(R.string.requirements_views_pre_order_title);
    }

    @Override
    public int getCount()
    {
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Position 1 is the pre-order page, and every other position builds a requirements list.
        if (position != 1)
        {
            currentView = new RequirementsListView(context);

            ((RequirementsListView) currentView).setListener(requirementsListener);
        }
        else
        {
            currentView = new PreOrderView(context);

            ((PreOrderView) currentView).setListener(preOrderListener);
        }
        container.addView(currentView);
        return currentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // titles holds string resource ids, which are resolved to text on each call.
        return context.getString(titles.get(position));
    }

    /**
     * Listeners are handed over when a page is created, so both setters must be called before
     * pages are instantiated; later calls do not reach existing pages.
     */
    public void setRequirementsListener(RequirementsListView.RequirementsListener requirementsListener)
    {
        this.requirementsListener = requirementsListener;
    }

    public void setPreOrderListener(PreOrderView.PreOrderListener preOrderListener)
    {
        this.preOrderListener = preOrderListener;
    }

    public void refreshCurrentView()
    {
        // Does nothing when the page created most recently is a requirements list.
        if (currentView instanceof PreOrderView)
            ((PreOrderView) currentView).toggle();
    }
}
