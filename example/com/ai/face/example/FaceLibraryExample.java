/*
 * Runs the face library end to end inside a Robolectric host. Each stage hands its result to the
 * next through an AtomicReference set in a callback. The main thread then blocks in
 * TestFaces.waitUntil, which idles the main looper so that callbacks posted there get delivered.
 * The order of the stages is fixed: the search reads the folder that registration fills, and the
 * verifier needs the embedding that the base-image stage produces.
 */
package com.ai.face.example;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.baseImage.SelmeVanUtils;
import com.ai.face.faceSearch.search.FaceSearchEngine;
import com.ai.face.faceSearch.search.FaceSearchImagesManger;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceSearch.search.SearchProcessCallBack;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;
import com.ai.face.faceVerify.verify.ProcessCallBack;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The library as an app uses it, with Robolectric as the host: register two people, search a frame
 * of one of them 1:N, then verify that person 1:1 against a base image's embedding.
 * Run: mvn -q test -Dtest=FaceLibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLibraryExample {

    @Test
    public void run() throws Exception {
        // Signs the package, starts ML Kit and empties the face library table, so faces from an
        // earlier test never take part in the search.
        Application app = TestFaces.host();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File faces = new File(app.getFilesDir(), "faces");

        // 1. the face library: one image per person, the file name is the face ID
        AtomicReference<Integer> registered = new AtomicReference<>(0);
        for (String name : new String[]{"personA.jpg", "personB.jpg"}) {
            // The photo is 540x720, larger than the 480x640 camera frame, and sits on the spec's
            // light default background.
            Bitmap photo = TestFaces.photo(name.startsWith("personA") ? TestFaces.personA() : TestFaces.personB());
            FaceSearchImagesManger.Companion.getInstance(app).insertOrUpdateFaceImage(photo,
                    new File(faces, name).getPath(), new FaceSearchImagesManger.Callback() {
                        public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                            System.out.println("registered " + name + ": " + bitmap.getWidth() + "x" + bitmap.getHeight()
                                    + " crop, " + faceEmbedding.length + " floats");
                            // Only successes are counted; after a failure the count never reaches
                            // 2, and waitUntil fails the test after ten seconds.
                            registered.set(registered.get() + 1);
                        }

                        public void onFailed(String msg) {
                            System.out.println("register failed: " + msg);
                        }
                    });
        }
        TestFaces.waitUntil(() -> registered.get() == 2);

        // 2. 1:N search on camera frames of person A, on another background than the photo's
        Bitmap frameA = TestFaces.frame(TestFaces.onDark(TestFaces.personA()));
        AtomicReference<String> found = new AtomicReference<>();
        // A stored face is reported only if its similarity reaches 0.88.
        FaceSearchEngine.Companion.getInstance().initSearchParams(new SearchProcessBuilder.Builder(activity)
                .setLifecycleOwner(activity)
                .setFaceLibFolder(faces.getPath())
                .setThreshold(0.88f)
                .setProcessCallBack(new SearchProcessCallBack() {
                    public void onMostSimilar(String faceID, float similarity, Bitmap bitmap) {
                        System.out.println("search: most similar " + faceID + ", score " + similarity);
                        found.set(faceID);
                    }

                    public void onProcessTips(int code) {
                        System.out.println("search tip " + code);
                    }
                }).create());
        // Stands in for a camera stream: the same frame is fed repeatedly until a most-similar
        // face is reported. The main thread keeps idling the looper meanwhile, so the callback can
        // arrive.
        Thread camera = new Thread(() -> {
            while (found.get() == null) {
                FaceSearchEngine.Companion.getInstance().runSearchWithBitmap(frameA);
            }
        });
        camera.start();
        TestFaces.waitUntil(() -> found.get() != null);
        // The thread's loop ends once found is set, so join returns.
        camera.join();
        FaceSearchEngine.Companion.getInstance().stopSearchProcess();

        // 3. 1:1 verification of person A against the embedding of a base image
        AtomicReference<float[]> base = new AtomicReference<>();
        SelmeVanUtils.Companion.getInstance(app).disposeBaseFaceImage(activity, TestFaces.photo(TestFaces.personA()),
                new SelmeVanUtils.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                        System.out.println("base image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        base.set(faceEmbedding);
                    }

                    public void onFailed(String msg, int errorCode) {
                        System.out.println("base image failed: " + errorCode + " " + msg);
                    }
                });
        // A failed base image leaves base null, so this wait times out.
        TestFaces.waitUntil(() -> base.get() != null);
        AtomicReference<Boolean> matched = new AtomicReference<>();
        FaceVerifyUtils verify = new FaceVerifyUtils();
        // With liveness set to NONE, only the similarity to the base embedding decides the result.
        verify.setDetectorParams(new FaceProcessBuilder.Builder(activity)
                .setFaceEmbedding(base.get())
                .setLivenessType(MotionLivenessType.NONE)
                .setProcessCallBack(new ProcessCallBack() {
                    public void onProcessTips(int code) {
                        System.out.println("verify tip " + code);
                    }

                    public void onVerifyMatched(boolean isMatched, float similarity, float liveness, Bitmap bitmap) {
                        System.out.println("verify: matched " + isMatched + ", similarity " + similarity);
                        matched.set(isMatched);
                    }
                }).create());
        // Each pass submits the frame and then runs the looper for 50 ms. The loop ends on the
        // first onVerifyMatched, whether it reports a match or not.
        while (matched.get() == null) {
            verify.goVerifyWithBitmap(frameA);
            TestFaces.runFor(50);
        }
        verify.destroyProcess();
    }
}
