/*
 * Two decode passes: the first reads only the bounds, the second decodes at a power-of-two sample
 * size, and then the centre is cut out at the wanted aspect ratio.
 */
package com.elnotra.piper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files for display at a given size.
 */
public class ImageDecoder {

    /**
     * Decodes the centre of the image at path that has the aspect ratio width:height, scaled down
     * by a power of two as long as it stays at least width by height.
     *
     * @return the bitmap, or null when path is null or the file cannot be decoded
     */
    public static Bitmap decodeCenteredRegion(String path, int width, int height) {
        if (path == null || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight, which stay non-positive for an unreadable file.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // The largest centred region with the wanted aspect ratio.
        int regionWidth = options.outWidth;
        // Long products avoid int overflow. Example: for a 4000x3000 image and 400x400 wanted, the
        // height 4000 exceeds 3000, so the region becomes 3000x3000.
        int regionHeight = (int) ((long) regionWidth * height / width);
        if (regionHeight > options.outHeight) {
            regionHeight = options.outHeight;
            regionWidth = (int) ((long) regionHeight * width / height);
        }

        int sampleSize = 1;
        // 3000/2 and 3000/4 still cover 400, but 3000/8 = 375 does not, so sampleSize is 4. The
        // image is never scaled up.
        while (regionWidth / (sampleSize * 2) >= width && regionHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap full = BitmapFactory.decodeFile(path, options);
        if (full == null) {
            return null;
        }

        // Clamped to the decoded size, since the decoder may round, and to at least 1. In the
        // example this gives a 750x750 crop at x 125.
        int cropWidth = Math.max(1, Math.min(full.getWidth(), regionWidth / sampleSize));
        int cropHeight = Math.max(1, Math.min(full.getHeight(), regionHeight / sampleSize));
        Bitmap region = Bitmap.createBitmap(full, (full.getWidth() - cropWidth) / 2,
                (full.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        // createBitmap may return the source when the crop covers all of it; recycling it then
        // would destroy the result.
        if (region != full) {
            full.recycle();
        }
        return region;
    }
}
