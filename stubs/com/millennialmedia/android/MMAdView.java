// Stand-in for the Millennial Media ad SDK's ad view (no registry serves the SDK): the app only
// casts to it, so it is a plain View.
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

public class MMAdView extends View {

	public MMAdView(Context context) {
		super(context);
	}
}
