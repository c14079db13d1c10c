/*
 * Uploads saved crash reports and deletes each one the server accepts. On a background thread,
 * every file ending in ".exception" in the directory given as the first parameter is POSTed raw to
 * the URL given as the second. Each accepted file is published as progress, and onProgressUpdate
 * then deletes it on the main thread. Files whose upload fails stay on disk for a later run.
 */
package cn.m4399.ad.support.exception;

import android.os.AsyncTask;

import cn.m4399.ad.support.SdkLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExceptionUploadTask extends AsyncTask<String, File, Void> {

    @Override
    protected Void doInBackground(String... params) {
        return uploadAll(params);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        deleteRecord(values);
    }

    protected void deleteRecord(File... files) {
        // publishProgress is called with one file at a time, so only the first element is read.
        boolean ok = files[0].delete();
        SdkLog.logIfDebug("Delete exception record file %s %s", files[0].getAbsoluteFile(),
                ok ? "success" : "failed");
    }

    protected Void uploadAll(String... params) {
        for (File exceptionRecord : listExceptionFiles(params[0])) {
            if (upload(params[1], exceptionRecord)) {
                publishProgress(exceptionRecord);
            }
        }

        return null;
    }

    private boolean upload(String url, File exceptionRecord) {
        OutputStream outStream = null;
        HttpURLConnection conn = null;
        DataInputStream in = null;
        try {
            conn = openConnection(url);
            outStream = conn.getOutputStream();
            in = new DataInputStream(new FileInputStream(exceptionRecord));

            // The file is streamed in 4096-byte chunks rather than read into memory whole.
            byte[] buffer = new byte[4096];
            int count = 0;
            // 读取文件
            while ((count = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
            }

            // Reading the response completes the request; for error statuses HttpURLConnection
            // throws IOException here, which also ends in false.
            conn.getInputStream();
            // 检查返回值
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            // The method then falls through to return false, so the record file is kept.
            SdkLog.logIfDebug("Upload exception failed: %s, %s", url, e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                SdkLog.logError("Close stream failed: %s, %s", url, e.getMessage());
            }
        }

        return false;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL originURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) originURL.openConnection();
        // Waits at most 5 s to connect and 10 s for each read, so an unresponsive server cannot
        // hold the task indefinitely.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        // Output must be enabled before getOutputStream, which upload calls to send the file as
        // the body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    private File[] listExceptionFiles(String exceptionFilesDir) {
        File exceptionFileParent = new File(exceptionFilesDir);
        File[] result;
        // A missing directory yields an empty array, so uploadAll uploads nothing.
        if (!exceptionFileParent.exists()) {
            SdkLog.logIfDebug("Parent of exception files not exists: %s", exceptionFilesDir);
            result = new File[0];
        } else {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".exception");
                }
            };
            result = exceptionFileParent.listFiles(fileFilter);
        }
        return result;
    }
}
