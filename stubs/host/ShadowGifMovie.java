/*
 * Robolectric stand-in for the platform's GIF decoder behind android.graphics.Movie, which
 * Robolectric does not decode: it reads the frames with the JDK's image readers, draws each one
 * over the frames before it, and draws the frame of the set time onto the canvas.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowGifMovie {
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> frameEnds = new ArrayList<>();
    private int width;
    private int height;
    private int time;

    @Implementation
    protected static Movie nativeDecodeStream(InputStream is) {
        try (ImageInputStream input = ImageIO.createImageInputStream(is)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(input);
            int count = reader.getNumImages(true);
            if (count < 1) {
                return null;
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            BufferedImage screen = null;
            int end = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                if (screen == null) {
                    // The movie's size comes from the first frame's offset plus its size, not from
                    // the GIF's logical screen size, which the platform decoder reports.
                    screen = new BufferedImage(
                            Integer.parseInt(descriptor.getAttribute("imageLeftPosition")) + frame.getWidth(),
                            Integer.parseInt(descriptor.getAttribute("imageTopPosition")) + frame.getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    shadow.width = screen.getWidth();
                    shadow.height = screen.getHeight();
                }
                screen.getGraphics().drawImage(frame, Integer.parseInt(descriptor.getAttribute("imageLeftPosition")),
                        Integer.parseInt(descriptor.getAttribute("imageTopPosition")), null);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
                shadow.frames.add(screen.getRGB(0, 0, shadow.width, shadow.height, null, 0, shadow.width));
                shadow.frameEnds.add(end);
            }
            return movie;
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return frameEnds.get(frameEnds.size() - 1);
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int frame = 0;
        while (frame < frames.size() - 1 && time >= frameEnds.get(frame)) {
            frame++;
        }
        canvas.drawBitmap(Bitmap.createBitmap(frames.get(frame), width, height, Bitmap.Config.ARGB_8888), x, y, paint);
    }
}
