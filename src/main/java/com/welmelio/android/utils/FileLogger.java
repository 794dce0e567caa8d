/*
 * Mirrors log messages to Android logcat and to a file, writing each file line as comma-separated
 * time in milliseconds, level letter, tag and message. The constructor opens the file once through
 * a 1024-byte buffer and a PrintWriter. If opening fails, the writer stays null, so file writes
 * and flushes silently do nothing while logcat output continues. Per-level flags, all true at
 * start, gate only the file output and never the logcat call. After close, the logger keeps
 * logging to logcat only.
 */
package com.welmelio.android.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class FileLogger {
    File mFile;
    FileOutputStream mFileStream = null;
    BufferedOutputStream mBufferdFile = null;
    PrintWriter mPw = null;

    /**
     * The flags are boxed, so passing null to a setter makes the matching level method throw
     * NullPointerException when it unboxes the flag.
     */
    Boolean mVEnable = true;
    Boolean mDEnable = true;
    Boolean mIEnable = true;
    Boolean mWEnable = true;
    Boolean mEEnable = true;

    public FileLogger( File file , boolean append) {
        mFile = file;
        try {
            // With append true, lines are added to an existing file; with false, the file is
            // truncated. A FileNotFoundException from here is caught as an IOException.
            mFileStream = new FileOutputStream(mFile, append);
            mBufferdFile = new BufferedOutputStream(mFileStream, 1024);
            mPw = new PrintWriter(mBufferdFile);
        } catch (IOException e) {
            mPw = null;
        }
        mVEnable = true;
        mDEnable = true;
        mIEnable = true;
        mWEnable = true;
        mEEnable = true;
    }

    public PrintWriter getmPw() {
        return mPw;
    }

    public Boolean getVEnable() {
        return mVEnable;
    }

    public void setVEnable(Boolean enable) {
        mVEnable = enable;
    }

    public Boolean getDEnable() {
        return mDEnable;
    }

    public void setDEnable(Boolean enable) {
        mDEnable = enable;
    }

    public Boolean getIEnable() {
        return mIEnable;
    }

    public void setIEnable(Boolean enable) {
        mIEnable = enable;
    }

    public Boolean getWEnable() {
        return mWEnable;
    }

    public void setWEnable(Boolean enable) {
        mWEnable = enable;
    }

    public Boolean getEEnable() {
        return mEEnable;
    }

    public void setEEnable(Boolean enable) {
        mEEnable = enable;
    }

    /**
     * v and d flush even when their file output is disabled, which is harmless because flush
     * checks for a null writer.
     */
    public void v(String tag, String msg) {
        if (mVEnable) {
            write("v", tag, msg);
        }
        Log.v(tag, msg);
        flush();
    }

    public void d(String tag, String msg) {
        if (mDEnable) {
            write("d", tag, msg);
        }
        Log.d(tag, msg);
        flush();
    }

    /**
     * i, w and e flush only after an actual file write.
     */
    public void i(String tag, String msg) {
        if (mIEnable) {
            write("i", tag, msg);
            flush();
        }
        Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        if (mWEnable) {
            write("w", tag, msg);
            flush();
        }
        Log.w(tag, msg);
    }

    public void e(String tag, String msg) {
        if (mEEnable) {
            write("e", tag, msg);
            flush();
        }
        Log.e(tag, msg);
    }

    /**
     * The exception's stack trace goes only to logcat; the file line carries just the message.
     */
    public void w(String tag, String msg, Exception error) {
        if (mWEnable) {
            write("w", tag, msg);
            flush();
        }
        Log.w(tag, msg, error);
    }

    public void e(String tag, String msg, Exception error) {
        if (mEEnable) {
            write("e", tag, msg);
            flush();
        }
        Log.e(tag, msg, error);
    }

    public void write(String level, String tag, String msg) {
        if (mPw != null) {
            long currentTime = System.currentTimeMillis();

            mPw.print(currentTime);
            mPw.append(",");
            mPw.print(level);
            mPw.append(",");
            mPw.print(tag);
            mPw.append(",");
            mPw.println(msg);
        }
    }

    public void flush() {
        if (mPw != null) {
            mPw.flush();
        }
    }

    /**
     * Nulling the writer makes a second close a no-op and turns later writes and flushes into
     * no-ops.
     */
    public void close() {
        if (mPw != null) {
            mPw.close();
            mPw = null;
            mFile = null;
            mFileStream = null;
            mBufferdFile = null;
        }
    }
}
