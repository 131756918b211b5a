/*
 * Hands the context to a new DownListOpenThread and starts it, returning at once without waiting.
 */
package cn.solnero.ad;

import android.content.Context;

public class DownListAd {

	public static void show(Context context) {
		new DownListOpenThread(context).start();
	}
}
