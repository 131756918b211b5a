/*
 * Second demo screen with the same banner show and hide buttons as Wap3AdLibActivity. It gives the
 * banner the application context but calls no AdService.init itself, and its next button returns
 * to the first screen.
 */
package cn.solnero.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.wap3.base.ApplicationAppContext;
import cn.wap3.base.util.LogUtils;

import com.monotype.android.font.yiplayer.pop.R;

public class Wap3AdLib2Activity extends Activity {

	private BannerAd bannerAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		LogUtils.enableLogging(true);
		// The cast requires the app's Application class to be an ApplicationAppContext; otherwise
		// it throws ClassCastException.
		ApplicationAppContext applicationAppContext = (ApplicationAppContext) getApplicationContext();
		
		bannerAd = (BannerAd) findViewById(R.id.bannerAd);
		bannerAd.setAppContext(applicationAppContext);
		
		Button showButton = (Button) findViewById(R.id.showButton);
		showButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bannerAd.show();
			}
		});
		Button hideButton = (Button) findViewById(R.id.hideButton);
		hideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bannerAd.hide();
			}
		});
		
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The banner is hidden before the first demo screen is started.
				bannerAd.hide();
				Intent intent = new Intent(Wap3AdLib2Activity.this, Wap3AdLibActivity.class);
				Wap3AdLib2Activity.this.startActivity(intent);
			}
		});
	}
}
