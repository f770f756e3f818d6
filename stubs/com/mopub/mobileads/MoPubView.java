// Stand-in for the MoPub ad SDK's banner view (no registry serves the SDK): a plain grey
// banner area that shows and loads nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Empty here; the real view fetches an ad.
	 */
	public void loadAd() {
	}
}
