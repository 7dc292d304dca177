// Stand-in for a native silent-liveness (anti-spoofing) engine (its native library and model
// assets are not available and can't run here). The score comes from the frame itself: it grows
// with the fine texture of the NV21 luminance inside the face box.
package com.silent.engine;

import android.content.res.AssetManager;

public class AntiSpoofingEngine {
    /** s = t / (t + K): t = 1 scores 0.5, t = 10 scores 0.91. */
    private static final float K = 1f;
    private boolean ready;

    /** No model is read from the assets. */
    public AntiSpoofingEngine(AssetManager assetManager) {
    }

    public boolean init() {
        ready = true;
        return true;
    }

    /**
     * t is the 75th percentile of the absolute differences between horizontally and vertically
     * neighbouring Y pixels inside the box (clipped to the frame). A flat face with eyes and a mouth
     * has texture only along a few edges, so t stays 0; fine noise or a checker raises t to its
     * amplitude. orientation does not change the texture and is not used. Returns a value in [0, 1).
     */
    public float detectLive(byte[] nv21, int width, int height, int orientation, FaceBox box) {
        int left = Math.max(0, box.left), top = Math.max(0, box.top);
        int right = Math.min(width, box.right), bottom = Math.min(height, box.bottom);
        if (!ready || right - left < 2 || bottom - top < 2) {
            return 0f;
        }
        int[] histogram = new int[256];
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int value = nv21[y * width + x] & 0xff;
                if (x + 1 < right) {
                    histogram[Math.abs(value - (nv21[y * width + x + 1] & 0xff))]++;
                    count++;
                }
                if (y + 1 < bottom) {
                    histogram[Math.abs(value - (nv21[(y + 1) * width + x] & 0xff))]++;
                    count++;
                }
            }
        }
        int t = 0, seen = histogram[0];
        while (seen * 4L < count * 3L) {
            seen += histogram[++t];
        }
        return t / (t + K);
    }

    public void destroy() {
        ready = false;
    }
}
