/*
 * Checks several face utilities under Robolectric: the similarity FaceVerifyUtils gives two
 * bitmaps, the square crop and 192-float embedding SelmeVanUtils returns for a photo, the error
 * codes SelmeVanUtils and AddFaceUtils report for bad input, the crop AddFaceUtils saves, and the
 * FaceEmbedding file round trip. Each callback writes into an array or list captured by its
 * anonymous class. TestFaces.waitUntil polls until a result is there before the asserts run.
 * twoFaces() is also used by BaseImageDisposeTest for the many-faces case.
 */
package com.ai.face.baseImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.baseImage.AddFaceUtils;
import com.ai.face.base.baseImage.FaceEmbedding;
import com.ai.face.base.baseImage.SelmeVanUtils;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;

import face.comparison.FaceComparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Similarity of two images, base image from a photo and the embedding file. */
@RunWith(RobolectricTestRunner.class)
public class BaseImageTest {
    private Application app;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        app = TestFaces.host();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Two faces side by side, each 200 px wide: large enough for every detector size used here. */
    static Bitmap twoFaces() {
        // Face a spans x 15 to 215 and b spans 265 to 465, so the two faces keep a 50-pixel gap
        // and are seen as two separate faces.
        TestFaces.Spec a = TestFaces.personA(), b = TestFaces.personB();
        a.cx = 115;
        b.cx = 365;
        a.width = b.width = 200;
        return TestFaces.frame(a, b);
    }

    @Test
    public void similarityOfTwoImages() {
        FaceVerifyUtils utils = new FaceVerifyUtils();
        Bitmap a = TestFaces.frame(TestFaces.personA()), b = TestFaces.frame(TestFaces.personB());
        // A bitmap against itself must score exactly 1, and the other person must score strictly
        // between 0 and 0.85. A null second image must return exactly 0 instead of throwing.
        assertEquals(1f, utils.evaluateFaceSimi(activity, a, a), 0f);
        float other = utils.evaluateFaceSimi(activity, a, b);
        assertTrue("other person " + other, other > 0f && other < 0.85f);
        assertEquals(0f, utils.evaluateFaceSimi(activity, a, null), 0f);
        // without its model file the comparator fails when made, not at its first compare
        assertThrows(IllegalStateException.class, () -> new FaceComparator(Resources.getSystem().getAssets()));
    }

    @Test
    public void baseImageFromPhoto() {
        // near the left edge: the squared box reaches past the image and is clamped inside
        TestFaces.Spec a = TestFaces.personA();
        a.cx = 125;
        // Slot 0 receives the crop and slot 1 the embedding; the array lets the anonymous callback
        // hand results back to the test.
        Object[] got = new Object[2];
        SelmeVanUtils.Companion.getInstance(app).disposeBaseFaceImage(activity, TestFaces.frame(a),
                new SelmeVanUtils.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] embedding) {
                        got[0] = bitmap;
                        got[1] = embedding;
                    }

                    public void onFailed(String msg, int errorCode) {
                        fail(msg + " " + errorCode);
                    }
                });
        // Polls until onSuccess has stored the crop; onFailed fails the test at once instead.
        TestFaces.waitUntil(() -> got[0] != null);
        Bitmap crop = (Bitmap) got[0];
        assertEquals(crop.getWidth(), crop.getHeight());
        assertTrue(crop.getWidth() >= 220); // clamp() moves the left and top edges in by the same amount
        assertEquals(192, ((float[]) got[1]).length);
    }

    @Test
    public void photoErrorCodes() {
        List<Integer> codes = new ArrayList<>();
        // Both callbacks append 0 on success and the error code on failure, so one list records
        // the outcome of all six calls in order.
        SelmeVanUtils.Callback selmeVan = new SelmeVanUtils.Callback() {
            public void onSuccess(Bitmap bitmap, float[] embedding) {
                codes.add(0);
            }

            public void onFailed(String msg, int errorCode) {
                codes.add(errorCode);
            }
        };
        AddFaceUtils.Callback addFace = new AddFaceUtils.Callback() {
            public void onSuccess(Bitmap bitmap) {
                codes.add(0);
            }

            public void onFailed(String msg, int errorCode) {
                codes.add(errorCode);
            }
        };
        // There is no wait before the assert, so all six calls must report their codes before
        // returning. Null input gives -6, an empty frame gives -9, and two faces give -11, first
        // for SelmeVanUtils and then for AddFaceUtils.
        SelmeVanUtils utils = SelmeVanUtils.Companion.getInstance(app);
        utils.disposeBaseFaceImage(activity, null, selmeVan);
        utils.disposeBaseFaceImage(activity, TestFaces.frame(), selmeVan);
        utils.disposeBaseFaceImage(activity, twoFaces(), selmeVan);
        AddFaceUtils addFaceUtils = AddFaceUtils.Companion.getInstance(app);
        File two = new File(app.getFilesDir(), "two.jpg");
        // A null bitmap with an empty path reports -6, the same code as the null photo above.
        addFaceUtils.alignAndCropFace(null, "", addFace);
        addFaceUtils.checkFaceQuality(TestFaces.frame(), addFace);
        addFaceUtils.alignAndCropFace(twoFaces(), two.getPath(), addFace);
        assertEquals(Arrays.asList(-6, -9, -11, -6, -9, -11), codes);
        assertFalse(two.exists()); // two faces: nothing cropped or saved
    }

    @Test
    public void alignAndCropFaceSavesTheCrop() {
        File path = new File(app.getFilesDir(), "face.jpg");
        Bitmap[] got = new Bitmap[1];
        AddFaceUtils.Companion.getInstance(app).alignAndCropFace(TestFaces.frame(TestFaces.personB()), path.getPath(),
                new AddFaceUtils.Callback() {
                    public void onSuccess(Bitmap bitmap) {
                        got[0] = bitmap;
                    }

                    public void onFailed(String msg, int errorCode) {
                        fail(msg + " " + errorCode);
                    }
                });
        TestFaces.waitUntil(() -> got[0] != null);
        // The returned crop must be square, and the JPEG saved at the given path must decode to
        // the same width and height.
        assertEquals(got[0].getWidth(), got[0].getHeight());
        Bitmap saved = BitmapFactory.decodeFile(path.getPath());
        assertEquals(got[0].getWidth(), saved.getWidth());
        assertEquals(got[0].getHeight(), saved.getHeight());
    }

    @Test
    public void embeddingFileRoundTrip() {
        // The values include a negative, a tiny 3e-7 and a whole number, so any rounding in the
        // file format would break the exact compare. A name never saved loads as an empty array,
        // not null.
        float[] embedding = {0.25f, -1.5f, 3e-7f, 42f};
        FaceEmbedding.saveEmbedding(app, "me.emb", embedding);
        assertArrayEquals(embedding, FaceEmbedding.loadEmbedding(app, "me.emb"), 0f);
        assertEquals(0, FaceEmbedding.loadEmbedding(app, "nobody.emb").length);
    }
}
