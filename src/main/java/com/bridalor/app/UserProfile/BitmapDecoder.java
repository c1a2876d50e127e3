package com.bridalor.app.UserProfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class BitmapDecoder {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 3, so the result is at least 3 even for small images. BitmapFactory rounds
        // non-power-of-two values down, so 3 decodes as 2 and 6 as 4.
        int inSampleSize = 3;

        // Example: a 4000x3000 image with a 400x300 request gives halves of 2000x1500. 3 passes
        // the loop test, giving 6; at 6 the width is 333, which is not above 400, so the result is
        // 6.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Keep doubling inSampleSize while both halved dimensions stay
            // larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Uri uri,
                                             int reqWidth, int reqHeight) {

        // Only the URI path is used as a file path.
        String uristring = uri.getPath().toString();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills outWidth and outHeight without allocating pixels. The second pass reuses
        // the same options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uristring, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(uristring, options);
    }

}
