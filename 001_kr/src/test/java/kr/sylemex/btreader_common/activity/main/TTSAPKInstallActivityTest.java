/*
 * Runs TTSAPKInstallActivity with its AsyncTask work done inline. The test checks that the bundled
 * engine package is copied byte for byte into the public Downloads folder. It then checks that the
 * package installer is started for a result with that file's URI, and that the activity finishes
 * once the installer answers.
 */
package kr.sylemex.btreader_common.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TTSAPKInstallActivityTest {

    @Test
    public void copiesTheEnginePackageToDownloadsAndAsksTheInstaller() throws Exception {
        // The copy task runs on the calling thread, so the file is complete before the checks read
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TTSAPKInstallActivity activity = Robolectric.buildActivity(TTSAPKInstallActivity.class).setup().get();
        // Runs the main-thread work left by the task, after which the installer request is
        // expected.
        shadowOf(getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LGmTalkBTreader_CN.apk");
        // Compares the whole asset with the whole copied file, so a partial copy fails.
        assertArrayEquals(activity.getAssets().open("LGmTalkBTreader_CN.apk").readAllBytes(),
                Files.readAllBytes(copy.toPath()));

        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        // The installer gets a file URI to the copy in Downloads, not the asset.
        assertEquals(Uri.fromFile(copy), install.intent.getData());

        // the installer answers
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        // Answering with RESULT_OK is enough to end the screen.
        assertTrue(activity.isFinishing());
    }
}
