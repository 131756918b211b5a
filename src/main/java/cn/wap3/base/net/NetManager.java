/*
 * Classifies the active connection so callers can tell a mobile WAP access point from other mobile
 * and non-mobile networks.
 */
package cn.wap3.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.wap3.base.AppContext;

public class NetManager {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE_NET = 2;
	/** 移动网络的wap接入点，经代理 10.0.0.172 */
	public static final int TYPE_MOBILE_WAP = 3;

	public static int checkNetworkType(AppContext appContext) {
		if (appContext == null) {
			return TYPE_NONE;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NONE;
		}
		// Every connected non-mobile network, not only Wi-Fi, is reported as TYPE_WIFI.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return TYPE_WIFI;
		}
		String apn = info.getExtraInfo();
		// The APN name's ending is matched without case: cmwap gives TYPE_MOBILE_WAP, while cmnet
		// or a missing name gives TYPE_MOBILE_NET.
		if (apn != null && apn.toLowerCase().endsWith("wap")) {
			return TYPE_MOBILE_WAP;
		}
		return TYPE_MOBILE_NET;
	}
}
