/*
 * Shows suggested addresses in a RecyclerView, with one AddressView built in code for each row.
 * setAddresses swaps in the whole list and redraws every row. onCreateViewHolder and
 * onBindViewHolder hand off to public create and bind helpers. Each bound row is set to the
 * suggested display type and passed to bindClickListener with its position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;
import ru.zenrenix.taxophone.view.view.AddressView;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.PointType;

public class AddressAdapter extends BaseClickAdapter {

    /**
     * Starts empty, so getItemCount returns 0 until setAddresses is called.
     */
    private ArrayList<AddressItem> addresses = new ArrayList<>();

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAddressViewHolder(parent, viewType);
    }

    public AddressViewHolder createAddressViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        // The view is built in code, not inflated against the parent, so its layout params are set
        // here: full list width and wrapped height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddressViewHolder((AddressViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list by reference, not a copy, and refreshes every row. A null list would
     * make getItemCount throw.
     */
    public void setAddresses(ArrayList<AddressItem> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    public void bindAddressViewHolder(AddressViewHolder holder, int position) {
        holder.bind(addresses.get(position), position);
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds for holders made by createAddressViewHolder, which always passes an
            // AddressView.
            addressView = (AddressView) itemView;
        }

        public void bind(AddressItem item, int position) {
            addressView.setSuggestedDisplayingAddress(item);
            addressView.setDisplayingType(PointType.SUGGESTED);
            // A rebound row may already be attached, so its titles are redrawn here.
            addressView.updateTitles();
            bindClickListener(addressView, position);
        }
    }
}
