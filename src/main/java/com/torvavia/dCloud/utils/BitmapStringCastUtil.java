package com.torvavia.dCloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapStringCastUtil {
    /**
     * Decodes base64 image data; null when it is not base64 or not an image.
     */
    public static Bitmap convertStringToBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // Base64.decode throws on bad input, and decodeByteArray gives null for bytes that are
            // no image, so both cases end in null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
