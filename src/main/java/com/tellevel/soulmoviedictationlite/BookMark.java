/*
 * Lists the bookmarks saved for one movie, each a playtime with a description, lets the user save
 * one at the current playtime, and returns a chosen bookmark's playtime as the activity result.
 * onCreate reads the movie id and playtime extras, then either builds a new adapter and starts an
 * async query or reuses the adapter kept across a configuration change. A finished query goes
 * through QueryHandler.onQueryComplete into init, which hands the cursor to the adapter's
 * changeCursor; that also stores it in mBookmarkCursor, the field the activity and adapter share.
 * A null cursor makes init schedule a retry through mReScanHandler one second later. mAdapterSent
 * stops onDestroy from closing a cursor already handed to the next instance.
 */
package com.tellevel.soulmoviedictationlite;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class BookMark extends ListActivity {
	/**
	 * Stays 0 when the starting intent has no "movie_id" extra; it filters both the query and
	 * saved bookmarks.
	 */
	private int mMovie_id;
	/**
	 * Playtime shown in the header and stored by the add button; 0 when no "playtime" extra is
	 * given.
	 */
	private int mCurrentTime;
	private BookmarkListAdapter mAdapter;
	private static String TAG = "BoorkMark"; 
	/**
	 * Written by BookmarkListAdapter.changeCursor and read by onListItemClick to map a row
	 * position to its playtime.
	 */
	private Cursor mBookmarkCursor;
	/**
	 * Set by onRetainNonConfigurationInstance; once true, onDestroy leaves the cursor open for the
	 * next instance.
	 */
	private boolean mAdapterSent;    
	/**
	 * Records whether a retry was still queued when the activity paused, so onResume can post it
	 * again.
	 */
	private boolean mRetryPaused;
    private EditText mDesc ;
    /**
     * The "_id" column is required by the cursor adapter; the adapter and onListItemClick look up
     * the other columns by name, not by these positions.
     */
    private static final String[] PROJECTION = new String[] { "_id", // 0
        "playtime", //1
        "desc"//2  
    };
    
    private TextView mPlayTime;
    private ImageButton mAddButton;
    private View.OnClickListener mAddClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	String desc = mDesc.getText().toString();
        	BookMark.addBookmark(getContentResolver(), mMovie_id, mCurrentTime, desc);
        }
    };
        
    /**
     * Retries the async query. init posts message 0 one second after a null cursor arrives;
     * onPause drops a pending retry and onResume posts it again.
     */
    private Handler mReScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAdapter != null) {
                getBookmarkCursor(mAdapter.getQueryHandler());
            }
        }
    };
    /**
     * Works as an upsert on the pair (movie_id, playtime): the row at that exact time is updated,
     * and only if none was changed is a new row inserted. For movie 7 at 65000 the filter is
     * "movie_id = 7 AND playtime = 65000", so saving twice at the same time replaces the
     * description. Returns true when the provider calls finish, false if one of the three caught
     * exceptions is thrown.
     */
    public static boolean addBookmark(ContentResolver cr, int movie_id, int time, String desc)
    {
    	boolean bRet = false;
    	String where = "movie_id" + " = " + movie_id +
    				   " AND " + "playtime" + " = " + time; 
    	ContentValues values = new ContentValues();
    	values.put("movie_id", movie_id);
    	values.put("playtime", time);
    	values.put("desc", desc);
    	try {
    		int count = cr.update(MovieProviderLite.BOOKMARK_URI, values, where, null);
    		// A count of zero means no bookmark exists yet at this movie and time.
    		if (count == 0)
    		{
    			cr.insert(MovieProviderLite.BOOKMARK_URI, values);
    		}
			bRet = true;
		} catch (SecurityException ex) {
		} catch (SQLiteException ex)
		{
		}catch (UnsupportedOperationException ex)
		{
		}
    	return bRet;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
	    Intent intent = getIntent();     

	    if (intent == null) {
	        finish();
	        return;
	    }
		
	    if (intent.hasExtra("movie_id")) {
	    	mMovie_id = intent.getIntExtra("movie_id", 0);	
	    }
	    if (intent.hasExtra("playtime")) {
	    	mCurrentTime= intent.getIntExtra("playtime", 0);	
	    }
	    mDesc = (EditText) findViewById(R.id.bookmark_desc);
	    mPlayTime = (TextView) findViewById(R.id.bookmark_playtime);
	    mPlayTime.setText(Utils.stringForTime(mCurrentTime));
	    mAddButton = (ImageButton) findViewById(R.id.bookmark_add);
	    mAddButton.setOnClickListener(mAddClickListener);
	    
        // if we're being restored from a previous state, then we don't need to do
        // anything special.  Otherwise, we need to start a query
        Object o = getLastNonConfigurationInstance();
        
        // The map comes from onRetainNonConfigurationInstance and holds the previous instance's
        // adapter under "mAdapter".
        if (o != null) {
            HashMap<String,Object> map = (HashMap<String,Object>)o;   
            mAdapter = (BookmarkListAdapter)map.get("mAdapter");
        }
        
        if (mAdapter == null) {
            // mBookmarkCursor is still null here, so the adapter starts empty and reads its column
            // indices later, when changeCursor receives the query result.
            mAdapter = new BookmarkListAdapter(
                    getApplication(),
                    this,
                    R.layout.bookmark_item,
                    mBookmarkCursor,
                    new String[] {},
                    new int[] {});  
            setListAdapter(mAdapter);
            getBookmarkCursor(mAdapter.getQueryHandler());
        } else {
            // Rebinds the kept adapter so changeCursor and onQueryComplete act on this instance
            // instead of the destroyed one.
            mAdapter.setActivity(this);
            getListView().setAdapter(mAdapter); 
            mBookmarkCursor = mAdapter.getCursor();
            if (mBookmarkCursor != null) {
                init(mBookmarkCursor);
            } else {
                getBookmarkCursor(mAdapter.getQueryHandler());
            }
        }
	}


    static class BookmarkListAdapter extends SimpleCursorAdapter {
        
        private BookMark mActivity = null;
        private AsyncQueryHandler mQueryHandler;

        private int mPlayTimeIdx;
        private int mDescIdx;
             
        BookmarkListAdapter(Context context, BookMark currentactivity,
                int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);

            mActivity = currentactivity;
            mQueryHandler = new QueryHandler(context.getContentResolver());
            
            // With a null cursor no indices are read here; changeCursor reads them when a real
            // cursor arrives.
            getColumnIndices(cursor);
        }
        
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
               	mPlayTimeIdx = cursor.getColumnIndexOrThrow("playtime");
               	mDescIdx = cursor.getColumnIndexOrThrow("desc");
            }
        }

        public void setActivity(BookMark newactivity) {
            mActivity = newactivity;
        }
        
        public AsyncQueryHandler getQueryHandler() {
            return mQueryHandler;
        }
        
        /**
         * Caches the two text views per row so bindView does not search the view tree again.
         */
        static class ViewHolder {
            TextView playtime;
            TextView bookmarkdesc;
        }

        
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ViewHolder vh = new ViewHolder();
        vh.playtime= (TextView) v.findViewById(R.id.bookmarktime);
        vh.bookmarkdesc = (TextView) v.findViewById(R.id.bookmarkdesc);            
        v.setTag(vh);
        return v;
    }
        
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) view.getTag();
        int playtime = cursor.getInt(mPlayTimeIdx);
        vh.playtime.setText(Utils.stringForTime(playtime));
        String desc = cursor.getString(mDescIdx);
        // The description is parsed as HTML, so markup in it shows formatted rather than as raw
        // tags.
        vh.bookmarkdesc.setText(Html.fromHtml(desc));
        }
                
    @Override
    public void changeCursor(Cursor cursor) {
        // Passing the same cursor again does nothing; otherwise the activity field and column
        // indices are refreshed before the base class swaps in the new cursor.
        if (cursor != mActivity.mBookmarkCursor) {
            mActivity.mBookmarkCursor = cursor;
            getColumnIndices(cursor);
            super.changeCursor(cursor);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null handler makes getBookmarkCursor run the query synchronously and return the
        // cursor.
        return mActivity.getBookmarkCursor(null);
    }
    
    class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver res) {
            super(res);
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A screen already left keeps no cursor: onDestroy may have run before it came.
            if (mActivity.isFinishing()) {
                if (cursor != null) cursor.close();
                return;
            }
            // init also copes with a null cursor by scheduling a retry.
            mActivity.init(cursor);
            
        }
    }
    }
    @Override
    protected void onDestroy() {
        // When the adapter was passed on, its cursor now belongs to the next instance and must
        // stay open.
        if (!mAdapterSent) {
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                c.close();
            }
        }
        super.onDestroy();

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        mAdapterSent = true;
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("mAdapter", mAdapter);
        return map;
    }
    
   /**
    * With a handler it starts query token 0 and returns null, the cursor arriving later in
    * onQueryComplete; with null it queries directly and returns the cursor. Rows are filtered by
    * movie id and sorted by ascending playtime, so for movie 7 the filter is "movie_id = 7".
    */
   private Cursor getBookmarkCursor(AsyncQueryHandler async) {
        Cursor ret = null;

        String order = "playtime" + " ASC ";

        // selection
        String where = "movie_id" + " = " + mMovie_id;

        if (async != null) {
            async.startQuery(0, null, MovieProviderLite.BOOKMARK_URI,
                    PROJECTION, where, null, order);
        } else {
            ret = getContentResolver().query(
                    MovieProviderLite.BOOKMARK_URI, PROJECTION, where,
                    null, order);
        }
        return ret;
    }
    
   @Override
    protected void onPause() {
        // Checked before the removal below, which would otherwise hide whether a retry was
        // pending.
        mRetryPaused = mReScanHandler.hasMessages(0);
        mReScanHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

   @Override
    protected void onResume() {
        super.onResume();
        // A retry dropped by onPause runs again.
        if (mRetryPaused) {
            mRetryPaused = false;
            mReScanHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

   @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	   if (mBookmarkCursor!= null)
	   {
		   // The list shows this same cursor, so the clicked position is also its row index.
		   mBookmarkCursor.moveToPosition(position);
		   
           int playtime = mBookmarkCursor.getInt(mBookmarkCursor
                   .getColumnIndexOrThrow("playtime"));
		   
		   Intent intent = new Intent();
		   intent.putExtra("playtime", playtime);
		   // The caller receives the chosen playtime in the "playtime" extra with RESULT_OK.
		   setResult(RESULT_OK, intent);
		   finish();
	   }
       

    }

public void init(Cursor c) {
	
    if (mAdapter == null) {
        return;
    }
    
    mAdapter.changeCursor(c); // also sets mBookmarkCursor
	
    // Still null after changeCursor means the query returned no cursor; message 0 re-queries
    // asynchronously after 1000 ms.
    if (mBookmarkCursor == null) {
        mReScanHandler.sendEmptyMessageDelayed(0, 1000);
    }

}

}
