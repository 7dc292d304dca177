/*
 * Base for face search over camera frames or bitmaps. It owns a detector, a comparator and a
 * 192-float embedding buffer. On construction it launches a main-thread coroutine that observes
 * the stored face library and reports progress through the builder's callback. Subclasses
 * implement the two process methods. searching becomes true only after a non-empty library
 * arrives, and busy is a volatile flag that callers set and read.
 */
package face.search.process

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import app.buffer.FaceEmbeddingDao
import app.diagnostics.EventLogger
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import crop.FaceDetector2
import face.comparison.FaceComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class  FaceSearchProcess  (builder: SearchProcessBuilder) {
     val appContext = builder.context.applicationContext
      val faceComparator=  FaceComparator(builder.context.assets)
      var featureBuffer = FloatArray(192)
      val faceDetector = FaceDetector2(builder.context.assets)
     var initialized = false
             private lateinit var faceDbDao: FaceEmbeddingDao
     /**
      * Only the observer assigns this, so calling faceLibrary before the first emission throws
      * UninitializedPropertyAccessException.
      */
     lateinit  var faceLibList: List<SearchEmbedding>
     var searching=false


    private var processBuilder=builder
    init {
        CoroutineScope(Dispatchers.Main).launch {
            val start = System.currentTimeMillis()

            EventLogger.logEvent("FaceSearch", "init start")
            processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.EMGINE_INITING)

            faceDbDao =
                DatabaseManger.getDatabase(appContext).faceEmbeddingDao
            val liveData = faceDbDao.faceLibs
            // Runs on every library change while the lifecycle owner is active, so the tips can
            // fire more than once; searching is never set back to false, even if the list later
            // becomes empty.
            liveData.observe(processBuilder.lifecycleOwner) { list: List<SearchEmbedding> ->
                faceLibList = list.toList()
                EventLogger.logEvent(
                    "FaceSearch",
                    "init OK,耗时毫秒： ${System.currentTimeMillis() - start}"
                )
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.SEARCH_PREPARED)
                if (faceLibList.isEmpty()) {
                    processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_DIR_EMPTY)
                    return@observe
                }
                searching = true
            }

        }
    }
    /**
     * Volatile so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    private var busy = false

    fun isBusy() = busy

    fun setBusy(b: Boolean) {
        busy = b
    }

    open fun markBusy() {
        busy = true
    }

    /**
     * Drops the frame state: the busy flag and the last embedding.
     */
    open fun reset() {
        busy = false
        // Allocates a fresh array rather than clearing the old one, so arrays already returned by
        // currentEmbedding keep their contents.
        featureBuffer = FloatArray(192)
    }

    /**
     * True once a non-empty face library has been observed.
     */
    fun isReady() = searching

    fun faceDetector() = faceDetector

    fun faceMatcher() = faceComparator

    fun faceLibrary(): List<SearchEmbedding> = faceLibList

    fun currentEmbedding() = featureBuffer

    fun setCurrentEmbedding(embedding: FloatArray) {
        featureBuffer = embedding
    }

    /**
     * L2-normalises the embedding in place and makes it the current one.
     */
    fun normalizeEmbedding(embedding: FloatArray) {
        var sum = 0f
        for (v in embedding) sum += v * v
        // For [3, 4] the sum is 25 and the norm is 5, giving [0.6, 0.8]. An all-zero vector is
        // left as is, which avoids dividing by zero.
        val norm = Math.sqrt(sum.toDouble()).toFloat()
        if (norm > 0f) {
            for (i in embedding.indices) embedding[i] /= norm
        }
        // Stores the caller's array itself, so later writes to it by the caller change the current
        // embedding.
        featureBuffer = embedding
    }

    abstract fun processImage(imageProxy: ImageProxy, rotation: Int)
    abstract fun processBitmap(rgbBitmap: Bitmap, grayBitmap: Bitmap?)
    open fun release() {}
}
