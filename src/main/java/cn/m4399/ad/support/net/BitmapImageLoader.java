/*
 * Volley ImageLoader on the shared request queue that keeps decoded bitmaps in an in-memory LRU
 * cache limited by total bytes.
 */
package cn.m4399.ad.support.net;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapImageLoader extends ImageLoader {
    public BitmapImageLoader() {
        super(RequestManager.getQueue(), new LruBitmapCache());
    }

    private static class LruBitmapCache implements ImageLoader.ImageCache {
        /**
         * The limit of 8388608 means 8 MiB because sizeOf reports bytes: a 100x100 ARGB_8888
         * bitmap counts 400 x 100 = 40000.
         */
        private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(8388608) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        @Override
        public Bitmap getBitmap(String key) {
            return bitmapCache.get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            bitmapCache.put(key, bitmap);
        }
    }
}
