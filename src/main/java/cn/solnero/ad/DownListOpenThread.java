/*
 * Opens PageView on a background thread, at either a given URL or the download list URL built from
 * AdService's domain, path and device parameters. Optional analytics event id and label go into
 * the same extras bundle that PageView.onResume reads.
 */
package cn.solnero.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;

class DownListOpenThread extends Thread {

	private Context context;
	private String url;
	private String event_id;
	private String label;
	
	public DownListOpenThread(Context context) {
		super();
		this.context = context;
	}

	public DownListOpenThread(Context context, String url) {
		super();
		this.context = context;
		this.url = url;
	}

	public DownListOpenThread(Context context, String url, String event_id,
			String label) {
		super();
		this.context = context;
		this.url = url;
		this.event_id = event_id;
		this.label = label;
	}

	public void run() {
		LogUtils.d(AdService.tag, "DownListThread start");

		// Forgets apk URLs that were already started, so links on the list can trigger a download
		// again.
		PageView.downloadingApkSet.clear();

		Intent intent = new Intent(context, PageView.class);
		Bundle bundle = new Bundle();

		// 设置好url
		if (url != null) {
			bundle.putString("url", url);
		} else {
			// Default target when no URL was given: the same download list address that PageView's
			// download notifications open.
			bundle.putString("url", AdService.DOMAIN
					+ AdService.GET_DOWNLOADLIST_URI
					+ String.format(AdService.GET_DOWNLOADLIST_PARAMS,
							AdService.IMEI, AdService.IMSI, AdService.CID,
							AdService.SID));
		}

		bundle.putInt("from", PageView.FROM_LIST);

		// Event extras are sent only with a non-blank id, and a null label becomes an empty
		// string.
		if (StringUtils.isNotBlank(event_id)) {
			bundle.putString("event_id", event_id);
			bundle.putString("label", label == null ? "" : label);
		}

		intent.putExtras(bundle);
		context.startActivity(intent);
		LogUtils.d(AdService.tag, "DownListThread end");
	}
}
