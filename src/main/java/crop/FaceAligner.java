/*
 * Rotates a whole bitmap about the midpoint of the first two landmarks so that the line through
 * them becomes horizontal.
 */
package crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

/**
 * 人脸对齐工具类（按前两个关键点连线的角度进行旋转校正）
 */
public abstract class FaceAligner {

    public static Bitmap alignBitmap(Bitmap source, Point[] landmarks) {
        if (source == null || source.isRecycled()) {
            throw new IllegalArgumentException("Invalid bitmap");
        }
        if (landmarks == null || landmarks.length < 2 || landmarks[0] == null || landmarks[1] == null) {
            throw new IllegalArgumentException("At least 2 landmarks required");
        }

        float dX = landmarks[1].x - landmarks[0].x;
        float dY = landmarks[1].y - landmarks[0].y;
        // atan2 gives the direction from landmark 0 to landmark 1 in the range -180 to 180
        // degrees; for (100,100) to (140,120), dX is 40, dY is 20 and the angle is about 26.57.
        float angle = (float) Math.toDegrees(Math.atan2(dY, dX));

        float centerX = (landmarks[0].x + landmarks[1].x) / 2f;
        float centerY = (landmarks[0].y + landmarks[1].y) / 2f;

        Matrix matrix = new Matrix();
        // Rotating by the negative angle levels that line, pivoting on the midpoint, which is
        // (120,110) in the example above.
        matrix.setRotate(-angle, centerX, centerY);

        // With a rotation matrix, createBitmap returns the bounding box of the rotated image, so a
        // non-zero angle enlarges the output and shifts the landmark coordinates; the source
        // bitmap is left unchanged and filter=true smooths the result.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
