/*
 * Reapplies a saved selection to a freshly loaded config. It enables the first company whose tmKey
 * matches the stored "LastProgramKey". Then, within that company only, it marks as favorite the
 * first city whose name matches the stored "selectedCity".
 */
package ru.zenrenix.taxophone.provider.services.io;

import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.config.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class SelectionRestorer {

    public static void restoreSelection(ProviderConfig group) {
        if (group == null || group.getTmKeys() == null)
            return;

        String lastProgramKey = AppPreferences.getStringValue("LastProgramKey");
        Company restoredProgram = null;
        for (Company program : group.getTmKeys()) {
            if (program.getTmKey().equals(lastProgramKey)) {
                restoredProgram = program;
                restoredProgram.setEnabled(true);
                break;
            }
        }

        // A city is restored only when its company was restored; without a company match the
        // stored city name is ignored.
        if (restoredProgram == null || restoredProgram.getGeoObjects() == null)
            return;

        String selectedCity = AppPreferences.getStringValue("selectedCity");
        for (GeoObject city : restoredProgram.getGeoObjects()) {
            if (city.getName().equals(selectedCity)) {
                city.setFavorite(true);
                break;
            }
        }
    }

}
