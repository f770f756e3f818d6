/*
 * Shows the application's download entries in a list that reloads once a second while the screen
 * is visible. The refresh runnable parses the list saved by AppClass into an array, hands it to
 * the adapter and reposts itself on the main-thread Handler. onResume starts that loop and onPause
 * removes it, so nothing reloads while the screen is hidden. A long press deletes the entry by its
 * id through AppClass and reloads at once.
 */
package com.talsano.mediafyre;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

/**
 * Lists the application's downloads with their status and progress, read again every second
 * while the screen is shown; a long press removes an entry.
 */
public class DownloadsView extends Activity {

	MyCustomAdapter adapt;
	ListView listview;
	/**
	 * The Handler is created on the main thread, so posted refreshes run there and may change the
	 * adapter.
	 */
	Handler handle = new Handler();

	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			AppClass app = (AppClass) getApplication();
			// The saved form is a copy, so the Downloader's threads may change the list meanwhile
			adapt.list = new Gson().fromJson(app.getPrefrences(), AppClass.DownloadItemapp[].class);
			adapt.notifyDataSetChanged();
			// Reposting keeps exactly one refresh scheduled while the screen is visible.
			handle.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapt = new MyCustomAdapter();
		listview = new ListView(this);
		setContentView(listview);
		listview.setAdapter(adapt);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				AppClass app = (AppClass) getApplication();
				// This passes the entry's id as held in the adapter's last copy, not the row
				// position.
				app.deleteFile(adapt.getItem(pos).id);
				// The pending refresh is dropped before one runs now; otherwise two copies of the
				// loop would be scheduled.
				handle.removeCallbacks(refresh);
				refresh.run();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This shows the current list at once instead of after one second, and starts the loop.
		refresh.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handle.removeCallbacks(refresh);
	}

	private class MyCustomAdapter extends BaseAdapter {
		/**
		 * The list is empty until the first refresh, so getCount is 0 before onResume.
		 */
		AppClass.DownloadItemapp[] list = new AppClass.DownloadItemapp[0];
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public AppClass.DownloadItemapp getItem(int position) {
			return list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their holder instead of looking up the three TextViews again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_2, null);
				holder = new ViewHolder();
				holder.textView1 = (TextView) convertView.findViewById(R.id.topText);
				holder.textView2 = (TextView) convertView.findViewById(R.id.bottomText);
				holder.textView = (TextView) convertView.findViewById(R.id.LastText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppClass.DownloadItemapp item = getItem(position);
			holder.textView1.setText(item.name);
			holder.textView2.setText(item.Description);
			// Failed entries carry progress -1, so they show as "-1%".
			holder.textView.setText(item.progress + "%");
			return convertView;
		}
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView textView1;
		public TextView textView2;
	}
}
