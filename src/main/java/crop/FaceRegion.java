/*
 * Holds a face box plus five landmark points, a validity flag, a ratio and per-side expansion
 * ratios. The accessors and toRect read the box directly, and toMirroredRect flips it horizontally
 * for a given frame width. expand, toSquare and clamp change the box in place; expand consumes the
 * expansion ratios and then resets them to zero.
 */
package crop;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceRegion {
    /**
     * Box edges in the order left, top, right, bottom.
     */
    public int[] bounds = new int[4];
    public float ratio;
    public float[] expandRatios = new float[4];
    public boolean valid = false;
    public Point[] landmarks = new Point[5];

    public FaceRegion() {
    }

    public int getLeft() {
        return bounds[0];
    }

    public int getTop() {
        return bounds[1];
    }

    public int getWidth() {
        return bounds[2] - bounds[0];
    }

    public int getHeight() {
        return bounds[3] - bounds[1];
    }

    public Rect toRect() {
        Rect rect = new Rect();
        rect.left = bounds[0];
        rect.top = bounds[1];
        rect.right = bounds[2];
        rect.bottom = bounds[3];
        return rect;
    }

    /**
     * Mirroring swaps and reflects the horizontal edges: with width 640 and edges 100 to 200, the
     * result runs from 440 to 540.
     */
    public Rect toMirroredRect(boolean mirror, int width) {
        Rect rect = new Rect();
        if (mirror) {
            rect.left = width - bounds[2];
            rect.right = width - bounds[0];
        } else {
            rect.left = bounds[0];
            rect.right = bounds[2];
        }
        rect.top = bounds[1];
        rect.bottom = bounds[3];

        return rect;
    }

    public int getArea() {
        return (getWidth() * getHeight());
    }

    // 按比例调整边界，之后清零比例
    public void expand() {
        // Uses the inclusive size (+1), unlike getWidth. Each edge moves by size times its ratio,
        // and the compound assignment truncates the result to an int; with w 100 and ratio -0.1 on
        // the left edge, left falls by 10.
        int w = bounds[2] - bounds[0] + 1;
        int h = bounds[3] - bounds[1] + 1;

        bounds[0] += w * expandRatios[0];
        bounds[1] += h * expandRatios[1];
        bounds[2] += w * expandRatios[2];
        bounds[3] += h * expandRatios[3];

        for (int i = 0; i < 4; i++) {
            expandRatios[i] = 0.0f;
        }
    }

    /**
     * Grows the shorter side, and the extra pixel of an odd difference goes to the bottom or right
     * edge; with w 10 and h 7, top falls by 1 and bottom rises by 2.
     */
    public void toSquare() {
        int w = getWidth();
        int h = getHeight();
        if (w > h) {
            bounds[1] -= (w - h) / 2;
            bounds[3] += (w - h + 1) / 2;
        } else {
            bounds[0] -= (h - w) / 2;
            bounds[2] += (h - w + 1) / 2;
        }
    }

    /**
     * Shifts left and top together, and right and bottom together, by a single delta. With w 640,
     * h 480, right 650 and bottom 400, the delta is max(11, -79), which is 11, giving right 639
     * and bottom 389.
     */
    public void clamp(int w, int h) {
        if(bounds[0]<0 || bounds[1]<0){
            int delta = Math.max(-bounds[0], -bounds[1]);
            bounds[0] += delta;
            bounds[1] += delta;
        }

        if(bounds[2]>=w || bounds[3]>=h){
            int delta = Math.max( (bounds[2]-w+1), (bounds[3]-h+1));
            bounds[2] -= delta;
            bounds[3] -= delta;
        }
    }
}
