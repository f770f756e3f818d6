/*
 * Checks AppClass's saved download list and its counters through their public calls, reading the
 * list back the way Gson parses getPrefrences. One test seeds stored JSON under the "Downloads1"
 * key of "perfs1" and reruns onCreate to see how unfinished entries are relabelled. The other
 * walks through adding, updating, deleting and counting.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppClassTest {

	AppClass app = (AppClass) RuntimeEnvironment.getApplication();

	/**
	 * Builds an entry named "song" plus the id; its link stays null.
	 */
	static AppClass.DownloadItemapp item(int id, int progress, String status) {
		AppClass.DownloadItemapp d = new AppClass.DownloadItemapp();
		d.id = id;
		d.name = "song" + id;
		d.progress = progress;
		d.Description = status;
		return d;
	}

	AppClass.DownloadItemapp[] saved() {
		return new Gson().fromJson(app.getPrefrences(), AppClass.DownloadItemapp[].class);
	}

	@Test
	public void startMarksRunningDownloadsInterrupted() {
		String list = new Gson().toJson(new AppClass.DownloadItemapp[] { item(3, 40, "Downloading - x"),
				item(4, 0, null), item(5, 100, "Completed") });
		// commit writes before onCreate reads, so the seeded list is what start-up sees.
		app.getSharedPreferences("perfs1", Context.MODE_PRIVATE).edit().putString("Downloads1", list).commit();
		app.onCreate();
		AppClass.DownloadItemapp[] items = saved();
		assertEquals("Interrupted", items[0].Description);
		assertEquals("Status Unknown", items[1].Description);
		assertEquals("Completed", items[2].Description);
		// After start-up the next id is one past the highest saved id: 5 + 1.
		assertEquals(6, app.getId());
	}

	@Test
	public void bookkeeping() {
		assertEquals(0, app.getId());
		assertFalse(app.AddToList(item(0, 10, "Downloading")));
		assertFalse(app.AddToList(item(app.getId(), 20, "Downloading")));
		assertTrue(app.AddToList(item(1, 99, "other")));
		assertEquals(2, saved().length);
		assertEquals(2, app.getId());

		app.UpdateList(1, -1, "Failed");
		app.UpdateList(0, 70, "Downloading");
		app.UpdateList(9, 5, "nothing");
		assertEquals(20, saved()[1].progress);
		assertEquals("Failed", saved()[1].Description);
		assertEquals(70, saved()[0].progress);

		// Rerunning onCreate after deleteFile shows that the deletion was saved, not only held in
		// memory.
		app.deleteFile(0);
		app.onCreate();
		assertEquals(1, saved().length);
		assertEquals(1, saved()[0].id);

		app.IncDownload();
		app.IncDownload();
		assertEquals(2, app.GetDownloadCount());
		app.ClearDownloadCount();
		assertEquals(0, app.GetDownloadCount());
	}
}
