package util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawables subsampled to about the size they are shown at.
 */
public class ImageLoader {
    /** Decodes resId with the largest power-of-2 subsampling that keeps it at least reqWidth x reqHeight. */
    public static Bitmap loadBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Example: 4000 x 3000 asked at 500 x 500 tries 2 (2000 x 1500) and 4 (1000 x 750). It
        // stops before 8, whose 375 height falls short, so 4 is used.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
