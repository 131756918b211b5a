/*
 * Gives library code the application context, the notification manager and a package manager
 * through one interface.
 */
package cn.wap3.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public interface AppContext {

	public Context getApplicationContext();

	public NotificationManager getNotificationManager();

	public PackageManager getGlobalPackageManager();
}
