/*
 * Pairs a choice's stored id with its display name; toString joins them as id:name.
 */
package kr.sylemex.btreader_common.activity.voiceNotification;

public class SelectDialogBean {

	public String mName;
	public String mId;

	public SelectDialogBean(String id,String name) {
		mId = id;
		mName = name;
	}

	@Override
	public String toString() {
		return mId + ":" + mName;
	}
}
