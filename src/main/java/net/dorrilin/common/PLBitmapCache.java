/*
 * Holds decoded bitmaps in a memory LRU cache sized by their byte count, and fills it from a disk
 * copy or, when there is none, from a download. load does this synchronously, keyed by the url
 * alone and decoded at this cache's target size. The static loadBitmap does the same work off the
 * main thread and reports back through a callback. cacheKey builds the url-width-height keys that
 * PLBitmapLoader uses to cache one url at several sizes.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.io.File;

import net.dorrilin.common.util.NetworkUtil;

public class PLBitmapCache extends LruCache<String, Bitmap> {


    public static final int ONE_MEBIBYTE = 1024 * 1024;
    /**
     * 20 MiB is 20,971,520 bytes; a 1000 by 500 ARGB_8888 bitmap takes 2,000,000 bytes, so roughly
     * ten of those fit.
     */
    private static final int DEFAULT_MAX_BYTES = 20 * ONE_MEBIBYTE;

    /**
     * -1 is passed through to PLUtil.decodeFile when no target size was given.
     */
    private int imgHeight = -1;
    private int imgWidth = -1;

    public PLBitmapCache(int maxSize) {
        super(maxSize);
    }

    public PLBitmapCache(int maxSize, int width, int height) {
        super(maxSize);
        imgWidth = width;
        imgHeight = height;
    }

    public Bitmap load(String url) throws Exception {
        // The order is memory, then the disk file, then a download, all on the calling thread.
        Bitmap bitmap = get(url);
        if (bitmap == null) {
            File image = PLUtil.getCachedFile(url);
            if (image.exists()) {
                bitmap = PLUtil.decodeFile(image, imgWidth, imgHeight);
                if (bitmap != null) {
                    put(url, bitmap);
                }
            } else {
                File downloaded = NetworkUtil.download(url);
                bitmap = PLUtil.decodeFile(downloaded, imgWidth, imgHeight);
                if (bitmap != null) {
                    put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        if (value == null) {
            return 1;
        }

        // Returning bytes turns maxSize into a byte budget. KitKat and later report the
        // allocation, which can exceed the pixels in use; older versions use row bytes times
        // height.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                ? value.getAllocationByteCount()
                : value.getRowBytes() * value.getHeight();
    }

    public static LruCache<String, Bitmap> buildCache() {
        return buildCache(DEFAULT_MAX_BYTES, -1, -1);
    }

    public static LruCache<String, Bitmap> buildCache(int maxBytes, int width, int height) {
        return new PLBitmapCache(maxBytes, width, height);
    }

    public static String cacheKey(String imageUrl, int width, int height) {
        // Example: ("img.png", 100, 50) gives "img.png-100-50".
        return String.format("%1$s-%2$s-%3$s", imageUrl, width, height);
    }

    public static void loadBitmap(final String url,
                                  final int width,
                                  final int height,
                                  final LruCache<String, Bitmap> cache,
                                  final PLUtil.BitmapLoadedCallback callback) {
        // A memory hit calls back at once, on the calling thread, before this method returns.
        Bitmap bitmap = cache != null ? cache.get(url) : null;
        if (bitmap == null) {
            PLUtil.executePooledAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    File image = PLUtil.getCachedFile(url);
                    if (image.exists()) {
                        bitmap = PLUtil.decodeFile(image, width, height);
                    } else {
                        image = NetworkUtil.download(url);
                        if (image != null) {
                            bitmap = PLUtil.decodeFile(image, width, height);
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread; a failed load still calls back, with null, and is
                    // never cached.
                    if (bitmap == null) {
                        PLLog.error("Image load failed for url: " + url);
                    } else {
                        if (cache != null) {
                            cache.put(url, bitmap);
                        }
                    }
                    callback.bitmapLoaded(url, bitmap);
                }
            }, new Void[0]);

        } else {
            callback.bitmapLoaded(url, bitmap);
        }
    }
}
