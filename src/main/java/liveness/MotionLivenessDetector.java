/*
 * Decides whether a face performed a requested motion. On each call, values from an ML Kit Face
 * are appended to a list owned by the caller, and the whole list gathered so far is then judged.
 * detectAction picks the measure by detection mode, stores the mode in the static mode field and
 * hands the list to one check method. Each check counts samples beyond mode-dependent thresholds,
 * and most also accept a large spread between the largest and smallest value. Because mode is
 * static and shared, a check method called directly uses whatever mode the last detectAction call
 * set.
 */
package liveness;

import android.graphics.PointF;

import com.ai.face.faceVerify.verify.VerifyStatus.ALIVE_DETECT_TYPE_ENUM;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

public abstract class MotionLivenessDetector {

    //快速或标准
    public static MotionLivenessMode mode = MotionLivenessMode.FAST;

    public static boolean detectAction(int detectionMode,
                                       Face face,
                                       List<ActionTypeRecord> actionTypeRecords,
                                       MotionLivenessMode checkMode) {
        // Set before any check, so the check methods below read this call's mode.
        mode = checkMode;
        boolean checkSuccess = false;
        float contoursDistance = -1.11f;
        // The list is appended to on every call and never cleared here, so the caller decides when
        // an attempt starts over.
        switch (detectionMode) {
            case ALIVE_DETECT_TYPE_ENUM.OPEN_MOUSE:
                // 轮廓间距处理
                contoursDistance = contourGap(face);
                // A missing contour stores the -1.11 marker, which checkContourMotion skips.
                actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.OPEN_MOUSE, contoursDistance));
                checkSuccess = checkContourMotion(actionTypeRecords);
                break;
            case ALIVE_DETECT_TYPE_ENUM.SMILE:
                // A null probability adds no sample, but the existing list is still judged.
                if (face.getSmilingProbability() != null) {
                    actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.SMILE, face.getSmilingProbability()));
                }
                checkSuccess = checkSmile(actionTypeRecords);
                break;
            case ALIVE_DETECT_TYPE_ENUM.BLINK:
                if (face.getRightEyeOpenProbability() != null) {
                    // Both eyes go into one list as BLINK, so a single frame with both eyes open
                    // at 0.9 adds two samples above the big threshold.
                    actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.BLINK, face.getRightEyeOpenProbability()));
                    // The left eye gets a sample of its own only when its probability is present.
                    if (face.getLeftEyeOpenProbability() != null) {
                        actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.BLINK, face.getLeftEyeOpenProbability()));
                    }
                }
                checkSuccess = checkEyeBlink(actionTypeRecords);
                break;
            case ALIVE_DETECT_TYPE_ENUM.SHAKE_HEAD:
                // Yaw within ±2 degrees adds nothing, so a SHAKE_HEAD value stored here is never
                // 0, which keeps the check's 0 "unset" marker unambiguous.
                if (face.getHeadEulerAngleY() < -2 || face.getHeadEulerAngleY() > 2) {
                    actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.SHAKE_HEAD, face.getHeadEulerAngleY()));
                }
                checkSuccess = checkHeadYaw(actionTypeRecords);
                break;
            case ALIVE_DETECT_TYPE_ENUM.NOD_HEAD:
                // Same ±2 degree dead zone as the shake case, here applied to pitch.
                if (face.getHeadEulerAngleX() < -2 || face.getHeadEulerAngleX() > 2) {
                    actionTypeRecords.add(new ActionTypeRecord(ALIVE_DETECT_TYPE_ENUM.NOD_HEAD, face.getHeadEulerAngleX()));
                }
                checkSuccess = checkHeadPitch(actionTypeRecords);
                break;
            // An unknown mode adds nothing and returns false.
            default:
                break;
        }
        return checkSuccess;
    }


    /*
     * 计算轮廓类型 9 与 10 中点的纵向距离，缺少任一轮廓时返回 -1.11
     */
    public static float contourGap(Face face) {
        FaceContour upperLipBottom = null;
        FaceContour lowerLipTop = null;
        // If a contour type appears more than once, the last one found wins.
        for (FaceContour faceContour : face.getAllContours()) {
            if (faceContour.getFaceContourType() == FaceContour.UPPER_LIP_BOTTOM) {
                upperLipBottom = faceContour;
            }
            if (faceContour.getFaceContourType() == FaceContour.LOWER_LIP_TOP) {
                lowerLipTop = faceContour;
            }
        }
        if (upperLipBottom == null || lowerLipTop == null) {
            return -1.11f;
        }
        // The middle point is taken by index size/2; for example, 9 points give index 4.
        float upperLipY = upperLipBottom.getPoints().get(upperLipBottom.getPoints().size() / 2).y;
        float lowerLipY = lowerLipTop.getPoints().get(lowerLipTop.getPoints().size() / 2).y;
        // Image y grows downward, so the result is positive when the lower lip sits below the
        // upper lip, and it grows as the mouth opens.
        return lowerLipY - upperLipY;
    }

    /**
     * Counts gaps under 6 as small and over 11 as normal, then lets a spread above 5 count once
     * for each. For example, gaps 7 and 13 give small 0 and normal 1, and the spread of 6 raises
     * these to 1 and 2, which passes in both modes.
     */
    public static boolean checkContourMotion(List<ActionTypeRecord> actionTypeRecords) {
        boolean result = false;
        int smallRange = 0;
        int normalRange = 0;
        float maxValue = 0;
        float minValue = 0;
        for (ActionTypeRecord actionTypeRecord : actionTypeRecords) {
            float currentValue = actionTypeRecord.getActionValue();
            if (currentValue == -1.11f) {
                continue;
            }
            // Zero doubles as "not set yet", so a later sample of exactly 0 resets the extreme.
            if (currentValue > maxValue || maxValue == 0) {
                maxValue = currentValue;
            }
            if (currentValue < minValue || minValue == 0) {
                minValue = currentValue;
            }
            // The extremes are taken before this type filter, so they include non-sentinel records
            // of any type.
            if (actionTypeRecord.getActionType() != ALIVE_DETECT_TYPE_ENUM.OPEN_MOUSE) {
                continue;
            }
            if (actionTypeRecord.getActionValue()  < 6) {
                smallRange++;
            } else if (actionTypeRecord.getActionValue()  > 11) {
                normalRange++;
            }
        }

        if (maxValue - minValue > 5) {
            smallRange++;
            normalRange++;
        }

        // FAST needs one of each kind. The other mode needs two of one kind and one of the other.
        if (mode.equals(MotionLivenessMode.FAST)) {
            if ((normalRange > 0 && smallRange > 0)) {
                result = true;
            }
        } else {
            if ((normalRange > 1 && smallRange > 0)
                    || (normalRange > 0 && smallRange > 1)) {
                result = true;
            }
        }

        return result;
    }

    /*
     * 微笑动作检测
     */
    public static boolean checkSmile(List<ActionTypeRecord> actionTypeRecords) {
        boolean result = false;
        float bigRange = 0.7f;
        if (mode.equals(MotionLivenessMode.FAST)) {
            bigRange = 0.7f;
        } else {
            bigRange = 0.8f;
        }
        float maxValue = 0;
        float minValue = 0;
        int bigRangeNum = 0;
        int smallRangeNum = 0;
        for (ActionTypeRecord actionTypeRecord : actionTypeRecords) {
            if (actionTypeRecord.getActionType() != ALIVE_DETECT_TYPE_ENUM.SMILE) {
                continue;
            }
            float currentValue = actionTypeRecord.getActionValue();
            // Same 0-as-unset convention as the contour check.
            if (currentValue > maxValue || maxValue == 0) {
                maxValue = currentValue;
            }
            if (currentValue < minValue || minValue == 0) {
                minValue = currentValue;
            }
            // A value above the big threshold skips the small test. Small means below 0.12 in both
            // modes.
            if (currentValue > bigRange) {
                bigRangeNum++;
                continue;
            }
            if (currentValue < 0.12f) {
                smallRangeNum++;
            }
        }
        // This rule applies only in FAST: one big sample plus a spread above 0.1.
        if (mode.equals(MotionLivenessMode.FAST)) {
            if (bigRangeNum > 0
                    && maxValue - minValue > 0.1) {
                result = true;
            }
        }
        // These rules hold in both modes. For example, 0.05 then 0.75 in the other mode gives no
        // big sample, since 0.75 is not above 0.8, but the spread of 0.7 exceeds 0.22 and passes.
        if ((bigRangeNum > 1 && maxValue - minValue > 0.11)
                || (bigRangeNum > 0 && smallRangeNum > 0)
                || maxValue - minValue > 0.22) {
            result = true;
        }
        return result;
    }

    /*
     * 眨左右眼动作检测
     */
    public static boolean checkEyeBlink(List<ActionTypeRecord> actionTypeRecords) {
        boolean result = false;
        float bigRange = 0.77f;
        if (mode.equals(MotionLivenessMode.FAST)) {
            bigRange = 0.77f;
        } else {
            bigRange = 0.88f;
        }
        float maxValue = 0;
        float minValue = 0;
        int bigRangeNum = 0;
        int smallRangeNum = 0;
        for (ActionTypeRecord actionTypeRecord : actionTypeRecords) {
            if (actionTypeRecord.getActionType() != ALIVE_DETECT_TYPE_ENUM.BLINK) {
                continue;
            }
            float currentValue = actionTypeRecord.getActionValue();
            if (currentValue > maxValue || maxValue == 0) {
                maxValue = currentValue;
            }
            if (currentValue < minValue || minValue == 0) {
                minValue = currentValue;
            }
            // Open means above 0.77 in FAST and 0.88 otherwise; closed means below 0.2.
            if (currentValue > bigRange) {
                bigRangeNum++;
                continue;
            }
            if (currentValue < 0.2) {
                smallRangeNum++;
            }
        }
        // For example, one frame with both eyes at 0.9 and one with both at 0.1 gives two open and
        // two closed samples, which passes in either mode.
        if (mode.equals(MotionLivenessMode.FAST)) {
            if (smallRangeNum > 0 && bigRangeNum > 1) {
                result = true;
            }
        } else {
            if (smallRangeNum > 1 && bigRangeNum > 1) {
                result = true;
            }
        }
        // A spread above 0.66 passes on its own, whatever the counts are.
        if (maxValue - minValue > 0.66f) {
            result = true;
        }
        return result;
    }

    /*
     * 摇头动作检测
     */
    public static boolean checkHeadYaw(List<ActionTypeRecord> actionTypeRecords) {
        boolean result = false;
        float bigValue = -10f;
        float maxBigValue = 10f;
        float smallValue = -6f;
        float maxSmallValue = 6f;
        if (mode.equals(MotionLivenessMode.FAST)) {
            bigValue = -10f;
            maxBigValue = 10f;
            smallValue = -6f;
            maxSmallValue = 6f;
        } else {
            bigValue = -11f;
            maxBigValue = 11f;
            smallValue = -8f;
            maxSmallValue = 8f;
        }
        int rightNum = 0;
        int leftNum = 0;
        int smallRightNum = 0;
        int smallLeftNum = 0;
        float maxValue = 0;
        float minValue = 0;
        for (ActionTypeRecord actionTypeRecord : actionTypeRecords) {
            if (actionTypeRecord.getActionType() != ALIVE_DETECT_TYPE_ENUM.SHAKE_HEAD) {
                continue;
            }
            float currentValue = actionTypeRecord.getActionValue();
            // Beyond ±10 degrees in FAST, or ±11 otherwise, counts as big. The names are kept as
            // they are, so negative values count as right.
            if (currentValue < bigValue) {
                rightNum++;
            } else if (currentValue > maxBigValue) {
                leftNum++;
            }
            // This is not chained to the big test, so a value past the big threshold also counts
            // as small.
            if (currentValue < smallValue) {
                smallRightNum++;
            } else if (currentValue > maxSmallValue) {
                smallLeftNum++;
            }
            if (currentValue > maxValue || maxValue == 0) {
                maxValue = currentValue;
            }
            if (currentValue < minValue || minValue == 0) {
                minValue = currentValue;
            }
        }
        // For example, in FAST, yaws of -7, -7, 7 and 7 give two small samples on each side and
        // pass. Yaws of -9 and 9 pass through the spread of 18 > 16 alone.
        if ((smallRightNum > 1 && smallLeftNum > 1)
                || (leftNum > 0 && rightNum > 0)
                || (smallRightNum > 1 && leftNum > 0)
                || (rightNum > 0 && smallLeftNum > 1)
                || (maxValue - minValue > 16)) {
            result = true;
        }
        return result;
    }

    /*
     * 点头动作检测
     */
    public static boolean checkHeadPitch(List<ActionTypeRecord> actionTypeRecords) {
        boolean result = false;
        float bigDownValue = -8;
        float bigUpValue = 9;
        float smallDownValue = -5;
        float smallUpValue = 5;

        if (mode.equals(MotionLivenessMode.FAST)) {
            bigDownValue = -8;
            bigUpValue = 9;
            smallDownValue = -5;
            smallUpValue = 5;
        } else {
            bigDownValue = -12;
            bigUpValue = 13;
            smallDownValue = -6;
            smallUpValue = 7;
        }
        int upNum = 0;
        int downNum = 0;
        int smallUpNum = 0;
        int smallDownNum = 0;
        float maxValue = 0;
        float minValue = 0;
        for (ActionTypeRecord actionTypeRecord : actionTypeRecords) {
            if (actionTypeRecord.getActionType() != ALIVE_DETECT_TYPE_ENUM.NOD_HEAD) {
                continue;
            }
            float currentValue = actionTypeRecord.getActionValue();
            // The else-if chain puts each value in at most one bucket, so in FAST a pitch of 9
            // counts only as small up, because the big up test needs more than 9.
            if (currentValue > bigUpValue) {
                upNum++;
            } else if (currentValue < bigDownValue) {
                downNum++;
            } else if (currentValue > smallUpValue) {
                smallUpNum++;
            } else if (currentValue < smallDownValue) {
                smallDownNum++;
            }
            if (currentValue > maxValue || maxValue == 0) {
                maxValue = currentValue;
            }
            if (currentValue < minValue || minValue == 0) {
                minValue = currentValue;
            }
        }
        // The spread limit is 12 in FAST and 15 otherwise, and FAST alone also accepts one small
        // sample each way.
        int maxMinVal = 15;
        if (mode.equals(MotionLivenessMode.FAST)) {
            maxMinVal = 12;
            if (smallUpNum > 0 && smallDownNum > 0) {
                result = true;
            }
        }
        // For example, in the other mode, pitches of 8 and -7 give one small up and one small down
        // with a spread of 15, which is not above 15, so they fail. A second -7 makes two small
        // down samples and passes.
        if ((upNum > 0 && downNum > 0)
                || (smallUpNum > 0 && smallDownNum > 1)
                || (smallUpNum > 1 && smallDownNum > 0)
                || (maxValue - minValue > maxMinVal)
                || (upNum > 0 && smallDownNum > 1)
                || (downNum > 0 && smallUpNum > 1)) {
            result = true;
        }
        return result;
    }


}
