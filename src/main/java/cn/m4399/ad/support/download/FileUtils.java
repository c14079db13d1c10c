/*
 * Static helpers around downloads. startDownload prepares the target path and then hands the work
 * to DownloadTask on AsyncTask's shared thread pool, so several downloads may run at once.
 * prepareTargetFile creates the parent directories and an empty file and sets their permissions
 * before any bytes are fetched. If that preparation fails, the listener receives result 2 at once,
 * on the caller's thread. The class also deletes files and reads the package name from an APK
 * archive.
 */
package cn.m4399.ad.support.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import cn.m4399.ad.support.SdkLog;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Download the file by URL asynchronously.
     */
    public static void startDownload(String url, String target, final DownloadListener listener) {
        if (prepareTargetFile(target)) {
            SdkLog.logIfDebug("Start download: %s, %s", url, target);
            // Arguments go in the order DownloadTask reads them: the URL first, the target path
            // second.
            new DownloadTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, target);
        } else {
            listener.onFinished(2);
        }
    }

    /**
     * Clean target file if exists.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // A missing file is left alone, and a failed delete is only logged.
        if (file.exists()) {
            // Clean target file
            boolean r = file.delete();
            SdkLog.logIfDebug("Clean file: %s, %s", file.getAbsoluteFile(), r);
        }
    }
    /**
     * Parses the archive without installing it; returns null when the file cannot be parsed or
     * carries no application info.
     */
    public  static String getPackageNameFromApk(Context context,String apkPath){
        SdkLog.logObjectIfDebug("当前时间="+System.currentTimeMillis());
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        String packageName = null;
        if(info != null){
            ApplicationInfo appInfo = info.applicationInfo;
            SdkLog.logObjectIfDebug("当前时间="+System.currentTimeMillis());
            if(appInfo != null){
                packageName = appInfo.packageName;
            }
        }

        return packageName;
    }
    /**
     * Create the target download file.
     *
     * @return true if target file is ready, otherwise false.
     */
    private static boolean prepareTargetFile(String target) {
        // Make sure target file is ready
        final File targetFile = new File(target);
        // Directories are created first because createNewFile needs an existing parent.
        final File targetFileParentDir = targetFile.getParentFile();
        if (targetFileParentDir.exists() ||
                targetFileParentDir.mkdirs()) {
            if (!grantPermission(targetFileParentDir)) {
                SdkLog.logError("Failed to grantPermission download dir: %s",
                        targetFileParentDir.getAbsoluteFile());
                return false;
            }

            // Make sure the file is ready for downloaded
            if (!targetFile.exists()) {
                // An existing file is kept as it is, so DownloadTask can resume from its length.
                try {
                    if (!targetFile.createNewFile()) {
                        SdkLog.logError("Create target file failed: %s", target);
                        return false;
                    }
                } catch (IOException e) {
                    // An IOException is only logged; the grantPermission call below then decides
                    // the result.
                    SdkLog.logError("Create target file failed: %s", targetFile.getAbsoluteFile());
                }
            }

            if (!grantPermission(targetFile)) {
                SdkLog.logError("Failed to grantPermission download dir: %s",
                        targetFile.getAbsoluteFile());
                return false;
            }

            return true;
        } else {
            // Failed to create download dir
            SdkLog.logError("Create parent of target file failed: %s", target);
            return false;
        }
    }

    @SuppressLint("SetWorldReadable")
    private static boolean grantPermission(File dir) {
        boolean ret = true;
        try {
            // Makes the path readable and executable by everyone but writable only by the owner;
            // execute permission on a directory allows entering it. Any refused change, or a
            // SecurityException, gives false.
            if (!dir.setReadable(true, false) ||
                    !dir.setWritable(true, true) ||
                    !dir.setExecutable(true, false)) {
                ret = false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
