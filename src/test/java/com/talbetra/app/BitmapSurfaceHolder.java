/*
 * Acts as the host's surface holder: every canvas it hands out draws straight into one Bitmap,
 * which callers read back after the engine has drawn.
 */
package com.talbetra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The wallpaper host's part: a surface whose canvas draws into a Bitmap. */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns a new Canvas over the same bitmap on each call, so frames accumulate in it and
     * posting has nothing left to do. The dirty rect is ignored, so drawing is not clipped.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
    @Override public boolean isCreating() { return false; }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    /**
     * Size, format and type requests are ignored, so the bitmap keeps the size given to the
     * constructor.
     */
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setType(int type) { }
    /** As on the wallpaper host. */
    @Override public void setKeepScreenOn(boolean screenOn) {
        throw new UnsupportedOperationException("Wallpapers do not support keep screen on");
    }
}
