/*
 * Installs a process-wide uncaught-exception handler that saves matching crashes as report files
 * and then passes each exception to the handler that was installed before it. install first makes
 * sure the report directory exists, wraps the previous default handler, and starts a background
 * upload of reports left from earlier runs. A crash is written only when its stack trace contains
 * the given key text, one file per crash, named by the time in milliseconds.
 */
package cn.m4399.ad.support.exception;

import android.os.Build;

import cn.m4399.ad.support.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class ExceptionInterceptor implements Thread.UncaughtExceptionHandler {
    private String mExceptionDir;
    private ExceptionFormatter mExceptionFormatter;
    private String mExceptionKey;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private ExceptionInterceptor(String exceptionDir, String exceptionKey, ExceptionFormatter extras,
            Thread.UncaughtExceptionHandler defaultHandler) {
        mExceptionDir = exceptionDir;

        // appendKey and appendValue return the same formatter, so brand, model and release are
        // added to the caller's extras object itself and come before the error lines in every
        // report.
        mExceptionFormatter = extras
                .appendKey("brand").appendValue(Build.BRAND) //手机品牌
                .appendKey("model").appendValue(Build.MODEL) //机型
                .appendKey("system_version").appendValue(Build.VERSION.RELEASE);//系统版本

        mExceptionKey = exceptionKey;

        this.defaultHandler = defaultHandler;
    }

    public static void install(String exceptionDir, String exceptionKey,
            String exceptionUploadUrl, ExceptionFormatter extras) {
        // Without the directory, neither the handler nor the upload task is set up, and the
        // previous handler stays in place.
        if (ensureDir(exceptionDir)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionInterceptor(exceptionDir,
                    exceptionKey, extras, Thread.getDefaultUncaughtExceptionHandler()));
            new ExceptionUploadTask().execute(exceptionDir, exceptionUploadUrl);
        }
    }

    private static boolean ensureDir(String exceptionDir) {
        File dir = new File(exceptionDir);
        if (dir.exists() || dir.mkdirs()) {
            return true;
        }
        SdkLog.logError("Initialize exception dir failed, self exception handler unavailable");
        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String exception = stackTraceToString(ex);
        // Only traces containing the key are written; the directory is checked again because it
        // may have been removed since install.
        if (shouldRecord(exception)) {
            try {
                final long now = System.currentTimeMillis();
                // Opened without append, so an existing file at the same path is replaced.
                FileWriter writer = new FileWriter(exceptionFilePath(now), false);
                try {
                    writer.write(mExceptionFormatter.format(exception, now));
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                SdkLog.logError("Write trace message failed, %s", e.getMessage());
            }
        }

        // The previous handler still runs after the report is written, so the usual crash handling
        // goes on as before.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean shouldRecord(String stackTrace) {
        return stackTrace.contains(mExceptionKey) && ensureDir(mExceptionDir);
    }

    private String exceptionFilePath(long now) {
        // Example: a crash at 1234 ms gives "<dir>/1234.exception", the suffix the upload task
        // filters on.
        return mExceptionDir + File.separator + now + ".exception";
    }

    private String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printer = new PrintStream(baos);
        try {
            throwable.printStackTrace(printer);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                SdkLog.logError("Close stream failed: %s", e.getMessage());
            }
        }
        return baos.toString();
    }

    @Override
    public String toString() {
        return "ExceptionInterceptor{" +
                "mExceptionDir='" + mExceptionDir + '\'' +
                ", mExceptionFormatter=" + mExceptionFormatter +
                ", mExceptionKey='" + mExceptionKey + '\'' +
                '}';
    }
}
