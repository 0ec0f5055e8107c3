/*
 * Shows the app's settings screen and keeps each preference summary in step with its stored value,
 * and also holds the key names, defaults and mode numbers other classes read. onResume writes
 * every summary from the stored values and then registers as the change listener;
 * onSharedPreferenceChanged refreshes only the changed key, and onPause unregisters. Most list
 * summaries come from a case-insensitive search of the stored value in a values array, showing the
 * title at the same index. Clicks on the version row open the update notice through ShowUpdate,
 * and the score-reset row sends a reset broadcast.
 */
package com.tellevel.soulmoviedictationlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.tellevel.ui.SeekBarPreference;
import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;

public class EditPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener{

	private static final String TAG = "EditPreferences";
	
	public static final String DEFAULT_DICTIONARY_URL = "http://m.endic.naver.com/search.nhn?query=";
	/**
	 * Stored as a string because the caption size is read with getString.
	 */
	public static final String DEFATULT_CPATION_SIZE = "16";
	public static final String CAPTION_ALL = "ALL";
	public static final int CAPTION_SIZE_MIN =14;
	public static final  int CAPTION_SIZE_MAX = 40;
	public static final String DEFAULT_DIFFICULTY = "0";
	public static final String KEY_CPATION_SIZE = "caption_size";
	public static final String KEY_CPATION_SHOW = "caption_show";
	public static final String KEY_LAST_PLAY_FILE = "lastfile";
	public static final String KEY_NO_WORD_SPACING="nowordspacing";
	public static final String KEY_BURKET_ID = "burketid";
	public static final String KEY_LAST_PATH = "lastpath";
	public static final String KEY_LIST_SORT="list_sort";
	public static final String KEY_CPATION_LANG="caption_lang";
	public static final String KEY_DICTIONARY_MODE="dictionarymode";
	public static final String KEY_DIFFICULTY = "difficulty";
	public static final String KEY_FROM = "call_from";
	public static final String KEY_DELAY_PLAY = "delay_play";
	public static final String KEY_SKIP_AFTER_PLAY = "skip_after_ntimes";
	public static final String KEY_CPATION_ENCODE = "caption_encode";
	public static final String KEY_APP_VERSION = "package_version";
	public static final String KEY_ASK_RESUME = "ask_resume";
	public static final String KEY_RESET_TODAY_SCORE = "reset_today_score";
	public static final String KEY_SK_ARM = "sk_arm";
	public static final String KEY_PLAY_ON_LOCK = "play_on_lock";
	public static final String KEY_VIEW_MODE = "list_view_mode";
	public static final String KEY_SHOW_HIDDEN = "show_hidden";
	public static final String KEY_RANDOM_MOVE = "random_next";
	public static final String KEY_PLAY_NON_CAPTION = "play_non_caption";
	
	private ListPreference mCaptionEncode;
	private ListPreference mCaptionLang;
	private SeekBarPreference mCaptionSize;
	private ListPreference mDicMode;
	private ListPreference mDifficulty;
	private ListPreference mDelayPlay;
	private ListPreference mSkipAfterPlay;
	private ListPreference mAskResumeMode;
	private ListPreference mListViewMode;
	private Preference mAppVersion;
	private Preference mResetScore;
	private CheckBoxPreference mShowHidden;
	private CheckBoxPreference mPlayNonCaption;
	
	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_MIDDLE = 1;
	public static final int DIFFICULTY_HARD = 2;
	public static final int DIFFICULTY_NONE = 3;

	/**
	 * Parsed from the list_view_mode value and used both as an index into view_mode_titles and to
	 * decide whether the show-hidden checkbox is enabled.
	 */
	public static final int LIST_MODE_DB = 0;
	public static final int LIST_MODE_FLAT_FOLDER = 1;
	public static final int LIST_MODE_FOLDER = 2;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the key is not in the loaded XML; several of the update
        // methods check these fields for null before use.
        mCaptionSize = (SeekBarPreference) getPreferenceScreen().findPreference(KEY_CPATION_SIZE);
        mDicMode = (ListPreference) getPreferenceScreen().findPreference(KEY_DICTIONARY_MODE);
        mCaptionLang = (ListPreference) getPreferenceScreen().findPreference(KEY_CPATION_LANG);
        mCaptionEncode = (ListPreference) getPreferenceScreen().findPreference(KEY_CPATION_ENCODE);
        mDifficulty = (ListPreference) getPreferenceScreen().findPreference(KEY_DIFFICULTY);
        mDelayPlay = (ListPreference) getPreferenceScreen().findPreference(KEY_DELAY_PLAY);
        mSkipAfterPlay = (ListPreference) getPreferenceScreen().findPreference(KEY_SKIP_AFTER_PLAY);
        mAskResumeMode = (ListPreference) getPreferenceScreen().findPreference(KEY_ASK_RESUME);
        
		mAppVersion = getPreferenceScreen().findPreference(KEY_APP_VERSION);
		// The version and score-reset rows send their clicks to onPreferenceClick.
		mAppVersion.setOnPreferenceClickListener(this);

		mResetScore = getPreferenceScreen().findPreference(KEY_RESET_TODAY_SCORE);
		mResetScore.setOnPreferenceClickListener(this);

		mListViewMode = (ListPreference) getPreferenceScreen().findPreference(KEY_VIEW_MODE);
		mShowHidden = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SHOW_HIDDEN);
		mPlayNonCaption = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_PLAY_NON_CAPTION);

		Intent intent = getIntent();
		
		String fromActivity = intent.getStringExtra(KEY_FROM);
		
		// Caption encoding is editable only when call_from matches MainActivity.TAG, ignoring case.
		if ( fromActivity != null &&
			fromActivity.compareToIgnoreCase(MainActivity.TAG) ==0)
		{
			mCaptionEncode.setEnabled(true);
		}
		else
			mCaptionEncode.setEnabled(false);
		
		// Caption language list
		Bundle extras = intent.getExtras();
		// The passed string array serves as both the shown entries and the stored values; the list
		// stays disabled when the extra is absent or null.
		if ( extras != null && extras.containsKey(KEY_CPATION_LANG)) {
			String[] classes = extras.getStringArray(KEY_CPATION_LANG);
			if (classes != null) {
				mCaptionLang.setEnabled(true);
				mCaptionLang.setEntries(classes);
				mCaptionLang.setEntryValues(classes);
			}
			else
				mCaptionLang.setEnabled(false);
		}
		else
			mCaptionLang.setEnabled(false);
			
		getVersion();
	}


	private void getVersion()
	{
		PackageManager pm=getBaseContext().getPackageManager();
		try
		{
			// Shows the package versionName as the summary; a missing package only prints its
			// stack trace.
			setStringSummary(KEY_APP_VERSION, pm.getPackageInfo(getBaseContext().getPackageName(), 0).versionName);
		}catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		if (prefs != null)
		{
			String desc = prefs.getString(KEY_CPATION_SIZE, DEFATULT_CPATION_SIZE);
			updateCaptionSize(desc);
			
			if ( mCaptionLang != null)
			{
				// With nothing stored, the language shows and selects CAPTION_ALL.
				desc = prefs.getString(KEY_CPATION_LANG, CAPTION_ALL);
				mCaptionLang.setValue(desc);
				mCaptionLang.setSummary(desc);
			}

			if ( mCaptionEncode != null)
			{
				desc = prefs.getString(KEY_CPATION_ENCODE, "0");
				mCaptionEncode.setValue(desc);
				updateCaptionEncode(desc);
			}

			if (mDicMode != null)
			{
				desc = prefs.getString(KEY_DICTIONARY_MODE, DEFAULT_DICTIONARY_URL);
				updateDictionary(desc);
			}

			if (mDifficulty != null)
			{
				desc = prefs.getString(KEY_DIFFICULTY, DEFAULT_DIFFICULTY);
				updateDifficulty(desc);
			}

			if (mDelayPlay != null)
			{
				desc = prefs.getString(KEY_DELAY_PLAY, "0");
				updateDelayPlay(desc);
			}

			if (mSkipAfterPlay != null)
			{
				desc = prefs.getString(KEY_SKIP_AFTER_PLAY, "0");
				updateSkipAfterPlay(desc);
			}
			
			if (mAskResumeMode != null)
			{
				// With nothing stored the resume mode defaults to "2".
				desc = prefs.getString(KEY_ASK_RESUME, "2");
				updateAskResumMode(desc);
			}
			
			if (mListViewMode != null)
			{
				desc = prefs.getString(KEY_VIEW_MODE, "0");
				updateListViewMode(desc);
			}

			// Uses the random_next value, not play_non_caption, to decide whether the
			// play-non-caption checkbox is enabled.
			updatePlayNonCaption(prefs.getBoolean(KEY_RANDOM_MOVE, false));
		}
		// Registered only after the setValue calls above, so those writes do not come back through
		// onSharedPreferenceChanged; onPause removes it again.
		getPreferenceScreen().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().
			unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Keys not tested here, such as show_hidden or play_non_caption, change no summary. Each
	 * branch reads the new value with the same default onResume uses, so a cleared value shows the
	 * same summary as on first start.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		if (key.equals(KEY_CPATION_SIZE)) 
		{
			updateCaptionSize(sharedPreferences.getString(KEY_CPATION_SIZE, DEFATULT_CPATION_SIZE));
		}
		else if (key.equals(KEY_DICTIONARY_MODE))	// Dictionary
		{
			updateDictionary(sharedPreferences.getString(KEY_DICTIONARY_MODE, DEFAULT_DICTIONARY_URL));
		}
		else if ( key.equals(KEY_DIFFICULTY))
		{
			updateDifficulty(sharedPreferences.getString(KEY_DIFFICULTY, DEFAULT_DIFFICULTY));
		}
		else if ( key.equals(KEY_DELAY_PLAY))
		{
			updateDelayPlay(sharedPreferences.getString(KEY_DELAY_PLAY, "0"));
		}
		else if ( key.equals(KEY_SKIP_AFTER_PLAY))
		{
			updateSkipAfterPlay(sharedPreferences.getString(KEY_SKIP_AFTER_PLAY, "0"));
		}
		else if ( key.equals(KEY_CPATION_LANG))
		{
			if (mCaptionLang != null)
				mCaptionLang.setSummary(sharedPreferences.getString(KEY_CPATION_LANG, CAPTION_ALL));
		}
		else if ( key.equals(KEY_CPATION_ENCODE))
		{
			updateCaptionEncode(sharedPreferences.getString(KEY_CPATION_ENCODE, "0"));
		} 
		else if (key.equals(KEY_ASK_RESUME))
		{
			updateAskResumMode(sharedPreferences.getString(KEY_ASK_RESUME , "2"));
		}
		else if (key.equals(KEY_VIEW_MODE)) {
			updateListViewMode(sharedPreferences.getString(KEY_VIEW_MODE, "0"));
		}
		else if (key.equals(KEY_RANDOM_MOVE)) {
			updatePlayNonCaption(sharedPreferences.getBoolean(KEY_RANDOM_MOVE, false));
		}
	}

	/**
	 * If setting the summary throws a runtime exception, the summary is set again to the
	 * device_info_default string.
	 */
	private void setStringSummary(String preference, String value) {
		try {
			findPreference(preference).setSummary(value);
		} catch (RuntimeException e) {
			findPreference(preference).setSummary( getResources().getString(R.string.device_info_default));
		}
	}

	/**
	 * Stores the value and builds the summary from dictionary_desc. If values were {"a","b"} and
	 * strDic were "B", the match at index 1 would show titles[1]; with no match, such as a custom
	 * address, the raw stored string goes into the summary instead.
	 */
	private void updateDictionary(String strDic)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.dictionary_values);
		String[] titles = res.getStringArray(R.array.dictionary_titles);
		for (int index = 0; index < values.length; index++)
		{
			if (values[index].compareToIgnoreCase(strDic) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		mDicMode.setValue(strDic);
		String desc;
		if (dicindex >= 0)
			desc = String.format(getString(R.string.dictionary_desc), titles[dicindex]);
		else
			desc = String.format(getString(R.string.dictionary_desc),strDic);

		mDicMode.setSummary(desc);
	}

	/**
	 * Same matching as updateDictionary, using the difficulty arrays; an unmatched value appears
	 * as itself in the summary.
	 */
	private void updateDifficulty(String strDiff)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.difficulty_values);
		String[] titles = res.getStringArray(R.array.difficulty_titles);
		for (int index = 0; index < values.length; index++)
		{
			if (values[index].compareToIgnoreCase(strDiff) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		mDifficulty.setValue(strDiff);
		String desc;
		if (dicindex >= 0)
			desc = String.format(getString(R.string.difficulty_desc), titles[dicindex]);
		else
			desc = String.format(getString(R.string.difficulty_desc),strDiff);

		mDifficulty.setSummary(desc);
	}


	/**
	 * Same matching as updateDictionary, using the delay-play arrays and summary text.
	 */
	private void updateDelayPlay(String strDiff)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.delay_play_values);
		String[] titles = res.getStringArray(R.array.delay_play_titles);
		for (int index = 0; index < values.length; index++)
		{
			if (values[index].compareToIgnoreCase(strDiff) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		mDelayPlay.setValue(strDiff);
		String desc;
		if (dicindex >= 0)
			desc = String.format(getString(R.string.delay_play_desc), titles[dicindex]);
		else
			desc = String.format(getString(R.string.delay_play_desc),strDiff);

		mDelayPlay.setSummary(desc);
	}


	/**
	 * Same matching as updateDictionary, using the skip-after arrays and summary text.
	 */
	private void updateSkipAfterPlay(String strDiff)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.skip_after_values);
		String[] titles = res.getStringArray(R.array.skip_after_titles);
		for (int index = 0; index < values.length; index++)
		{
			if (values[index].compareToIgnoreCase(strDiff) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		mSkipAfterPlay.setValue(strDiff);
		String desc;
		if (dicindex >= 0)
			desc = String.format(getString(R.string.skip_after_desc), titles[dicindex]);
		else
			desc = String.format(getString(R.string.skip_after_desc),strDiff);

		mSkipAfterPlay.setSummary(desc);
	}

	/**
	 * Unlike the other list updaters, a value that matches nothing is replaced by the second entry
	 * of caption_encode_values, which is then stored and titled. A stored value absent from the
	 * array therefore ends up as values[1] with summary titles[1].
	 */
	private void updateCaptionEncode(String strValue)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.caption_encode_values);
		String[] titles = res.getStringArray(R.array.caption_encode_titles);
		for (int index = 0; index < values.length; index++)
		{
			if ( values[index].compareToIgnoreCase(strValue) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		if (dicindex <0 )
		{
			dicindex = 1;
			strValue = values[1];
		}

			
		mCaptionEncode.setValue(strValue);
		mCaptionEncode.setSummary(titles[dicindex]);
	}
	
    /**
     * Not forced, it reads the package versionCode, compares it with "version" in the private
     * "VER" preferences and saves the new code before deciding. Stored 5 with current 6 opens
     * UpdateNotify and saves 6; the next call compares 6 < 6 and shows nothing. Forced, the
     * version bookkeeping is skipped and the notice opens with request code 0. Any exception skips
     * the notice with no sign.
     */
    public static void ShowUpdate(Activity context, boolean bForce) {
        int VERSION = 0;
        int old_Ver = 0;

        SharedPreferences pref = context.getSharedPreferences("VER",
                Activity.MODE_PRIVATE);

        try {
            if (!bForce) {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(
                        context.getPackageName(),0);

                VERSION = packageInfo.versionCode;
                old_Ver = pref.getInt("version", 0);

                SharedPreferences.Editor edit = pref.edit();

                edit.putInt("version", VERSION);
                // Saved before the comparison below, so the notice appears once per version
                // increase.
                edit.commit();

            }
            if (old_Ver < VERSION || bForce) {

                Intent i = new Intent(context, UpdateNotify.class);
                context.startActivityForResult(i, 0);
            }

        } catch (Exception e) {
        }
    }
	/**
	 * Returning true marks the click handled for both rows and for any other key.
	 */
	public boolean onPreferenceClick(Preference preference) {
		
		if (preference.getKey().equalsIgnoreCase(KEY_APP_VERSION))
		{
			ShowUpdate(this, true);
		}
		else if (preference.getKey().equalsIgnoreCase(KEY_RESET_TODAY_SCORE))
		{
			// Only sends the ACTION_RESET_SCORE broadcast; receivers registered for that action do
			// the reset.
			Intent i = new Intent(MovieView.ACTION_RESET_SCORE);
			sendBroadcast(i);
		}
		return true;
	}
	
	/**
	 * Formats the raw stored size into setting_caption_size_desc; nothing is shown if the seek bar
	 * preference is missing.
	 */
	private void updateCaptionSize(String value)
	{
		if ( mCaptionSize != null)
		{
			String formatString = getResources().getString(R.string.setting_caption_size_desc);
			String msg = String.format(formatString,value);
			mCaptionSize.setSummary(msg);
		}
	}
	

	/**
	 * Same fallback as updateCaptionEncode: an unmatched value becomes the second entry of
	 * ask_resume_values, which is stored and shown.
	 */
	private void updateAskResumMode(String strValue)
	{
		int dicindex=-1;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.ask_resume_values);
		String[] titles = res.getStringArray(R.array.ask_resume_titles);
		for (int index = 0; index < values.length; index++)
		{
			if ( values[index].compareToIgnoreCase(strValue) == 0)
			{
				dicindex = index;
				break;
			}
		}
		
		if (dicindex <0 )
		{
			dicindex = 1;
			strValue = values[1];
		}

			
		mAskResumeMode.setValue(strValue);
		mAskResumeMode.setSummary(titles[dicindex]);
	}

	/**
	 * The stored string is parsed and used directly as an index into view_mode_titles. "2"
	 * (LIST_MODE_FOLDER) shows titles[2] and enables show-hidden; "0" or "1" disables it.
	 */
	private void updateListViewMode(String modeStr)
	{
		if (mListViewMode != null) {
			String[] titles = getResources().getStringArray(R.array.view_mode_titles);
			int viewMode = Integer.parseInt(modeStr);
			mListViewMode.setValue(modeStr);
			mListViewMode.setSummary( titles[viewMode]);
			if (mShowHidden != null) {
				if (viewMode == LIST_MODE_FOLDER)
					mShowHidden.setEnabled(true);
				else
					mShowHidden.setEnabled(false);
			}
		}
	}
	
	private void updatePlayNonCaption(boolean randomNext)
	{
		if (mPlayNonCaption != null)
		{
			// Play-non-caption is disabled while random_next is on.
			mPlayNonCaption.setEnabled(!randomNext);
		}
	}
}
