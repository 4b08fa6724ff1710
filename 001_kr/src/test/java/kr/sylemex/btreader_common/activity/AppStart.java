package kr.sylemex.btreader_common.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static kr.sylemex.btreader_common.Hosts.idle;

/**
 * Start of the app (see README.md): launches StartActivity, plays the host's part as
 * StartActivityTest does (permissions, storage, the installer's and the store's answers, the
 * system TTS), follows the stages to MainActivity and prints the main screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StartActivityTest stages = new StartActivityTest();
        stages.setUp();
        stages.stagesRunAndOpenTheMainScreen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, stages.mMainScreen).setup().get();
        idle();
        System.out.println("[" + main.getActionBar().getTitle() + "]");
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isEnabled() ? "" : "(disabled) ") + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
