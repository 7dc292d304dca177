/*
 * Scores two bitmaps with FaceComparator; when either bitmap is null it logs and returns zero.
 */
package Companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import face.comparison.FaceComparator;

public class SimilarityEvaluator {

    public float evaluateSimilarity(Context context, Bitmap bitmap1, Bitmap bitmap2) {
        // A new comparator is built from the app assets on every call, before the null test.
        FaceComparator faceComparator = new FaceComparator(context.getAssets());
        if (bitmap1 != null && bitmap2 != null) {
            return faceComparator.compare(bitmap1, bitmap2);
        }
        Log.e("evaluateFaceSimi", "bitmap1==null||bitmap2==null");
        return 0.0f;
    }
}
