/*
 * Converts values of type T to and from org.json objects; either direction may throw
 * JSONException.
 */
package ru.daltano.rreader.util.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONReaderWriter<T> {

	T fromJson(JSONObject json) throws JSONException;

	JSONObject toJson(T t) throws JSONException;
}
