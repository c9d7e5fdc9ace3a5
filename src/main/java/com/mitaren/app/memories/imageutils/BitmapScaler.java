package com.mitaren.app.memories.imageutils;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapScaler {
    /**
     Scales a bitmap down to fit the specified bounds. If the bitmap already
     fits, the source bitmap is returned.

     @param src The source bitmap
     @param dstHeight The height of the destination
     @param dstWidth The width of the destination
     @return A bitmap fitting the requested bounds
     */
    public static Bitmap scale(Bitmap src, int dstHeight, int dstWidth) {
        // Extract source bitmap height and width
        int srcHeight = src.getHeight();
        int srcWidth = src.getWidth();

        Log.d("BitmapUtils",
                String.format("Bitmap original size is: %d x %d. Requested size is: %d x %d",
                        srcWidth, srcHeight, dstWidth, dstHeight));

        double factor;
        // Compare if bitmap already fits the requirements
        // Resizing only if image needs it
        if (srcHeight > dstHeight || srcWidth > dstWidth) {
            // Using the larger ratio makes both sides fit while keeping the aspect ratio. For
            // example, 4000x3000 into 1000x1000 gives factor 4 and 1000x750.
            factor = Math.max(srcHeight / (double) dstHeight, srcWidth / (double) dstWidth);

            Log.d("BitmapUtils","Needs to be resized. Scale factori => " + factor);

            src = Bitmap.createScaledBitmap(src, (int) (srcWidth / factor),
                    (int) (srcHeight / factor), true);
        }

        return src;
    }
}
