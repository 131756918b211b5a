/*
 * Shows the banner's app name as text and, when clicked after the banner has loaded, opens
 * PageView with the banner link, its name and the FROM_BANNER origin. The fetch starts from
 * setAppContext and its result arrives through getBannerAdFinished.
 */
package cn.solnero.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.wap3.base.AppContext;

public class BannerAd extends TextView implements GetBannerAdCallBack {

	private AdService adService = AdService.getInstance();

	public BannerAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until a fetch succeeds the link is null, so early clicks do nothing.
				if (adService.getBannerUrl() == null) {
					return;
				}
				Intent intent = new Intent(getContext(), PageView.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", adService.getBannerUrl());
				bundle.putInt("from", PageView.FROM_BANNER);
				bundle.putString("appName", adService.getBannerAppName());
				intent.putExtras(bundle);
				getContext().startActivity(intent);
			}
		});
	}

	public void setAppContext(AppContext appContext) {
		// The argument is not used; each call starts another fetch.
		adService.getBannerAd(this);
	}

	@Override
	public void getBannerAdFinished() {
		// The callback arrives on the fetch thread, so the text update is posted to the view's UI
		// thread.
		post(new Runnable() {

			@Override
			public void run() {
				setText(adService.getBannerAppName());
			}
		});
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
