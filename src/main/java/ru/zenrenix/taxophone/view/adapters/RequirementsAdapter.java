/*
 * Lists crew requirements in a RecyclerView, with a check icon on each row. The adapter does not
 * store the checked state. Each bind asks CrewManager whether the requirement is currently
 * contained and styles the row from that answer. A change in CrewManager shows only after rows are
 * rebound, for example through setRequirements or notifyDataSetChanged. Every row is passed to
 * bindClickListener.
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
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

public class RequirementsAdapter extends BaseClickAdapter {

    /**
     * Starts empty; setRequirements replaces it by reference and refreshes all rows.
     */
    private List<CrewMember> requirements = new ArrayList<>();
    private Context context;

    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return requirements.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRequirementViewHolder(parent, viewType);
    }

    public RequirementsViewHolder createRequirementViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequirementViewHolder((RequirementsViewHolder) holder, position);
    }

    public void setRequirements(List<CrewMember> requirements) {
        this.requirements = requirements;
        notifyDataSetChanged();
    }

    public void bindRequirementViewHolder(RequirementsViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    class RequirementsViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        private ImageView checkIcon;

        RequirementsViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.item_requirements_view);
            titleView = (TextView) itemView.findViewById(R.id.item_requirements_title);
            checkIcon = (ImageView) itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(CrewMember requirement, int position) {

            // Looked up on every bind, so the icon and color follow CrewManager's state at bind
            // time rather than a cached flag.
            boolean isContainCrewType = CrewManager.getInstance().containsMember(requirement);

            titleView.setText(requirement.getName());
            // Checked rows get the active icon from DrawableLoader and primary text. Unchecked
            // rows get the inactive resource and secondary text. Both are set each time, so
            // recycled rows are reset.
            if (isContainCrewType) {
                checkIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_chek_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            } else {
                checkIcon.setImageResource(R.drawable.icon_chek_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }
            // The listener is bound for checked and unchecked rows alike, so clicks reach it in
            // either state.
            bindClickListener(container, position);
        }
    }
}
