/*
 * Runs a live wallpaper that plays one media file whose path and fit mode come from private shared
 * preferences. Videos play through MediaPlayer rendering straight into the surface. GIFs play
 * through Movie, drawn frame by frame from a main-looper handler loop. APNGs play through
 * AnimatedImageDrawable, whose invalidations come back through Drawable.Callback. Each engine
 * reloads the source whenever its surface is created, pauses or resumes playback on visibility
 * changes, and releases media when the surface or engine is destroyed. A missing, undecodable or
 * unsupported file leaves a solid dark fill instead.
 */
package com.talbetra.app;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;

public final class WfDynamicWallpaperService extends WallpaperService {
    /**
     * readSource reads the file path and fit mode from this private preference file; a missing fit
     * value counts as "Fill".
     */
    private static final String PREFS_NAME = "wf_dynamic_wallpaper";
    private static final String FILE_PATH_KEY = "source_path";
    private static final String FIT_KEY = "fit";

    @Override
    public Engine onCreateEngine() {
        return new DynamicEngine();
    }

    /**
     * Because loadSource releases everything before calling exactly one loader, at most one of
     * videoPlayer, movie and animatedImage is non-null at a time.
     */
    private final class DynamicEngine extends Engine implements Drawable.Callback {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SurfaceHolder surfaceHolder;
        private MediaPlayer videoPlayer;
        private Movie movie;
        private AnimatedImageDrawable animatedImage;
        private Runnable movieFrame;
        /**
         * movieStartedAt is an uptime base, so the current GIF position is (now - movieStartedAt)
         * modulo the duration; movieElapsed keeps that position across a hide so it can be
         * restored on show.
         */
        private long movieStartedAt;
        private long movieElapsed;
        private boolean visible;
        /**
         * surfaceReady is true only between surface creation and destruction, and every draw
         * method checks it before locking the canvas.
         */
        private boolean surfaceReady;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            surfaceHolder = holder;
            surfaceReady = true;
            // Loading on each surface creation re-reads the preferences, so a recreated surface
            // picks up a newly chosen file.
            loadSource();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Video needs only its scaling mode reapplied, which re-reads the fit setting; a GIF
            // is not redrawn here because its next scheduled frame reads the new canvas size
            // anyway.
            if (videoPlayer != null) {
                applyVideoScaling(videoPlayer);
            }
            else if (animatedImage != null && visible) {
                drawAnimatedFrame();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag before releasing makes the draw methods and scheduleMovieFrame
            // return early from this point on.
            surfaceReady = false;
            releaseMedia();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;

            if (videoPlayer != null) {
                // start and pause throw IllegalStateException when the player is not in a playable
                // state; that is ignored and playback simply stays as it was.
                try {
                    if (visible && !videoPlayer.isPlaying()) {
                        videoPlayer.start();
                    }
                    else if (!this.visible && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
                catch (IllegalStateException ignored) {
                }
            }

            if (movie != null) {
                if (this.visible) {
                    // Shifting the base back by the saved position resumes where the GIF stopped:
                    // paused at 1200 ms and shown again at uptime 50000, the base becomes 48800
                    // and the next frame computes 1200.
                    movieStartedAt = SystemClock.uptimeMillis() - movieElapsed;
                    scheduleMovieFrame();
                }
                else {
                    // The position is saved before the loop is cancelled so the next show can
                    // resume from it.
                    rememberMoviePosition();
                    stopMovieLoop();
                }
            }

            if (animatedImage != null) {
                try {
                    if (this.visible) {
                        animatedImage.start();
                        drawAnimatedFrame();
                    }
                    else {
                        animatedImage.stop();
                    }
                }
                catch (IllegalStateException ignored) {
                }
            }
        }

        @Override
        public void onDestroy() {
            releaseMedia();
            // Passing null clears every pending post on this handler, including runnables the APNG
            // drawable queued through scheduleDrawable.
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }

        private void loadSource() {
            releaseMedia();

            Source source = readSource();
            if (source == null || surfaceHolder == null) {
                drawFallback();
                return;
            }

            // The extension is lowercased, so "clip.MP4" matches ".mp4"; a plain ".png" or a path
            // with no dot reaches the fallback branch.
            String extension = extensionOf(source.filePath);
            try {
                if (".mp4".equals(extension) || ".webm".equals(extension) || ".m4v".equals(extension) || ".mov".equals(extension)) {
                    loadVideo(source);
                }
                else if (".gif".equals(extension)) {
                    loadGif(source.filePath);
                }
                else if (".apng".equals(extension)) {
                    loadAnimatedPng(source.filePath);
                }
                else {
                    drawFallback();
                }
            }
            catch (Exception ex) {
                drawFallback();
            }
        }

        private Source readSource() {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String path = prefs.getString(FILE_PATH_KEY, null);
            // The path must name an existing regular file; otherwise every caller treats the
            // source as absent.
            if (path == null || path.isEmpty() || !new File(path).isFile()) {
                return null;
            }

            return new Source(path, prefs.getString(FIT_KEY, "Fill"));
        }

        private void loadVideo(Source source) {
            // MediaPlayer.create prepares the player in one call; it returns null when the file
            // cannot be opened or prepared. The surface is set on its own, as a wallpaper's holder
            // refuses the keep-screen-on that attaching the holder asks for.
            videoPlayer = MediaPlayer.create(
                    WfDynamicWallpaperService.this,
                    Uri.fromFile(new File(source.filePath)));
            if (videoPlayer == null) {
                drawFallback();
                return;
            }

            videoPlayer.setSurface(surfaceHolder.getSurface());

            videoPlayer.setLooping(true);
            // The video loops with no sound.
            videoPlayer.setVolume(0f, 0f);
            applyVideoScaling(videoPlayer);
            if (visible) {
                videoPlayer.start();
            }
        }

        private void applyVideoScaling(MediaPlayer player) {
            try {
                Source source = readSource();
                // Only "Fit", in any letter case, letterboxes the video; "Fill", any other value,
                // or a file that has since disappeared gives crop-to-fill.
                int mode = source != null && "Fit".equalsIgnoreCase(source.fit)
                        ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
                        : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
                player.setVideoScalingMode(mode);
            }
            catch (IllegalStateException ignored) {
            }
        }

        private void loadGif(String filePath) {
            movie = Movie.decodeFile(filePath);
            if (movie == null) {
                drawFallback();
                return;
            }

            movieElapsed = 0;
            movieStartedAt = SystemClock.uptimeMillis();
            // The Runnable is stored once so removeCallbacks can match the exact instance that was
            // posted.
            movieFrame = this::drawMovieFrame;
            // One frame is drawn at once, even while hidden, so the surface shows the GIF right
            // away; the loop itself only starts when visible.
            drawMovieFrame();
            if (visible) {
                scheduleMovieFrame();
            }
        }

        private void drawMovieFrame() {
            if (movie == null || surfaceHolder == null || !surfaceReady) {
                return;
            }

            // A zero duration becomes 1 so the modulo cannot divide by zero; the elapsed time then
            // stays 0 and the first frame is shown.
            int duration = Math.max(1, movie.duration());
            // The modulo loops playback: with a 2000 ms GIF and 4500 ms since the base, the frame
            // time is 500.
            movieElapsed = (SystemClock.uptimeMillis() - movieStartedAt) % duration;
            movie.setTime((int) movieElapsed);

            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            try {
                canvas.drawColor(Color.BLACK);
                float sourceW = Math.max(1, movie.width());
                float sourceH = Math.max(1, movie.height());
                float targetW = canvas.getWidth();
                float targetH = canvas.getHeight();
                // Taking the larger ratio makes the image cover the whole surface and crop the
                // overflow: a 200x100 GIF on 1080x1920 gets scale 19.2, is drawn 3840x1920 and
                // sits at offset -1380, 0.
                float scale = Math.max(targetW / sourceW, targetH / sourceH);
                float drawW = sourceW * scale;
                float drawH = sourceH * scale;
                float offsetX = (targetW - drawW) / 2.0f;
                float offsetY = (targetH - drawH) / 2.0f;

                canvas.save();
                // Translating before scaling keeps the offsets in screen pixels while the movie
                // draws at 0,0 in its own units.
                canvas.translate(offsetX, offsetY);
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
            }
            finally {
                // Posting in finally returns the canvas even if drawing throws, so the surface is
                // never left locked.
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

            // The loop is rescheduled only after a posted frame; if lockCanvas returned null,
            // frames stop until the next show schedules them again.
            scheduleMovieFrame();
        }

        private void scheduleMovieFrame() {
            if (movieFrame == null || !visible || !surfaceReady) {
                return;
            }

            // Removing the pending frame first keeps at most one queued, since both loadGif and
            // drawMovieFrame can schedule.
            handler.removeCallbacks(movieFrame);
            // 33 ms gives about 30 frames per second.
            handler.postDelayed(movieFrame, 33);
        }

        private void rememberMoviePosition() {
            if (movie == null) {
                return;
            }
            int duration = Math.max(1, movie.duration());
            movieElapsed = (SystemClock.uptimeMillis() - movieStartedAt) % duration;
        }

        private void stopMovieLoop() {
            if (movieFrame != null) {
                handler.removeCallbacks(movieFrame);
            }
        }

        private void loadAnimatedPng(String filePath) {
            // ImageDecoder and AnimatedImageDrawable exist only from API 28 onward, so older
            // devices get the fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                drawFallback();
                return;
            }

            try {
                ImageDecoder.Source source = ImageDecoder.createSource(new File(filePath));
                Drawable drawable = ImageDecoder.decodeDrawable(source);
                // A still image decodes to some other Drawable type, which is not played.
                if (!(drawable instanceof AnimatedImageDrawable)) {
                    drawable.setCallback(null);
                    drawFallback();
                    return;
                }

                animatedImage = (AnimatedImageDrawable) drawable;
                animatedImage.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                // Registering this engine as the callback routes the drawable's redraw and
                // frame-timing requests to invalidateDrawable and scheduleDrawable below.
                animatedImage.setCallback(this);
                drawAnimatedFrame();
                if (visible) {
                    animatedImage.start();
                }
            }
            catch (Exception ex) {
                drawFallback();
            }
        }

        private void drawAnimatedFrame() {
            if (animatedImage == null || surfaceHolder == null || !surfaceReady) {
                return;
            }

            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            try {
                canvas.drawColor(Color.BLACK);
                int sourceW = Math.max(1, animatedImage.getIntrinsicWidth());
                int sourceH = Math.max(1, animatedImage.getIntrinsicHeight());
                // Uses the same cover scale as the GIF path; ceil plus the max against the canvas
                // size keeps float rounding from leaving a strip uncovered. A 500x300 image on
                // 1080x1920 gets scale 6.4, bounds 3200x1920 and left -1060.
                float scale = Math.max(canvas.getWidth() / (float) sourceW, canvas.getHeight() / (float) sourceH);
                int drawW = Math.max(canvas.getWidth(), (int) Math.ceil(sourceW * scale));
                int drawH = Math.max(canvas.getHeight(), (int) Math.ceil(sourceH * scale));
                int left = (canvas.getWidth() - drawW) / 2;
                int top = (canvas.getHeight() - drawH) / 2;
                animatedImage.setBounds(left, top, left + drawW, top + drawH);
                animatedImage.draw(canvas);
            }
            finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        private void drawFallback() {
            if (surfaceHolder == null || !surfaceReady) {
                return;
            }

            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            try {
                // This fixed dark colour marks "nothing playable", unlike the black behind real
                // media.
                canvas.drawColor(Color.rgb(14, 20, 33));
            }
            finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        private void releaseMedia() {
            // Nulling the runnable after cancelling it makes any later scheduleMovieFrame call a
            // no-op.
            stopMovieLoop();
            movieFrame = null;

            if (animatedImage != null) {
                try {
                    animatedImage.stop();
                    // Detaching the callback stops further invalidations from this drawable from
                    // reaching the engine.
                    animatedImage.setCallback(null);
                }
                catch (Exception ignored) {
                }
                animatedImage = null;
            }

            movie = null;

            if (videoPlayer != null) {
                try {
                    // Reset failures are ignored so that release still runs and the player
                    // reference is always dropped.
                    videoPlayer.reset();
                }
                catch (Exception ignored) {
                }
                videoPlayer.release();
                videoPlayer = null;
            }
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Every invalidation repaints the whole surface with the drawable's current frame.
            drawAnimatedFrame();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // The drawable gives its time on the uptimeMillis clock, which is the same base
            // postAtTime uses.
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    }

    private static final class Source {
        final String filePath;
        final String fit;

        Source(String filePath, String fit) {
            this.filePath = filePath;
            this.fit = fit;
        }
    }

    /**
     * The result keeps the dot and starts at the last dot in the whole path, so "a.b.MP4" gives
     * ".mp4". A dot only in a directory name yields text that matches no handled extension.
     */
    private static String extensionOf(String filePath) {
        int dot = filePath.lastIndexOf('.');
        return dot >= 0 ? filePath.substring(dot).toLowerCase() : "";
    }
}
