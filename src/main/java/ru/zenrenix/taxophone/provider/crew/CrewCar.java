/*
 * Models one taxi crew's car for display and map placement. Gson fills it from JSON through the
 * annotated fields, or it is built from a CrewLocation (id, state, coordinates) or from a CrewInfo
 * (car, driver and rating data). The CrewInfo path also normalizes the favourite kind and
 * precomputes the distance to the current order's first address through OrderManager. Static
 * helpers pick a vehicle-class icon from a CrewGroup, which is either given or derived from the
 * current order or the selected group. Equality and the swipe-stack id both rest on the crew id
 * alone.
 */
package ru.zenrenix.taxophone.provider.crew;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.EmptyCrewGroup;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.order.dto.CrewInfo;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;

public class CrewCar implements Locatable, Titled, HorizontalSwipeStackView.Identifiable {

  @SerializedName("crew_id")
  private int crewId;

  /**
   * Transient, so Gson neither reads nor writes it; it keeps "on_order" unless the CrewLocation
   * constructor overwrites it.
   */
  private transient String state = "on_order";

  @SerializedName("lat")
  private double lat;

  @SerializedName("lon")
  private double lon;

  @SerializedName("car_color")
  private String carColor;

  @SerializedName("car_mark")
  private String carMark;

  @SerializedName("car_model")
  private String carModel;

  @SerializedName("car_number")
  private String carNumber;

  @SerializedName("rating")
  private double rating;

  /**
   * These defaults hold when the JSON omits the key or the no-arg constructor is used; the
   * CrewInfo constructor replaces both with whatever CrewInfo supplies.
   */
  @SerializedName("favourite_kind")
  private String favouriteKind = "usual";

  @SerializedName("driver_phone")
  private String driverPhone = "";

  @SerializedName("distance")
  private double distance;

  /**
   * Transient and set only through setStatusLabel, so it is null after deserialization until a
   * caller assigns it.
   */
  private transient String statusLabel;

  public CrewCar() {
  }

  /**
   * Creates a CrewCar from a CrewLocation.
   */
  public CrewCar(CrewLocation location) {
    this.crewId = location.getCrewId();
    this.state = location.getState();
    this.lat = location.getLat();
    this.lon = location.getLon();
  }

  /**
   * Creates a CrewCar from a CrewInfo.
   */
  public CrewCar(CrewInfo crewInfo) {
    // A null CrewInfo leaves every field at its default: id 0, coordinates 0 (so hasLocation is
    // false) and kind "usual".
    if (crewInfo == null) return;
    this.crewId = (int) crewInfo.getCrewId();
    this.lat = crewInfo.getLat();
    this.lon = crewInfo.getLon();
    this.rating = crewInfo.getRating();
    this.favouriteKind = resolveFavouriteKind(crewInfo);
    // Must stay after the lat/lon assignments, because computeDistance reads those fields; run
    // earlier, it would see zeros and return 0.
    this.distance = computeDistance();
    this.carColor = crewInfo.getCarColor();
    this.carMark = crewInfo.getCarMark();
    this.carModel = crewInfo.getCarModel();
    this.carNumber = crewInfo.getCarNumber();
    this.driverPhone = crewInfo.getDriverPhone();
  }

  /**
   * Null, EmptyCrewGroup and any unrecognized type all get the inactive economy icon; the four
   * known types get active icons, e.g. "comfort" yields the active family icon.
   */
  public static Drawable getVehicleClassIcon(CrewGroup crewGroup) {
    Drawable d = null;
    if (crewGroup == null || crewGroup instanceof EmptyCrewGroup) {
      return ContextCompat.getDrawable(TaxophoneApplication.getContext(),
          R.drawable.icon_economy_class_inactive);
    }

    switch (crewGroup.getCrewGroupType()) {
      case "economy": {
        d = DrawableLoader.loadDrawable(R.drawable.icon_economy_class_active);
        break;
      }
      case "business": {
        d = DrawableLoader.loadDrawable(R.drawable.icon_business_class_active);
        break;
      }
      case "comfort": {
        d = DrawableLoader.loadDrawable(R.drawable.icon_family_class_active);
        break;
      }
      case "cargo": {
        d = DrawableLoader.loadDrawable(R.drawable.icon_freight_class_active);
        break;
      }
      default:
        d = ContextCompat.getDrawable(TaxophoneApplication.getContext(), R.drawable.icon_economy_class_inactive);
        break;
    }
    return d;
  }

  /**
   * Only "favourite" and "black" pass through; null or any other value becomes "usual", e.g.
   * "FAVOURITE" maps to "usual" because the switch is case-sensitive.
   */
  private String resolveFavouriteKind(CrewInfo crewInfo) {
    if (crewInfo == null || crewInfo.getFavouriteKind() == null) {
      return "usual";
    }
    switch (crewInfo.getFavouriteKind()) {
      case "favourite":
        return "favourite";
      case "black":
        return "black";
      default:
        return "usual";
    }
  }

  @Override
  public double getLatitude() {
    return lat;
  }

  @Override
  public double getLongitude() {
    return lon;
  }

  public String getStatusLabel() {
    return statusLabel;
  }

  public void setStatusLabel(String statusLabel) {
    this.statusLabel = statusLabel;
  }

  public String getDriverPhone() {
    return driverPhone;
  }

  public String getCarNumber() {
    return carNumber;
  }

  public double getRating() {
    return rating;
  }

  public String getFavouriteKind() {
    return favouriteKind;
  }

  public void setFavouriteKind(String favouriteKind) {
    this.favouriteKind = favouriteKind;
  }

  public double getDistance() {
    return distance;
  }

  @Override
  public String getTitle() {
    return GeoUtils.formatText(String.format("%s %s %s", carColor, carMark, carModel));
  }

  public String getFullTitle() {
    // When the plate is non-empty it is appended upper-cased in parentheses, e.g. number "ab12"
    // gives "<title> (AB12)"; null or "" returns the plain title.
    if (!TextUtils.isEmpty(carNumber)) {
      return String.format("%s (%s)", getTitle(), carNumber.toUpperCase());
    }
    return getTitle();
  }

  public String getFormattedRating() {
    return GeoUtils.formatRating(rating);
  }

  public boolean isRatingShown() {
    // Needs both the cached show-rating flag and a nonzero rating, so a real rating of exactly 0
    // is hidden too.
    return CrewCache.getInstance().isDriversRatingShown() && rating != 0;
  }

  @Override
  public boolean hasLocation() {
    // A point counts as located when either coordinate is nonzero; only (0, 0) means no location.
    return lat != 0 || lon != 0;
  }

  public boolean isFavourite() {
    return "favourite".equals(favouriteKind);
  }

  // Distance from the crew to the first address of the current order
  private double computeDistance() {
    OrderModel order = OrderManager.getInstance().getOrder();
    if (order == null) return 0;

    OrderAddress firstAddress = order.getFirstAddress();
    // Stricter than hasLocation: both crew coordinates and both address coordinates must be
    // nonzero, otherwise the distance stays 0, as it does when there is no current order.
    if (lat != 0 && lon != 0 && firstAddress != null
        && firstAddress.getLatitude() != 0 && firstAddress.getLongitude() != 0) {
      return GeoUtils.calculateDistance(lat, lon,
          firstAddress.getLatitude(), firstAddress.getLongitude());
    }
    return 0;
  }

  /**
   * With an active order, the icon follows the group whose id equals the order's priority; without
   * one, it follows the group currently selected in CrewGroupManager.
   */
  public static Drawable getCurrentVehicleClassIcon() {
    CrewGroup crewGroup;
    OrderModel order = OrderManager.getInstance().getOrder();
    if (order != null) {
      crewGroup = CrewGroupManager.getInstance().findCrewGroupById(order.getPriority());
    } else {
      crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
    }
    return getVehicleClassIcon(crewGroup);
  }

  @Override
  public int getStableId() {
    return crewId;
  }

  @Override
  public boolean equals(Object o) {
    // Two cars are equal when their crew ids match, regardless of position, state or car details.
    return o instanceof CrewCar && crewId == ((CrewCar) o).getStableId();
  }

  @Override
  public String toString() {
    return " Crew id: " + crewId + ", " + " mark: " + carMark + ", " + " model: " + carModel + ", " + " color: "
        + carColor + ", " + " number: " + carNumber;
  }
}
