/*
 * Collects the face verification settings in a Builder that starts from a default for most of
 * them, and create() copies those values into the public fields of a new FaceProcessBuilder.
 * FaceVerifyUtils.setDetectorParams then checks the built object, may rewrite its step size and
 * compare time, and hands it to FaceVerifyProcessor. For each frame the processor reads the
 * reference embedding and the compare time through the getters.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

public class FaceProcessBuilder {

    public enum CameraType {
        SYS_CAMERA,//系统整合摄像头
        UVC_CAMERA //USB UVC RGB相机
    }

    public final Context context;
    public final MotionLivenessType livenessType;
    public final MotionLivenessMode livenessDetectionMode;
    public final float silentLivenessThreshold;
    /**
     * Holds the same array reference the Builder had, so changes to the caller's array after
     * create() show up here; FaceVerifyProcessor compares it with each frame's embedding.
     */
    public final float[] faceEmbedding;
    public boolean livenessOnly;
    public final int motionLivenessTimeOut;
    /**
     * Left non-final so setDetectorParams can replace an out-of-range value after create().
     */
    public int motionLivenessStepSize;
    public final ProcessCallBack processCallBack;
    public final float threshold;
    public final int exceptMotionLivenessType;
    public final String license;
    /**
     * Milliseconds. FaceVerifyProcessor reports a failed match once the elapsed time since the
     * first aligned face passes this value. From 2000 ms on it shows a progress tip, but only when
     * this value is above 4888, so the default 5000 gets tips and 4000 does not.
     */
    public int compareDurationTime;
    public final CameraType cameraType;

    /**
     * Copies the Builder field by field, so later Builder calls don't reach this object; the only
     * exception is the shared faceEmbedding array.
     */
    public FaceProcessBuilder(Builder builder) {
        this.cameraType = builder.cameraType;
        this.context = builder.context;
        this.livenessDetectionMode = builder.livenessDetectionMode;
        this.faceEmbedding = builder.faceEmbedding;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.exceptMotionLivenessType = builder.exceptMotionLivelessType;
        this.motionLivenessTimeOut = builder.motionLivenessTimeOut;
        this.motionLivenessStepSize = builder.motionLivenessStepSize;
        this.silentLivenessThreshold = builder.silentLivenessThreshold;
        this.livenessType = builder.livenessType;
        this.license = builder.license;
        this.livenessOnly = builder.livenessOnly;
        this.compareDurationTime = builder.compareDurationTime;
    }

    public int getExceptMotionLivenessType() {
        return exceptMotionLivenessType;
    }


    public MotionLivenessType getLivenessType() {
        return livenessType;
    }

    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }


    public Context getContext() {
        return context;
    }


    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }


    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public float getThreshold() {
        return threshold;
    }


    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }


    public float[] getFaceEmbedding() {
        return faceEmbedding;
    }


    public boolean isLivenessOnly() {
        return this.livenessOnly;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public int getMotionLivenessStepSize() {
        return motionLivenessStepSize;
    }

    /**
     * setDetectorParams calls this to turn any value outside 0 to 2 into 0.
     */
    public void setMotionLivenessStepSize(int motionLivenessStepSize) {
        this.motionLivenessStepSize = motionLivenessStepSize;
    }

    /**
     * setDetectorParams calls this to turn any value outside 3000 to 6000 into 5000.
     */
    public void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    public String getLicenseKey() {
        return license;
    }

    public static class Builder {
        private final Context context;
        /**
         * No default: this stays null unless setLivenessType is called.
         */
        private MotionLivenessType livenessType;
        private CameraType cameraType = CameraType.SYS_CAMERA;

        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.FAST;
        private float[] faceEmbedding;

        private ProcessCallBack processCallBack;

        /**
         * setDetectorParams only shows a warning, without changing the value, when it lies outside
         * 0.75 to 0.95.
         */
        private float threshold = 0.85f;//RGB相似度阈值

        /**
         * setDetectorParams warns but keeps the value when it lies outside 0.66 to 0.95.
         */
        private float silentLivenessThreshold = 0.88f;

        /**
         * The accepted range is 0 to 2; setDetectorParams replaces anything else with 0.
         */
        private int motionLivenessStepSize = 2;//动作活体检测步骤

        /**
         * Seconds. setDetectorParams warns below 9 or above 22 but never clamps the value, so the
         * default of 20 passes quietly.
         */
        private int motionLivenessTimeOut = 20;//动作活体检测超时时间

        private int exceptMotionLivelessType = -1;//排除或设置指定几个
        private Bitmap baseBitmap;
        private boolean livenessOnly = false;

        private String license;
        /**
         * Milliseconds; the default 5000 lies inside the 3000 to 6000 range that setDetectorParams
         * accepts.
         */
        private int compareDurationTime = 5000;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * No range check happens here; the value is checked and reset later, in setDetectorParams.
         */
        public Builder setCompareDurationTime(int time) {
            this.compareDurationTime = time;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setSilentLivenessThreshold(float threshold) {
            this.silentLivenessThreshold = threshold;
            return this;
        }

        /**
         * @param living whether to run liveness detection only
         * @return Builder
         */
        public Builder setLivenessOnly(boolean living) {
            this.livenessOnly = living;
            return this;
        }

        public Builder setLivenessType(MotionLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        public Builder setLicenseKey(String key) {
            this.license = key;
            return this;
        }


        public Builder setLivenessDetectionMode(MotionLivenessMode detectionMode) {
            this.livenessDetectionMode = detectionMode;
            return this;
        }

        /**
         * Pass the type of liveness actions that should be taken into account when detecting liveness of the face
         *
         * @param exceptTypes -1(all of them)
         * @return Builder
         */
        public Builder setExceptMotionLivelessType(int exceptTypes) {
            this.exceptMotionLivelessType = exceptTypes;
            return this;
        }

        /**
         * Set the number of motion liveness steps
         *
         * @param size 2
         * @return Builder
         */
        public Builder setMotionLivenessStepSize(int size) {
            this.motionLivenessStepSize = size;
            return this;
        }

        /**
         * Set the timeout for performing liveness motion actions
         *
         * @param timeOutSeconds seconds, default 20s
         * @return Builder
         */
        public Builder setMotionLivenessTimeOut(int timeOutSeconds) {
            this.motionLivenessTimeOut = timeOutSeconds;
            return this;
        }

        /**
         * @param processCallBack 人脸检测回调
         * @return Builder
         */
        public Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        /**
         * @param faceEmbedding face embedding to compare against
         * @return Builder
         */
        public Builder setFaceEmbedding(float[] faceEmbedding) {
            this.faceEmbedding = faceEmbedding;
            return this;
        }

        /**
         * @param threshold [ 0.75 ~ 0.95]
         * @return Builder
         */
        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Can be called more than once; each call builds a new object from the current values, and
         * all of them share the same embedding array.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }
    }
}
