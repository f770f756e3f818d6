/*
 * Starts the local sites and finds the app's launcher activity whose class name ends with the
 * -Dactivity property. It builds that activity through create, start and resume, then prints its
 * visible view tree as text. Buttons print in square brackets, text fields print their hint in
 * angle brackets, and other non-empty text prints as is.
 */
package com.talsano.mediafyre;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.SiteServer;

/**
 * The start (not a test): starts the replacement sites, builds the launcher activity named by
 * -Dactivity (ArtistEngine by default) and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SiteServer.start();
		// The leading dot makes the match cover the whole simple class name, so "ArtistEngine"
		// can't match a longer name that merely ends with it.
		String name = "." + System.getProperty("activity", "ArtistEngine");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
			if (info.activityInfo.name.endsWith(name)) {
				Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
				print(Robolectric.buildActivity(screen).setup().get().getWindow().getDecorView());
				return;
			}
		// This is reached only when no launcher activity matched.
		throw new IllegalArgumentException("no launcher activity " + name);
	}

	static void print(View view) {
		// A view that isn't visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Button and EditText are both TextViews, so they are tested before the plain TextView
		// branch.
		if (view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof EditText)
			System.out.println("<" + ((EditText) view).getHint() + ">");
		else if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
