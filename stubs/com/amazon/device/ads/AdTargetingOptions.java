// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// The targeting of an ad request; with no ad server nothing reads it.
package com.amazon.device.ads;

public class AdTargetingOptions {
	public AdTargetingOptions enableGeoLocation(boolean enable) {
		return this;
	}
}
