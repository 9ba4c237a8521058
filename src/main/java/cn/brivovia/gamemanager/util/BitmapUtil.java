/*
 * Static bitmap helpers. decodeSampledBitmap reads the image bounds first and then decodes with a
 * power-of-two subsample. fitToFrame and toRoundCorner build new bitmaps and, when recycle is
 * true, free the source, so callers must not use src afterwards.
 */
package cn.brivovia.gamemanager.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap decoding and shaping for icons, assistant images and the splash image.
 */
public class BitmapUtil {

    /**
     * Decodes a file with the largest power-of-two sample size that keeps it at least reqWidth x
     * reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. An
        // unreadable file leaves them non-positive, so the sample stays 1 and the second decode
        // returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles while half again still covers the request. Example: 4000x3000 with a 500x500
        // request goes 2, then 4, then stops because 3000/8 = 375 < 500, decoding about 1000x750.
        // A zero or negative request keeps sample 1.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales src to the frame: keepRatio fits it inside the frame with its aspect ratio, otherwise
     * it is stretched to the frame. recycle frees src once a new bitmap replaces it.
     */
    public static Bitmap fitToFrame(Rect frame, Bitmap src, boolean keepRatio, boolean recycle) {
        if (src == null || frame.width() <= 0 || frame.height() <= 0) {
            // A null source or an empty frame returns src unchanged and recycles nothing.
            return src;
        }
        int width = frame.width();
        int height = frame.height();
        if (keepRatio) {
            // The smaller ratio makes both sides fit: a 200x200 frame and a 400x100 source give
            // scale 0.5 and 200x50.
            float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
            // At least 1 px, since createScaledBitmap rejects zero sizes.
            width = Math.max(1, Math.round(src.getWidth() * scale));
            height = Math.max(1, Math.round(src.getHeight() * scale));
        }
        Bitmap result = Bitmap.createScaledBitmap(src, width, height, true);
        // createScaledBitmap can hand back src itself when the size already matches; recycling it
        // then would destroy the result.
        if (recycle && result != src) {
            src.recycle();
        }
        return result;
    }

    /**
     * Draws src scaled to width x height with corners of the given radius. recycle frees src.
     */
    public static Bitmap toRoundCorner(Bitmap src, int radius, int width, int height, boolean recycle) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        // The rounded rectangle is an opaque mask. SRC_IN then keeps the bitmap's pixels only
        // inside it, cutting the corners.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into width x height, so a different aspect ratio distorts
        // it.
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), rect, paint);
        if (recycle && output != src) {
            src.recycle();
        }
        return output;
    }
}
