/*
 * Full-screen alert that rings the phone to help find it. Window flags turn the screen on, show it
 * over the lock screen and keep it on while a player plays for at most 60 seconds. Every way of
 * stopping ends in finish(): the stop button, a new intent while playing, leaving the screen, or
 * the delayed handler message. onDestroy then stops the player, clears the flags and removes the
 * pending message. If the player is already playing at creation, the activity finishes at once.
 */
package kr.sylemex.btreader_common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.FindMyPhone.FmpPlayer;
import kr.sylemex.btreader_common.activity.FindMyPhone.FmpPlayerImp;
import kr.sylemex.btreader_common.utils.Logging;

public class FindMyPhoneActivity extends Activity {
    
    public static final String ACTION_FIND_MY_PHONE_PLAY = "com.lge.tone_n_talk.find_my_phone_play_stop";
    
    private FmpPlayer mPlayer = null;

    /**
     * Together these wake the screen, skip the keyguard and keep the display on while ringing.
     */
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
    private static final int DURATION_TIME = 60*1000; //duration time : 60 seconds
    /**
     * Message code for the timeout posted to mHandler.
     */
    private static final int HANDLER_FINISH_RINGING = 124;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(FLAGS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fmp_activity_main);
        setStopBtn();
        
        // The player comes from FmpPlayerImp.getInstance, so isPlaying reflects any earlier start.
        mPlayer = FmpPlayerImp.getInstance(this);
        
        if (!mPlayer.isPlaying()) {
            startAnimation();
            mPlayer.play();
            // After 60000 ms the handler finishes the activity, which stops the sound in
            // onDestroy.
            mHandler.sendEmptyMessageDelayed(HANDLER_FINISH_RINGING, DURATION_TIME);
        } else {
            Logging.e("Skip :: Not a correct action!!!");
            finish();
        }
    }
    
    private void setStopBtn() {
        findViewById(R.id.cmd_btn_layout).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.cmd_btn_layout) {
                    finish();
                }
            }
        });
        
        TextView cancelText = (TextView) findViewById(R.id.cmd_btn_text);
        cancelText.setText(R.string.wm_findmywatch_stop);
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // A second launch while ringing acts as a stop request.
        if (mPlayer.isPlaying()) {
            Logging.d("onNewIntent : " + intent.toString());
            finish();
        }
    }
    
    private void startAnimation() {
        ImageView imgView = (ImageView) findViewById(R.id.fmw_ring_animation);
        imgView.setVisibility(View.VISIBLE);
        // Starts the frame animation in the view background, then recycles and clears the
        // foreground bitmap so only the animation shows.
        AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
        if (frameAnimation != null) {
            frameAnimation.start();
        }
        Drawable drawable = imgView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) (drawable);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        imgView.setImageDrawable(null);
    }
    
    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Leaving the screen, for example with Home, stops the ringing.
        finish();
    }

    @Override
    protected void onDestroy() {
        Logging.d("onDestroy() is called");
        getWindow().clearFlags(FLAGS);
        // Stops the sound whichever path led to finishing.
        mPlayer.stop();
        if (mHandler != null) {
            // Removes the pending timeout so it cannot fire after the activity is gone.
            mHandler.removeMessages(HANDLER_FINISH_RINGING);
        }
        super.onDestroy();
    }
    
    /**
     * Created on the main thread, so finish() from the timeout runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_FINISH_RINGING:
                    finish();
                    break;
            }
        }
    };
}
