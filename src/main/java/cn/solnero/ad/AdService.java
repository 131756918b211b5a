/*
 * Keeps shared state in one eagerly created instance: device ids from the telephony service, CID
 * and SID from the host app's manifest metadata, and the host's notification resource ids, found
 * by name. init must run before getBannerAd, because the banner request URL is built from the
 * static ids. It must also run before the notification getters, which return 0 until then. The
 * banner fetch runs on its own thread, stores the name and an absolute link, then calls the
 * callback on that same thread.
 */
package cn.solnero.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.wap3.base.AppContext;
import cn.wap3.base.util.LogUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class AdService {

	public static final String tag = "Wap3AdLib";

	/** 广告服务器地址，由系统属性 cn.solnero.ad.domain 设定 */
	public static final String DOMAIN = System.getProperty("cn.solnero.ad.domain", "http://localhost:8080");
	public static final String GET_DOWNLOADLIST_URI = "/downlist.html";
	public static final String GET_BANNER_URI = "/banner.json";
	/**
	 * Query template used for the banner request; its four %s slots take IMEI, IMSI, CID and SID
	 * in that order, and a null id is written as the text null.
	 */
	public static final String GET_DOWNLOADLIST_PARAMS = "?imei=%s&imsi=%s&cid=%s&sid=%s";

	/**
	 * Empty until init runs, which overwrites it; read each time the banner request URL is built.
	 */
	public static String IMEI = "";
	public static String IMSI = "";
	public static String CID = "";
	public static String SID = "";

	/** 包名 => 等待该包安装完成的接收器 */
	static Map<String, InstallBroadcastReceiver> myBroadcastReceiverMap = new HashMap<String, InstallBroadcastReceiver>();

	private static AdService instance = new AdService();

	private AppContext appContext;
	private int wap3_adlib_notification_down;
	private int wap3_adlib_notification_iconView;
	private int wap3_adlib_notification_icon;
	private int wap3_adlib_notification_pb;
	private int wap3_adlib_notification_percentTv;
	private int wap3_adlib_notification_appName;
	private String bannerAppName;
	private String bannerUrl;

	private AdService() {
	}

	public static AdService getInstance() {
		return instance;
	}

	public void init(AppContext appContext) {
		this.appContext = appContext;
		Context context = appContext.getApplicationContext();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		IMSI = tm.getSubscriberId();

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// String.valueOf turns a missing key into the text null rather than failing; if the
			// package lookup throws, CID and SID keep their earlier values.
			CID = String.valueOf(metaData.get("WAP3_CID"));
			SID = String.valueOf(metaData.get("WAP3_SID"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 通知栏的资源由宿主应用提供，按名称查找
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		// getIdentifier returns 0 when the host app has no resource of that name and type, so a 0
		// here means that notification piece is absent.
		wap3_adlib_notification_down = res.getIdentifier("wap3_adlib_notification_down", "layout", pkg);
		wap3_adlib_notification_icon = res.getIdentifier("wap3_adlib_notification_icon", "drawable", pkg);
		wap3_adlib_notification_iconView = res.getIdentifier("wap3_adlib_notification_iconView", "id", pkg);
		wap3_adlib_notification_pb = res.getIdentifier("wap3_adlib_notification_pb", "id", pkg);
		wap3_adlib_notification_percentTv = res.getIdentifier("wap3_adlib_notification_percentTv", "id", pkg);
		wap3_adlib_notification_appName = res.getIdentifier("wap3_adlib_notification_appName", "id", pkg);
		LogUtils.d(tag, "AdService => init, imei=" + IMEI + ", cid=" + CID + ", sid=" + SID);
	}

	/**
	 * 在后台线程中从广告服务器取横幅广告，取得后回调callBack
	 */
	void getBannerAd(final GetBannerAdCallBack callBack) {
		new Thread() {
			public void run() {
				try {
					URL url = new URL(DOMAIN + GET_BANNER_URI
							+ String.format(GET_DOWNLOADLIST_PARAMS, IMEI, IMSI, CID, SID));
					// The \A delimiter matches only at the start of input, so next() returns the
					// whole response body as one token.
					Scanner scanner = new Scanner(url.openStream(), "UTF-8");
					JSONObject banner = new JSONObject(scanner.useDelimiter("\\A").next());
					scanner.close();
					bannerAppName = banner.getString("appName");
					// The link is resolved against the request URL, so a relative value such as
					// /app.html becomes DOMAIN + /app.html.
					bannerUrl = new URL(url, banner.getString("url")).toString();
					// Runs on this worker thread, so receivers that touch views have to post back
					// to the UI thread.
					callBack.getBannerAdFinished();
				} catch (Exception e) {
					// Any failure, network or JSON, is only logged; the callback is skipped and
					// the earlier banner fields stay as they were.
					LogUtils.i(tag, "getBannerAd failed: " + e);
				}
			}
		}.start();
	}

	public String getBannerAppName() {
		return bannerAppName;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public int getWap3_adlib_notification_down() {
		return wap3_adlib_notification_down;
	}

	public int getWap3_adlib_notification_iconView() {
		return wap3_adlib_notification_iconView;
	}

	public int getWap3_adlib_notification_icon() {
		return wap3_adlib_notification_icon;
	}

	public int getWap3_adlib_notification_pb() {
		return wap3_adlib_notification_pb;
	}

	public int getWap3_adlib_notification_percentTv() {
		return wap3_adlib_notification_percentTv;
	}

	public int getWap3_adlib_notification_appName() {
		return wap3_adlib_notification_appName;
	}
}
