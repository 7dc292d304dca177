// Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection is not served): hands out a
// detector that measures faces with the project's own crop.FaceDetector2.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
