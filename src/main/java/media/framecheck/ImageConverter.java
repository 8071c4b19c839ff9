package media.framecheck;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns a decoded video frame (YUV_420_888) into a Bitmap.
 */
public class ImageConverter {
    /** ARGB pixels of one frame. */
    public static class Frame {
        final int width;
        final int height;
        final int[] argb;

        Frame(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    /**
     * Converts a YUV_420_888 image with BT.601 coefficients, honouring each plane's row and pixel
     * strides. Returns null for a null image or another format.
     */
    public static Frame convert(Image image) {
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888)
            return null;
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        int uvRow = planes[1].getRowStride(), uvPixel = planes[1].getPixelStride();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int yy = (y.get(row * yRow + col * yPixel) & 255) - 16;
                int uvIndex = (row / 2) * uvRow + (col / 2) * uvPixel;
                int uu = (u.get(uvIndex) & 255) - 128;
                int vv = (v.get(uvIndex) & 255) - 128;
                int c = 1192 * Math.max(yy, 0);
                int r = clamp((c + 1634 * vv) >> 10);
                int g = clamp((c - 833 * vv - 400 * uu) >> 10);
                int b = clamp((c + 2066 * uu) >> 10);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return new Frame(w, h, argb);
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(x, 255);
    }

    public static Bitmap toBitmap(Frame frame) {
        if (frame == null)
            return null;
        return Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }
}
