/*
 * Plain Gson body for an order request: each public field is written under its SerializedName key,
 * and the class holds no logic or validation, so callers must fill every field themselves.
 */
package ru.zenrenix.taxophone.provider.crew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order.address.OrderAddress;

public class OrderRequest {

  @SerializedName("requirements")
  public List<Long> requirements;

  @SerializedName("comment")
  public String comment;

  @SerializedName("addresses")
  public List<OrderAddress> addresses;

  @SerializedName("crew_group")
  public int crewGroup;

  @SerializedName("source_time")
  public String sourceTime;

  @SerializedName("source_time_is_now")
  public boolean sourceTimeIsNow;
}
