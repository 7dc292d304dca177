/*
 * Checks one-to-one face verification end to end through FaceVerifyUtils: one person's embedding
 * is computed once from a photo, and each test builds a run against it with a recording
 * ProcessCallBack. Frames go in as bitmaps, ImageProxy or IR/RGB pairs, and the tests assert on
 * the tip codes, countdown values and verdicts the callback collects. Runs cover plain matching, a
 * time-limited compare, retries, placement tips, silent, motion and IR liveness. A last test
 * checks the device and signing-certificate summary printInfo logs. Every run ends with
 * destroyProcess.
 */
package com.ai.face.faceVerify;

import static com.ai.face.TestFaces.Spec;
import static com.ai.face.TestFaces.frame;
import static com.ai.face.TestFaces.imageProxy;
import static com.ai.face.TestFaces.onDark;
import static com.ai.face.TestFaces.personA;
import static com.ai.face.TestFaces.personB;
import static com.ai.face.TestFaces.photo;
import static com.ai.face.TestFaces.runFor;
import static com.ai.face.TestFaces.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Looper;

import androidx.camera.core.ImageProxy;
import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.baseImage.SelmeVanUtils;
import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.FaceVerifyProcessor;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;
import com.ai.face.faceVerify.verify.ProcessCallBack;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** 1:1 verification, liveness and device info through FaceVerifyUtils. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    /**
     * Static so the embedding survives across test instances and the base photo is processed only
     * once per test class; setUp fills it on first use.
     */
    private static float[] embeddingA;
    private FragmentActivity activity;

    /**
     * Records every callback; matched stays null until a verdict arrives, and score and live start
     * at -1 so waits can test for a reported value with >= 0. bitmap holds whichever of the two
     * verdict callbacks fired last.
     */
    static class Rec extends ProcessCallBack {
        final List<Integer> tips = new ArrayList<>();
        final List<Float> countdown = new ArrayList<>();
        Boolean matched;
        float score = -1, live = -1;
        Bitmap bitmap;

        @Override public void onProcessTips(int code) { tips.add(code); }
        @Override public void onTimeCountDown(float progress) { countdown.add(progress); }
        @Override public void onVerifyMatched(boolean m, float value, float threshold, Bitmap b) { matched = m; score = value; bitmap = b; }
        @Override public void onLivenessDetected(float s, Bitmap b) { live = s; bitmap = b; }
    }

    @Before
    public void setUp() {
        TestFaces.host();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // disposeBaseFaceImage reports through its callback, so the test blocks in waitUntil until
        // onSuccess stores the embedding; onFailed stores nothing, leaving the wait to run out.
        if (embeddingA == null) {
            SelmeVanUtils.Companion.getInstance(activity.getApplication()).disposeBaseFaceImage(activity,
                    photo(personA()), new SelmeVanUtils.Callback() {
                        @Override public void onSuccess(Bitmap bitmap, float[] e) { embeddingA = e; }
                        @Override public void onFailed(String msg, int code) { }
                    });
            waitUntil(() -> embeddingA != null);
        }
    }

    /**
     * Every run compares against embeddingA; callers chain further settings (compare duration,
     * liveness-only, step size, timeout) onto the returned builder before start.
     */
    private FaceProcessBuilder.Builder builder(MotionLivenessType type, Rec rec) {
        return new FaceProcessBuilder.Builder(activity).setFaceEmbedding(embeddingA).setLivenessType(type)
                .setProcessCallBack(rec);
    }

    /**
     * create() turns the builder into the run's parameters, and passing them to setDetectorParams
     * on a fresh FaceVerifyUtils starts the run that frames are then fed to.
     */
    private static FaceVerifyUtils start(FaceProcessBuilder.Builder b) {
        FaceVerifyUtils u = new FaceVerifyUtils();
        u.setDetectorParams(b.create());
        return u;
    }

    /** Feeds the frame until done holds (at most ten seconds). */
    private static void feedUntil(FaceVerifyUtils u, Bitmap f, BooleanSupplier done) {
        // Each poll feeds one more frame, so frames keep arriving until the callback has produced
        // what done checks for.
        waitUntil(() -> {
            u.goVerifyWithBitmap(f);
            return done.getAsBoolean();
        });
    }

    /**
     * Feeds for a fixed wall-clock span instead of until a condition, for cases where no verdict
     * is expected; runFor(30) follows each frame.
     */
    private static void feedFor(FaceVerifyUtils u, Bitmap f, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            u.goVerifyWithBitmap(f);
            runFor(30);
        }
    }

    /**
     * Changes s in place and returns it: every size and vertical offset is multiplied by k and the
     * centre moved to cx, e.g. k 0.6 and cx 240 gives a face at 60% size centred at x 240.
     * eyeShiftX and eyeShiftY are left as they are.
     */
    private static Spec scaled(Spec s, float k, float cx) {
        s.width *= k; s.height *= k; s.eyeGap *= k; s.eyeY *= k; s.eyeW *= k; s.eyeH *= k;
        s.mouthY *= k; s.mouthW *= k; s.mouthH *= k; s.cx = cx;
        return s;
    }

    @Test
    public void verifiesRegisteredPersonOnlyAndRetries() {
        // registered from a photo on a light background, seen by the camera on a dark one
        Bitmap seen = frame(onDark(personA()));
        // The registered face should match with a similarity above 0.85, report tip -10 on the way
        // and hand back a bitmap with the verdict.
        Rec a = new Rec();
        FaceVerifyUtils u = start(builder(MotionLivenessType.NONE, a));
        feedUntil(u, seen, () -> a.matched != null);
        assertTrue(a.matched);
        assertTrue(a.score > 0.85f);
        assertTrue(a.tips.contains(-10));
        assertNotNull(a.bitmap);
        u.destroyProcess();

        // a camera frame from a sensor turned by 90 degrees
        Rec p = new Rec();
        FaceVerifyUtils cam = start(builder(MotionLivenessType.NONE, p));
        // The frame is turned by -90 degrees and the proxy declares a rotation of 90, so the match
        // only happens if the processor turns the image back upright.
        Matrix m = new Matrix();
        m.postRotate(-90);
        ImageProxy proxy = imageProxy(Bitmap.createBitmap(seen, 0, 0, seen.getWidth(), seen.getHeight(), m, false), 90);
        waitUntil(() -> {
            cam.goVerifyWithImageProxy(proxy, 0);
            return p.matched != null;
        });
        assertTrue(p.matched);
        cam.destroyProcess();

        // another person on the photo's background: no match until the compare window ends; 2000 ms is out of range and becomes 5000
        Rec b = new Rec();
        FaceVerifyUtils other = start(builder(MotionLivenessType.NONE, b).setCompareDurationTime(2000));
        // t0 lets the test prove the non-match verdict waited out the whole 5000 ms window instead
        // of arriving early.
        long t0 = System.currentTimeMillis();
        feedUntil(other, frame(personB()), () -> b.matched != null);
        assertFalse(b.matched);
        assertTrue(b.score < 0.85f);
        assertTrue(System.currentTimeMillis() - t0 >= 5000);
        assertTrue(b.tips.contains(-4));
        // the run is over until retryVerify starts a new one
        b.matched = null;
        other.goVerifyWithBitmap(seen);
        assertNull(b.matched);
        // After retryVerify the same frame that was ignored a moment ago is matched.
        other.retryVerify();
        feedUntil(other, seen, () -> b.matched != null);
        assertTrue(b.matched);
        other.destroyProcess();
    }

    @Test
    public void placementTipsNoFaceAndPause() {
        Rec r = new Rec();
        FaceVerifyUtils u = start(builder(MotionLivenessType.NONE, r));
        Bitmap empty = frame(), fit = frame(personB());
        u.goVerifyWithBitmap(empty); // no face before any face: not counted as lost
        u.goVerifyWithBitmap(frame(scaled(personB(), 0.6f, 240)));
        // The 520 ms pauses spread the placement frames more than half a second apart.
        runFor(520);
        u.goVerifyWithBitmap(frame(scaled(personB(), 1.35f, 240)));
        runFor(520);
        u.goVerifyWithBitmap(fit);
        runFor(520);
        u.goVerifyWithBitmap(frame(scaled(personB(), 0.7f, 120), scaled(personB(), 0.7f, 360)));
        u.goVerifyWithBitmap(empty);
        u.goVerifyWithBitmap(empty);
        u.goVerifyWithBitmap(fit); // lost twice: the run stays stopped
        u.pauseProcess();
        // Every -4 is dropped so the comparison covers only the other tips, in the order they
        // arrived.
        r.tips.removeIf(t -> t == -4);
        assertEquals(Arrays.asList(-3, -9, -8, -10, -11, -3, -7, -12), r.tips);
        assertNull(r.matched);
        u.destroyProcess();
    }

    @Test
    public void silentLivenessNeedsTexture() {
        Spec live = personA();
        // texture marks the face as live for silent liveness; the untextured personA is the flat
        // case below.
        live.texture = true;
        Rec only = new Rec();
        // With liveness-only set, the run reports just a liveness score above 0.88 and never calls
        // onVerifyMatched.
        FaceVerifyUtils u = start(builder(MotionLivenessType.SILENT, only).setLivenessOnly(true));
        feedUntil(u, frame(live), () -> only.live >= 0);
        assertTrue(only.live > 0.88f);
        assertNotNull(only.bitmap);
        assertNull(only.matched);
        u.destroyProcess();

        Rec m = new Rec();
        // Without liveness-only, the same textured face must pass both liveness and similarity
        // before the match verdict.
        FaceVerifyUtils v = start(builder(MotionLivenessType.SILENT, m));
        feedUntil(v, frame(live), () -> m.matched != null);
        assertTrue(m.matched);
        v.destroyProcess();

        // a flat (printed) face matches by similarity but never passes liveness
        Rec flat = new Rec();
        FaceVerifyUtils f = start(builder(MotionLivenessType.SILENT, flat));
        feedFor(f, frame(personA()), 2000);
        assertNull(flat.matched);
        assertTrue(flat.tips.contains(-10));
        f.destroyProcess();

        // a new run destroys the last run's anti-spoofing engine: it scores nothing any more
        FaceVerifyProcessor p = new FaceVerifyProcessor(builder(MotionLivenessType.SILENT, new Rec()).create());
        AntiSpoofingEngine first = p.antiSpoofEngine;
        p.reset();
        // The engine scores NV21 bytes at the test frame size, with a face box around where the
        // face is drawn.
        byte[] nv21 = DataConvertUtils.bitmapToNv21(frame(live), TestFaces.W, TestFaces.H);
        FaceBox box = new FaceBox(130, 180, 350, 460, 0f);
        assertTrue(p.antiSpoofEngine.detectLive(nv21, TestFaces.W, TestFaces.H, 0, box) > 0.88f);
        // The engine held from before reset returns exactly 0 for the same input that scores above
        // 0.88 on the new one.
        assertEquals(0f, first.detectLive(nv21, TestFaces.W, TestFaces.H, 0, box), 0f);
        p.release();
    }

    /** Frames performing a prompted action (1 open mouth, 2 smile, 3 blink, 4 shake head, 5 nod). */
    private static Bitmap[] actionFrames(int action) {
        // s carries the action and t its counter-movement; for actions 1 to 3 t stays neutral, for
        // 4 and 5 the eyes shift 35 or 45 pixels each way so the head seems to turn both
        // directions. Any other action number falls to the nod case.
        Spec s = personA(), t = personA();
        switch (action) {
            case 1: s.mouthH = 36; break;
            case 2: s.mouthW = 130; break;
            case 3: s.eyeH = 4; break;
            case 4: s.eyeShiftX = 35; t.eyeShiftX = -35; break;
            default: s.eyeShiftY = 45; t.eyeShiftY = -45; break;
        }
        return new Bitmap[]{frame(personA()), frame(s), frame(t)};
    }

    @Test
    public void motionLivenessActionPassTimeoutAndStepClamp() {
        Bitmap neutral = frame(personA());
        Rec r = new Rec();
        // Step size 1 asks for exactly one action; the first neutral frame brings its prompt code,
        // one of 1 to 5.
        FaceVerifyUtils u = start(builder(MotionLivenessType.MOTION, r).setMotionLivenessStepSize(1));
        u.goVerifyWithBitmap(neutral);
        runFor(50);
        List<Integer> prompts = r.tips.stream().filter(t -> t >= 1 && t <= 5).collect(Collectors.toList());
        assertEquals(1, prompts.size());
        Bitmap[] act = actionFrames(prompts.get(0));
        // Cycles neutral, action and counter frames until tip 20 shows the action was accepted.
        waitUntil(() -> {
            for (Bitmap b : act) {
                u.goVerifyWithBitmap(b);
                runFor(30);
                if (r.tips.contains(20)) return true;
            }
            return false;
        });
        u.goVerifyWithBitmap(neutral); // not yet: the user gets 1200 ms to return to a neutral face
        assertNull(r.matched);
        feedUntil(u, neutral, () -> r.matched != null);
        assertTrue(r.matched);
        u.destroyProcess();

        // nobody acts: the countdown runs out with -2 and later frames are ignored
        Rec t = new Rec();
        // Timeout 10 gives a ten-second countdown, which the idleFor of 11 seconds on the main
        // looper then runs past.
        FaceVerifyUtils idle = start(builder(MotionLivenessType.MOTION, t).setMotionLivenessTimeOut(10));
        feedFor(idle, neutral, 300);
        assertFalse(t.tips.contains(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The run ends with tip -2, the countdown's last value is 1, and fractions between 0 and 1
        // came before it.
        assertEquals(-2, (int) t.tips.get(t.tips.size() - 1));
        assertEquals(1f, t.countdown.get(t.countdown.size() - 1), 0f);
        assertTrue(t.countdown.stream().anyMatch(c -> c > 0 && c < 1));
        // A frame after the timeout adds no tip, so the run has stopped taking frames.
        int n = t.tips.size();
        idle.goVerifyWithBitmap(neutral);
        assertEquals(n, t.tips.size());
        assertNull(t.matched);
        idle.destroyProcess();

        // retryVerify starts the countdown anew: the last run's countdown does not end the new run
        Rec q = new Rec();
        FaceVerifyUtils again = start(builder(MotionLivenessType.MOTION, q).setMotionLivenessTimeOut(10));
        // 6 s pass, retryVerify, then 6 more: 12 s since start but only 6 since the retry, so no
        // -2 yet; after 5 more (11 s since the retry) the new countdown has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        again.retryVerify();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(q.tips.contains(-2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(q.tips.contains(-2));
        again.destroyProcess();

        // a step size outside 0..2 becomes 0: no action is asked for
        Rec z = new Rec();
        FaceVerifyUtils none = start(builder(MotionLivenessType.MOTION, z).setMotionLivenessStepSize(3));
        // With no action asked for, the neutral face alone is enough for a match, and no prompt
        // code 1 to 5 ever appears.
        feedUntil(none, neutral, () -> z.matched != null);
        assertTrue(z.matched);
        assertTrue(z.tips.stream().noneMatch(c -> c >= 1 && c <= 5));
        none.destroyProcess();
    }

    @Test
    public void irNeedsFaceInIrFrame() {
        // The IR frame is a grey copy of the textured RGB face.
        Spec rgb = personA();
        rgb.texture = true;
        Spec ir = rgb.copy();
        ir.grey = true;
        Rec r = new Rec();
        FaceVerifyUtils u = start(builder(MotionLivenessType.IR, r));
        // In IR mode a plain bitmap gives tip -30; an IR frame with no face beside an RGB face
        // gives -31 and no verdict.
        u.goVerifyWithBitmap(frame(personA())); // no IR frame at all
        assertEquals(-30, (int) r.tips.get(r.tips.size() - 1));
        runFor(250);
        u.goVerifyWithIR(frame(), frame(rgb));
        assertEquals(-31, (int) r.tips.get(r.tips.size() - 1));
        assertNull(r.matched);
        Bitmap irFrame = frame(ir), rgbFrame = frame(rgb);
        // Only a pair with a face in both the IR and the RGB frame reaches a match.
        waitUntil(() -> {
            u.goVerifyWithIR(irFrame, rgbFrame);
            return r.matched != null;
        });
        assertTrue(r.matched);
        u.destroyProcess();
    }

    @Test
    public void printInfoLogsDeviceSummaryAndSignature() throws Exception {
        // Cleared so only the lines printInfo writes are searched.
        ShadowLog.clear();
        new FaceVerifyUtils().printInfo(activity);
        List<String> logs = ShadowLog.getLogsForTag("系统信息").stream().map(l -> l.msg).collect(Collectors.toList());
        // The device line joins release, model and brand with asterisks.
        assertTrue(logs.contains("DeviceInfo：" + Build.VERSION.RELEASE + "*" + Build.MODEL + "*" + Build.BRAND));
        // Rebuilds the expected fingerprint: SHA-1 of the first signing certificate, each byte as
        // two upper-case hex digits followed by a colon, the trailing colon dropped, e.g. bytes
        // 0x0A and 0xFF give "0A:FF".
        byte[] sign = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        StringBuilder sha = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA1").digest(sign)) sha.append(String.format("%02X:", x));
        assertTrue(logs.contains("签名SHA1：" + sha.substring(0, sha.length() - 1)));
    }
}
