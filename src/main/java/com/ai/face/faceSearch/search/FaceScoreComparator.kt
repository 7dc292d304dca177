/*
 * Sorts face search results by faceScore from highest to lowest, best match first.
 */
package com.ai.face.faceSearch.search

import com.ai.face.faceSearch.utils.FaceSearchResult

class FaceScoreComparator : Comparator<FaceSearchResult> {
    override fun compare(o1: FaceSearchResult, o2: FaceSearchResult): Int {
        return compareValues(o2.faceScore, o1.faceScore)
    }
}
