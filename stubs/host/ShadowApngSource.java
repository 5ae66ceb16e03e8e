/*
 * Robolectric stand-in for the platform's APNG decoder behind ImageDecoder, which Robolectric's
 * graphics decode as a still image: a file source holding an animated PNG has its frames read
 * with the JDK's image readers, drawn over one another as the file's blend and dispose ops say,
 * and handed on to Robolectric's decoder as an animated GIF with the same delays. The wallpaper
 * sets its own repeat count, so the file's count of plays is not handed on.
 */
package host;

import android.graphics.ImageDecoder;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.graphics.ImageDecoder$FileSource")
public class ShadowApngSource {
    @RealObject
    private Object realSource;

    @Implementation
    public ImageDecoder createImageDecoder(boolean preferAnimation) throws IOException {
        byte[] png = Files.readAllBytes(((File) ReflectionHelpers.getField(realSource, "mFile")).toPath());
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(toGif(png)));
        return ReflectionHelpers.callInstanceMethod(source, "createImageDecoder",
                ClassParameter.from(boolean.class, preferAnimation));
    }

    /** Returns the file as an animated GIF, or unchanged when it has no acTL chunk. */
    private static byte[] toGif(byte[] png) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(png);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        List<ByteBuffer> controls = new ArrayList<>();
        List<ByteArrayOutputStream> frames = new ArrayList<>();
        boolean animated = false;
        boolean inHeader = true;
        for (int at = 8; at + 12 <= png.length; at += 12 + in.getInt(at)) {
            int length = in.getInt(at);
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            inHeader &= !type.equals("IDAT") && !type.equals("fcTL");
            animated |= type.equals("acTL");
            if (type.equals("fcTL")) {
                controls.add(ByteBuffer.wrap(png, at + 8, length).slice());
                frames.add(new ByteArrayOutputStream());
            }
            else if (type.equals("IDAT") && !frames.isEmpty()) {
                frames.get(frames.size() - 1).write(png, at + 8, length);
            }
            else if (type.equals("fdAT") && !frames.isEmpty()) {
                frames.get(frames.size() - 1).write(png, at + 12, length - 4);
            }
            else if (inHeader && !type.equals("IHDR")) {
                header.write(png, at, 12 + length);
            }
        }
        if (!animated || frames.isEmpty()) {
            return png;
        }
        BufferedImage canvas = new BufferedImage(in.getInt(16), in.getInt(20), BufferedImage.TYPE_INT_ARGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(gif);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames.size(); i++) {
            // Each frame becomes a PNG of its own: the file's header with the frame's size.
            ByteBuffer control = controls.get(i);
            byte[] frameHeader = Arrays.copyOfRange(png, 16, 16 + in.getInt(8));
            ByteBuffer.wrap(frameHeader).putInt(control.getInt(4)).putInt(control.getInt(8));
            ByteArrayOutputStream single = new ByteArrayOutputStream();
            single.write(png, 0, 8);
            single.write(chunk("IHDR", frameHeader));
            header.writeTo(single);
            single.write(chunk("IDAT", frames.get(i).toByteArray()));
            single.write(chunk("IEND", new byte[0]));
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(single.toByteArray()));
            int x = control.getInt(12);
            int y = control.getInt(16);
            int den = control.getShort(22) & 0xffff;
            BufferedImage previous = control.get(24) == 2
                    ? new BufferedImage(canvas.getColorModel(), canvas.copyData(null), false, null) : null;
            Graphics2D g = canvas.createGraphics();
            g.setComposite(control.get(25) == 0 ? AlphaComposite.Src : AlphaComposite.SrcOver);
            g.drawImage(frame, x, y, null);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(canvas), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode timing = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            timing.setAttribute("disposalMethod", "restoreToBackgroundColor");
            // GIF delays are whole hundredths of a second, so the APNG fraction is truncated: 1/30
            // s gives 100 / 30 = 3, which is 30 ms rather than about 33. A zero denominator counts
            // as 100, as APNG defines.
            timing.setAttribute("delayTime", String.valueOf((control.getShort(20) & 0xffff) * 100 / (den == 0 ? 100 : den)));
            metadata.setFromTree("javax_imageio_gif_image_1.0", root);
            // Frames written as GIF keep only a palette of at most 256 colours with on-or-off
            // transparency, so partial alpha in the PNG frames does not survive, unlike in an APNG
            // decoded as PNG.
            writer.writeToSequence(new IIOImage(canvas, null, metadata), null);
            g.setComposite(AlphaComposite.Clear);
            if (control.get(24) == 1) {
                g.fillRect(x, y, frame.getWidth(), frame.getHeight());
            }
            else if (previous != null) {
                g.setComposite(AlphaComposite.Src);
                g.drawImage(previous, 0, 0, null);
            }
            g.dispose();
        }
        writer.endWriteSequence();
        out.close();
        return gif.toByteArray();
    }

    private static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        return ByteBuffer.allocate(12 + data.length).putInt(data.length)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(data).putInt((int) crc.getValue()).array();
    }
}
