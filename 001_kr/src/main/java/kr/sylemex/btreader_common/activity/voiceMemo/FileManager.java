/*
 * Creates, deletes and renames voice memo recordings on storage and keeps each file's database
 * row, keyed by its full path, in step. The constructor opens a DataBaseManager and loads the file
 * prefix from resources. createNextFile takes the last number from preferences, builds the next
 * name and calls createFile. createFile makes the directory and an empty file, advances the stored
 * number and inserts the path. If the name is taken, only the number advances and the loop tries
 * again. getFileInfo reads size, time and playback length, and getFreeSize reports free bytes.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;

/**
 * FILE 관리를 위한 Class
 */

public class FileManager {
    /**
     * Appended to each new name and stripped from titles in getFileInfo.
     */
    public static final String FILE_EXTENSION = ".3gp";
    public final String DIRECTORY_NAME = "ToneAndTalk";
    /**
     * Directory under the external storage root; getFileFullPath chooses between this and the next
     * path by preference.
     */
    public final String INTERNAL_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +"/" +DIRECTORY_NAME+ "/";
    public final String EXTERNAL_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +"/" +DIRECTORY_NAME+ "/";
    /**
     * Default only; the constructor replaces it with the resource string.
     */
    public String FILE_PREFIX = "Voice";

    private DataBaseManager mDbManager;
    Context mContext;

    /**
     * Constructor
     *
     * @param context The application context.
     */
    public FileManager(Context context) {
        mContext = context;
        mDbManager = new DataBaseManager(mContext);
        // Opening here assigns DataBaseManager's shared static database.
        mDbManager.open();

        // get file prefix from resources
        FILE_PREFIX = mContext.getResources().getString(R.string.voice_memo_file_prefix);
    }

    /**
     * Loops only while the name is taken; success, a directory failure or an unknown failure ends
     * it. For example, with prefix Voice and stored number 41 it tries Voice00042.3gp. If that
     * exists, the number becomes 42 and the next pass tries Voice00043.3gp.
     */
    public FileResult createNextFile() {
        FileResult f;
        do {
            int lastNum = PreferenceHelper.instance(mContext).getLastFileNum();
            // %05d pads to five digits; numbers above 99999 just get longer.
            String filename = String.format("%s%05d%s", FILE_PREFIX, (lastNum + 1), FILE_EXTENSION);
            f = createFile(filename);
        } while (f.errorCode == FileResult.ERROR_FILE_ALREADY_EXIST);
        return f;
    }


    public FileResult createFile(String filename) {
        FileResult ret;
        String filePath = getFileFullPath(filename);
        Logging.d("filePath=" + filePath);

        File file = new File(filePath);
        File parent = file.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory lets an existing
        // directory pass.
        if (parent.mkdirs() || parent.isDirectory()) {
            try {
                // createNewFile returns false when the file already exists, which marks the name
                // as taken.
                if (file.createNewFile()) {
                    // OK:
                } else {
                    Logging.d("File [" + file.getAbsolutePath() + "] already exist");
                    // increase last file number
                    PreferenceHelper instance = PreferenceHelper.instance(mContext);
                    // Without this bump createNextFile would retry the same name forever.
                    instance.putLastFileNum(instance.getLastFileNum() + 1);
                    return new FileResult(FileResult.ERROR_FILE_ALREADY_EXIST, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logging.e("Can not create file [" + file.getAbsolutePath() + "]: " + e.toString());
                return new FileResult(FileResult.ERROR_UNKNOWN_FAIL, null);
            }

            if (!file.exists()) {
                Logging.d("File " + file.getAbsolutePath() + " NOT exist");
                Toast.makeText(mContext, "File not exist", Toast.LENGTH_LONG).show();
                ret = new FileResult(FileResult.ERROR_UNKNOWN_FAIL, null);
            } else {
                // increase last file number
                PreferenceHelper instance = PreferenceHelper.instance(mContext);
                // The counter advances only once the file exists, so a failed attempt does not use
                // up a number.
                instance.putLastFileNum(instance.getLastFileNum() + 1);

                // insert to Database
                Logging.d("insert to DB [" + filePath + "]");
                // The full path is stored, and deleteFile and renameFile match rows by that exact
                // string.
                mDbManager.insertColumn(filePath);

                ret = new FileResult(FileResult.ERROR_SUCCESS, filePath);
            }
        } else {
            Logging.e("Cannot create directory [" + file.getParent() + "]");
            ret = new FileResult(FileResult.ERROR_CANNOT_CREATE_DIR, null);
        }
        return ret;
    }

    /**
     * The filename is appended as given, with no check for separators or extension.
     */
    public String getFileFullPath(String filename){
        String storage="";
        PreferenceHelper prefHelper = PreferenceHelper.instance(mContext);
        if(prefHelper.getSaveInternalStorage()){
            storage = INTERNAL_DIRECTORY_PATH+filename;
        }else {
            storage = EXTERNAL_DIRECTORY_PATH+filename;
        }
        return storage;
    }

    public boolean deleteFile(String filePath) {
        boolean ret = true;
        // delete file from filesystem
        File targetFile = new File(filePath);
        // A failed delete still counts as success when the file is gone, and the row is then
        // removed as well.
        if (targetFile.delete() == false && targetFile.exists()) {
            ret = false;
        }
        if (ret==true) {
            // delete file from Database
            mDbManager.deleteColumn(filePath);
        }
        return ret;
    }

    /**
     * The new name stays in the source directory: renaming /a/Voice00001.3gp to x.3gp gives
     * /a/x.3gp. It returns false, with a toast, when the source is missing or the target exists.
     */
    public boolean renameFile(String srcFilePath, String destFileName) {
        boolean ret = false;
        File srcFile = new File(srcFilePath);
        if (srcFile.exists() == false) {
            Logging.d("Cannot rename file: [" + srcFilePath + "] not exist");
            Toast.makeText(mContext, "File not exist", Toast.LENGTH_LONG).show();
        } else {
            String destFilePath = srcFile.getParent() + "/" + destFileName;
            File destFile = new File(destFilePath);
            if (destFile.exists() == true) {
                Logging.d("Cannot rename file: [" + destFilePath + "] already exist");
                Toast.makeText(mContext, R.string.voice_memo_error_already_exist, Toast.LENGTH_LONG).show();
            } else {
                Logging.d("Rename [" + srcFilePath + "] to [" + destFilePath + "]");
                ret = srcFile.renameTo(new File(destFilePath));

                // The row is updated only after the file itself was renamed, so a failed rename
                // leaves both unchanged.
                if (ret == true) {
                    // update Database
                    mDbManager.updataColumn(srcFilePath, destFilePath);
                }
            }
        }
        return ret;
    }

    public FileInfo getFileInfo(String filePath) {
        int duration = -1;
        File f = new File(filePath);
        if(f==null) {
            return null;
        }

        // replace removes every occurrence, so a.3gp.3gp gives the title a.
        String title = f.getName().replace(FILE_EXTENSION,"");
        long size = f.length();
        Date date = new Date(f.lastModified());
        // A fixed type, whatever the file holds.
        String type = "audio/mp4";
        // duration 정보를 얻기 위해
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.parse(filePath));
        if(mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
            mediaPlayer.release();
        }else{
            duration = -1;
        }

        return new FileInfo(mContext, title, size, date, type, duration, filePath);
    }

    /**
     * Get available (free) storage size in bytes
     * @param fullPath
     * @return available (free) storage size in bytes
     */
    public long getFreeSize(String fullPath) {
        // 0 is returned for a null or empty path.
        long freeSize = 0;
        if(fullPath!= null && fullPath.length()>0){
            StatFs fs = new StatFs(fullPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // JELLY_BEAN_MR2(API_18) 이후부터는 deprecated 또는 지원되지 않는 함수 교체
                freeSize = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
            } else {
                // The cast comes before the multiplication: 4096 × 1,000,000 is 4,096,000,000,
                // beyond the int maximum of 2,147,483,647.
                freeSize = (long) fs.getBlockSize() * fs.getAvailableBlocks();
            }
            Logging.d("availableSize="+freeSize+" bytes");
        }
        return freeSize;
    }
}
