/*
 * Stand-in for the face-detection SDK's FaceDetecter (stubs/): the real one finds faces with a
 * trained model. This one answers one face for a picture with detail (its brightness varies)
 * and none for a flat one-colour picture.
 */
package com.faceplusplus.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class FaceDetecter {
    // brightness spread (standard deviation, 0..255) that counts as detail
    private static final double DETAIL_LEVEL = 8;
    private static final int GRID = 16;
    private boolean mInited;

    public boolean init(Context context, String apiKey) {
        mInited = apiKey != null;
        return mInited;
    }

    public Face[] findFaces(Bitmap bitmap) {
        if (!mInited || bitmap == null) {
            return new Face[0];
        }
        double sum = 0;
        double squareSum = 0;
        int n = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int pixel = bitmap.getPixel(gx * (bitmap.getWidth() - 1) / (GRID - 1),
                        gy * (bitmap.getHeight() - 1) / (GRID - 1));
                double brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3.0;
                sum += brightness;
                squareSum += brightness * brightness;
                n++;
            }
        }
        double mean = sum / n;
        double deviation = Math.sqrt(Math.max(0, squareSum / n - mean * mean));
        return deviation >= DETAIL_LEVEL ? new Face[] {new Face()} : new Face[0];
    }

    public void release(Context context) {
        mInited = false;
    }

    public static class Face {
    }
}
