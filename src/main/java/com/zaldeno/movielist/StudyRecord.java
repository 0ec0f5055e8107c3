package com.zaldeno.movielist;
public class StudyRecord extends android.app.Activity { }
