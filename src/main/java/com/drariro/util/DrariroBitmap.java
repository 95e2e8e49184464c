package com.drariro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns local images and videos into JPEG bytes small enough to send to an AirKan TV. Each method
 * returns null when the file cannot be decoded.
 */
public class DrariroBitmap {
    private static final String TAG = "ML::DrariroBitmap";

    // A 640 x 480 picture: the size the AirKan photo cache reduces large files to.
    private static final int MAX_PIXELS = 640 * 480;
    private static final int JPEG_QUALITY = 90;

    /**
     * The image (the first frame of a GIF) reduced to at most MAX_PIXELS, keeping its aspect.
     */
    public static byte[] getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "cannot decode: " + path);
            return null;
        }

        // Sampling halves the sides cheaply while a halved image still holds MAX_PIXELS; the
        // exact scale below does the rest.
        int sample = 1;
        while ((long) (options.outWidth / (sample * 2)) * (options.outHeight / (sample * 2))
                >= MAX_PIXELS) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.w(TAG, "cannot decode: " + path);
            return null;
        }

        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels > MAX_PIXELS) {
            double scale = Math.sqrt((double) MAX_PIXELS / pixels);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return toJpeg(bitmap);
    }

    /**
     * A frame near the start of the video, as a JPEG.
     */
    public static byte[] getFrameFromVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                Log.w(TAG, "no frame in: " + path);
                return null;
            }
            return toJpeg(frame);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read video: " + path, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release failed: " + e);
            }
        }
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
