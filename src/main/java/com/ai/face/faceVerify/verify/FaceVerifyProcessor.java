package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

import app.diagnostics.EventLogger;
import app.image.ImageUtils;
import com.ai.face.faceVerify.verify.VerifyStatus.VERIFY_DETECT_TIPS_ENUM;
import com.ai.face.lib.R;
import crop.FaceAligner;
import crop.FaceRegion;

import java.util.List;

/**
 * Compares the aligned face in each frame with the configured embedding and fires onVerifyMatched
 * at most once per run, guarded by the completed flag.
 */
public final class FaceVerifyProcessor extends VerifyProcess {
    /**
     * Best similarity seen so far in this run. It only grows until reset, so one good frame is
     * enough for a match once liveness passes.
     */
    public float maxSimilarity = 0f;

    public FaceVerifyProcessor(FaceProcessBuilder config) {
        super(config);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * retryVerify starts a new run, so the best similarity of the last one is dropped too.
     */
    @Override
    public void reset() {
        maxSimilarity = 0f;
        super.reset();
    }


    @Override
    public void processFace(Bitmap bitmap, FaceRegion face) {
        Bitmap faceBitmap = FaceAligner.alignBitmap(bitmap, face.landmarks);
        // A second detection runs on the aligned bitmap with a larger minimum face size,
        // minFaceSize + 35.
        List<FaceRegion> alignedFaces = detector.detect(faceBitmap, minFaceSize + 35);
        if (alignedFaces.isEmpty()) {
            EventLogger.logEvent("AI", context.getString(R.string.face_detect_failed_after_align));
            return;
        }

        FaceRegion faceRegionAlign = alignedFaces.get(0);
        // The box is made square and clamped to the bitmap bounds before cropping, so the crop
        // stays inside the image.
        faceRegionAlign.toSquare();
        faceRegionAlign.clamp(faceBitmap.getWidth(), faceBitmap.getHeight());
        // Start timing for verification
        if (detectStartTime == 0) {
            detectStartTime = System.currentTimeMillis();
        }
        // Extract embedding and compare
        faceBitmap = ImageUtils.cropBitmap(faceBitmap, faceRegionAlign.toRect());
        float[] currentEmbedding = faceComparator.extractFeature(faceBitmap);
        float currentSimilarity = faceComparator.similarity(builder.getFaceEmbedding(), currentEmbedding);
        // Update max similarity reached
        if (currentSimilarity > maxSimilarity) {
            maxSimilarity = currentSimilarity;
        }

        if (callback != null) {
            // Matched once similarity is above threshold and liveness has passed
            if (maxSimilarity > matchThreshold) {
                // A match above threshold is not reported until liveness passes; until then the
                // timeout branch below cannot run, because the else-if chain skips it.
                if (!completed && livenessPassed) {
                    completed = true;
                    callback.onVerifyMatched(true, maxSimilarity, livenessScore, lastBitmap);
                }
            }
            // Check for timeout
            else if ((System.currentTimeMillis() - detectStartTime) > builder.getCompareDurationTime()) {
                if (!completed) {//超时候处理
                    completed = true;
                    callback.onVerifyMatched(false, currentSimilarity, livenessScore, lastBitmap);
                }

            } else if ((System.currentTimeMillis() - detectStartTime) > 2000) {
                // The -4 tip after 2 s only appears when the compare window is longer than 4888
                // ms.
                if (builder.getCompareDurationTime() > 4888) {
                    callback.onProcessTips(VERIFY_DETECT_TIPS_ENUM.ACTION_PROCESS);
                }
            }
        }
    }
}
