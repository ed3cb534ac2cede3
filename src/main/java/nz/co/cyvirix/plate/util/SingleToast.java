package nz.co.cyvirix.plate.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps one toast on screen at a time: a new toast cancels the one before it.
 */
public class SingleToast {

    private static Toast mToast;

    private SingleToast() {}

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration);
        return mToast;
    }
}
