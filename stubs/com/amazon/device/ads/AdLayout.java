// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// The banner view of the puzzle layout (id adview). There is no ad server, so every request is
// answered at once with "no fill"; the view shows only its layout background.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdLayout extends View {
	private AdListener listener;

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimeout(int milliseconds) {
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
	}

	/**
	 * Calls back before returning, unlike the SDK's asynchronous load.
	 */
	public boolean loadAd(AdTargetingOptions options) {
		if (listener != null) {
			listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL));
		}
		return false;
	}

	public void destroy() {
		listener = null;
	}
}
