package com.ai.face;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.core.db.DatabaseManger;
import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Test host helpers: faces drawn on 480x640 frames and larger photos, an ImageProxy over a bitmap,
 * the host's part of an install (signature, ML Kit's init provider) and waiting on the main looper.
 */
public final class TestFaces {
    /**
     * Portrait frames; the 540x720 photos keep the same 3:4 shape.
     */
    public static final int W = 480, H = 640;

    /** One drawn face; the defaults are person A, level and frontal. */
    public static final class Spec {
        public int skin = 0xFFD08050, background = 0xFFE8E8E8;
        /**
         * Person A: a 220x280 face centred in the frame, eyes 50 px either side of centre and 40
         * px above it, mouth 70 px below.
         */
        public float cx = W / 2f, cy = H / 2f, width = 220, height = 280;
        public float eyeGap = 50, eyeY = -40, eyeShiftX = 0, eyeShiftY = 0, eyeH = 24, eyeW = 28;
        public float mouthY = 70, mouthW = 80, mouthH = 8;
        public boolean ellipse = true, texture = false, grey = false;

        /**
         * A field-by-field copy, so a spec can be varied while the original is kept; onDark
         * changes its argument instead.
         */
        public Spec copy() {
            Spec s = new Spec();
            s.skin = skin; s.background = background; s.cx = cx; s.cy = cy; s.width = width; s.height = height;
            s.eyeGap = eyeGap; s.eyeY = eyeY; s.eyeShiftX = eyeShiftX; s.eyeShiftY = eyeShiftY; s.eyeH = eyeH;
            s.eyeW = eyeW; s.mouthY = mouthY; s.mouthW = mouthW; s.mouthH = mouthH; s.ellipse = ellipse;
            s.texture = texture; s.grey = grey;
            return s;
        }
    }

    public static Spec personA() {
        return new Spec();
    }

    /** Another person: other colour, a square face, eyes closer and higher, a wider, lower mouth. */
    public static Spec personB() {
        Spec s = new Spec();
        s.skin = 0xFF4878C8;
        s.ellipse = false;
        s.eyeGap = 38;
        s.eyeY = -60;
        s.mouthY = 95;
        s.mouthW = 70;
        return s;
    }

    public static Bitmap frame(Spec... faces) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The first spec's background is used for the whole frame; with no faces the frame is
        // plain light grey.
        c.drawColor(faces.length > 0 ? faces[0].background : 0xFFE8E8E8);
        Paint p = new Paint();
        for (Spec s : faces) {
            p.setColor(s.skin);
            float l = s.cx - s.width / 2, t = s.cy - s.height / 2, r = s.cx + s.width / 2, bt = s.cy + s.height / 2;
            if (s.ellipse) c.drawOval(l, t, r, bt, p); else c.drawRect(l, t, r, bt, p);
            // Near-black features: luma 20, against skin luma 146 for person A and 114 for person
            // B, which is well under FaceDetector2's 60% threshold.
            p.setColor(Color.rgb(20, 20, 20));
            float ex = s.cx + s.eyeShiftX, ey = s.cy + s.eyeY + s.eyeShiftY;
            c.drawOval(ex - s.eyeGap - s.eyeW / 2, ey - s.eyeH / 2, ex - s.eyeGap + s.eyeW / 2, ey + s.eyeH / 2, p);
            c.drawOval(ex + s.eyeGap - s.eyeW / 2, ey - s.eyeH / 2, ex + s.eyeGap + s.eyeW / 2, ey + s.eyeH / 2, p);
            float my = s.cy + s.mouthY;
            c.drawRect(s.cx - s.mouthW / 2, my - s.mouthH / 2, s.cx + s.mouthW / 2, my + s.mouthH / 2, p);
        }
        int[] px = new int[W * H];
        b.getPixels(px, 0, W, 0, 0, W, H);
        for (int i = 0; i < px.length; i++) {
            for (Spec s : faces) {
                // a fine ±20 checker on the skin, as a live face's texture
                if (s.texture && px[i] == s.skin) px[i] = shade(s.skin, ((i % W + i / W) & 1) == 0 ? 20 : -20);
            }
            if (faces.length > 0 && faces[0].grey) {
                // Grey uses weights of 3:6:1 over 10.
                int g = (Color.red(px[i]) * 3 + Color.green(px[i]) * 6 + Color.blue(px[i])) / 10;
                px[i] = Color.rgb(g, g, g);
            }
        }
        b.setPixels(px, 0, W, 0, 0, W, H);
        return b;
    }

    /** A registration photo: larger than a camera frame (540x720), on the spec's own background. */
    public static Bitmap photo(Spec face) {
        return Bitmap.createScaledBitmap(frame(face), 540, 720, true);
    }

    /** The spec on a dark plain background: a camera frame taken elsewhere than the photo. */
    public static Spec onDark(Spec s) {
        // Changes the spec in place and returns it.
        s.background = 0xFF283040;
        return s;
    }

    private static int shade(int c, int d) {
        return Color.rgb(clamp(Color.red(c) + d), clamp(Color.green(c) + d), clamp(Color.blue(c) + d));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** A camera frame: YUV_420_888 planes (NV21 layout, chroma pixel stride 2) of the bitmap. */
    public static ImageProxy imageProxy(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        byte[] nv21 = DataConvertUtils.bitmapToNv21(bitmap, w, h);
        ImageProxy.PlaneProxy[] planes = {
                plane(ByteBuffer.wrap(nv21, 0, w * h).slice(), w, 1),
                plane(ByteBuffer.wrap(nv21, w * h + 1, nv21.length - w * h - 1).slice(), w, 2),
                plane(ByteBuffer.wrap(nv21, w * h, nv21.length - w * h).slice(), w, 2)};
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(TestFaces.class.getClassLoader(),
                new Class<?>[]{ImageInfo.class}, (o, m, a) -> m.getName().equals("getRotationDegrees") ? (Object) rotationDegrees
                        : m.getName().equals("getTimestamp") ? 0L : null);
        return (ImageProxy) Proxy.newProxyInstance(TestFaces.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (o, m, a) -> {
                    switch (m.getName()) {
                        case "getWidth": return w;
                        case "getHeight": return h;
                        case "getFormat": return ImageFormat.YUV_420_888;
                        case "getPlanes": return planes;
                        case "getImageInfo": return info;
                        case "getCropRect": return new Rect(0, 0, w, h);
                        // Every other method, close() included, does nothing and returns null.
                        default: return null;
                    }
                });
    }

    private static ImageProxy.PlaneProxy plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return (ImageProxy.PlaneProxy) Proxy.newProxyInstance(TestFaces.class.getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (o, m, a) -> {
                    switch (m.getName()) {
                        // A duplicate gives each caller its own position over the shared bytes.
                        case "getBuffer": return buffer.duplicate();
                        case "getRowStride": return rowStride;
                        // This branch answers getPixelStride.
                        default: return pixelStride;
                    }
                });
    }

    /**
     * What an install gives the app and Robolectric doesn't: a signed package and the started ML Kit
     * init provider. The face library tables are emptied, since the database outlives a test.
     */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package has no signatures; a fixed one is set here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a53082010ea003020102")};
        try {
            Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
        } catch (IllegalStateException alreadyInitialized) {
            // ML Kit's context outlives a test: only the first test of a JVM starts it
        }
        // Only SearchEmbedding rows are cleared; stored run counters survive, which
        // LicenceCheckTest relies on.
        DatabaseManger.Companion.getDatabase(app).getFaceEmbeddingDao().deleteAll();
        return app;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Runs everything queued on the main looper, on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            // A failure comes after at least ten seconds, plus at most one idle pass and a 10 ms
            // sleep.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given real time. */
    public static void runFor(long millis) {
        // Unlike waitUntil, this never fails; it only lets the given real time pass while the
        // looper is serviced.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
