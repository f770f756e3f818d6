/*
 * Shows a paged list of one artist's albums and opens an album's song list when its row is tapped.
 * onResume fetches the first page for the artist id in the launching intent. StartThread does the
 * HTTP request on a worker thread and posts the parsed JSON to the handler, which runs on the main
 * thread and appends album rows. When the adapter draws the last album row and paging has not
 * ended, it sends ADD_TO_LIST to the handler, which shows a spinner row and fetches the next page.
 * A page with no albums, or a failed request, ends paging.
 */
package com.talsano.mediafyre;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class AlbumEngine extends SherlockActivity {
	/**
	 * Search uses this to turn line breaks in the query into %20, the same as spaces.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	MyCustomAdapter adapt;
	ListView listview;
	String requestUrl;
	/**
	 * Page number of the latest request; it starts at 1 and the handler raises it before each
	 * further page.
	 */
	int iCurrentPage = 1;
	int iCategory;
	public static final int ARTIST_SEARCH = 1;
	public static final int SONG_SEARCH = 0;
	public static final int ALBUM_SEARCH = 2;
	public static final int ADD_TO_LIST = -1;
	/**
	 * Set once a page comes back with no albums or a request fails; while it is set, drawing the
	 * last row no longer asks for more.
	 */
	boolean bIsLstEnded;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may change the
	 * adapter; worker threads reach the list only through this handler or runOnUiThread.
	 */
	private volatile Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			{
				switch (msg.what) {
				case ADD_TO_LIST: {
					// addProgress adds the spinner row only when none is shown yet.
					addProgress();
					iCurrentPage++;
					String url = "http://www.xiami.com/app/android/artist-albums?id="
							+ getIntent().getIntExtra("id", 0) + "&page=" + iCurrentPage;
					StartThread(url);
					break;
				}
				case ALBUM_SEARCH: {
					JSONArray albums;
					try {
						// Assume the list has ended; the loop clears the flag as soon as the page
						// holds one album, so an empty albums array stops further paging.
						bIsLstEnded = true;
						removeProgress();
						// The spinner row is removed before new rows are appended, so it never
						// sits between two pages.
						albums = ((JSONObject) msg.obj).getJSONArray("albums");
						for (int i = 0; i < albums.length(); i++) {
							bIsLstEnded = false;
							JSONObject album = (JSONObject) albums.get(i);
							Data data = new Data();
							data.name = (String) album.get("title");
							// Going through toString lets album_id be parsed whether it arrives as
							// a JSON number or a string.
							data.id = Integer.valueOf(album.get("album_id")
									.toString());
							adapt.add(data);

						}
					} catch (JSONException e) {
						// Covers a missing albums key or missing album fields; the spinner goes
						// away and the parser's message is shown.
						removeProgress();
						e.printStackTrace();
						Toast.makeText(AlbumEngine.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
					break;
				}

				}
			}

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);

		return super.onCreateOptionsMenu(menu);

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_downloads: {
			Intent i = new Intent(getApplicationContext(),
					DownloadsView.class);
			startActivity(i);
		}
			break;
		// Empties the download list kept and stored by the application object.
		case R.id.menu_clear: {
			AppClass app = (AppClass) getApplication();
			app.clearPrefrences();

			break;

		}
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Runs only on the main thread, from the handler or from runOnUiThread.
	 */
	private void removeProgress() {
		for (int i = 0; i < adapt.getCount(); i++) {
			Data entry = adapt.getItem(i);
			// id ADD_TO_LIST marks the progress row
			if (entry.id == ADD_TO_LIST) {
				adapt.remove(i);
			}
		}
	}

	/**
	 * Appends one spinner row at the end, unless a spinner row is already in the list.
	 */
	private void addProgress() {
		boolean bHasProgress = false;
		for (int i = 0; i < adapt.getCount(); i++) {
			Data entry = adapt.getItem(i);
			if (entry.id == ADD_TO_LIST) {
				bHasProgress = true;
			}
		}
		if (!bHasProgress) {
			Data data = new Data();
			data.id = ADD_TO_LIST;
			adapt.add(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The adapter is made once here and outlives pauses, while onResume rebuilds the views
		// around it.
		adapt = new MyCustomAdapter();

		iCategory = getIntent().getIntExtra("Category",
				SONG_SEARCH);

	}

	@Override
	protected void onResume() {

		super.onResume();
		setContentView(R.layout.song_engine);

		EditText edit = (EditText) findViewById(R.id.editText1);
		listview = (ListView) findViewById(R.id.Songengine_listView);
		// The layout also holds a query field and a search button; both are hidden on this screen.
		edit.setVisibility(View.GONE);
		Button but = (Button) findViewById(R.id.button1);
		but.setVisibility(View.GONE);

		listview.setAdapter(adapt);
		Listner clickListner = new Listner();
		listview.setOnItemClickListener(clickListner);
		Intent intent = getIntent();
		iCategory = intent.getIntExtra("id", SONG_SEARCH);
		// Only an empty list fetches the current page; rows kept from before a pause stay as they are.
		if (adapt.getCount() == 0) {
			addProgress();
			// Without an id extra the request asks for artist id 0.
			String url = "http://www.xiami.com/app/android/artist-albums?id="
					+ intent.getIntExtra("id", 0) + "&page=" + iCurrentPage;
			StartThread(url);
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Removes every child of the ad view's parent when the application holds an attached ad
		// view, so it no longer sits in this screen's layout.
		AppClass app = (AppClass) getApplication();
		View adView = app.getAddView();
		if (adView != null && adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeAllViews();
		}
	}

	/**
	 * Starts a new artist search from the query field: clears every row, shows the spinner and
	 * requests page 1. For example, the query "a b" is sent as key=a%20b. The reply goes through
	 * the same ALBUM_SEARCH handling as album pages.
	 */
	public void Search(View view) {
		EditText edit = (EditText) findViewById(R.id.editText1);
		String strquery = edit.getText().toString().replaceAll(" ", "%20");
		strquery = strquery.replaceAll(NEW_LINE, "%20");
		adapt.removeAll();
		Data data = new Data();
		data.id = ADD_TO_LIST;
		adapt.add(data);
		iCurrentPage = 1;
		String url = "http://www.xiami.com/app/android/search-part?type=artists&key="
				+ strquery + "&page=" + iCurrentPage;
		StartThread(url);

	}

	private void StartThread(final String searchUrl) {

		// The worker uses its own copy of searchUrl, so a later call that changes requestUrl does
		// not affect a request already running.
		requestUrl = searchUrl;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				InputStream is;
				try {
					URL url = new URL(searchUrl);
					// This setting is static and applies to every HttpURLConnection in the
					// process.
					HttpURLConnection.setFollowRedirects(true);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					con.setRequestMethod("GET");
					// Waits at most 10 seconds for the connection to open.
					con.setConnectTimeout(10000);
					is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);

					StringBuffer sb = new StringBuffer();
					char[] b = new char[1024];
					int charRead;
					// Reads the whole body 1024 chars at a time until read returns -1 at the end
					// of the stream.
					while ((charRead = isr.read(b, 0, 1024)) != -1) {
						sb.append(b, 0, charRead);
					}
					String output = sb.toString();
					// The body must be a JSON object; an array or plain text makes the cast or the
					// parser throw, which lands in the error path below.
					JSONObject json = (JSONObject) new JSONTokener(output)
							.nextValue();

					// The parsed object is handed to the main thread, where ALBUM_SEARCH turns it
					// into rows.
					Message msg = new Message();
					msg.obj = json;
					msg.what = ALBUM_SEARCH;
					handle.sendMessage(msg);
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Paging stops here, so redrawing the last row does not ask for the failed
							// page again.
							bIsLstEnded = true;
							removeProgress();
							Toast.makeText(AlbumEngine.this,
									"Network Error, couldn't connect to the internet!",
									Toast.LENGTH_LONG).show();

						}

					});
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * One list row: an album's title and id, or the spinner row when id is ADD_TO_LIST.
	 */
	class Data {
		String name, logo;
		int id;
	}

	private class Listner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int position,
				long id) {

			Data data = adapt.getItem(position);
			// The spinner row is not an album, so taps on it are ignored.
			if (data.id == ADD_TO_LIST)
				return;

			Intent intent = new Intent(AlbumEngine.this, SongEngine.class);
			intent.putExtra("name", data.name);
			intent.putExtra("id", data.id);
			// Tells SongEngine that id is an album id.
			intent.putExtra("Category", ALBUM_SEARCH);
			AlbumEngine.this.startActivity(intent);

		}

	}

	private class MyCustomAdapter extends BaseAdapter {

		/**
		 * Rows in display order; the spinner row, when present, is always appended last.
		 */
		List<Data> list = null;

		private LayoutInflater mInflater;

		public MyCustomAdapter() {
			list = new ArrayList<Data>();
			mInflater = (LayoutInflater) AlbumEngine.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Data getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		public void add(Data entry) {
			list.add(entry);

			notifyDataSetChanged();
		}

		public void remove(int pos) {

			list.remove(pos);
			notifyDataSetChanged();
		}

		public void removeAll() {

			list.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Type 1 is the spinner and type 0 an album; with two view types ListView only hands back
		 * a convertView of the same type, so the spinner branch reuses it as is and the album
		 * branch can cast its tag to ViewHolder.
		 */
		@Override
		public int getItemViewType(int position) {
			return list.get(position).id == ADD_TO_LIST ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (list.get(position).id == ADD_TO_LIST) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.list_item_progress, null);
				}
			} else {
				// reaching the last real row requests the next page
				if (position == list.size() - 1 && !bIsLstEnded)
				{
					// An album at the final position means no spinner is shown, so no page is
					// loading; posting the message defers the list change until after this layout
					// pass.
					handle.sendEmptyMessage(ADD_TO_LIST);
				}
				ViewHolder holder;
				// when convertView is not null we can reuse it directly, there
				// is no need
				// to re-inflate it. We only inflate a new View when the
				// convertView supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_item_2, null);

					// Creates a ViewHolder and store references to the
					// children views
					// we want to bind data to.
					holder = new ViewHolder();
					holder.textView1 = (TextView) convertView
							.findViewById(R.id.topText);
					holder.textView2 = (TextView) convertView
							.findViewById(R.id.bottomText);
					holder.textView = (TextView) convertView
							.findViewById(R.id.LastText);
					holder.imageview = (ImageView) convertView
							.findViewById(R.id.image);
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the
					// TextViews.
					holder = (ViewHolder) convertView.getTag();
				}

				// Bind the data efficiently with the holder.

				holder.imageview.setImageResource(R.drawable.album);
				Data data = getItem(position);
				holder.textView1.setText(data.name);

			}
			return convertView;
		}
	}

	/**
	 * Holds a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public ImageView imageview;
		public TextView textView;
		public TextView textView1;
		public TextView textView2;
	}

}
