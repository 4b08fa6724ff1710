/*
 * Lets the user choose what the FF button does, voice memo or current time, shown as two radio
 * rows and saved through PreferenceHelper.putFFButtonMode. onCreate checks the button for the
 * saved mode. Clicks on a row or its button set both radio buttons explicitly and save the new
 * mode. Touch events on a row are also passed to its radio button.
 */
package kr.sylemex.btreader_common.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

public class ButtonFunctionActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    
    /**
     * Stored values of the FF button mode; this screen handles only 0 and 2.
     */
    public static final int MODE_VOICE_MEMO = 0;
    public static final int MODE_CURRENT_TIME = 2;
    
    private Context mContext;
    private RadioButton mVoiceMemoButton;
    private RadioButton mCurrentTimeButton;
    private RelativeLayout mVoiceMemoLayer;
    private RelativeLayout mCurrentTimeLayer;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_function_activity);
        setStatusBar();
        mContext = getApplicationContext();
        
        mVoiceMemoLayer = (RelativeLayout) findViewById(R.id.voice_memo_setting_layer);
        mVoiceMemoButton = (RadioButton) findViewById(R.id.voice_memo_setting_button);
        
        mCurrentTimeLayer = (RelativeLayout) findViewById(R.id.current_time_setting_layer);
        mCurrentTimeButton = (RadioButton) findViewById(R.id.current_time_setting_button);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        int mode = PreferenceHelper.instance(mContext).getFFButtonMode();
        // Any other saved value leaves both buttons unchecked.
        switch(mode) {
        case MODE_VOICE_MEMO:
            mVoiceMemoButton.setChecked(true);
            mCurrentTimeButton.setChecked(false);
            break;
        case MODE_CURRENT_TIME:
            mVoiceMemoButton.setChecked(false);
            mCurrentTimeButton.setChecked(true);
            break;
        }
        
        mVoiceMemoLayer.setOnClickListener(this);
        mVoiceMemoButton.setOnClickListener(this);
        mCurrentTimeLayer.setOnClickListener(this);
        mCurrentTimeButton.setOnClickListener(this);
        
        mVoiceMemoLayer.setOnTouchListener(this);
        mCurrentTimeLayer.setOnTouchListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch(item.getItemId()) {
        // Respond to the action bar's Up/Home button 
        case android.R.id.home:
            // The Up button acts like Back and closes the screen.
            super.onBackPressed();
            
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            
            break;
        }
        
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // Both buttons are set by hand, so exactly one stays checked after a click, and the choice
        // is saved at once.
        if (id == R.id.voice_memo_setting_layer || id == R.id.voice_memo_setting_button) {
            mVoiceMemoButton.setChecked(true);
            mCurrentTimeButton.setChecked(false);
            PreferenceHelper.instance(mContext).putFFButtonMode(MODE_VOICE_MEMO);
        } else if (id == R.id.current_time_setting_layer || id == R.id.current_time_setting_button) {
            mVoiceMemoButton.setChecked(false);
            mCurrentTimeButton.setChecked(true);
            PreferenceHelper.instance(mContext).putFFButtonMode(MODE_CURRENT_TIME);
        }
    } // end onClick(View v)

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        
        int action = event.getAction();
        
        // Do not check ACTION_MOVE
        if(action == MotionEvent.ACTION_MOVE) return false;
        
        // Down, up and cancel events on a row go to its radio button; returning false lets the
        // row's click listener still run.
        if (id == R.id.voice_memo_setting_layer) {
            mVoiceMemoButton.dispatchTouchEvent(event);
        } else if (id == R.id.current_time_setting_layer) {
            mCurrentTimeButton.dispatchTouchEvent(event);
        }
        
        return false;
    }
    
    /**
     * Set Status Bar.
     */
    private void setStatusBar(){
    	 // Status bar colouring needs API 21, so older versions keep the default bar.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
             Window window = getWindow();
             window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
             window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
             window.setStatusBarColor(getResources().getColor(R.color.status_bar_background));
         }

    }
}
