package com.jalriria.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalriria.crashlytics.Crashlytics;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * Returns {pixel bytes or null, height, width}. A failed decode gives null data with 0 x 0. A
     * 0 in either destination size keeps the decoded size. Scaling uses no filtering.
     */
    public static Object[] createImageFromMemory(byte[] data, int size, int destWidth, int destHeight) {
        Crashlytics.log("java: createImageFromMemory length=" + size + ", data length=" + data.length);

        int width = 0;
        int height = 0;
        byte[] resultData = null;
        Bitmap imageBitmap = null;

        // creating a bitmap from an array
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, size);
        if (decodedBitmap != null) {

            // Get the dimensions of the decoded bitmap, width derived from 4 bytes per pixel
            height = decodedBitmap.getHeight();
            // Assumes 4 bytes per pixel; a row of 400 bytes gives width 100.
            width = decodedBitmap.getRowBytes() / 4;

            // scaling the image to the expected size
            if (destWidth != 0 && destHeight != 0 && (destWidth != width || destHeight != height)) {
                width = destWidth;
                height = destHeight;
                imageBitmap = Bitmap.createScaledBitmap(decodedBitmap, width, height, false);
            } else {
                imageBitmap = decodedBitmap;
            }

            // result data byte array
            resultData = new byte[width * height * 4];
            imageBitmap.copyPixelsToBuffer(ByteBuffer.wrap(resultData));

        }
        return new Object[]{resultData, height, width};
    }

}
