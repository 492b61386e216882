/*
 * Saves any value as its String.valueOf text in one private preferences file and reads it back as
 * a string.
 */
package qualevan.cordova.plugin;

import android.content.Context;

/**
 * 存取 SharedPreferences 中的字符串
 */
public class SPUtils {
	private static final String FILE_NAME = "qualevan";

	public static void put(Context context, String key, Object value) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, String.valueOf(value)).apply();
	}

	/**
	 * defaultValue is cast to String, so a non-String default throws ClassCastException.
	 */
	public static Object get(Context context, String key, Object defaultValue) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getString(key, (String) defaultValue);
	}
}
