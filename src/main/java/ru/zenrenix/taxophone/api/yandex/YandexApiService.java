package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Интерфейс запросов к сервисам Yandex
 */
public interface YandexApiService {
    /**
     * Прямое геокодирование через Yandex
     * @param url - адрес сервиса
     * @param geocode - адрес в текстовом виде
     * @param format - формат ответа
     */
    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url, @Query("geocode") String geocode, @Query("format") String format);

    /**
     * Геокодирование через Yandex с заданной областью поиска
     * @param url - адрес сервиса
     * @param geocode - адрес в текстовом виде или его координаты
     * @param ll - координаты центра поиска
     * @param spn - пара габаритов окна поиска
     * @param rspn - имеет смысл только с параметром spn, если он установлен, то поиск идет только в заданных габаритах окна
     * @param format - формат ответа
     */
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url, @Query("geocode") String geocode, @Query("ll") String ll, @Query("spn") String spn, @Query("rspn") String rspn, @Query("format") String format);

    /**
     * Поиск через Yandex Справочник
     * @param url - адрес сервиса
     * @param text - адрес в текстовом виде или его координаты
     * @param ll - координаты центра поиска
     * @param spn - пара габаритов окна поиска
     * @param rspn - имеет смысл только с параметром spn, если он установлен, то поиск идет только в заданных габаритах окна
     * @param results - количество выводимых результатов
     * @param lang - язык локализации данных
     * @param apikey - ключ для авторизации в api
     */
    @GET
    Call<JsonObject> geocodeWithYandexSpravochnik(@Url String url, @Query("text") String text, @Query("ll") String ll, @Query("spn") String spn, @Query("rspn") String rspn, @Query("results") String results, @Query("lang") String lang, @Query("apikey") String apikey);
}
