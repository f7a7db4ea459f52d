/*
 * Static helpers that split free-form address text into city, street and house parts, using the
 * available cities from ServicesManager and an ignored-word list from app resources. parseAddress
 * cleans the text in a fixed order: punctuation becomes spaces, digits are split from the letters
 * before them, a leading number is split from the text after it, and ignored words are dropped. It
 * then tokenizes the text. The first token made of digits ends the scan as the house number, a
 * token equal to an available city becomes the city, and anything else is appended to the street.
 * In AddressText the city is kept in street, the street in house and the house number in locality,
 * as the closing log shows.
 */
package ru.zenrenix.taxophone.provider.address.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.info.model.AddressText;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;

/**
 * Парсер адреса.
 */
public class AddressParser {

    /**
     * word is treated as a regular expression and every match is removed, then each "()" left
     * empty is removed; e.g. stripWord("Ленина (ул)", "ул") gives "Ленина ". A null or empty word
     * returns source unchanged.
     */
    static String stripWord(String source, String word) {
        if (TextUtils.isEmpty(word)) {
            return source;
        }
        return source.replaceAll(word, "").replaceAll("\\(\\)", "");
    }

    static public AddressText parseAddress(String rawAddress) {
        AddressText addressText = new AddressText();

        if (rawAddress == null) {
            return addressText;
        }

        // Trace, assuming no ignored word matches: "8а Собинская" becomes "8 а Собинская" after
        // separateLeadingNumber, and splitTokens then turns it into the tokens "8*а" and
        // "Собинская".
        String preprocessedAddress = rawAddress;
        preprocessedAddress = replaceNonAlphanumeric(preprocessedAddress);
        preprocessedAddress = separateDigits(preprocessedAddress);
        preprocessedAddress = separateLeadingNumber(preprocessedAddress);
        preprocessedAddress = removeIgnoredWords(preprocessedAddress);
        String[] fields = splitTokens(preprocessedAddress);

        for (String f : fields) {
            // A comma followed by a space becomes two spaces, and splitting on them leaves empty
            // tokens, which are skipped here.
            if (f.isEmpty()) {
                continue;
            }
            // A whole token of digits with at most one trailing letter, such as "8" or "8а", is
            // the house number. It is stored in the locality field, and the break drops every
            // token after it.
            Pattern patternDigits = Pattern.compile("[0-9]+[A-Za-zа-яА-Я]?");
            Matcher matcherDigits = patternDigits.matcher(f);
            boolean matchResultDigits = matcherDigits.matches();
            if (matchResultDigits) {
                // Если мы нашли цифру,
                // то считаем что это номер дома, а все, что до неё, это улица
                addressText.setLocality(f.replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                break;
            } else {
                String regexString="";
                // Available city names are joined with "|" into one pattern that must match the
                // whole upper-cased token, so "ярославль" matches a city named "Ярославль".
                List<GeoObject> avail_cities = ServicesManager.getInstance().getAvailableCities(true);
                for (GeoObject geoObject : avail_cities) {
                    regexString = regexString + geoObject.getName() + "|";
                }
                // With no available cities regexString is empty and the pattern matches no token.
                String regexString2=regexString.isEmpty() ? "" : regexString.substring(0, regexString.length()-1);
                Pattern patternCityName = Pattern.compile(regexString2.toUpperCase());
                Matcher matcherCityName = patternCityName.matcher(f.toUpperCase());
                boolean matchResultCityName = matcherCityName.matches();
                // Проверяем, не название ли это города
                if (matchResultCityName) {
                    addressText.setStreet(f.replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                } else {
                    // Иначе считаем токен частью улицы
                    Pattern patternAsterisk = Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]+");
                    // Only splitTokens can produce an asterisk, because replaceNonAlphanumeric has
                    // already turned any typed one into a space. The asterisk goes back to a space
                    // and the result replaces whatever the house field held.
                    Matcher matcherPattern = patternAsterisk.matcher(f);
                    boolean matchResult = matcherPattern.matches();
                    if (matchResult) {
                        f = f.replace("*", " ");
                    } else if (addressText.getHouse() != null) {
                        // Street words build up in the house field in order, e.g. "Большая" then
                        // "Октябрьская" gives "Большая Октябрьская".
                        f = addressText.getHouse() + " " + f;
                    }
                    addressText.setHouse(f);
                }
            }
        }

        // Если найден только номер без улицы, переносим его в улицу
        if (!TextUtils.isEmpty(addressText.getLocality()) && TextUtils.isEmpty(addressText.getHouse())) {
            // E.g. the input "15" alone leaves locality "15" and no street, so "15" moves into the
            // house field and locality is cleared.
            String streetName = addressText.getLocality();
            addressText.setHouse(streetName);
            addressText.setLocality(null);
        }

        // Если город не определился, подставляем активный город
        GeoObject city = ServicesManager.getInstance().getActiveCity();
        // A city found among the tokens is kept; the active city fills the field only when none
        // was found.
        if (addressText.getStreet() == null && city != null) {
            addressText.setStreet(city.getName());
        }

        AppLogger.getInstance().logDetailedMessage(AddressParser.class,
                "УМНЫЙ ПОИСК",
                "Строка разобрана по токенам, результат: " +
                "город " + addressText.getStreet() + ", " +
                "улица " + addressText.getHouse() + ", " +
                "дом " + addressText.getLocality());

        return addressText;
    }

    /*
    * парсим строку, ищем в ней город
    * "Ярославль, улица Собинская, 8*а, подъезд 2" - return "Ярославль"
    * */
    static public String findCityName(String rawAddress) {
        // rawAddress must not be null. Available cities are tried before priority cities, so a
        // name in both lists is returned from the first loop, with its stored spelling.
        List<GeoObject> avail_cities = ServicesManager.getInstance().getAvailableCities(true);
        ArrayList<String> priority_cities = SearchSettings.getPriorityCityList();

        // сначала ищем среди доступных городов
        for (GeoObject geoObject : avail_cities) {
            // A name matches when it is preceded by a space and followed by a comma, followed by
            // ", ", preceded by ", ", or equal to the whole text ignoring case; e.g. "Ярославль,
            // улица Собинская" matches through "ЯРОСЛАВЛЬ, ".
            if (rawAddress.toUpperCase().contains(" " + geoObject.getName().toUpperCase() + ",") ||
                    rawAddress.toUpperCase().contains(geoObject.getName().toUpperCase() + ", ") ||
                    rawAddress.toUpperCase().contains(", " + geoObject.getName().toUpperCase()) ||
                    rawAddress.toUpperCase().equalsIgnoreCase(geoObject.getName().toUpperCase()))
            {
                return geoObject.getName();
            }
        }

        // затем среди приоритетных городов
        for (String geoTown : priority_cities) {
            if (rawAddress.toUpperCase().contains(" " + geoTown.toUpperCase() + ",") ||
                    rawAddress.toUpperCase().contains(geoTown.toUpperCase() + ", ") ||
                    rawAddress.toUpperCase().contains(", " + geoTown.toUpperCase()) ||
                    rawAddress.toUpperCase().equalsIgnoreCase(geoTown.toUpperCase()))
            {
                return geoTown;
            }
        }

        return null;
    }

    /**
     * Returns the first space-separated word after the first comma, using the same clean-up as
     * parseAddress except separateLeadingNumber. Null input or text without a comma gives null.
     */
    static public String extractStreet(String rawAddress) {
        if (rawAddress != null) {
            int indexOfComma = rawAddress.indexOf(",");
            if (indexOfComma != -1) {
                String house = rawAddress.substring(indexOfComma + 1, rawAddress.length());
                String preprocessedAddress = house;
                preprocessedAddress = replaceNonAlphanumeric(preprocessedAddress);
                preprocessedAddress = separateDigits(preprocessedAddress);
                preprocessedAddress = removeIgnoredWords(preprocessedAddress);
                return preprocessedAddress.split(" ")[0].trim();
            }
        }
        return null;
    }

    /**
     * Returns the text between the first "(" and the next bracket of either kind, e.g. "Ленина
     * (Центр)" gives "Центр". Text with no "(", or with nothing after it as in "Ленина ()", gives
     * an empty string.
     */
    static String extractParenthesized(String source) {
        String result = "";

        if (source.contains("(")) {
            String[] currentStreetParts = source.split("[\\(\\)]");
            if (currentStreetParts.length > 1) {
                result = currentStreetParts[1];
            }
        }

        return result;
    }

    /**
     * Replaces each character that is neither a letter nor a digit with a space and keeps the
     * length, so "Ленина,5" becomes "Ленина 5".
     */
    private static String replaceNonAlphanumeric(String preprocessedAddress) {
        StringBuilder s = new StringBuilder(preprocessedAddress);
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                s.replace(i, i + 1, " ");
            }
        }
        return s.toString();
    }

    private static String removeIgnoredWords(String preprocessedAddress) {
        String[] ignoredWords = TaxophoneApplication.getInstance().getResources().getStringArray(R.array.ignoredWords);
        if (ignoredWords.length > 0) {
            for (String word : ignoredWords) {
                // Each entry is a case-insensitive regular expression. Entries that start with "-"
                // are removed wherever they occur, with the dash as part of the pattern. Other
                // entries are removed only as separate words: each is replaced by one space and
                // the result is trimmed, e.g. "ул" turns "ул Ленина 5" into "Ленина 5".
                if (word.startsWith("-")) {
                    // Ищем конкретную подстроку
                    preprocessedAddress = preprocessedAddress.replaceAll("(?i)" + word, "");
                } else {
                    // Ищем подстроку, которая стоит отдельно
                    preprocessedAddress = preprocessedAddress.replaceAll("( |^)(?i)" + word + "( |$)", " ").trim();
                }
            }
        }
        return preprocessedAddress;
    }

    private static String separateDigits(String preprocessedAddress) {
        //Отделяем пробелом цифру от стоящей перед ней не-цифры, если между ними нет пробела. Например "Д736" превратится в "Д 736"
        StringBuilder s = new StringBuilder(preprocessedAddress);
        // The loop starts at 1 because the first character has no predecessor. After an insert the
        // digit moves to i+1 and follows a space, so each run of digits gets at most one space,
        // and "736Д" is left alone.
        for (int i = 1; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                if (s.charAt(i - 1) != ' ' && !Character.isDigit(s.charAt(i - 1))) {
                    s.insert(i, ' ');
                }
            }
        }
        return s.toString();
    }

    // Отделяем пробелом начальные цифры от следующего за ними текста, например "736Д" -> "736 Д"
    private static String separateLeadingNumber(String preprocessedAddress) {
        StringBuilder s = new StringBuilder(preprocessedAddress);
        boolean spotted = false;
        int pos = 0;
        // Skips leading digits and spaces; a space is inserted before the first other character
        // unless a space already precedes it, e.g. "736Д" gives "736 Д".
        while (!spotted && pos < s.length()) {
            if (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == ' ') {
                pos++;
            } else {
                spotted = true;
            }
        }
        if ((pos > 0) && (pos < s.length()) && (s.charAt(pos - 1) != ' ')) {
            s.insert(pos, ' ');
        }
        return s.toString();
    }

    /**
     * Разбивает строку на токены по пробелам. Если первые два токена образуют подстроку вида
     * <цифры><пробел><буквы>, пробел в ней заменяется на '*', и она остаётся одним токеном
     *
     * @param preprocessedAddress адрес, разделенный пробелами
     * @return разложенный на токены адрес
     */
    private static String[] splitTokens(String preprocessedAddress) {
        // Only i = 0 is examined, since both branches break. replace rewrites every occurrence of
        // the pair, e.g. "8 а Собинская" gives ["8*а", "Собинская"], and a single token is
        // returned as split.
        String fields[] = preprocessedAddress.split(" ");
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                continue;
            }
            if (i < fields.length - 1) {
                String fullFiled = fields[i] + " " + fields[i + 1];
                Pattern patternDigits = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");
                Matcher matcherDigits = patternDigits.matcher(fullFiled);
                boolean matchResultDigits = matcherDigits.matches();
                if (matchResultDigits) {
                    preprocessedAddress = preprocessedAddress.replace(fullFiled, fullFiled.replace(" ", "*"));
                    fields = preprocessedAddress.split(" ");
                    break;
                }
                break;
            }
        }
        return fields;
    }

}
