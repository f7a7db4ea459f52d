/*
 * Writes the chosen city name and company key to AppPreferences under "selectedCity" and
 * "LastProgramKey", the keys SelectionRestorer reads back. A static GeoDetails remembers the last
 * values written, so saving an unchanged value skips the preference write.
 */
package ru.zenrenix.taxophone.provider.services.io;

import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoDetails;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class SelectionStore {

    /**
     * Shared by all calls; it reflects only what this class has written during the current
     * process.
     */
    private static GeoDetails preferences = new GeoDetails();

    /**
     * A null city or a city without a name clears both the stored and the cached name.
     */
    public static void saveCity(GeoObject city) {
        if (city != null && city.getName() != null) {
            String buffName = city.getName();
            if (!buffName.equals(preferences.getName())) {
                AppPreferences.setStringValue("selectedCity", buffName);
                preferences.setName(buffName);
            }
        } else {
            AppPreferences.setStringValue("selectedCity", null);
            preferences.setName(null);
        }
    }

    public static void saveProgram(Company program) {
        if (program != null) {
            String buffKey = program.getTmKey();
            if (buffKey != null) {
                if (!buffKey.equals(preferences.getCode())) {
                    AppPreferences.setStringValue("LastProgramKey", buffKey);
                    preferences.setCode(buffKey);
                }
                return;
            }
        }
        // Reached for a null program or a null tmKey, and clears the stored key.
        AppPreferences.setStringValue("LastProgramKey", null);
        preferences.setCode(null);
    }

}
