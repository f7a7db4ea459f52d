/*
 * Static accessors that read named server options from the InfoRepository singleton on every call,
 * so they reflect whatever record is loaded at that moment. With no record loaded, the boolean
 * flags return false and the text getters return null.
 */
package ru.zenrenix.taxophone.provider.settings.features;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class FeatureFlags {

  /**
   * Every flag is off by default: a missing record yields false, so these features stay disabled
   * until options load.
   */
  public static boolean allowChooseCrew() {
    return InfoRepository.getInstance().getBoolean("allow_choose_crew");
  }

  public static boolean showCarsOnSelectionScreen() {
    return InfoRepository.getInstance().getBoolean("show_cars_on_selection_screen");
  }

  public static boolean collapseVehicleList() {
    return InfoRepository.getInstance().getBoolean("collapse_vehicle_list");
  }

  public static boolean carPhotoAllowed() {
    return InfoRepository.getInstance().getBoolean("car_photo_allowed");
  }

  public static boolean showDriversRating() {
    return InfoRepository.getInstance().getBoolean("show_drivers_rating");
  }

  public static boolean allowAddDriversToBlacklist() {
    return InfoRepository.getInstance().getBoolean("allow_add_drivers_to_blacklist");
  }

  public static boolean allowAddDriversToFavorites() {
    return InfoRepository.getInstance().getBoolean("allow_add_drivers_to_favorites");
  }

  /**
   * The texts are read fresh on each call and are not cached here, so a new record changes them
   * immediately.
   */
  public static String getAddDriverToFavoritesText() {
    return InfoRepository.getInstance().getString("add_driver_to_favorites_text");
  }

  public static String getPositiveFeedbackText() {
    return InfoRepository.getInstance().getString("positive_feedback_text");
  }

  public static String getNegativeFeedbackText() {
    return InfoRepository.getInstance().getString("negative_feedback_text");
  }
}
