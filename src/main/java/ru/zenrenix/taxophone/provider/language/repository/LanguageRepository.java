/*
 * Resolves, stores and applies the app's language. A choice is saved as a code or as the sentinel
 * "system". When read back, "system" or an empty value becomes the device language if it is in
 * supportedLanguages, and the defaultLocale resource otherwise. The resulting code is applied by
 * building a Context with a changed Configuration, which also sets the JVM default locale. Saving
 * also sends the choice to the server through LanguageSender.
 */
package ru.zenrenix.taxophone.provider.language.repository;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.language.model.Language;
import ru.zenrenix.taxophone.provider.language.model.LanguageComparator;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LanguageRepository {

	private Context wrapWithLocale(Context context, String languageCode){
		return applyLocaleToContext(context, languageCode);
	}

	/**
	 * Returns null for an empty code. The type is DEFAULT when the code equals the defaultLocale
	 * resource and USUAL otherwise.
	 */
	private Language createLanguage(String languageCode){
		if (TextUtils.isEmpty(languageCode))
			return null;
		Language.LanguageType languageType = resolveLanguageType(languageCode);
		return new Language(languageCode, languageType);
	}

	private static Context applyLocaleToContext(Context context, String languageCode){
		Locale newLocale = new Locale(languageCode);
		// Sets the process-wide default Locale as a side effect, beyond the returned Context.
		Locale.setDefault(newLocale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(newLocale);
		return context.createConfigurationContext(configuration);
	}

	private Language.LanguageType resolveLanguageType(String languageCode){
		Language.LanguageType languageType;
		if (languageCode.equals(getDefaultLocaleCode()))
			languageType = Language.LanguageType.DEFAULT;
		else
			languageType = Language.LanguageType.USUAL;
		return languageType;
	}

	private Language loadSelectedLanguage(){
		final String languageCode = AppPreferences.getStringValue("SelectedLanguageCode");
		// An empty or "system" value means following the device, so a SYSTEM-typed language is
		// built from the device code.
		if (TextUtils.isEmpty(languageCode) || "system".equals(languageCode))
			return createSystemLanguage();
		return createLanguage(languageCode);
	}

	private Language createSystemLanguage(){
		final String languageCode = getSystemLanguageCode();
		return new Language(languageCode, Language.LanguageType.SYSTEM);
	}

	private String getDefaultLocaleCode(){
		return TaxophoneApplication.getInstance().getApplicationContext().getString(R.string.defaultLocale);
	}

	private String getSystemLanguageCode(){
		return SystemLanguage.getSystemLanguage();
	}

	/*Список языков доступных в приложении*/
	public static final List<String> supportedLanguages = Arrays.asList(
			"ar", "az", "de", "en", "ky", "lt", "ru", "sr", "uk", "uz");

	public String getSelectedLanguageCode(Context context){
		String currentLang = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("SelectedLanguageCode", "");
		// Example: with "system" saved and device language "fr", which is not supported, the
		// result is the defaultLocale string; with device "de" it is "de".
		if ("system".equals(currentLang) || currentLang.equals("")){
			String systemLanguage = SystemLanguage.getSystemLanguage();
			if (supportedLanguages.contains(systemLanguage)){
				currentLang = systemLanguage;
			} else {
				currentLang = context.getString(R.string.defaultLocale);
			}
		}
		return currentLang;
	}

	public List<Language> getAvailableLanguages(){
		List<Language> availableLanguages = new ArrayList<>();

		/*Инициализация всех доступных языков*/
		for (String code: supportedLanguages){
			availableLanguages.add(createLanguage(code));
		}
		availableLanguages.add(createSystemLanguage());

		/*Сортировка языков*/
		Collections.sort(availableLanguages, new LanguageComparator());

		return availableLanguages;
	}

	public void saveLanguage(Language lang){
		final String languageCode = lang.getCode();
		// SYSTEM is saved as the sentinel, so the app keeps following the device even if the
		// device language changes later.
		final String code = lang.getType().equals(Language.LanguageType.SYSTEM) ? "system" : languageCode;
		AppPreferences.setStringValue("SelectedLanguageCode", code);
		// Applies the new language to the application. The returned Context is not kept, so the
		// lasting effect here is the new default Locale.
		wrapContext(TaxophoneApplication.getInstance());
		// The network call runs on an io thread and its outcome is only logged, on the main
		// thread. A failed send leaves the local save in place.
		LanguageSender.sendLanguage(lang)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						success -> AppLogger.getInstance().logMessage(getClass(), "Send locale options " + (success ? "success" : "failed")),
						throwable -> AppLogger.getInstance().logError(throwable));
	}

	public Context wrapContext(Context context){
		return wrapWithLocale(context, getSelectedLanguageCode(context));
	}

	public boolean isCurrentLanguage(Language language){
		Language currentLanguage = loadSelectedLanguage();
		if (currentLanguage != null){
			// A SYSTEM entry matches only another SYSTEM entry, even when the codes agree: with
			// "system" saved on a Russian device, the ordinary "ru" item is not current.
			if(currentLanguage.getType().equals(Language.LanguageType.SYSTEM) || language.getType().equals(Language.LanguageType.SYSTEM))
				return currentLanguage.getType().equals(Language.LanguageType.SYSTEM) && language.getType().equals(Language.LanguageType.SYSTEM);
			return currentLanguage.getCode().equals(language.getCode());
		}
		return false;
	}
}
