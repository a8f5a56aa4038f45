// Stand-in for Fabric, the crash-report service's starter, which cannot be reached here: it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	public static void with(Context context, Object... kits) {
		Log.i("Fabric", "started with " + kits.length + " kit(s)");
	}
}
