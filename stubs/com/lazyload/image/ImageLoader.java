// Stand-in for the lazy-load image library (no registry serves it): hands each picture on to
// Universal Image Loader, which fetches, caches and shows it.
package com.lazyload.image;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoader {

	private final com.nostra13.universalimageloader.core.ImageLoader loader =
			com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	public ImageLoader(Context context) {
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void DisplayImage(String url, ImageView imageView) {
		loader.displayImage(url, imageView);
	}
}
