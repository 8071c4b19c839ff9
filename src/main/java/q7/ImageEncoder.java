package q7;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageEncoder {
    /** The bitmap as JPEG bytes, quality 80. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
