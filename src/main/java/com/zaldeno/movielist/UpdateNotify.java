package com.zaldeno.movielist;
public class UpdateNotify extends android.app.Activity { }
