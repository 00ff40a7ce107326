/*
 * A two-button screen with no state of its own. Agreeing builds the apk address from Config and
 * starts the download screen. Both buttons end by finishing this activity.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.seltevik.utils.Config;

/**
 * Asks whether to install the newer version SettingActivity found. Agreeing hands the apk's
 * address to DownLoadActivity; either button closes this screen.
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		TextView askupdate = (TextView) findViewById(R.id.askupdate);
		// The question is set from code, so the layout's own text for this view is always
		// replaced.
		askupdate.setText("发现新版本，是否立即更新？");
		Button agree = (Button) findViewById(R.id.button1);
		agree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Config.app is url + "upgrade/".
				Intent mainIntent = new Intent(UpdateActivity.this, DownLoadActivity.class);
				// The extra key "url" carries the whole apk address, the upgrade folder plus the
				// file name.
				mainIntent.putExtra("url", Config.app + Config.update_filename);
				UpdateActivity.this.startActivity(mainIntent);
				// Finishing after startActivity drops the question from the back stack, so going
				// back from the download does not ask again.
				finish();
			}
		});
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
