/*
 * Asks the user for runtime permissions and finishes with RESULT_OK once they are held. Without
 * the on-demand extra it covers the app's core permissions. With it, the extra's string array is
 * what the info text lists, but finishing depends on contact permissions. Each resume checks again
 * and refreshes the info text and button label. The button either requests missing permissions
 * through the system dialog or, once a core permission is marked as fixed-denied or in on-demand
 * mode, opens the app's system settings page.
 */
package kr.sylemex.btreader_common.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.RuntimePermissionUtil;

public class RequestPermissionsActivity extends Activity implements View.OnClickListener {

    /**
     * Intent action for the system app-details settings screen; the package Uri built in onClick
     * points it at this app.
     */
    private static final String ACTION_APP_DETAILS_INFO = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final int DEFAULT_REQUEST_CODE = 0;
    
    public static final String EXTRA_ON_DEMAND_PERMISSIONS = "onDemand";
    
    private boolean mOnDemandPermissionMode = false;
    /**
     * Empty by default, so the loop over it in getInfoTextLabel does nothing without the extra.
     */
    private String[] mOnDemandPermissions = {};
    
    private TextView mInfoText;
    private TextView mNextButtonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_permissions_layout);

        final String extraName = EXTRA_ON_DEMAND_PERMISSIONS;
        if(getIntent() != null && getIntent().hasExtra(extraName)) {
        	// The presence of the extra alone switches the mode; its contents only feed the listed
        	// permission groups.
        	mOnDemandPermissionMode = true;
        	mOnDemandPermissions = getIntent().getStringArrayExtra(extraName);
        }
        
        if(!mOnDemandPermissionMode) {
        	if(RuntimePermissionUtil.hasAllCorePermissions(this)) {
        		// finish() does not return, so the view is still set up; the result is set here,
        		// since an activity finished from onCreate never resumes.
        		setResult(Activity.RESULT_OK);
        		finish();
        	}
        } else {
        	if(RuntimePermissionUtil.hasContactPermissions(this)) {
        		setResult(Activity.RESULT_OK);
        		finish();
        	}
        }
        
        Logging.d("mOnDemandPermissionMode = "+ mOnDemandPermissionMode);
        
        // Binds the text views and the button click that refreshPermissionView later updates.
        setPermissionView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPermissionView();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
    	// Once the user has fixed a denial, requestPermissions would come back denied without
    	// showing a dialog, so the settings page is the only route. On-demand mode always goes
    	// there.
    	if(hasUserFixedDenyPermissions() || mOnDemandPermissionMode) {
    		Uri packageUri = Uri.parse("package:" + getApplicationContext().getPackageName());
    		Intent intent = new Intent(ACTION_APP_DETAILS_INFO, packageUri);
    		startActivity(intent);
    	} else {
    		// Only what the helper returns is requested; an empty array means nothing is left to
    		// ask, so no dialog is shown.
    		String[] permissions = RuntimePermissionUtil.filterOutRequestPermissions(this);
            if (permissions.length < 1) {
            	Logging.d("permissons to allow : NOTHING");
            } else {
            	requestPermissions(permissions, DEFAULT_REQUEST_CODE);
            }
    	}
    	
    }
    
    @TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != DEFAULT_REQUEST_CODE) {
			Logging.d("unknown request code =" + requestCode);
			
		} else {
			
			String[] targetPermissions = mOnDemandPermissionMode ? mOnDemandPermissions : RuntimePermissionUtil.getCorePermissions(getApplicationContext());
			
			// Denied permissions are stored as fixed only when no rationale is offered any more.
			// That flag makes later refreshes switch the button and text to the settings variant.
			for(int i=0; i<permissions.length; i++) {
				String p = permissions[i];
				boolean isFixedDeny = false;
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					isFixedDeny = !shouldShowRequestPermissionRationale(p);
				}
				
				PreferenceHelper.instance(this).setUserDenyFixedPermission(p, isFixedDeny);
				Logging.d(p + " >> user fixed deny = "+ isFixedDeny);
			}
			
			boolean isAllGranted = RuntimePermissionUtil.verifyRequestGranted(grantResults);
			Logging.d("is all permissons granted =" + isAllGranted);
			// On a partial denial the activity stays open, and the next refreshPermissionView
			// rebuilds the labels from the updated flags.
			if(isAllGranted) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void setPermissionView() {
        LinearLayout permissionView = (LinearLayout) findViewById(R.id.p2p_permission_view);

        mInfoText = (TextView) findViewById(R.id.p2p_permission_info_text_01);
        mNextButtonText = (TextView) findViewById(R.id.p2p_permisssion_btn_text);

        findViewById(R.id.p2p_permisssion_btn).setOnClickListener(this);

        permissionView.setVisibility(View.VISIBLE);
    }

    private void refreshPermissionView() {
    	// Also covers permissions granted on the settings page while this screen was in the
    	// background: on return it finishes with RESULT_OK.
    	if( ( !mOnDemandPermissionMode && RuntimePermissionUtil.hasAllCorePermissions(this) ) || 
    			( mOnDemandPermissionMode && RuntimePermissionUtil.hasContactPermissions(this) ) ) {
    		setResult(Activity.RESULT_OK);
    		finish();
    	}
    	
    	if(mInfoText != null) {
    		mInfoText.setText(getInfoTextLabel());
        }
    	
        if(mNextButtonText != null) {
        	// The settings label is used in on-demand mode and whenever a core permission is
        	// marked fixed-denied; otherwise the allow label is used. Both branches assign, so -1
        	// never reaches setText.
        	int label = -1;
        	if(!mOnDemandPermissionMode) {
        		label = hasUserFixedDenyPermissions() ? R.string.runtime_permissions_next_button_settings : R.string.runtime_permissions_next_button_allow;
        	} else {
        		label = R.string.runtime_permissions_next_button_settings;
        	}
        	mNextButtonText.setText(label);
        }
    }

    private String getInfoTextLabel() {
    	// The app's display name from its label resource, filled into the info strings.
    	String appName = getString(getApplicationContext().getApplicationInfo().labelRes);
    	String res;
    	
    	if(!mOnDemandPermissionMode) {
    		if(hasUserFixedDenyPermissions()) {
        		StringBuilder builder = new StringBuilder();
        		
        		String[] corePermissions = RuntimePermissionUtil.getCorePermissions(getApplicationContext());
        		// Each core permission group not yet granted becomes one line "-group\n". Two
        		// missing groups give two dash-prefixed lines passed as the list argument.
        		for(String p : RuntimePermissionUtil.getNoGrantedPermissionGroups(this, corePermissions)) {
        			builder.append("-"+p+"\n");
        		}
        		String permissionsToRequest = builder.toString();
        		
        		res = getString(R.string.runtime_permissions_info_text_settings_02, appName, permissionsToRequest, appName);
    		} else {
    			res = getString(R.string.runtime_permissions_info_text_allow, appName);
    		}
    		
    	} else {
    		StringBuilder builder = new StringBuilder();
    		for(String p : RuntimePermissionUtil.getNoGrantedPermissionGroups(this, mOnDemandPermissions)) {
    			builder.append("-"+p+"\n");
    		}
    		
    		// Same format as the settings text above, but it lists only the groups of the
    		// on-demand permissions.
    		res = getString(R.string.runtime_permissions_info_text_settings_02, appName, builder.toString(), appName);
    	}
    	
    	return res;
    }
    
    private boolean hasUserFixedDenyPermissions() {
    	// Looks only at core permissions, even in on-demand mode.
    	return PreferenceHelper.instance(this).hasUserDenyFixedPermissions(
    			RuntimePermissionUtil.getCorePermissions(getApplicationContext()));
    }
}
