/*
 * Wraps one shared Gson instance that converts between JSON text and objects or lists.
 */
package com.evnorex.smartbaby.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON与对象之间的转换（Gson）。
 */
public class JsonUtils {

	/**
	 * All callers share this one instance; Gson is thread-safe, so concurrent calls need no
	 * locking.
	 */
	private static final Gson gson = new Gson();

	/**
	 * JSON对象转成实体。
	 *
	 * @return 实体；json为null或空时为null
	 * @throws JsonParseException JSON格式不对时
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}

	/**
	 * JSON数组转成实体列表，如 fromJsonArray(s, new TypeToken&lt;List&lt;Child&gt;&gt;() {})。
	 *
	 * @return 列表；json为null、空或格式不对时为null
	 */
	public static <T> List<T> fromJsonArray(String json, TypeToken<List<T>> typeToken) {
		try {
			return gson.fromJson(json, typeToken.getType());
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * 对象转成JSON。
	 */
	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * 列表转成JSON数组。
	 */
	public static String list2Json(List<?> list) {
		return gson.toJson(list);
	}
}
