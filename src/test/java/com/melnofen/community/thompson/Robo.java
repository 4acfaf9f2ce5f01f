package com.melnofen.community.thompson;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * What the app's tests share: waiting for the app's background work (real threads and the server
 * stand-in) while the main looper runs, following the screens an activity starts, and saving a
 * screen as a PNG under target/screens.
 */
public final class Robo {
    private static final long TIMEOUT_MS = 20000;

    private Robo() {
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(final String what, final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the given one starts. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil("an activity started by " + activity.getClass().getSimpleName(), () -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(final Activity activity, final String name) {
        final View view = activity.getWindow().getDecorView();
        final int width = view.getWidth() > 0 ? view.getWidth() : 480;
        final int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
