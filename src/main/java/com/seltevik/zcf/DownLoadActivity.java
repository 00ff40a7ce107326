/*
 * Downloads the file of the intent's "url" extra on a worker thread into zcf on external storage,
 * then opens it with the package installer and finishes. download reports through myhandler's
 * codes; because the handler is made in onCreate, handleMessage runs on the UI thread and is the
 * only code that changes the views. The worker writes the file field before it sends code 1, which
 * reads it.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file of the extra "url" to external storage under zcf/, showing its progress,
 * then offers it to the package installer and finishes.
 */
public class DownLoadActivity extends Activity {

	TextView info;
	ProgressBar progressBar;
	String url;
	File file;
	Handler myhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load);
		info = (TextView) findViewById(R.id.info);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		url = getIntent().getStringExtra("url");
		info.setText("正在下载");

		/**
		 * Code 0 is progress (arg1 bytes read, arg2 the length, or -1 when the server gives
		 * none), 1 is done and -1 a failed download.
		 */
		myhandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// The server may not give a length (-1), so only bytes are shown then, in
						// whole KB.
						if (msg.arg2 > 0) {
							progressBar.setMax(msg.arg2);
							progressBar.setProgress(msg.arg1);
							// The long multiply avoids int overflow. For example, 1,000,000 of
							// 4,000,000 bytes shows 25%.
							info.setText("正在下载 " + (msg.arg1 * 100L / msg.arg2) + "%");
						} else {
							info.setText("正在下载 " + (msg.arg1 / 1024) + "KB");
						}
						break;
					case 1:
						info.setText("下载完成");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The file is opened as a package archive, so the installer is expected to
						// handle it.
						intent.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
						startActivity(intent);
						finish();
						break;
					case -1:
						info.setText("下载失败");
						// On failure the activity stays open showing the message and does not
						// retry.
						Toast.makeText(DownLoadActivity.this, "下载失败", 2000).show();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		new Thread() {
			public void run() {
				download();
			}
		}.start();
	}

	/** Runs on the worker thread; only myhandler touches the views. */
	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				myhandler.sendEmptyMessage(-1);
				return;
			}
			int total = conn.getContentLength();
			File dir = new File(Environment.getExternalStorageDirectory(), "zcf");
			dir.mkdirs();
			// The file name is the url's text after the last "/", for example ".../app.apk" gives
			// "app.apk"; an existing file of that name is overwritten.
			file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			int done = 0;
			long lastPercent = -1;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				done += len;
				// With a known length, progress is posted only when the percentage changes.
				long percent = total > 0 ? done * 100L / total : done;
				// For example, with 2,000,000 bytes the first 4096-byte chunk posts 0% and nothing
				// more is posted until 20,000 bytes give 1%. With no length, percent is the byte
				// count, so every chunk posts.
				if (percent != lastPercent) {
					lastPercent = percent;
					myhandler.sendMessage(myhandler.obtainMessage(0, done, total));
				}
			}
			fos.close();
			is.close();
			conn.disconnect();
			myhandler.sendEmptyMessage(1);
		} catch (Exception e) {
			Log.i("download", "" + e);
			myhandler.sendEmptyMessage(-1);
		}
	}
}
