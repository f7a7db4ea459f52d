/*
 * Stores the settings-dialog timestamp under the "SettingsDialogTimeout" preference key and reads
 * it back through getLongOrMinusOne.
 */
package ru.zenrenix.taxophone.provider.location.support;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class LocationTimeoutStorage {
	public static long getSettingsDialogTimeout(){
		return AppPreferences.getLongOrMinusOne("SettingsDialogTimeout");
	}

	public static void setSettingsDialogTimeout(long timestamp){
		AppPreferences.setLongValue("SettingsDialogTimeout", timestamp);
	}
}
