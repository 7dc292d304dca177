/*
 * Exercises FaceSearchImagesManger and FaceSearchEmbeddingManger against the Room database from
 * DatabaseManger. The tests check the files written under files/faces and the rows read back
 * through FaceEmbeddingDao. Image inserts report through the small Result callback, and insert()
 * polls until it gets a bitmap or a failure message. Row changes are checked by polling the
 * manager or the DAO until the expected state shows, because the tests treat those writes as
 * finishing later than the call.
 */
package com.ai.face.faceSearch;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ai.face.TestFaces;
import com.ai.face.core.db.DatabaseManger;
import com.ai.face.core.db.SearchEmbedding;
import com.ai.face.faceSearch.search.FaceSearchEmbeddingManger;
import com.ai.face.faceSearch.search.FaceSearchImagesManger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Random;

import app.buffer.FaceEmbeddingDao;
import face.comparison.FaceComparator;

/** The face library from images and from embeddings, on the real Room database. */
@RunWith(RobolectricTestRunner.class)
public class FaceLibraryTest {
    private Application app;
    private FaceEmbeddingDao dao;
    private File dir;

    @Before
    public void setUp() {
        app = TestFaces.host();
        dao = DatabaseManger.Companion.getDatabase(app).getFaceEmbeddingDao();
        dir = new File(app.getFilesDir(), "faces");
    }

    /** Result of one insertOrUpdateFaceImage call. */
    private static final class Result implements FaceSearchImagesManger.Callback {
        /**
         * Success sets bitmap and embedding and failure sets failed; insert() stops waiting at
         * whichever comes first.
         */
        Bitmap bitmap; float[] embedding; String failed;
        public void onSuccess(Bitmap b, float[] e) { bitmap = b; embedding = e; }
        public void onFailed(String msg) { failed = msg; }
    }

    private Result insert(FaceSearchImagesManger m, Bitmap frame, String path) {
        Result r = new Result();
        m.insertOrUpdateFaceImage(frame, path, r);
        TestFaces.waitUntil(() -> r.bitmap != null || r.failed != null);
        return r;
    }

    @Test
    public void faceImageIsCroppedSavedAndStored() throws Exception {
        FaceSearchImagesManger m = FaceSearchImagesManger.Companion.getInstance(app);
        String path = new File(dir, "a.jpg").getPath();
        Result r = insert(m, TestFaces.frame(TestFaces.personA()), path);
        assertNull(r.failed);
        assertEquals(r.bitmap.getWidth(), r.bitmap.getHeight());
        // The first two bytes must be FF D8, the JPEG start-of-image marker, so the crop was
        // written as a JPEG.
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(path)) { assertEquals(2, in.read(head)); }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // The row is keyed by the file name alone, not the full path, and holds exactly the
        // embedding the callback received.
        SearchEmbedding row = dao.getById("a.jpg");
        assertArrayEquals(r.embedding, row.getEmbedding(), 0f);
        FaceComparator fc = new FaceComparator(app.getAssets());
        // A separate comparator must reproduce the stored vector bit for bit from the returned
        // crop. The decoded JPEG, altered by compression, must still score above 0.9 against it.
        assertArrayEquals(fc.extractFeature(r.bitmap), row.getEmbedding(), 0f);
        assertTrue(fc.similarity(fc.extractFeature(BitmapFactory.decodeFile(path)), row.getEmbedding()) > 0.9f);
        fc.close();
    }

    @Test
    public void noFaceOrTwoFacesFailAndLeaveNothing() {
        FaceSearchImagesManger m = FaceSearchImagesManger.Companion.getInstance(app);
        String path = new File(dir, "x.jpg").getPath();
        assertTrue(insert(m, TestFaces.frame(), path).failed.startsWith("No face"));
        TestFaces.Spec a = TestFaces.personA(), b = TestFaces.personB();
        a.cx = 115; b.cx = 365; a.width = b.width = 200;
        assertTrue(insert(m, TestFaces.frame(a, b), path).failed.startsWith("Detected too much faces"));
        // Runs the looper 200 ms more, so any late file or row write would have landed before the
        // checks that nothing exists.
        TestFaces.runFor(200);
        assertFalse(new File(path).exists());
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void deleteAndClearRemoveFileAndRow() {
        FaceSearchImagesManger m = FaceSearchImagesManger.Companion.getInstance(app);
        File a = new File(dir, "a.jpg"), b = new File(dir, "b.jpg");
        insert(m, TestFaces.frame(TestFaces.personA()), a.getPath());
        insert(m, TestFaces.frame(TestFaces.personB()), b.getPath());
        // Deleting returns true and removes the file at once, while the row disappears later, so
        // the DAO is polled. b's row is untouched, and a second delete of the same path returns
        // false.
        assertTrue(m.deleteFaceImage(a.getPath()));
        assertFalse(a.exists());
        TestFaces.waitUntil(() -> dao.getById("a.jpg") == null);
        assertNotNull(dao.getById("b.jpg"));
        assertFalse(m.deleteFaceImage(a.getPath()));

        // Clearing the folder removes b's file at once; its row is removed later, so the empty
        // table is polled for.
        assertTrue(m.clearFaceImages(dir.getPath()));
        assertFalse(b.exists());
        TestFaces.waitUntil(() -> dao.getAll().isEmpty());
    }

    @Test
    public void embeddingInsertGetDeleteClear() {
        FaceSearchEmbeddingManger m = FaceSearchEmbeddingManger.Companion.getInstance(app);
        float[] e1 = vector(1), e2 = vector(2), e3 = vector(3);
        assertTrue(dir.isDirectory() || dir.mkdirs()); // the caller's folder; the name is appended to it
        // The face bitmap is written to the folder path plus p1. p4 reuses vector e1 under another
        // id, so rows are told apart by name, not by vector, and four rows are expected.
        m.insertOrUpdateFace(TestFaces.frame(TestFaces.personA()), dir.getPath() + "/", "p1", e1);
        m.insertOrUpdateFaceEmbedding("p2", e2);
        m.insertOrUpdateFaceEmbeddings(Arrays.asList(new SearchEmbedding("p3", e3, 1L),
                new SearchEmbedding("p4", e1, 2L)));
        TestFaces.waitUntil(() -> m.getFaceEmbeddings().size() == 4);
        assertTrue(new File(dir, "p1").length() > 0);
        assertArrayEquals(e1, m.getFaceEmbedding("p1").getEmbedding(), 0f);
        assertArrayEquals(e2, m.getFaceEmbedding("p2").getEmbedding(), 0f);
        assertEquals(1L, m.getFaceEmbedding("p3").getTime());
        assertNull(m.getFaceEmbedding("nobody"));

        // Inserting p2 again replaces its vector instead of adding a row, so the count stays at 4.
        m.insertOrUpdateFaceEmbedding("p2", e3);
        TestFaces.waitUntil(() -> Arrays.equals(e3, m.getFaceEmbedding("p2").getEmbedding()));
        assertEquals(4, m.getFaceEmbeddings().size());

        m.deleteFaceEmbedding("p3");
        TestFaces.waitUntil(() -> m.getFaceEmbedding("p3") == null);
        assertEquals(3, m.getFaceEmbeddings().size());

        m.clearFaceEmbeddings();
        TestFaces.waitUntil(() -> m.getFaceEmbeddings().isEmpty());
    }

    /**
     * A seeded Random gives the same 192 values, each from -0.5 up to 0.5, on every run, so e1, e2
     * and e3 differ from each other but repeat between runs.
     */
    private static float[] vector(long seed) {
        Random r = new Random(seed);
        float[] v = new float[192];
        for (int i = 0; i < v.length; i++) v[i] = r.nextFloat() - 0.5f;
        return v;
    }
}
