/*
 * Drives the Eighttracks screen: a mix link typed into its field and submitted, then the track
 * list it shows and the downloads it starts. The list ends with a "Continue to Downloading
 * Selected" row, and tapping that row starts one Downloader service per checked track, followed by
 * DownloadsView. The other tests cover a link without the site's domain, which is rejected at
 * once, and an unknown mix, which leaves only the final row.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EighttracksTest extends SiteTest {

	ActivityController<Eighttracks> controller;
	ListView list;
	TextView text;

	/**
	 * Each call builds a new activity, so earlier input doesn't carry over.
	 */
	void submit(String link) {
		controller = Robolectric.buildActivity(Eighttracks.class).setup();
		((EditText) controller.get().findViewById(R.id.eightedit)).setText(link);
		controller.get().findViewById(R.id.eightbutton1).performClick();
		list = (ListView) controller.get().findViewById(R.id.eightlistView);
		text = (TextView) controller.get().findViewById(R.id.textView1);
	}

	String rowText(int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.eighttopText)).getText().toString();
	}

	@Test
	public void mixListsTracksAndDownloadsTheCheckedOnes() throws Exception {
		submit("https://8tracks.com/dj-nova/night-drive");
		// Both the adapter count and the laid-out children are awaited, because rowText reads
		// child views.
		waitFor(() -> list.getCount() == 4 && list.getChildCount() == 4);
		assertEquals("Title - Night Drive\nDescription -Songs for the late road", text.getText().toString());
		assertNotNull(controller.get().findViewById(R.id.RL).getBackground());
		assertEquals("Headlights", rowText(0));
		assertEquals("Continue to Downloading Selected", rowText(3));
		CheckBox second = (CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1);
		// Tracks start checked, and clicking the second one unchecks it.
		assertTrue(second.isChecked());
		second.performClick();

		shadowOf(list).performItemClick(3);
		// Services start in row order: the first track, then the third. The unchecked second track
		// is skipped, and nothing follows.
		assertEquals("Headlights", shadowOf(controller.get()).getNextStartedService().getStringExtra("name"));
		Intent last = shadowOf(controller.get()).getNextStartedService();
		assertEquals("Dawn", last.getStringExtra("name"));
		assertEquals("Sun Kings", last.getStringExtra("Description"));
		assertEquals("http://8tracks.com/tf/6003.mp3", last.getStringExtra("Url"));
		assertNull(shadowOf(controller.get()).getNextStartedService());
		assertEquals(DownloadsView.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();
	}

	@Test
	public void linkWithout8tracksIsInvalid() {
		submit("http://example.org/dj-nova/night-drive");
		// The rejection appears without any wait, so no request is made.
		assertEquals("Invalid Link", text.getText().toString());
	}

	@Test
	public void unknownMixEndsWithOnlyTheLastRow() throws Exception {
		submit("8tracks.com/nobody/nothing");
		waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("Continue to Downloading Selected", rowText(0));
	}
}
