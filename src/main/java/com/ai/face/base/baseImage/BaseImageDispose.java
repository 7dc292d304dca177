/*
 * Turns a stream of camera bitmaps into one aligned, cropped face image for enrollment and reports
 * the outcome through a BaseImageCallBack. Each dispose call runs handleFrame, which requires
 * exactly one face of acceptable size and then scores silent liveness on frames until the best
 * score exceeds 0.8. After that, fitting frames go to the ML Kit detector through detectFaces, and
 * handleFaces checks open eyes and head angles against limits set by performanceMode. Once the
 * pose stays within limits for more than 1200 ms, the frame is aligned, detected again and
 * cropped, imageReady is set, and onCompleted fires; dispose then ignores frames until retry
 * clears the shared state fields. saveBaseImage separately writes a 222x222 JPEG and returns
 * features extracted from it.
 */
package com.ai.face.base.baseImage;

import Companion.FaceLivenessChecker;
import app.diagnostics.EventLogger;
import app.face.FaceDetectorManager;
import app.image.ImageUtils;
import crop.FaceAligner;
import crop.FaceDetector2;
import crop.FaceRegion;
import face.comparison.FaceComparator;
import storage.dir.StorageDirectory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.Keep;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.VerifyStatus.ALIVE_DETECT_TYPE_ENUM;
import com.ai.face.faceVerify.verify.VerifyStatus.VERIFY_DETECT_TIPS_ENUM;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 底库注册的图像处理类
 *
 * 入参 bitmap
 *
 * 类的构造
 *  BaseImageDispose dispose = new BaseImageDispose(this, BaseImageDispose.PERFORMANCE_MODE_EASY, new BaseImageCallBack() {
 *             @Override
 *             public void onCompleted(Bitmap mFaceBmp, float mMaxLiveScore) {
 *                 if (mFaceBmp != null) {
 *                    imageView.setImageBitmap(mFaceBmp);
 *                    FaceEmbedding.saveEmbedding(MainActivity.this, LOCAL_FEATURE_FILE, getBaseImageEmbedding(mFaceBmp));
 *                 }
 *             }
 *             @Override
 *             public void onProcessTips(int code) {
 *                 tvTips.setText(code);
 *             }
 *         });
 *
 * 每帧图像
 * dispose.dispose(bitmap);
 *
 * 结束处理
 * dispose.release();
 */

public class BaseImageDispose {
    /**
     * Used for opening assets in the detectors and comparators and for string resources in log
     * messages.
     */
    public Context context;

    /**
     * The mode picks the pose and eye limits in handleFaces; ACCURATE, like any value other than
     * FAST or EASY, keeps the defaults of 7/8/7 degrees and 0.24.
     */
    @Keep
    public static final int PERFORMANCE_MODE_EASY = 0;
    @Keep
    public static final int PERFORMANCE_MODE_FAST = 1;
    @Keep
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    public final int performanceMode;

    public BaseImageCallBack callback;

    // Detector
    public FaceDetector2 detector = null;
    /**
     * Shared throttle for size tips: too small and too large wait 500 ms, size fit waits 123 ms,
     * so any one of these tips restarts the window for the others.
     */
    public long lastTipTime = 0;

    // Status
    public boolean processing = false;

    // 图像是否符合要求的底库图像
    public boolean imageReady = false;

    /**
     * Holds the result of antiSpoofingEngine.init(); if the constructor throws first, it stays
     * false, and runLiveness then never scores, so livenessPassed cannot become true.
     */
    public boolean engineReady = false;
    // === 活体检测 ===
    public AntiSpoofingEngine antiSpoofingEngine;
    /**
     * Keeps runLiveness from re-entering while a score is being computed; it is cleared in
     * runLiveness's finally block.
     */
    public volatile boolean detectingLive = false;
    /**
     * Start of the current 2-second liveness window; 0 means no window is running.
     */
    public long liveStartTime = 0L;
    /**
     * Once true, it stays true until retry, and fitting frames move on to detectFaces.
     */
    public volatile boolean livenessPassed = false;
    /**
     * Best score seen so far, passed to onCompleted; retry restores this same starting value.
     */
    public float maxLiveScore = 0.0123f;
    /**
     * Time of the first centered frame in the current run; 0 means the stability timer is not
     * running.
     */
    public long poseStableTime = 0;

    // Face Recognition(G+)
    public final FaceDetectorManager faceDetectorHolder = FaceDetectorManager.getInstance(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE);

    /**
     * All setup happens in one try block, so if FaceDetector2 construction throws, the
     * anti-spoofing engine is never created and engineReady stays false; the exception is only
     * logged.
     */
    public BaseImageDispose(Context context, int performanceMode, BaseImageCallBack callback){
        this.callback = callback;
        this.performanceMode = performanceMode;
        this.context = context;
        try {
            detector = new FaceDetector2(context.getAssets());

            antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
            engineReady = antiSpoofingEngine.init();

            // Called with MotionLivenessType.NONE; its return value is not used here.
            FaceLivenessChecker
                    .getInstance(context)
                    .checkLiveness(
                            context,
                            true,
                            MotionLivenessType.NONE
                    );
        } catch (Exception e) {
            android.util.Log.e("selmeVan", e.toString());
        }
    }

    /**
     * Clears enrollment state and timers so the next dispose call starts again from the size check
     * and liveness; lastTipTime and detectingLive are left as they are.
     */
    public void retry () {
        imageReady = false;

        livenessPassed = false;
        processing = false;

        poseStableTime = 0;
        liveStartTime = 0;
        maxLiveScore = 0.0123f;
    }

    /**
     * Drops the frame while an earlier one is still being handled, or after a face has been
     * delivered, until retry is called.
     */
    public void dispose(Bitmap bitmap) {
        if (processing || imageReady) return;

        handleFrame(bitmap);
    }

    /**
     * Releases the ML Kit detector holder, which was obtained in accurate mode whatever
     * performanceMode is.
     */
    public void release() {
        faceDetectorHolder.release();
    }

    /*
         * 提取 Embedding
     */
    public float[] getBaseImageEmbedding (Bitmap bitmap) {
        // A new FaceComparator is built from assets on every call.
        FaceComparator faceComparator = new FaceComparator(context.getAssets());
        return faceComparator.extractFeature(bitmap);
    }

    public float[] saveBaseImageGetEmbedding (Bitmap bitmap, String imagePath, String imageName) {
        return saveBaseImage(bitmap, imagePath, imageName);
    }

    /**
     * 保存底库图像
     */
    @Deprecated
    public float[] saveBaseImage(Bitmap bitmap, String imagePath, String imageName, int scaleSize) {
        return saveBaseImage(bitmap, imagePath, imageName);
    }

    /**
     * Writes the bitmap as a 222x222 JPEG at quality 100 into imageName under imagePath, then
     * returns features extracted from the scaled copy, not the original.
     */
    @Deprecated
    public float[] saveBaseImage(Bitmap bitmap, String imagePath, String imageName) {
        StorageDirectory dir = new StorageDirectory(imagePath);
        File file = dir.resolveFile(imageName);

        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // 中等分辨率
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 222, 222, true);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                // Feature extraction runs inside the try-with-resources, so the stream closes only
                // after the features are computed.
                out.flush();

                FaceComparator faceComparator = new FaceComparator(context.getAssets());
                return faceComparator.extractFeature(scaledBitmap);
            } catch (IOException e) {
                Log.e("Save Base Image","Save Error： " + e.toString());
            }
        } else {
            // A null bitmap writes nothing and returns an empty array.
            return new float[0];
        }

        // Reached only when writing threw an IOException.
        return new float[0];
    }

    /** G+ 检测入口 */
    public final void detectFaces(Bitmap bitmap, FaceRegion region) {
        if (faceDetectorHolder.getDetector() == null) {
            EventLogger.logWarning("Silent", "faceDetector == null");
            return;
        }

        // Rotation 0 is passed, so the bitmap must already be upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        // Detection is asynchronous: this method returns at once, and handleFaces runs later from
        // the success listener; a failure reports INIT_ALIVE_ERROR.
        faceDetectorHolder.getDetector().process(image)
                .addOnSuccessListener(faces -> handleFaces(faces, bitmap, region))
                .addOnFailureListener(e -> {
                    if (callback != null)callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.INIT_ALIVE_ERROR);
                    EventLogger.logWarning(
                            "Silent",
                            "G Face error:" + e.getMessage()
                    );
                });
    }

    /**
     * Only the first face in the list is checked; every rejection resets poseStableTime, so the
     * 1200 ms of stable pose must be continuous.
     */
    public final void handleFaces(List<Face> faces, Bitmap bitmap,FaceRegion region) {
        if (faces.isEmpty()) {
            processing = false;
            return;
        }

        Face face = faces.get(0);
        float yawLimit = 7f;
        float pitchLimit = 8f;
        float rollLimit = 7f;
        float eyeOpenLimit = 0.24f;

        // Example: a yaw of 15 degrees passes in EASY (limit 19) but fails in FAST (11) and
        // ACCURATE (7) with a HEAD_LEFT tip.
        switch (performanceMode) {
            case PERFORMANCE_MODE_FAST:
                yawLimit = 11f;
                pitchLimit = 12f;
                rollLimit = 11f;
                eyeOpenLimit = 0.19f;
                break;
            case PERFORMANCE_MODE_EASY:
                yawLimit = 19f;
                pitchLimit = 20f;
                rollLimit = 19f;
                eyeOpenLimit = 0.14f;
                break;
        }

        // A missing probability counts as 0, so a face with no eye classification fails the eye
        // check in every mode.
        float leftEye = 0f;
        if (face.getLeftEyeOpenProbability() != null) {
            leftEye = face.getLeftEyeOpenProbability();
        }

        float rightEye = 0f;
        if (face.getRightEyeOpenProbability() != null) {
            rightEye = face.getRightEyeOpenProbability();
        }

        // 检测睁眼
        if (leftEye < eyeOpenLimit || rightEye < eyeOpenLimit) {
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.CLOSE_EYE);
            poseStableTime = 0;
            processing = false;
            return;
        }

        // 摇头检测
        if (face.getHeadEulerAngleY() < -yawLimit) {
            // Negative yaw gives HEAD_RIGHT and positive yaw gives HEAD_LEFT; roll in either
            // direction gives TILT_HEAD.
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.HEAD_RIGHT);

            poseStableTime = 0;
            processing = false;
            return;
        }

        if (face.getHeadEulerAngleY() > yawLimit) {
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.HEAD_LEFT);

            poseStableTime = 0;
            processing = false;
            return;
        }

        //歪头检测
        if (face.getHeadEulerAngleZ() < -rollLimit) {
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.TILT_HEAD);

            poseStableTime = 0;
            processing = false;
            return;
        }

        if (face.getHeadEulerAngleZ() > rollLimit) {
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.TILT_HEAD);

            poseStableTime = 0;
            processing = false;
            return;
        }

        // 点头检测
        if (face.getHeadEulerAngleX() < -pitchLimit) {
            // Negative pitch gives HEAD_DOWN and positive pitch gives HEAD_UP.
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.HEAD_DOWN);

            poseStableTime = 0;
            processing = false;
            return;
        }

        if (face.getHeadEulerAngleX() > pitchLimit) {
            callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.HEAD_UP);

            poseStableTime = 0;
            processing = false;
            return;
        }

        // 人脸正对摄像头
        callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.HEAD_CENTER);
        // Starts the stability timer on the first centered frame of a run.
        if (poseStableTime == 0) poseStableTime = System.currentTimeMillis();

        long stableMs = System.currentTimeMillis() - poseStableTime;

        // Example: centered frames at 0, 600 and 1300 ms; the third gives 1300 > 1200, so capture
        // proceeds.
        if (stableMs > 1200) {
            // Cleared here so that a capture that fails below restarts timing from the next
            // centered frame.
            poseStableTime = 0;

            if (bitmap != null && callback != null) {
                // alignment
                Bitmap alignedBitmap = FaceAligner.alignBitmap(bitmap, region.landmarks);

                // The aligned image is detected again with 150 instead of 110; if nothing is
                // found, imageReady stays false and later frames try again.
                List<FaceRegion> regions = detector.detect(alignedBitmap, 150);

                if (regions.isEmpty()) {
                    EventLogger.logEvent("AI", context.getString(R.string.face_detect_failed_after_align));
                    return;
                }

                // Set before cropping, so dispose ignores any frames that arrive after this point.
                imageReady = true;

                FaceRegion r = regions.get(0);
                // The region is expanded and then clamped to the aligned bitmap's bounds, so the
                // crop rectangle stays inside the image.
                r.expand(); // 格式化人脸
                r.clamp(alignedBitmap.getWidth(), alignedBitmap.getHeight());
                Bitmap mFaceBmp = ImageUtils.cropBitmap(alignedBitmap, r.toRect());

                callback.onCompleted(mFaceBmp, maxLiveScore);
            }
            processing = false;
        } else {
            processing = false;
        }

    }

    /**
     * Sets processing first, and every exit path clears it so dispose accepts the next frame.
     */
    public final void handleFrame(Bitmap bitmap) {
        processing = true;

        List<FaceRegion> regions = detector.detect(bitmap, 110);

        // 画面中无人脸
        if (regions.isEmpty()) {
            if (callback != null) callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.NO_FACE_REPEATEDLY);
            processing = false;
            return;
        }

        // 超过 1 个人
        if (regions.size() > 1) {
            if (callback != null) callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_MANY);
            processing = false;
            return;
        }

        FaceRegion region = regions.get(0);
        Rect faceRect = region.toRect();
        int faceWidth = faceRect.right - faceRect.left;
        // Example for a 640x480 frame: imageMinSize is 480, so the face width must be at least
        // 480*6/20 = 144 and at least 150, and at most 480*11/20 = 264 (integer division).
        int imageMinSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // 人脸不能过小
        if (faceWidth < imageMinSize * 6 / 20 || faceWidth < 150) {
            // Tips are throttled so that the same rejection on consecutive frames does not call
            // the callback on every frame.
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_SMALL);
                lastTipTime = System.currentTimeMillis();
            }
            processing = false;
            return;
        }

        // 人脸不能过大
        if (faceWidth > imageMinSize * 11 / 20) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_LARGE);
                lastTipTime = System.currentTimeMillis();
            }
            processing = false;
            return;
        }

        //符合要求，开始活体检测
        if (System.currentTimeMillis() - lastTipTime > 123) {
            callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_SIZE_FIT);
            lastTipTime = System.currentTimeMillis();
        }

        // Starts the liveness window on the first fitting frame, and again after runLiveness
        // clears it when 2 s pass without passing.
        if (liveStartTime == 0) {
            liveStartTime = System.currentTimeMillis();
        }

        // The frame on which liveness passes is not sent to detectFaces; the next fitting frame
        // is.
        if (!livenessPassed) {
            runLiveness(bitmap, bitmap.getWidth(), bitmap.getHeight(), region.toRect());
            processing = false;
            return;
        }

        detectFaces(bitmap, region);
        // Cleared before the asynchronous detection result arrives, so new frames can enter
        // handleFrame while handleFaces is still pending.
        processing = false;
    }

    /**
     * Converts the frame to NV21 and scores the face box; while the engine is not ready, it
     * reports INIT_ALIVE_ERROR on every call, whether a callback exists or not.
     */
    public final void runLiveness(Bitmap bitmap,
                             int frameWidth,
                             int frameHeight,
                             Rect faceRect) {


        if (!engineReady && callback != null) callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.INIT_ALIVE_ERROR); // 活体引擎初始化失败
        // No scoring happens when the engine is not ready, a score is already running, or liveness
        // has already passed.
        if (!engineReady || detectingLive || livenessPassed) return;

        detectingLive = true;

        try {

            byte[] nv21 = DataConvertUtils.bitmapToNv21(
                    bitmap,
                    frameWidth,
                    frameHeight
            );

            FaceBox box = new FaceBox(
                    faceRect.left,
                    faceRect.top,
                    faceRect.right,
                    faceRect.bottom,
                    0.0f
            );

            float score = antiSpoofingEngine.detectLive(
                    nv21,
                    frameWidth,
                    frameHeight,
                    0,
                    box
            );

            // The threshold is checked against the best score, so one frame above 0.8 is enough;
            // for example, scores of 0.5 and then 0.85 pass on the second frame.
            if (score > maxLiveScore) maxLiveScore = score;
            EventLogger.logEvent("Silent", "Silent Value: " + score);
            // TODO: 活体调整阈值时候，注意此处
            if (maxLiveScore > 0.8) {
                livenessPassed = true;
            } else if (System.currentTimeMillis() - liveStartTime > 2000) {
                // 2 秒内未达阈值（如翻拍的照片）：不通过，重新计时
                liveStartTime = 0;
                // Only the window restarts here; maxLiveScore keeps its best value across windows.
                EventLogger.logEvent("Silent", "Silent Value = " + maxLiveScore);
            }

        } catch (Exception ignored) {
        } finally {
            // Runs even when conversion or scoring throws; such exceptions are dropped, so that
            // frame simply produces no score.
            detectingLive = false;
        }
    }
}
