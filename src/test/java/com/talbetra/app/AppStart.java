/*
 * Starts the app inside Robolectric as a device and wallpaper host would, and prints what
 * happened. It builds the launcher activity from the package's launch intent and presses back on
 * it. It then creates the package's first wallpaper service and drives its engine through the
 * host's callbacks on a BitmapSurfaceHolder, taking size, source, fit and output path from system
 * properties. After a second of main-looper time and a hide and show, it saves the drawn bitmap as
 * a PNG, and field reads the engine's private fields to tell which kind of media loaded.
 */
package com.talbetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app as Android would, doing the host's part. Not part of the normal test
 * run; see README.md for the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the launch intent, so whatever activity the manifest
        // marks as launcher is used; setup takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // isFinishing afterwards shows whether the press finished the activity or a registered
        // back callback took it.
        activity.onBackPressed();
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? ", finishing" : ", open"));

        // Takes the first service in this package that answers the wallpaper interface; if none is
        // declared, get(0) throws.
        ServiceInfo info = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        WallpaperService service = Robolectric.buildService(
                (Class<? extends WallpaperService>) Class.forName(info.name)).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        // The surface is 270 by 480 pixels unless the width or height system property is set.
        int width = Integer.getInteger("width", 270);
        int height = Integer.getInteger("height", 480);
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(width, height);
        engine.onCreate(holder);

        String source = new File(System.getProperty("source", "")).getAbsolutePath();
        // The shadow player only plays sources it has media info for, so the file is registered
        // before the engine sees it, as 10 seconds long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(source))), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // commit writes at once, so the source path and fit (default Fill) are stored before the
        // engine is given its surface.
        service.getSharedPreferences("wf_dynamic_wallpaper", Context.MODE_PRIVATE).edit()
                .putString("source_path", source).putString("fit", System.getProperty("fit", "Fill")).commit();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        // Advances the paused main looper by one second, running the frames the engine posted in
        // that time; the hide and show after it exercise pausing and resuming before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/wallpaper.png"))) {
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("runtime recorded: " + mono.android.Runtime.log);
        // The checks run in the order video, GIF, APNG, and the first non-null field decides the
        // printed kind.
        MediaPlayer video = (MediaPlayer) field(engine, "videoPlayer");
        AnimatedImageDrawable apng = (AnimatedImageDrawable) field(engine, "animatedImage");
        if (video != null) {
            System.out.println("loaded: video, " + (video.isPlaying() ? "playing" : "paused") + ", looping " + video.isLooping());
        }
        else if (field(engine, "movie") != null) {
            System.out.println("loaded: GIF, at " + field(engine, "movieElapsed") + " ms");
        }
        else if (apng != null) {
            System.out.println("loaded: APNG, " + (apng.isRunning() ? "running" : "stopped"));
        }
        else {
            System.out.println("loaded: fallback");
        }
    }

    /**
     * getDeclaredField looks only at the engine's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object engine, String name) throws Exception {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }
}
