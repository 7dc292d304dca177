/*
 * Holds one face search hit: the face rectangle, the matched name and its score, each of which can
 * be changed afterwards through the setters.
 */
package com.ai.face.faceSearch.utils;

import android.graphics.Rect;

public class FaceSearchResult {
    private Rect rect;
    private String faceName;
    private float faceScore;

    public FaceSearchResult(Rect rect, String faceName, float faceScore) {
        this.rect = rect;
        this.faceName = faceName;
        this.faceScore = faceScore;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public float getFaceScore() {
        return faceScore;
    }

    public void setFaceScore(float faceScore) {
        this.faceScore = faceScore;
    }

    @Override
    public String toString() {
        // The rectangle is left out of this text, which shows only the name in quotes and the
        // score.
        return "FaceSearchResult{" +
                "faceName='" + faceName + '\'' +
                ", faceScore=" + faceScore +
                '}';
    }
}
