/*
 * Walks the three browsing screens against the local sites. ArtistAlbums searches albums by name
 * and pages by scrolling, AlbumEngine lists an artist's albums, and SongEngine lists the songs of
 * an artist or album. Each test opens a screen through open, which also stores that screen's list
 * for row, waits for the expected row count, then checks the intent or service that a tap starts.
 * Selecting the last row triggers paging, and settle shows that nothing more arrives.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ArtistAlbums, AlbumEngine and SongEngine against the replacement music site. */
public class BrowseTest extends SiteTest {

	ListView list;

	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup runs create, start and resume, so the fetch has already begun when this returns.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// The list field is replaced on every call, so row always reads the newest screen.
		list = (ListView) controller.get().findViewById(R.id.Songengine_listView);
		return controller;
	}

	Object row(int i) {
		return list.getAdapter().getItem(i);
	}

	@Test
	public void searchAlbumsPagesAndOpensOne() throws Exception {
		ActivityController<ArtistAlbums> controller = open(ArtistAlbums.class, new Intent());
		((EditText) controller.get().findViewById(R.id.editText1)).setText("Sun & Rain");
		controller.get().findViewById(R.id.button1).performClick();
		waitFor(() -> list.getCount() == 1 && ((ArtistAlbums.Data) row(0)).id == 225);

		((EditText) controller.get().findViewById(R.id.editText1)).setText("moon");
		controller.get().findViewById(R.id.button1).performClick();
		waitFor(() -> list.getCount() == 10 && ((ArtistAlbums.Data) row(9)).id == 210);
		list.setSelection(9);
		// The second page brings the list to 20.
		waitFor(() -> list.getCount() == 20 && ((ArtistAlbums.Data) row(19)).id != ArtistAlbums.ADD_TO_LIST);
		assertEquals("Blue Moon 11", ((ArtistAlbums.Data) row(10)).name);

		shadowOf(list).performItemClick(10);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AlbumEngine.class.getName(), next.getComponent().getClassName());
		assertEquals(211, next.getIntExtra("id", 0));
		assertEquals("Blue Moon 11", next.getStringExtra("name"));

		// A failed next page shows one error and is not requested again
		server.stop(0);
		// With the server stopped, the page request for the last row fails.
		list.setSelection(19);
		settle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(20, list.getCount());
		controller.pause().stop();
	}

	@Test
	public void artistAlbumsPageToTheEndAndOpenSongs() throws Exception {
		ActivityController<AlbumEngine> controller = open(AlbumEngine.class,
				new Intent().putExtra("id", 101).putExtra("name", "Blue Moon"));
		waitFor(() -> list.getCount() == 10 && ((AlbumEngine.Data) row(9)).id == 210);
		// Pausing and resuming must not fetch again or add duplicates: the count stays 10 after
		// settling.
		controller.pause().resume();
		list = (ListView) controller.get().findViewById(R.id.Songengine_listView);
		settle();
		assertEquals(10, list.getCount());
		list.setSelection(9);
		// The last page holds two albums, and selecting its end adds nothing more.
		waitFor(() -> list.getCount() == 12 && ((AlbumEngine.Data) row(11)).id == 212);
		list.setSelection(11);
		settle();
		assertEquals(12, list.getCount());
		assertEquals(0, ShadowToast.shownToastCount());

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SongEngine.class.getName(), next.getComponent().getClassName());
		assertEquals(201, next.getIntExtra("id", 0));
		assertEquals(AlbumEngine.ALBUM_SEARCH, next.getIntExtra("Category", 0));
	}

	@Test
	public void songsOfAnAlbumAndOfAnArtist() throws Exception {
		open(SongEngine.class, new Intent().putExtra("id", 101).putExtra("name", "Blue Moon")
				.putExtra("Category", SongEngine.ARTIST_SEARCH));
		// The artist's 13 songs arrive from one reply, with no paging.
		waitFor(() -> list.getCount() == 13 && ((SongEngine.Data) row(12)).id != SongEngine.ADD_TO_LIST);

		Activity screen = open(SongEngine.class, new Intent().putExtra("id", 201).putExtra("name", "Blue Moon 1")
				.putExtra("Category", SongEngine.ALBUM_SEARCH)).get();
		waitFor(() -> list.getCount() == 2 && ((SongEngine.Data) row(1)).id != SongEngine.ADD_TO_LIST);
		// The title comes from the "name" extra.
		assertEquals("Blue Moon 1", screen.getTitle().toString());

		shadowOf(list).performItemClick(1);
		Intent download = shadowOf(screen).getNextStartedService();
		assertEquals(Downloader.class.getName(), download.getComponent().getClassName());
		assertEquals("Blue Song 2", download.getStringExtra("name"));
		// Description carries the artist; Downloader prefixes it with "Downloading - ".
		assertEquals("Blue Moon", download.getStringExtra("Description"));
		assertEquals("http://f.xiami.com/song/2012.mp3", download.getStringExtra("Url"));
		assertEquals(DownloadsView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
