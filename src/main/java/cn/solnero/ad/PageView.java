/*
 * Shows ad pages and the app download list in a WebView, and turns any link whose URL contains
 * ".apk" into a background download with a progress notification. onResume loads the URL from the
 * launching intent's extras. MyWebViewClient watches page starts, and startDown builds a
 * FileDownloadJob, posts its notification, and starts an asynchronous downloader plus a monitor
 * thread that is given MyHandler. When the download finishes, MyHandler registers an
 * InstallBroadcastReceiver for the archive's package and opens the system installer. The static
 * downloadingApkSet and notificationId are shared by all instances.
 */
package cn.solnero.ad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.wap3.base.AppContext;
import cn.wap3.base.net.AsyncRemoteFileDownloader;
import cn.wap3.base.net.FileDownloadJob;
import cn.wap3.base.net.FileDownloadMonitorThread;
import cn.wap3.base.net.NetManager;
import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PageView extends Activity {

	/**
	 * Values for the "from" extra: FROM_LIST, which is also the default, gives the list title, and
	 * any other value gives the ad title.
	 */
	public static int FROM_BANNER = 1;
	public static int FROM_LIST = 2;
	private int from = FROM_LIST;
	private WebView wv;
	private ProgressDialog pd;
	private AdService adService;
	private NotificationManager notificationManager;
	/**
	 * Shared counter, bumped after each download so every download gets its own notification,
	 * starting from 100.
	 */
	private static int notificationId = 100;
	private InstallBroadcastReceiver installBroadcastReceiver;
	private IntentFilter receiverFilter;
	private AppContext appContext;
	/**
	 * Application context from AdService's AppContext when one is set, otherwise this activity;
	 * used for analytics events and notification layouts.
	 */
	private Context context;
	private String appName;
	/**
	 * Last URL taken from the intent, reloaded on resume when the intent carries no URL.
	 */
	private String currentUrl;
	private String event_id;
	private String label = "";
	
	
	/**
	 * 跟踪正在下载的apk
	 */
	static Set<String> downloadingApkSet = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d(AdService.tag, "PageView => onCreate");
		super.onCreate(savedInstanceState);

		adService = AdService.getInstance();
		appContext = adService.getAppContext();
		// With no AppContext in AdService, the activity itself serves as the context.
		if (appContext != null) {
			context = appContext.getApplicationContext();
		} else {
			context = this;
		}
		
		wv = new WebView(this);

		wv.setWebViewClient(new MyWebViewClient());

		// Pages are always fetched from the network and never from the WebView cache, so the list
		// and ads stay current.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setJavaScriptEnabled(true);

		// 网络类型3时设置代理 10.0.0.172
		if (NetManager.checkNetworkType(appContext) == NetManager.TYPE_MOBILE_WAP){
			wv.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
		}
		setContentView(wv);

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("载入中，请稍候...");
		pd.setCancelable(true);
	}

	@Override
	protected void onResume() {
		LogUtils.d(AdService.tag, "PageView => onResume");
		super.onResume();

		// Platform notifications are switched on only on the mobile WAP network type and switched
		// off again in onStop under the same check.
		if (NetManager.checkNetworkType(appContext) == NetManager.TYPE_MOBILE_WAP){
			WebView.enablePlatformNotifications();
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Extras stay on the intent across resumes, so coming back reloads the same URL and reads
		// the event id again unless onPageStarted has removed it.
		if (bundle != null) {
			String url = bundle.getString("url");
			LogUtils.d(AdService.tag, "PageView => bundle is not null, url is " + url + " / current is " +currentUrl);
			
			// 仅处理bundle不为null的情况
			this.event_id = bundle.getString("event_id");
			this.label = bundle.getString("label");
			if (label == null) {
				label = "";
			}
			
			if (url != null) {
					wv.loadUrl(url);
					currentUrl = url;
					LogUtils.d(AdService.tag, "PageView => set current to " + url);
			} else if (StringUtils.isNotBlank(currentUrl)){
				wv.loadUrl(currentUrl);
			}
			
			this.appName = bundle.getString("appName");
			
			// A missing "from" counts as FROM_LIST.
			this.from = bundle.getInt("from", PageView.FROM_LIST);
			if (this.from == PageView.FROM_LIST) {
				this.setTitle("热门应用");
			} else {
				this.setTitle("广告展示");
			}
		} else {
			// With no extras, the app name and event are reset and only the last loaded URL, if
			// any, is shown again.
			LogUtils.i(AdService.tag, "PageView => bundle is null, current is " + currentUrl);
			this.appName = "";
			this.event_id = null;
			this.label = "";
			
			if (StringUtils.isNotBlank(currentUrl)){
				wv.loadUrl(currentUrl);
			}
		}
	}

	@Override
	protected void onPause() {
		LogUtils.d(AdService.tag, "PageView => onPause");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		LogUtils.d(AdService.tag, "PageView => onStop");
		
		if (NetManager.checkNetworkType(appContext) == NetManager.TYPE_MOBILE_WAP){
			WebView.disablePlatformNotifications();
		}

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.d(AdService.tag, "PageView => onDestroy");
		super.onDestroy();

		// Dismissing the spinner here keeps it from staying attached to the destroyed window.
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Keeps all navigation inside this WebView and watches page starts for apk links and pending
	 * analytics events.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			LogUtils.d(AdService.tag, "正在载入 => url=" + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtils.i(AdService.tag, "载入开始 => url=" + url);
			// An apk URL starts a download only the first time it is seen, so a repeated start for
			// the same URL does nothing. Otherwise a pending event is reported once with its
			// label, then cleared on the field and the intent so onResume won't pick it up again.
			if (StringUtils.isNotBlank(url) && url.toLowerCase().indexOf(".apk") >= 0 && !downloadingApkSet.contains(url)) {
				downloadingApkSet.add(url);
				setTitle("正在下载......");
				PageView.this.startDown(url);
			} else if (event_id != null) {
				MobclickAgent.onEvent(PageView.this.context, event_id, label);
				LogUtils.d("youmeng", "MobclickAgent.onEvent : " + event_id + "." + label);
				// reset event
				event_id = null;
				getIntent().removeExtra("event_id");
			}
			// The spinner shows for every page start, apk links included, and onPageFinished hides
			// it.
			pd.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtils.i(AdService.tag, "载入完成 => url=" + url);
			pd.hide();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.d(AdService.tag, "shouldOverrideUrlLoading => url=" + url);
			// 在当前WebView中打开链接
			view.loadUrl(url);
			// The link is already loading in this view, so returning true stops the system from
			// handling it elsewhere.
			return true;
		}
	};

	/**
	 * Builds a download job from the apk URL, attaches a progress notification and starts the
	 * download. If the storage path can't be resolved it returns before anything is shown. It runs
	 * from onPageStarted, and MyHandler binds to the calling thread's looper.
	 */
	private void startDown(String url) {

		// 开启并配置download service
		FileDownloadJob fileDownloadJob = new FileDownloadJob();
		fileDownloadJob.setFileUrl(url);
		// File name is the text after the last "/" and before the last "?", e.g.
		// ".../files/game.apk?adid=42&appname=Go" gives "game.apk".
		int i = url.lastIndexOf("?");
		if (i >= 0) {
			fileDownloadJob.setFileName(url.substring(url.lastIndexOf("/") + 1, i));
		} else {
			fileDownloadJob.setFileName(url.substring(url.lastIndexOf("/") + 1));
		}

		// The ad id runs from just after "adid=" to the next "&", so the example gives 42. A value
		// that isn't a number leaves setAdId uncalled.
		i = url.indexOf("adid=");
		int adid = -1;
		String adidStr;
		if (i >= 0) {
			adidStr = url.substring(i + 5);
			int j = adidStr.indexOf("&");
			if (j > 0) {
				adidStr = adidStr.substring(0, j);
			}
			try {
				adid = Integer.parseInt(adidStr);
				fileDownloadJob.setAdId(adid);
			} catch (NumberFormatException nfe) {
			}
			LogUtils.d(AdService.tag, "adid=" + adidStr);
		}
		// The download event is logged with whatever getAdId returns, even when no id was parsed.
		MobclickAgent.onEvent(context, "downEssentialSoft", String.valueOf(fileDownloadJob.getAdId()));
		LogUtils.d("youmeng", "MobclickAgent.onEvent : downEssentialSoft." + fileDownloadJob.getAdId());
		// An appName extra from the intent takes priority. Otherwise the title comes from the
		// URL's "appname=" parameter, URL-decoded, e.g. "My%20App" becomes "My App".
		if (StringUtils.isBlank(appName)) {
			i = url.indexOf("appname=");
			if (i >= 0) {
				String appNameTemp = url.substring(i + 8);
				int j = appNameTemp.indexOf("&");
				if (j > 0) {
					appNameTemp = appNameTemp.substring(0, j);
				}
				fileDownloadJob.setFileTitle(URLDecoder.decode(appNameTemp));// remove %\d\d in appName
			}
		} else {
			fileDownloadJob.setFileTitle(appName);
		}
		LogUtils.d(AdService.tag, "appName=" + fileDownloadJob.getFileTitle());

		try {
			// Downloads go to a "wap3" folder at the external storage root. An IOException from
			// resolving it or from init stops the download before any notification is posted.
			fileDownloadJob.setPath(Environment.getExternalStorageDirectory().getCanonicalPath() + "/wap3/");
			fileDownloadJob.init();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (adService.getAppContext() != null) {
			notificationManager = adService.getAppContext().getNotificationManager();
		}
		// Falls back to the system notification service when AdService has no AppContext or its
		// manager is null.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		LogUtils.d(AdService.tag, "notificationManager : " + notificationManager);

		LogUtils.d(
				AdService.tag,
				"PageView => " + adService.getWap3_adlib_notification_down()
						+ "/" + adService.getWap3_adlib_notification_iconView()
						+ "/" + adService.getWap3_adlib_notification_icon()
						+ "/" + adService.getWap3_adlib_notification_pb() + "/"
						+ adService.getWap3_adlib_notification_percentTv()
						+ "/" + adService.getWap3_adlib_notification_appName());
		// 配置notification
		Notification notification = new Notification(adService
				.getWap3_adlib_notification_icon(), "正在下载，请稍后...",
				System.currentTimeMillis());// 桌面显示标题
		notification.contentView = new RemoteViews(context.getPackageName(),
				adService.getWap3_adlib_notification_down());
		// The bar's maximum of 10000 matches the downloadedPercent scale that MyHandler receives.
		notification.contentView.setProgressBar(adService
				.getWap3_adlib_notification_pb(), 10000, 0, false);
		notification.contentView.setTextViewText(adService
				.getWap3_adlib_notification_percentTv(), "0%");
		notification.contentView
				.setTextViewText(adService
						.getWap3_adlib_notification_appName(), StringUtils
						.isNotBlank(fileDownloadJob.getFileTitle()) ? fileDownloadJob
						.getFileTitle()
						: "下载中...");
		notification.contentView.setImageViewResource(adService
				.getWap3_adlib_notification_iconView(), adService
				.getWap3_adlib_notification_icon());
		// set pending intent into notification's contendIntent
		Intent nfiIntent = new Intent(this, PageView.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", AdService.DOMAIN
				+ AdService.GET_DOWNLOADLIST_URI
				+ String.format(AdService.GET_DOWNLOADLIST_PARAMS,
						AdService.IMEI, AdService.IMSI, AdService.CID,
						AdService.SID));
		nfiIntent.putExtras(bundle);
		nfiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfiIntent, 0);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		fileDownloadJob.setNotification(notification);
		fileDownloadJob.setNotificationId(notificationId);

		// The handler updates this job's notification as progress and completion messages arrive.
		MyHandler handler = new MyHandler(fileDownloadJob);

		// new and execute AsyncRemoteFileDownloader
		AsyncRemoteFileDownloader asyncRemoteFileDownloader = new AsyncRemoteFileDownloader(
				fileDownloadJob, appContext);
		// The downloader and the monitor thread work on the same job object, and only the monitor
		// is given the handler.
		asyncRemoteFileDownloader.execute();

		// 开启FileDownloadMonitorThread
		FileDownloadMonitorThread fileDownloadMonitorThread = new FileDownloadMonitorThread(
				handler, fileDownloadJob);
		fileDownloadMonitorThread.start();

		LogUtils.i(AdService.tag, "开始下载 => " + fileDownloadJob.getFileUrl());

		// 将该notification交由notificationManager
		notificationManager.notify(notificationId, notification);

		// change notificationId
		notificationId++;

		Toast.makeText(PageView.this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Updates the job's notification on the thread that created it. Message 1 carries progress, 3
	 * marks completion, and other codes are ignored.
	 */
	private class MyHandler extends Handler {
		private FileDownloadJob fileDownloadJob;

		public MyHandler(FileDownloadJob fileDownloadJob) {
			super();
			this.fileDownloadJob = fileDownloadJob;
		}

		@Override
		public void handleMessage(Message msg) {
			Notification notification = fileDownloadJob.getNotification();
			String packageName = "";
			switch (msg.what) {
			case 1: // 下载中
				LogUtils.d(AdService.tag, "downHandler DOWNLOAD_INPROCESS");
				Bundle bundle = msg.getData();
				// 通过fileDownloadJob更新notification，并刷新显示
				notification.contentView.setProgressBar(adService
						.getWap3_adlib_notification_pb(), 10000, bundle
						.getInt("downloadedPercent"), false);
				// downloadedPercent is in hundredths of a percent, e.g. 4567 fills 45.67% of the
				// bar and shows "45%".
				notification.contentView.setTextViewText(adService
						.getWap3_adlib_notification_percentTv(), String
						.valueOf(bundle.getInt("downloadedPercent") / 100)
						+ "%");

				notificationManager.notify(fileDownloadJob
						.getNotificationId(), notification);

				break;
			case 3: // 下载完成
				LogUtils.d(AdService.tag, "downHandler DOWNLOAD_FINISHED");
				// 通过fileDownloadJob更新notification，并刷新显示
				notification.contentView.setProgressBar(adService
						.getWap3_adlib_notification_pb(), 10000, 10000, false);
				notification.contentView.setTextViewText(adService
						.getWap3_adlib_notification_percentTv(), "100%");
				notification.contentView.setTextViewText(adService
						.getWap3_adlib_notification_appName(), StringUtils
						.isNotBlank(fileDownloadJob.getFileTitle()) ? fileDownloadJob
						.getFileTitle()
						+ "下载完成！" : "下载完成！");
				notificationManager.notify(fileDownloadJob
						.getNotificationId(), notification);

				// 自动安装apk

				PackageManager pm;
				if (adService.getAppContext() != null) {
					pm = adService.getAppContext().getGlobalPackageManager();
				} else {
					pm = context.getPackageManager();
				}
				
				// Reads the package name from the downloaded archive. An unreadable archive leaves
				// the name empty, so no receiver is registered, but the installer still opens.
				PackageInfo pi = pm.getPackageArchiveInfo(fileDownloadJob
						.getPath()
						+ fileDownloadJob.getFileName(),
						PackageManager.GET_ACTIVITIES);
				if(pi != null){
					ApplicationInfo ai = pi.applicationInfo;   
					packageName = ai.packageName;
				}
				// At most one receiver per package: the shared map is checked before registering,
				// and the receiver removes its own entry after the install.
				if (StringUtils.isNotBlank(packageName)
						&& !AdService.myBroadcastReceiverMap
								.containsKey(packageName)) {
					LogUtils.d(AdService.tag, "AdService.myBroadcastReceiverMap has not key : " + packageName);
					// 设置一个广播接收器，用于自动启动安装完成后的应用
					installBroadcastReceiver = new InstallBroadcastReceiver(packageName);
					receiverFilter = new IntentFilter();
					receiverFilter.addAction("android.intent.action.PACKAGE_ADDED");
					receiverFilter.addAction("android.intent.action.BATTERY_CHANGED");
					receiverFilter.addDataScheme("package");

					Context aplicatonContext;
					// Registered on the application context, not this activity, so the receiver
					// can outlive the page.
					if (adService.getAppContext() != null){
						aplicatonContext = adService.getAppContext().getApplicationContext();
					} else {
						aplicatonContext = context.getApplicationContext();
					}
					aplicatonContext.registerReceiver(installBroadcastReceiver,
							receiverFilter);
					LogUtils.d(AdService.tag, "register myBroadcastReceiver");

					// 记录到AdService的接收器表中
					AdService.myBroadcastReceiverMap.put(packageName,
							installBroadcastReceiver);
				}

				// 安装apk
				Uri uri = Uri.fromFile(fileDownloadJob.getFile());
				// Hands the archive to the system installer; the receiver registered above then
				// launches the app once its package is added.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				PageView.this.startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Opens PageView at url with no analytics event.
	 */
	public static void show(Context context, String url) {
		show(context, url, null, null);
	}

	public static void show(Context context, String url, String event_id,
			String label) {

		// A null context or blank URL does nothing. Otherwise the apk set is cleared so links can
		// download again, and event extras are added only for a non-blank id.
		if (context == null || StringUtils.isBlank(url)) {
			return;
		}

		downloadingApkSet.clear();

		Intent intent = new Intent(context, PageView.class);
		Bundle bundle = new Bundle();

		// 设置好url
		bundle.putString("url", url);

		if (StringUtils.isNotBlank(event_id)) {
			bundle.putString("event_id", event_id);
			bundle.putString("label", label == null ? "" : label);
		}

		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
