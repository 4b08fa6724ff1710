/*
 * Callback receiving a status code, language strings and current index.
 */
package kr.sylemex.btreader_common.activity.voiceLanguage;

import java.util.ArrayList;

public interface OnGetLanguageInfoResult {
	public void OnResult(String statusCode, ArrayList<String> languageStringList, int currentIndex);
}
