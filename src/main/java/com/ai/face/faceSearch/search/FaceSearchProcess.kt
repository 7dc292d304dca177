/*
 * Runs face search on camera frames. Each frame becomes a bitmap, and the largest detected face is
 * size-checked, aligned, cropped and embedded. Its embedding is then compared with every entry in
 * the face library. The base class's busy and ready flags let only one frame through at a time,
 * and processBitmap clears busy on each of its return paths. Tips, boxes and matches reach
 * processCallBack through main-thread coroutines, which share fields such as lastReportTime,
 * bestScore and the match lists with the processing thread.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.utils.FaceSearchResult
import crop.FaceAligner
import crop.FaceRegion
import app.diagnostics.EventLogger
import app.image.ImageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import face.search.process.FaceSearchProcess as BaseSearchProcess

/**
 * Settings, thresholds and callbacks are all read from processBuilder.
 */
class FaceSearchProcess(private val processBuilder: SearchProcessBuilder) :
    BaseSearchProcess(processBuilder) {

    private var lastFaceTime: Long = 0
    private var lastMatchTime: Long = 0
    /**
     * Holds the input frame at first, then the aligned bitmap. That aligned bitmap is the one
     * handed to onMostSimilar and onFaceMatched.
     */
    private lateinit var reuseBitmap: Bitmap
    private var frameStartTime: Long = 0

    /**
     * Zero means no report window is open. The first passing match stores its time, and a later
     * match more than 600 ms after it triggers the report.
     */
    private var lastReportTime: Long = 0
    private var bestScore = 0f
    private var bestFaceName = "";

    /**
     * matchedResults and matchedRects are index-parallel and hold at most one entry per frame: the
     * largest face and its crop.
     */
    private val matchedResults = ArrayList<FaceSearchResult>(1)
    private val matchedRects = ArrayList<Bitmap>(1)
    /**
     * Builds up across frames, with one entry per faceID, until a report sends it and clears it.
     */
    private val recentMatches = ArrayList<FaceSearchResult>(1)

    override fun processImage(imageProxy: ImageProxy, rotationDegrees: Int) {
        // While a frame is in progress, new frames are dropped rather than queued.
        if (isBusy() || !isReady()) {
            return
        }
        val rgbBitmap = DataConvertUtils.imageProxy2Bitmap(imageProxy, rotationDegrees, processBuilder.isImageFlipped)
        processBitmap(rgbBitmap, null)
    }

    override fun processBitmap(rgbBitmap:Bitmap,nirBitmap: Bitmap?) {
        if (isBusy() || !isReady()) return
        setBusy(true)
        frameStartTime = System.currentTimeMillis()
        reuseBitmap = rgbBitmap
        val width = rgbBitmap.width
        val height = rgbBitmap.height
        val faceBoxes = faceDetector().detect(rgbBitmap, 100)
        if (faceBoxes.isEmpty()) {
            // Closes any report window. The empty box list is sent only if a box was shown before,
            // so idle frames don't repeat the callback.
            MainScope().launch {
                lastReportTime = 0L
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)
                if (matchedResults.isNotEmpty()) {
                    matchedResults.clear()
                    matchedRects.clear()
                    processBuilder.processCallBack.onFaceDetected(matchedResults)
                }
            }
            // Sleeping while still busy makes the frames that arrive meanwhile get dropped.
            Thread.sleep(600)
            setBusy(false)
            return
        } else if (faceBoxes.size > 1) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.TOO_MUCH_FACE)
            }
        }
        if (processBuilder.needNirLiveness || nirBitmap!=null){
            val nirBoxes = faceDetector().detect(nirBitmap, 100)
            if (nirBoxes.isEmpty()) {
                MainScope().launch {
                    lastReportTime = 0L
                    processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.IR_LIVE_ERROR)
                }
                Thread.sleep(500)
                setBusy(false)
                return
            }
        }
        matchedResults.clear()
        matchedRects.clear()
        // Picks the box with the largest area; on a tie, the earlier box is kept.
        var faceBox: FaceRegion = faceBoxes[0]
        for (box in faceBoxes) {
            if (box.area > faceBox.area) {
                faceBox = box
            }
        }


        val rect = faceBox.toRect()
        val faceWidth = rect.right - rect.left
        val shortEdge = Math.min(width, height)
        // The face must span at least 30% of the short edge and 144 px, but no more than 65%
        if (faceWidth < shortEdge * 3 / 10 || faceWidth < 144) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_SMALL)
                matchedResults.clear()
                matchedRects.clear()
                processBuilder.processCallBack.onFaceDetected(matchedResults)
            }
            Thread.sleep(500)
            setBusy(false)
            return
        } else if (faceWidth > shortEdge * 13 / 20) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_LARGE)
            }
            Thread.sleep(500)
            setBusy(false)
            return
        } else {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_SIZE_FIT)
            }
        }
        // Detection is run again on the aligned image so that the crop box is in aligned
        // coordinates.
        reuseBitmap =
            FaceAligner.alignBitmap(rgbBitmap, faceBox.landmarks)
        val alignedBoxes =
            faceDetector().detect(reuseBitmap, 144)
        if (alignedBoxes.isEmpty()) {
            EventLogger.logWarning("FaceSearch1","face align then detectFaces failed!")
            setBusy(false)
            return
        }
        faceBox = alignedBoxes[0]
        // Squaring and then clamping keeps the crop rectangle inside the aligned bitmap.
        faceBox.toSquare()
        faceBox.clamp(reuseBitmap.width, reuseBitmap.height)
        val alignRect = faceBox.toRect()

        // The empty name and zero score are placeholders that verifyFace fills in.
        matchedResults.add(
            FaceSearchResult(
                faceBox.toMirroredRect(processBuilder.isMirror, reuseBitmap.width),
                "", 0f
            )
        )
        matchedRects.add(ImageUtils.cropBitmap(reuseBitmap, alignRect))
        EventLogger.logEvent("processVerify", "detectFaces time：" + (System.currentTimeMillis() - frameStartTime))
        // Box updates go to the UI at most about every 200 ms. lastFaceTime is set on the main
        // thread once the callback has run. The UI gets copies of this frame's results, since
        // this thread fills them in and clears the list again for the next frame.
        if (System.currentTimeMillis() - lastFaceTime > 200) {
            val detectedFaces = matchedResults.map { FaceSearchResult(it.rect, it.faceName, it.faceScore) }
            MainScope().launch {
                processBuilder.processCallBack.onFaceDetected(detectedFaces)
                lastFaceTime = System.currentTimeMillis()
            }
        }
        verifyFace(matchedRects, matchedResults)
        setBusy(false)
    }

    /**
     * Leaves the busy flag set, so both process methods return at once until it is cleared.
     */
    override fun reset() {
        setBusy(true)
        bestScore = 0f
        bestFaceName = ""
    }

    /**
     * Uses only element 0 of each list. It embeds the crop, stores the embedding via
     * setCurrentEmbedding and scans the library for the highest similarity strictly above the
     * threshold.
     */
    fun verifyFace(
        bitmapList: MutableList<Bitmap>,
        faceSearchResults: MutableList<FaceSearchResult>
    ) {
        // Only thresholds between 0.85 and 0.95 are accepted
        if (processBuilder.threshold < 0.85 || processBuilder.threshold > 0.95) {
            CoroutineScope(Dispatchers.Main).launch {
                processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.THRESHOLD_ERROR)
            }
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.SEARCHING)
        }
        val embedding: FloatArray =faceMatcher().extractFeature(bitmapList[0])
        setCurrentEmbedding(embedding)
        var score = 0f
        var name = ""
        // Example with threshold 0.88: A scores 0.90 and B scores 0.93, so name becomes B with
        // 0.93. With isCallBackAllMatch, both are also recorded in recentMatches.
        for (searchFace in faceLibrary()) {
            val similarity =
                faceMatcher().similarity(currentEmbedding(), searchFace.embedding)
            if (similarity > processBuilder.threshold) {
                if (similarity > score) {
                    name = searchFace.faceID
                    score = similarity
                }
                if (processBuilder.isCallBackAllMatch) {
                    var find = false
                    // An existing faceID keeps only its highest score. Removing and re-adding
                    // moves the entry to the end, and the break right after stops the loop from
                    // iterating over the changed list.
                    for (match in recentMatches) {
                        if (match.faceName == searchFace.faceID) {
                            if (similarity > match.faceScore) {
                                recentMatches.remove(match);
                                match.faceScore = similarity;
                                recentMatches.add(match);
                            }
                            find = true
                            break
                        }
                    }
                    if (!find)
                        recentMatches.add(FaceSearchResult(Rect(), searchFace.faceID, similarity))
                }
            }
        }
        faceSearchResults[0].setFaceName(name)
        faceSearchResults[0].setFaceScore(score)
        // score stays 0 when nothing passes the threshold, so that case falls to the else branch.
        if (score > processBuilder.threshold) {
            lastMatchTime = System.currentTimeMillis()
            val tips = "Takes " + (lastMatchTime - frameStartTime) + " ms ," +
                    faceLibrary().size + " face images."
            if (score > bestScore) {
                bestScore = score
                bestFaceName = name
            }
            // Example: matches at t=0 (0.90) and t=300 (0.92) keep the window open. A match at
            // t=700 updates the best values and then reports the highest score seen in the window.
            if (lastReportTime == 0L) {
                lastReportTime = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - lastReportTime > 600) {
                lastReportTime = 0L
                CoroutineScope(Dispatchers.Main).launch {
                    processBuilder.processCallBack.onMostSimilar(bestFaceName, bestScore, reuseBitmap)
                    bestScore = 0f;
                    bestFaceName = "";
                    if (processBuilder.isCallBackAllMatch) {
                        // Sorted by descending score so the strongest candidate comes first.
                        if (recentMatches.size > 1) recentMatches.sortWith(compareByDescending { it.faceScore })
                        processBuilder.processCallBack.onFaceMatched(recentMatches, reuseBitmap)
                        recentMatches.clear()
                    }
                    ModelLoader.getInstance(processBuilder.context).checkAuthorization(processBuilder.context,processBuilder.cameraType)
                    processBuilder.processCallBack.onLog(tips)
                }
                // Keeps the process busy for two seconds after a report, so the same face isn't
                // reported again right away.
                Thread.sleep(2000)
            }
        }else {
            // NO_MATCHED is sent at most about once per second. Its callback also restarts that
            // timer and closes the report window.
            if (System.currentTimeMillis() - lastMatchTime > 1000) {
                MainScope().launch {
                    processBuilder.processCallBack.onProcessTips(SearchProcessTipsCode.NO_MATCHED)
                    lastMatchTime = System.currentTimeMillis()
                    lastReportTime = 0L
                }
                Thread.sleep(100)
            }
        }
    }

}
