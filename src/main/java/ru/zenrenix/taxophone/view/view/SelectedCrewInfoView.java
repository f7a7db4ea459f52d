/*
 * Shows one crew car's photo, title, distance, rating and favourite mark, using CrewCache flags to
 * decide which parts appear. setAvailableCrew stores the car and binds it at once through
 * onWindowAttached, which also rebinds on each attach. Without a car, binding does nothing.
 * setDistanceVisibility can hide the distance label until the next bind resets it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.view.adapters.CrewAdapter;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

public class SelectedCrewInfoView extends ViewContainer {

    private CrewCar crew;

    private ImageView photo;
    private TextView title;
    private TextView distance;
    private ImageView ratingStar;
    private TextView rating;
    private ImageView favoriteHeart;

    public SelectedCrewInfoView(Context context) {
        super(context);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // The layout is attached to this container so the lookups below find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);

        photo = (ImageView) findViewById(R.id.available_crew_photo);
        title = (TextView) findViewById(R.id.available_crew_title);
        distance = (TextView) findViewById(R.id.available_crew_distance);
        ratingStar = (ImageView) findViewById(R.id.available_crew_rating_star);
        rating = (TextView) findViewById(R.id.available_crew_rating);
        favoriteHeart = (ImageView) findViewById(R.id.available_crew_favorite_heart);
    }

    @Override
    public void onWindowAttached() {
        // Before setAvailableCrew is called there is nothing to bind, and the views keep their
        // layout defaults.
        if (crew == null) {
            return;
        }

        title.setText(crew.getTitle());
        // An empty formatted distance hides the label. Otherwise the formatted text is parsed back
        // and formatted again, and that result is shown.
        String formattedDistance = GeoUtils.formatDistance(crew.getDistance());
        if (!TextUtils.isEmpty(formattedDistance)) {
            String distanceText = GeoUtils.formatDistance(GeoUtils.parseDistance(formattedDistance));
            distance.setText(distanceText);
            distance.setVisibility(VISIBLE);
        } else {
            distance.setVisibility(GONE);
        }
        // A rating of 4 or more gets the full star, e.g. 4.0 full and 3.9 empty. Whether the star
        // shows depends on the cache-wide flag, while the number's visibility follows the car's
        // own flag. INVISIBLE keeps their space in the layout.
        ratingStar.setImageDrawable(crew.getRating() >= 4 ? DrawableLoader.getDrawable(R.drawable.icon_rating_full) : ContextCompat.getDrawable(getContext(), R.drawable.icon_rating_empty));
        ratingStar.setVisibility(CrewCache.getInstance().isDriversRatingShown() ? VISIBLE : INVISIBLE);
        rating.setText(crew.getFormattedRating());
        rating.setVisibility(crew.isRatingShown() ? VISIBLE : INVISIBLE);
        favoriteHeart.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_favorite, R.color.enabled_heart_color));
        // The heart appears only when favourites are allowed and this car is a favourite. GONE
        // removes its space.
        favoriteHeart.setVisibility(CrewCache.getInstance().isAddToFavoritesAllowed() && crew.isFavourite() ? View.VISIBLE : View.GONE);

        // The photo is only loaded when car photos are allowed; otherwise the ImageView keeps
        // whatever it showed before.
        if (CrewCache.getInstance().isCarPhotoAllowed()) {
            // With no status label the shared adapter loader supplies the photo. Otherwise the
            // label is treated as Base64 image bytes, and Glide loads them with the application
            // context, a centre crop, no fade, and the current vehicle-class icon as placeholder.
            if (crew.getStatusLabel() == null) {
                CrewAdapter.loadCrewPhoto(crew, photo);
            } else {
                Glide.with(TaxophoneApplication.getInstance())
                        .load(Base64.decode(crew.getStatusLabel(), Base64.DEFAULT))
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(CrewCar.getCurrentVehicleClassIcon())
                        .into(photo);
            }
        }
    }

    /**
     * Binding runs right away even if the view is not attached yet. Calling this again replaces
     * the car and refreshes every field.
     */
    public void setAvailableCrew(CrewCar crew) {
        this.crew = crew;
        onWindowAttached();
    }

    /**
     * The next bind sets distance visibility again from the car's data, so call this after
     * setAvailableCrew to keep it hidden.
     */
    public void setDistanceVisibility(boolean isVisible) {
        distance.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
