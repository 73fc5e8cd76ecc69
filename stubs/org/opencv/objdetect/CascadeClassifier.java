/*
 * Stand-in for OpenCV's old CascadeClassifier, whose detectMultiScale fills a List<Rect>: only
 * the members that PeaceSnap calls, handing the work on to org.bytedeco:opencv's classifier.
 * It replaces OpenCV 4's class of the same name in the served jar.
 */
package org.opencv.objdetect;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

import java.util.List;

public class CascadeClassifier {
    static {
        Loader.load(opencv_java.class);
    }

    private final org.bytedeco.opencv.opencv_objdetect.CascadeClassifier _classifier;

    public CascadeClassifier(String filename) {
        _classifier = new org.bytedeco.opencv.opencv_objdetect.CascadeClassifier(filename);
    }

    public boolean empty() {
        return _classifier.empty();
    }

    public void detectMultiScale(Mat image, List<Rect> objects, double scaleFactor, int minNeighbors,
            int flags, Size minSize) {
        byte[] pixels = new byte[(int) (image.total() * image.elemSize())];
        image.get(0, 0, pixels);
        org.bytedeco.opencv.opencv_core.Mat input =
                new org.bytedeco.opencv.opencv_core.Mat(image.rows(), image.cols(), image.type());
        input.data().put(pixels);
        RectVector found = new RectVector();
        _classifier.detectMultiScale(input, found, scaleFactor, minNeighbors, flags,
                new org.bytedeco.opencv.opencv_core.Size((int) minSize.width, (int) minSize.height),
                new org.bytedeco.opencv.opencv_core.Size());
        objects.clear();
        for (long i = 0; i < found.size(); i++) {
            org.bytedeco.opencv.opencv_core.Rect r = found.get(i);
            objects.add(new Rect(r.x(), r.y(), r.width(), r.height()));
        }
        input.release();
    }
}
