package com.lge.mtalk.sfbttts.engine;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyDownloader {

    // folder of the synthesiser's data, in the assets and in the app's storage
    private static final String TTS_DATA_FOLDER = "tts";

    private static String m_StringDstPath;

    /**
     * Copies the synthesiser's data files from the assets into the app's storage; returns the
     * number of files copied, or -1 on failure.
     */
    public static int downloadTTSFromAsset(Context context) {
        int nCount = 0;
        AssetManager assets = context.getAssets();
        File dstFolder = new File(context.getFilesDir(), TTS_DATA_FOLDER);

        dstFolder.mkdirs();
        m_StringDstPath = dstFolder.getAbsolutePath() + "/";

        try {
            for (String name : assets.list(TTS_DATA_FOLDER)) {
                InputStream in = assets.open(TTS_DATA_FOLDER + "/" + name);
                OutputStream out = new FileOutputStream(m_StringDstPath + name);
                byte[] buffer = new byte[8192];
                int nRead;
                while ((nRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, nRead);
                }
                out.close();
                in.close();
                nCount++;
            }
        }
        catch (IOException e) {
            TTSLog.e("LGTTSBT", "[downloadTTSFromAsset] " + e);
            return -1;
        }

        TTSLog.d("LGTTSBT", "[downloadTTSFromAsset] " + nCount + " file(s) to " + m_StringDstPath);
        return nCount;
    }

    public static String getDstpath() {
        return m_StringDstPath;
    }
}
