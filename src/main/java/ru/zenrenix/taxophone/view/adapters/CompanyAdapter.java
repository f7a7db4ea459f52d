/*
 * Lists taxi companies in a RecyclerView. Each row shows a name, an enabled or disabled check
 * icon, a comment visible only for enabled companies, and a logo loaded with Glide. setCompanies
 * swaps in the whole list and redraws. bind resets the icon, comment visibility and logo on each
 * call, so a recycled row does not keep the previous company's state. It then passes the row's
 * container to bindClickListener with its position.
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

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

public class CompanyAdapter extends BaseClickAdapter {

    private Context context;
    private List<Company> companies = new ArrayList<>();

    public CompanyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCompanyViewHolder(parent, viewType);
    }

    public CompanyViewHolder createCompanyViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed
        // only so the layout's params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCompanyViewHolder((CompanyViewHolder) holder, position);
    }

    public void setCompanies(List<Company> companies) {
        this.companies = companies;
        notifyDataSetChanged();
    }

    public void bindCompanyViewHolder(CompanyViewHolder holder, int position) {
        holder.bind(companies.get(position), position);
    }

    class CompanyViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private ImageView checkersIcon;
        private TextView nameView;
        private TextView commentView;
        private ImageView logoView;

        CompanyViewHolder(View itemView) {
            super(itemView);

            container = (ViewGroup) itemView.findViewById(R.id.item_vtm_view);
            checkersIcon = (ImageView) itemView.findViewById(R.id.item_vtm_checkers);
            nameView = (TextView) itemView.findViewById(R.id.item_vtm_name);
            commentView = (TextView) itemView.findViewById(R.id.item_vtm_comment);
            logoView = (ImageView) itemView.findViewById(R.id.item_vtm_logo);
        }

        void bind(Company company, int position) {
            nameView.setText(company.getCompanyName());

            // The enabled icon is loaded through DrawableLoader, while the disabled one comes from
            // ContextCompat with the adapter's context.
            if (company.isEnabled()) {
                checkersIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_taxi_select));
                commentView.setVisibility(View.VISIBLE);
            } else {
                checkersIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_taxi_select_off));
                // INVISIBLE rather than GONE keeps the comment's space, so the row has the same
                // height in both states.
                commentView.setVisibility(View.INVISIBLE);
            }

            // The launcher icon shows as a placeholder while the logo loads. Glide also replaces
            // any load left on this ImageView from the row's previous company.
            Glide.with(context)
                    .load(company.getIconUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                    .into(logoView);

            bindClickListener(container, position);
        }
    }
}
