/*
 * Points the HTTP proxy at a local port that was bound and then closed, so every request from the
 * fetching screens fails to connect. Each screen must then show a "Network Error" toast and an
 * empty list. The screens run in turn, and the expected toast count grows by one for each, because
 * the toast count covers the whole test.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each fetching screen, with the proxy pointing at a port where nothing listens. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

	@Test
	public void eachScreenShowsItsNetworkErrorAndNoSpinner() throws Exception {
		// Port 0 picks a free port, and closing the socket when the try ends leaves that port
		// refusing connections.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		Intent album = new Intent().putExtra("id", 201).putExtra("Category", SongEngine.ALBUM_SEARCH);
		expectError(Robolectric.buildActivity(AlbumEngine.class, album).setup().get(), 1);
		expectError(Robolectric.buildActivity(SongEngine.class, album).setup().get(), 2);
		Activity search = Robolectric.buildActivity(ArtistEngine.class).setup().get();
		// The search runs with an empty field; it only needs to make a request.
		search.findViewById(R.id.button1).performClick();
		expectError(search, 3);
		search = Robolectric.buildActivity(ArtistAlbums.class).setup().get();
		search.findViewById(R.id.button1).performClick();
		expectError(search, 4);
	}

	static void expectError(Activity screen, int toasts) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.Songengine_listView);
		SiteTest.waitFor(() -> ShadowToast.shownToastCount() == toasts);
		assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Network Error"));
		// A count of 0 shows that the loading row was removed on failure.
		assertEquals(0, list.getCount());
	}
}
