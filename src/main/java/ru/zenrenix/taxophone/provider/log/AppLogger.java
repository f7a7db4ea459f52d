/*
 * Provides one lazily created logger instance with null-safe formatting helpers and entry points
 * for logging requests, responses, messages and errors.
 */
package ru.zenrenix.taxophone.provider.log;

import okhttp3.Request;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Response;

public class AppLogger {

	private static AppLogger instance;

	public static AppLogger getInstance() {
		if (instance == null)
			instance = new AppLogger();
		return instance;
	}

	public String formatValue(Object obj){
		// Both helpers return the text "null" for null input instead of throwing; for example,
		// formatListSize of a three-item list gives "3".
		return obj == null ? "null" : obj.toString();
	}

	public String formatListSize(List<?> list){
		return list == null ? "null" : String.valueOf(list.size());
	}

	public void logRequest(Request request, String message){

	}

	public void logMessage(Class<?> clazz, String message){

	}

	public void logError(Throwable error){

	}

	public void logResponse(Response<JsonObject> response, String type) {

	}

	public void logDetailedMessage(Class<?> clazz, String prefix, String message){

	}

	public void logMessage(Class<?> clazz, String prefix, String message){
		logDetailedMessage(clazz, prefix, message);
	}

	public void flush() {

	}
}
