/*
 * Drives ArtistEngine's search against the local sites that SiteTest starts, by typing a name,
 * clicking the button and waiting on the list. Rows whose id is ADD_TO_LIST are the loading row,
 * so the waits check that the last row is real before asserting. The tests cover paging by
 * scrolling, the intent a tapped row sends, the screen an album category opens, an empty result,
 * and the options menu's location, clear and downloads items.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ArtistEngineTest extends SiteTest {

	ArtistEngine screen;
	ListView list;

	/**
	 * Each call builds a fresh activity, so every search starts from an empty list.
	 */
	void search(Intent intent, String name) {
		screen = Robolectric.buildActivity(ArtistEngine.class, intent).setup().get();
		list = (ListView) screen.findViewById(R.id.Songengine_listView);
		((EditText) screen.findViewById(R.id.editText1)).setText(name);
		screen.findViewById(R.id.button1).performClick();
	}

	ArtistEngine.Data row(int i) {
		return (ArtistEngine.Data) list.getAdapter().getItem(i);
	}

	@Test
	public void searchPagesArtistsAndOpensOne() throws Exception {
		search(new Intent(), "moon");
		// The wait needs 10 rows with a real last row; the count alone would also match while the
		// loading row is still shown.
		waitFor(() -> list.getCount() == 10 && row(9).id != ArtistEngine.ADD_TO_LIST);
		assertEquals("Blue Moon", row(0).name);
		assertEquals(101, row(0).id);
		assertEquals("http://img.xiami.com/artist/101.png", row(0).logo);
		// The row image loads in the background, so this also has to be awaited.
		waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);

		// Selecting the last row asks for the next page, and the site answers with two more rows,
		// making 12.
		list.setSelection(9);
		waitFor(() -> list.getCount() == 12 && row(11).id != ArtistEngine.ADD_TO_LIST);
		assertEquals("Moon Cats", row(11).name);
		// Selecting the new last row and then settling shows that no further page is fetched once
		// the results run out.
		list.setSelection(11);
		settle();
		assertEquals(12, list.getCount());

		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SongEngine.class.getName(), next.getComponent().getClassName());
		assertEquals(102, next.getIntExtra("id", 0));
		assertEquals("Moon Riders", next.getStringExtra("name"));
		assertEquals(ArtistEngine.ARTIST_SEARCH, next.getIntExtra("Category", 0));
	}

	@Test
	public void albumCategoryOpensAlbumEngine() throws Exception {
		search(new Intent().putExtra("Category", ArtistEngine.ALBUM_SEARCH), "sun kings");
		waitFor(() -> list.getCount() == 1 && row(0).id == 113);
		shadowOf(list).performItemClick(0);
		assertEquals(AlbumEngine.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchWithNoMatchLeavesNoRows() throws Exception {
		search(new Intent(), "nobody");
		waitFor(() -> list.getCount() == 0);
		// An empty result shows no toast, unlike a network failure.
		assertTrue(ShadowToast.shownToastCount() == 0);
	}

	@Test
	public void optionsMenu() {
		screen = Robolectric.buildActivity(ArtistEngine.class).setup().get();
		AppClass app = (AppClass) RuntimeEnvironment.getApplication();
		// This seeds an entry so that the clear item has something to remove.
		app.AddToList(AppClassTest.item(0, 0, "Completed"));

		shadowOf(screen).clickMenuItem(R.id.menu_location);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("/MusicManic/"));

		shadowOf(screen).clickMenuItem(R.id.menu_clear);
		assertEquals("[]", app.getPrefrences());

		shadowOf(screen).clickMenuItem(R.id.menu_downloads);
		assertEquals(DownloadsView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
