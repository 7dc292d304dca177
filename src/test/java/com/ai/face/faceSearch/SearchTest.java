/*
 * Runs FaceSearchEngine end to end. register() stores person A and person B photos through
 * FaceSearchImagesManger. init() builds the search parameters with SearchProcessBuilder and waits
 * for tip 1. feed() keeps submitting a frame and running the main looper until a condition on the
 * recorder holds or 8 seconds pass. Rec collects tips, box lists, matches and the best match, and
 * counts every callback so a test can prove none arrived. The engine is one shared instance, so
 * tearDown stops it after each test, and tests stop it themselves before starting another search.
 */
package com.ai.face.faceSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.TestFaces.Spec;
import com.ai.face.faceSearch.search.FaceSearchEngine;
import com.ai.face.faceSearch.search.FaceSearchImagesManger;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceSearch.search.SearchProcessBuilder.SearchType;
import com.ai.face.faceSearch.search.SearchProcessCallBack;
import com.ai.face.faceSearch.utils.FaceSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** 1:N and M:N search through FaceSearchEngine, with person A and person B registered. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * These are the file names under files/faces. The search reports them as face names, so the
     * asserts compare against them directly.
     */
    private static final String A = "personA.jpg", B = "personB.jpg";
    private final FaceSearchEngine engine = FaceSearchEngine.Companion.getInstance();
    private Application app;
    private FragmentActivity activity;

    /** What the search reports, in order (all callbacks come on the main thread). */
    static class Rec extends SearchProcessCallBack {
        final List<Integer> tips = new ArrayList<>();
        final List<List<FaceSearchResult>> detected = new ArrayList<>();
        List<FaceSearchResult> matched;
        String name;
        float score;
        Bitmap crop;
        int calls;

        @Override public void onProcessTips(int code) { tips.add(code); calls++; }
        /**
         * Each entry is a copy taken at the time of the call, so the test can later check which
         * face each separate frame produced.
         */
        @Override public void onFaceDetected(List<FaceSearchResult> list) { detected.add(new ArrayList<>(list)); calls++; }
        @Override public void onFaceMatched(List<FaceSearchResult> list, Bitmap b) { matched = new ArrayList<>(list); calls++; }
        @Override public void onMostSimilar(String n, float s, Bitmap b) { name = n; score = s; crop = b; calls++; }
    }

    @Before
    public void setUp() {
        app = TestFaces.host();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        engine.stopSearchProcess();
    }

    private void register() {
        // done counts stored photos, and any failure throws. waitUntil returns only once both
        // registrations have succeeded.
        int[] done = {0};
        FaceSearchImagesManger.Callback cb = new FaceSearchImagesManger.Callback() {
            @Override public void onSuccess(Bitmap bitmap, float[] embedding) { done[0]++; }
            @Override public void onFailed(String msg) { throw new AssertionError(msg); }
        };
        FaceSearchImagesManger m = FaceSearchImagesManger.Companion.getInstance(app);
        m.insertOrUpdateFaceImage(TestFaces.photo(TestFaces.personA()), new File(app.getFilesDir(), "faces/" + A).getPath(), cb);
        m.insertOrUpdateFaceImage(TestFaces.photo(TestFaces.personB()), new File(app.getFilesDir(), "faces/" + B).getPath(), cb);
        TestFaces.waitUntil(() -> done[0] == 2);
    }

    /** Starts a search as an app does and waits until the library has been read (tip 1). */
    private Rec init(float threshold, SearchType type, boolean allMatch) {
        Rec r = new Rec();
        engine.initSearchParams(new SearchProcessBuilder.Builder(activity).setLifecycleOwner(activity)
                .setFaceLibFolder(new File(app.getFilesDir(), "faces").getPath()).setThreshold(threshold)
                .setSearchType(type).setCallBackAllMatch(allMatch).setProcessCallBack(r).create());
        // Tip 1 marks the library as read. The extra 100 ms lets a following tip, such as -1 for
        // an empty library, arrive before the caller asserts on the list.
        TestFaces.waitUntil(() -> r.tips.contains(1));
        TestFaces.runFor(100);
        return r;
    }

    /** Feeds a frame, runs the main looper a little, again until the condition holds (the search paces itself). */
    private static void feed(Runnable frame, BooleanSupplier until) {
        // Each round checks the 8000 ms deadline, feeds one frame and runs the looper 100 ms, so
        // at most about 80 frames go in before the test fails.
        long end = System.currentTimeMillis() + 8000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame.run();
            TestFaces.runFor(100);
        }
    }

    private static Spec scaled(Spec s, float f) {
        // Scales the face size and every feature offset by f, but not cx, so the face shrinks or
        // grows in place.
        s.width *= f; s.height *= f; s.eyeGap *= f; s.eyeY *= f; s.eyeW *= f; s.eyeH *= f;
        s.mouthY *= f; s.mouthW *= f; s.mouthH *= f;
        return s;
    }

    @Test
    public void findsTheRegisteredPersonInBitmapsAndCameraFrames() {
        register();
        // A threshold of 0.88 lies inside the accepted 0.85 to 0.95 band. Starting the search and
        // reading the two registered faces give tips 0 then 1.
        Rec r = init(0.88f, SearchType.N_SEARCH_1, true);
        assertEquals(Arrays.asList(0, 1), r.tips);

        // registered from photos on a light background, seen by the camera on a dark one
        Bitmap a = TestFaces.frame(TestFaces.onDark(TestFaces.personA()));
        feed(() -> engine.runSearchWithBitmap(a), () -> r.name != null);
        assertEquals(A, r.name);
        assertTrue(r.score > 0.88f);
        assertNotNull(r.crop);
        // callBackAllMatch: every library face above the threshold, here only A
        assertEquals(A, r.matched.get(0).getFaceName());
        assertEquals(1, r.matched.size());

        // a camera frame lying on its side, with the rotation that turns it upright
        Matrix m = new Matrix();
        // Rotating by 270 lays the upright frame on its side. The proxy carries 90 degrees, and
        // 270 plus 90 makes 360, which brings it back upright.
        m.postRotate(270);
        Bitmap b = TestFaces.frame(TestFaces.onDark(TestFaces.personB()));
        Bitmap side = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // Clears the last name, so feed waits for a new match instead of stopping at once on the
        // earlier A.
        r.name = null;
        feed(() -> engine.runSearchWithImageProxy(TestFaces.imageProxy(side, 90), 90), () -> r.name != null);
        assertEquals(B, r.name);
        assertTrue(r.score > 0.88f);

        // two frames before the main thread runs: each box update shows its own frame's face
        Spec left = TestFaces.onDark(TestFaces.personA()), right = TestFaces.onDark(TestFaces.personA());
        left.cx = 160;
        right.cx = 320;
        TestFaces.runFor(250); // past the 200 ms between box updates
        r.detected.clear();
        // The two frames go in back to back with no looper run between them. The recorded boxes
        // must be centred at 160 and then at 320, within 10 pixels and in that order.
        engine.runSearchWithBitmap(TestFaces.frame(left));
        engine.runSearchWithBitmap(TestFaces.frame(right));
        TestFaces.runFor(100);
        assertEquals(160, r.detected.get(0).get(0).getRect().centerX(), 10);
        assertEquals(320, r.detected.get(1).get(0).getRect().centerX(), 10);
    }

    @Test
    public void reportsWhyAFrameFindsNobody() {
        // empty library: 0, 1, -1, and frames are not searched
        Rec r = init(0.88f, SearchType.N_SEARCH_1, false);
        // With an empty library the third tip is -1. The frame fed afterwards adds no callback, so
        // calls stays at 3.
        assertEquals(Arrays.asList(0, 1, -1), r.tips);
        engine.runSearchWithBitmap(TestFaces.frame(TestFaces.personA()));
        TestFaces.runFor(200);
        assertEquals(3, r.calls);
        engine.stopSearchProcess();

        register();
        Rec s = init(0.88f, SearchType.N_SEARCH_1, false);
        // Spec defaults with green skin, moved features and no ellipse. This face must give tip 10
        // on its way to -2 and never set a most-similar name.
        Spec c = new Spec(); // a third person, on the photos' background
        c.skin = 0xFF60B060; c.eyeGap = 65; c.eyeY = -15; c.mouthY = 45; c.mouthW = 120; c.ellipse = false;
        Bitmap unknown = TestFaces.frame(c);
        feed(() -> engine.runSearchWithBitmap(unknown), () -> s.tips.contains(-2));
        assertTrue(s.tips.contains(10));
        assertNull(s.name);

        // Each case feeds until its own tip shows: 3 for no face, 6 for a face scaled to 0.55, 9
        // for one scaled to 1.5, and 8 when the IR frame is blank but the colour frame has a face.
        Bitmap blank = TestFaces.frame();
        feed(() -> engine.runSearchWithBitmap(blank), () -> s.tips.contains(3));
        Bitmap small = TestFaces.frame(scaled(TestFaces.personA(), 0.55f));
        feed(() -> engine.runSearchWithBitmap(small), () -> s.tips.contains(6));
        Bitmap large = TestFaces.frame(scaled(TestFaces.personA(), 1.5f));
        feed(() -> engine.runSearchWithBitmap(large), () -> s.tips.contains(9));
        // an IR frame without a face next to a colour frame with one
        Bitmap a = TestFaces.frame(TestFaces.personA());
        feed(() -> engine.runSearchWithIR(blank, a), () -> s.tips.contains(8));
        engine.stopSearchProcess();

        // a threshold outside 0.85-0.95: tip 5 instead of a search
        Rec t = init(0.8f, SearchType.N_SEARCH_1, false);
        // Uses the same face frame as the IR case, so the only difference from a normal search is
        // the 0.8 threshold.
        feed(() -> engine.runSearchWithBitmap(a), () -> t.tips.contains(5));
        assertNull(t.name);
        assertFalse(t.tips.contains(2));
    }

    @Test
    public void namesEveryFaceOfAFrameAndStops() {
        register();
        Rec r = init(0.88f, SearchType.N_SEARCH_M, false);
        // Both faces are scaled to 0.9; A is on the dark background and B on the photos' light
        // one.
        Spec a = scaled(TestFaces.onDark(TestFaces.personA()), 0.9f), b = scaled(TestFaces.personB(), 0.9f);
        a.cx = 125; // both squared boxes lie inside the frame
        b.cx = 355;
        Bitmap two = TestFaces.frame(a, b);
        // Waits until the newest box list names every face, because earlier lists may still carry
        // faces with empty names.
        feed(() -> engine.runSearchWithBitmap(two), () -> !r.detected.isEmpty()
                && r.detected.get(r.detected.size() - 1).stream().allMatch(f -> !f.getFaceName().isEmpty()));
        List<FaceSearchResult> faces = new ArrayList<>(r.detected.get(r.detected.size() - 1));
        assertEquals(2, faces.size());
        // Sorting by box centre puts A, at x 125, first and B, at 355, second, whatever order the
        // engine used.
        faces.sort((x, y) -> x.getRect().centerX() - y.getRect().centerX());
        assertEquals(A, faces.get(0).getFaceName());
        assertEquals(B, faces.get(1).getFaceName());
        assertTrue(faces.get(0).getFaceScore() > 0.88f && faces.get(1).getFaceScore() > 0.88f);

        // no face: tip 3 and an empty list to clear the boxes
        engine.runSearchWithBitmap(TestFaces.frame());
        TestFaces.runFor(100);
        assertEquals(3, (int) r.tips.get(r.tips.size() - 1));
        assertTrue(r.detected.get(r.detected.size() - 1).isEmpty());

        // After stopping, one more frame and 300 ms of looper must produce no callback at all, so
        // the count is unchanged.
        engine.stopSearchProcess();
        int calls = r.calls;
        engine.runSearchWithBitmap(two);
        TestFaces.runFor(300);
        assertEquals(calls, r.calls);
    }
}
