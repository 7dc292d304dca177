/*
 * Checks FaceCoverView's drawing by rendering it into a bitmap and reading pixels: a blue cover
 * with a transparent circular hole centred in a 300 by 400 view, tip text in the band above the
 * hole, and a red countdown arc around it. The hole's radius is awaited first because it opens
 * over time while the view is shown. Tip text is measured by counting dark pixels, and the arc by
 * sampling points on the ring at 45 and 135 degrees from 12 o'clock.
 */
package com.ai.face.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.TestFaces;
import com.ai.face.base.view.FaceCoverView;
import com.ai.face.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceCoverViewTest {
    /**
     * Same colour as the background_color attribute, so any pixel of the cover outside the hole
     * reads as exactly this value.
     */
    private static final int BLUE = 0xFF0000FF;

    @Before
    public void setUp() {
        TestFaces.host();
    }

    /**
     * Renders the view into a fresh ARGB bitmap of the view's size so pixels can be read back.
     */
    private static Bitmap draw(FaceCoverView view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Dark (tip text) pixels in the band just above the ring. */
    private static int textPixels(Bitmap b, int top) {
        int n = 0;
        for (int y = top - 40; y < top; y++) for (int x = 0; x < b.getWidth(); x++) if (Color.blue(b.getPixel(x, y)) < 100) n++;
        return n;
    }

    @Test
    public void coverDrawsHoleTipTextAndCountdownArc() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FaceCoverView view = new FaceCoverView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle_margin, "20px").addAttribute(R.attr.background_color, "#FF0000FF")
                .addAttribute(R.attr.tip_text, "Blink").addAttribute(R.attr.tip_text_color, "#FF000000")
                .addAttribute(R.attr.tip_text_size, "30px").addAttribute(R.attr.progress_start_color, "#FFFF0000")
                .addAttribute(R.attr.progress_end_color, "#FFFF0000").build());
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 400));
        // the hole opens while the view is shown, up to the ring: min(150, 200) - margin 20
        TestFaces.waitUntil(() -> !view.visible && view.radius == 130 && view.circleRadius == 130);

        Bitmap b = draw(view);
        // Corner and bottom edge show the cover colour, while the centre (150, 200) is fully
        // transparent, inside the hole.
        assertEquals(BLUE, b.getPixel(2, 2));
        assertEquals(BLUE, b.getPixel(150, 398));
        assertEquals(0, b.getPixel(150, 200));
        // The hole's top is at y 200 - 130 = 70, so the text band is rows 30 to 69.
        int top = 200 - 130, blink = textPixels(b, top);
        assertTrue(blink > 50);
        // A longer text changes the dark pixel count, and null text leaves the band with no dark
        // pixels at all.
        view.setTipText("Turn your head left");
        assertNotEquals(blink, textPixels(draw(view), top));
        view.setTipText(null);
        assertEquals(0, textPixels(draw(view), top));

        // a quarter of the ring from 12 o'clock clockwise; the stroke lies just outside the hole
        view.startCountDown(0.25f);
        // 0.25 of the full circle is a 90 degree sweep.
        assertEquals(90f, view.progressSweep, 0);
        b = draw(view);
        // The sampled points lie on the stroke's middle line, half the stroke width outside the
        // hole's radius.
        double r = 130 + view.strokeWidth / 2;
        // 0.7071 is cos 45 degrees, so x and 200 - dy give the point 45 degrees clockwise from 12
        // o'clock, inside the drawn quarter.
        int x = (int) Math.round(150 + r * 0.7071), dy = (int) Math.round(r * 0.7071);
        int px = b.getPixel(x, 200 - dy); // 1:30
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.blue(px) < 60);
        assertTrue(Color.red(b.getPixel(x, 200 + dy)) < 200); // 4:30, past the quarter
        // A progress above 1 is held at a full 360 degree sweep.
        view.startCountDown(2f);
        assertEquals(360f, view.progressSweep, 0);
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
