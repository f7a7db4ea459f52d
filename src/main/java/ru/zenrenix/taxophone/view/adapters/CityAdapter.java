/*
 * Lists cities in a RecyclerView using an inflated row layout. Favorite cities are colored with
 * the accent color and the rest with the primary text color. setCities replaces the list and
 * redraws all rows. Each bind sets the title and its color, then passes the row's container to
 * bindClickListener with its position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

public class CityAdapter extends BaseClickAdapter {

    /**
     * Kept for the color lookups in CityViewHolder.bind.
     */
    private Context context;
    private List<ru.zenrenix.taxophone.provider.config.model.GeoObject> cities = new ArrayList<>();

    public CityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCityViewHolder(parent, viewType);
    }

    public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCityViewHolder((CityViewHolder) holder, position);
    }

    /**
     * Stores the given list by reference and refreshes every row. A null list would make
     * getItemCount throw.
     */
    public void setCities(List<GeoObject> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    public void bindCityViewHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ViewGroup container;

        CityViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.item_city_view);
            titleView = (TextView) itemView.findViewById(R.id.item_city_title);
        }

        void bind(GeoObject city, int position) {
            titleView.setText(city.getName());
            // The color is set on every bind in both branches, so a recycled row that showed a
            // favorite does not keep the accent color.
            titleView.setTextColor(city.isFavorite() ? ContextCompat.getColor(context, R.color.accent) : ContextCompat.getColor(context, R.color.primary_text_color));
            // The click target is the inner container found by id, not itemView itself.
            bindClickListener(container, position);
        }
    }
}
