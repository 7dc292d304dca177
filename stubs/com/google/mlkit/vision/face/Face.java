// Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served): every value is
// measured from the face box, eye and mouth blobs that crop.FaceDetector2 found in the image.
package com.google.mlkit.vision.face;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import crop.FaceRegion;

public class Face {
    /** Height of the eyes' midpoint in a level, frontal face, as a share of the box height. */
    private static final float NEUTRAL_EYE_Y = 0.4f;

    private final float eulerX, eulerY, eulerZ;
    private Float smiling, leftEyeOpen, rightEyeOpen;
    private final List<FaceContour> contours = new ArrayList<>();

    /** parts: left eye, right eye, mouth boxes in image order (null where not found). */
    Face(FaceRegion region, Rect[] parts, FaceDetectorOptions options) {
        float w = region.getWidth(), h = region.getHeight();
        Point left = region.landmarks[0], right = region.landmarks[1];
        // 双眼中点偏离框中心宽度的 15% 约为 15 度；向图像右、向上、逆时针为正（同 ML Kit）
        eulerY = 100f * ((left.x + right.x) / 2f - (region.bounds[0] + region.bounds[2]) / 2f) / w;
        eulerX = 100f * (NEUTRAL_EYE_Y - ((left.y + right.y) / 2f - region.bounds[1]) / h);
        eulerZ = (float) -Math.toDegrees(Math.atan2(right.y - left.y, right.x - left.x));
        Rect mouth = parts[2];
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            if (parts[0] != null && parts[1] != null) {
                // ML Kit's left eye is the subject's own, on the image's right
                leftEyeOpen = clamp((parts[1].height() / (float) parts[1].width() - 0.2f) / 0.4f);
                rightEyeOpen = clamp((parts[0].height() / (float) parts[0].width() - 0.2f) / 0.4f);
            }
            if (mouth != null) {
                // 嘴宽占脸宽 40% 以下为 0，55% 以上为 1
                smiling = clamp((mouth.width() / w - 0.4f) / 0.15f);
            }
        }
        // This stub makes only the two inner-lip contours. ML Kit in CONTOUR_MODE_ALL gives every
        // type: face, eyes, brows, nose, lips and cheeks.
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL && mouth != null) {
            contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, edge(mouth, mouth.top)));
            contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, edge(mouth, mouth.bottom)));
        }
    }

    /** Nine points across the mouth at height y. */
    private static List<PointF> edge(Rect mouth, int y) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            points.add(new PointF(mouth.left + (mouth.width() - 1) * i / 8f, y));
        }
        return points;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public Float getSmilingProbability() {
        return smiling;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }
}
