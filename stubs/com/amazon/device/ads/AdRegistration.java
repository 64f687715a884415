// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// Only the members CryptoPuzzle calls; with no ad server there is nothing to register with.
package com.amazon.device.ads;

public class AdRegistration {
	public static void setAppKey(String key) {
	}

	public static void enableTesting(boolean enable) {
	}

	public static void enableLogging(boolean enable) {
	}
}
