package ru.zenrenix.taxophone.api.yandex;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Класс формирования запросов к Yandex и обработки результатов
 */
public class YandexGeocodeClient {

    private static YandexGeocodeClient instance;
    private YandexApiService service;

    /**
     * Получение объекта обработки запроса к Yandex
     * @return - объект обработки запроса
     */
    public static YandexGeocodeClient getInstance() {
        // Not synchronized: concurrent first calls may build two clients, and the last assignment
        // wins.
        if (instance == null) {
            instance = new YandexGeocodeClient();
            instance.initService();
        }
        return instance;
    }

    /**
     * Инициализация клиента Retrofit для выполнения запросов http
     */
    private void initService() {
        // 5000 ms timeout on the builder's first setting.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://geocode-maps.yandex.ru/1.x/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.service = retrofit.create(YandexApiService.class);
    }

    /**
     * Прямое геокодирование заданной строки с адресом
     * @param address - строка с адресом
     * @return ответ от Yandex или null при ошибке
     */
    public Response<JsonObject> forwardGeocode(String address) {
        if (service != null) {
            // The full URL is passed per call via @Url, matching the Retrofit base URL.
            String baseUrl = "https://geocode-maps.yandex.ru/1.x/";
            Call<JsonObject> geocodeCall = service.forwardGeocodeWithYandex(baseUrl, address, "json");

            AppLogger.getInstance().logRequest(geocodeCall.request(), "yandex api");

            Response<JsonObject> response;
            try {
                response = geocodeCall.execute();
                AppLogger.getInstance().logResponse(response, "yandex api");
            } catch (Exception e) {
                AppLogger.getInstance().logError(e);
                return null;
            }

            return response;
        } else {
            return null;
        }
    }

    /**
     * Геокодирование заданной строки только в пределах окна поиска
     * @param address - строка с адресом или координатами
     * @param ll - координаты центра поиска
     * @param spn - пара габаритов окна поиска
     * @return ответ от Yandex или null при ошибке
     */
    public Response<JsonObject> reverseGeocode(String address, String ll, String spn) {
        if (service != null) {
            String baseUrl = "https://geocode-maps.yandex.ru/1.x/";
            // rspn "1" limits results to the ll/spn window.
            Call<JsonObject> geocodeCall = service.reverseGeocodeWithYandex(baseUrl, address, ll, spn, "1", "json");

            AppLogger.getInstance().logRequest(geocodeCall.request(), "yandex api");

            Response<JsonObject> response;
            try {
                response = geocodeCall.execute();
                AppLogger.getInstance().logResponse(response, "yandex api");
            } catch (Exception e) {
                AppLogger.getInstance().logError(e);
                return null;
            }

            return response;
        } else {
            return null;
        }
    }
}
