package com.zaldeno.movielist;
public class BookmarkList extends android.support.v4.app.ListFragment { static BookmarkList newInstance() { return new BookmarkList(); } }
