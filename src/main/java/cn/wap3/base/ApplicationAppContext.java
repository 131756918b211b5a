/*
 * Application subclass that fulfils AppContext: getApplicationContext is inherited from Context,
 * and the other two methods look up the notification service and the package manager on each call.
 */
package cn.wap3.base;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationAppContext extends Application implements AppContext {

	@Override
	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public PackageManager getGlobalPackageManager() {
		return getPackageManager();
	}
}
