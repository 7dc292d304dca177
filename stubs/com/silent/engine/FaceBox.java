// Stand-in for the face box of a native silent-liveness engine (its native library is not
// available and can't run here): the face rectangle, in frame pixels, handed to detectLive.
package com.silent.engine;

public class FaceBox {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final float confidence;

    public FaceBox(int left, int top, int right, int bottom, float confidence) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
