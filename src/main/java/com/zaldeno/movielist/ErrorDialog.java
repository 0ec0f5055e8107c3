package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.R;

/**
 * Shows the "description" extra, as Utils.errorCopyRight sends it, and an OK that closes it.
 */
public class ErrorDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.error_title);
		setContentView(R.layout.errordialog);
		((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra("description"));
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
