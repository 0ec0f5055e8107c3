/*
 * Sorts FolderItem entries by their value text, lowercased and compared with a Collator for the
 * given locale, or the default locale when none is given. The sort code sets the direction: 1 is
 * descending, 2 and 3 treat every pair as equal, and any other value is ascending.
 */
package com.zaldeno.movielist;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class IgnoreLocaleCaseComparator implements Comparator<FolderItem> {
	private int mSort;
	private Locale mLocale;

	public IgnoreLocaleCaseComparator(int sort, Locale locale) {
		mSort = sort;
		mLocale = locale;
	}

	public int compare(FolderItem object1, FolderItem object2) {
		int result = 0;
		Collator usCollator;
		if (mLocale != null) {
			usCollator = Collator.getInstance(mLocale);
		} else {
			usCollator = Collator.getInstance();
		} // end if
		// Swapping the arguments reverses the order: values "apple" and "Banana" become "apple"
		// and "banana", so here "banana" sorts first.
		if (mSort == 1) // object2 < object1, Descending
		{
			result = usCollator.compare(object2.getValue().toLowerCase(),
					object1.getValue().toLowerCase());
		} else if (mSort == 2) // not ordered by name
		{
			result = 0;
		} else if (mSort == 3) // not ordered by name
		{
			result = 0;
		} else {
			result = usCollator.compare(object1.getValue().toLowerCase(),
					object2.getValue().toLowerCase());
		} // end if
		return result;
	}

}
