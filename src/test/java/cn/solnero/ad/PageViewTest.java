/*
 * Robolectric tests of PageView: its show checks, the one-time event log, links kept inside the
 * WebView, an APK link that downloads with a notification and opens the installer, launching the
 * app once its package is added, and a missing APK. Each test starts from a download list page
 * whose WebViewClient is captured, so URLs go straight to onPageStarted and
 * shouldOverrideUrlLoading. The ad server must serve hello.apk and lack missing.apk.
 */
package cn.solnero.ad;

import static cn.solnero.ad.AppTest.openPage;
import static cn.solnero.ad.AppTest.waitFor;
import static cn.solnero.ad.AppTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.wap3.base.net.FileDownloadMonitorThread;

import com.monotype.android.font.yiplayer.pop.R;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

	private static final String APK = "cn.solnero.hello";
	private static final String APK_URL = AdService.DOMAIN + "/hello.apk?adid=7&appname=%E4%BD%A0%E5%A5%BD";

	private Application app;
	private Activity main;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openListPage() {
		// The receiver map is static, so it is emptied first to keep one test's pending installs
		// out of the next.
		AdService.myBroadcastReceiverMap.clear();
		app = RuntimeEnvironment.getApplication();
		main = Robolectric.buildActivity(Wap3AdLibActivity.class).setup().get();
		PageView.show(main, AdService.DOMAIN + "/downlist.html");
		webView = webView(openPage(shadowOf(main).getNextStartedActivity()));
		client = shadowOf(webView).getWebViewClient();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Intent downloadApk() throws Exception {
		// Starting a page at an APK URL triggers the download; the wait ends when the installer
		// intent is recorded, after the download completes.
		client.onPageStarted(webView, APK_URL, null);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void showOpensPageSendsEventOnceAndKeepsLinksInside() {
		// A blank URL and a null context both start nothing.
		PageView.show(main, " ", "ev", "label");
		PageView.show(null, AdService.DOMAIN + "/app.html", "ev", "label");
		assertNull(shadowOf(main).getNextStartedActivity());

		String url = AdService.DOMAIN + "/app.html";
		PageView.show(main, url, "ev", "label");
		WebView wv = webView(openPage(shadowOf(main).getNextStartedActivity()));
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		WebViewClient pageClient = shadowOf(wv).getWebViewClient();
		// Two page starts yield one log entry in the form event.label, so the event is sent only
		// once.
		pageClient.onPageStarted(wv, url, null);
		pageClient.onPageStarted(wv, AdService.DOMAIN + "/downlist.html", null);
		assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").size());
		assertEquals("ev.label", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);

		String link = AdService.DOMAIN + "/downlist.html";
		// Returning true with the link loaded in the same WebView keeps navigation inside the
		// page.
		assertTrue(pageClient.shouldOverrideUrlLoading(wv, link));
		assertEquals(link, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void apkPageDownloadsWithNotificationThenOpensInstaller() throws Exception {
		Intent installer = downloadApk();
		File file = new File(Environment.getExternalStorageDirectory(), "wap3/hello.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Matching the length of the server's source file shows the whole body was written.
		assertEquals(new File("stubs/adserver/hello.apk").length(), file.length());
		assertTrue(AdService.myBroadcastReceiverMap.containsKey(APK));

		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		// The RemoteViews are inflated against the application to read back the final text and
		// progress; 10000 is full scale for the hundredths-of-a-percent value.
		View view = shadowOf(notifications()).getAllNotifications().get(0).contentView.apply(app, null);
		assertEquals("100%", ((TextView) view.findViewById(R.id.wap3_adlib_notification_percentTv)).getText().toString());
		assertEquals("你好下载完成！", ((TextView) view.findViewById(R.id.wap3_adlib_notification_appName)).getText().toString());
		assertEquals(10000, ((ProgressBar) view.findViewById(R.id.wap3_adlib_notification_pb)).getProgress());

		client.onPageStarted(webView, APK_URL, null);
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void installedApkIsLaunchedOnce() throws Exception {
		downloadApk();
		ComponentName hello = new ComponentName(APK, APK + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity is registered for the package so the receiver has something to start
		// once the package appears.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(hello);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(hello, launcher);

		// A broadcast for a different package must start nothing and leave the pending entry in
		// place.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(AdService.myBroadcastReceiverMap.containsKey(APK));

		// The matching broadcast starts the app's launcher activity, drops the map entry and
		// unregisters the receiver, so a later broadcast cannot launch it again.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hello, shadowOf(app).getNextStartedActivity().getComponent());
		assertFalse(AdService.myBroadcastReceiverMap.containsKey(APK));
		assertTrue(shadowOf(app).getReceiversForIntent(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APK))).isEmpty());
	}

	@Test
	public void missingApkEndsMonitorWithoutInstaller() throws Exception {
		// Threads alive beforehand are snapshotted so only the monitor started by this test is
		// awaited; it ends when the failed download sets STATE_FAILED.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		client.onPageStarted(webView, AdService.DOMAIN + "/missing.apk?adid=8&appname=missing", null);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof FileDownloadMonitorThread && !before.contains(t)));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(AdService.myBroadcastReceiverMap.isEmpty());
	}
}
