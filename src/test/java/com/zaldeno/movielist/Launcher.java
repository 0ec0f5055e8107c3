package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, the host here:
 * mvn -q test -Dtest=Launcher -Dvideos=stubs/sample
 * External storage is mounted on the videos folder and the media-store stand-in is set up over it;
 * MainActivity then goes through its whole start, the video list's rows are printed and a
 * screenshot is saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		File videos = new File(System.getProperty("videos", "stubs/sample")).getAbsoluteFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(videos.toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume().visible().get();
		ShadowLooper.idleMainLooper();

		ListView list = ((MovieList) activity.mAdapter.getItem(MyAdapter.PAGE_LOCAL)).getListView();
		ListAdapter adapter = list.getAdapter();
		System.out.println("Video list (" + adapter.getCount() + " rows):");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.text)).getText()
					+ "  |  " + ((TextView) row.findViewById(R.id.desc)).getText());
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File shot = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(shot);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + shot.getAbsolutePath());
	}
}
