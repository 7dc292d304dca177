/*
 * Checks that the liveness and authorization checks each add one to a stored run counter when the
 * package's signature is on none of their lists. A second call within the check interval must
 * leave the counter unchanged. Counters are read back through the DAO's named-counter table, with
 * the row's tag passed through SelmeVanModelInterface.releaseAIModel and parsed as an integer.
 */
package com.ai.face;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceSearch.search.ModelLoader;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.seldeto.face.SelmeVanModelInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import Companion.FaceLivenessChecker;
import app.lorlavex.AndroidLorlaVex;

/** With the package on no allow-list, each check adds one to its stored run counter. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestFaces.host();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private int count(String key) {
        // findByName returns null before any check has stored the row, so a check must run first.
        AndroidLorlaVex row = DatabaseManger.Companion.getDatabase(activity).getFaceEmbeddingDao().findByName(key);
        return Integer.parseInt(SelmeVanModelInterface.releaseAIModel(row.getTag()));
    }

    @Test
    public void livenessCheckCountsEveryRun() {
        FaceLivenessChecker c = FaceLivenessChecker.getInstance(activity);
        // Precondition for counting: the host's package signature must be on none of the three
        // lists.
        assertFalse(FaceLivenessChecker.baseMd5Keys.contains(FaceLivenessChecker.packageSign));
        assertFalse(FaceLivenessChecker.verifySigns.contains(FaceLivenessChecker.packageSign));
        assertFalse(FaceLivenessChecker.searchSigns.contains(FaceLivenessChecker.packageSign));
        // Setting lastCheckTime to 0 forces the next check to run, regardless of when a check last
        // ran.
        c.lastCheckTime = 0;
        c.checkLiveness(activity, true, MotionLivenessType.NONE);
        // The counter is read as a baseline instead of assumed, because host() empties only the
        // face library table and counter rows survive earlier tests.
        int n = count(FaceLivenessChecker.modelKey);
        c.checkLiveness(activity, false, MotionLivenessType.SILENT); // within the interval: skipped
        assertEquals(n, count(FaceLivenessChecker.modelKey));
        // Each reset lets one more check run, so after pass i the counter is the baseline plus i.
        for (int i = 1; i <= 2; i++) {
            c.lastCheckTime = 0; // the interval has passed
            c.checkLiveness(activity, false, MotionLivenessType.SILENT);
            assertEquals(n + i, count(FaceLivenessChecker.modelKey));
        }
    }

    @Test
    public void authorizationCheckCountsEveryRun() {
        ModelLoader m = ModelLoader.getInstance(activity);
        assertFalse(ModelLoader.signList.contains(ModelLoader.packageHash));
        m.lastCheckTime = 0;
        // The later checks use UVC_CAMERA, so the counting is expected regardless of camera type.
        m.checkAuthorization(activity, SearchProcessBuilder.CameraType.SYS_CAMERA);
        int n = count(ModelLoader.modelPath);
        m.checkAuthorization(activity, SearchProcessBuilder.CameraType.SYS_CAMERA); // cooldown: skipped
        assertEquals(n, count(ModelLoader.modelPath));
        for (int i = 1; i <= 2; i++) {
            m.lastCheckTime = 0;
            m.checkAuthorization(activity, SearchProcessBuilder.CameraType.UVC_CAMERA);
            assertEquals(n + i, count(ModelLoader.modelPath));
        }
    }
}
