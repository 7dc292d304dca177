/*
 * Checks CameraXFragment's life cycle in one pass: the builder's settings reach the fragment, its
 * view is a PreviewView, and screen brightness is raised while it is shown and restored when it
 * stops. With no camera device, each attempt to bind the camera logs under "CameraX error", which
 * the test uses to wait for the first start and for the restart after switchCamera. Destroying the
 * activity must log the release tip and shut down the camera executor.
 */
package com.ai.face.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.utils.BrightnessUtil;
import com.ai.face.base.view.CameraXFragment;
import com.ai.face.base.view.camera.CameraXBuilder;
import com.ai.face.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraXFragmentTest {

    @Before
    public void setUp() {
        TestFaces.host();
    }

    /**
     * True when any message logged under tag contains text as a substring.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void fragmentInflatesBindsSetsAndRestoresBrightnessAndReleases() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        // Brightness is set to 0.3 beforehand so the test can see it forced to 1 while the
        // fragment is shown and returned to 0.3 after stop.
        BrightnessUtil.setBrightness(activity, 0.3f);
        CameraXFragment fragment = CameraXFragment.newInstance(new CameraXBuilder.Builder()
                .setCameraLensFacing(CameraSelector.LENS_FACING_BACK).setLinearZoom(0.5f)
                .setRotation(Surface.ROTATION_90).setSize(CameraXFragment.SIZE.MIDDLE).create());
        // commitNow attaches the fragment at once, so its view and fields can be checked on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals(CameraSelector.LENS_FACING_BACK, fragment.getCameraLensFacing());
        assertEquals(0.5f, fragment.linearZoom, 0);
        assertEquals(CameraXFragment.SIZE.MIDDLE, fragment.sizeMode);
        assertTrue(fragment.getView() instanceof PreviewView);
        assertEquals(R.id.previewView, fragment.getView().getId());
        assertEquals(1f, BrightnessUtil.getBrightness(activity), 0);

        // No camera device on this host: the use cases are built, binding fails and is logged.
        TestFaces.waitUntil(() -> logged("CameraX error", "SelmeVan SDK"));
        assertSame(fragment.rootView, fragment.previewView);
        assertEquals(Surface.ROTATION_90, fragment.imageAnalysis.getTargetRotation());
        assertEquals(CameraSelector.LENS_FACING_BACK, (int) fragment.cameraSelector.getLensFacing());
        // Binding failed, so the fragment never gets a camera, though the selector and analysis
        // use case were already built from the settings.
        assertNull(fragment.camera);

        // switching lenses starts the camera again with the front lens
        int binds = ShadowLog.getLogsForTag("CameraX error").size();
        fragment.switchCamera();
        TestFaces.waitUntil(() -> ShadowLog.getLogsForTag("CameraX error").size() > binds);
        assertEquals(CameraSelector.LENS_FACING_FRONT, fragment.getCameraLensFacing());
        assertEquals(CameraSelector.LENS_FACING_FRONT, (int) fragment.cameraSelector.getLensFacing());
        // Cleared so the release message checked after destroy comes from the teardown alone.
        ShadowLog.clear();

        controller.pause().stop();
        assertEquals(0.3f, BrightnessUtil.getBrightness(activity), 0);
        controller.destroy();
        assertTrue(logged("FaceAISDK", activity.getString(R.string.release_camera_tips)));
        assertTrue(fragment.cameraExecutor.isShutdown());
    }
}
