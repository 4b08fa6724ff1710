/*
 * Runs a fixed chain of setup stages at launch and ends by opening MainActivity. The stages are
 * the Stage constants taken in ordinal order: runStage handles mCurrentStage and then either calls
 * runNextStage, which moves one ordinal forward and recurses, or returns to wait. The waits end
 * through a dialog click, an activity result, a package-added broadcast, the file-copy task or the
 * TTS init listener, and each of these calls runStage or runNextStage again. The chain starts only
 * once core permissions are granted, one second after checkEnvironments.
 */
package kr.sylemex.btreader_common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseActivity;
import kr.sylemex.btreader_common.activity.dialog.SimpleDialogFragment;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.AddressUtil;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.RuntimePermissionUtil;
import kr.sylemex.btreader_common.utils.SystemUtil;

public class StartActivity extends BaseActivity {
    private static final String APK_FILENAME = "LGmTalkBTreader_CN.apk";
    /**
     * The downloaded APK is copied into this public directory, its version code is read from it,
     * and it is deleted once no reinstall is needed.
     */
    private static final String APK_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

    /**
     * onActivityResult runs the current stage again for these three request codes, so each stage
     * re-checks its own condition after the system screen closes.
     */
    private static final int REQ_TONE_AND_TALK_UNINSTALL = 100;
    private static final int REQ_MTALK_TTS_UNINSTALL = 101;
    private static final int REQ_MTALK_TTS_APK_INSTALL = 102;

    /**
     * Declaration order is the run order, because runNextStage uses ordinal + 1.
     * STAGE_START_MAIN_ACTIVITY must stay last, since it returns without advancing. STAGE_NONE is
     * never run, because startRunStage starts at the constant after it.
     */
    private enum Stage {
        STAGE_NONE,
        STAGE_CHECK_SDK_VERSION,
        STAGE_CHECK_SDCARD,
        STATE_NOTICE_UNINSTALLING,
        STAGE_UNINSTALL_TONE_AND_TALK,
        STAGE_COPY_MTALK_TTS_FILE,
        STAGE_UNINSTALL_MTALK_TTS,
        STAGE_INSTALL_MTALK_TTS,
        STAGE_INSTALL_GOOGLE_TTS,
        STAGE_SET_DEFAULT_TTS,
        STAGE_GET_LAST_MESSAGES,
        STAGE_START_MAIN_ACTIVITY
    }

    /**
     * Shared by every callback. The package receiver reads it so that only a matching stage is
     * resumed.
     */
    private Stage mCurrentStage = Stage.STAGE_NONE;

    private TextView mLoadingText;
    private TextToSpeech mSystemTts;
    /**
     * Set by mInstallTask so that STAGE_COPY_MTALK_TTS_FILE passes when it is run a second time.
     */
    private boolean mMTalkTtsFileCopied = false;
    private boolean mIsChinesePackage = false;

    /**
     * Receives the init result of the TextToSpeech created in setDefaultTts. If init fails or no
     * engine is listed, it skips ahead with runNextStage. Otherwise it stores the first engine's
     * package and label and calls runStage, which re-enters STAGE_SET_DEFAULT_TTS; with the
     * package name now saved, that stage passes.
     */
    private TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            Logging.d("TextToSpeech-OnInitListener");

            if (status != TextToSpeech.SUCCESS) {
                Logging.w("TTS init failure");
                runNextStage();
                return;
            }

            if (mSystemTts.getEngines().size() == 0) {
                Logging.w("No available TTS engine");
                runNextStage();
                return;
            }

            // The first listed engine is the one chosen.
            TextToSpeech.EngineInfo info = mSystemTts.getEngines().get(0);

            try {
                Logging.d("ttsPackageName=" + info.name);

                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(info.name, 0);
                String ttsName = (String) getPackageManager().getApplicationLabel(applicationInfo);

                PreferenceHelper.instance(getApplicationContext()).putIsUseSystemTTS(true);
                PreferenceHelper.instance(getApplicationContext()).putSystemTTSPackageName(info.name);
                PreferenceHelper.instance(getApplicationContext()).putSystemTTSName(ttsName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            runStage();
        }
    };

    /**
     * Resumes the chain only when the package named by google_tts_package_name is added while
     * STAGE_INSTALL_GOOGLE_TTS is waiting. The stage check keeps an install at any other time from
     * re-running a stage out of order.
     */
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent data has the form "package:<name>", so the scheme-specific part is the
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Logging.d("Package ADDED : " + packageName);

                if (getString(R.string.google_tts_package_name).equals(packageName)) {
                    if (mCurrentStage == Stage.STAGE_INSTALL_GOOGLE_TTS) {
                        runStage();
                    }
                }
            }
            else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Logging.d("Package REMOVED : " + packageName);
            }
        }
    };

    /**
     * Copies the APK on a worker thread. On success it sets the flag and re-runs the copy stage,
     * which now passes; on failure it closes the activity. An AsyncTask can run only once, so this
     * covers a single copy per activity instance.
     */
    private AsyncTask<String, Void, Boolean> mInstallTask = new AsyncTask<String, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(String... params) {
            return SystemUtil.copyFile(getApplicationContext(), APK_PATH, APK_FILENAME);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                mMTalkTtsFileCopied = true;
                runStage();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start);
        getActionBar().setDisplayShowHomeEnabled(false);

        mLoadingText = (TextView) findViewById(R.id.text_loading);
        mIsChinesePackage = SystemUtil.isChinesePackage(getApplicationContext());

        // Registered before any stage runs so that the package-added broadcast for the install
        // stage cannot be missed; onDestroy unregisters it.
        registerPackageReceiver();

        // When permissions are missing, the request's outcome arrives in onActivityResult under
        // REQUEST_PERMISSIONS, which either starts the checks or finishes.
        boolean ret = RuntimePermissionUtil.hasAllCorePermissions(this);
        Logging.d("hasAllCorePermissions=" + ret);

        if (ret) {
            checkEnvironments();
        } else {
            RuntimePermissionUtil.requestCorePermissions(this);
        }
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(mPackageReceiver, intentFilter);
    }

    private void checkEnvironments() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startRunStage();
            }
        };

        // 1000ms 이후 스테이지 실행을 시작하도록 postDelayed로 등록한다.
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so every stage runs there as well.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * 첫 스테이지부터 실행을 시작하는 함수
     */
    public void startRunStage() {
       // Starts past STAGE_NONE, which has no case of its own.
       mCurrentStage = Stage.STAGE_CHECK_SDK_VERSION;
        runStage();
    }

    /**
     * 현재 스테이지를 실행하는 함수
     */
    public void runStage() {
        Logging.d("currentStage=[" + mCurrentStage.ordinal() + "] " + mCurrentStage);

        // In each case, break means passed and moves to the next stage, return means waiting for a
        // callback, and finish ends the whole startup.
        switch (mCurrentStage) {
            case STAGE_CHECK_SDK_VERSION:
                if (!checkSdkVersion()) {
                    finish();
                    return;
                }

                break;

            case STAGE_CHECK_SDCARD:
                if (mIsChinesePackage && !checkSdCardInserted()) {
                    finish();
                    return;
                }

                break;

            // noticeUninstalling returns true only when it shows the dialog; the dialog's OK click
            // then advances the chain. If no other listed package is installed, the break advances
            // at once.
            case STATE_NOTICE_UNINSTALLING:
                if (!noticeUninstalling()) {
                    break;
                }

                return;

            // When a package is found, an uninstall screen opens. Its result re-runs this stage,
            // which either finds the next package still installed or passes once none remain.
            case STAGE_UNINSTALL_TONE_AND_TALK:
                if (!uninstallToneAndTalk()) {
                    return;
                }

                break;

            case STAGE_COPY_MTALK_TTS_FILE:
                if (mIsChinesePackage && !copyMTalkTtsFile()) {
                    return;
                }

                break;

            case STAGE_UNINSTALL_MTALK_TTS:
                // The uninstall step is skipped only for a Chinese package that needs no
                // reinstall. For example, a non-Chinese package always calls uninstallMTalkTts,
                // while a Chinese package whose installed version code is 6 and whose APK's is
                // also 6 skips it.
                if (!(mIsChinesePackage && !isMTalkReinstallNeeded())) {
                    if (!uninstallMTalkTts()) {
                        return;
                    }
                }

                break;

            case STAGE_INSTALL_MTALK_TTS:
                // installMTalkTts checks isMTalkReinstallNeeded again when it is re-run after the
                // installer result.
                if (mIsChinesePackage && isMTalkReinstallNeeded()) {
                    if (!installMTalkTts()) {
                        return;
                    }
                }

                break;

            // Returns while the store page is open; mPackageReceiver resumes the chain once the
            // package is added.
            case STAGE_INSTALL_GOOGLE_TTS:
                if (mIsChinesePackage && !installGoogleTTs()) {
                    return;
                }

                break;

            // The first pass creates a TextToSpeech and returns; mInitListener continues from
            // there.
            case STAGE_SET_DEFAULT_TTS:
                if (!setDefaultTts()) {
                    return;
                }

                break;

            case STAGE_GET_LAST_MESSAGES:
                getLatestMessages();
                break;

            // Final stage; it returns without calling runNextStage, so there is no ordinal past
            // the last constant.
            case STAGE_START_MAIN_ACTIVITY:
                startMainActivity();
                finish();
                return;

            default:
                return;
        }
//        기본 작동으로는 runNextStage() 함수를 수행하여서 다음 스테이지로 넘어감.
        runNextStage();
    }

    /**
     * Next 스테이지를 수행하도록 처리함수
     */
    private void runNextStage() {
        Stage[] stageList = Stage.values();
        // For example, STAGE_CHECK_SDK_VERSION (ordinal 1) becomes STAGE_CHECK_SDCARD (ordinal 2).
        // runStage never calls this from the last stage.
        mCurrentStage = stageList[mCurrentStage.ordinal() + 1];
        runStage();
    }


    /**
     * 현재 버전 체크 함수
     *
     */
    private boolean checkSdkVersion() {
        boolean ret = true;

        // Devices below API 16 get a toast, and the activity closes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Toast.makeText(this, R.string.error_unspported_sdk_version, Toast.LENGTH_LONG).show();
            ret = false;
        }

        return ret;
    }

    private boolean checkSdCardInserted() {
        boolean ret = true;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
            Toast.makeText(getApplicationContext(), R.string.error_insert_the_sd_card, Toast.LENGTH_LONG).show();
            ret = false;
        }

        return ret;
    }

    /**
     * 이전 설치 패키지 삭제에 대한 고지 함수 ....
     */
    private boolean noticeUninstalling() {
        // Returns true while the modal dialog is shown, which tells runStage to wait for the OK
        // click.
        boolean ret = false;

        String[] checkPackageNames = getResources().getStringArray(R.array.package_names);

        for (String name : checkPackageNames) {
            // The app's own package is skipped even when it appears in package_names.
            if (!getPackageName().equals(name) && SystemUtil.isInstalled(getApplicationContext(), name)) {
                final SimpleDialogFragment fragment = new SimpleDialogFragment();
                fragment.setTitle(getString(R.string.note));

                if (getPackageName().equals("kr.sylemex.btreader_survey_us")) {
                    fragment.setMessage(getString(R.string.reinstall_notice_for_friends));
                } else {
                    fragment.setMessage(getString(R.string.reinstall_notice));
                }

                fragment.setTitleIcon(R.drawable.ic_dialog_info_holo);

                fragment.setOnOkClickLitener(getString(R.string.lg_tnt_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves on to STAGE_UNINSTALL_TONE_AND_TALK, which removes the packages
                        // this dialog announced.
                        runNextStage();
                        fragment.getDialog().dismiss();
                    }
                });

                // With no cancel button and no cancelable state, OK is the only way forward.
                fragment.disableCancelButton();
                fragment.setCancelable(false);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                fragment.show(ft, "dialog");
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Starts at most one uninstall per call and returns false. The stage is re-run after each
     * result until no other listed package remains, and only then returns true.
     */
    private boolean uninstallToneAndTalk() {
        boolean ret = false;
        mLoadingText.setText(R.string.msg_start_activity_another_version);

        String[] checkPackageNames = getResources().getStringArray(R.array.package_names);
        for (String name : checkPackageNames) {
            if (!getPackageName().equals(name) && SystemUtil.isInstalled(getApplicationContext(), name)) {
                uninstallPackage(name, REQ_TONE_AND_TALK_UNINSTALL);
                return ret;
            }
        }

        ret = true;
        return ret;
    }

    // mTalk 를 최신으로 업데이트 할지 검사
    private boolean isMTalkReinstallNeeded(){
        // Returns true when the package named by mtalk_tts_package_name_new is absent. When it is
        // installed, the two version codes are compared: installed 5 with APK 6 gives true, and 6
        // with 6 gives false. The APK version is read from the copied file at APK_PATH.
        if(SystemUtil.isInstalled(getApplicationContext(), getString(R.string.mtalk_tts_package_name_new))) {
            int installedVersionCode = getMTalkTTSInstalledVersionCode(getApplicationContext(), getString(R.string.mtalk_tts_package_name_new));
            int updateVersionCode = getMTalkTTSUpdateVersionCode(getApplicationContext());

            if (updateVersionCode <= installedVersionCode) {
                return false;
            }
        }
        return true;
    }



    /**
     * mtalk 패키지 삭제함수
     */
    private boolean uninstallMTalkTts() {
        boolean ret=true;
        // Acts only on a first run as reported by PreferenceHelper. The old name is checked before
        // the new one, and one uninstall is started per call.
        if (PreferenceHelper.instance(getApplicationContext()).isFirstRun())
        {
            String[] mTalkTTSPackageNames = {getString(R.string.mtalk_tts_package_name_old), getString(R.string.mtalk_tts_package_name_new)};
            for (String name : mTalkTTSPackageNames) {
                if (SystemUtil.isInstalled(getApplicationContext(), name)) {
                    uninstallPackage(name, REQ_MTALK_TTS_UNINSTALL);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * SD카드에 MTALK 파일을 복사하는 함수
     */
    private boolean copyMTalkTtsFile() {
        boolean ret = true;

        // Starts the copy and waits; the task's completion sets the flag and re-runs this stage.
        if (!mMTalkTtsFileCopied) {
            mInstallTask.execute("");
            ret = false;
        }

        return ret;
    }

    private boolean installMTalkTts() {
        boolean ret = false;

        mLoadingText.setText(R.string.msg_start_activity_tts_engine);

        // After the installer result, this stage runs again. If the installed version has caught
        // up, the APK file is removed and the stage passes; otherwise the installer opens again.
        if (isMTalkReinstallNeeded()) {
//           모톡 디플로이
            installAPK();
        } else {
//            모톡 APK 파일 삭제
            File outfile = new File(APK_PATH + "/" + APK_FILENAME);
            if (outfile.exists()) {
                outfile.delete();
            }
            ret = true;
        }

        return ret;
    }

    /**
     * 구글 TTS 처리함수
     */
    private boolean installGoogleTTs() {
        boolean ret = false;

        mLoadingText.setText(R.string.msg_start_activity_tts_engine);

        if (!SystemUtil.isInstalled(getApplicationContext(), getString(R.string.google_tts_package_name))) {
            try {
                // Opens the store listing for the package instead of installing it directly.
                String url = "market://details?id=" + getString(R.string.google_tts_package_name);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ret = true;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    private boolean setDefaultTts() {
        boolean ret = false;

        String ttsPackageName = PreferenceHelper.instance(getApplicationContext()).systemTTSPackageName();
        Logging.d("ttsPackageName=" + ttsPackageName);

        // A null or empty name means no engine has been chosen yet, so one is probed through
        // mInitListener.
        if (ttsPackageName == null || ttsPackageName.isEmpty()) {
            mSystemTts = new TextToSpeech(getApplicationContext(), mInitListener);
        } else {
            ret = true;
        }

        return ret;
    }

    private void getLatestMessages() {
        // Each recent SMS text is queued for speaking with the fixed type strings "sms" and
        // "indi_noti_sms".
        ArrayList<String> messageList = AddressUtil.latestSMSMessages(getApplicationContext());

        for (String msg : messageList) {
            PreferenceHelper.instance(getApplicationContext()).pushTTSQueue("sms", "indi_noti_sms", msg);
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // The runStage case calls finish again after this, and the Bluetooth settings result path
        // also reaches this method.
        finish();
    }

    private void uninstallPackage(String packageName, int reqCode) {
        Logging.d("packageName=" + packageName, ", reqCode=" + reqCode);

        // ACTION_DELETE identifies the target app through a "package:" URI.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

        startActivityForResult(uninstallIntent, reqCode);
    }
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Logging.d("reqCode=" + requestCode);
        // Any result other than RESULT_OK for the permission request ends startup.
        if(requestCode == RuntimePermissionUtil.REQUEST_PERMISSIONS) {
            switch (resultCode) {
                case RESULT_OK:
                    checkEnvironments();
                    break;

                default:
                    finish();
                    break;
            }
        }

        // Re-runs the stage that launched the system screen, so that stage re-checks the outcome
        // instead of assuming the user finished the action.
        if(requestCode == REQ_TONE_AND_TALK_UNINSTALL || requestCode == REQ_MTALK_TTS_UNINSTALL ||
                requestCode == REQ_MTALK_TTS_APK_INSTALL) {
            runStage();
        }

        if(requestCode == BluetoothUtil.BLUETOOTH_SETTING){
            startMainActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutting down releases the engine connection opened in setDefaultTts.
        unregisterReceiver(mPackageReceiver);
        if (mSystemTts != null) {
            mSystemTts.shutdown();
        }
    }

    private void installAPK() {
        File file = new File(APK_PATH + "/" + APK_FILENAME);

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(Uri.fromFile(file));
        // The installer's result comes back as REQ_MTALK_TTS_APK_INSTALL and re-runs the install
        // stage.
        startActivityForResult(intent, REQ_MTALK_TTS_APK_INSTALL);
    }

    private static int getMTalkTTSUpdateVersionCode(Context context){
        // Reads the version code from the archive file on disk, so the copied file has to exist at
        // this path.
        PackageInfo pkgInfo_now = context.getPackageManager().getPackageArchiveInfo(APK_PATH + "/" + APK_FILENAME, 0);
        return pkgInfo_now.versionCode;
    }

    private static int getMTalkTTSInstalledVersionCode(Context context, String packageName) {
        PackageInfo pkgInfo_install = null;
        // Stays 0 when the package is not found, so any APK version code above 0 counts as newer.
        int version_code = 0;
        try {
            pkgInfo_install = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version_code = pkgInfo_install.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_code;
    }
}
