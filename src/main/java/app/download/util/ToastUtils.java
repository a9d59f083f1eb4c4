/*
 * Shows short text through one shared Toast instance.
 */
package app.download.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Created on the first call with that call's context and reused by every later call.
     */
    private static Toast toast;

    public static void show(Context context, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, 0);
        } else {
            toast.setText(text);
        }
        // Cancelling before show lets a repeated call replace the visible text at once.
        toast.cancel();
        toast.show();
    }
}
