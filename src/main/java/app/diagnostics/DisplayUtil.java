package app.diagnostics;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp / sp to pixels with the context's display metrics, rounded to the nearest pixel.
 */
public abstract class DisplayUtil {

    /**
     * Example: 10dp at density 2.75 is 27.5px, rounded to 28.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * sp also follows the user's font size setting.
     */
    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }
}
