/*
 * Lets the user search albums by keyword and scroll through the results as one growing list.
 * Search encodes the query and StartThread fetches a JSON page on a background thread. The reply
 * goes to a main-thread handler, which drops the progress row and appends one row per album. When
 * the adapter draws the last real row and more pages may exist, it messages the handler to add a
 * progress row and fetch the next page. Tapping an album opens AlbumEngine for it.
 */
package com.talsano.mediafyre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
public class ArtistAlbums extends Activity{

	/**
	 * Holds every row, including at most one progress row; it is built in onCreate and kept in
	 * this field, so results survive onResume rebuilding the layout.
	 */
	MyCustomAdapter adapt;
	ListView listview;
	public static final int SONG_SEARCH= 0;
	public static final int ALBUM_SEARCH= 2;
	public static final int ARTIST_SEARCH= 1;
	String requestUrl;
	String strquery;
	/**
	 * True once a fetched page yields no albums or a request fails; while it is false, drawing the
	 * last real row requests the next page.
	 */
	boolean bIsLstEnded;
	public static final int ADD_TO_LIST= -1;
	public static final String NEW_LINE = System.getProperty("line.separator");
	int iCategory;
	/**
	 * Page last requested. Search resets it to 1, and each ADD_TO_LIST message adds one before
	 * fetching, so the first next-page request asks for page 2.
	 */
	int iCurrentPage=1;
	
	/**
	 * Created on the main thread with no looper argument, so handleMessage runs there and may
	 * change the adapter; both the fetch thread and getView send to it.
	 */
	private volatile Handler handle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			 // Sent from getView when the last album row is drawn; it shows a progress row and
			 // fetches the following page with the same encoded query.
			 case ADD_TO_LIST:
			 {
				 addProgress();
				 iCurrentPage= iCurrentPage+1;
				 String url= "http://www.xiami.com/app/android/search-part?type=albums&key="+strquery+
		 				"&page="+iCurrentPage;
				 
				 StartThread(url);
			 }	
			 break;
			 
			 case ALBUM_SEARCH:
			 {
				 try
				 {
					 bIsLstEnded= true;
					 removeProgress();
					 JSONArray albums= ((JSONObject)msg.obj).getJSONArray("albums");
					 for(int i=0;i<albums.length();i++)
					 {
						 bIsLstEnded= false;
						 JSONObject album= (JSONObject)albums.get(i);
						 
						 Data data= new Data();
						 data.name= (String) album.get("title");
						 data.logo = (String) album.get("logo");
						 // Going through toString lets album_id arrive as a JSON number or as a
						 // numeric string: both 123 and "123" give 123.
						 data.id= Integer.valueOf(album.get("album_id").toString());
						 adapt.add(data);	 
					 }
				 }
				 catch(JSONException e)
				 {
					 removeProgress();
					 e.printStackTrace();
					 Toast.makeText(ArtistAlbums.this, e.getMessage(),Toast.LENGTH_LONG).show();
				 }
			 }
			 break;
			 
			}
			
		}
	};
	
	/**
	 * Drops the progress row, identified by id ADD_TO_LIST, before new results or an error are shown.
	 */
	private void removeProgress()
	{
		for(int i=0;i<adapt.getCount();i++)
		{
			if(adapt.getItem(i).id == ADD_TO_LIST)
				adapt.remove(i);
		}
	}
	
	/**
	 * Appends a progress row only when none is present, so repeated next-page requests still show
	 * a single spinner at the end.
	 */
	private void addProgress()
	{
		boolean bHasProgress= false;
		
		for(int i=0;i<adapt.getCount();i++)
		{
			if(adapt.getItem(i).id == ADD_TO_LIST)
				bHasProgress= true;
		}
		if(bHasProgress == false)
		{
			Data data= new Data();
			 data.id = ADD_TO_LIST;
			 adapt.add(data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapt= new MyCustomAdapter();
		iCategory= getIntent().getIntExtra("Category", SONG_SEARCH);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The layout is inflated again on every resume, so the views are looked up and the kept
		// adapter and click listener are attached again each time.
		setContentView(R.layout.song_engine);
		
		EditText edit= (EditText) findViewById(R.id.editText1);
		listview= (ListView) findViewById(R.id.Songengine_listView);
		edit.setHint("Search Albums");
		listview.setAdapter(adapt);
		Listner clickListner= new Listner();
		listview.setOnItemClickListener(clickListner);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// A view can have only one parent, so the application's shared banner is detached before
		// this screen leaves the foreground; removeAllViews clears everything in that parent, not
		// just the banner.
		AppClass app= (AppClass) getApplication();
		View adView= app.getAddView();
		if(adView != null && adView.getParent() != null)
			((ViewGroup) adView.getParent()).removeAllViews();
	}

	public void Search(View view)
	{
		EditText edit= (EditText) findViewById(R.id.editText1);
		// Line separators become spaces and the whole text is percent-encoded; "red moon" becomes
		// "red%20moon" and "&" becomes "%26".
		strquery= edit.getText().toString().replaceAll(NEW_LINE," ");
		strquery= Uri.encode(strquery);
		// A new search replaces the old list, and until page 1 arrives the progress row is the
		// only row.
		adapt.removeAll();
		
		Data data= new Data();
		data.id= ADD_TO_LIST;
		adapt.add(data);

		 iCurrentPage= 1;
		String url= "http://www.xiami.com/app/android/search-part?type=albums&key="+strquery+
				"&page="+iCurrentPage;
		StartThread(url);
	}
	
	/**
	 * Runs one GET for searchUrl off the main thread and passes the parsed reply to handle as
	 * ALBUM_SEARCH. On any exception, including a reply that is not a JSON object, it ends paging
	 * and shows a toast instead.
	 */
	private void StartThread(final String searchUrl)
	{
		requestUrl= searchUrl;
		Thread thread= new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				 try 
				 {
					 URL url= new URL(searchUrl);
					 // This is a static setting, so it applies to every HttpURLConnection in the
					 // process, not only this one.
					 HttpURLConnection.setFollowRedirects(true);
					 HttpURLConnection con= (HttpURLConnection) url.openConnection();
					 con.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0"); 
					 con.setRequestMethod("GET");
					 con.setConnectTimeout(10000);  
					 InputStream stream= con.getInputStream();
					 InputStreamReader reader= new InputStreamReader(stream);
					 StringBuffer buffer= new StringBuffer();
					 int chars_read;
					 char[] buf= new char[1024];
					 
					 // Reads in chunks of 1024 characters until read returns -1; a reply of 2500
					 // characters takes reads of 1024, 1024 and 452.
					 while((chars_read= reader.read(buf,0,1024)) != -1 )
						buffer.append(buf,0,chars_read);
					 
					 String json= buffer.toString();
					 con.disconnect();
					 JSONObject obj=(JSONObject) new JSONTokener(json).nextValue();
					 Message msg= new Message();
					 msg.obj= obj;
					 msg.what= ALBUM_SEARCH;
					 handle.sendMessage(msg); 
				 }
				 catch (Exception e)
				 {
					 e.printStackTrace();
					 // The adapter may only be changed on the main thread, so the error handling
					 // is posted there.
					 runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Paging stops here, so redrawing the last row does not ask for the failed
							// page again.
							bIsLstEnded= true;
							removeProgress();
							Toast.makeText(ArtistAlbums.this, "Network Error, couldn't connect to the internet!", Toast.LENGTH_LONG).show();
						}
					});
				 }
			}
		});
	
		thread.start();
	}
	
	
	private class Listner implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
		{
	
			Data data= adapt.getItem(pos);
			if(data.id == ADD_TO_LIST)
				return;
			Intent intent2= new Intent(ArtistAlbums.this,AlbumEngine.class);
			 
			intent2.putExtra("name", data.name);
			intent2.putExtra("id", data.id);
			intent2.putExtra("Category", ALBUM_SEARCH);
			startActivity(intent2);
			
		}
		
	}
	
	class Data
	{
		String name;
		int id;
		String logo;
	}
	
	/**
	 * Backs the list with an ArrayList, and each mutator calls notifyDataSetChanged, so changes
	 * have to happen on the main thread.
	 */
	private class MyCustomAdapter extends BaseAdapter
	{
		List<Data> list= null;
		private LayoutInflater mInflater;
		
		public MyCustomAdapter()
		{
			list= new ArrayList<Data>();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Data getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		public void add(Data entry)
		{
			list.add(entry);
			notifyDataSetChanged();
		}
		
		public void remove(int pos)
		{
			list.remove(pos);
			notifyDataSetChanged();
		}
		
		public void removeAll()
		{
			list.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * With two view types, progress rows and album rows are recycled separately, so getView
		 * never receives a recycled view of the other layout.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return ((list.get(position).id == ADD_TO_LIST)? 1:0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(list.get(position).id == ADD_TO_LIST)
			{
				if(convertView == null)
					convertView = mInflater.inflate(R.layout.list_item_progress, null);
				
			}
			else
			{
				// The next fetch is started through the handler, not from here.
				if((position == list.size()-1) && (bIsLstEnded == false))
				{
					handle.sendEmptyMessage(ADD_TO_LIST);
				}
				
				ViewHolder holder;
				
				if(convertView == null)
				{
					convertView = mInflater.inflate(R.layout.list_item_2, null);
					holder =  new ViewHolder();
					holder.textView1= (TextView) convertView.findViewById(R.id.topText);
					holder.textView2= (TextView) convertView.findViewById(R.id.bottomText);
					holder.textView = (TextView) convertView.findViewById(R.id.LastText);
					holder.imageview= (ImageView) convertView.findViewById(R.id.image);
					
					convertView.setTag(holder);
				}
				else
				{
					holder= (ViewHolder) convertView.getTag();
				}
				holder.imageview.setImageResource(R.drawable.album);
				
				Data item= getItem(position);

				holder.textView1.setText(item.name);
			}			
			return convertView;
		}	
	}
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		public TextView textView;
		public TextView textView1;
		public TextView textView2;
		public ImageView imageview;
	}
}
