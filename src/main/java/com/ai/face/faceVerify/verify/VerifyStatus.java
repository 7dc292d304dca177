/*
 * Defines verification status codes as plain int constants in two nested classes rather than Java
 * enums: one for detection tips and failures, one for liveness actions, landmark checks, head
 * poses and worn objects.
 */
package com.ai.face.faceVerify.verify;

public class VerifyStatus {
    /**
     * Every value in this group is negative and distinct, with the infrared entries set apart at
     * -30 and -31 after the run from -1 to -12.
     */
    public static class VERIFY_DETECT_TIPS_ENUM {
        public static final int ACTION_FAILED = -1;
        public static final int ACTION_TIME_OUT = -2;
        public static final int ACTION_NO_FACE = -3;
        public static final int ACTION_PROCESS = -4;
        public static final int ACTION_NO_MATCH = -5;
        public static final int ACTION_NO_BASE_IMG = -6;
        public static final int NO_FACE_REPEATEDLY = -7;
        public static final int FACE_TOO_LARGE= -8;
        public static final int FACE_TOO_SMALL = -9;
        public static final int FACE_SIZE_FIT = -10;
        public static final int FACE_TOO_MANY = -11;
        public static final int PAUSE_VERIFY = -12;
        public static final int IR_IMAGE_NULL = -30;
        public static final int IR_LIVE_FAILED = -31;
    }
    /**
     * Every value here is positive, so none clashes with the tip codes. Values are grouped by
     * tens: actions 1 to 5, setup and landmark problems 10 to 15, completion 20, head pose and
     * eyes 30 to 36, worn objects 40 to 42.
     */
    public static class ALIVE_DETECT_TYPE_ENUM {
        public static final int OPEN_MOUSE = 1;
        public static final int SMILE = 2;
        public static final int BLINK = 3;
        public static final int SHAKE_HEAD = 4;
        public static final int NOD_HEAD = 5;
        public static final int INIT_ALIVE_ERROR = 10;
        public static final int NO_NOSE = 11;
        public static final int NO_EYE = 12;
        public static final int NO_MOUSE = 13;
        public static final int NO_CHEEK = 14;
        public static final int LAND_MARK_ALL = 15;
        public static final int ALIVE_CHECK_DONE = 20;
        public static final int HEAD_CENTER = 30;
        public static final int HEAD_LEFT = 31;
        public static final int HEAD_RIGHT = 32;
        public static final int HEAD_UP = 33;
        public static final int HEAD_DOWN = 34;
        public static final int TILT_HEAD = 35;
        public static final int CLOSE_EYE = 36;
        public static final int OBJ_GLASS = 40;
        public static final int OBJ_MASK = 41;
        public static final int OBJ_MASK_NO = 42;
    }
}
