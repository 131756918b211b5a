/*
 * Callback fired when a banner ad has finished loading.
 */
package cn.solnero.ad;

public interface GetBannerAdCallBack {

	public void getBannerAdFinished();
	
}
