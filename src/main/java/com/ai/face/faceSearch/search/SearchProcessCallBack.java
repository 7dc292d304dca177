/*
 * Receives face search events. Subclasses must implement only onProcessTips, and the match,
 * detection and log hooks are empty defaults to override as needed.
 */
package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

public abstract class SearchProcessCallBack {
    public void onMostSimilar(String faceIDName,float similarity,Bitmap faceCropBitmap) {}

    public void onFaceDetected(List<FaceSearchResult> faceRetList){

    }

    public void onFaceMatched(List<FaceSearchResult> faceRetList, Bitmap bitmap){

    }

    public abstract void onProcessTips(int errCode);

    public void onLog(String log) {}
}
