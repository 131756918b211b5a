// Stand-in for the Umeng analytics SDK (com.mobclick.android), which no registry serves:
// onEvent logs the event under the tag "MobclickAgent" instead of sending it.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onEvent(Context context, String event_id, String label) {
		Log.i("MobclickAgent", event_id + "." + label);
	}
}
