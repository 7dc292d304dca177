package com.ai.face.base.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window brightness of an Activity (WindowManager.LayoutParams.screenBrightness, 0..1, or -1 for
 * the system setting). A context that is not an Activity has no window, so nothing changes.
 */
public final class BrightnessUtil {

    private BrightnessUtil() {
    }

    public static float getBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void setBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Only setAttributes applies the change; editing the returned LayoutParams alone does not
        // update the window.
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    /**
     * 屏幕调到最暗
     */
    public static void setDarkBrightness(Context context) {
        // Any other context is ignored without error.
        if (context instanceof Activity) {
            setBrightness((Activity) context, 0.01f);
        }
    }

    /**
     * 屏幕调到最亮
     */
    public static void setWhiteBrightness(Context context) {
        // 1.0 is full brightness and overrides the system setting until it is set back to -1.
        if (context instanceof Activity) {
            setBrightness((Activity) context, 1.0f);
        }
    }
}
