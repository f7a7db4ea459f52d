/*
 * Reads the language code from the device-wide configuration, whatever locale the app has applied
 * to itself.
 */
package ru.zenrenix.taxophone.provider.language.repository;

import android.content.res.Resources;

public class SystemLanguage {
	public static String getSystemLanguage(){
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
}
