package com.zaldeno.movielist;
public class FolderItem { public String getKey() { return null; } public String getValue() { return null; } }
