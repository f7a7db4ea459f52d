/*
 * A RecyclerView adapter that lists previously used addresses. setItems swaps in a list and
 * triggers a full redraw, and onCreateViewHolder inflates one row layout. onBindViewHolder hands
 * the address at a position to the holder. The holder builds the title, sets the subtitle and,
 * through the ItemClickAdapter base, registers row and delete-button handlers keyed by that
 * position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.view.adapter.ItemClickAdapter;

public class AddressHistoryAdapter extends ItemClickAdapter<AddressHistoryAdapter.AddressHistoryViewHolder>
{
    private List<HistoryAddress> addresses = new ArrayList<>();

    @Override
    public int getItemCount()
    {
        return addresses.size();
    }

    @Override
    public AddressHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address_history,
                parent, false);

        return new AddressHistoryViewHolder(rowView);
    }

    /**
     * Keeps the caller's list itself rather than a copy. The list must not be null, since
     * getItemCount calls size on it. notifyDataSetChanged then rebinds every visible row.
     */
    public void setItems(List<HistoryAddress> addresses)
    {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AddressHistoryViewHolder holder, int position)
    {
        HistoryAddress address = addresses.get(position);

        holder.bind(address, position);
    }

    class AddressHistoryViewHolder extends RecyclerView.ViewHolder
    {
        private ViewGroup itemRoot;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView deleteButton;

        AddressHistoryViewHolder(View itemView)
        {
            super(itemView);

            itemRoot = itemView.findViewById(R.id.item_address_history_view);
            titleView = itemView.findViewById(R.id.item_address_history_title);
            subtitleView = itemView.findViewById(R.id.item_address_history_subtitle);
            deleteButton = itemView.findViewById(R.id.item_address_history_delete);
        }

        void bind(HistoryAddress historyAddress, int position)
        {
            String entrance = historyAddress.getEntrance();
            String historyTitle = historyAddress.getTitle();

            // An empty or null entrance leaves the title unchanged. Otherwise the entrance is
            // formatted into the entrance_abbreviation string and appended, so a title with
            // entrance 3 gets that resource's text with 3 filled in.
            if (!TextUtils.isEmpty(entrance))
            {
                historyTitle += TaxophoneApplication.getAppContext().getString(R.string.entrance_abbreviation, entrance);
            }

            titleView.setText(historyTitle);
            subtitleView.setText(historyAddress.getSubtitle());

            // The row and the delete icon get separate handlers from the base class, both keyed by
            // this adapter position.
            bindClickListener(itemRoot, position);
            bindItemClick(deleteButton, position);
        }
    }
}
