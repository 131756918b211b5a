/*
 * Waits for a package-added broadcast naming one particular package. It then launches that app,
 * unregisters itself and removes its entry from AdService.myBroadcastReceiverMap. PageView creates
 * and registers one of these for each downloaded package.
 */
package cn.solnero.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;

class InstallBroadcastReceiver extends BroadcastReceiver {
    
    /**
     * Stays empty when the name given is blank, so the equality check below never matches.
     */
    private String correlatedPackageName = "";

	public InstallBroadcastReceiver(String packageName) {
		super();
		if (StringUtils.isNotBlank(packageName)) {
			this.correlatedPackageName = packageName;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d(AdService.tag, "receive broadcast intent=" + intent.getAction());
		if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// Strips the eight-character "package:" scheme prefix from the data URI, e.g.
			// "package:com.example.app" becomes "com.example.app".
			String packageName = intent.getDataString().substring(8);
			LogUtils.d(AdService.tag, packageName + " installed");
			
			if (StringUtils.isNotBlank(packageName) && correlatedPackageName.equals(packageName)) {

				PackageManager packagemanager = context.getPackageManager();    
				Intent runIntent = packagemanager.getLaunchIntentForPackage(packageName);   
				
				// A package without a launchable activity yields null and is not started, but the
				// receiver is still removed below.
				if (runIntent != null) {
					context.startActivity(runIntent);
				}
				
				LogUtils.i(AdService.tag, "开始运行 => " + packageName);
				
				// unregister this receiver
				context.unregisterReceiver(this);
				
				// then remove this receiver from map
				AdService.myBroadcastReceiverMap.remove(packageName);
			} else {
				LogUtils.d(AdService.tag, packageName + " not equal " + correlatedPackageName);
			}
		}
	}
}
