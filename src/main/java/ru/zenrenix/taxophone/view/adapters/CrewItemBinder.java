/*
 * Fills an already-inflated crew row for one CrewCar, using the same layout ids as CrewAdapter's
 * holder, and looks up the child views on every bind instead of caching them. It shows the title,
 * distance, rating star and text, the favourite heart and, when CrewCache allows car photos, the
 * photo. The photo is either decoded from the status label or loaded through
 * CrewAdapter.loadCrewPhoto.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.view.view.model.ItemBinder;

public class CrewItemBinder implements ItemBinder<CrewCar>
{
    /**
     * Used only to fetch the empty rating icon; the other resources come from DrawableLoader or
     * the application context.
     */
    private Context context;

    public CrewItemBinder(Context context)
    {
        this.context = context;
    }

    @Override
    public void bind(View view, CrewCar crewCar)
    {
        ViewGroup itemRoot = view.findViewById(R.id.item_root_view);
        ImageView photoView = view.findViewById(R.id.available_crew_photo);
        TextView titleView = view.findViewById(R.id.available_crew_title);
        TextView distanceView = view.findViewById(R.id.available_crew_distance);
        ImageView ratingStarView = view.findViewById(R.id.available_crew_rating_star);
        TextView ratingView = view.findViewById(R.id.available_crew_rating);
        ImageView favoriteView = view.findViewById(R.id.available_crew_favorite_heart);

        titleView.setText(crewCar.getFullTitle());

        String distanceString = GeoUtils.formatDistance(crewCar.getDistance());
        // An empty formatted distance hides the view entirely with GONE. Otherwise the text is
        // normalized and formatted again, as in CrewAdapter, before being shown.
        if (!TextUtils.isEmpty(distanceString))
        {
            distanceString = GeoUtils.formatDistance(GeoUtils.normalizeDistance(distanceString));
            distanceView.setText(distanceString);
            distanceView.setVisibility(View.VISIBLE);
        }
        else
        {
            distanceView.setVisibility(View.GONE);
        }

        // Рейтинг
        Drawable ratingImage;
        // Same threshold as CrewAdapter: 4 and above gets the full star, below that the empty one.
        if (crewCar.getRating() >= 4)
        {
            ratingImage = DrawableLoader.getDrawable(R.drawable.icon_rating_full);
        }
        else
        {
            ratingImage = ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
        }

        ratingStarView.setImageDrawable(ratingImage);
        // The star's visibility follows the global CrewCache flag and the text's follows the
        // crew's own flag. Both use INVISIBLE so the row keeps its layout.
        ratingStarView.setVisibility(CrewCache.getInstance().isDriversRatingShown() ? View.VISIBLE : View.INVISIBLE);


        ratingView.setText(crewCar.getFormattedRating());
        ratingView.setVisibility(crewCar.isRatingShown() ? View.VISIBLE : View.INVISIBLE);

        favoriteView.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_favorite,
                R.color.enabled_heart_color));

        // Shown only when favourites are allowed and the crew is a favourite.
        int visibility = CrewCache.getInstance().isAddToFavoritesAllowed() && crewCar.isFavourite()
                ? View.VISIBLE
                : View.GONE;
        favoriteView.setVisibility(visibility);

        // As in CrewAdapter, the photo is set only when car photos are allowed. Crews without a
        // label load their photo in the background.
        if (CrewCache.getInstance().isCarPhotoAllowed())
        {
            // A non-null label is decoded from Base64 and handed to Glide at once, with the
            // vehicle class icon as a placeholder.
            if (crewCar.getStatusLabel() == null)
            {
                CrewAdapter.loadCrewPhoto(crewCar, photoView);
            }
            else
            {
                Glide
                        .with(TaxophoneApplication.getAppContext())
                        .load(Base64.decode(crewCar.getStatusLabel(), Base64.DEFAULT))
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(CrewCar.getCurrentVehicleClassIcon())
                        .into(photoView);
            }
        }
    }
}
