/*
 * Stand-in for OpenCV's old Android helper, which no registry serves: only the member that
 * PeaceSnap calls. The Mat it returns is OpenCV 4's own, from the served org.bytedeco:opencv jar.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    static {
        Loader.load(opencv_java.class);
    }

    /** Copies the Bitmap's pixels into a new RGBA Mat of the same size. */
    public static Mat bitmapToMat(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }
}
