/*
 * Callbacks for a download's start and for its end, which carries a result code.
 */
package cn.m4399.ad.support.download;

public interface DownloadListener {

    /**
     * Start to download file.
     */
    void onStart();

    /**
     * Download finished with the given result code.
     */
    void onFinished(int result);
}
