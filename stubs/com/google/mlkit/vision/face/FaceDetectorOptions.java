// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served): the
// settings the stand-in detector honours, with ML Kit's constant values and defaults.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int contourMode;
    final int classificationMode;
    /** Smallest face, as its width over the image width. */
    final float minFaceSize;

    FaceDetectorOptions(Builder builder) {
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
    }

    /**
     * This stub's Builder has no setLandmarkMode or enableTracking, unlike ML Kit's.
     */
    public static class Builder {
        // ML Kit's defaults: no contours, no classification, faces from a tenth of the width.
        private int contourMode = 1;
        private int classificationMode = 1;
        private float minFaceSize = 0.1f;

        /** Fast and accurate measure the same way here. */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
