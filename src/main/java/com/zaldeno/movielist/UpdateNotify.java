package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tellevel.soulmoviedictationlite.R;

/**
 * The update notice: this version's notes and an OK that closes it with RESULT_OK.
 */
public class UpdateNotify extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.update_title);
		setContentView(R.layout.updatenotify);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
