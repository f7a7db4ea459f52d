/*
 * Holds a language code and whether it stands for the device language, the app default or an
 * ordinary choice.
 */
package ru.zenrenix.taxophone.provider.language.model;

public class Language {

	public enum LanguageType{
		SYSTEM, DEFAULT, USUAL
	}

	private String code = "";
	private LanguageType type;

	public Language(String languageCode, LanguageType type){
		this.code = languageCode;
		this.type = type;
	}

	public String getCode(){
		return code;
	}

	public LanguageType getType(){
		return type;
	}
}
