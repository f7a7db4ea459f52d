/*
 * Gson fills these fields from the crew JSON by the keys in the annotations, and the getters only
 * read them back. Nothing here writes or checks a value.
 */
package ru.zenrenix.taxophone.provider.order.dto;

import com.google.gson.annotations.SerializedName;

public class CrewInfo {

    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_phone")
    private String driverPhone;

    /**
     * lat and lon are primitives, so a missing key leaves 0.0 rather than null, and a crew sent
     * without coordinates reads as the point 0,0.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    /**
     * A missing "rating" key gives 0, the same as a real zero rating.
     */
    @SerializedName("rating")
    private float rating;

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public float getRating() {
        return rating;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
