package crop;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 不依赖模型文件的人脸检测：由图像四边估计背景色，与背景明显不同的连通区域即一张人脸。
 * Inside a face box, blobs clearly darker than the face's own colour that don't touch the box edge
 * are its features: the lowest of the three largest is the mouth, the others the eyes.
 * Works on colour and grey (IR) frames; pixels with alpha below 128 count as background.
 */
public class FaceDetector2 {
    /** A pixel stands out from the background when one of its channels differs by more than this. */
    private static final int BG_DIFF = 32;

    /** No model is read: the AssetManager is not used. */
    public FaceDetector2(AssetManager assetManager) {
    }

    /** Faces at least minFaceSize wide and high, largest box first. */
    public List<FaceRegion> detect(Bitmap bitmap, int minFaceSize) {
        // No feature boxes are wanted here.
        return detect(bitmap, minFaceSize, null);
    }

    /**
     * As detect(bitmap, minFaceSize); when features is not null it also gets, per face in the same
     * order, the boxes of the left eye, right eye and mouth blobs (left = smaller x; null where none
     * was found).
     */
    public List<FaceRegion> detect(Bitmap bitmap, int minFaceSize, List<Rect[]> features) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        // Read once in full: a 480x640 frame is 307,200 ints, about 1.2 MB.
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int bg = borderColour(px, w, h);

        // 降采样找前景连通域：每 s 个像素取一个（480x640 取 2），框误差小于 s
        int s = Math.max(1, Math.min(w, h) / 240);
        // Rounded up so the last partial cell is sampled too: w=480, s=2 gives 240; w=481 gives
        // 241.
        int gw = (w - 1) / s + 1, gh = (h - 1) / s + 1;
        boolean[] fg = new boolean[gw * gh];
        for (int i = 0; i < fg.length; i++) {
            // Each grid cell samples the top-left pixel of its s x s block.
            int c = px[(i / gw) * s * w + (i % gw) * s];
            // Transparent pixels are never foreground. Example: skin D08050 on background E8E8E8
            // differs by only 24 in red but by 104 in green, so it is foreground.
            fg[i] = (c >>> 24) >= 128 && (Math.abs(((c >> 16) & 0xff) - ((bg >> 16) & 0xff)) > BG_DIFF
                    || Math.abs(((c >> 8) & 0xff) - ((bg >> 8) & 0xff)) > BG_DIFF
                    || Math.abs((c & 0xff) - (bg & 0xff)) > BG_DIFF);
        }
        int[] label = new int[fg.length];
        List<int[]> comps = components(fg, gw, gh, label);
        // Bounding-box area, largest first, which sets the order of the returned faces.
        comps.sort((a, b) -> Integer.compare((b[2] - b[0] + 1) * (b[3] - b[1] + 1), (a[2] - a[0] + 1) * (a[3] - a[1] + 1)));

        List<FaceRegion> faces = new ArrayList<>();
        for (int[] c : comps) {
            // Cell g covers pixels g*s up to (g+1)*s, with the end exclusive and clamped to the
            // image. Example: s=2, cells 10..20 give pixels 20..42.
            int[] box = {c[0] * s, c[1] * s, Math.min(w, (c[2] + 1) * s), Math.min(h, (c[3] + 1) * s)};
            if (box[2] - box[0] < minFaceSize || box[3] - box[1] < minFaceSize) {
                continue;
            }
            // 脸色：该连通域采样点亮度的中位数
            int[] hist = new int[256];
            for (int gy = c[1]; gy <= c[3]; gy++) {
                for (int gx = c[0]; gx <= c[2]; gx++) {
                    // Only samples of this component count, even where another component's cells
                    // fall inside the box.
                    if (label[gy * gw + gx] == c[5]) {
                        hist[luma(px[gy * s * w + gx * s])]++;
                    }
                }
            }
            int faceLuma = 0;
            // Walks the histogram until the cumulative count reaches half the samples. Example:
            // count 5, two samples at 50 and three at 60, gives 60.
            for (int n = hist[0]; n * 2 < c[4]; n += hist[faceLuma]) {
                faceLuma++;
            }
            Rect[] parts = features(px, w, box, faceLuma);

            FaceRegion face = new FaceRegion();
            face.bounds = box;
            // Fill of the grid box: an ellipse gives about 0.785 (pi/4) and a rectangle 1.0.
            face.ratio = c[4] / (float) ((c[2] - c[0] + 1) * (c[3] - c[1] + 1));
            face.valid = true;
            face.landmarks = landmarks(box, parts);
            faces.add(face);
            // One entry is added per returned face, so features stays aligned with faces.
            if (features != null) {
                features.add(parts);
            }
        }
        return faces;
    }

    /** Per-channel median of the opaque border pixels. */
    private static int borderColour(int[] px, int w, int h) {
        // Sized for every border position; the four corners are each read twice, once in a row and
        // once in a column.
        int[][] ch = new int[3][2 * (w + h)];
        int n = 0;
        for (int i = 0; i < 2 * (w + h); i++) {
            int p = i < w ? i : i < 2 * w ? (h - 1) * w + i - w : i < 2 * w + h ? (i - 2 * w) * w : (i - 2 * w - h) * w + w - 1;
            if ((px[p] >>> 24) < 128) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                ch[k][n] = (px[p] >> (16 - 8 * k)) & 0xff;
            }
            n++;
        }
        int bg = 0;
        for (int k = 0; k < 3; k++) {
            Arrays.sort(ch[k], 0, n);
            // Packed as 0xRRGGBB with no alpha; a fully transparent border gives 0.
            bg = (bg << 8) | (n == 0 ? 0 : ch[k][n / 2]);
        }
        return bg;
    }

    /** Left eye, right eye and mouth boxes (full-resolution pixels) inside the face box. */
    private static Rect[] features(int[] px, int w, int[] box, int faceLuma) {
        int bw = box[2] - box[0], bh = box[3] - box[1];
        boolean[] dark = new boolean[bw * bh];
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int c = px[(box[1] + y) * w + box[0] + x];
                // Dark means luma below 60% of the face's (luma*5 < faceLuma*3). Example: faceLuma
                // 120 means below 72.
                dark[y * bw + x] = (c >>> 24) >= 128 && luma(c) * 5 < faceLuma * 3;
            }
        }
        // 只取不接触框边（非背景）且不太小的暗块，按面积取最大的三块
        int minCount = Math.max(6, bw * bh / 4000);
        List<int[]> blobs = components(dark, bw, bh, new int[bw * bh]);
        // Blob coordinates are box-relative. The box corners outside an ellipse show background,
        // which on a dark background is dark too, and they touch the edge.
        blobs.removeIf(b -> b[0] == 0 || b[1] == 0 || b[2] == bw - 1 || b[3] == bh - 1 || b[4] < minCount);
        blobs.sort((a, b) -> b[4] - a[4]);
        List<Rect> big = new ArrayList<>();
        for (int[] b : blobs.subList(0, Math.min(3, blobs.size()))) {
            // Rect's right and bottom are exclusive, hence the +1.
            big.add(new Rect(box[0] + b[0], box[1] + b[1], box[0] + b[2] + 1, box[1] + b[3] + 1));
        }
        big.sort((a, b) -> a.centerY() - b.centerY());
        // 最下面的一块是嘴：三块时总是；两块时须明显低于另一块；一块时须在框的下部
        int n = big.size();
        Rect mouth = null;
        // For a 280-high box, two blobs must be at least 42 px apart vertically, and a single
        // blob's centre must lie more than 154 px below the top.
        if (n == 3 || (n == 2 && big.get(1).centerY() - big.get(0).centerY() >= bh * 0.15f)
                || (n == 1 && big.get(0).centerY() - box[1] > bh * 0.55f)) {
            mouth = big.remove(n - 1);
        }
        // Left means smaller image x, not the person's own left.
        big.sort((a, b) -> a.centerX() - b.centerX());
        Rect left = null, right = null;
        if (big.size() == 2) {
            left = big.get(0);
            right = big.get(1);
        } else if (big.size() == 1 && big.get(0).centerX() * 2 < box[0] + box[2]) {
            left = big.get(0);
        } else if (big.size() == 1) {
            right = big.get(0);
        }
        return new Rect[]{left, right, mouth};
    }

    /** Left eye, right eye, nose, left and right mouth corner; a missing feature gets a usual position. */
    private static Point[] landmarks(int[] box, Rect[] parts) {
        int bw = box[2] - box[0], bh = box[3] - box[1];
        Point right = parts[1] == null ? null : new Point(parts[1].centerX(), parts[1].centerY());
        // Fallback: mirror the other eye, or use 3/10 across and 2/5 down. Example: a 220x280 box
        // at (130,180) gives (196,292).
        Point left = parts[0] != null ? new Point(parts[0].centerX(), parts[0].centerY())
                : right != null ? mirror(right, box) : new Point(box[0] + bw * 3 / 10, box[1] + bh * 2 / 5);
        if (right == null) {
            right = mirror(left, box);
        }
        Point mouthLeft = parts[2] != null ? new Point(parts[2].left, parts[2].centerY())
                : new Point(box[0] + bw * 7 / 20, box[1] + bh * 3 / 4);
        // The -1 is there because Rect.right is exclusive.
        Point mouthRight = parts[2] != null ? new Point(parts[2].right - 1, parts[2].centerY()) : mirror(mouthLeft, box);
        // The nose is not detected; it is the mean of the other four points.
        Point nose = new Point((left.x + right.x + mouthLeft.x + mouthRight.x) / 4,
                (left.y + right.y + mouthLeft.y + mouthRight.y) / 4);
        return new Point[]{left, right, nose, mouthLeft, mouthRight};
    }

    private static Point mirror(Point p, int[] box) {
        // Mirrors across the box's vertical centre. Example: box 0..10 (end exclusive), x=2 maps
        // to 7.
        return new Point(box[0] + box[2] - 1 - p.x, p.y);
    }

    private static int luma(int c) {
        // The weights sum to 256, so white maps to exactly 255.
        return (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
    }

    /**
     * 8-connected regions of mask (mw wide); label gets each region's id. Per region:
     * {minX, minY, maxX, maxY, count, id}.
     */
    private static List<int[]> components(boolean[] mask, int mw, int mh, int[] label) {
        List<int[]> out = new ArrayList<>();
        // Each pixel is queued at most once, so mask.length slots always suffice.
        int[] queue = new int[mask.length];
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || label[start] != 0) {
                continue;
            }
            // Ids start at 1 because 0 marks an unlabelled pixel, so label must come in all zeros.
            // Min starts at mw/mh and max at -1, so the first pixel sets both.
            int[] r = {mw, mh, -1, -1, 0, out.size() + 1};
            out.add(r);
            // Pixels are labelled when queued rather than when taken out, which keeps any pixel
            // from entering the queue twice.
            label[start] = r[5];
            int head = 0, tail = 0;
            queue[tail++] = start;
            while (head < tail) {
                int p = queue[head++], x = p % mw, y = p / mw;
                r[0] = Math.min(r[0], x);
                r[1] = Math.min(r[1], y);
                r[2] = Math.max(r[2], x);
                r[3] = Math.max(r[3], y);
                r[4]++;
                // 8-connected, diagonals included; the pixel itself is already labelled and is
                // skipped.
                for (int ny = Math.max(0, y - 1); ny <= Math.min(mh - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(mw - 1, x + 1); nx++) {
                        int q = ny * mw + nx;
                        if (mask[q] && label[q] == 0) {
                            label[q] = r[5];
                            queue[tail++] = q;
                        }
                    }
                }
            }
        }
        return out;
    }
}
