/*
 * Serves four SQLite tables (movieinfo, score, bookmark, words) from one database through content
 * URIs. URI_MATCHER turns each URI into a table code, where the "/#" form targets a single row.
 * onCreate opens the database once into db, and query, insert, delete and update all run on that
 * shared handle. Every write notifies observers of the URI it was given, so cursors registered in
 * query can refresh. Score rows are addressed by play date instead of by _id.
 */
package com.tellevel.soulmoviedictationlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MovieProviderLite extends ContentProvider {

    /**
     * DatabaseHelper calls this and getDbVersion from its constructor, which is why they are
     * instance methods on the outer class.
     */
    public String getDbName(){
        return DATABASE_NAME;
    }
    
    public int getDbVersion()
    {
        return DB_VERSION;
    }
    
    /**
     * A movieinfo row needs fullpath and lastpos, both NOT NULL; title may be null.
     */
    public static final class MovieInfo implements BaseColumns {
        
        public static final String FULLPATH = "fullpath";        
        public static final String TITLE    = "title";
        public static final String LASTPOS  = "lastpos";
    }

    /**
     * The table holds one row per play date, because playdate is UNIQUE.
     */
    public static final class Score implements BaseColumns {
        public static final String CORRECT = "correct";
        public static final String WRONG = "wrong";
        
        public static final String PLAYDATE = "playdate";
        
        public static final String DEFAULT_SORT_ORDER = PLAYDATE;
    }


    /**
     * movie_id and playtime share one index, and both are required.
     */
    public static final class MovieBookmark implements BaseColumns {
        
        public static final String MOVIE_ID = "movie_id";
        
        public static final String PLAYTIME = "playtime";
        
        public static final String DESC    = "desc";        
    }
    
    /**
     * A word may appear only once, because word is UNIQUE; movie_id and playtime may be null.
     */
    public static final class Words implements BaseColumns {
        
        public static final String WORD         = "word";
        
        public static final String DESC         = "desc";
        public static final String VIEWCOUNT    = "viewcount";
        
        public static final String IMPORTANT    = "important";
        /**
         * The column is named by this string as it stands, and CREATE TABLE uses the same
         * constant. Callers must pass MODIFIED rather than a typed name.
         */
        public static final String MODIFIED    = "modifid";

        public static final String MOVIE_ID    = "movie_id";
        public static final String PLAYTIME    = "playtime";

    }    
    /**
     * The authority is this name plus ".MovieProviderLite", in both the matcher and the public
     * URIs, so they must change together.
     */
    public static final String PackageName              = "com.tellevel.soulmoviedictationlite";
    
    private static final String TAG = "MovieProvider";
    private static final String DATABASE_NAME = "moviedb.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created with a lower
     * number.
     */
    private static final int DB_VERSION = 7;

    /**
     * Codes come in pairs: the odd code is the whole table and the even code is a single row.
     */
    private static final int MOVIEINFO = 1;
    private static final int MOVIEINFO_ID = 2;

    private static final int SCORE = 3;
    private static final int SCORE_ID = 4;

    private static final int MOVIEBOOKMARK = 5;
    private static final int MOVIEBOOKMARK_ID = 6;


    private static final int WORDS = 7;
    private static final int WORDS_ID = 8;

    /**
     * Unmatched URIs get NO_MATCH and hit no case: getType and insert return null, and delete and
     * update return 0.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only an all-digit segment, so item URIs carry a number. A score play date
        // must therefore be digits to match score/#.
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "movieinfo", MOVIEINFO);
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "movieinfo/#", MOVIEINFO_ID);

        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "score", SCORE);
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "score/#", SCORE_ID);
        
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "bookmark", MOVIEBOOKMARK);
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "bookmark/#", MOVIEBOOKMARK_ID);
        
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "words", WORDS);
        URI_MATCHER.addURI(PackageName + ".MovieProviderLite", "words/#", WORDS_ID);

    }

    /**
     * Score._ID is BaseColumns._ID, which all four column classes share, so this one name serves
     * the movieinfo, bookmark and words row filters.
     */
    private String getIdColumnName() {
        return Score._ID;
    }
    public static final Uri CONTENT_URI = Uri.parse("content://" + PackageName + ".MovieProviderLite/movieinfo");
    public static final Uri SCORE_URI = Uri.parse("content://" + PackageName + ".MovieProviderLite/score");
    public static final Uri BOOKMARK_URI = Uri.parse("content://" + PackageName + ".MovieProviderLite/bookmark");
    public static final Uri WORDS_URI = Uri.parse("content://" + PackageName + ".MovieProviderLite/words");


    /**
     * Maps each score column name to itself, the form a projection map takes.
     */
    private static HashMap<String, String> SCORE_LIST_PROJECTION;
    static {

        SCORE_LIST_PROJECTION = new HashMap<String, String>();
        SCORE_LIST_PROJECTION.put(Score._ID, Score._ID);
        SCORE_LIST_PROJECTION.put(Score.PLAYDATE, Score.PLAYDATE);
        SCORE_LIST_PROJECTION.put(Score.CORRECT, Score.CORRECT);
        SCORE_LIST_PROJECTION.put(Score.WRONG, Score.WRONG);

    }

    private HashMap<String, String> getDefaultProjection() {
        return SCORE_LIST_PROJECTION;
    }

    /**
     * Opened in onCreate and shared by every query and write.
     */
    private SQLiteDatabase db;

    /**
     * Declared as an inner class so the constructor can reach getDbName and getDbVersion.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, getDbName(), null, getDbVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // onUpgrade also runs this method, so each table is created only if sqlite_master
            // shows it missing, and surviving tables keep their rows. A table's indexes are
            // created only together with that table.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='movieinfo'", null);
            try {
                if(c.getCount() == 0) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + "movieinfo"
                               + " (" + MovieInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                               + " " + MovieInfo.FULLPATH + " TEXT NOT NULL,"
                               + " " + MovieInfo.TITLE + " TEXT,"
                               + " " + MovieInfo.LASTPOS + " INTEGER NOT NULL"
                            + ");");
                    
                }
            } finally {
                c.close();
            }

            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='score'", null);
            try {
                if(c.getCount() == 0) {
                    // UNIQUE on playdate makes a second insert for the same date fail, so insert
                    // then returns null.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + "score"
                               + " (" + Score._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                               + " " + Score.PLAYDATE + " CHAR(8) NOT NULL UNIQUE,"
                               + Score.CORRECT + " INTEGER NOT NULL,"
                               + Score.WRONG + " INTEGER NOT NULL"
                            + ");");
                }
            } finally {
                c.close();
            }

            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='bookmark'", null);
            try {
                if(c.getCount() == 0) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + "bookmark"
                               + " (" + MovieBookmark._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                               + " " + MovieBookmark.MOVIE_ID + " INTEGER NOT NULL,"
                               + " " + MovieBookmark.PLAYTIME + " INTEGER NOT NULL,"
                               + " " + MovieBookmark.DESC + " TEXT"
                            + ");");

                    // Supports looking up a movie's bookmarks in playtime order.
                    db.execSQL("CREATE INDEX IF NOT EXISTS bookmark_index on " + "bookmark" + "("
                            + MovieBookmark.MOVIE_ID + ", " 
                            + MovieBookmark.PLAYTIME
                            + ");");  
                }
            } finally {
                c.close();
            }

            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='words'", null);
            try {
                if(c.getCount() == 0) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + "words"
                               + " (" + Words._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                               + " " + Words.WORD         + " TEXT UNIQUE NOT NULL,"
                               + " " + Words.DESC         + " TEXT,"
                               + " " + Words.VIEWCOUNT    + " INTEGER NOT NULL,"
                               + " " + Words.IMPORTANT    + " INTEGER NOT NULL,"
                               + " " + Words.MODIFIED     + " INTEGER NOT NULL,"
                               + " " + Words.MOVIE_ID       + " INTEGER,"
                               + " " + Words.PLAYTIME       + " INTEGER "
                            + ");");

                    db.execSQL("CREATE INDEX IF NOT EXISTS " + "words_viewcount_index on " + "words" + "("
                            + Words.VIEWCOUNT
                            + ");");  


                    db.execSQL("CREATE INDEX IF NOT EXISTS " + "words_important_index on " + "words" + "("
                            + Words.IMPORTANT
                            + ");");  
                }
            } finally {
                c.close();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "onUpgrade (" + oldVersion + ", " + newVersion + ")");

            // From version 6 only score is dropped, and onCreate rebuilds it empty while the other
            // tables keep their data. From version 4 or lower every table goes.
            if (oldVersion < 7){
                db.execSQL("DROP TABLE IF EXISTS " + "score");
            }

            if (oldVersion < 5){

                // Indexes are dropped before their tables.
                db.execSQL("DROP INDEX IF EXISTS words_important_index");
                db.execSQL("DROP INDEX IF EXISTS words_viewcount_index");
                db.execSQL("DROP TABLE IF EXISTS " + "words");


                db.execSQL("DROP INDEX IF EXISTS " + "bookmark_index");
                db.execSQL("DROP TABLE IF EXISTS " + "bookmark");

                db.execSQL("DROP TABLE IF EXISTS " + "score");

                db.execSQL("DROP TABLE IF EXISTS " + "movieinfo");
                
            }
            // Rebuilds whatever the drops above removed, using the existence checks in onCreate.
            onCreate(db);
        }

    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // This may run the helper's onCreate or onUpgrade first, if the file is new or its version
        // is older than DB_VERSION.
        db = dbHelper.getWritableDatabase();
        return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each case picks a table. On collection and item URIs (except score ones), any value of
        // the "distinct" query parameter turns on SELECT DISTINCT.
        final int match = URI_MATCHER.match(uri);
        String orderBy;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (match) {
        	case MOVIEINFO_ID:
        	    qb.setTables("movieinfo");
        	    if (uri.getQueryParameter("distinct") != null) {
	            	qb.setDistinct(true);
	            }
        	    // The segment matched "#", so it is all digits and can go straight into the WHERE;
        	    // for example, .../movieinfo/12 adds "_id = 12".
        	    qb.appendWhere(MovieInfo._ID + " = " + uri.getPathSegments().get(1)); 
        		break;
        	case MOVIEINFO:
        	    qb.setTables("movieinfo");
        	    if (uri.getQueryParameter("distinct") != null) {
	            	qb.setDistinct(true);
	            }
             	break;

            case MOVIEBOOKMARK_ID:
                qb.setTables("bookmark");
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                qb.appendWhere(MovieBookmark._ID + " = " + uri.getPathSegments().get(1)); 
                break;
            case MOVIEBOOKMARK:
                qb.setTables("bookmark");
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;

            case SCORE_ID:
                qb.setTables("score");
                // A score item filters on playdate as a quoted string, not on _id.
                qb.appendWhere(Score.PLAYDATE + " = '" + uri.getPathSegments().get(1) + "'"); 
                break;
            case SCORE:                
                qb.setTables("score");
                // Score collection queries look for a "score" parameter rather than "distinct".
                if (uri.getQueryParameter("score") != null) {
                    qb.setDistinct(true);
                }
                break;

            case WORDS_ID:
                qb.setTables("words");
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                qb.appendWhere(Words._ID + " = " + uri.getPathSegments().get(1)); 
                break;
            case WORDS:
            	qb.setTables("words");
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
            	break;
        }
        
        // An empty or null sortOrder leaves the order to SQLite; Score.DEFAULT_SORT_ORDER is not
        // applied here.
        orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
        
        // A null projection returns all columns, and grouping is never applied.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            // Lets the cursor refresh when insert, delete or update calls notifyChange for this URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }
    
    @Override
    public String getType(Uri uri) {
        // Item URIs get a vnd.android.cursor.item type and collection URIs a
        // vnd.android.cursor.dir type; anything unmatched returns null.
        final int match = URI_MATCHER.match(uri);
        String contentType = null;
        switch (match) {
            case MOVIEINFO_ID:
                contentType = "vnd.android.cursor.item/vnd.bolero.movieinfo";
                break;
            case MOVIEINFO:
                contentType = "vnd.android.cursor.dir/vnd.bolero.movieinfo";
                break;                
                
		    case SCORE_ID:
	            contentType = "vnd.android.cursor.item/vnd.bolero.moviescore";
	            break;
	            
	        case SCORE:
	            contentType = "vnd.android.cursor.dir/vnd.bolero.moviescore";
	            break;
	            
            case MOVIEBOOKMARK_ID:
                contentType = "vnd.android.cursor.item/vnd.bolero.bookmark";
                break;
            case MOVIEBOOKMARK:
                contentType = "vnd.android.cursor.dir/vnd.bolero.bookmark";                
                break;                

            case WORDS_ID:
                contentType = "vnd.android.cursor.item/vnd.bolero.words";
                break;
            case WORDS:
                contentType = "vnd.android.cursor.dir/vnd.bolero.words";                
                break;                
           
        }
        return contentType;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only collection URIs have a case; an item URI inserts nothing and returns null, yet
        // still sends the change notice below.
        final int match = URI_MATCHER.match(uri);
        Uri newUri = null;
        long rowID;
        
        /* Make a copy of the ContentValues */
        ContentValues values;
        if (initialValues != null) {
        	values = new ContentValues(initialValues);
        }
        else {
        	values = new ContentValues();
        }
        Log.i(TAG, "values = " + values.toString());
        switch (match) {
        	case MOVIEINFO:
	            rowID = db.insert("movieinfo", null, values);
	            // db.insert returns -1 on failure, such as a NOT NULL or UNIQUE violation, and
	            // then null is returned. On success, row 5 of movieinfo gives .../movieinfo/5.
	            if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
	            }
        		break;
			case SCORE:
			    rowID = db.insert("score", null, values);
			    if (rowID > 0) {
			        // Score item URIs read their segment as a play date, so the date is appended.
			        newUri = Uri.withAppendedPath(uri, values.getAsString(Score.PLAYDATE));
			    }
			    break;

            case MOVIEBOOKMARK:
                rowID = db.insert("bookmark", null, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case WORDS:
                rowID = db.insert("words", null, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
        }
        // As in delete and update, observers are notified even when nothing was inserted.
        getContext().getContentResolver().notifyChange(uri, null);

        return newUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        final int match = URI_MATCHER.match(uri);
        long rowId = 0;
        String segment = "";
        Log.i(TAG, "delete( " + uri.toString() + ", " + where + ")");
        // On item URIs the row filter is joined to the caller's where, which is wrapped in
        // parentheses. For example, words/3 with "important=1" becomes "_id=3 AND (important=1)".
        switch (match) {
        	case MOVIEINFO_ID:
	            segment = uri.getPathSegments().get(1);
	            // A digit string too large for a long makes parseLong throw NumberFormatException
	            // before anything is deleted.
	            rowId = Long.parseLong(segment);
	        
	            count = db.delete("movieinfo", getIdColumnName() + "=" + segment
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        		break;
        	case MOVIEINFO:
        	    // A null where on a collection URI deletes every row of the table.
        	    count = db.delete("movieinfo", where, whereArgs);
            	break;
            
            case SCORE_ID:
                segment = uri.getPathSegments().get(1);
                Log.i(TAG, "delete( segment : " + segment +  ")");
                // The play date is compared as a quoted string; the extra space before AND does
                // not change the SQL.
                count = db.delete("score", Score.PLAYDATE + "='" + segment + "' "
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case SCORE:
                count = db.delete("score", where, whereArgs);
                break;
   
            case MOVIEBOOKMARK_ID:
                segment = uri.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
                Log.i(TAG, "delete( segment : " + segment + ", rowId : " + rowId + ")");
                count = db.delete("bookmark", getIdColumnName() + "=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case MOVIEBOOKMARK:
                count = db.delete("bookmark", where, whereArgs);
                break;
                
            case WORDS_ID:
                segment = uri.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
            
                count = db.delete("words", getIdColumnName() + "=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case WORDS: 
                count = db.delete("words", where, whereArgs);
                break;

        }
        // Observers are notified even when count is 0 or the URI matched nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String segment;
        int count = 0;
        final int match = URI_MATCHER.match(uri);
        switch (match) {
        	case MOVIEINFO:
        	    // A null where on a collection URI updates every row of the table.
        	    count = db.update("movieinfo", values, where, whereArgs);
            	break;
        	case MOVIEINFO_ID:
        	    segment = uri.getPathSegments().get(1);
                count = db.update("movieinfo", values, getIdColumnName() + "=" + segment
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;
            
            case SCORE:
                count = db.update("score", values, where, whereArgs);
                break;
            case SCORE_ID:
                segment = uri.getPathSegments().get(1);
                // Because playdate is UNIQUE, changing it to a date that already exists makes the
                // update fail.
                count = db.update("score", values, Score.PLAYDATE + "='" + segment + "' "
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case MOVIEBOOKMARK:
                count = db.update("bookmark", values, where, whereArgs);
                break;
            case MOVIEBOOKMARK_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update("bookmark", values, getIdColumnName() + "=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case WORDS:
                count = db.update("words", values, where, whereArgs);
                break;
            case WORDS_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update("words", values, getIdColumnName() + "=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

        }
        
        // Observers of this URI are told to requery, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
        
    }    
}
