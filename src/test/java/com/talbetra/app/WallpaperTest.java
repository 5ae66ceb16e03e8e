/*
 * Tests the dynamic wallpaper engine on an 8 by 8 BitmapSurfaceHolder. show stores a source path
 * and fit in the engine's preferences and runs a new engine through the host's start-up callbacks.
 * Each test then checks the engine's private fields, the shadow media player or the drawn pixels,
 * and how they follow visibility, loss of the surface and destruction. ScalingMediaPlayer,
 * installed through the Config annotation, records the scaling mode the engine picks for video.
 */
package com.talbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.ScalingMediaPlayer.class)
public class WallpaperTest {
    /** ShadowMediaPlayer keeps no scaling mode; this one records it. */
    @Implements(MediaPlayer.class)
    public static class ScalingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Stays 0 until the engine sets a mode; 0 is neither scale-to-fit (1) nor crop (2), so a
         * missing call fails the checks.
         */
        int scalingMode;

        @Implementation
        protected void setVideoScalingMode(int mode) {
            scalingMode = mode;
        }
    }

    private static final int FALLBACK = Color.rgb(14, 20, 33);
    /**
     * JUnit makes a new test object for each test, so each test gets a fresh holder, but repeated
     * show calls within one test share it.
     */
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(8, 8);
    private WallpaperService.Engine engine;

    /**
     * The preferences are written before onCreateEngine, and the callbacks then follow the host's
     * order: create, surface created, surface changed, visible. A null fit removes the key,
     * because putString with null acts as remove.
     */
    private void show(String path, String fit) {
        WfDynamicWallpaperService service = Robolectric.buildService(WfDynamicWallpaperService.class).create().get();
        service.getSharedPreferences("wf_dynamic_wallpaper", Context.MODE_PRIVATE).edit()
                .putString("source_path", path).putString("fit", fit).commit();
        engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 8, 8);
        engine.onVisibilityChanged(true);
    }

    private Object field(String name) throws Exception {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    @Test
    public void videoLoopsMutedScaledAndFollowsVisibility() throws Exception {
        // An empty temp file is enough, since the shadow player plays whatever has media info. The
        // upper-case extension and the fit "fIT" expect the engine to match both regardless of
        // case.
        File video = File.createTempFile("clip", ".MP4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        show(video.getAbsolutePath(), "fIT");
        MediaPlayer player = (MediaPlayer) field("videoPlayer");
        ScalingMediaPlayer shadow = (ScalingMediaPlayer) shadowOf(player);
        assertTrue(player.isLooping());
        // A left volume of 0 means the player was muted.
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT, shadow.scalingMode);
        assertTrue(player.isPlaying());
        engine.onVisibilityChanged(false);
        assertFalse(player.isPlaying());
        // Losing the surface must release the player: the field is cleared, and release leaves the
        // shadow in the END state.
        engine.onSurfaceDestroyed(holder);
        assertNull(field("videoPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void fillOrNoFitCrops() throws Exception {
        File video = File.createTempFile("clip", ".webm");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        show(video.getAbsolutePath(), "Fill");
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING,
                ((ScalingMediaPlayer) shadowOf((MediaPlayer) field("videoPlayer"))).scalingMode);
    }

    @Test
    public void gifCoversTheSurfaceAndAdvancesOnlyWhileVisible() throws Exception {
        // No fit is stored here. By the assertions, the GIF's first frame is red and a later one
        // is blue, reached within 150 ms of visible play.
        show(new File("src/test/data/clip.gif").getAbsolutePath(), null);
        assertEquals(Color.RED, holder.bitmap.getPixel(0, 0));
        assertEquals(Color.RED, holder.bitmap.getPixel(7, 7));
        engine.onVisibilityChanged(false);
        // While the wallpaper is hidden, 150 ms of looper time must neither redraw nor move the
        // elapsed position, so showing it again resumes where it stopped.
        long position = (long) field("movieElapsed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Color.RED, holder.bitmap.getPixel(4, 4));
        engine.onVisibilityChanged(true);
        assertEquals(position, (long) field("movieElapsed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Color.BLUE, holder.bitmap.getPixel(4, 4));
        engine.onDestroy();
        assertNull(field("movie"));
        // Zero means nothing is left scheduled on the main looper, so destroy cancelled the frame
        // callbacks.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void apngRepeatsForeverCoversTheSurfaceAndFollowsVisibility() throws Exception {
        show(new File("src/test/data/clip.apng").getAbsolutePath(), "Fill");
        AnimatedImageDrawable image = (AnimatedImageDrawable) field("animatedImage");
        assertEquals(AnimatedImageDrawable.REPEAT_INFINITE, image.getRepeatCount());
        assertTrue(image.isRunning());
        assertEquals(Color.RED, holder.bitmap.getPixel(0, 0));
        assertEquals(Color.RED, holder.bitmap.getPixel(7, 7));
        engine.onVisibilityChanged(false);
        assertFalse(image.isRunning());
        engine.onSurfaceDestroyed(holder);
        assertNull(field("animatedImage"));
    }

    @Test
    public void unplayableSourcesShowTheFallback() throws Exception {
        // Covers a missing file, a broken GIF and a file that is not media. The white erase keeps
        // a pixel left from the previous pass from passing the check, and the path is the
        // assertion message that names the failing case.
        for (String path : new String[] {"src/test/data/missing.gif", "src/test/data/broken.gif", "pom.xml"}) {
            holder.bitmap.eraseColor(Color.WHITE);
            show(new File(path).getAbsolutePath(), "Fill");
            assertEquals(path, FALLBACK, holder.bitmap.getPixel(3, 3));
        }
    }
}
