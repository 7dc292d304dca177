/*
 * Drives one face-verification session over camera frames. Each frame enters through processImage,
 * processFrame or processBitmap, which drop it when busy, timed out, completed or after repeated
 * face loss. handleFrame then finds the widest face, sends size tips, checks for an IR face and
 * starts a background anti-spoofing check. It then either feeds ML Kit for the motion actions or
 * hands the frame to the subclass's processFace. Counters, timestamps and liveness flags live in
 * shared fields that reset() clears, rebuilding the anti-spoofing engine and countdown; release()
 * frees the timer, engine and comparator.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import app.diagnostics.EventLogger;
import app.face.FaceDetectorManager;
import app.selmevan.FaceModelHelper;
import Companion.FaceLivenessChecker;
import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.VerifyStatus.ALIVE_DETECT_TYPE_ENUM;
import com.ai.face.faceVerify.verify.VerifyStatus.VERIFY_DETECT_TIPS_ENUM;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.seldeto.face.SelmeVanModelInterface;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;
import crop.FaceDetector2;
import crop.FaceRegion;
import face.comparison.FaceComparator;
import liveness.ActionTypeRecord;
import liveness.MotionLivenessDetector;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class VerifyProcess {

    public ProcessCallBack callback;
    public Context context;

    public FaceComparator faceComparator;
    public FaceDetectorManager mlDetector;
    /**
     * processing keeps ML Kit results in onFacesDetected from overlapping, while busy guards the
     * three frame entry points; tipSent makes the prompt for the current action go out once until
     * that action passes.
     */
    public boolean processing = false, tipSent = false;
    /**
     * passedCount counts completed motion actions; the motion phase is done once it reaches
     * requiredCount, tested as passedCount > requiredCount - 1.
     */
    public int passedCount = 0, requiredCount = 2;
    /**
     * Holds the action codes, each in 1..5, that generateActionSequence picks and onFacesDetected
     * checks in order, indexed by passedCount.
     */
    public final int[] actionSequence = new int[2];
    public final List<ActionTypeRecord> faceSamples = new ArrayList<>();
    public CountDownTimer countdownTimer;
    /**
     * actionCompleteTime marks when the last motion action passed, or the first handled frame in
     * non-motion liveness-only runs, and starts the wait before completion; lastActionTime
     * enforces a 500 ms gap between action checks.
     */
    public long actionCompleteTime = 0, lastActionTime = 0;
    public MotionLivenessType livenessType = MotionLivenessType.NONE;
    public FaceProcessBuilder builder;
    public long firstFaceTime = 0;
    public static long frameTimeoutMs = 1900;
    /**
     * Counts frames with no face after a face has been seen; at 2, every entry point drops further
     * frames until reset.
     */
    public int failCount;
    public boolean timeUp = false;
    public boolean completed = false;
    public long detectStartTime = 0;
    public FaceDetector2 detector;
    public boolean busy = false;
    public float matchThreshold = 8.5f;
    public boolean antiSpoofReady = false;
    public AntiSpoofingEngine antiSpoofEngine;
    public int minFaceSize = 115;
    /**
     * Volatile because the background anti-spoofing thread writes these while the frame thread
     * reads them.
     */
    public volatile boolean detecting = false;
    public volatile boolean livenessPassed = false;
    /**
     * Highest anti-spoofing score seen in this run; it starts at 0.1 so only higher scores replace
     * it, and is set to 1 when no anti-spoofing is used.
     */
    public float livenessScore = 0.1f;
    public Bitmap lastBitmap;
    /**
     * Shared by the too-many-faces and face-size tips, so together they send at most one tip per
     * 500 ms.
     */
    public long lastTipTime = 0;



    /**
     * reset() runs last because it reads livenessType, requiredCount and builder, so they must be
     * set first; if model construction throws, the callback's onFailed is told, and handleFrame
     * will fail per frame.
     */
    public VerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        context = builder.getContext();
        livenessType = builder.getLivenessType();
        requiredCount = builder.getMotionLivenessStepSize();
        callback = builder.getProcessCallBack();
        matchThreshold = builder.getThreshold();
        try {
            detector = new FaceDetector2(context.getAssets());
            faceComparator = new FaceComparator(context.getAssets());
        }catch (Exception e){
            Log.e("SelmeVan","VerifyProcess init error:"+e.toString());
            if (callback != null) callback.onFailed(VERIFY_DETECT_TIPS_ENUM.ACTION_FAILED, "VerifyProcess init error:" + e);
        }
        reset();
    }

    /**
     * 用当前帧和最大的人脸执行认证
     */
    public abstract void processFace(Bitmap imageFrame, FaceRegion face);



    public Bitmap frameBitmap; // 可复用的 Bitmap

    /**
     * Cancels the countdown, destroys the anti-spoofing engine and closes the comparator, for when
     * the process is no longer used.
     */
    public void release(){
        cancelTimer();
        if (antiSpoofEngine != null){
            antiSpoofEngine.destroy();
        }
        if (faceComparator != null){
            faceComparator.close();
        }
    }

    /**
     * Starts a new run: clears counters, timestamps and samples, restarts the countdown for motion
     * types, and rebuilds the anti-spoofing engine for the IR and silent types, whose init result
     * becomes antiSpoofReady.
     */
    public void reset() {
        completed = false;
        timeUp = false;
        passedCount = 0;
        detectStartTime = 0;
        firstFaceTime = 0;
        failCount = 0;
        livenessScore = 0.1f;
        actionCompleteTime = 0;
        lastActionTime = 0;
        faceSamples.clear();
        busy = false;
        tipSent = false;
        livenessPassed = false;
        if (livenessType.equals(MotionLivenessType.MOTION) || livenessType.equals(MotionLivenessType.IR_MOTION) || livenessType.equals(MotionLivenessType.SILENT_MOTION)) {
            cancelTimer(); // the last run's countdown must not end this one
            startCountdown(builder.getMotionLivenessTimeOut());
        }
        FaceLivenessChecker.getInstance(context).checkLiveness(context,false,livenessType);
        if (antiSpoofEngine != null) {
            antiSpoofEngine.destroy(); // the last run's engine; a new one is made below
        }
        switch (livenessType) {
            case IR:
                antiSpoofEngine = new AntiSpoofingEngine(context.getAssets());
                antiSpoofReady = antiSpoofEngine.init();
                detecting = false;
                frameTimeoutMs = 2500;
                break;
            case SILENT:
                antiSpoofEngine = new AntiSpoofingEngine(context.getAssets());
                antiSpoofReady = antiSpoofEngine.init();
                detecting = false;
                break;
            case IR_MOTION:
                antiSpoofEngine = new AntiSpoofingEngine(context.getAssets());
                antiSpoofReady = antiSpoofEngine.init();
                detecting = false;
                initFaceDetector();
                frameTimeoutMs = 2500;
                break;
            case SILENT_MOTION:
                antiSpoofEngine = new AntiSpoofingEngine(context.getAssets());
                antiSpoofReady = antiSpoofEngine.init();
                detecting = false;
                initFaceDetector();
                break;
            case MOTION:
                // Motion-only runs have no anti-spoofing step, so liveness counts as passed and
                // only the actions remain.
                livenessPassed = true;
                initFaceDetector();
                break;
            case NONE:
                livenessPassed = true;
                livenessScore = 1;
                break;
        }
    }

    public void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Copies a CameraX frame into the reused frameBitmap and runs handleFrame; the bitmap is made
     * once at the rotated size, e.g. a 640x480 frame at 90 degrees gives 480x640. busy is cleared
     * whether handleFrame returns or throws, since exceptions are caught and logged.
     */
    public void processImage(ImageProxy imageProxy, int mRotation) {
        // Frames are dropped after timeout or completion, while another frame is in progress, or
        // after two no-face frames.
        if (timeUp || completed || busy || failCount > 1 ) {
            return;
        }
        busy = true;
        
        if (frameBitmap == null) {
            int degrees = imageProxy.getImageInfo().getRotationDegrees();
            int w = imageProxy.getWidth(), h = imageProxy.getHeight();
            if (degrees == 90 || degrees == 270) { w = imageProxy.getHeight(); h = imageProxy.getWidth(); }
            frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        DataConvertUtils.copyProxyToBitmap(imageProxy, frameBitmap);
        
        try {
            handleFrame(null, frameBitmap);
        } catch (Exception e) {
            Log.e("process error",e.toString());
        }
        busy = false;
    }

    /**
     * 双目摄像头：直接接收 RGB 和 IR 两个 Bitmap
     */
    public void processFrame(Bitmap irBitmap, Bitmap rgbBitmap) {
        // Same guards and busy handling as processImage, without the copy; the IR bitmap is only
        // read for the IR and IR_MOTION types.
        if (timeUp || completed || busy || failCount > 1 ) {
            return;
        }
        busy = true;
        try {
            handleFrame(irBitmap, rgbBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        busy = false;
    }

    /**
     * 单目摄像头：外部已转好 RGB Bitmap
     */
    public void processBitmap(Bitmap rgbBitmap) {
        if (timeUp || completed || busy || failCount > 1 ) {
            return;
        }
        busy = true;
        try {
            handleFrame(null, rgbBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        busy = false;
    }

    /**
     * Returns only when both timeUp and completed are set; otherwise it stops the countdown and
     * sends PAUSE_VERIFY, and only reset starts a countdown again.
     */
    public void onFaceLost() {
        if (timeUp && completed){
            return;
        }
        cancelTimer();
        if (callback != null) {
            callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.PAUSE_VERIFY);
        }
    }

    public final boolean isMotionType() {
        return livenessType.equals(MotionLivenessType.SILENT_MOTION)
                || livenessType.equals(MotionLivenessType.IR_MOTION)
                || livenessType.equals(MotionLivenessType.MOTION);
    }

    public final boolean usesAntiSpoofing() {
        return livenessType.equals(MotionLivenessType.SILENT)
                || livenessType.equals(MotionLivenessType.IR)
                || livenessType.equals(MotionLivenessType.IR_MOTION)
                || livenessType.equals(MotionLivenessType.SILENT_MOTION);
    }

    /**
     * Starts at most one background anti-spoofing check at a time, and none once liveness has
     * passed or the engine isn't ready. livenessPassed becomes true once the best score so far
     * exceeds the builder's silent threshold, e.g. scores 0.6 then 0.9 against 0.8 pass on the
     * second.
     */
    public void runLivenessCheck(final Bitmap bitmap, int width, int height, Rect face) {
            if (antiSpoofReady && !detecting && !livenessPassed) {
                // The check reads its own copy of the frame, since processImage reuses its bitmap
                // for the next frame; detecting is set before the thread starts, so two calls
                // can't both launch a check.
                final Bitmap frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                detecting = true;
                new Thread(() -> {
                    try{
                        FaceBox faceBox = new FaceBox(face.left, face.top, face.right, face.bottom, 0.0f);
                        float score = antiSpoofEngine.detectLive(DataConvertUtils.bitmapToNv21(frame, width, height), width, height, 0, faceBox);
                        EventLogger.logEvent("Silent", "Value : " + score);
                        if (score > livenessScore){
                            livenessScore = score;
                        }
                        if (livenessScore > builder.getSilentLivenessThreshold()) {
                            livenessPassed = true;
                        }
                        detecting = false;
                    }catch (Exception e){
                        Log.e("liveness error", e.toString());
                    }finally {
                        detecting = false;
                    }
                }).start();
            }
    }

    /**
     * Passes the bitmap to ML Kit with rotation 0, so it is read as-is; results arrive
     * asynchronously in onFacesDetected, and a failure sends INIT_ALIVE_ERROR.
     */
    public final void detectFaces(Bitmap frame) {
        if (mlDetector.getDetector() == null){
            return;
        }
        mlDetector.getDetector().process(InputImage.fromBitmap(frame, 0))
            .addOnSuccessListener(faces -> onFacesDetected(faces))
            .addOnFailureListener(e -> {
                if (callback != null) callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.INIT_ALIVE_ERROR);
                EventLogger.logWarning("AI",e.getMessage());
                if (FaceModelHelper.Companion.isAppDebuggable(context)){
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Picks a new action sequence and gets the shared ML Kit detector in fast or accurate mode, as
     * the builder's liveness mode says.
     */
    public final void initFaceDetector() {
        generateActionSequence();
        int mode;
        if (builder.getLivenessDetectionMode().equals(MotionLivenessMode.FAST)){
            mode =  FaceDetectorOptions.PERFORMANCE_MODE_FAST;
        }else {
            mode =  FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE;
        }
        mlDetector = FaceDetectorManager.getInstance(mode);
    }

    /**
     * Ticks every 200 ms with progress as remaining over total, e.g. 4000 ms left of 10 s gives
     * 0.4. On finish, timeUp stops frame handling, and ACTION_TIME_OUT goes out only if the run
     * hasn't completed.
     */
    public final void startCountdown(long secs) {
        final long total = secs * 1000;
        countdownTimer = new CountDownTimer(total, 200) {
            public void onTick(long rem) {
                float progress = (float) rem / total;
                callback.onTimeCountDown(progress);
            }

            public void onFinish() {
                timeUp = true;
                if (callback != null) {
                    callback.onTimeCountDown(1);
                    if (!completed) {
                        callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.ACTION_TIME_OUT);
                    }
                }
            }
        };
        countdownTimer.start();
    }

    /**
     * The step (x + 1) % 5 + 1 moves a code two places around 1..5, e.g. 3 becomes 5 and 5 becomes
     * 2, and is used to skip the builder's excluded action. The second action is the first moved
     * two places, so the two never match, and if it hits the excluded action it moves two more.
     */
    public final void generateActionSequence() {
        Random random = new SecureRandom();
        if (requiredCount == 1) {
            actionSequence[0] = random.nextInt(5) + 1;
            if (actionSequence[0] == builder.getExceptMotionLivenessType()) {
                actionSequence[0] = (actionSequence[0] + 1) % 5 + 1;
            }
            String aiModel = SelmeVanModelInterface.loadAIModel(context.getPackageName());
            if (aiModel.contains("82b1ed6fb2db79b47591854f3e43ea")) {
                actionSequence[0] = 3;
            }
        } else {
            actionSequence[0] = random.nextInt(5) + 1;
            if (actionSequence[0] == builder.getExceptMotionLivenessType()) {
                actionSequence[0] = (actionSequence[0] + 1) % 5 + 1;
            }
            actionSequence[1] = (actionSequence[0] + 1) % 5 + 1;
            if (actionSequence[1] == builder.getExceptMotionLivenessType()) {
                actionSequence[1]=  (actionSequence[1] + 1) % 5 + 1;
            }
        }
    }

    /**
     * Checks the current motion action on the first face only: on the first try, then only 500 ms
     * after the last pass. After the last action passes, the device vibrates and ALIVE_CHECK_DONE
     * is sent.
     */
    public final void onFacesDetected(List<Face> faces) {
        if (faces.isEmpty()) {
            return;
        }
        if (faces.size() > 1) {
            Toast.makeText(context, R.string.too_much_faces_tips, Toast.LENGTH_SHORT).show();
        }
        // Nothing is left to check once all required actions have passed.
        if (passedCount > requiredCount - 1) {
            return;
        }
        // 正在处理上一帧时跳过本帧
        if (processing) {
            return;
        }
        processing = true;

        Face face = faces.get(0);
        int target = actionSequence[passedCount];
        boolean passed = false;
        if (lastActionTime == 0) {
            // faceSamples is passed on every call and cleared on each pass, so the next action
            // starts with no samples.
            passed = MotionLivenessDetector.detectAction(target, face, faceSamples, builder.getLivenessDetectionMode());
        } else if (System.currentTimeMillis() > lastActionTime + 500) {
            passed = MotionLivenessDetector.detectAction(target, face, faceSamples, builder.getLivenessDetectionMode());
        }
        if (!tipSent && callback != null) {
            callback.onProcessTips(target);
            tipSent = true;
        }
        if (passed) {
            lastActionTime = System.currentTimeMillis();
            faceSamples.clear();
            passedCount++;
            tipSent = false;
            if (passedCount > requiredCount - 1) {
                if (callback != null) {
                    // actionCompleteTime is set only when a callback exists; handleFrame waits
                    // 1200 ms past it before finishing.
                    actionCompleteTime = System.currentTimeMillis();
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{100, 200, 100, 200}, -1);
                    callback.onProcessTips(ALIVE_DETECT_TYPE_ENUM.ALIVE_CHECK_DONE);
                }
            }
        }
        processing = false;
    }

    /**
     * Runs the per-frame steps in order: face detection on the RGB frame, no-face and multi-face
     * handling, choosing the widest face, size tips, the IR face check, anti-spoofing, then motion
     * actions or the final step.
     */
    public final void handleFrame(Bitmap irBitmap, Bitmap rgbBitmap) throws InterruptedException {
        if (rgbBitmap == null) {
            // Posted to the main looper so the Toast shows whatever thread calls this.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.keep_face_visible, Toast.LENGTH_SHORT).show());
            return;
        }
        List<FaceRegion> faces = detector.detect(rgbBitmap, minFaceSize);
        if (faces.isEmpty()) {
            // Misses count only after a face has been seen, so an empty start doesn't end the run;
            // the second miss sends NO_FACE_REPEATEDLY and stops the countdown.
            if (firstFaceTime > 0) {
                failCount++;
            }
            if (callback != null) {
                if (failCount > 1){
                    busy = true;
                    callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.NO_FACE_REPEATEDLY);
                    cancelTimer();
                }else {
                    callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.ACTION_NO_FACE);
                }
            }
            return;
        } else if (faces.size() > 1) {
            if (callback != null && System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_MANY);
                lastTipTime = System.currentTimeMillis();
            }
        } else if (firstFaceTime == 0) {
            // firstFaceTime is set only on a frame with exactly one face.
            firstFaceTime = System.currentTimeMillis();
        }

        // The widest face is the subject; among equal widths the first found wins.
        FaceRegion bestFace = faces.get(0);
        // 找最大的人脸
        for (FaceRegion face : faces) {
            if (face.getWidth() > bestFace.getWidth()) {
                bestFace = face;
            }
        }

        // 区域提示
        Rect rect = bestFace.toRect();
        int faceWidth = rect.right - rect.left;
        int rectMin = Math.min(rgbBitmap.getWidth(), rgbBitmap.getHeight());
        // Size tips use the shorter frame side: too small below 30% of it or below minFaceSize +
        // 35, too large above 55%. For 640x480, rectMin 480 gives 144 and 264, so with minFaceSize
        // 115, widths under 150 are small and over 264 large.
        if (faceWidth < (rectMin * 6 / 20) || faceWidth < (minFaceSize + 35)) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_SMALL);
                lastTipTime = System.currentTimeMillis();
            }
        } else if (faceWidth > (rectMin * 11 / 20)) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_TOO_LARGE);
                lastTipTime = System.currentTimeMillis();
            }
        } else {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.FACE_SIZE_FIT);
                lastTipTime = System.currentTimeMillis();
            }
        }

        // IR 校验
        if ((livenessType.equals(MotionLivenessType.IR) || (livenessType.equals(MotionLivenessType.IR_MOTION)))) {
            if (irBitmap == null) {
                callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.IR_IMAGE_NULL);
            } else {
                List<FaceRegion> irFaces = detector.detect(irBitmap, minFaceSize);
                // When no IR face is found more than 200 ms after the first face, IR_LIVE_FAILED
                // is sent and this thread sleeps one second before dropping the frame.
                if (irFaces.isEmpty() && System.currentTimeMillis() - firstFaceTime > 200) {
                    callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.IR_LIVE_FAILED);
                    Thread.sleep(1000);
                    return;
                }
                FaceRegion irBest = irFaces.get(0);
                for (FaceRegion f : irFaces) {
                    if (f.getWidth() > irBest.getWidth()) {
                        irBest = f;
                    }
                }
            }
        }

        // Keeps a reference, not a copy, so frames from processImage leave it pointing at the
        // reused frameBitmap.
        lastBitmap = rgbBitmap;

        // 活体检测
        if (usesAntiSpoofing()) {
            runLivenessCheck(rgbBitmap, rgbBitmap.getWidth(), rgbBitmap.getHeight(), rect);
        } else {
            livenessPassed = true;
            livenessScore = 1;
        }

        // 动作活体
        if (isMotionType()) {
            // After the last action, the ML Kit detector and countdown are released on each frame
            // until completion, which waits 1200 ms past the action time.
            if (passedCount > requiredCount - 1) {
                mlDetector.release();
                cancelTimer();
                if (System.currentTimeMillis() > actionCompleteTime + 1200) {
                    // Liveness-only runs also need the anti-spoofing check to have passed; other
                    // runs send the frame to processFace for matching.
                    if (builder.isLivenessOnly()) {
                        if (livenessPassed) {
                            completed = true;
                            callback.onLivenessDetected(livenessScore, lastBitmap);
                        }
                    } else {
                        processFace(rgbBitmap,bestFace);
                    }
                }
            } else {
                detectFaces(rgbBitmap);
            }
        } else {
            if (builder.isLivenessOnly()){
                // 非动作活体，静默/IR 帧级活体
                if (actionCompleteTime == 0) {
                    actionCompleteTime = System.currentTimeMillis();
                }
                if (livenessPassed && System.currentTimeMillis() > actionCompleteTime + 1500) {
                            completed = true;
                    callback.onLivenessDetected(livenessScore, lastBitmap);
                }
            }else {
                // Without liveness-only, every frame goes to processFace, and ending the run is
                // left to it.
                processFace(rgbBitmap,bestFace);
            }

        }

    }

}
