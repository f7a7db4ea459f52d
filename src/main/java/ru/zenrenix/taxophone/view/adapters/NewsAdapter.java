/*
 * A RecyclerView adapter for news items, where setItems replaces the list and redraws. Each row
 * shows a title and a date text built with the stored context. An icon and date colour mark each
 * item as read or unread. Rows register their click handler with the BaseClickAdapter base through
 * their position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

public class NewsAdapter extends BaseClickAdapter<NewsAdapter.NewsViewHolder>
{
    /**
     * Passed to NewsItem.getDateText; the icons and colours use the application context instead.
     */
    private Context context;

    private List<NewsItem> items = new ArrayList<>();

    public NewsAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news,
                parent, false);

        return new NewsViewHolder(rowView);
    }

    /**
     * Holds the caller's list reference, which must not be null because getItemCount calls size on
     * it.
     */
    public void setItems(List<NewsItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position)
    {
        NewsItem newsItem = items.get(position);

        holder.bind(newsItem, position);
    }

    class NewsViewHolder extends RecyclerView.ViewHolder
    {
        private ViewGroup itemRoot;
        private TextView titleView;
        private TextView dateView;
        private ImageView iconView;

        NewsViewHolder(View itemView)
        {
            super(itemView);

            itemRoot = itemView.findViewById(R.id.item_news_view);
            titleView = itemView.findViewById(R.id.item_news_title);
            dateView = itemView.findViewById(R.id.item_news_date);
            iconView = itemView.findViewById(R.id.item_news_icon);
        }

        void bind(NewsItem newsItem, int position)
        {
            titleView.setText(newsItem.getTitle());
            dateView.setText(newsItem.getDateText(context));

            // Each branch sets both the icon and the date colour, so a recycled row never keeps
            // the previous item's read or unread look. Read items get the inactive icon and
            // secondary text colour; unread ones get the active icon and the accent colour.
            if (newsItem.isRead())
            {
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.getAppContext(),
                        R.drawable.icon_news_inactive_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(),
                        R.color.secondary_text_color));
            }
            else
            {
                iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_news_active_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.accent));
            }

            // Registered with the bound position, which equals the index in items.
            bindClickListener(itemRoot, position);
        }
    }
}
