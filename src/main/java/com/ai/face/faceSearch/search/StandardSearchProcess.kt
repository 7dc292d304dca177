/*
 * Runs camera frames through face detection and matching against the face library, and reports the
 * results to the builder's callback on the main thread. processImage turns an ImageProxy into a
 * bitmap for processBitmap. processBitmap finds the faces, squares and crops each one, and passes
 * the crops to matchFaces. matchFaces fills in a name and score for each crop. A busy flag is set
 * at the start and cleared on each normal exit, so frames that arrive mid-run are dropped. The
 * crop list and the result list share indices, so result i always describes crop i.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import app.image.ImageUtils
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import face.search.process.FaceSearchProcess

class StandardSearchProcess(val processBuilder: SearchProcessBuilder) :
    FaceSearchProcess(processBuilder) {

    private var startTime = 0L
    lateinit var rgbBitmap: Bitmap
    private var lastNotifyTime = 0L
    override fun processImage(imageProxy: ImageProxy, rotate: Int) {
        // This check also runs here, so a busy or unready process skips the costly bitmap
        // conversion.
        if (isBusy() || !isReady()) {
            return
        }
        val orgBitmap =
            DataConvertUtils.imageProxy2Bitmap(imageProxy, rotate, processBuilder.isImageFlipped)
        processBitmap(orgBitmap, null)
    }

    override fun processBitmap(rgbBitmap: Bitmap, grayBitmap: Bitmap?) {
        // This is stored before the busy check, so it holds the newest frame even when that frame
        // is skipped.
        this.rgbBitmap = rgbBitmap

        if (isBusy() || !isReady()) {
            return
        }

        startTime = System.currentTimeMillis()

        setBusy(true)

        val faceRegions =
            faceDetector().detect(rgbBitmap, 122)
        // When no face is found, the callback gets a tip and an empty list, and busy is cleared so
        // the next frame is accepted.
        if (faceRegions.isEmpty()) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)
                processBuilder.processCallBack.onFaceDetected(ArrayList())
            }
            setBusy(false)
            return
        }

        // cropped face images, one per detected face
        val croppedBitmaps = mutableListOf<Bitmap>()

        val faceSearchResults = mutableListOf<FaceSearchResult>()


        faceRegions.forEach {
            // Each region is squared and clamped to the bitmap in place. The mirrored rect is then
            // used both for the crop and for the reported result.
            it.toSquare()
            it.clamp(rgbBitmap.width, rgbBitmap.height)
            val cRect = it.toMirroredRect(processBuilder.isMirror, rgbBitmap.width)

            val faceBitmap = ImageUtils.cropBitmap(rgbBitmap, cRect)
            // The result starts with an empty name and score 0. matchFaces overwrites these only
            // when a match beats the threshold.
            val faceSearchResult = FaceSearchResult(cRect, "", 0f)

            faceSearchResults.add(faceSearchResult)
            croppedBitmaps.add(faceBitmap)

        }

        if (System.currentTimeMillis() - lastNotifyTime > 200) { // report detected faces at most every 200 ms
            // copies: matchFaces below writes names and scores into the results meanwhile
            val detectedFaces = faceSearchResults.map { FaceSearchResult(it.rect, it.faceName, it.faceScore) }
            MainScope().launch {
                processBuilder.processCallBack.onFaceDetected(
                    detectedFaces
                )
            }
            lastNotifyTime = System.currentTimeMillis()
        }

        matchFaces(croppedBitmaps, faceSearchResults)

        setBusy(false)
    }

    override fun markBusy() {
        setBusy(true)
    }


    fun matchFaces(
        bitmapList: MutableList<Bitmap>,
        faceSearchResults: List<FaceSearchResult>
    ) {
        // A threshold outside 0.85–0.95 stops matching with a tip. For example, 0.8 gives
        // THRESHOLD_ERROR, and no final result list is sent for that frame.
        if (processBuilder.threshold < 0.85 || processBuilder.threshold > 0.95) {
            CoroutineScope(Dispatchers.Main).launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.THRESHOLD_ERROR)
            }
            return
        }

        for (i in bitmapList.indices) {
            val croppedBitmap = bitmapList[i]
            var nameScoreHit = ""
            val feature = faceMatcher().extractFeature(croppedBitmap)
            // similarity below reads currentEmbedding() rather than feature, so this call must
            // come before the library loop.
            normalizeEmbedding(feature)
            // Starting at the threshold means only scores strictly above it count as a hit. For
            // example, with threshold 0.9 and scores 0.88 and 0.93, the 0.93 entry wins. On a tie,
            // the earlier entry is kept.
            var maxScore = processBuilder.threshold
            for (j in faceLibrary().indices) {
                val score =
                    faceMatcher().similarity(
                        currentEmbedding(),
                        faceLibrary()[j].embedding
                    )
                if (score > maxScore) {
                    maxScore = score
                    nameScoreHit = faceLibrary()[j].faceID
                }
            }

            // maxScore goes above the threshold only when some library entry beat it, so unmatched
            // faces keep an empty name and a score of 0.
            if (maxScore > processBuilder.threshold) {
                faceSearchResults[i].faceName = nameScoreHit
                faceSearchResults[i].faceScore = maxScore
            }

        }
        // Final results are sent on every processed frame, with no throttle, and the authorization
        // check follows on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            processBuilder.processCallBack.onLog("Face Image Num:${faceLibrary().size} " + " takes(ms)=${System.currentTimeMillis() - startTime}")
            processBuilder.processCallBack.onFaceDetected(
                faceSearchResults
            )
            ModelLoader.getInstance(processBuilder.context)
                .checkAuthorization(processBuilder.context, processBuilder.cameraType)
        }

    }

}
