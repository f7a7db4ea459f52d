/*
 * Sends the chosen language code to the server as app options and reports whether the server
 * accepted it. The request runs synchronously inside the Single, so the scheduler it is subscribed
 * on decides the thread.
 */
package ru.zenrenix.taxophone.provider.language.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.language.model.Language;
import ru.zenrenix.taxophone.provider.log.AppLogger;

class LanguageSender {
	public static Single<Boolean> sendLanguage(Language lang){
		return Single.create(
				(SingleSubscriber<? super Boolean> subscriber) -> {
					String appId = DataSyncManager.getInstance().getAppId();
					// For a SYSTEM entry the device's actual code is sent, not the "system"
					// sentinel.
					JsonObject payload = buildLanguageBody(lang);
					Response<JsonObject> response = TaxophoneApiClient.getInstance().setOptions(appId, payload);
					if (response != null && response.isSuccessful()){
						JsonObject body = response.body();
						try {
							if (body == null){
								subscriber.onSuccess(false);
								return;
							}
							// Success needs the body's "code" field to equal 0. A
							// JsonParseException or IllegalStateException raised while reading it
							// is logged and passed to onError.
							if (body.get("code").getAsInt() == 0)
								subscriber.onSuccess(true);
						} catch(JsonParseException | IllegalStateException e){
							AppLogger.getInstance().logError(e);
							subscriber.onError(e);
						}
					}
					// Unsuccessful or null responses end here with false.
					subscriber.onSuccess(false);
				});
	}

	private static JsonObject buildLanguageBody(Language lang){
		JsonPrimitive languageParam = new JsonPrimitive(lang.getCode());
		JsonObject optionsObject = new JsonObject();
		optionsObject.add("language", languageParam);
		JsonObject body = new JsonObject();
		body.add("options", optionsObject);
		return body;
	}
}
