/*
 * Turns a base photo into a cropped, aligned face image and its feature vector. A single instance
 * holds one detector built from the app assets. disposeBaseFaceImage first pads small non-square
 * images. It then requires exactly one detected face, aligns it and detects again on the aligned
 * image. Finally it crops a square around that face and extracts the embedding. Failures go to
 * Callback.onFailed right away, while success is posted to the main dispatcher.
 */
package com.ai.face.base.baseImage

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.faceVerify.verify.VerifyStatus.VERIFY_DETECT_TIPS_ENUM
import face.comparison.FaceComparator
import crop.FaceAligner
import crop.FaceDetector2
import crop.FaceRegion
import app.image.ImageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SelmeVanUtils private constructor(mContext: Application)  {
    /**
     * Built once per instance and reused for both detection passes of every call.
     */
    private val detector: FaceDetector2 = FaceDetector2(mContext.assets)


    /**
     * Detection, alignment and feature extraction all run on the calling thread. A null callback
     * still does all the work, but the result is dropped.
     */
    fun disposeBaseFaceImage(mContext: Context, bitmap: Bitmap?, callBack: Callback?) {

        if (bitmap == null) {
            callBack?.onFailed("bitmap == null", VERIFY_DETECT_TIPS_ENUM.ACTION_NO_BASE_IMG);
            return
        }
        var sourceBitmap = bitmap;
        //非正方形的小图先填充为正方形
        if (sourceBitmap.width != sourceBitmap.height && sourceBitmap.width < 200) {
            // Only images that are not square and narrower than 200 px are padded; for example,
            // 150x100 becomes 170x170.
            sourceBitmap = BitmapUtils.padToSquare(sourceBitmap)
        }
        val minFaceSize = 112
        // The smallest face size, before and after alignment.
        val faces: List<FaceRegion> = detector.detect(sourceBitmap, minFaceSize)
        if (faces.isEmpty()) {
            Log.e("Add Face", "No face or face area too small")
            callBack?.onFailed("No face or face area too small!", VERIFY_DETECT_TIPS_ENUM.FACE_TOO_SMALL);
            return
        } else if (faces.size > 1) {
            //如果有多张脸，回调失败，提示用户只允许一张脸，以简化逻辑
            Log.e("Add Face", "Detected too much faces  ")
            // Several faces are rejected rather than picking one, so the stored embedding belongs
            // to a single person.
            callBack?.onFailed("Detected too much faces ", VERIFY_DETECT_TIPS_ENUM.FACE_TOO_MANY);
            return
        }
        val face: FaceRegion = faces[0]
        val alignedBitmap: Bitmap = FaceAligner.alignBitmap(sourceBitmap, face.landmarks)
        //redetect after align
        val alignedFaces: List<FaceRegion> =
            detector.detect(alignedBitmap, minFaceSize)
        if (alignedFaces.isEmpty()) {
            Log.e("Add Face", "face align error ")
            callBack?.onFailed("face align error ", VERIFY_DETECT_TIPS_ENUM.ACTION_FAILED);
            return
        }
        // If the aligned image yields more than one face, only the first is used.
        val alignedFace: FaceRegion = alignedFaces[0]
        alignedFace.toSquare()
        // Runs after toSquare and is given the aligned bitmap's size, so the square is limited to
        // that image before cropping.
        alignedFace.clamp(alignedBitmap.width, alignedBitmap.height)
        val intRect = alignedFace.toRect()
        val croppedBitmap: Bitmap = ImageUtils.cropBitmap(alignedBitmap, intRect)

        // A new comparator is built from the assets on every call.
        val faceEmbedding = FaceComparator(mContext.assets).extractFeature(croppedBitmap)
        // onSuccess runs on the main dispatcher after this method has already returned.
        CoroutineScope(Dispatchers.IO).launch {
            launch(Dispatchers.Main) {
                callBack?.onSuccess(croppedBitmap, faceEmbedding);
            }
        }


    }

    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray)
        /**
         * errorCode carries a VERIFY_DETECT_TIPS_ENUM value, such as FACE_TOO_SMALL or
         * FACE_TOO_MANY.
         */
        fun onFailed(msg: String, errorCode: Int)
    }


    companion object {
        @Volatile
        private var instance: SelmeVanUtils? = null
        fun getInstance(application: Application): SelmeVanUtils {
            if (instance == null) {
                synchronized(SelmeVanUtils::class.java) {
                    if (instance == null) {
                        instance = SelmeVanUtils(application)
                    }
                }
            }
            return instance!!
        }
    }
}
