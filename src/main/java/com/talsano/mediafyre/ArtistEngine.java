/*
 * Lets the user search artists by name and scroll through matches as one growing list, with an ad
 * banner at the bottom and an options menu. Search encodes the query, and StartThread fetches the
 * HTML result page on a background thread. The page text goes to a main-thread handler, which
 * finds up to ten artist entries by string matching and appends them as rows. When the last real
 * row is drawn and more pages may exist, the handler is asked to show a progress row and fetch the
 * next page. Tapping an artist opens SongEngine, or AlbumEngine when this screen was launched with
 * Category ALBUM_SEARCH.
 */
package com.talsano.mediafyre;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lazyload.image.ImageLoader;
import com.mopub.mobileads.MoPubView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ArtistEngine extends SherlockActivity{

	/**
	 * Holds the scraped rows plus at most one progress row; every change to it goes through the
	 * main thread.
	 */
	MyCustomAdapter adapt;
	ListView listview;
	public static final int SONG_SEARCH = 0;
	public static final int ALBUM_SEARCH = 2;
	public static final int ARTIST_SEARCH = 1;
	String strquery;
	
	public static final int ADD_TO_LIST = -1;
	public static final String NEW_LINE = System.getProperty("line.separator");
	int iCategory;
	String requestUrl;
	/**
	 * Becomes true when a scraped page ends before ten entries or a request fails, which stops the
	 * next-page request in getView.
	 */
	boolean bIsLstEnded;
	/**
	 * Page last requested. Search resets it to 1, and each ADD_TO_LIST message adds one, so the
	 * first scroll-triggered request asks for page 2.
	 */
	int iCurrentPage = 1;
	/**
	 * Loads logo URLs into row images; it is created in onCreate, before any row can be drawn.
	 */
	public ImageLoader imageLoader;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Opens the downloads screen, clears the application's stored preferences, or shows a dialog
	 * with the download folder under external storage; every item is still passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			
			case R.id.menu_downloads:
			{
				Intent intent2= new Intent(getApplicationContext(), DownloadsView.class);
				startActivity(intent2);
			}
			break;
			
			case R.id.menu_clear:
			{
				AppClass app = (AppClass) getApplication();
				app.clearPrefrences();				
			}
			break;
			case R.id.menu_location:
			{
				String PATH = Environment.getExternalStorageDirectory()+ "/MusicManic/";
				new AlertDialog.Builder(ArtistEngine.this).setTitle("Download location")
				.setMessage(PATH).create().show();
				
			}
			break;
			default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	private void removeProgress()
	{
		for(int i=0;i<adapt.getCount();i++)
		{
			if(adapt.getItem(i).id == ADD_TO_LIST)
				adapt.remove(i);
		}
	}
	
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
	
	/**
	 * Built on the main thread with no looper argument, so handleMessage runs there; both the
	 * fetch thread and getView send to it.
	 */
	private volatile Handler handle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			 // Sent from getView when the last artist row is drawn; it shows a progress row if
			 // none exists and requests the next page with the same encoded query.
			 case ADD_TO_LIST:
			 {
				 addProgress();
				 iCurrentPage= iCurrentPage+1;
				 String url= "http://www.xiami.com/search/artist/page/"+ iCurrentPage+"?key="+strquery;
				 StartThread(url);
			 }	
			 break;
			 case ARTIST_SEARCH:
			 {
				 try
				 {
					 // Search offset into the page; each entry moves it past the scraped name, so
					 // the next marker search finds the following entry.
					 int lastindex= 0;
					 removeProgress();
			
					 String page= (String)msg.obj;
					 int iMaxLen= 10;
			
					 // Scrape up to ten artist entries from the search result page
					 for(int ie = 0 ;ie < iMaxLen;ie++)
					 {
						 bIsLstEnded= true;

						 // Each entry starts at the artist100 marker. Once it is missing, the
						 // remaining passes only leave bIsLstEnded true. A page with four markers
						 // adds four rows and ends paging, while ten markers leave it false, so
						 // the next page is requested.
						 int start = page.indexOf("artist100",lastindex);
					
						if(start == -1)
							continue;
			
						bIsLstEnded= false;
						
						Data data= new Data();
						int index = page.indexOf("www.xiami.com/artist/",start);
						// The id runs from just after the 21-character artist link prefix up to
						// the next quote.
						data.id= Integer.parseInt(page.substring(index+21, page.indexOf("\"",index+21)));
		 
						index = page.indexOf("src=",page.indexOf("\"",index+21));
						// Skips the five characters of src= and its opening quote, then reads the
						// logo URL up to the closing quote.
						data.logo= page.substring(index+5, page.indexOf("\"",index+5));
						
						index = page.indexOf("mah\"><a title=\"",page.indexOf("\"",index+5));
						// The name starts 17 characters after the start of the title marker and
						// stops three characters before the next quote.
						data.name = page.substring(index+17, page.indexOf("\"",index+17)-3);
						
						lastindex = page.indexOf("\"",index+17);
						adapt.add(data);
					 }
					 System.out.println("bIsLstEnded "+bIsLstEnded);
				 }
				 catch (Exception e)
				 {
					 removeProgress();
					 e.printStackTrace();
					 Toast.makeText(ArtistEngine.this, "Error, Something went wrong.", Toast.LENGTH_LONG).show();
				 }
			 }
			 break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		iCategory = getIntent().getIntExtra("Category", SONG_SEARCH);
		adapt= new MyCustomAdapter();
		imageLoader= new ImageLoader(getApplicationContext());
		setContentView(R.layout.song_engine);
	
		EditText edit = (EditText) findViewById(R.id.editText1);
		
		listview = (ListView) findViewById(R.id.Songengine_listView);
		edit.setHint("Enter artist's name");
		listview.setAdapter(adapt);
		
		Listner clickListner = new Listner();
		listview.setOnItemClickListener(clickListner);

	    AppClass app= (AppClass) getApplication();
	    // Reuses the application's banner when it has one; otherwise it inflates a new one and
	    // starts loading it.
	    MoPubView adView= (MoPubView)app.getAddView();
	    if(adView == null)
	    {
	    	adView = 
				    (MoPubView)LayoutInflater.from(getApplicationContext())
				    .inflate(R.layout.banner, null);
			
			adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			adView.loadAd();
	    }
		Resources r = getResources();
	    // Converts 53 dp to pixels for the banner height; at a density of 2.0 this gives 106 px.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, r.getDisplayMetrics());
	    RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(px));
	    // Pins the banner to the bottom edge.
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	    RelativeLayout adRelativeLayout= (RelativeLayout) findViewById(R.id.Songengine_relative);
	    adRelativeLayout.addView(adView, params);
	}
	
	public void Search(View view)
	{
		EditText edit = (EditText) findViewById(R.id.editText1);
		// Line separators become spaces and the whole text is percent-encoded, "&" as "%26".
		strquery = edit.getText().toString();
		strquery = strquery.replaceAll(NEW_LINE, " ");
		strquery= Uri.encode(strquery);
		adapt.removeAll();
		
		Data data = new Data();
		data.id = ADD_TO_LIST;
		adapt.add(data);
		
		iCurrentPage = 1;
		String url = "http://www.xiami.com/search/artist/page/"
				+ iCurrentPage + "?key=" + strquery;
		StartThread(url);
	}
	
	/**
	 * Runs one GET for searchUrl off the main thread and passes the raw page text to handle as
	 * ARTIST_SEARCH. On any exception it ends paging and shows a toast on the UI thread.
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
					 // This is a static setting, so it affects every HttpURLConnection in the
					 // process.
					 HttpURLConnection.setFollowRedirects(true);
					 HttpURLConnection con= (HttpURLConnection) url.openConnection();
					 con.setRequestProperty ( "User-Agent", 
							 "Mozilla/5.0 (webOS/2.1.0; U; en-US) AppleWebKit/532.2 (KHTML, like Gecko) Version/1.0 Safari/532.2 Pre/1.2"); 
					 con.setRequestMethod("GET");
					 con.setConnectTimeout(10000);  
					 InputStream stream= con.getInputStream();
					 InputStreamReader reader= new InputStreamReader(stream);
					 StringBuffer buffer= new StringBuffer();
					 int chars_read;
					 char[] buf= new char[1024];
					 
					 // Reads in chunks of 1024 characters until read returns -1 at the end of the
					 // stream.
					 while((chars_read= reader.read(buf,0,1024)) != -1 )
							buffer.append(buf,0,chars_read);
						
					 String page= buffer.toString();
					 Message msg= new Message();
					 msg.obj= page;
					 msg.what= ARTIST_SEARCH;
					 // sendMessage reports whether the message was queued; the result is only
					 // printed.
					 boolean bOk= handle.sendMessage(msg); 
					 System.out.println(bOk);
				 }
				 catch (Exception e)
				 {
					 	e.printStackTrace();
						// The adapter may only be changed on the main thread, so the error
						// handling is posted there.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Paging stops here, so redrawing the last row does not ask for the failed
								// page again.
								bIsLstEnded= true;
								removeProgress();
								Toast.makeText(ArtistEngine.this, "Network Error, couldn't connect to the Server!", Toast.LENGTH_LONG).show();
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
			if(data.id != ADD_TO_LIST)
			{
				// Both targets get Category ARTIST_SEARCH and the artist id; only which screen
				// opens depends on how this one was launched.
				if(iCategory != ALBUM_SEARCH)
				{
					Intent intent2= new Intent(ArtistEngine.this,SongEngine.class);
					
					intent2.putExtra("name", data.name);
					intent2.putExtra("id", data.id);
					intent2.putExtra("Category", ARTIST_SEARCH);
					startActivity(intent2);
				}
				else
				{
					Intent intent2= new Intent(ArtistEngine.this,AlbumEngine.class);
					
					
					intent2.putExtra("name", data.name);
					intent2.putExtra("id", data.id);
					intent2.putExtra("Category", ARTIST_SEARCH);
					startActivity(intent2);
				}
			}
		}	
	}
	/**
	 * The scraper fills only logo, name and id; a row whose id is ADD_TO_LIST is the progress row
	 * and uses no other field.
	 */
	class Data
	{	
		String logo;
		String name;
	
		String artist;
		int id;
		
		String album;
		long albumid;
		
		String url;
	}

	private class MyCustomAdapter extends BaseAdapter
	{
		List<Data> list= null;
		private LayoutInflater mInflater;
		public MyCustomAdapter()
		{
			list= new ArrayList<Data>();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void removeAll()
		{
			list.clear();
			notifyDataSetChanged();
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
			// Progress rows have their own view type, so a recycled convertView here always has
			// the progress layout.
			if(list.get(position).id == ADD_TO_LIST)
			{
				if(convertView == null)
					convertView = mInflater.inflate(R.layout.list_item_progress, null);
			}
			else
			{
				// If this is the last row and more pages may exist, the next fetch is started
				// through the handler.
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
				Data item= getItem(position);
				
				// Rows with a logo URL load it through imageLoader, and rows without one get the
				// fixed artist icon.
				if(item.logo != null)
					imageLoader.DisplayImage(item.logo, holder.imageview);
				else
					holder.imageview.setImageResource(R.drawable.artisticon);
				
				holder.textView1.setText(item.name);
				holder.textView.setText(item.album);
			}			
			return convertView;
		}	
	}
	public static class ViewHolder
	{
		public TextView textView;
		public TextView textView1;
		public TextView textView2;
		public ImageView imageview;
	}
}
