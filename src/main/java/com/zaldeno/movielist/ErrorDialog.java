package com.zaldeno.movielist;
public class ErrorDialog extends android.app.Activity { }
