/*
 * Keeps the app's list of downloads in memory and mirrors it as a JSON array in private shared
 * preferences under Downloads1. onCreate loads that array once. AddToList, UpdateList, deleteFile
 * and clearPrefrences change the list under m_lock, and each then writes the whole list back with
 * a synchronous commit. A separate Count value tallies downloads outside the lock.
 */
package com.talsano.mediafyre;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppClass extends Application {

	/**
	 * Created in onCreate; every method here that reads or changes it holds m_lock.
	 */
	List<DownloadItemapp> item;
	Object m_lock;
	SharedPreferences Prefs;
	private MoPubView moPubView = null;

	static class DownloadItemapp {
		int id;
		String name;
		int progress;
		String Description;
		String link;
		String logo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_lock = new Object();

		Prefs = getSharedPreferences("perfs1", MODE_PRIVATE);
		// The default "null" parses to a null array, so a first start ends with an empty list.
		String strPreference = Prefs.getString("Downloads1", "null");

		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();

		if (strPreference != null) {
			try {
				synchronized (m_lock) {
					DownloadItemapp[] list = gson.fromJson(strPreference,
							DownloadItemapp[].class);
					// The list is created before the null check, so a first start still leaves an
					// empty list for the other methods.
					item = new ArrayList<DownloadItemapp>();
					if (list == null) {
						return;
					}
					for (int i = 0; i < list.length; i++) {
						// downloads that were running when the app stopped
						// are marked as interrupted
						if (list[i].Description != null) {
							if (list[i].Description.contains("Downloading")) {
								list[i].Description = "Interrupted";
							}
							item.add(list[i]);
						} else {
							list[i].Description = "Status Unknown";
							item.add(list[i]);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public View getAddView(){
		return moPubView;
	}

	/**
	 * Returns one more than the id of the last entry in list order, or 0 for an empty list; for
	 * ids 7 then 3 it gives 4, since only the last entry is read.
	 */
	public int getId() {
		int id = 0;
		synchronized (m_lock) {
			int iSize = item.size();
			if (iSize != 0) {
				DownloadItemapp d1 = item.get(iSize - 1);
				id = d1.id + 1;
			}
		}
		System.out.print(id);
		return id;

	}

	/**
	 * Returns true and changes nothing when an entry with the same id exists; otherwise appends d,
	 * saves the whole list and returns false.
	 */
	public boolean AddToList(DownloadItemapp d) {

		synchronized (m_lock) {

			for (Iterator<DownloadItemapp> iterator = item.iterator(); iterator
					.hasNext();) {
				DownloadItemapp download = iterator.next();

				if (download.id == d.id) {
					return true;
				}
			}

			item.add(d);

			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();

			String Data = gson.toJson(item);

			System.out.println("AddtoList");
			SharedPreferences.Editor prefsEditor = Prefs.edit();
			prefsEditor.putString("Downloads1", Data);

			prefsEditor.commit();
		}
		return false;

	}

	/**
	 * A prog of -1 leaves progress as it was, while Status is always set; an unknown id changes
	 * and saves nothing.
	 */
	public void UpdateList(int id, int prog, String Status) {

		synchronized (m_lock) {
			for (Iterator<DownloadItemapp> iterator = item.iterator(); iterator
					.hasNext();) {
				DownloadItemapp download = iterator.next();
				if (download.id == id) {
					if (prog != -1)
						download.progress = prog;
					download.Description = Status;

					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create();

					String Data = gson.toJson(item);

					SharedPreferences.Editor prefsEditor = Prefs.edit();
					prefsEditor.putString("Downloads1", Data);

					prefsEditor.commit();
					break;
				}
			}
		}
	}

	public void clearPrefrences() {
		synchronized (m_lock) {

			item.clear();
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();

			String Data = gson.toJson(item);

			SharedPreferences.Editor prefsEditor = Prefs.edit();
			prefsEditor.putString("Downloads1", Data);

			prefsEditor.commit();
		}

	}

	public void deleteFile(int id) {
		synchronized (m_lock) {

			for (Iterator<DownloadItemapp> iterator = item.iterator(); iterator
					.hasNext();) {
				DownloadItemapp download = iterator.next();

				if (download.id == id) {
					// Removes through the iterator, so the loop does not fail with
					// ConcurrentModificationException, and stops after the first match.
					iterator.remove();
					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create();

					String Data = gson.toJson(item);

					SharedPreferences.Editor prefsEditor = Prefs.edit();
					prefsEditor.putString("Downloads1", Data);

					prefsEditor.commit();
					break;
				}

			}
		}

	}

	/**
	 * Serializes the list the same way it is saved, under the lock so the result reflects a single
	 * state of the list.
	 */
	public String getPrefrences() {
		synchronized (m_lock) {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();

			String Data = gson.toJson(item);
			return Data;
		}
	}

	public void IncDownload() {
		// A missing Count reads as 0, so the first call stores 1.
		int iCount = Prefs.getInt("Count", 0);
		iCount++;
		SharedPreferences.Editor prefsEditor = Prefs.edit();
		prefsEditor.putInt("Count", iCount);
		prefsEditor.commit();

	}

	public int GetDownloadCount() {
		int iCount = Prefs.getInt("Count", 0);
		return iCount;

	}

	/**
	 * Stores 0 rather than removing the key; GetDownloadCount reads both the same way.
	 */
	public void ClearDownloadCount() {
		int iCount = 0;
		SharedPreferences.Editor prefsEditor = Prefs.edit();
		prefsEditor.putInt("Count", iCount);
		prefsEditor.commit();

	}

}
