/*
 * Holds one ML Kit face detector, built with full contours, full classification and a minimum face
 * size, and shares it through a lazily created static instance. The first getInstance call fixes
 * the performance mode; later calls return that same detector whatever mode they pass. release
 * closes the detector and clears the instance, so the next getInstance builds a fresh one.
 */
package app.face;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

public class FaceDetectorManager {

    public static FaceDetectorManager instance;
    public final FaceDetector detector;

    public FaceDetectorManager(final int performanceMode) {
        FaceDetectorOptions faceDetectorOptions =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(performanceMode)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setMinFaceSize(0.3f)
                        .build();

        detector = FaceDetection.getClient(faceDetectorOptions);
    }

    public static FaceDetectorManager getInstance(int performanceMode) {
        if (instance == null) {
            instance = new FaceDetectorManager(performanceMode);
        }
        return instance;
    }

    public FaceDetector getDetector() {
        return detector;
    }

    public void release() {
        if (detector != null) {
            detector.close();
        }
        instance = null;
    }
}
