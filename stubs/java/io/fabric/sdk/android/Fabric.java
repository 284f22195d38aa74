package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting set-up, which is not served: it only notes the kits in the log.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "crash reporting kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
