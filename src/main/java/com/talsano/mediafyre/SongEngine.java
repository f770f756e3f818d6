/*
 * Fetches the songs of one artist or album, lists them, and starts a download when a song is
 * tapped. onCreate hides the search field, adds a single loading row (id ADD_TO_LIST) and starts a
 * worker thread that reads the whole JSON reply. The thread passes the parsed object to the
 * main-thread Handler, which removes the loading row and appends one row per song. On any failure
 * the thread removes the loading row and shows a toast, both on the main thread. Tapping a song
 * starts the Downloader with the song's name, artist and url, then opens DownloadsView.
 */
package com.talsano.mediafyre;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lists the songs of the artist (Category ARTIST_SEARCH) or album (Category ALBUM_SEARCH) given by
 * the "id" extra; a tap downloads the song.
 */
@SuppressLint("HandlerLeak")
public class SongEngine extends Activity {
	MyCustomAdapter adapt;
	ListView listview;
	/**
	 * SONG_SEARCH is the only message the Handler acts on, and ARTIST_SEARCH and ALBUM_SEARCH are
	 * the values of the "Category" extra.
	 */
	public static final int SONG_SEARCH = 0;
	public static final int ARTIST_SEARCH = 1;
	public static final int ALBUM_SEARCH = 2;
	/**
	 * This value in Data.id marks the loading row; song rows keep the default id 0.
	 */
	public static final int ADD_TO_LIST = -1;
	/**
	 * The Handler is created on the main thread, so handleMessage runs there and may change the
	 * adapter, which the worker thread must not do.
	 */
	private volatile Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SONG_SEARCH: {
				try {
					// The loading row is removed before any song is appended, so it never stays
					// between or above the results.
					removeProgress();
					// A missing "songs" key, or a song without title, artist or location, raises
					// JSONException; songs added before the bad one stay in the list.
					JSONArray songs = ((JSONObject) msg.obj).getJSONArray("songs");
					for (int i = 0; i < songs.length(); i++) {
						JSONObject song = (JSONObject) songs.get(i);
						Data data = new Data();
						data.name = song.getString("title");
						data.artist = song.getString("artist");
						data.url = song.getString("location");
						adapt.add(data);
					}
				} catch (JSONException e) {
					removeProgress();
					e.printStackTrace();
					Toast.makeText(SongEngine.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
		}
	};

	/**
	 * Only onCreate adds a row with id ADD_TO_LIST, so this finds at most that one row.
	 */
	private void removeProgress() {
		for (int i = 0; i < adapt.getCount(); i++) {
			if (adapt.getItem(i).id == ADD_TO_LIST)
				adapt.remove(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapt = new MyCustomAdapter();
		setContentView(R.layout.song_engine);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("name"));
		findViewById(R.id.editText1).setVisibility(View.GONE);
		findViewById(R.id.button1).setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.Songengine_listView);
		listview.setAdapter(adapt);
		listview.setOnItemClickListener(new Listner());

		Data data = new Data();
		data.id = ADD_TO_LIST;
		adapt.add(data);
		// Any Category other than ALBUM_SEARCH, including a missing one, asks for the artist's
		// songs. For example, Category 2 with id 201 builds the album-songs path with id=201, and
		// a missing id sends id=0.
		String kind = intent.getIntExtra("Category", ARTIST_SEARCH) == ALBUM_SEARCH ? "album" : "artist";
		StartThread("http://www.xiami.com/app/android/" + kind + "-songs?id=" + intent.getIntExtra("id", 0));
	}

	private void StartThread(final String searchUrl) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(searchUrl);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					con.setConnectTimeout(10000);
					InputStreamReader isr = new InputStreamReader(con.getInputStream());
					// The whole reply is read into memory because JSONTokener parses from a
					// string.
					StringBuffer sb = new StringBuffer();
					char[] b = new char[1024];
					int charRead;
					while ((charRead = isr.read(b, 0, 1024)) != -1) {
						sb.append(b, 0, charRead);
					}
					Message msg = new Message();
					// A reply whose top-level value is not an object throws ClassCastException
					// here, which the catch below handles like a connection failure.
					msg.obj = (JSONObject) new JSONTokener(sb.toString()).nextValue();
					msg.what = SONG_SEARCH;
					// This hands the result from the worker thread to the main thread.
					handle.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// The toast and the adapter change need the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeProgress();
							Toast.makeText(SongEngine.this, "Network Error, couldn't connect to the internet!",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * One list row: a song's title, artist and download url, or the loading row when id is
	 * ADD_TO_LIST.
	 */
	class Data {
		String name, artist, url;
		int id;
	}

	private class Listner implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
			Data data = adapt.getItem(position);
			// Taps on the loading row are ignored.
			if (data.id == ADD_TO_LIST)
				return;
			// Same extras as the 8tracks screen gives the Downloader
			Intent j = new Intent(getApplicationContext(), Downloader.class);
			j.putExtra("name", data.name);
			j.putExtra("Description", data.artist);
			j.putExtra("Url", data.url);
			startService(j);

			Intent intent2 = new Intent(getApplicationContext(), DownloadsView.class);
			startActivity(intent2);
		}
	}

	private class MyCustomAdapter extends BaseAdapter {
		List<Data> list = new ArrayList<Data>();
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

		/**
		 * There are two view types, so a recycled loading view is never handed to a song row and
		 * the reverse.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return list.get(position).id == ADD_TO_LIST ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The loading row has no text to bind, so it returns its inflated view as is.
			if (list.get(position).id == ADD_TO_LIST) {
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.list_item_progress, null);
				return convertView;
			}
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_2, null);
				holder = new ViewHolder();
				holder.textView1 = (TextView) convertView.findViewById(R.id.topText);
				holder.textView2 = (TextView) convertView.findViewById(R.id.bottomText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Data data = getItem(position);
			holder.textView1.setText(data.name);
			holder.textView2.setText(data.artist);
			return convertView;
		}
	}

	public static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
	}
}
