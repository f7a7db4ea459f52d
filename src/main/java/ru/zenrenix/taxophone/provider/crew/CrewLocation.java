/*
 * Gson-mapped snapshot of one crew's id, state and coordinates, which the CrewCar(CrewLocation)
 * constructor copies field by field.
 */
package ru.zenrenix.taxophone.provider.crew;

import com.google.gson.annotations.SerializedName;

public class CrewLocation {

  @SerializedName("crew_id")
  private int crewId;

  @SerializedName("state")
  private String state;

  @SerializedName("lat")
  private double lat;

  @SerializedName("lon")
  private double lon;

  public int getCrewId() {
    return crewId;
  }

  public String getState() {
    return state;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }
}
