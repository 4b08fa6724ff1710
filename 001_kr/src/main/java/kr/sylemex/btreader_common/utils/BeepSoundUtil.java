/*
 * Plays short sounds from raw resources through one shared SoundPool and reports completion by
 * timer, not by the end of playback. Each play call loads the resource, plays it once loading
 * completes, and schedules the listener after a fixed delay: BEEP_DURATION for beeps,
 * SLIENT_DURATION for the slient resource. beepAfterSlient chains the two by calling beep from the
 * first listener, so the beep starts about 1000 ms later.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Timer;
import java.util.TimerTask;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.listener.OnBeepSoundListener;

public class BeepSoundUtil {

    /**
     * Created lazily on the first play and then reused; maxStreams of 1 allows only one stream to
     * play at a time.
     */
    private static SoundPool _soundPool;
    private static final int BEEP_DURATION = 500;
    private static final int SLIENT_DURATION = 1000 ;

    /**
     * resName is resolved as a raw resource in the app package; getIdentifier returns 0 when no
     * such resource exists.
     */
    public static void justBeep(Context context, String resName) {
        int id_resource = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        play(context, id_resource, BEEP_DURATION, null);
    }

    /**
     * The raw resource name comes from the beep sound preference, so the sound played follows that
     * setting.
     */
    public static void beep(Context context, final OnBeepSoundListener listener) {
        String beep = PreferenceHelper.instance(context).beepSound();
        int id_resource = context.getResources().getIdentifier(beep, "raw", context.getPackageName());
        play(context, id_resource, BEEP_DURATION, listener);
    }

    public static void beepAfterSlient(final Context context, final OnBeepSoundListener listener) {
        play(context, R.raw.slient, SLIENT_DURATION, new OnBeepSoundListener() {

            @Override
            public void onFinish() {
                beep(context, listener);
            }
        });
    }

    public static void slient(Context context, final OnBeepSoundListener listener) {
        play(context, R.raw.slient, SLIENT_DURATION, listener);
    }

    /**
     * The listener's timing is independent of loading and playback, so it fires after duration ms
     * even if the sound loads late, never loads, or runs longer.
     */
    private static void play(final Context context, int resId, int duration, final OnBeepSoundListener listener) {
        if (_soundPool == null) {
            _soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // The listener fires on a Timer thread, not the main thread, after duration ms; the
        // timer's thread then ends.
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFinish();
                timer.cancel();
            }
        };
        timer.schedule(task, duration);    // notify the listener once the duration has passed

        // The load-complete listener is replaced on every call and plays whichever sample just
        // finished loading, at full volume on both sides, with no loop.
        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {

                soundPool.play(sampleId, 1, 1, // 소리 좌우밸런스
                        100, //우선순위
                        0, //반복횟수
                        1f); //기본 속도
            }
        });

        _soundPool.load(context, resId, 1);
    }
}
