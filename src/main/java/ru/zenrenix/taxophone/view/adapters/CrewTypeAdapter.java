/*
 * Shows crew groups as expandable rows with single selection. Activating a holder deactivates the
 * one held in selectedHolder, and selectedCrewType remembers the chosen group across rebinds. A
 * click on the active row reports onDeselected. A click on any other row activates it, asks
 * ExpandableAdapter to expand it and reports onSelected with the group at its position. bind fills
 * the texts, the optional image and the collapsed height, then restores the active look and
 * expanded height only for the row whose group id matches selectedCrewType. setCrewTypes and
 * setSelectedCrewType only store values; neither calls notifyDataSetChanged.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.utils.Dimens;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.ExpandableAdapter;

public class CrewTypeAdapter extends ExpandableAdapter {

    /**
     * The holder currently drawn as active. The click handler compares it by identity to detect a
     * second click on the same row, and activate deactivates it when another holder takes over.
     */
    private CrewTypeViewHolder selectedHolder;
    private CrewTypeListener listener;
    private Context context;

    private List<CrewGroup> crewTypes = new ArrayList<>();
    /**
     * The chosen group. bind matches it by getGroupId, so the highlight follows the group rather
     * than a recycled view.
     */
    private CrewGroup selectedCrewType;

    public CrewTypeAdapter(Context context) {
        this.context = context;
        // Sets the ExpandableAdapter duration to 250 before any row is bound.
        setDuration(250);
    }

    @Override
    public int getItemCount() {
        return crewTypes.size();
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCrewTypeViewHolder(parent, viewType);
    }

    public CrewTypeViewHolder createCrewTypeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type, parent, false);
        // The parent's context is kept in the holder and used for cost formatting and for the
        // drawable lookups in updateIcon.
        return new CrewTypeViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCrewTypeViewHolder((CrewTypeViewHolder) holder, position);
    }

    public void setCrewTypes(List<CrewGroup> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public void setSelectedCrewType(CrewGroup selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    public void setClickListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public void bindCrewTypeViewHolder(CrewTypeViewHolder holder, int position) {
        holder.bind(crewTypes.get(position));
    }

    /**
     * onSelected receives the group at the clicked position; onDeselected fires when the already
     * active row is clicked again.
     */
    public interface CrewTypeListener {
        void onSelected(CrewGroup crewType);
        void onDeselected();
    }

    class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup root;
        private TextView titleView, subtitleView;
        private TextView shortDescriptionView, fullDescriptionView;
        private ImageView crewImage;
        private ImageView radioButton;
        private ImageView crewIcon;
        private Context context;

        public CrewTypeViewHolder(View itemView, Context context) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.list_item_crew_type_root_view);
            titleView = (TextView) itemView.findViewById(R.id.crew_type_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.crew_type_item_subtitle);
            radioButton = (ImageView) itemView.findViewById(R.id.crew_type_item_radio_button);
            crewIcon = (ImageView) itemView.findViewById(R.id.crew_type_item_crew_icon);
            crewImage = (ImageView) itemView.findViewById(R.id.crew_type_item_crew_image);
            shortDescriptionView = (TextView) itemView.findViewById(R.id.crew_type_item_short_description);
            fullDescriptionView = (TextView) itemView.findViewById(R.id.crew_type_item_full_description);

            this.context = context;

            // The listener is set once per holder, not on each bind, so it reads the row's current
            // position at click time.
            root.setOnClickListener(view -> {
                // Нажимаем на уже активное состояние
                if (this == selectedHolder && listener != null) {
                    // Отключаем активность
                    listener.onDeselected();
                    return;
                } else {
                    activate(this);
                    expandWhenDrawn(root);
                }
                // getAdapterPosition returns NO_POSITION (-1) when the holder has no valid
                // position. The row is then still activated and expanded, but selectedCrewType and
                // the listener are left unchanged.
                int position = getAdapterPosition();
                if (position >= 0 && listener != null) {
                    selectedCrewType = crewTypes.get(position);
                    listener.onSelected(selectedCrewType);
                }
            });
        }

        private void bind(CrewGroup crewType) {
            titleView.setText(crewType.getName());
            subtitleView.setText(PaymentManager.getInstance().formatMinimalCost(crewType.getMinCost(), context));
            // Each optional text and the image are hidden with GONE when empty. Visibility is set
            // in both branches, so a recycled row does not keep a previous group's state.
            if (crewType.getCars().isEmpty()) {
                shortDescriptionView.setVisibility(View.GONE);
            } else {
                shortDescriptionView.setVisibility(View.VISIBLE);
                shortDescriptionView.setText(crewType.getCars());
            }
            if (crewType.getMinCostForKmText().isEmpty()) {
                fullDescriptionView.setVisibility(View.GONE);
            } else {
                fullDescriptionView.setVisibility(View.VISIBLE);
                fullDescriptionView.setText(crewType.getMinCostForKmText());
            }
            if (crewType.getImgPath().isEmpty()) {
                crewImage.setVisibility(View.GONE);
                // The collapsed height depends on the image: 66 dp without it and 90 dp with it.
                // It is converted to pixels and passed to addCollapsedItem for this root.
                addCollapsedItem(root, Dimens.dpToPx(66));
            } else {
                crewImage.setVisibility(View.VISIBLE);
                Glide.with(root.getContext())
                        .load(crewType.getImgPath())
                        .into(crewImage);
                addCollapsedItem(root, Dimens.dpToPx(90));
            }

            // Resets the icon to its inactive form; the selection check below may switch it to
            // active.
            updateIcon(this, false);

            // Matching is by group id, not object identity, so a selection set from a different
            // CrewGroup instance with the same id still highlights this row.
            if (selectedCrewType != null && crewType.getGroupId().equals(selectedCrewType.getGroupId())) {
                activate(this);
                restoreExpandedHeight(root);
            } else {
                deactivate(this);
            }
        }

        /**
         * Draws the holder as active: accent text, the active radio and icon, and full image
         * opacity. It then records the holder in selectedHolder.
         */
        private void activate(CrewTypeViewHolder holder) {
            holder.titleView.setTextColor(ResourcesCompat.getColor(
                    holder.root.getContext().getResources(), R.color.accent, holder.root.getContext().getTheme()));
            holder.subtitleView.setTextColor(ResourcesCompat.getColor(
                    holder.root.getContext().getResources(), R.color.accent, holder.root.getContext().getTheme()));
            holder.radioButton.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_radio_button_active));
            holder.crewImage.setAlpha(1.0f);
            updateIcon(holder, true);

            // Runs after the new holder is styled, so the old one is switched off only when it is
            // a different view; reactivating the same holder leaves it active.
            if (selectedHolder != null && selectedHolder != holder) deactivate(selectedHolder);
            selectedHolder = holder;
        }

        /**
         * Picks the icon from the group's type string. economy, business, comfort and cargo each
         * have their own icons, and any other type uses the economy ones. If getLayoutPosition is
         * negative, as it can be before the holder is laid out, the method returns without
         * changing the icon.
         */
        private void updateIcon(CrewTypeViewHolder holder, boolean isActivated) {
            int position = holder.getLayoutPosition();
            if (position < 0) return;

            CrewGroup crewType = crewTypes.get(position);
            Drawable drawable;

            if (crewType.getCrewGroupType().equals("economy")) {
                drawable = !isActivated
                        ? ContextCompat.getDrawable(context, R.drawable.icon_economy_class_inactive)
                        : DrawableLoader.getDrawable(R.drawable.icon_economy_class_active);
                holder.crewIcon.setImageDrawable(drawable);
            } else if (crewType.getCrewGroupType().equals("business")) {
                drawable = !isActivated
                        ? ContextCompat.getDrawable(context, R.drawable.icon_business_class_inactive)
                        : DrawableLoader.getDrawable(R.drawable.icon_business_class_active);
                holder.crewIcon.setImageDrawable(drawable);
            } else if (crewType.getCrewGroupType().equals("comfort")) {
                drawable = !isActivated
                        ? ContextCompat.getDrawable(context, R.drawable.icon_family_class_inactive)
                        : DrawableLoader.getDrawable(R.drawable.icon_family_class_active);
                holder.crewIcon.setImageDrawable(drawable);
            } else if (crewType.getCrewGroupType().equals("cargo")) {
                drawable = !isActivated
                        ? ContextCompat.getDrawable(context, R.drawable.icon_freight_class_inactive)
                        : DrawableLoader.getDrawable(R.drawable.icon_freight_class_active);
                holder.crewIcon.setImageDrawable(drawable);
            } else {
                drawable = !isActivated
                        ? ContextCompat.getDrawable(context, R.drawable.icon_economy_class_inactive)
                        : DrawableLoader.getDrawable(R.drawable.icon_economy_class_active);
                holder.crewIcon.setImageDrawable(drawable);
            }
        }

        /**
         * Mirrors activate with secondary text color, the inactive radio, 0.3 image opacity and
         * the inactive icon. It leaves selectedHolder unchanged.
         */
        private void deactivate(CrewTypeViewHolder holder) {
            holder.titleView.setTextColor(ResourcesCompat.getColor(
                    holder.root.getContext().getResources(), R.color.secondary_text_color, holder.root.getContext().getTheme()));
            holder.subtitleView.setTextColor(ResourcesCompat.getColor(
                    holder.root.getContext().getResources(), R.color.secondary_text_color, holder.root.getContext().getTheme()));
            holder.radioButton.setImageResource(R.drawable.icon_radio_button_inactive);
            holder.crewImage.setAlpha(0.3f);
            updateIcon(holder, false);
        }
    }
}
