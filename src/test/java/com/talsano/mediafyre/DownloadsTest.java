/*
 * Runs Downloader end to end against the local sites and checks how DownloadsView shows the saved
 * list. The first test starts two downloads, one served and one missing, waits for both to finish,
 * and compares the saved file byte for byte with what the site serves. The second seeds two
 * entries, checks the rendered text, advances the main looper one second so the refresh loop picks
 * up a change, and long-presses to delete.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Downloader and DownloadsView. */
public class DownloadsTest extends SiteTest {

	AppClass app = (AppClass) RuntimeEnvironment.getApplication();

	/**
	 * This parses the saved list fresh on every call, so it sees the worker threads' latest
	 * updates.
	 */
	AppClass.DownloadItemapp entry(int i) {
		return new Gson().fromJson(app.getPrefrences(), AppClass.DownloadItemapp[].class)[i];
	}

	void download(String name, String url) {
		Intent intent = new Intent(app, Downloader.class).putExtra("name", name)
				.putExtra("Description", "Paper Moon").putExtra("Url", url);
		// startCommand returns once the worker thread has started, and the download goes on in the
		// background.
		Robolectric.buildService(Downloader.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void downloadSavesTheFileOrFails() throws Exception {
		String url = "http://8tracks.com/tf/6002.mp3";
		download("Exit 9", url);
		download("Lost", "http://8tracks.com/tf/none.mp3");
		// Both entries are registered on the main thread before either thread runs, so ids follow
		// start order and the missing file gets id 1.
		waitFor(() -> "Completed".equals(entry(0).Description) && "Failed".equals(entry(1).Description));
		assertEquals(100, entry(0).progress);
		assertEquals(url, entry(0).link);
		assertEquals(1, entry(1).id);
		// Only the completed download raises the count.
		assertEquals(1, app.GetDownloadCount());
		File file = new File(Environment.getExternalStorageDirectory() + "/MusicManic/Exit 9.mp3");
		try (InputStream served = new URL(url).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void listShowsEntriesKeepsCurrentAndRemovesOnLongPress() {
		app.AddToList(AppClassTest.item(0, 100, "Completed"));
		app.AddToList(AppClassTest.item(1, 40, "Downloading - Paper Moon"));
		ListView list = Robolectric.buildActivity(DownloadsView.class).setup().get().listview;
		assertEquals("Downloading - Paper Moon", text(list, 1, R.id.bottomText));
		assertEquals("40%", text(list, 1, R.id.LastText));

		app.UpdateList(1, 100, "Completed");
		// Advancing one second runs the next scheduled refresh, which reads the saved list again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("song1", text(list, 1, R.id.topText));
		assertEquals("Completed", text(list, 1, R.id.bottomText));
		assertEquals("100%", text(list, 1, R.id.LastText));

		// Long-pressing row 0 deletes id 0, leaving the entry with id 1.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// This runs the refresh that the long press scheduled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals(1, entry(0).id);
	}

	static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
