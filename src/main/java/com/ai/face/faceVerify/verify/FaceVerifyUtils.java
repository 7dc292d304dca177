/*
 * Front end for one-to-one face verification. setDetectorParams checks the license and settings
 * and builds a FaceVerifyProcessor; frames then reach it as an ImageProxy, a single Bitmap, or an
 * IR and RGB pair. Each frame method logs an error and drops the frame if setDetectorParams has
 * not run yet. retryVerify clears the state of the current run, pauseProcess tells the processor
 * the face was lost, and destroyProcess releases it. evaluateFaceSimi compares two bitmaps
 * directly, without any processor.
 */
package com.ai.face.faceVerify.verify;

import app.diagnostics.DeviceInfo;
import Companion.SimilarityEvaluator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.lib.R;
import com.seldeto.face.SelmeVanModelInterface;

public class FaceVerifyUtils {
    /**
     * Null until setDetectorParams runs; each later call replaces it with a new processor.
     */
    private VerifyProcess detector;

    public enum BitmapType {
        IR, //IR,灰度图
        RGB //RGB
    }

    /**
     * Same as goVerify; the type argument is passed through unchanged.
     */
    public void goVerifyWithImageProxy(ImageProxy frame, int type) {
        goVerify(frame, type);
    }

    public void goVerifyWithBitmap(Bitmap face) {
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        detector.processBitmap(face);
    }

    @Deprecated
    public void goVerify(ImageProxy frame, int type) {
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // size check only, result unused
        if (frame != null && frame.getHeight() <= 1280) {
            frame.getWidth();
        }

        detector.processImage(frame, type);
    }

    /**
     * 传入IR和RGB Bitmap 完成人脸检测
     *
     * @param bitmapIR 灰度IR
     * @param bitmap   RGB图
     */

    public void goVerifyWithIR(Bitmap bitmapIR, Bitmap bitmap) {
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // size checks only, results unused
        if (bitmapIR.getHeight() <= 1280) {
            bitmapIR.getWidth();
        }

        if (bitmap.getHeight() <= 1280) {
            bitmap.getWidth();
        }

        if (bitmap.getWidth() == bitmapIR.getWidth()) {
            bitmap.getHeight();
            bitmapIR.getHeight();
        }

        detector.processFrame(bitmapIR, bitmap);
    }


    /**
     * 暂停
     */
    public void pauseProcess() {
        detector.onFaceLost();
    }

    /**
     * Order matters: step size and compare time are clamped on the builder first, then the
     * processor is built from it (it copies the step size when made).
     */
    public void setDetectorParams(FaceProcessBuilder builder) {
        SelmeVanModelInterface.checkLicense(builder.getLicenseKey());

        // This check only warns: an Application context gets a toast, any other non-Activity
        // context is only logged, and setup goes on either way.
        if (!(builder.getContext() instanceof Activity)) {
            if (builder.getContext() instanceof Application) {
                Toast.makeText(builder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
            } else {
                Log.e("FaceAISDK", "Context Type should be Activity Context");
            }
        }

        // A threshold outside 0.75 to 0.95 only triggers a toast; the value is kept as given.
        if (builder.getThreshold() > 0.95f || builder.getThreshold() < 0.75f) {
            //人脸比对相似度阈值范围在【0.75 ~ 0.95】
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();

        }

        if (builder.getSilentLivenessThreshold() > 0.95f || builder.getSilentLivenessThreshold() < 0.66f) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // A step size outside 0 to 2 is rewritten on the builder, so a value of 3, for example,
        // becomes 0.
        if (builder.getMotionLivenessStepSize() > 2 || builder.getMotionLivenessStepSize() < 0) {
            builder.setMotionLivenessStepSize(0);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }

        // A compare time outside 3000 to 6000 ms becomes 5000, so both 2000 and 8000 end up as
        // 5000.
        if (builder.getCompareDurationTime() > 6000 || builder.getCompareDurationTime() < 3000) {
            builder.setCompareDurationTime(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // The motion timeout is never changed here: above 22 gives a short toast and below 9 a
        // long one, and the value is kept.
        if (builder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (builder.getMotionLivenessTimeOut() < 9) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }

        detector = new FaceVerifyProcessor(builder);
    }

    /**
     * 不用初始化
     */
    public void retryVerify() {
        // Clears the best similarity and whatever the base reset clears, so a good frame from the
        // earlier run can no longer produce a match.
        detector.reset(); //之前的结果无效，重置清空
    }

    /**
     * 人脸识别完成后:结束要释放资源
     */
    public void destroyProcess() {
        if (detector != null) {
            detector.release(); //释放资源
        }
    }

    /**
     * @param activity Context
     * @param box1     图1
     * @param box2     图2
     * @return 图1和图2 RGB人脸相似度
     */
    public float evaluateFaceSimi(Context activity, Bitmap box1, Bitmap box2) {
        // Needs no setDetectorParams call; a new evaluator is created on every call.
        SimilarityEvaluator evaluator = new SimilarityEvaluator();
        return evaluator.evaluateSimilarity(activity, box1, box2);
    }

    public void printInfo(Context context) {
        DeviceInfo.logDeviceInfo(context);
    }

}
