package kr.sylemex.btreader_common.utils.listener;

/**
 * Callback for a beep sound; implementers learn only that playback ended, with no result value.
 */
public interface OnBeepSoundListener {
    /**
     * call back when sound is finished
     *
     */
    void onFinish();
}
