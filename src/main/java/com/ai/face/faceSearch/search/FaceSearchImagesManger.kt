/*
 * Stores face images on disk and keeps a matching embedding row, keyed by the image's file name,
 * in a database table. To add a face, insertOrUpdateFaceImage requires exactly one detected face,
 * aligns it, detects again, crops a square, saves the file and extracts features. It then inserts
 * the row on an IO coroutine and reports success on the main thread. Deletion removes files at
 * once, while row removal runs later on an IO coroutine. The DAO lives in the companion object and
 * is set only by getInstance; every DAO call is null-safe and does nothing before that.
 */
package com.ai.face.faceSearch.search

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import app.buffer.FaceEmbeddingDao
import app.diagnostics.EventLogger
import app.image.ImageUtils
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import crop.FaceAligner
import crop.FaceDetector2
import face.comparison.FaceComparator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FaceSearchImagesManger private constructor(mContext: Application) {

    /**
     * The comparator and the detector are built from the application's assets once per instance
     * and then reused by every call.
     */
    private val embedder = FaceComparator(mContext.assets)
    private val faceDetector = FaceDetector2(mContext.assets)

    companion object {

        @Volatile
        private var instance: FaceSearchImagesManger? = null

        // This is shared by the whole class and stays null until the first getInstance call.
        private var searchEmbeddingDao: FaceEmbeddingDao? = null

        // Double-checked locking. The DAO is assigned inside the same lock before the instance is
        // published, so a thread that sees the instance also sees the DAO.
        fun getInstance(application: Application): FaceSearchImagesManger {
            if (instance == null) {
                synchronized(FaceSearchImagesManger::class.java) {
                    if (instance == null) {
                        searchEmbeddingDao =
                            DatabaseManger.getDatabase(application).faceEmbeddingDao
                        instance = FaceSearchImagesManger(application)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Returns false if the file is missing or cannot be deleted. The row id is the last path
     * segment, so "/x/faces/a.jpg" removes id "a.jpg", and that removal finishes after this method
     * returns.
     */
    fun deleteFaceImage(pathName: String) : Boolean {
        val faceImage = File(pathName)
        if(!faceImage.exists()) {
            return false
        }
        val deleted = faceImage.delete()
        if(deleted) {
            val name = faceImage.name
            CoroutineScope(Dispatchers.IO).launch {
                searchEmbeddingDao?.deleteById(name)
            }
            return true
        }
        return false
    }

    /**
     * All rows are cleared even when the path does not exist and false is returned. Only files are
     * removed, so subdirectories stay in place.
     */
    fun clearFaceImages(path:String): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            searchEmbeddingDao?.deleteAll()
        }
        val file = File(path)
        if(file.exists()) {
            deleteRecursively(file)
            return true
        }
        return false
    }

    fun insertOrUpdateFaceDep(bitmap:Bitmap,path: String,name :String,faceEmbedding :FloatArray) {
        Log.e("Dep 失效","方法已经迁移到FaceSearchEmbeddingManger中 insertOrUpdateFace")
    }

    /**
     * Detection, alignment and feature extraction run on the calling thread. onFailed is called on
     * that thread, and onSuccess is posted to the main thread only after the insert.
     */
    fun insertOrUpdateFaceImage(bitmap: Bitmap, pathName: String, callBack: Callback?) {
        // 将 bitmap 进行人脸检测和对齐
        var bmp = bitmap
        // For example, a 200x300 bitmap is padded, while a 400x300 or 200x200 bitmap is passed
        // through unchanged.
        if(bitmap.width != bitmap.height && bitmap.width < 300){
            // 不是正方形 且宽度小于 300 就放大
            bmp = BitmapUtils.padToSquare(bitmap)
        }
        val faces = faceDetector.detect(bmp,122)
        if (faces.isEmpty()) {
            // 没有人脸数据 返回错误原因
            callBack?.onFailed("No face Detected or face area too small - $pathName")
            return
        } else if (faces.size > 1) {
            // 有多个人脸 也返回错误
            EventLogger.logEvent("Add Face", "Detected too much faces $pathName")
            callBack?.onFailed("Detected too much faces - $pathName")
            return
        }
        // 到这里说明只有一张人脸  矫正该人脸
        val faceImage = File(pathName)
        val parent = File(faceImage.path)
        if (!parent.exists()) {
            parent.mkdirs()
        }
        // Any earlier image at this path is removed, so adding a face under the same name replaces
        // the stored file.
        if (faceImage.exists()) {
            faceImage.delete()
        }
        val face = faces[0]
        bmp = FaceAligner.alignBitmap(bmp, face.landmarks)
        // Detection runs again because the original face box no longer fits the aligned bitmap.
        // Only the first result is used, even if several faces come back.
        val alignedFaces = faceDetector.detect(bmp,122)
        if(alignedFaces.isEmpty()){
            EventLogger.logEvent("Add Face", "矫正人脸失败 $pathName")
            callBack?.onFailed("face align error - $pathName")
            return
        }
        val alignedFace = alignedFaces[0]
        // The box is made square first and then clamped to the bitmap bounds, so the crop
        // rectangle stays inside the image.
        alignedFace.toSquare()
        alignedFace.clamp(bmp.width, bmp.height)
        bmp = ImageUtils.cropBitmap(bmp, alignedFace.toRect())
        // 保存 bitmap 到 pathName 指定的文件
        BitmapUtils.saveBitmap(bmp, pathName)
        // 提取 人脸特征 到数据库中
        val faceFeature = embedder.extractFeature(bmp)
        CoroutineScope(Dispatchers.IO).launch {
            searchEmbeddingDao?.insert(SearchEmbedding(faceImage.name, faceFeature, System.currentTimeMillis()))
            // The success callback is posted 70 ms after the insert returns, and it receives the
            // cropped bitmap together with its features.
            delay(70)
            launch(Dispatchers.Main) {
                callBack?.onSuccess(bmp, faceFeature)
            }
        }
    }

    // 递归删除目录下的所有文件（目录本身保留）
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            for (child in file.listFiles()!!) {
                deleteRecursively(child)
            }
        } else {
            // 检查文件是否存在，并进行删除操作
            if (file.exists()) {
                file.delete()
            }
        }
    }

    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray)
        fun onFailed(msg: String)
    }
}
