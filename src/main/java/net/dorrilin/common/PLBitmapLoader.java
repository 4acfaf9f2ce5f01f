/*
 * Loads one image url at a given size into an ImageView, an ImageButton, a callback or any mix of
 * these, configured through chained with and into calls before load. load tries the memory cache
 * first, then a file on disk, which it decodes either inline or on a worker thread. Failing both,
 * it starts or joins a shared download task in PLUtil.loadBitmapTasks. Results go to finish, which
 * caches the bitmap under the url-width-height key, updates the views and notifies the activity
 * and callback. cancel silences only that last part, so bitmaps are still cached.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class PLBitmapLoader {
    private final String imageUrl;
    private final int width;
    private final int height;
    /**
     * Shown whenever there is no bitmap; defaults to a transparent color.
     */
    private int placeholderResID = android.R.color.transparent;
    /**
     * Background decoding also needs an activity; without one, the file is decoded on the calling
     * thread.
     */
    private boolean decodeInBackground = true;

    private LruCache<String, Bitmap> cache;
    private PLUtil.BitmapLoadedCallback callback;
    private boolean resizeImageView;
    private ImageView imageView;
    private ImageButton imageButton;

    private PLActivity activity;
    /**
     * Set by cancel and checked only in finish, after the bitmap has been cached.
     */
    private boolean cancelled;

    public PLBitmapLoader(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width =  width;
        this.height = height;
    }

    public void cancel() {
        this.cancelled = true;
    }

    private void finish(Bitmap bitmap, boolean async) {
        // Same key that load looks up, so a later loader with the same url and size hits the
        // cache.
        String key = PLBitmapCache.cacheKey(imageUrl, width, height);
        if (cache != null && bitmap != null) {
            cache.put(key, bitmap);
        }
        if (!cancelled) {
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (resizeImageView) {
                        // We have to size the image view after the bitmap is obtained.
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Point screenSize = PLUtil.getScreenSize();
                        int newWidth = imageView.getMeasuredWidth();
                        if (newWidth == 0) {
                            newWidth = screenSize.x;
                        }
                        float ratio = ((float) newWidth / width);
                        int newHeight = (int) Math.ceil(height * ratio);
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        // Without layout params the bitmap is still shown, but the view keeps its
                        // size.
                        if (layoutParams != null) {
                            layoutParams.height = newHeight;
                            layoutParams.width = newWidth;
                            imageView.setLayoutParams(layoutParams);
                        }
                    }
                } else {
                    imageView.setImageResource(placeholderResID);
                }
            }
            if (imageButton != null) {
                if (bitmap != null) {
                    imageButton.setImageBitmap(bitmap);
                } else {
                    imageButton.setImageResource(placeholderResID);
                }
            }
            // Async results skip this because the shared download task was handed the activity
            // itself.
            if (activity != null && !async) {
                activity.bitmapLoaded(key);
            }
            if (callback != null) {
                callback.bitmapLoaded(imageUrl, bitmap);
            }
        }
    }

    public PLBitmapLoader intoImageButton(ImageButton imageButton) {
        this.imageButton = imageButton;
        return this;
    }

    public PLBitmapLoader intoImageView(ImageView imageView) {
        return intoImageView(imageView, false);
    }

    public PLBitmapLoader intoImageView(ImageView imageView, boolean resizeImageView) {
        this.imageView = imageView;
        this.resizeImageView = resizeImageView;
        return this;
    }

    public PLBitmapLoader load(PLUtil.BitmapLoadedCallback callback) {
        withCallback(callback);
        return load();
    }

    public PLBitmapLoader load() {
        String key = PLBitmapCache.cacheKey(this.imageUrl, this.width, this.height);
        // When PLUtil.validateString rejects the url, finish gets null and the placeholder is
        // shown.
        if (!PLUtil.validateString(this.imageUrl)) {
            // No url
            finish(null, false);
        } else {
            if (cache != null) {
                // Asset may already be cached.
                Bitmap bitmap = cache.get(key);
                if (bitmap != null) {
                    // A memory hit finishes synchronously, before load returns.
                    finish(bitmap, false);
                    return this;
                }
            }
            // Look for the file in the file system.
            final File image = PLUtil.getCachedFile(this.imageUrl);
            if (image.exists()) {
                // We have the url, and the file exists.
                if (decodeInBackground && activity != null) {
                    if (imageView != null) {
                        // Clear the current image while decoding.
                        imageView.setImageBitmap(null);
                    }
                    PLUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a 400x300 request is tried at 400x300, then 200x150, then
                            // 100x75. If all three run out of memory, nothing is posted and the
                            // view keeps the cleared image.
                            double[] levels = {1.0, 0.5, 0.25}; // Halve the size on each out of memory retry.
                            for(double factor : levels) {
                                try {
                                    final Bitmap b = PLUtil.decodeFile(image, (int) (width * factor), (int) (height * factor));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // finish touches views, so it is posted to the UI
                                            // thread.
                                            finish(b, false);
                                        }
                                    });
                                    break; // If we get to this point, we were successful.
                                } catch (OutOfMemoryError e) {
                                    // Try again with a smaller image.
                                }
                            }
                        }
                    });
                } else {
                    Bitmap bitmap = PLUtil.decodeFile(image, this.width, this.height);
                    finish(bitmap, false);
                }
            } else {
                // Warn UI that we don't have the image.
                if (this.imageView != null) {
                    this.imageView.setImageResource(placeholderResID);
                }

                // Look for an existing asynctask that's attempting to fetch the bitmap.
                PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(key);

                // Middleware callback that calls through to the callback on the completion of the asynctask.
                PLUtil.BitmapLoadedCallback middleware = new PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        // Ignores results for any other url; async true makes finish skip the
                        // activity notification.
                        if (PLBitmapLoader.this.imageUrl.equals(url)) {
                            finish(bitmap, true);
                        }
                    }
                };

                if (task == null) {
                    // The task is registered before it runs, so loaders that arrive meanwhile join
                    // it through addCallback.
                    task = new PLUtil.LoadBitmapTask(this.imageUrl, this.width, this.height, middleware, this.activity);
                    PLUtil.loadBitmapTasks.put(key, task);
                    PLUtil.executePooledAsyncTask(task, new Void[0]);
                } else {
                    task.addCallback(middleware);
                }
            }
        }
        return this;
    }

    public PLBitmapLoader resizeToFitImage(boolean resize) {
        // Sets the same flag as the second argument of intoImageView; the last call wins.
        this.resizeImageView = resize;
        return this;
    }

    public PLBitmapLoader withActivity(PLActivity activity) {
        this.activity = activity;
        return this;
    }

    public PLBitmapLoader withCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
        return this;
    }

    public PLBitmapLoader withCallback(PLUtil.BitmapLoadedCallback callback) {
        this.callback = callback;
        return this;
    }

    public PLBitmapLoader withDecodeInBackground(boolean decodeInBackground) {
        this.decodeInBackground = decodeInBackground;
        return this;
    }

    public PLBitmapLoader withPlaceholderID(@DrawableRes int id) {
        this.placeholderResID = id;
        return this;
    }

    @NonNull
    public static PLBitmapLoader getLoader(String imageUrl, int width, int height) {
        return new PLBitmapLoader(imageUrl, width, height);
    }
}
