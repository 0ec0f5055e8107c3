/*
 * Robolectric tests of the local video list in MainActivity's three list modes: all videos, folder
 * buckets and file browser. Each test mounts external storage on a temporary folder and registers
 * MediaStoreProvider under "media" over it. Empty files with set modified times stand in for the
 * videos on disk. start() writes the mode and paths to preferences before MainActivity is built,
 * and the helpers tap rows, use context menus and turn the started player intent back into a file
 * path. Delete runs through DeleteDialog as a separate activity whose result is handed back to the
 * list.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.MovieView;
import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MovieListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs before each test, so the media store always reflects that test's temporary folder.
	 */
	@Before
	public void store() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/**
	 * Creates an empty file, making parent folders as needed, and sets its modified time, which
	 * the date sorts use.
	 */
	private File file(String path, long time) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		f.setLastModified(time);
		return f;
	}

	/**
	 * list_view_mode picks the layout: "0" all videos, "1" folder buckets, "2" the file browser
	 * starting at lastpath.
	 */
	private ListView start(String mode, String lastFile) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list_view_mode", mode).putString("lastfile", lastFile)
				.putString("lastpath", tmp.getRoot().getAbsolutePath()).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		return ((MovieList) activity.mAdapter.getItem(MyAdapter.PAGE_LOCAL)).getListView();
	}

	/**
	 * Set by start() and used by played() and answer() to reach the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private static TextView row(ListView lv, int i) {
		return (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text);
	}

	/**
	 * The row texts formatted as a list, e.g. "[a, b]".
	 */
	private static String rows(ListView lv) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(row(lv, i).getText().toString());
		}
		return names.toString();
	}

	private static void tap(ListView lv, int i) {
		lv.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Opens row pos's context menu and picks the item of that order (1 Play, 2 Delete, 3 Details). */
	private static void menu(ListView lv, int pos, int order) {
		// Order counts from 1, so the dialog item clicked is order − 1.
		lv.showContextMenuForChild(lv.getChildAt(pos));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null,
				order - 1, 0);
		ShadowLooper.idleMainLooper();
	}

	/** The path of the store's video that the player was started on. */
	private String played() {
		// Checks that an ACTION_VIEW intent went to MovieView, then resolves its content URI to a
		// path through the store's _data column.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Cursor c = activity.getContentResolver().query(intent.getData(), new String[] { "_data" },
				null, null, null);
		assertTrue(c.moveToFirst());
		String path = c.getString(0);
		c.close();
		return path;
	}

	@Test
	public void playLastFileStartsTheFilePlayedSinceTheStart() throws Exception {
		file("Movies/a.mp4", 1000);
		File c = file("Movies/c.mkv", 2000);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("play_non_caption", true).commit();
		ListView lv = start("0", null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		// No lastfile yet, so the play-last item is hidden.
		assertFalse(menu.findItem(Menu.FIRST + 5).isVisible());

		tap(lv, 1);
		// Running the player on the tapped file stores lastfile; pause/resume lets MainActivity
		// see it.
		Robolectric.buildActivity(MovieView.class, shadowOf(activity).getNextStartedActivity()).setup();
		controller.pause().resume();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(Menu.FIRST + 5).isVisible());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
		assertEquals(c.getAbsolutePath(), played());
	}

	@Test
	public void everyVideoListedLastOneYellowTapPlaysScanningShowsTitle() throws Exception {
		file("Movies/b.mp4", 1000);
		File a = file("Movies/a.mkv", 2000);
		file("Movies/a.srt", 2000);
		file("Other/c.avi", 3000);
		file("note.txt", 3000);
		ListView lv = start("0", a.getAbsolutePath());

		// Videos from all folders, named without extension; a.srt and note.txt are left out. a.mkv
		// is the lastfile and is drawn in yellow.
		assertEquals("[a, b, c]", rows(lv));
		int yellow = activity.getResources().getColor(R.color.text_yellow);
		assertEquals(yellow, row(lv, 0).getCurrentTextColor());
		assertFalse(yellow == row(lv, 1).getCurrentTextColor());
		tap(lv, 2);
		assertEquals(new File(tmp.getRoot(), "Other/c.avi").getAbsolutePath(), played());

		// A scanner-started broadcast for the storage root shows the empty view with the scanning
		// title.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED,
				Uri.fromFile(tmp.getRoot())));
		ShadowLooper.idleMainLooper();
		View v = activity.findViewById(R.id.no_images);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(activity.getString(R.string.scanning_title),
				((TextView) v.findViewById(R.id.no_image_title)).getText().toString());
	}

	@Test
	public void fileBrowserOpensFoldersListsCaptionedFilmsAndScansOnAsk() throws Exception {
		file("Films/a.mp4", 1000);
		file("Films/a.SMI", 1000);
		file("Films/b.mp4", 1000);
		file(".secret/c.mp4", 1000);
		ListView lv = start("2", null);

		// The browser starts at lastpath with a ".." row; the hidden .secret folder is not listed.
		assertEquals("[.., Films]", rows(lv));
		tap(lv, 1);
		// Only a.mp4 is listed, because it has a caption (a.SMI in upper case also counts) and
		// b.mp4 has none.
		assertEquals("[.., a.mp4]", rows(lv));
		tap(lv, 1);
		assertEquals(new File(tmp.getRoot(), "Films/a.mp4").getAbsolutePath(), played());
		// ".." goes back to the parent folder.
		tap(lv, 0);
		assertEquals("[.., Films]", rows(lv));

		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the scan dialog broadcasts a scan request for the folder being shown.
		ask.getListView().performItemClick(null, 1, 1);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(tmp.getRoot().getAbsolutePath(), scan.getData().getPath());
	}

	@Test
	public void bucketRowsThenVideosShiftedByDotDotRow() throws Exception {
		file("beta/y.mp4", 1000);
		File z = file("beta/z.mp4", 2000);
		file("Alpha/x.mp4", 3000);
		ListView lv = start("1", null);

		// Bucket names sort ignoring case.
		assertEquals("[Alpha, beta]", rows(lv));
		tap(lv, 1);
		// Inside a bucket a ".." row comes first, so video rows are shifted by one: row 2 is
		// z.mp4.
		assertEquals("[.., y, z]", rows(lv));
		tap(lv, 2);
		assertEquals(z.getAbsolutePath(), played());
		// Details for row 1, y.mp4: the file name with extension, size 0 for the empty file, and
		// the date row shown.
		menu(lv, 1, 3);
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("y.mp4", ((TextView) details.findViewById(R.id.details_image_title))
				.getText().toString());
		assertEquals(Formatter.formatFileSize(activity, 0), ((TextView) details
				.findViewById(R.id.details_file_size_value)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.details_date_taken_row)
				.getVisibility());
		details.dismiss();
		tap(lv, 0);
		assertEquals("[Alpha, beta]", rows(lv));
	}

	@Test
	public void deleteCancelledOkOrFailed() throws Exception {
		File a = file("v/a.mp4", 1000);
		File cap = file("v/a.srt", 1000);
		File b = file("v/b.mp4", 2000);
		ListView lv = start("0", null);

		menu(lv, 0, 2);
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The delete request lists the video and its caption file.
		assertEquals(Arrays.asList(a.getAbsolutePath(), cap.getAbsolutePath()),
				Arrays.asList(asked.intent.getStringArrayExtra("extra_path")));
		assertEquals(Activity.RESULT_CANCELED, answer(asked, R.id.delete_cancel));
		assertTrue(a.exists());
		assertEquals("[a, b]", rows(lv));

		menu(lv, 0, 2);
		asked = shadowOf(activity).getNextStartedActivityForResult();
		// OK deletes both files, the list drops the row and the empty view stays hidden.
		assertEquals(Activity.RESULT_OK, answer(asked, R.id.delete_ok));
		assertFalse(a.exists() || cap.exists());
		assertEquals("[b]", rows(lv));
		assertEquals(View.GONE, activity.findViewById(R.id.no_images).getVisibility());

		menu(lv, 0, 2);
		asked = shadowOf(activity).getNextStartedActivityForResult();
		// b.mp4 is removed behind the dialog, so OK returns RESULT_FAILED. The row still
		// disappears, a toast reports the failure and the empty view shows the no-video text.
		b.delete();
		assertEquals(DeleteDialog.RESULT_FAILED, answer(asked, R.id.delete_ok));
		assertEquals("[]", rows(lv));
		assertEquals(activity.getString(R.string.inform_fail_delete_kitkat),
				ShadowToast.getTextOfLatestToast());
		View v = activity.findViewById(R.id.no_images);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(activity.getString(R.string.image_gallery_NoImageView_text),
				((TextView) v.findViewById(R.id.no_image_title)).getText().toString());
	}

	/**
	 * As Android does: the list pauses under DeleteDialog, which runs on the intent MovieList sent;
	 * a button is clicked, the answer comes back and the list resumes.
	 */
	private int answer(IntentForResult asked, int button) {
		// Pausing before the dialog and resuming after the result matches the order Android uses.
		// The result carries no data intent.
		controller.pause();
		DeleteDialog dialog = Robolectric.buildActivity(DeleteDialog.class, asked.intent).setup()
				.get();
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		int code = shadowOf(dialog).getResultCode();
		shadowOf(activity).receiveResult(asked.intent, code, null);
		controller.resume();
		// The idle lets the list reload after resume before its rows are read.
		ShadowLooper.idleMainLooper();
		return code;
	}

	@Test
	public void bucketsSortedByNameIgnoringCaseOrByDate() throws Exception {
		file("beta/1.mp4", 3000);
		file("Alpha/2.mp4", 2000);
		file("gamma/3.mp4", 1000);
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication()
				.getContentResolver();
		// Sorts 0–3 by name ascending and descending (case ignored), then by file date oldest and
		// newest first; e.g. gamma's file is 1000, Alpha's 2000 and beta's 3000.
		String[] expected = { "[Alpha, beta, gamma]", "[gamma, beta, Alpha]",
				"[gamma, Alpha, beta]", "[beta, Alpha, gamma]" };
		for (int sort = 0; sort < 4; sort++) {
			ArrayList<String> names = new ArrayList<String>();
			for (FolderItem item : ImageManager.getBucketIds(cr, Locale.US, sort)) {
				names.add(item.getValue());
				// Each bucket key must map back to its folder's absolute path.
				assertEquals(new File(tmp.getRoot(), item.getValue()).getAbsolutePath(),
						Util.getFolderFromBurketID(RuntimeEnvironment.getApplication(),
								item.getKey()));
			}
			assertEquals(expected[sort], names.toString());
		}
	}
}
