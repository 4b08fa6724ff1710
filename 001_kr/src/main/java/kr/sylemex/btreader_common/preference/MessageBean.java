/*
 * Carries one queued spoken message (app name, icon resource name and text) and converts it to and
 * from a JSON object for the TTS queue in PreferenceHelper.
 */
package kr.sylemex.btreader_common.preference;

import org.json.JSONObject;

public class MessageBean
{
	private static final String APP_NAME = "app_name";
	private static final String ICON_RES_NAME = "icon_res_name";
	private static final String MESSAGE = "message";

	public String appName;
	public String iconResName;
	public String message;

	public MessageBean(String json)
	{
		try
		{
			JSONObject jobj = new JSONObject(json);
			// Keys are read in order. A failure leaves the failing field and every later field
			// null, and the exception is only printed.
			appName = jobj.getString(APP_NAME);
			iconResName = jobj.getString(ICON_RES_NAME);
			message = jobj.getString(MESSAGE);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public MessageBean(String appName, String iconResName, String message)
	{
		this.appName = appName;
		this.iconResName = iconResName;
		this.message = message;
	}

	public JSONObject toJsonObject()
	{
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put(APP_NAME, appName);
			jobj.put(ICON_RES_NAME, iconResName);
			jobj.put(MESSAGE, message);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return jobj;
	}
}
