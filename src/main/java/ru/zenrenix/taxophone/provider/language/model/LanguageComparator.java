/*
 * Sorts languages with the device-language entry first, then the app default, then ordinary
 * languages alphabetically by code, and Arabic last.
 */
package ru.zenrenix.taxophone.provider.language.model;

import java.util.Comparator;

public class LanguageComparator implements Comparator<Language> {
	private int getSortOrder(Language lang){
		int order = 0;
		final Language.LanguageType type = lang.getType();
		switch (type){
			case SYSTEM: {
				order = 0;
				break;
			}
			case DEFAULT: {
				order = 1;
				break;
			}
			case USUAL: {
				order = 2;
				// Arabic goes after all other usual languages
				if (lang.getCode().equals("ar"))
					order = 3;
				break;
			}
		}
		return order;
	}

	public int compareLanguages(Language lang1, Language lang2){
		Integer priority1 = getSortOrder(lang1);
		Integer priority2 = getSortOrder(lang2);
		// Only two ordinary non-Arabic languages are compared by code, so "de" vs "en" gives a
		// negative result; "ar" (order 3) vs "en" (order 2) puts Arabic after.
		if (priority1 == 2 && priority2 == 2){
			final String code1 = lang1.getCode();
			final String code2 = lang2.getCode();
			return code1.compareTo(code2);
		} else {
			return priority1.compareTo(priority2);
		}
	}

	@Override
	public int compare(Language lang1, Language lang2) {
		return compareLanguages(lang1, lang2);
	}
}
