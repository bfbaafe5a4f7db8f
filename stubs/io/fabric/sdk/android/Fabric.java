// Stand-in for Fabric: no analytics service here, so starting kits only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.d("Fabric", "with " + kit);
    }
}
