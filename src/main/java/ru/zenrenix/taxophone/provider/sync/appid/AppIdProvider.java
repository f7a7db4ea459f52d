/*
 * Returns a per-install id kept in AppPreferences. When the stored value is missing or empty, a
 * random UUID string is generated and saved first, so later calls return that same value.
 */
package ru.zenrenix.taxophone.provider.sync.appid;

import android.text.TextUtils;

import java.util.UUID;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class AppIdProvider {
	public static String getAppId() {
		String appId = AppPreferences.getStringValue(
				PrefsConst.APP_ID
		);

		if (TextUtils.isEmpty(appId)) {
			appId = generateUuid();
			saveAppId(appId);
		}

		return appId;
	}

	private static void saveAppId(String value) {
		AppPreferences.setStringValue(PrefsConst.APP_ID, value);
	}

	private static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	private class PrefsConst {
		public static final String APP_ID = "AppId";
	}
}
