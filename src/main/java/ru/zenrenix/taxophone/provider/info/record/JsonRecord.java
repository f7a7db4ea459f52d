/*
 * Wraps a Gson object with an owner id and reads typed fields from it, turning a missing,
 * JSON-null or mistyped field into a default (null, 0, 0.0, false or an empty list) instead of an
 * exception. getWorkStatus reads the integer "work_status" through getInt and maps it to a
 * WorkStatus constant.
 */
package ru.zenrenix.taxophone.provider.info.record;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.sources.Validatable;

public class JsonRecord extends Validatable {
    public enum WorkStatus {
        Unknown(-1),
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosed(2),
        ServiceClosedForNonpayment(3),
        ServiceAbandonedApplication(4),
        Count(5);

        private final int code;

        WorkStatus(int workStatus) {
            code = workStatus;
        }

        /**
         * Searches the constants in order. A code that matches none maps to Ok, not Unknown: 7
         * gives Ok while -1 gives Unknown. Because getInt returns 0 for a missing field, an absent
         * "work_status" also gives Ok.
         */
        static public WorkStatus fromCode(int code) {
            for (WorkStatus workStatus : WorkStatus.values()) {
                if (workStatus.getCode() == code) {
                    return workStatus;
                }
            }
            return WorkStatus.Ok;
        }

        public int getCode() {
            return code;
        }
    }

    private long ownerId;
    /**
     * Kept as passed in. getJson returns this same object, so changes made through it are seen by
     * the getters.
     */
    private JsonObject json;

    public JsonRecord(long ownerId, JsonObject json) {
        this.ownerId = ownerId;
        this.json = json;

    }

    public String getString(String fieldName) {
        try {
            // A missing key makes get return null, and the NullPointerException is caught. A JSON
            // null or an object value throws UnsupportedOperationException, which is also caught.
            return json.get(fieldName).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            return null;
        }
    }

    public double getDouble(String fieldName) {
        try {
            // Also catches NumberFormatException, so a string like "abc" gives 0.0 while "2.5"
            // parses to 2.5.
            return json.get(fieldName).getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            return 0.0;
        }
    }

    public WorkStatus getWorkStatus() {
        return WorkStatus.fromCode(getInt("work_status"));
    }

    public int getInt(String fieldName) {
        try {
            return json.get(fieldName).getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            // 0 is also the missing-field value, so callers cannot tell a stored 0 from an absent
            // field.
            return 0;
        }
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getLong(String fieldName) {
        try {
            return json.get(fieldName).getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            return 0;
        }
    }

    public JsonObject getJson() {
        return json;
    }

    public boolean getBoolean(String fieldName) {
        // A string value is parsed as a boolean, so any text other than "true" in any case gives
        // false without throwing.
        try {
            return json.get(fieldName).getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            return false;
        }
    }

    public ArrayList<String> getStringList(String fieldName) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // An absent or non-array field gives an empty list. If an element fails to convert,
            // the loop stops and the elements added before it are kept.
            JsonArray j = json.get(fieldName).getAsJsonArray();
            for (JsonElement s : j) {
                list.add(s.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
        }
        return list;
    }
}
