/*
 * Holds one address-history entry read from JSON: text fields, a use count, a last-use date, and
 * the nested SuggestItem that supplies coordinates, source and display text. Items rank by count
 * divided by the time since last use, and compareTo negates that comparison so sorting puts the
 * highest weight first. Missing required fields make the constructor throw, which the parser
 * catches.
 */
package ru.zenrenix.taxophone.provider.preferences.history.model;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.taxophone.provider.preferences.history.AddressHistoryParser;

public class AddressHistoryItem implements Comparable {
    private String value;
    private int count;
    private Date lastDate;
    private String entrance;
    private String apartment;
    private String comment;
    private SuggestItem suggestItem;

    public AddressHistoryItem(JsonObject item){
        value = AddressHistoryParser.getStringField("value", item);
        // JsonObject.get returns null for a missing "count", so this line throws and the entry is
        // rejected; the same holds for a missing suggest_item once SuggestItem's constructor runs.
        count = item.get("count").getAsInt();
        entrance = AddressHistoryParser.getStringField("entrance", item);
        apartment = AddressHistoryParser.getStringField("apartment", item);
        comment = AddressHistoryParser.getStringField("comment", item);
        JsonObject itemsToParse = item.getAsJsonObject("suggest_item");
        suggestItem = new SuggestItem(itemsToParse);

        // Only ParseException is caught: a date that does not match dd.MM.yyyy falls back to the
        // current time.
        try {
            SimpleDateFormat parser= new SimpleDateFormat("dd.MM.yyyy");
            lastDate = parser.parse(item.get("last_date").getAsString());
        } catch (ParseException e) {
            lastDate = new Date();
            e.printStackTrace();
        }
    }

    // Use count divided by the milliseconds passed since the last use
    private double calculateWeight(){
        if (lastDate == null)
            return 0;
        // Example: count 10 with 5000 ms elapsed gives 0.002; zero elapsed gives Infinity, or NaN
        // when count is also 0.
        double i = (new Date().getTime() - lastDate.getTime());
        return count/i;
    }

    public double getLatitude() {
        if (suggestItem != null )
            return suggestItem.getGeoPoint().getLatitude();
        return 0;
    }

    public int compareByWeight(AddressHistoryItem other) {
        // Example: weights 0.002 and 0.001 compare as 1, which is negated to -1, so the first item
        // sorts ahead.
        return -1 * Double.valueOf(calculateWeight()).compareTo(other.calculateWeight() );
    }

    public double getLongitude() {
        if (suggestItem != null )
            return suggestItem.getGeoPoint().getLongitude();
        return 0;
    }

    public String getSource() {
        if (suggestItem != null && suggestItem.isFromMap()){
            return "map";
        }
        return  "search";
    }

    @Override
    public int compareTo(Object another) {
        return compareByWeight((AddressHistoryItem) another);
    }

    public String getDisplayText() {
        if (suggestItem != null){
            return suggestItem.getDisplayName();
        }
        return "";
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public String getEntrance() {
        return entrance;
    }

}
