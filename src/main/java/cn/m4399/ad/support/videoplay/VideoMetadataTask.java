/*
 * Reads a video's duration, width and height off the main thread with MediaMetadataRetriever and
 * returns them as the task's Integer array result.
 */
package cn.m4399.ad.support.videoplay;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.ad.support.SdkLog;

import java.io.IOException;
import java.util.HashMap;

public class VideoMetadataTask extends AsyncTask<String, Void, Integer[]> {

    @Override
    protected Integer[] doInBackground(String... strings) {
        return retrieveVideoInfo(strings);
    }

    /**
     * Uses only videos[0], a path or URL, with empty request headers, and releases the retriever
     * in every case. Returns {durationMillis, width, height}, e.g. {15000, 1280, 720} for a
     * 15-second 1280x720 clip, or an empty array when no argument is given, the source cannot be
     * opened, or a field is missing or not a number, so callers must check the length.
     */
    protected Integer[] retrieveVideoInfo(String... videos) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videos[0], new HashMap<String, String>());

            String duration = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int durationMillis = Integer.parseInt(duration);

            String width = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int videoWidth = Integer.parseInt(width);

            String height = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int videoHeight = Integer.parseInt(height);

            return new Integer[]{durationMillis, videoWidth, videoHeight};
        } catch (Exception e) {
            SdkLog.logError("Parse video meta data failed: %s", e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                SdkLog.logError("Release video meta retriever failed: %s", e.getMessage());
            }
        }

        return new Integer[]{};
    }
}
