// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// Why an ad request failed, with the codes CryptoPuzzle tells apart.
package com.amazon.device.ads;

public class AdError {
	public enum ErrorCode { NETWORK_ERROR, NO_FILL, INTERNAL_ERROR }

	private final ErrorCode code;

	AdError(ErrorCode code) {
		this.code = code;
	}

	public ErrorCode getCode() {
		return code;
	}
}
