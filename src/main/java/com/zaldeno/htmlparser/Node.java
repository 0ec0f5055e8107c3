package com.zaldeno.htmlparser;
public class Node { public void setIndex(int i) { } }
