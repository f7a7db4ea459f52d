/*
 * Describes one map marker: its layout resource, stacked icon views, title, position and optional
 * id, built either for an order address or for crew cars. The static factories turn a car list
 * into markers carrying each car's stable id, and buildIcons stacks the icon views according to
 * activity, favourite and rating flags. OsmMapView later inflates the layout with these icons and
 * title and renders it to a bitmap.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.order.address.AddressBase;
import ru.zenrenix.taxophone.utils.DrawableLoader;

public class CrewMarker
{
    private int layoutRes;
    /**
     * Icon layers in the order buildIcons adds them, background first.
     */
    private List<ImageView> icons;
    private String title;
    private double latitude;
    private double longitude;
    /**
     * Null unless a factory sets it; OsmMapView publishes it when the marker is tapped.
     */
    private Integer markerId;

    /**
     * Создаёт маркер отправления или прибытия.
     *
     * @param orderAddress точка, свойства которой нужно отобразить (адрес подачи или адрес прибытия)
     * @param isDeparture  флаг, определяющий адрес подачи
     */
    public CrewMarker(AddressBase orderAddress, boolean isDeparture)
    {
        // Address markers get one location icon, no title and no id.
        layoutRes = R.layout.layout_address_marker_view;
        Drawable iconDrawable;
        if (isDeparture)
        {
            iconDrawable = android.support.v4.content.ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_location_from_active);
        }
        else
        {
            iconDrawable = DrawableLoader.getDrawable(R.drawable.icon_location_to_active);
        }
        ImageView icon = new ImageView(TaxophoneApplication.getAppContext());
        icon.setImageDrawable(iconDrawable);
        icons = new ArrayList<>();
        icons.add(icon);
        latitude = orderAddress.getLatitude();
        longitude = orderAddress.getLongitude();
    }

    public CrewMarker(CrewCar car)
    {
        // A null car leaves the marker blank: layout 0, no icons, no title.
        if (car == null)
        {
            return;
        }
        layoutRes = R.layout.layout_available_crew_marker_view;
        latitude = car.getLatitude();
        longitude = car.getLongitude();
        // The title holds the formatted rating only when the rating is shown; otherwise it is an
        // empty string.
        title = car.isRatingShown() ? car.getFormattedRating() : "";
        // Always drawn active. A rating of 4.0 highlights the star, while 3.9 gets the tinted
        // inactive star.
        buildIcons(true, car.isFavourite(), car.isRatingShown(), car.getRating() >= 4.0);
    }

    public CrewMarker()
    {
    }

    /**
     * Создаёт список маркеров экипажей.
     *
     * @param availableCars экипажи
     * @return список маркеров
     */
    public static ArrayList<CrewMarker> createCrewMarkers(List<CrewCar> availableCars)
    {
        ArrayList<CrewMarker> markers = new ArrayList<>();

        // Every marker comes out inactive, with no heart, no rating layers and an empty title,
        // whatever the car's data.
        for (CrewCar crewCar : availableCars)
        {
            CrewMarker marker = new CrewMarker();
            marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
            marker.setLatitude(crewCar.getLatitude());
            marker.setLongitude(crewCar.getLongitude());
            marker.setMarkerId(crewCar.getStableId());
            marker.buildIcons(false, false, false, false);
            marker.setTitle("");
            markers.add(marker);
        }

        return markers;
    }

    /**
     * Создаёт список маркеров экипажей с выделением выбранного экипажа.
     *
     * @param availableCars экипажи
     * @param selectedCrew  выбранный экипаж
     * @return список маркеров
     */
    public static ArrayList<CrewMarker> createCrewMarkers(List<CrewCar> availableCars,
                                                          CrewCar selectedCrew)
    {
        ArrayList<CrewMarker> markers = new ArrayList<>();

        for (CrewCar crewCar : availableCars)
        {
            CrewMarker marker = new CrewMarker();
            marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
            marker.setLatitude(crewCar.getLatitude());
            marker.setLongitude(crewCar.getLongitude());
            marker.setMarkerId(crewCar.getStableId());
            // Only the car whose stable id matches the selected crew's is active; with no
            // selection every marker is inactive.
            boolean active = selectedCrew != null && crewCar.getStableId() == selectedCrew.getStableId();
            marker.buildIcons(active, crewCar.isFavourite(), crewCar.isRatingShown(), crewCar.getRating() >= 4.0);
            marker.setTitle(crewCar.isRatingShown() ? crewCar.getFormattedRating() : "");
            markers.add(marker);
        }

        return markers;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Builds two to five layers: background and foreground always, a heart for a favourite when
     * CrewCache allows favourites, and two star layers when the rating is shown.
     */
    private void buildIcons(boolean marker, boolean isFavourite, boolean isRatingShown, boolean isRatingHighlighted)
    {
        List<ImageView> icons = new ArrayList<>();
        // Иконка основы маркера (фон экипажа).
        Drawable backgroundDrawable = android.support.v4.content.ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_crew_background);
        ImageView backgroundIcon = new ImageView(TaxophoneApplication.getAppContext());
        backgroundIcon.setImageDrawable(backgroundDrawable);
        icons.add(backgroundIcon);
        // Иконка переднего плана маркера.
        Drawable foregroundDrawable;
        // Active uses the plain foreground; inactive uses its variant tinted with the disabled
        // marker color.
        if (marker)
        {
            foregroundDrawable = DrawableLoader.getDrawable(R.drawable.icon_crew_foreground_active);
        }
        else
        {
            foregroundDrawable = DrawableLoader.getTintedDrawable(R.drawable.icon_crew_foreground_inactive, R.color.disabled_marker_color);
        }
        ImageView foregroundIcon = new ImageView(TaxophoneApplication.getAppContext());
        foregroundIcon.setImageDrawable(foregroundDrawable);
        icons.add(foregroundIcon);
        // Иконка сердца для отметки экипажа как избранного.
        if (isFavourite && CrewCache.getInstance().isAddToFavoritesAllowed())
        {
            Drawable heartDrawable = android.support.v4.content.ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_crew_heart);
            ImageView heartIcon = new ImageView(TaxophoneApplication.getAppContext());
            heartIcon.setImageDrawable(heartDrawable);
            icons.add(heartIcon);
        }
        // Иконка рейтинга
        if (isRatingShown)
        {
            Drawable starBackgroundDrawable = android.support.v4.content.ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_crew_star_background);
            ImageView starBackgroundIcon = new ImageView(TaxophoneApplication.getAppContext());
            starBackgroundIcon.setImageDrawable(starBackgroundDrawable);
            icons.add(starBackgroundIcon);
            Drawable starForegroundDrawable;
            if (isRatingHighlighted)
            {
                starForegroundDrawable = DrawableLoader.getDrawable(R.drawable.icon_crew_star_foreground_active);
            }
            else
            {
                starForegroundDrawable = DrawableLoader.getTintedDrawable(R.drawable.icon_crew_star_foreground_inactive, R.color.disabled_marker_color);
            }
            ImageView starForegroundIcon = new ImageView(TaxophoneApplication.getAppContext());
            starForegroundIcon.setImageDrawable(starForegroundDrawable);
            icons.add(starForegroundIcon);
        }

        // Replaces the whole icon list instead of adding to it.
        setIcons(icons);
    }

    private void setLayoutRes(int layoutRes)
    {
        this.layoutRes = layoutRes;
    }

    private void setIcons(List<ImageView> icons)
    {
        this.icons = icons;
    }

    /**
     * Returns null for address markers and for markers built from a single car.
     */
    public Integer getMarkerId()
    {
        return markerId;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setMarkerId(int markerId)
    {
        this.markerId = markerId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public int getLayoutRes()
    {
        return layoutRes;
    }

    public List<ImageView> getIcons()
    {
        return icons;
    }
}
