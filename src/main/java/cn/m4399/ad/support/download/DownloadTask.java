/*
 * Downloads one URL to a local file on a background thread, resuming from the file's current size
 * when the server honours a byte range. doInBackground first resolves the final URL and the total
 * length with HEAD requests, then streams a ranged GET into the file and publishes progress.
 * Results are integers: 0 downloaded, 1 already complete, 2 failed. They reach the listener on the
 * main thread through AsyncTask's callbacks. The url and contentLength fields are written by
 * fetchContentLength and read afterwards, so it must run before the GET.
 */
package cn.m4399.ad.support.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.support.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("StaticFieldLeak")
class DownloadTask extends AsyncTask<String, Long, Integer> {
    private String url;

    private long contentLength = 0;
    private final DownloadListener listener;

    DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    protected void notifyResult(Integer result) {
        // With no listener, only failure is reported, as a short toast on the SDK context; results
        // 0 and 1 pass silently.
        if (listener != null) {
            listener.onFinished(result);
        } else if (result == 2) {
            Toast.makeText(SdkManager.getInstance().getContext(),
                    "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        notifyProgress(values);
    }

    protected void notifyProgress(Long... values) {
        final Long complete = values[0];
        // values holds the bytes written so far and the total; only byte counts divisible by 5 are
        // logged, which thins the output.
        if (SdkLog.isDebug() && complete % 5 == 0) {
            SdkLog.logIfDebug("Downloading: %s, %s", complete, values[1]);
        }
        // onStart fires on the (0, total) publish sent just before the copy loop, even when
        // resuming from a non-zero offset.
        if (complete == 0 && listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // local file
        final File targetFile = new File(params[1]);
        // params[0] is the source URL and params[1] the target path; the length of an existing
        // file becomes the resume offset.
        long localFileEndPoint = 0;
        if (targetFile.exists()) {
            // Get endpoint
            localFileEndPoint = targetFile.length();
        }

        final boolean fetched = fetchContentLength(params[0]);
        SdkLog.logIfDebug("+++++++++: %s, %s, %s, %s", targetFile, localFileEndPoint, url, contentLength);
        // A zero length counts as failure. Equal lengths mean the local copy is complete: for
        // example, 1048576 bytes on disk and 1048576 reported returns 1 with no GET.
        if (!fetched
                || contentLength == 0) {
            // Failed to get content length.
            return 2;
        } else if (contentLength == localFileEndPoint) {
            // Already complete
            return 1;
        }

        InputStream is = null;
        FileOutputStream os = null;
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");

            // Requests bytes from the local length onward; for example, 4096 bytes stored of a
            // 10000-byte file sends bytes=4096-10000.
            conn.setRequestProperty("Range", "bytes=" + localFileEndPoint + "-" + contentLength);

            is = conn.getInputStream();
            // A server that ignores the range sends the whole file (200, not 206): write it anew.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                localFileEndPoint = 0;
            }
            // Appends only when resuming; otherwise the file is truncated and written from the
            // start.
            os = new FileOutputStream(targetFile, localFileEndPoint > 0);

            byte buffer[] = new byte[4 << 12]; // 16K
            // Progress counts from the resume offset, so it reports total file bytes rather than
            // bytes fetched in this run.
            long currentByte = localFileEndPoint;

            publishProgress(0L, contentLength); // Start
            for (int len = 0; (len = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, len);
                currentByte += len;
                publishProgress(currentByte, contentLength);
            }

            // Returns 0 once the stream reaches its end; the byte count is not compared with
            // contentLength.
            return 0;
        } catch (Exception e) {
            SdkLog.logError("Download file failed: %s, %s", url, e.getMessage());
            return 2;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                SdkLog.logError("Close stream failed: %s, %s", url, e.getMessage());
            }
        }
    }

    /**
     * Sends a HEAD request to learn the size and the URL that will serve it. On 200 it stores
     * both, on 301 or 302 it follows the Location header recursively, and any other code gives
     * false.
     */
    private boolean fetchContentLength(String originalUrl) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(originalUrl);
            connection.setRequestMethod("HEAD");
            final int responseCode = connection.getResponseCode();

            boolean ret;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                url = originalUrl;
                // A missing Content-Length makes parseLong throw, and the catch turns that into
                // false.
                contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));

                ret = true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                url = connection.getHeaderField("Location");
                // An empty or absent Location ends the chain with false; url holds each redirect
                // target until a hop answers 200.
                ret = !TextUtils.isEmpty(url) && fetchContentLength(url);
            } else {
                ret = false;
            }

            connection.disconnect();

            return ret;
        } catch (Exception e) {
            SdkLog.logError("Get file content length failed: %s, %s", originalUrl, e.getMessage());
            if (connection != null) {
                connection.disconnect();
            }
            return false;
        }
    }

    /**
     * Used by both the HEAD and the GET requests. It sets only the 30-second connect timeout and
     * the shared headers; each caller sets the method and any read timeout.
     */
    private HttpURLConnection openConnection(String originalUrl) throws IOException {
        final URL url = new URL(originalUrl);

        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(30000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept-Encoding", "");

        return conn;
    }

}
