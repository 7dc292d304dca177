// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served): finds the
// faces of the InputImage's bitmap with crop.FaceDetector2, largest first, one Face each.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import crop.FaceDetector2;
import crop.FaceRegion;

public class FaceDetector {
    private final FaceDetectorOptions options;
    private final FaceDetector2 finder = new FaceDetector2(null);
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Measures at once; the task's listeners still run on the main thread, as with ML Kit. */
    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        try {
            Bitmap bitmap = image.getBitmapInternal();
            List<Rect[]> parts = new ArrayList<>();
            List<FaceRegion> regions = finder.detect(bitmap, Math.round(options.minFaceSize * bitmap.getWidth()), parts);
            List<Face> faces = new ArrayList<>();
            for (int i = 0; i < regions.size(); i++) {
                faces.add(new Face(regions.get(i), parts.get(i), options));
            }
            return Tasks.forResult(faces);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        closed = true;
    }
}
