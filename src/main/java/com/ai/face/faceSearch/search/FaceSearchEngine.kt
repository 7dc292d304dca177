/*
 * Routes face search requests from camera frames or bitmaps to one shared search process, which is
 * built in the background from a SearchProcessBuilder. initSearchParams stores the builder and
 * warns with toasts or a log about the context, the threshold and the library folder. It then
 * builds the process on Dispatchers.Default and installs it only if that same builder is still the
 * current one. Until a process is installed, or after stopSearchProcess clears it, each run call
 * only posts the EMGINE_INITING tip on the main thread.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import com.ai.face.lib.R
import com.seldeto.face.SelmeVanModelInterface
import face.search.process.FaceSearchProcess
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FaceSearchEngine private constructor() {
    /**
     * A background coroutine and stopSearchProcess write this field, and run calls read it from
     * any thread, so it is volatile.
     */
    @Volatile
    private var faceSearchProcess: FaceSearchProcess? = null

    /**
     * Also acts as the identity token that decides whether a finished build is still wanted.
     */
    @Volatile
    private var searchProcessBuilder: SearchProcessBuilder? = null

    companion object {
        @Volatile
        private var instance: FaceSearchEngine? = null
        /**
         * Double-checked locking: the outer read skips the lock once the engine exists, and the
         * inner read stops two threads that both saw null from creating two engines.
         */
        fun getInstance(): FaceSearchEngine {
            return instance ?: synchronized(FaceSearchEngine::class.java) {
                instance ?: FaceSearchEngine().also { instance = it }
            }
        }
    }


    fun runSearchWithImageProxy(imageProxy: ImageProxy, rotationDegrees:Int) {
        runSearch(imageProxy,rotationDegrees)
    }

    @Deprecated("use runSearchWithImageProxy")
    fun runSearch(imageProxy: ImageProxy, rotationDegrees:Int) {
        // The null check and the call read the field separately, so if stop runs between them, the
        // ?. call below does nothing.
        if (faceSearchProcess == null) {
            //说明尚未初始化完成或者已经被释放了
            MainScope().launch {
                //在主线程回调提示
                searchProcessBuilder?.processCallBack?.onProcessTips(SearchProcessTipsCode.EMGINE_INITING)
            }
        } else {
            faceSearchProcess?.processImage(imageProxy, rotationDegrees)
        }
    }

    /**
     * use bitmap
     */
    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch {
                searchProcessBuilder?.processCallBack?.onProcessTips(SearchProcessTipsCode.EMGINE_INITING)
            }
        } else {
            // A null IR bitmap means RGB only, while runSearchWithIR passes both bitmaps.
            faceSearchProcess?.processBitmap(rgbBitmap,null)
        }
    }

    /**
     * use bitmap with IR
     */
    fun runSearchWithIR(irBitmap: Bitmap,rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch {
                searchProcessBuilder?.processCallBack?.onProcessTips(SearchProcessTipsCode.EMGINE_INITING)
            }
        } else {
            faceSearchProcess?.processBitmap(rgbBitmap,irBitmap)
        }
    }

    @Synchronized
    fun stopSearchProcess() {
        // A build still running when this is called will find the builder no longer matches, and
        // it resets its own process instead of installing it.
        faceSearchProcess?.reset()
        faceSearchProcess = null
        searchProcessBuilder = null
    }

    /**
     * 开放给外部使用初始化人脸搜索参数
     */
    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        this.searchProcessBuilder = searchProcessBuilder
        //Context 应为 Activity；若为 Application 则提示，其他类型打印错误日志
        if (searchProcessBuilder.context !is Activity) {
            if (searchProcessBuilder.context is Application) {
                Toast.makeText(searchProcessBuilder.context, R.string.context_type_error, Toast.LENGTH_SHORT).show()
            } else {
                Log.e("FaceAISDK", "Context Type should be Activity Context")
            }
        }
        // Only warns: for example, 0.8 shows the toast, but the build still goes ahead with 0.8.
        if (searchProcessBuilder.threshold > 0.95f || searchProcessBuilder.threshold < 0.85f) {
            Toast.makeText(searchProcessBuilder.context, R.string.search_threshold_scope_tips, Toast.LENGTH_SHORT).show()
        }

        // An empty path or a failed mkdirs also only warns, and the build still runs.
        if (searchProcessBuilder.faceLibFolder.isNullOrEmpty()) {
            Toast.makeText(searchProcessBuilder.context, R.string.search_path_error_tips, Toast.LENGTH_SHORT).show()
        } else {
            val folder = File(searchProcessBuilder.faceLibFolder)
            if (!folder.exists()) {
                //创建图像数据库文件夹
                val success = folder.mkdirs()
                if (!success) {
                    Toast.makeText(searchProcessBuilder.context, R.string.search_path_error_tips, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Runs off the calling thread, and until it finishes, run calls see whatever process the
        // field already holds.
        CoroutineScope(Dispatchers.Default).launch {
            // Only N_SEARCH_1 gets the 1:N FaceSearchProcess; every other search type falls back to
            // StandardSearchProcess.
            val process = when (searchProcessBuilder.searchType) {
                SearchProcessBuilder.SearchType.N_SEARCH_1 -> {
                    com.ai.face.faceSearch.search.FaceSearchProcess(searchProcessBuilder) //1:N搜索
                }

                else -> {
                    StandardSearchProcess(searchProcessBuilder)
                }
            }
            // A stopSearchProcess or a newer initSearchParams that came during the build wins.
            synchronized(this@FaceSearchEngine) {
                // The comparison is by reference, so a later initSearchParams with a different
                // builder object discards this result even if its settings are equal.
                if (this@FaceSearchEngine.searchProcessBuilder === searchProcessBuilder) faceSearchProcess = process else process.reset()
            }
        }

        // Runs right after launching the build, without waiting for it to finish.
        SelmeVanModelInterface.checkLicense(searchProcessBuilder.licenceKey)
    }
}
