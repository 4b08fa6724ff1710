/*
 * Filters media-button broadcasts. For the next, previous, fast-forward and rewind keys it aborts
 * an ordered broadcast, so receivers of lower priority never see these keys. Every other key is
 * only logged and passes on.
 */
package kr.sylemex.btreader_common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import kr.sylemex.btreader_common.utils.Logging;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
 
        // A media-button intent without a key event has nothing to filter, so it is ignored.
        if (event == null) {
            return;
        }
 
        int keycode = event.getKeyCode();
        int action = event.getAction();
 
        Logging.d("BroadcastReceiver action :" + action);
        Logging.d("BroadcastReceiver keycode :" + keycode);
 
        // action is only logged and there is no default branch, so the down and up events of these
        // four keys are both aborted.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            	Logging.d("- keycode :" + keycode);
                if (isOrderedBroadcast()) {
                	Logging.d("abortBroadcast");
                	abortBroadcast();                    
                }
        }
    }
}
