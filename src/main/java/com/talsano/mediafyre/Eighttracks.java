/*
 * Takes an 8tracks mix link, scrapes the mix page for its id, cover art, title and description,
 * then walks the mix's JSON play and next endpoints one track at a time, adding each track to a
 * checkable list. SubmitClick drives the flow: it checks the text, hides the input, installs the
 * list click handler, and starts a thread that calls getMixInfo, getBitmapFromURL, getPlayToken
 * and getTracksInfo in that order. That thread and the UI thread share the adapter, and addItem
 * posts each change to the UI thread. Tapping a row starts a Downloader service for each checked
 * track, then opens DownloadsView.
 */
package com.talsano.mediafyre;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Eighttracks extends SherlockActivity {

	/**
	 * Assigned on the background thread in SubmitClick and read later by the row click and
	 * checkbox listeners.
	 */
	CustomAdapter adapter;
	ListView list;

	@Override
	protected void onPause() {
		super.onPause();
		// A View can have only one parent, so detaching the shared ad view here lets another
		// screen attach it; removeAllViews clears every child of that parent, not only the ad.
		AppClass app = (AppClass) this.getApplication();
		View adView = app.getAddView();
		if (adView != null && adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeAllViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_home, menu);
        return super.onCreateOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		case R.id.menu_downloads:
			Intent intent2 = new Intent(getApplicationContext(),
					DownloadsView.class);
			startActivity(intent2);
			break;
		case R.id.menu_clear:
			// clearPrefrences is called on the application object, so its effect is not limited to
			// this screen.
			AppClass app = (AppClass) this.getApplication();
			app.clearPrefrences();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The layout is set on every resume, not in onCreate, so each resume puts up a fresh view
		// hierarchy in place of the list, text and background a previous submit filled in.
		setContentView(R.layout.eight);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void SubmitClick(View view) {

		// Takes in the link and determines what to do with it.
		Button but = (Button) findViewById(R.id.eightbutton1);
		list = (ListView) findViewById(R.id.eightlistView);
		final EditText edit = (EditText) findViewById(R.id.eightedit);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

		// TextView Listing all of the info
		final TextView text = (TextView) findViewById(R.id.textView1);

		final String Link1 = edit.getText().toString();

		// Any text containing 8tracks.com passes this check, wherever it appears.
		int x = Link1.indexOf("8tracks.com");
		if (x == -1) {

			text.setText("Invalid Link");
		} else {
			but.setVisibility(View.GONE);

			int index = Link1.indexOf(".com/");
			final String mixPath = Link1.substring(index + 5);
			final String mixUrl = "http://8tracks.com/" + mixPath;

			edit.setVisibility(View.GONE);
			text.setText("Pharsing Link...");

			// Fires on a tap on any row, not only the end row, and each tap queues downloads for
			// every row still checked.
			AdapterView.OnItemClickListener listen = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {

					// Start a download service for every checked track
					for (int i = 0; i < adapter.getCount(); i++) {
						// state and mData are parallel lists, so index i in one describes the same
						// row as index i in the other.
						if (adapter.state.get(i) == true) {

							Map map = adapter.mData.get(i);
							// The end marker row is checked by default like every other row, so it
							// has to be skipped here.
							if (map.get("Title").toString() != "@End") {

								Intent j = new Intent(getApplicationContext(),

								Downloader.class);

								j.putExtra("name", map.get("Title").toString());
								j.putExtra("Description", map.get("Artist")
										.toString());
								j.putExtra("Url", map.get("Url").toString());

								startService(j);
							}

						}

					}

					// Direct the user to the downloads window
					Intent intent2 = new Intent(getApplicationContext(),
							DownloadsView.class);
					startActivity(intent2);

				}

			};

			list.setOnItemClickListener(listen);

			// Create an adapter to show all of the song names
			text.setTextSize(15);
			final RelativeLayout RL = (RelativeLayout) findViewById(R.id.RL);

			// All network calls run on this thread; every view change it makes goes through
			// runOnUiThread.
			Thread thread = new Thread() {
				public void run() {

					AlbumData MixInfo = getMixInfo(mixUrl);

					adapter = new CustomAdapter();
					final Drawable bimage = getBitmapFromURL(MixInfo.artlink);

					// Attaches the still-empty adapter and shows the mix header before any track
					// is fetched; tracks appear one at a time as addItem posts them.
					Runnable run = new Runnable() {

						@Override
						public void run() {

							// Set the Adaptor with no data
							list.setAdapter(adapter);
							text.setText("Title - " + MixInfo.title
									+ "\n" + "Description -"
									+ MixInfo.description);
							if (bimage != null) {
								// An alpha of 100 out of 255 dims the cover art so the text drawn
								// over it stays readable.
								bimage.setAlpha(100);
								RL.setBackgroundDrawable(bimage);

							}
						}
					};
					runOnUiThread(run);

					// The play token goes into every set URL, so it has to be fetched before any
					// track.
					String playToken = getPlayToken();
					getTracksInfo(MixInfo.mixid, playToken, adapter);

					// The end marker is added after getTracksInfo returns, and that method catches
					// its own errors, so the marker appears even when fetching tracks fails
					// partway.
					HashMap maplast = new HashMap();

					maplast.put("Title", "@End");
					adapter.addItem(maplast);
				}
			};
			thread.start();

		}

	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public CheckBox checkbox;
	}

	/**
	 * Holds one Map per row with the keys Title, Artist and Url, plus a parallel list of checkbox
	 * states.
	 */
	private class CustomAdapter extends BaseAdapter {

		public ArrayList<Map> mData = new ArrayList<Map>();
		public ArrayList<Boolean> state = new ArrayList<Boolean>();

		private LayoutInflater mInflater;

		public CustomAdapter() {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Both lists are appended on the UI thread in one step, so callers on the background
		 * thread never see them out of step; each new row starts checked.
		 */
		public void addItem(final Map map) {

			Runnable run = new Runnable() {

				@Override
				public void run() {
					state.add(true);
					mData.add(map);
					notifyDataSetChanged();

					// Scroll the listview to the bottom
					list.setSelection(mData.size());

				}
			};

			runOnUiThread(run);

		}

		@Override
		public int getCount() {

			return mData.size();
		}

		public boolean getbolChecked(int i) {
			return state.get(i);

		}

		@Override
		public Map getItem(int position) {

			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// The listener is attached once, when the row is inflated; because rows are recycled,
			// it reads the row position from the checkbox tag when it fires instead of capturing
			// it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.eightlist_item, null);
				holder = new ViewHolder();
				holder.textView1 = (TextView) convertView
						.findViewById(R.id.eighttopText);
				holder.textView2 = (TextView) convertView
						.findViewById(R.id.eightbottomText);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkBox1);

				convertView.setTag(holder);

				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The checkbox tag holds the row position
						int pos = Integer.valueOf(buttonView.getTag()
								.toString());
						// The outer adapter field refers to this same adapter instance.
						adapter.state.set(pos, isChecked);
					}

				};

				holder.checkbox.setOnCheckedChangeListener(listener);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map map = getItem(position);
			// The end marker row becomes the prompt to continue and hides its checkbox.
			if (map.get("Title") == "@End") {
				holder.textView1.setText("Continue to Downloading Selected");
				holder.textView2.setText("");
				holder.checkbox.setVisibility(View.GONE);

			} else {

				holder.textView1.setText("" + map.get("Title"));
				holder.textView2.setText("" + map.get("Artist"));
				// The tag must be set before setChecked, because setChecked on a recycled row can
				// fire the listener, and the listener then writes to the position in the tag.
				holder.checkbox.setTag("" + position);
				holder.checkbox.setChecked(getbolChecked(position));
				holder.checkbox.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Fields stay null until getMixInfo scrapes them.
	 */
	class AlbumData {
		String tmpstr = null;
		String mixid = null;
		String artlink = null;
		String description = null;
		String title = null;
	}

	/**
	 * Reads the whole page as text in 256K-character chunks, then finds each value by searching
	 * for a marker and slicing between quote characters.
	 */
	private AlbumData getMixInfo(String link) {
		AlbumData newData = new AlbumData();
		try {
			URL url = new URL(link);
			URLConnection con = url.openConnection();

			((HttpURLConnection) con).setRequestMethod("GET");
			con.setConnectTimeout(3000);
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (webOS/2.1.0; U; en-US) AppleWebKit/532.2 (KHTML, like Gecko) Version/1.0 Safari/532.2 Pre/1.2");
			InputStream stream = con.getInputStream();

			InputStreamReader reader = new InputStreamReader(stream);
			StringBuffer buffer = new StringBuffer();
			char[] buf = new char[1024 * 256];

			while (true) {
				int chars_read = reader.read(buf, 0, 1024 * 256);
				if (chars_read == -1) {
					break;
				} else {
					buffer.append(buf, 0, chars_read);
				}
			}

			String tmpstr = buffer.toString();

			// Scrape the mix id, art link, description and title from the page
			int begin = tmpstr.indexOf("data-mix_id=");
			// "data-mix_id=" is 12 characters, so begin+13 skips the opening quote: for
			// data-mix_id="123" the slice runs from the 1 up to the closing quote.
			int end = tmpstr.indexOf("\"", begin + 13);

			newData.mixid = tmpstr.substring(begin + 13, end);

			// The opening quote is looked for from 17 characters past "mix_art_wrapper", and the
			// value runs up to the next quote found from 2 characters past it; Uri.decode then
			// turns percent escapes back into characters.
			begin = tmpstr.indexOf("mix_art_wrapper");

			begin = tmpstr.indexOf("\"", begin + 17);

			end = tmpstr.indexOf("\"", begin + 2);

			newData.artlink = Uri.decode(tmpstr.substring(begin + 1, end));

			begin = tmpstr.indexOf("og:title");

			begin = tmpstr.indexOf("\"", begin + 17);

			end = tmpstr.indexOf("\"", begin + 2);

			newData.title = tmpstr.substring(begin + 1, end);

			// Uses the first "description" anywhere in the page, with the same quote slicing.
			begin = tmpstr.indexOf("description");

			begin = tmpstr.indexOf("\"", begin + 17);

			end = tmpstr.indexOf("\"", begin + 2);

			newData.description = tmpstr.substring(begin + 1, end);
			return newData;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a bad URL or an I/O error, the fields scraped before the failure are kept and the
		// rest stay null.
		return newData;

	}

	/**
	 * Returns null when src is null or the download throws IOException; the drawable is built on
	 * the calling background thread.
	 */
	private Drawable getBitmapFromURL(String src) {
		try {
			BitmapDrawable d = null;


			if (src == null) {
				Log.i("src", "Something went wrong, Link to image is null");

				
			} else {
				// Html.fromHtml turns entities left in the scraped attribute, such as &amp;, back
				// into plain characters before the URL is built.
				Spanned temp = Html.fromHtml(src);
				String s = temp.toString();

				Log.e("src", s);

				URL url = new URL(s);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();

				// decodeStream returns null when the bytes are not an image it can decode.
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				d = new BitmapDrawable(getResources(), myBitmap);

				Log.e("Bitmap", "returned");

				
			}
			return d;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
			return null;
		}

	}

	/**
	 * Returns null if the request or the JSON parsing fails in any way.
	 */
	private String getPlayToken() {
		String result = null;
		try {

			URL url = new URL("http://8tracks.com/sets/new?format=jsonh");
			// setFollowRedirects is static, so it turns off redirect following for every
			// HttpURLConnection created afterward in the process.
			HttpURLConnection.setFollowRedirects(false);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (webOS/2.1.0; U; en-US) AppleWebKit/532.2 (KHTML, like Gecko) Version/1.0 Safari/532.2 Pre/1.2");

			con.setRequestMethod("GET");
			con.setConnectTimeout(3000);
			InputStream stream = con.getInputStream();

			InputStreamReader reader = new InputStreamReader(stream);
			StringBuffer buffer = new StringBuffer();
			char[] buf = new char[1024 * 2];

			while (true) {
				int chars_read = reader.read(buf, 0, 1024 * 2);
				if (chars_read == -1) {
					break;
				} else {
					buffer.append(buf, 0, chars_read);
				}
			}

			String json = buffer.toString();
			JSONTokener tokener = new JSONTokener(json);
			JSONObject finalResult = (JSONObject) tokener.nextValue();
			result = finalResult.getString("play_token");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * The first track comes from the play endpoint; each later one comes from next, requested
	 * again while at_end reads as "false". Any exception ends the walk, and the tracks added so
	 * far stay in the list.
	 */
	private void getTracksInfo(String mixId, String playToken, CustomAdapter adapter) {
		try {

			HttpURLConnection.setFollowRedirects(false);

			URL url = new URL("http://8tracks.com/sets/" + playToken
					+ "/play?mix_id=" + mixId + "&format=jsonh");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/10.5.2 (.NET CLR 3.5.30729)");
			con.setRequestMethod("GET");
			con.setConnectTimeout(10000);
			InputStream stream = con.getInputStream();

			InputStreamReader reader = new InputStreamReader(stream);
			StringBuffer buffer = new StringBuffer();
			char[] buf = new char[1024 * 16];

			while (true) {
				int chars_read = reader.read(buf, 0, 1024 * 16);
				if (chars_read == -1) {
					break;
				} else {
					buffer.append(buf, 0, chars_read);
				}
			}

			String json = buffer.toString();
			JSONTokener tokener = new JSONTokener(json);

			JSONObject finalResult = new JSONObject(tokener);
			Log.e("Bitmap", finalResult.toString());

			JSONObject set = finalResult.getJSONObject("set");

			JSONObject track = set.getJSONObject("track");
			Map map = new HashMap();
			map.put("Title", track.getString("name"));
			map.put("Artist", track.getString("performer"));
			map.put("Url",
					track.getString("track_file_stream_url"));
			adapter.addItem(map);

			// at_end is read as text and compared with "false", so any other value stops the loop.
			String end = set.getString("at_end");
			// Keep requesting the next track until the mix reports its end
			while ("false".equals(end)) {

				HttpURLConnection.setFollowRedirects(false);

				URL url1 = new URL("http://8tracks.com/sets/" + playToken
						+ "/next?mix_id=" + mixId + "&format=jsonh");
				HttpURLConnection con1 = (HttpURLConnection) url1
						.openConnection();
				// These next requests set no User-Agent, unlike the play request above.
				con1.setRequestMethod("GET");
				con1.setConnectTimeout(10000);
				InputStream stream1 = con1.getInputStream();

				InputStreamReader reader1 = new InputStreamReader(stream1);
				StringBuffer buffer1 = new StringBuffer();
				char[] buf1 = new char[1024 * 256];

				while (true) {
					int chars_re = reader1.read(buf1, 0, 1024 * 256);
					if (chars_re == -1) {
						break;
					} else {
						buffer1.append(buf1, 0, chars_re);
					}
				}

				String json1 = buffer1.toString();
				JSONTokener tokener1 = new JSONTokener(json1);

				JSONObject finalResult1 = new JSONObject(tokener1);

				JSONObject set1 = finalResult1.getJSONObject("set");

				JSONObject track1 = set1.getJSONObject("track");

				map = new HashMap();
				map.put("Title", track1.getString("name"));
				map.put("Artist", track1.getString("performer"));
				map.put("Url",
						track1.getString("track_file_stream_url"));

				adapter.addItem(map);
				end = set1.getString("at_end");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
