package kr.sylemex.btreader_common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSubActivity;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageAdapter;

/**
 * 헤드셋 음성 언어 설정: 헤드셋이 알려준 언어 목록에서 하나를 고른다.
 */
public class VoiceLanguageActivity extends BaseSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_language_activity);

		final VoiceLanguageAdapter adapter = new VoiceLanguageAdapter(this);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.select(position);
			}
		});
	}
}
