/*
 * A RecyclerView adapter for the list of available crews, plus a photo loader that CrewItemBinder
 * also uses. An empty list still yields one row, which the holder turns into a no-crews message.
 * Otherwise each holder fills in the title, distance, rating star and text, favourite heart and,
 * when CrewCache allows car photos, the photo. A photo comes either from the crew's status label,
 * decoded from Base64 and handed to Glide, or, when the label is null, from CrewCache.loadPhoto
 * run off the main thread. The rating and favourite visibility follows flags read from the
 * CrewCache singleton at bind time.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CrewAdapter extends BaseClickAdapter<CrewAdapter.CrewViewHolder>
{
    private Context context;

    /**
     * The root view of the holder most recently bound at position 0; it is overwritten whenever
     * that position is rebound.
     */
    private View selectedCrewView;
    private List<CrewCar> crews = new ArrayList<>();

    public CrewAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        // An empty list reports one item so the empty-state row is shown. For example, zero crews
        // give a count of 1, and three crews give 3.
        return crews.isEmpty() ? 1 : crews.size();
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_selected_crew_info_view,
                parent, false);

        return new CrewViewHolder(rowView);
    }

    /**
     * Stores the given list reference, which must not be null. An empty list switches the adapter
     * to the single placeholder row.
     */
    public void setCrews(List<CrewCar> crews)
    {
        this.crews = crews;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position)
    {
        // With an empty list the only position is 0 and null is passed, which bind treats as the
        // empty state.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);

        if (position == 0)
            selectedCrewView = holder.getItemRoot();
    }

    // Загружает фото экипажа в фоне; без фото показывает иконку класса авто
    public static void loadCrewPhoto(CrewCar crew, ImageView photoView)
    {
        // defer holds back CrewCache.loadPhoto until subscription, so the load runs on the io
        // scheduler while the result is handled on the main thread, where views may be touched.
        // The label is read from the loaded crew, not from the crew passed in.
        Observable.defer(() -> CrewCache.getInstance().loadPhoto(crew)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(photoCar -> {
            // This checks and decodes the loaded photoCar's label.
            if (photoCar.getStatusLabel() != null)
            {
                // The label is decoded from Base64 into raw bytes that Glide loads, and the
                // vehicle class icon shows until the image is ready.
                Glide
                        .with(TaxophoneApplication.getAppContext())
                        .load(Base64.decode(photoCar.getStatusLabel(), Base64.DEFAULT))
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(CrewCar.getCurrentVehicleClassIcon())
                        .into(photoView);
            }
            else
            {
                photoView.setImageDrawable(CrewCar.getCurrentVehicleClassIcon());
            }
        });
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder
    {
        private ViewGroup emptyView;
        private ViewGroup itemContent;
        private ViewGroup itemRoot;
        private ImageView photoView;
        private TextView titleView;
        private TextView distanceView;
        private ImageView ratingStarView;
        private TextView ratingView;
        private ImageView favoriteView;
        private TextView noCrewsText;

        public CrewViewHolder(View itemView)
        {
            super(itemView);

            emptyView = itemView.findViewById(R.id.available_crew_empty);
            itemContent = itemView.findViewById(R.id.available_crew_item_root);
            itemRoot = itemView.findViewById(R.id.item_root_view);
            photoView = itemView.findViewById(R.id.available_crew_photo);
            titleView = itemView.findViewById(R.id.available_crew_title);
            distanceView = itemView.findViewById(R.id.available_crew_distance);
            ratingStarView = itemView.findViewById(R.id.available_crew_rating_star);
            ratingView = itemView.findViewById(R.id.available_crew_rating);
            favoriteView = itemView.findViewById(R.id.available_crew_favorite_heart);
            noCrewsText = itemView.findViewById(R.id.available_crews_no_available_crews_text);
        }

        private void bindRating(CrewCar crewCar)
        {
            // A rating of 4 or higher gets the full star and anything lower the empty one, so 3.9
            // shows empty and 4.0 shows full.
            double rating = crewCar.getRating();

            Drawable ratingImage = rating >= 4
                    ? DrawableLoader.getDrawable(R.drawable.icon_rating_full)
                    : ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);

            ratingStarView.setImageDrawable(ratingImage);
            // INVISIBLE rather than GONE keeps the star's space in the layout when ratings are
            // hidden globally.
            ratingStarView.setVisibility(CrewCache.getInstance().isDriversRatingShown() ? View.VISIBLE : View.INVISIBLE);
        }

        private void bindRatingText(CrewCar crewCar)
        {
            ratingView.setText(crewCar.getFormattedRating());
            // The text's visibility comes from the crew's own flag, unlike the star, which follows
            // the CrewCache setting.
            ratingView.setVisibility(crewCar.isRatingShown() ? View.VISIBLE : View.INVISIBLE);
        }

        void bind(CrewCar crewCar, int position)
        {
            if (crewCar != null)
            {
                // A photo is loaded only when car photos are allowed. Otherwise the recycled
                // photoView keeps its previous image.
                if (CrewCache.getInstance().isCarPhotoAllowed())
                {
                    // With no label, the photo is fetched in the background through loadCrewPhoto;
                    // with one, it is decoded right away. Unlike the other two Glide calls, this
                    // path does not apply dontAnimate.
                    if (crewCar.getStatusLabel() == null)
                    {
                        loadCrewPhoto(crewCar, photoView);
                    }
                    else
                    {
                        Glide
                                .with(TaxophoneApplication.getAppContext())
                                .load(Base64.decode(crewCar.getStatusLabel(), Base64.DEFAULT))
                                .centerCrop()
                                .placeholder(CrewCar.getCurrentVehicleClassIcon())
                                .into(photoView);
                    }
                }

                // Both containers are set on every bind because holders are recycled between the
                // empty and the filled state.
                itemContent.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                titleView.setText(crewCar.getFullTitle());

                // The distance goes through three steps: the raw value is formatted, that text is
                // normalized, and the result is formatted again before display.
                String distanceString = GeoUtils.formatDistance(crewCar.getDistance());
                distanceString = GeoUtils.normalizeDistance(distanceString);
                distanceString = GeoUtils.formatDistance(distanceString);
                distanceView.setText(distanceString);

                bindRating(crewCar);
                bindRatingText(crewCar);

                favoriteView.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_favorite,
                        R.color.enabled_heart_color));
                // The heart appears only when favourites are allowed and this crew is one;
                // otherwise it is GONE and takes no space.
                int visibility = CrewCache.getInstance().isAddToFavoritesAllowed() && crewCar.isFavourite()
                        ? View.VISIBLE
                        : View.GONE;
                favoriteView.setVisibility(visibility);

                // Only filled rows register a click handler; the empty-state row gets none here.
                bindClickListener(itemRoot, position);
            }
            else
            {
                itemContent.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                noCrewsText.setText(R.string.available_crews_no_available_crews);
            }
        }

        ViewGroup getItemRoot()
        {
            return itemRoot;
        }
    }
}
