/*
 * Checks that a bitmap holds exactly one face, aligns the image with that face's landmarks,
 * detects again and crops a square around the result. A single FaceDetector2 built from the app
 * assets serves both detection passes, and the instance is shared process-wide through
 * getInstance. Failures reach the callback at once on the calling thread. Success is posted to the
 * main thread, after an optional save to a file.
 */
package com.ai.face.base.baseImage

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import app.image.ImageUtils
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.faceVerify.verify.VerifyStatus.VERIFY_DETECT_TIPS_ENUM
import crop.FaceAligner
import crop.FaceDetector2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Deprecated(message = "new class: SelmeVanUtils" )
class AddFaceUtils private constructor(mContext: Application) {

    interface Callback {
        fun onSuccess(bitmap: Bitmap)
        fun onFailed(msg: String, errorCode: Int)
    }

    /**
     * Created once per instance and reused for every call.
     */
    private val faceDetector = FaceDetector2(mContext.assets)

    /**
     * An empty path means no file is deleted or written.
     */
    fun checkFaceQuality(bitmap: Bitmap?, callBack: Callback?) {
        alignAndCropFace(bitmap, "", callBack)
    }


    //save to file path if filePath not ""
    fun alignAndCropFace(bitmap: Bitmap?, filePathName: String, callBack: Callback?) {

        if (bitmap == null) {
            callBack?.onFailed("bitmap == null", VERIFY_DETECT_TIPS_ENUM.ACTION_NO_BASE_IMG)
            return
        }

        // The same minimum applies to both passes, so the aligned face must also meet it.
        val minFaceSize = 180

        val results = faceDetector.detect(bitmap, minFaceSize)
        if (results.isEmpty()) {
            Log.e("Add Face", "人脸区域像素过小或者没有检测到人脸 ")
            callBack?.onFailed("No face Detected or face area too small ", VERIFY_DETECT_TIPS_ENUM.FACE_TOO_SMALL)
            return
        } else if (results.size > 1) {
            Log.e("Add Face", "检测到多个人脸 ")
            callBack?.onFailed("Detected too much faces ", VERIFY_DETECT_TIPS_ENUM.FACE_TOO_MANY)
            return
        }

        // The old file is removed before alignment, so a later failure leaves nothing at that
        // path.
        if (filePathName.isNotEmpty()) {
            val oldFile = File(filePathName)
            if (oldFile.exists()) {
                oldFile.delete()
            }
        }

        //矫正削图片
        val alignedBitmap = FaceAligner.alignBitmap(bitmap, results[0].landmarks)

        //纠正后再次检测下
        val rstDetect = faceDetector.detect(alignedBitmap, minFaceSize)
        // Only emptiness is checked here; if several faces appear, the first is cropped.
        if (rstDetect.isEmpty()) {
            Log.e("Add Face", "矫正人脸失败 ")
            callBack?.onFailed("face align error ", VERIFY_DETECT_TIPS_ENUM.ACTION_FAILED)
            return
        }

        rstDetect[0].toSquare()//转为正方形
        rstDetect[0].clamp(alignedBitmap.width, alignedBitmap.height)  // 确保裁剪参数在图像边界内，避免负数或越界
        val cropRect = rstDetect[0].toRect() //裁剪出人脸
        val croppedBitmap = ImageUtils.cropBitmap(alignedBitmap, cropRect)


        if (filePathName.isNotEmpty()) {
            BitmapUtils.saveBitmap(croppedBitmap!!, filePathName)
        }

        // onSuccess runs later on the main thread, after this method has returned.
        CoroutineScope(Dispatchers.IO).launch {
            launch(Dispatchers.Main) {
                callBack?.onSuccess(croppedBitmap)
            }
        }

    }

    companion object {
        @Volatile
        private var instance: AddFaceUtils? = null

        /**
         * Double-checked locking on the volatile field creates one instance; Application arguments
         * passed on later calls are ignored.
         */
        fun getInstance(application: Application): AddFaceUtils {
            if (instance == null) {
                synchronized(AddFaceUtils::class.java) {
                    if (instance == null) {
                        instance = AddFaceUtils(application)
                    }
                }
            }
            return instance!!
        }
    }


}
