/*
 * Robolectric tests that drive the demo activities end to end: the manifest's launcher, the banner
 * loading, hiding and showing it, opening its page, the second screen, and the hot apps list URL
 * carrying the four ids. They need a server at AdService.DOMAIN whose banner has the name 你好 and
 * the link /app.html. They poll for results because the banner and list arrive asynchronously.
 */
package cn.solnero.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import cn.wap3.base.ApplicationAppContext;

import com.monotype.android.font.yiplayer.pop.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/** Idles the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with 20 ms sleeps allow roughly ten seconds before failing; idling the main
		// looper first lets posted work, such as BannerAd's setText, run before the condition is
		// checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static PageView openPage(Intent intent) {
		// setup runs the activity through create, start and resume, so its WebView has been given
		// its URL by the time this returns.
		return Robolectric.buildActivity(PageView.class, intent).setup().get();
	}

	static WebView webView(PageView page) {
		// Relies on PageView making the WebView its whole content view.
		return (WebView) shadowOf(page).getContentView();
	}

	/** The start: the manifest's launcher in the manifest's Application, as README's start command runs it. */
	@Test
	@SuppressWarnings("unchecked")
	public void startShowsBannerThatHidesShowsAndOpensItsPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ApplicationAppContext);
		// The launcher is resolved from the manifest rather than named, so the assertion below
		// checks which activity the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		assertEquals(Wap3AdLibActivity.class, activity.getClass());

		final BannerAd banner = activity.findViewById(R.id.bannerAd);
		waitFor(() -> "你好".contentEquals(banner.getText()));
		activity.findViewById(R.id.hideButton).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		activity.findViewById(R.id.showButton).performClick();
		assertEquals(View.VISIBLE, banner.getVisibility());

		banner.performClick();
		// The click only records the intent, so it is read back here and started by hand through
		// openPage.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PageView.FROM_BANNER, intent.getIntExtra("from", 0));
		assertEquals("你好", intent.getStringExtra("appName"));
		PageView page = openPage(intent);
		assertEquals("广告展示", page.getTitle());
		assertEquals(AdService.DOMAIN + "/app.html", shadowOf(webView(page)).getLastLoadedUrl());

		// Pausing the launcher's activity hides its banner.
		controller.pause();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void secondScreenHasItsBannerAndLeadsBack() throws Exception {
		Activity main = Robolectric.buildActivity(Wap3AdLibActivity.class).setup().get();
		main.findViewById(R.id.nextButton).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Wap3AdLib2Activity.class.getName(), next.getComponent().getClassName());

		Activity second = Robolectric.buildActivity(Wap3AdLib2Activity.class, next).setup().get();
		final BannerAd banner = second.findViewById(R.id.bannerAd);
		waitFor(() -> "你好".contentEquals(banner.getText()));
		second.findViewById(R.id.hideButton).performClick();
		second.findViewById(R.id.showButton).performClick();
		assertEquals(View.VISIBLE, banner.getVisibility());

		second.findViewById(R.id.nextButton).performClick();
		// The second screen's next button hides its banner as well as starting the first screen.
		assertEquals(View.GONE, banner.getVisibility());
		Intent back = shadowOf(second).getNextStartedActivity();
		assertEquals(Wap3AdLibActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void listButtonOpensHotAppsWithTheFourIds() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The ids are set on the shadow service before the activity is built, so they reach the
		// list URL; cid and sid come from the manifest metadata.
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		final Activity main = Robolectric.buildActivity(Wap3AdLibActivity.class).setup().get();

		main.findViewById(R.id.showAdList).performClick();
		// The list page is started asynchronously, so the test waits for a recorded start instead
		// of reading it at once.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		String url = AdService.DOMAIN
				+ "/downlist.html?imei=860000000000001&imsi=460001234567890&cid=demo_cid&sid=demo_sid";
		PageView page = openPage(shadowOf(main).getNextStartedActivity());
		assertEquals("热门应用", page.getTitle());
		assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
	}
}
