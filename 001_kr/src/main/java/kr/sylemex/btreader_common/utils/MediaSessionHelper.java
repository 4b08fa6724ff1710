package kr.sylemex.btreader_common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

/**
 * SDK 21 이상에서 단축 다이얼 모드 동안 헤드셋의 미디어 키를 가져오는 MediaSession
 * (이전 버전에서는 MediaButtonIntentReceiver 가 같은 일을 한다)
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionHelper {
    private MediaSession mMediaSession;

    public MediaSessionHelper(Context context, String tag) {
        mMediaSession = new MediaSession(context, tag);
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event == null) {
                    return false;
                }

                Logging.d("MediaSession keycode :" + event.getKeyCode());

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        return true;
                }

                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mMediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build());
        mMediaSession.setActive(true);
    }

    public void release() {
        mMediaSession.setActive(false);
        mMediaSession.release();
    }
}
