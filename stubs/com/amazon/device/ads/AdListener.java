// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// The callbacks an AdLayout makes to the screen that shows it.
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(AdLayout view, AdProperties adProperties);

	void onAdFailedToLoad(AdLayout view, AdError adError);

	void onAdExpanded(AdLayout view);

	void onAdCollapsed(AdLayout view);
}
