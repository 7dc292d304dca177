/*
 * Drives BaseImageDispose one frame at a time under Robolectric and checks three things: the tip
 * codes it sends through the callback, the face crop it hands over once a frontal pose has held,
 * and what happens after completion and after retry. The shared callback keeps every tip in order
 * and stamps the time of the first tip 30. It also stores the crop, its best liveness score and
 * the completion time. Each frame goes through frame(), which runs the main looper so the
 * detector's listeners can deliver their tip before the newest one is read.
 */
package com.ai.face.baseImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.baseImage.BaseImageCallBack;
import com.ai.face.base.baseImage.BaseImageDispose;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Base image from live frames. */
@RunWith(RobolectricTestRunner.class)
public class BaseImageDisposeTest {
    private FragmentActivity activity;
    private final List<Integer> tips = new ArrayList<>();
    /**
     * firstFrontal stays zero until the first tip 30 arrives, and completedAt is set in
     * onCompleted; their difference is the hold time the first test checks.
     */
    private long firstFrontal, completedAt;
    private Bitmap face;
    private float liveScore;

    private final BaseImageCallBack callBack = new BaseImageCallBack() {
        public void onCompleted(Bitmap mFaceBmp, float mMaxLiveScore) {
            face = mFaceBmp;
            liveScore = mMaxLiveScore;
            completedAt = System.currentTimeMillis();
        }

        public void onProcessTips(int code) {
            tips.add(code);
            // Only the first tip 30 is stamped, so repeated frontal tips do not move the start of
            // the hold.
            if (code == 30 && firstFrontal == 0) firstFrontal = System.currentTimeMillis();
        }
    };

    @Before
    public void setUp() {
        TestFaces.host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** One frame, then the main looper runs the face detector task's listeners; the last tip. */
    private int frame(BaseImageDispose d, Bitmap b, long wait) {
        d.dispose(b);
        TestFaces.runFor(wait);
        // Reads the newest tip. If this frame produced none, it returns an earlier frame's tip,
        // and an empty list throws.
        return tips.get(tips.size() - 1);
    }

    /** A face with a live skin texture (the silent liveness score passes at once). */
    private static TestFaces.Spec live() {
        TestFaces.Spec s = TestFaces.personA();
        s.texture = true;
        return s;
    }

    private static Bitmap tilted(Bitmap b) {
        // Draws the frame rotated 15 degrees about its centre over a light grey fill, so the
        // corners uncovered by the rotation are not transparent. The face then leans in plane,
        // which the test expects to give tip 35.
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(0xFFE8E8E8);
        c.rotate(15, b.getWidth() / 2f, b.getHeight() / 2f);
        c.drawBitmap(b, 0, 0, null);
        return out;
    }

    @Test
    public void tipsThenFaceOnceThePoseIsSteady() {
        BaseImageDispose d = new BaseImageDispose(activity, BaseImageDispose.PERFORMANCE_MODE_ACCURATE, callBack);
        // Expected order: an empty frame gives -7, two faces give -11, a small face gives -9, a
        // large one gives -8, and a normal textured face gives -10 on its first frame.
        assertEquals(-7, frame(d, TestFaces.frame(), 0));
        assertEquals(-11, frame(d, BaseImageTest.twoFaces(), 0));
        TestFaces.Spec small = live(), big = live();
        small.width = 130;
        small.height = 170;
        big.width = 300;
        big.height = 380;
        assertEquals(-9, frame(d, TestFaces.frame(small), 520)); // size tips at most every 500 ms
        assertEquals(-8, frame(d, TestFaces.frame(big), 150));
        assertEquals(-10, frame(d, TestFaces.frame(live()), 0));

        // Each spec changes only the eyes. eyeH 4 squeezes them shut, eyeShiftX of plus or minus
        // 35 fakes a sideways turn, and eyeShiftY of plus or minus 45 fakes a nod. The expected
        // tips are 36, 31, 32, 33, 34, and 35 for the tilted frame.
        TestFaces.Spec closed = live(), right = live(), left = live(), up = live(), down = live();
        closed.eyeH = 4;
        right.eyeShiftX = 35;
        left.eyeShiftX = -35;
        up.eyeShiftY = -45;
        down.eyeShiftY = 45;
        assertEquals(36, frame(d, TestFaces.frame(closed), 40));
        assertEquals(31, frame(d, TestFaces.frame(right), 40));
        assertEquals(32, frame(d, TestFaces.frame(left), 40));
        assertEquals(33, frame(d, TestFaces.frame(up), 40));
        assertEquals(34, frame(d, TestFaces.frame(down), 40));
        assertEquals(35, frame(d, tilted(TestFaces.frame(live())), 40));

        Bitmap frontal = TestFaces.frame(live());
        // Feeds the same frontal frame up to 30 times, 100 ms apart, and stops as soon as
        // onCompleted sets face. The asserts then require more than 1200 ms between the first tip
        // 30 and completion, a score above 0.8, and a crop of 220 by 280 within 8 pixels.
        for (int i = 0; i < 30 && face == null; i++) frame(d, frontal, 100);
        assertNotNull(face);
        assertTrue(completedAt - firstFrontal > 1200);
        assertTrue(liveScore > 0.8f);
        assertEquals(220, face.getWidth(), 8);
        assertEquals(280, face.getHeight(), 8);

        // The embedding from the crop and the one returned by saving each hold 192 floats, and the
        // JPEG written to files/base must decode exactly 222 pixels wide.
        assertEquals(192, d.getBaseImageEmbedding(face).length);
        File dir = new File(activity.getFilesDir(), "base");
        assertEquals(192, d.saveBaseImage(face, dir.getPath(), "me.jpg").length);
        assertEquals(222, BitmapFactory.decodeFile(new File(dir, "me.jpg").getPath()).getWidth());

        // n pins the tip count, so the frame fed after completion can be shown to add no tip.
        int n = tips.size();
        d.dispose(TestFaces.frame()); // done: frames are ignored until retry
        assertEquals(n, tips.size());
        d.retry(); // starts over, liveness included: a flat face gets no pose tip at once
        assertEquals(-7, frame(d, TestFaces.frame(), 150));
        Bitmap flat = TestFaces.frame(TestFaces.personA());
        assertEquals(-10, frame(d, flat, 40));
        assertEquals(-10, frame(d, flat, 40));
        d.release();
    }

    @Test
    public void flatFaceNeverPassesLivenessAndEasyModeAllowsSmallTurns() {
        // EASY mode: the flat photo must give nothing but -10 for about 3 seconds of wall time.
        // Then a textured face shifted by 35, which gave tip 31 in ACCURATE mode, must reach tip
        // 30 within 20 frames.
        BaseImageDispose d = new BaseImageDispose(activity, BaseImageDispose.PERFORMANCE_MODE_EASY, callBack);
        TestFaces.Spec flat = TestFaces.personA(), turned = live();
        flat.eyeShiftX = turned.eyeShiftX = 35; // about 16 degrees: turned for ACCURATE, frontal for EASY
        Bitmap photo = TestFaces.frame(flat); // a printed photo held up for 3 s: liveness never passes
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 3000) frame(d, photo, 100);
        // Comparing as a set lets any number of -10 tips pass, while any other code fails the
        // test.
        assertEquals(Collections.singleton(-10), new HashSet<>(tips));
        Bitmap face = TestFaces.frame(turned);
        for (int i = 0; i < 20 && firstFrontal == 0; i++) frame(d, face, 100);
        assertTrue(firstFrontal > 0);
        d.release();
    }
}
