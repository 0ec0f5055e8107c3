package com.tellevel.soulmoviedictationlite;
public class WordBook extends android.app.ListActivity { }
