/*
 * Unit tests for NetManager's network classification and for the messages
 * FileDownloadMonitorThread sends. The second test collects messages in a queue rather than on the
 * main looper, so it can wait with timeouts on the test thread.
 */
package cn.wap3.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.wap3.base.AppContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

	private static NetworkInfo network(int type, String apn) {
		// Builds a connected, available network of the given type with the given APN as its extra
		// info.
		NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(apn);
		return info;
	}

	@Test
	public void checkNetworkTypeTellsWapFromOtherNetworks() {
		AppContext appContext = (AppContext) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertEquals(NetManager.TYPE_NONE, NetManager.checkNetworkType(null));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NetManager.TYPE_NONE, NetManager.checkNetworkType(appContext));
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "cmwap"));
		// 3 is TYPE_MOBILE_WAP: cmwap ends in wap, while cmnet below does not.
		assertEquals(3, NetManager.checkNetworkType(appContext));
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "cmnet"));
		assertEquals(NetManager.TYPE_MOBILE_NET, NetManager.checkNetworkType(appContext));
		// A non-mobile network returns before its APN is read, so a null one is harmless.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null));
		assertEquals(NetManager.TYPE_WIFI, NetManager.checkNetworkType(appContext));
	}

	@Test
	public void monitorReportsHundredthsOfAPercentThenCompletionAndEnds() throws Exception {
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return messages.add(msg);
			}
		};
		FileDownloadJob job = new FileDownloadJob();
		// 100 of 400 bytes is 2500 hundredths of a percent, sent first because lastPercent starts
		// at -1.
		job.setFileSize(400);
		job.setDownloadedSize(100);
		FileDownloadMonitorThread monitor = new FileDownloadMonitorThread(handler, job);
		monitor.start();
		Message progress = messages.poll(5, TimeUnit.SECONDS);
		assertEquals(1, progress.what);
		assertEquals(2500, progress.getData().getInt("downloadedPercent"));

		// Finishing the job makes the next poll send 3 and return, so the thread must be dead
		// after join.
		job.setState(FileDownloadJob.STATE_FINISHED);
		assertEquals(3, messages.poll(5, TimeUnit.SECONDS).what);
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}
}
