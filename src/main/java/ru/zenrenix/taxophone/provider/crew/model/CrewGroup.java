/*
 * One crew group from the crew_groups array. Each field is bound to a snake_case key by
 * @SerializedName and read through a getter.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import com.google.gson.annotations.SerializedName;

public class CrewGroup {


    /**
     * Package-private so that EmptyCrewGroup can set it. As an Integer, it is null when the "id"
     * key is absent.
     */
    @SerializedName("id")
    Integer groupId;

    /**
     * The empty-string defaults survive an absent key because Gson builds the object with its
     * no-arg constructor.
     */
    @SerializedName("name")
    private String name = "";

    @SerializedName("min_cost")
    private double minCost;

    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmText = "";

    @SerializedName("cars")
    private String cars = "";

    @SerializedName("crew_group_type")
    private String crewGroupType = "";

    @SerializedName("img_path")
    private String imgPath = "";

    public Integer getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmText() {
        return minCostForKmText;
    }

    public String getCars() {
        return cars;
    }

    public String getCrewGroupType() {
        return crewGroupType;
    }

    public String getImgPath() {
        return imgPath;
    }
}
