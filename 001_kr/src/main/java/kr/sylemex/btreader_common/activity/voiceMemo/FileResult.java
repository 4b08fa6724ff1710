/*
 * Result of FileManager.createFile and createNextFile: one of the four ERROR_ codes, plus the
 * created full path, which is set only with ERROR_SUCCESS and null otherwise.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

public class FileResult {
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_UNKNOWN_FAIL = 1;
    public static final int ERROR_FILE_ALREADY_EXIST = 2;
    public static final int ERROR_CANNOT_CREATE_DIR = 3;

    public int errorCode;
    public String filePath;

    public FileResult(int errorCode, String filePath) {
        this.errorCode = errorCode;
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "FileResult{" +
                "errorCode=" + errorCode +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
