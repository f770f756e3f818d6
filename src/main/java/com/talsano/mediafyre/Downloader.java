/*
 * Downloads the "Url" extra into a file under the external storage folder and keeps the
 * application's entry for it current. onStartCommand registers an entry with AppClass on the main
 * thread, then starts a worker thread that writes the body in 8 KB chunks and reports each change
 * of the whole percentage. At the end the thread marks the entry Completed and raises the download
 * count, or on any exception marks it Failed with progress -1. The system does not restart the
 * service once it is killed.
 */
package com.talsano.mediafyre;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "Url" extra to the download folder as "name".mp3, one worker thread per start,
 * and keeps its entry in the application's downloads list current.
 */
public class Downloader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service is driven only through
		// onStartCommand.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AppClass app = (AppClass) getApplication();
		final AppClass.DownloadItemapp d = new AppClass.DownloadItemapp();
		// Registered here on the main thread, so downloads started together get distinct ids
		d.id = app.getId();
		d.name = intent.getStringExtra("name");
		d.Description = "Downloading - " + intent.getStringExtra("Description");
		d.progress = 0;
		d.link = intent.getStringExtra("Url");
		app.AddToList(d);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String PATH = Environment.getExternalStorageDirectory() + "/MusicManic/";
					File folder = new File(PATH);
					// mkdirs returns false when the folder already exists, so its result is not
					// checked.
					folder.mkdirs();

					HttpURLConnection con = (HttpURLConnection) new URL(d.link).openConnection();
					con.setConnectTimeout(10000);
					InputStream input = con.getInputStream();
					// This is -1 when the server sends no length; no intermediate progress is then
					// reported, and the entry goes from 0 straight to 100.
					int length = con.getContentLength();
					OutputStream output = new FileOutputStream(new File(folder, d.name + ".mp3"));
					byte[] buf = new byte[1024 * 8];
					int total = 0, read, percent = 0;
					while ((read = input.read(buf)) != -1) {
						output.write(buf, 0, read);
						total += read;
						// The 100L makes the product a long, so large files can't overflow int
						// before the division. For example, 40000 of 100000 bytes gives 40, and
						// UpdateList runs only when that whole percent changes, about 100 times at
						// most.
						if (length > 0 && total * 100L / length != percent) {
							percent = (int) (total * 100L / length);
							app.UpdateList(d.id, percent, d.Description);
						}
					}
					output.close();
					input.close();
					// This is reached only when the stream ended without an exception, so the
					// count rises for completed downloads only.
					app.UpdateList(d.id, 100, "Completed");
					app.IncDownload();
				} catch (Exception e) {
					e.printStackTrace();
					app.UpdateList(d.id, -1, "Failed");
				}
			}
		});
		thread.start();
		return START_NOT_STICKY;
	}
}
