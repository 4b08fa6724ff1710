/*
 * Wraps the package-named SharedPreferences file with typed put and get helpers for subclasses.
 * Every put commits synchronously before it returns.
 */
package kr.sylemex.btreader_common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Set;

public class BasePreferenceHelper
{
	private SharedPreferences mSharedPreferences;

	protected BasePreferenceHelper(Context context)
	{
		mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
	}

	private SharedPreferences.Editor editor()
	{
		return mSharedPreferences.edit();
	}

	protected void put(String label, String value)
	{
		editor().putString(label, value).commit();
	}

	protected String get(String label)
	{
		// Returns null when the key is absent.
		return mSharedPreferences.getString(label, null);
	}

	protected void put(String label, boolean value)
	{
		editor().putBoolean(label, value).commit();
	}

	protected boolean get(String label, boolean defaultValue)
	{
		return mSharedPreferences.getBoolean(label, defaultValue);
	}

	protected void put(String label, int value)
	{
		editor().putInt(label, value).commit();
	}

	protected int get(String label, int defaultValue)
	{
		return mSharedPreferences.getInt(label, defaultValue);
	}

	protected void put(String label, Set<String> set)
	{
		editor().putStringSet(label, set).commit();
	}

	protected Set<String> getStringSet(String label)
	{
		return mSharedPreferences.getStringSet(label, null);
	}

	/**
	 * Stores a list as a count under sCountLabel plus one string per element under sKeyLabel
	 * followed by its index, for example keys "k0" and "k1" for two items. When a shorter list is
	 * stored later, the extra old entries stay in the file but are never read, because
	 * getStringArray stops at the count.
	 */
	protected void put(String sKeyLabel, String sCountLabel, ArrayList<String> value)
	{
		editor().putInt(sCountLabel, value.size()).commit();
		for (int i = 0; i < value.size(); i++)
		{
			editor().putString(sKeyLabel + i, value.get(i)).commit();
		}
	}

	protected ArrayList<String> getStringArray(String sKeyLabel, String sCountLabel)
	{
		ArrayList<String> values = new ArrayList<String>();
		int count;
		count = mSharedPreferences.getInt(sCountLabel, 0);

		for (int i = 0; i < count; i++)
		{
			String id = (sKeyLabel + i);
			// A missing element reads as the string "false".
			values.add(mSharedPreferences.getString(id, "false"));
		}
		return values;
	}

	protected void remove(String key)
	{
		editor().remove(key).commit();
	}
}
