/*
 * This is the callback contract both engine wrappers use to report that an utterance has ended;
 * for SystemTTS this includes utterances that ended in error.
 */
package kr.sylemex.btreader_common.tts;

public interface OnTTSCompleteListener {
    public void onCompleted();
}
