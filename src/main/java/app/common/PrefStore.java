package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: one SharedPreferences file for all accessors. The file is opened on first
 * use, so a PrefStore may be made before its Context is ready (a field initialiser of an Activity).
 */
public class PrefStore {
	private static final String FILE_NAME = "powerapp_pref";

	private final Context context;
	private SharedPreferences prefs;

	public PrefStore(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		// The file is opened on the first read or write, not in the constructor, which the class
		// comment relies on.
		if (prefs == null) {
			prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * get and put are aliases of getString and putString and use the same keys.
	 */
	public String get(String key, String def) {
		return getString(key, def);
	}

	/** A null value removes the key. */
	public void put(String key, String value) {
		putString(key, value);
	}

	public String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public void putString(String key, String value) {
		// putString(key, null) removes the key
		prefs().edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public void putBoolean(String key, boolean value) {
		// apply() writes to disk in the background; a read right after sees the new value, but a
		// crash before the write lands can lose it.
		prefs().edit().putBoolean(key, value).apply();
	}

	public int getInt(String key, int def) {
		// Reading a key stored by putString with getInt throws ClassCastException.
		return prefs().getInt(key, def);
	}

	public void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}
}
