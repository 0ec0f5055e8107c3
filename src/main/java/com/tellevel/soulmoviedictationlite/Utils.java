/*
 * Static helpers for a video dictation app. They keep int settings in a private preference file,
 * open an error screen, format playback times, convert dp to pixels and look a word up in a
 * dictionary app or a web page. The wordbook methods work on rows keyed by word text through the
 * content provider at MovieProviderLite.WORDS_URI: each queries the row, derives a new count or
 * level, then updates or inserts. They log SecurityException, SQLiteException and
 * UnsupportedOperationException instead of throwing them. launchVideoView opens MovieView at a
 * start position, using a media store content URI when the file is indexed and a file URI
 * otherwise.
 */
package com.tellevel.soulmoviedictationlite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.zaldeno.movielist.ErrorDialog;

import java.io.File;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class Utils {
	/**
	 * Intent extra keys for the dictionary search; showDictionary sends only EXTRA_QUERY,
	 * EXTRA_FULLSCREEN and EXTRA_GRAVITY.
	 */
	public static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
    public static final String EXTRA_GRAVITY = "EXTRA_GRAVITY";
    public static final String EXTRA_HEIGHT = "EXTRA_HEIGHT";
    public static final String EXTRA_MARGIN_BOTTOM = "EXTRA_MARGIN_BOTTOM";
    public static final String EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";
    public static final String EXTRA_MARGIN_RIGHT = "EXTRA_MARGIN_RIGHT";
    public static final String EXTRA_MARGIN_TOP = "EXTRA_MARGIN_TOP";
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    public static final String EXTRA_WIDTH = "EXTRA_WIDTH";
    /**
     * Action used in colordict mode; showDictionary first checks through isIntentAvailable that
     * some activity handles it.
     */
    public static final String SEARCH_ACTION = "colordict.intent.action.SEARCH";


    private static final String TAG = Utils.class.getSimpleName();
    
    /**
     * Reads from the same named private file that setIntPref writes, not from the default
     * preferences that showDictionary uses; returns def when name is absent.
     */
    static int getIntPref(Context context, String name, int def) {
    	SharedPreferences prefs = context.getSharedPreferences("com.tellevel.soulmoviepro", Context.MODE_PRIVATE);
    	return prefs.getInt(name, def);
    }
    
    
    static void setIntPref(Context context, String name, int value) {
    	SharedPreferences prefs = context.getSharedPreferences("com.tellevel.soulmoviepro", Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        // commit writes synchronously, so a later getIntPref call sees the new value.
        ed.commit();
    }
    
	/**
	 * Does nothing if activity or msg is null; otherwise passes msg to ErrorDialog under
	 * "description" and finishes the caller so the user cannot return to it.
	 */
	public static void errorCopyRight(Activity activity, String msg) {
    	if (activity == null) return;
    	if (msg == null) return;
		Bundle b = new Bundle();
    	b.putString("description", msg);
 	    Intent intent = new Intent();
 	    intent.setClass(activity, ErrorDialog.class);
 	    intent.putExtras(b);
 	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 	    activity.startActivity(intent);
 	    activity.finish();
    }
    
	/**
	 * Seconds are truncated and hours are not wrapped: 3725999 ms gives 3725 s and prints
	 * "1:02:05", 65000 ms prints "01:05", and 90000000 ms prints "25:00:00".
	 */
	public static String stringForTime(int timeMs) {
		StringBuilder mFormatBuilder;
		Formatter mFormatter;
		mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : mFormatter.format("%02d:%02d", minutes,
				seconds).toString();
	}
	
	/**
	 * Scales by the display density, so 10 dip on a screen with density 2.0 returns 20.0f.
	 */
	public static float convertDipToPixel(Context context, float dip) {
		return  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity could launch for this intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	/**
	 * Returns false for a null or empty word, or when no colordict handler exists (a toast is
	 * shown); returns true once an activity is started.
	 */
	public static boolean showDictionary(Context context, String word) {
		if (word == null) return false;
		if (word.length() == 0) return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The setting is either "colordict", matched case-insensitively, or a URL prefix that the
    	// word is appended to.
    	String curDicPref = prefs.getString("dictionarymode", "http://m.endic.naver.com/search.nhn?query=");
		if (curDicPref.compareToIgnoreCase("colordict") == 0) {
	        Intent intent = new Intent(SEARCH_ACTION);
	        if (!Utils.isIntentAvailable(context, intent)) {
	            Toast.makeText(context, R.string.error_colordict_dictionary, Toast.LENGTH_SHORT).show();
	        	return false;
	        }
	        intent.putExtra(EXTRA_QUERY, word);
	        intent.putExtra(EXTRA_FULLSCREEN, false);
	        intent.putExtra(EXTRA_GRAVITY, Gravity.BOTTOM);
	        context.startActivity(intent);
		} else {
	    	// The stored prefix is decoded and the word encoded before appending, so "take off" is
	    	// added as "take%20off".
	    	curDicPref = Uri.decode(curDicPref) + Uri.encode(word); 
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(curDicPref));
	    	context.startActivity(intent);
		}
		return true;
	}
	
	/**
	 * Adds the word or refreshes it. A missing row leaves viewcount at 0, which chooses the insert
	 * branch.
	 */
	public static void AddWordToWordbook(Context context, int movie_id, String word, String desc, long pos) {
		Log.i(TAG, "AddWordToWordbook(" + word + "," + pos + ")");
		Log.i(TAG, "mMovie_ID = " + movie_id);
		int viewcount = 0;
		try {
			String where = "word = ?";
			String [] wherearg = {word};
			String [] projection = {"viewcount"};
			Cursor cr = context.getContentResolver().query(MovieProviderLite.WORDS_URI, projection, where, wherearg, null);
			if (cr != null) {
				if (cr.moveToFirst()) {
					viewcount = cr.getInt(0);
				}
				cr.close();				
			}
			Date now = new Date();
			if (viewcount == 0) {
				ContentValues values = new ContentValues();
				values.put("word", word);
				values.put("desc", desc);
				values.put("viewcount", 1);
				values.put("important", 0);
		        // movie_id and playtime are stored as strings, and modifid as epoch milliseconds.
		        values.put("movie_id", Integer.toString(movie_id));
		        values.put("playtime", Long.toString(pos));
		        values.put("modifid", now.getTime());
				context.getContentResolver().insert(MovieProviderLite.WORDS_URI, values);
			} else {
				ContentValues updateValues = new ContentValues();
      	        updateValues.put("desc", desc);
				updateValues.put("movie_id", Integer.toString(movie_id));
				updateValues.put("playtime", Long.toString(pos));
				updateValues.put("modifid", now.getTime());
				// The stored description, movie and position are overwritten with the latest ones
				// and the count goes up by one, e.g. 3 becomes "4".
				updateValues.put("viewcount", Integer.toString(viewcount + 1));
				context.getContentResolver().update(MovieProviderLite.WORDS_URI, updateValues, where, wherearg);
			}
		} catch (SecurityException ex) {
			Log.e(TAG, ex.toString());
		} catch (SQLiteException e) {
			Log.e(TAG, e.toString());
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Increments viewcount for the word. When no row matches, an update to "1" is still issued but
	 * changes nothing.
	 */
	public static void updateWordToWordbook(Context context, String word) {
		try {
			String where = "word = ?";
			String [] wherearg = {word};
			String [] projection = {"viewcount"};
			Cursor cr = context.getContentResolver().query(MovieProviderLite.WORDS_URI, projection, where, wherearg, null);
			if (cr != null) {
				int viewcount = 0;
				if (cr.moveToFirst()) {
					viewcount = cr.getInt(0);
				}
				cr.close();				
			
				ContentValues updateValues = new ContentValues();
				updateValues.put("viewcount", Integer.toString(viewcount + 1));
				context.getContentResolver().update(MovieProviderLite.WORDS_URI, updateValues, where, wherearg);
			}
		} catch (SecurityException ex) {
			Log.e(TAG, ex.toString());
		} catch (SQLiteException e) {
			Log.e(TAG, e.toString());
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Moves importance one step within 0 to 2: raising from 2 stays 2, lowering from 0 stays 0,
	 * and a missing row is treated as 0.
	 */
	public static void updateWordImportant(Context context, String word, boolean bUp) {
		try {
			String where = "word = ?";
			String [] wherearg = {word};
			String [] projection = {"important"};
			Cursor cr = context.getContentResolver().query(MovieProviderLite.WORDS_URI, projection, where, wherearg, null);
			if (cr != null) {
				int value = 0;
				if (cr.moveToFirst()) {
					value = cr.getInt(0);
				}
				cr.close();				
				if (bUp) {
					if (value < 2) value++;
				} else {
					if (value > 0) value--;
				}
				ContentValues updateValues = new ContentValues();
				updateValues.put("important", Integer.toString(value));
				context.getContentResolver().update(MovieProviderLite.WORDS_URI, updateValues, where, wherearg);
			}
		} catch (SecurityException ex) {
			Log.e(TAG, ex.toString());
		} catch (SQLiteException e) {
			Log.e(TAG, e.toString());
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.toString());
		}
	}

	public static void deleteWord(Context context, String word) {
		try {
			String where = "word = ?";
			String [] wherearg = {word};
			// Removes every row whose word matches exactly.
			context.getContentResolver().delete(MovieProviderLite.WORDS_URI, where, wherearg);
		} catch (SecurityException ex) {
			Log.e(TAG, ex.toString());
		} catch (SQLiteException e) {
			Log.e(TAG, e.toString());
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Returns at once for a null file. The absolute path is matched against the DATA column of
	 * external video media to find an _ID.
	 */
	public static void launchVideoView(Context context, File file, long pos) {
		Uri uri;
		if (file == null) return;
        uri = Uri.parse("content://media/external/video/media");
    	Cursor cur    = null; 
    	String [] columns = { BaseColumns._ID };      
    	String where = MediaStore.Video.Media.DATA + " = ?";
    	String [] wherearg = {file.getAbsolutePath()};
    	cur = context.getContentResolver().query(uri, columns, where, wherearg, null);
    	if (cur != null && cur.moveToFirst()) {
    		int id = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
    		uri = Uri.parse("content://media/external/video/media/" + id);
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, MovieView.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("startpos", pos);
    		try {
    			context.startActivity(intent);
    		} catch (Exception ex) {
        	}
    	} else {
			// When the file is not indexed or the query gives no cursor, the raw path is opened as
			// a file URI with the same extras and flags.
			uri = Uri.parse("file://" + file.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, MovieView.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("startpos", pos);
    		try {
    			context.startActivity(intent);
    		} catch (Exception ex) {
    		}
    	}
    	// The cursor is closed after either branch; it stays null only when the query returned
    	// none.
    	if (cur != null)
    		cur.close();
	}
}
