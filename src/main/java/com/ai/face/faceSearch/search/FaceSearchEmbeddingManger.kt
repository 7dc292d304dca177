/*
 * Wraps FaceEmbeddingDao in a process-wide singleton. getInstance stores the DAO in the companion
 * before creating the instance, so every instance method finds it set. Inserts, deletes and
 * clearing run on fresh IO coroutines and return at once. Reads block on the caller's thread.
 */
package com.ai.face.faceSearch.search

import android.app.Application
import android.graphics.Bitmap
import app.buffer.FaceEmbeddingDao
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FaceSearchEmbeddingManger private constructor(mContext: Application) {

    companion object {
        @Volatile
        private lateinit var instance: FaceSearchEmbeddingManger
        /**
         * Shared by all calls and assigned once, under the lock in getInstance.
         */
        private var dao: FaceEmbeddingDao? = null

        fun getInstance(application: Application): FaceSearchEmbeddingManger {
            if (!::instance.isInitialized) {
                synchronized(FaceSearchEmbeddingManger::class.java) {
                    if (!::instance.isInitialized) {
                        // the DAO first: a thread that sees the instance sees the DAO too
                        dao = DatabaseManger.getDatabase(application).faceEmbeddingDao
                        instance = FaceSearchEmbeddingManger(application)
                    }
                }
            }
            return instance
        }
    }

    /**
     * The file name is "$path$name" with nothing between the two parts, so path must already end
     * with a separator. The bitmap is saved before the embedding row is inserted.
     */
    fun insertOrUpdateFace(bitmap: Bitmap, path:String,name:String,faceEmbedding: FloatArray) {
        // Each call starts its own unscoped coroutine, so callers cannot await or cancel it. A
        // read made right after this call may not see the new row yet.
        CoroutineScope(Dispatchers.IO).launch {
            BitmapUtils.saveBitmap(bitmap, "$path$name")
            dao?.insert(SearchEmbedding(name, faceEmbedding , System.currentTimeMillis()))
        }
    }


    fun insertOrUpdateFaceEmbedding(name:String,faceEmbedding: FloatArray) {
        CoroutineScope(Dispatchers.IO).launch {
            dao?.insert(SearchEmbedding(name, faceEmbedding , System.currentTimeMillis()))
        }
    }
    fun insertOrUpdateFaceEmbeddings(list: List<SearchEmbedding>) {
        CoroutineScope(Dispatchers.IO).launch {
            dao?.insertAll(list)
        }
    }
    fun deleteFaceEmbedding(faceID: String) {
        CoroutineScope(Dispatchers.IO).launch {
            dao?.deleteById(faceID)
        }
    }
    fun clearFaceEmbeddings(){
        CoroutineScope(Dispatchers.IO).launch {
            dao?.deleteAll()
        }
    }

    fun getFaceEmbedding(faceID: String): SearchEmbedding? {
        // Runs the query synchronously on whatever thread calls it.
        return dao?.getById(faceID)
    }
    fun getFaceEmbeddings(): List<SearchEmbedding> {
        // Falls back to an empty list when dao is null, so callers never get null.
        return dao?.getAll() ?: listOf()
    }

}
