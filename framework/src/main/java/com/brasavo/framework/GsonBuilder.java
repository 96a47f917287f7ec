/*
 * Builds one shared Gson with fixed date handling: custom serializers and deserializers cover the
 * three java.sql types, while setDateFormat covers plain java.util.Date. The public adapter fields
 * can be registered on other Gson builders to get the same formats.
 */
package com.brasavo.framework;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 框架统一的Gson：java.util.Date 和 Timestamp 用 "yyyy-MM-dd HH:mm:ss"，
 * java.sql.Date 用 "yyyy-MM-dd"，Time 用 "HH:mm:ss"。
 */
public class GsonBuilder {

	/**
	 * A new SimpleDateFormat is created on each call because that class is not thread-safe and
	 * these adapters are shared.
	 */
	public static final JsonSerializer<Time> sqlTimeJsonSerializer = (src, type, ctx) -> new JsonPrimitive(
			new SimpleDateFormat("HH:mm:ss").format(src));

	public static final JsonSerializer<java.sql.Date> sqlDateJsonSerializer = (src, type, ctx) -> new JsonPrimitive(
			new SimpleDateFormat("yyyy-MM-dd").format(src));

	public static final JsonSerializer<Timestamp> sqlTimestampJsonSerializer = (src, type, ctx) -> new JsonPrimitive(
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(src));

	public static final JsonDeserializer<Time> sqlTimeJsonDeserializer = (json, type, ctx) -> {
		String s = json.getAsString();
		// An empty JSON string becomes null instead of a parse error; any other text goes through
		// parse.
		return s.length() == 0 ? null : new Time(parse("HH:mm:ss", s));
	};

	public static final JsonDeserializer<java.sql.Date> sqlDateJsonDeserializer = (json, type, ctx) -> {
		String s = json.getAsString();
		return s.length() == 0 ? null : new java.sql.Date(parse("yyyy-MM-dd", s));
	};

	public static final JsonDeserializer<Timestamp> sqlTimestampJsonDeserializer = (json, type, ctx) -> {
		String s = json.getAsString();
		return s.length() == 0 ? null : new Timestamp(parse("yyyy-MM-dd HH:mm:ss", s));
	};

	private static final Gson gson = new com.google.gson.GsonBuilder()
			.registerTypeAdapter(Time.class, sqlTimeJsonSerializer)
			.registerTypeAdapter(java.sql.Date.class, sqlDateJsonSerializer)
			.registerTypeAdapter(Timestamp.class, sqlTimestampJsonSerializer)
			.registerTypeAdapter(Time.class, sqlTimeJsonDeserializer)
			.registerTypeAdapter(java.sql.Date.class, sqlDateJsonDeserializer)
			.registerTypeAdapter(Timestamp.class, sqlTimestampJsonDeserializer)
			.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * @return 共用的Gson（线程安全）。
	 */
	public static Gson create() {
		return gson;
	}

	/**
	 * The pattern is tried first, and SimpleDateFormat.parse may stop before the end of the text,
	 * so characters after a match are ignored. Text the pattern rejects but Long.parseLong accepts
	 * is taken as milliseconds since the epoch; anything else raises JsonParseException carrying
	 * the original ParseException.
	 */
	private static long parse(String pattern, String s) {
		try {
			return new SimpleDateFormat(pattern).parse(s).getTime();
		} catch (ParseException e) {
			// also accept milliseconds since the epoch
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException ex) {
				throw new com.google.gson.JsonParseException(e.getMessage(), e);
			}
		}
	}
}
