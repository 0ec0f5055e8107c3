package com.zaldeno.movielist;
public class DeleteDialog extends android.app.Activity { }
