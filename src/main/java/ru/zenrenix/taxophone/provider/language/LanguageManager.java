/*
 * Gives the app one shared entry point to language settings, passing most calls to a single static
 * LanguageRepository. Screens read the list of languages, check which one is selected and save a
 * choice, and wrapContext applies the saved language to a given Context. The device language and
 * the current locale are read directly instead of through the repository.
 */
package ru.zenrenix.taxophone.provider.language;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.language.model.Language;
import ru.zenrenix.taxophone.provider.language.repository.LanguageRepository;
import ru.zenrenix.taxophone.provider.language.repository.SystemLanguage;

import rx.Observable;

public class LanguageManager {

	private static LanguageRepository repository = new LanguageRepository();
	private static LanguageManager instance;

	public static LanguageManager getInstance(){
		if (instance == null){
			synchronized (LanguageManager.class){
				if (instance == null)
					instance = new LanguageManager();
			}
		}
		return instance;
	}

	public Observable<List<Language>> observeLanguages(){
		// defer builds the list again for each subscriber, so each list follows the defaultLocale
		// resource as it is at that moment.
		return Observable.defer(() -> Observable.just(repository.getAvailableLanguages()));
	}

	public boolean isCurrentLanguage(Language language){
		return repository.isCurrentLanguage(language);
	}

	public boolean isSystemLanguageUnsupported(){
		final String systemLanguage = SystemLanguage.getSystemLanguage();
		return !LanguageRepository.supportedLanguages.contains(systemLanguage);
	}

	public Locale getCurrentLocale(){
		return TaxophoneApplication.getInstance().getResources().getConfiguration().locale;
	}

	public void setLanguage(Language language){
		repository.saveLanguage(language);
	}

	public Context wrapContext(Context context){
		return repository.wrapContext(context);
	}

	public String getSavedLanguageCode(Context context){
		return repository.getSelectedLanguageCode(context);
	}
}
