package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.R;

import java.io.File;

/**
 * Asks before deleting the paths given in "extra_path". OK deletes them, a folder with what it
 * holds, and answers RESULT_OK, or RESULT_FAILED when one could not be deleted; Cancel (or Back)
 * answers RESULT_CANCELED.
 */
public class DeleteDialog extends Activity {
	public static final String EXTRA_PATH = "extra_path";
	public static final int RESULT_FAILED = RESULT_FIRST_USER;

	private String[] mPaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_dialog);
		setTitle(R.string.menu_delete);

		mPaths = getIntent().getStringArrayExtra(EXTRA_PATH);
		StringBuilder text = new StringBuilder();
		if (mPaths != null) {
			for (String path : mPaths) {
				text.append(path).append('\n');
			}
		}
		((TextView) findViewById(R.id.delete_paths)).setText(text.toString().trim());

		findViewById(R.id.delete_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(deleteAll() ? RESULT_OK : RESULT_FAILED);
				finish();
			}
		});
		findViewById(R.id.delete_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Tries every path, and is true only when each one is gone.
	 */
	private boolean deleteAll() {
		boolean ok = true;
		if (mPaths != null) {
			for (String path : mPaths) {
				if (!delete(new File(path))) {
					ok = false;
				}
			}
		}
		return ok;
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
