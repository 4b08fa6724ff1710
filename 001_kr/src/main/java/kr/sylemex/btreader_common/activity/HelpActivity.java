/*
 * Help screen whose texts and sections depend on the device. Key guide texts use jog-switch or
 * one-key wording, the GAIA section is visible only while GAIA is connected, and the health
 * section only when a pedometer is supported. The GAIA state comes first from the
 * is_connected_gaia extra and is then updated by connection-changed broadcasts while the screen is
 * open.
 */
package kr.sylemex.btreader_common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSubActivity;
import kr.sylemex.btreader_common.utils.BluetoothUtil;

public class HelpActivity extends BaseSubActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.popup_help);
    	
    	// A missing extra counts as not connected, so the GAIA section stays hidden until a
    	// broadcast says otherwise.
    	boolean isConnectedGaia = getIntent().getBooleanExtra("is_connected_gaia", false);
    	
    	// 1. modelHelpSetting
    	modelHelpSetting();    	
    	
    	// 2. gaiaLayoutSetting
    	gaiaLayoutSetting(isConnectedGaia);
    	
    	// 3. healthLayoutSetting;
    	healthLayoutSetting();
    	
    	IntentFilter filter = new IntentFilter();		
    	filter.addAction(getString(R.string.action_gaia_connection_changed));
    	// Registered here and unregistered in onDestroy, so updates arrive only while the activity
    	// exists.
    	registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	unregisterReceiver(mBroadcastReceiver);
    }
    
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) { 		
    		String action = intent.getAction();
    		
    		if(getString(R.string.action_gaia_connection_changed).equals(action)) {
    			// A broadcast without the connected extra hides the section.
    			boolean isConnected = intent.getBooleanExtra("connected", false);
    			gaiaLayoutSetting(isConnected);
    		}
    	}
    };
    
    /**
	 * 입력된 모델에 따른 도움말 설정.
	 */
	private void modelHelpSetting() {
		
		// Jog is checked first, so a device reporting both gets jog texts; with neither, the
		// layout's own texts stay.
		if(BluetoothUtil.isJogSwitch()) {
			// Help for hear again text
			TextView hearAgainText = (TextView)findViewById(R.id.help_hear_again_text);
			hearAgainText.setText(getString(R.string.control_guide_desc_hear_again_jog));
			
			// Help for current time text
			TextView currentTimeText = (TextView)findViewById(R.id.help_current_time_text);
			currentTimeText.setText(getString(R.string.control_guide_desc_current_time_jog));
			
			// Help for battery information text
			TextView batteryInfoText = (TextView)findViewById(R.id.help_battery_info_text);
			batteryInfoText.setText(getString(R.string.control_guide_desc_bettery_info_jog));
			
			// Help for vibrate setting text
			TextView vibrateSettingText = (TextView)findViewById(R.id.help_vibrate_setting_text);
			vibrateSettingText.setText(getString(R.string.control_guide_desc_vibrate_setting_jog));
		} else if(BluetoothUtil.isOneKey()){
			// Help for hear again text
			TextView hearAgainText = (TextView)findViewById(R.id.help_hear_again_text);
			hearAgainText.setText(getString(R.string.control_guide_desc_hear_again_onekey));
			
			// Help for current time text
			TextView currentTimeText = (TextView)findViewById(R.id.help_current_time_text);
			currentTimeText.setText(getString(R.string.control_guide_desc_current_time_onekey));
			
			// Help for battery information text
			TextView batteryInfoText = (TextView)findViewById(R.id.help_battery_info_text);
			batteryInfoText.setText(getString(R.string.control_guide_desc_bettery_info_onekey));
			
			// Help for vibrate setting text
			TextView vibrateSettingText = (TextView)findViewById(R.id.help_vibrate_setting_text);
			vibrateSettingText.setText(getString(R.string.control_guide_desc_vibrate_setting_onekey));
		}
		
	}
	
	/**
	 * GAIA 문구 를 표시할 것인지 설정한다.
	 * 
	 * @param isConnectedGaia gaia와 연결되여있는가
	 */
	private void gaiaLayoutSetting(boolean isConnectedGaia) {
		ViewGroup layoutForGaia1 = (ViewGroup)findViewById(R.id.layout_for_gaia1);
		// Called from onCreate and on each broadcast, so the section follows the latest connection
		// state.
		layoutForGaia1.setVisibility(isConnectedGaia? View.VISIBLE : View.GONE);
	}
	
	private void healthLayoutSetting() {
		ViewGroup layoutForHealth = (ViewGroup)findViewById(R.id.layout_for_health);
		// Shown or hidden once at creation; this state is not updated later.
		if(BluetoothUtil.isPedoSupport()) {
			layoutForHealth.setVisibility(ViewGroup.VISIBLE);
		} else {
			layoutForHealth.setVisibility(ViewGroup.GONE);
		}
	}
}
