/*
 * Holds one recording's details; FileManager.getFileInfo fills it from the file and a MediaPlayer
 * probe. Fields change only through the setters, which accept any value without checks.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.content.Context;

import java.util.Date;

/**
 * FileInfo 관리를 위한 Class
 */
public class FileInfo {
    /**
     * File name with the extension removed, as set by getFileInfo.
     */
    private String mTitle;
    private long mSize;
    /**
     * The file's last-modified time from getFileInfo; null from the short constructor.
     */
    private Date mDate;
    private String mType;
    /**
     * Milliseconds from MediaPlayer.getDuration, or -1 when getFileInfo could not open the file
     * for playback.
     */
    private int mDuration;
    /**
     * Full path, the same string stored in the database row.
     */
    private String mPath;


    /**
     * Constructor
     *
     * @param context The application context.
     */
    public FileInfo(Context context) {
        // Defaults: empty strings, size and duration 0, date null.
        this(context, "", 0, null, "", 0, "");
    }

    public FileInfo(Context context, String title, long size, Date date, String type, int duration, String path) {
        this.mTitle = title;
        this.mSize = size;
        this.mDate = date;
        this.mType = type;
        this.mDuration = duration;
        this.mPath = path;
    }

    public void setTitle(String Title) {
        this.mTitle = Title;
    }

    public void setSize(long Size) {
        this.mSize = Size;
    }


    public void setDate(Date dDate) {
        this.mDate = dDate;
    }

    public void setType(String Type) {
        this.mType = Type;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public long getSize() {
        return this.mSize;
    }

    public Date getDate() {
        return this.mDate;
    }

    public String getType() {
        return this.mType;
    }

    public int getDuration() {
        return this.mDuration;
    }

    public String getPath() {
        return this.mPath;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "Title='" + mTitle + '\'' +
                ", Size=" + mSize +
                ", Date=" + mDate +
                ", Type='" + mType + '\'' +
                ", Duration=" + mDuration +
                ", Path='" + mPath + '\'' +
                '}';
    }
}
