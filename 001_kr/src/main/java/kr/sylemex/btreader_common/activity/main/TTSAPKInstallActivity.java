/*
 * Copies bundled text-to-speech files and installs the engine APK without showing a screen of its
 * own. For the old engine version, onCreate first starts a background copy of matching asset files
 * into the DB folder; otherwise it goes straight to copying the APK into Downloads. Each step
 * starts the next one only on success and finishes the activity on failure. The installer is then
 * launched, and any result it returns ends this activity.
 */
package kr.sylemex.btreader_common.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import kr.sylemex.btreader_common.utils.SystemUtil;

/**
 * TTS apk file을 copy 및 설치 (구 버전 TTS인 경우 DB file도 copy)
 *
 */
public class TTSAPKInstallActivity extends Activity {

    private final static String APK_FILENAME = "LGmTalkBTreader_CN.apk";
    private final static String APK_PATH = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .toString();
    /**
     * Target folder for the asset database files, under the external storage root.
     */
    private final static String DB_PATH = Environment.getExternalStorageDirectory().getPath() + "/LGmTalkSFDB";
    
    //DB 폴더영역으로 tts db file copy
    private AsyncTask<Void, Void, Boolean> mDbFileCopyTask = new AsyncTask<Void, Void, Boolean>() {

		@Override
		protected Boolean doInBackground(Void... params) {
			return copyDBFile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a full copy continues to the APK step; a false result ends the activity.
			if (result) {
				copyAPKFile();
			} else {
				finish();
			}
		}
    	
    };

    //download폴더영역으로 tts apk file 복사
    private AsyncTask<String, Void, Boolean> mInstallTask = new AsyncTask<String, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(String... params) {
            // SystemUtil.copyFile is given the Downloads path and the APK file name; the string
            // passed to execute is not read.
            return SystemUtil.copyFile(getApplicationContext(), APK_PATH, APK_FILENAME);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                installAPK();
            } else {
                finish();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (SystemUtil.isForOldVersionTTS(getApplicationContext())) {
        	mDbFileCopyTask.execute();
        } else {
        	copyAPKFile();
        }
    }
    
    private boolean copyDBFile() {
    	boolean result = true;
    	AssetManager am = getAssets();
		try {
			// Lists the asset root; an empty list leaves the result true.
			String[] strFiles = am.list("");
			if (strFiles.length != 0) {
				for (String file : strFiles) {
					// Matches any name that contains "dat" anywhere, not only as a suffix.
					if (file.contains("dat")) {
						// The AND keeps copying every match, but a single failure turns the total
						// to false.
						result &= SystemUtil.copyFile(getApplicationContext(), DB_PATH, file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
    }
    
    private void copyAPKFile() {
        // An AsyncTask instance can run only once, so this path must be reached only once per
        // activity.
        mInstallTask.execute("");
    }

    private void installAPK() {
        File installTTSFile = new File(APK_PATH + "/" + APK_FILENAME);

        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installIntent.setData(Uri.fromFile(installTTSFile));
        // Request code 102; onActivityResult finishes the activity whatever code or result comes
        // back.
        startActivityForResult(installIntent, 102);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	finish();
    }
}
