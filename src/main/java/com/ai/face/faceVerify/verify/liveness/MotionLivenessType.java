/*
 * Lists the liveness check modes: none, silent, motion, infrared and their combinations.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum MotionLivenessType {
    NONE, SILENT, MOTION, SILENT_MOTION, IR, IR_MOTION
}
