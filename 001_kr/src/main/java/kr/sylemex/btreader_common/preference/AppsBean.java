/*
 * Holds one app entry, a check value and a package name, and converts it to and from a JSON object
 * stored in preferences. Both fields start as "" and are never set to null.
 */
package kr.sylemex.btreader_common.preference;

import org.json.JSONObject;

public class AppsBean
{
	private static final String APP_CHECKED = "app_name";
	private static final String PACKAGE_NAME = "package_name";

	private String misCheck = "";
	private String mPackageName = "";

	public AppsBean(String json)
	{
		try
		{
			JSONObject jobj = new JSONObject(json);
			String isCheck = jobj.getString(APP_CHECKED);
			// Both keys are read before either field is assigned. A bad string or a missing key
			// therefore prints the error and leaves both fields "".
			String packageName = jobj.getString(PACKAGE_NAME);

			if (isCheck != null)
			{
				misCheck = isCheck;
			}
			if (packageName != null)
			{
				mPackageName = packageName;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public AppsBean(String isCheck, String packageName)
	{
		if (isCheck != null)
		{
			misCheck = isCheck;
		}
		if (packageName != null)
		{
			mPackageName = packageName;
		}
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public String getIsCheck()
	{
		return misCheck;
	}

	public JSONObject toJsonObject()
	{
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put(APP_CHECKED, misCheck);
			jobj.put(PACKAGE_NAME, mPackageName);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return jobj;
	}
}
